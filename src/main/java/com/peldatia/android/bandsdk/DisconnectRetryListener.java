/*
 * Repeats the disconnect after re-authentication, using the freshly stored access token. It hands
 * the outcome to LogoutListener so that success still ends in logout. An authentication failure
 * goes straight to the caller.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class DisconnectRetryListener implements BandJsonListener {
    /**
     * Package-visible so LogoutListener can reach the manager through it.
     */
    final DisconnectListener disconnectListener;
    private final BandJsonListener listener;

    DisconnectRetryListener(final DisconnectListener disconnectListener, final BandJsonListener listener) {
        this.disconnectListener = disconnectListener;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        this.listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        disconnectListener.manager.apiClient.disconnect(disconnectListener.manager.getStoredAccessToken(), new LogoutListener(this, listener));
    }
}
