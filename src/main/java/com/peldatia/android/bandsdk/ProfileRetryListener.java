/*
 * Handles the fallback profile request. An invalid-token error posts an auth request to the
 * manager, whose result goes to a RetryForwardListener. Any other error, and every success, passes
 * straight to the caller's listener.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class ProfileRetryListener implements BandJsonListener {

    private final BandJsonListener listener;

    final ProfileFallbackListener parent;

    ProfileRetryListener(ProfileFallbackListener parent, BandJsonListener bandJsonListener) {
        this.parent = parent;
        this.listener = bandJsonListener;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        if (ApiResult.isInvalidTokenError(jsonObject)) {
            parent.manager.postAuthRequest(new RetryForwardListener(this, listener));
        }
        else {
            listener.onError(jsonObject);
        }
    }

    @Override
    public final void onSuccess(JSONObject jsonObject) {
        listener.onSuccess(jsonObject);
    }
}
