/*
 * Hands the listener an UNKNOWN_SDK_ERROR body with a timeout message.
 */
package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

/**
 * Reports on the main looper that the band cache never came.
 */
final class CacheWaitTimeoutTask implements Runnable {
	private final BandJsonListener listener;

	CacheWaitTimeoutTask(CacheWaitTask task, BandJsonListener listener) {
		this.listener = listener;
	}

	public final void run() {
		// The body is the usual envelope: result_code 3000 and result_data.message.
		listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, "band cache waiting timeout").toJSONObject());
	}
}
