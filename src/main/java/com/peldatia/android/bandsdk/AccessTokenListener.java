/*
 * Reports the stored access token to a caller, re-authenticating once when the request fails with
 * an invalid-token error. A failed retry goes straight to the caller through
 * AccessTokenRetryListener, so it cannot loop back here.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class AccessTokenListener implements BandJsonListener {
    private final BandJsonListener listener;
    /**
     * Package-visible because AccessTokenRetryListener reaches the manager through this object.
     */
    final BandManager manager;

    AccessTokenListener(final BandManager manager, final BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        if (ApiResult.isInvalidTokenError(json)) {
            logger.d("getProfile onError Token error ");
            manager.postAuthRequest(new AccessTokenRetryListener(this, listener));
        } else {
            this.listener.onError(json);
        }
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        // The incoming json is ignored; the reply carries whatever token the manager currently
        // stores.
        map.put("access_token", manager.getStoredAccessToken());
        ApiResult result = ApiResult.createSuccess(new JSONObject(map));

        this.listener.onSuccess(result.toJSONObject());
        manager.handler.sendEmptyMessage(1);
    }
}
