/*
 * Handles a silent re-login attempt. Success reports login directly, while any error falls back to
 * the full login flow with the same activity and listener.
 */
package com.peldatia.android.bandsdk;

import android.app.Activity;

import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import org.json.JSONObject;

final class ReloginListener implements BandJsonListener {
    private final Activity activity;
    private BandManager manager;
    private final BandLoginListener loginListener;

    ReloginListener(final BandManager manager, final BandLoginListener loginListener, final Activity activity) {
        this.manager = manager;
        this.loginListener = loginListener;
        this.activity = activity;
    }

    @Override
    public final void onError(final JSONObject json) {
        ApiResult result = new ApiResult(json);

        // Only an invalid-token error clears storage before the new login starts; other errors
        // keep the stored data.
        if (result.isInvalidTokenError()) {
            manager.storage.clearAll();
        }

        manager.startLogin(activity, loginListener);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        loginListener.onSuccess();
    }
}
