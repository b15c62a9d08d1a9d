/*
 * Finishes a merge started by CacheInfoMergeListener: it copies cache_info from the cache-info
 * reply into the data part of the held list result, then delivers that result to the original
 * caller. Errors from the cache lookup or from the merge go to the caller's onError.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandConstants.ResultCode.UNKNOWN_SDK_ERROR;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class CacheInfoResultListener implements BandJsonListener {


    private final JSONObject result;
    private CacheInfoMergeListener mergeListener;


    CacheInfoResultListener(CacheInfoMergeListener mergeListener, JSONObject result) {
        this.mergeListener = mergeListener;
        this.result = result;
    }


    @Override
    public final void onError(JSONObject error) {
        mergeListener.listener.onError(error);
    }

    @Override
    public final void onSuccess(JSONObject json) {
        try {

            JSONObject jsonObject = ApiResult.parseResultData(json);
            JSONObject cacheInfo = jsonObject.getJSONObject("cache_info");
            // The held list result is delivered after cache_info is put under its parsed data.
            ApiResult.parseResultData(result).put("cache_info", cacheInfo);
            mergeListener.listener.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            mergeListener.listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }finally {
            // The finally sends message 1 to the cache handler after both success and merge
            // failure, but onError never sends it.
            mergeListener.manager.handler.sendEmptyMessage(1);
        }
    }
}
