/*
 * Wraps a caller's listener for a guild-band request. On success it reads band_key and band_id
 * from the result data, removes band_id from the parsed data, and records the band and the stored
 * user as its member in the manager's cache before passing the response on. Errors are forwarded
 * unchanged.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class GuildBandListener implements BandJsonListener {
    private BandManager mgr;
    private final String bandName;
    private final BandJsonListener listener;
    
    GuildBandListener(BandManager mgr, String bandName, BandJsonListener bandJsonListener) {
        this.mgr = mgr;
        this.bandName = bandName;
        this.listener = bandJsonListener;
    }
    
    @Override
    public final void onError(JSONObject jsonObject) {
        listener.onError(jsonObject);
    }
    
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        try {
            // Cache failures are only logged; the caller's onSuccess still runs after this block.
            String bandKey = ApiResult.parseResultData(jsonObject).getString("band_key");
            String bandId = ApiResult.parseResultData(jsonObject).getString("band_id");
            ApiResult.parseResultData(jsonObject).remove("band_id");
            mgr.cacheData.insertGuildBand(bandKey, bandName, bandId);
            mgr.cacheData.insertGuildBandMember(bandKey, mgr.storage.getUserKey());
        }
        catch (Exception e) {
            BandManager.logger.e(e);
        }
        
        listener.onSuccess(jsonObject);
    }
}
