/*
 * Recovers from failed profile requests in three ways. An invalid-token error re-authenticates and
 * retries through ProfileErrorRetryListener. A permitted error falls back to the cached profile
 * for the current user key. Anything else reaches the caller. A successful result goes to the
 * manager's handleLoginResult with the caller's listener.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class ProfileErrorListener implements BandJsonListener {
    /**
     * Package-visible so ProfileErrorRetryListener can reach the manager.
     */
    final BandManager manager;
    private final BandJsonListener listener;

    ProfileErrorListener(final BandManager manager, final BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        // A BandException thrown while handling the error keeps its own result code and
        // description for the caller; any other exception becomes an unknown SDK error.
        try {
            ApiResult result = new ApiResult(json);
            logger.d("getProfile onError reslut : %s", json.toString());
            if (result.isInvalidTokenError()) {
                logger.d("getProfile onError Token error ");
                manager.postAuthRequest(new ProfileErrorRetryListener(this, listener));
            } else if (result.isPermittedError()) {
                // Fall back to the cached profile
                logger.d("getProfile unExpectedServerError : %s", json.toString());
                manager.cacheClient.profile(manager.getUserKey(), listener);
            } else {
                logger.e("getProfile error : %s", json.toString());
                listener.onError(json);
            }
        } catch (BandException e) {
            logger.e(e);
            listener.onError(ApiResult.createError(e.getResultCode(), e.getDescription()).toJSONObject());
        } catch (Exception e) {
            logger.e(e);
            listener.onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        manager.handleLoginResult(listener, json);
    }
}
