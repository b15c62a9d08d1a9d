package com.peldatia.android.bandsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class OpenBandListener implements BandJsonListener {
    private final BandJsonListener listener;
    
    private final Activity activity;
    
    OpenBandListener(BandManager bandManager, BandJsonListener bandJsonListener, Activity activity) {
        this.listener = bandJsonListener;
        this.activity = activity;
    }

    @Override
    public final void onError(JSONObject jsonObject) {
        listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
    }
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        // With a null fallback a missing key yields null, so the check below catches both absent
        // and empty ids.
        String bandId = ApiResult.parseResultData(jsonObject).optString("band_id", null);
        if (bandId == null || bandId.isEmpty()) {
            listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_GUILD_BAND_ERROR).toJSONObject());
        }
        else {
            try {
                String schemeStr = "bandapp://band/" + bandId;
                Uri deepLink = Uri.parse(schemeStr);
                Intent intent = new Intent(Intent.ACTION_VIEW, deepLink);
                activity.startActivity(intent);
                listener.onSuccess(ApiResult.createSuccess("success").toJSONObject());    
            }
            catch (Exception e) {
                BandManager.logger.e(e);
                listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
            }
        }
    }
}
