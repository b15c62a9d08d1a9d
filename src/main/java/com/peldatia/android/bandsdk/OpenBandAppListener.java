/*
 * Uses a fan-band lookup result to open that band's page in the BAND app from the given activity.
 * The band id is read from data.fan_band.band_id. A missing object, a missing or empty id, an
 * upstream error, or a failure to start the activity each reach the caller as an unknown SDK
 * error. Success is reported as a plain "success" result.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandManager.logger;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class OpenBandAppListener implements BandJsonListener {
    private final Activity activity;
    private final BandJsonListener listener;

    OpenBandAppListener(final BandManager manager, final BandJsonListener listener, final Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @Override
    public final void onError(final JSONObject json) {
        // The upstream error json is replaced, so the caller does not see its code or message.
        listener.onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
    }

    @Override
    public final void onSuccess(final JSONObject json) {
        JSONObject data = ApiResult.parseResultData(json);
        JSONObject fan_band = data.optJSONObject("fan_band");

        if (fan_band == null) {
            listener.onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
            return;
        }

        // The null fallback makes a missing key yield null rather than an empty string, and both
        // cases are rejected below.
        String bandId = fan_band.optString("band_id", null);

        if (bandId == null || bandId.isEmpty()) {
            listener.onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
        } else {
            try {
                // Open the band page in the BAND app
                Uri uri = Uri.parse("bandapp://band/" + bandId);

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activity.startActivity(intent);

                listener.onSuccess(ApiResult.createSuccess("success").toJSONObject());
            } catch (Exception e) {
                // startActivity throws ActivityNotFoundException when no installed app handles the
                // URI, and that case lands here.
                logger.e(e);

                listener.onError(ApiResult.createError(ResultCode.UNKNOWN_SDK_ERROR).toJSONObject());
            }
        }
    }
}
