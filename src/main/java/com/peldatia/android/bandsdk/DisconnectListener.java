/*
 * Handles the result of a disconnect request. Success continues into the manager's logout with the
 * caller's listener. An invalid-token error triggers re-authentication followed by one more
 * disconnect through DisconnectRetryListener. Other errors reach the caller unchanged.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class DisconnectListener implements BandJsonListener {
    /**
     * Package-visible so the retry and logout listeners can reach the manager.
     */
    final BandManager manager;
    private final BandJsonListener listener;

    DisconnectListener(final BandManager manager, final BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        logger.d("disconnect onError reslut : %s", json.toString());
        if (ApiResult.isInvalidTokenError(json)) {
            logger.d("getProfile onError Token error ");
            manager.postAuthRequest(new DisconnectRetryListener(this, listener));
        } else {
            listener.onError(json);
        }
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        manager.logout(listener);
    }
}
