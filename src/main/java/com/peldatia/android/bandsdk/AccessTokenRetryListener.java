/*
 * Completes the access-token request after re-authentication. Any error goes straight to the
 * caller. On success it reports the stored token just as AccessTokenListener does, then sends
 * message 1 to the manager's handler.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class AccessTokenRetryListener implements BandJsonListener {
    private AccessTokenListener accessTokenListener;
    private final BandJsonListener listener;

    AccessTokenRetryListener(final AccessTokenListener accessTokenListener, final BandJsonListener listener) {
        this.accessTokenListener = accessTokenListener;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        this.listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        // The token is read after re-authentication has finished, so the caller receives the
        // renewed value.
        map.put("access_token", this.accessTokenListener.manager.getStoredAccessToken());
        ApiResult result = ApiResult.createSuccess(new JSONObject(map));

        this.listener.onSuccess(result.toJSONObject());
        this.accessTokenListener.manager.handler.sendEmptyMessage(1);
    }
}
