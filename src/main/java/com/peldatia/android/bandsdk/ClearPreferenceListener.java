/*
 * Wipes all stored values through the manager's storage once the wrapped request succeeds, then
 * forwards the same json to the caller. Errors are forwarded untouched and leave storage as it is.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class ClearPreferenceListener implements BandJsonListener {
    private BandManager manager;
    private final BandJsonListener listener;

    ClearPreferenceListener(final BandManager manager, final BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        logger.d("clear preference");
        // Storage is cleared before the caller is told, so its callback already sees empty
        // storage.
        manager.storage.clearAll();
        listener.onSuccess(json);
    }
}
