/*
 * Runs after CacheInfoListener has detected a delayed cache and obtained an access token. It marks
 * the retry in storage and queries the cache info again, and the caller's listener receives that
 * second result directly.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class CacheInfoRetryListener implements BandJsonListener {
    private CacheInfoListener cacheInfoListener;
    private final BandJsonListener listener;

    CacheInfoRetryListener(final CacheInfoListener cacheInfoListener, final BandJsonListener listener) {
        this.cacheInfoListener = cacheInfoListener;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        try {
            logger.d("getCacheInfo() isDelayed retry");
            // The flag is set before the query so that CacheInfoListener skips the staleness check
            // on later calls.
            cacheInfoListener.manager.storage.setCacheInfoRetried(true);
            cacheInfoListener.manager.cacheClient.selectCacheInfo(listener);
        } catch (Exception e) {
            onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }
}
