package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

/**
 * After the token is renewed, asks for the profile once more with the new token; errors go to the
 * caller with no further renewal.
 */
final class ProfileErrorRetryListener implements BandJsonListener {
    private final ProfileErrorListener profileErrorListener;
    private final BandJsonListener listener;
    /**
     * False until the first onSuccess, which carries the renewed token. The second onSuccess
     * carries the profile. Each instance serves exactly one retry.
     */
    private boolean renewed = false;

    ProfileErrorRetryListener(final ProfileErrorListener profileErrorListener, final BandJsonListener listener) {
        this.profileErrorListener = profileErrorListener;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        BandManager manager = profileErrorListener.manager;
        if (renewed) {
            // The profile itself, handled as direct profile results are.
            manager.handleLoginResult(listener, json);
        } else {
            renewed = true;
            // The retry uses the stored token, not the json just received.
            manager.apiClient.profile(manager.getStoredAccessToken(), this);
        }
    }
}
