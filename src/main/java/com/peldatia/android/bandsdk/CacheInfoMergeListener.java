/*
 * Wraps a caller's listener for list calls. Errors pass straight through, while a success triggers
 * getCacheInfo, whose reply CacheInfoResultListener merges into the list result before the caller
 * sees it.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class CacheInfoMergeListener implements BandJsonListener {

	final BandManager manager;
	BandJsonListener listener;


	CacheInfoMergeListener(BandManager manager, BandJsonListener listener) {
		this.manager = manager;
		this.listener = listener;
	}


	@Override
	public final void onError(JSONObject error) {
		listener.onError(error);
	}

	@Override
	public final void onSuccess(JSONObject result) {
        // Uses the static instance rather than the manager field to fetch cache info.
        BandManager.instance.getCacheInfo(new CacheInfoResultListener(this, result));
	}
}
