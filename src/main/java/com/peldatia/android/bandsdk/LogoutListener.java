/*
 * Finishes the retried disconnect. When the server call succeeds, it runs the manager's logout
 * with the caller's listener, reaching the manager through the retry and disconnect listeners.
 * Errors go to the caller unchanged.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class LogoutListener implements BandJsonListener {
    private DisconnectRetryListener disconnectRetryListener;
    private final BandJsonListener listener;

    LogoutListener(final DisconnectRetryListener disconnectRetryListener, final BandJsonListener listener) {
        this.disconnectRetryListener = disconnectRetryListener;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        this.listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        disconnectRetryListener.disconnectListener.manager.logout(listener);
    }
}
