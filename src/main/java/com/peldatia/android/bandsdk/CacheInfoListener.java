/*
 * Checks a cache-info query result for staleness and, while the stored retry flag is unset,
 * repeats the query after fetching an access token. The first result's cache_info is applied to
 * the manager's delayedCacheInfo. If that reports a delay, CacheInfoRetryListener takes over, and
 * the caller sees only the second query's result.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class CacheInfoListener implements BandJsonListener {
    final BandManager manager;
    private final BandJsonListener listener;

    CacheInfoListener(final BandManager manager, final BandJsonListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public final void onError(final JSONObject json) {
        listener.onError(json);
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        logger.d("getCacheInfo() result : %s", json);

        try {
            // Once a retry has been recorded in storage, later results are passed on without the
            // staleness check.
            if (manager.storage.isCacheInfoRetried()) {
                listener.onSuccess(json);
            } else {
                JSONObject data = ApiResult.parseResultData(json);
                JSONObject cacheInfo = data.optJSONObject("cache_info");
                manager.delayedCacheInfo.applyCacheInfo(cacheInfo);

                // Stale cache: fetch a token and query the cache info once more
                if (manager.delayedCacheInfo.isDelayed(10)) {
                    logger.d("getCacheInfo delayed detected!! cached : %d, delayed sec : %d", manager.delayedCacheInfo.getCached(), (System.currentTimeMillis() - manager.delayedCacheInfo.getSavedTimeMillis()) / 1000);
                    BandManager.instance.getAccessToken(new CacheInfoRetryListener(this, listener));
                } else {
                    listener.onSuccess(json);
                }
            }

        } catch (Exception e) {
            // Any exception, including one raised while reading the result data, reaches the
            // caller as an unknown SDK error with its message.
            onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }
}
