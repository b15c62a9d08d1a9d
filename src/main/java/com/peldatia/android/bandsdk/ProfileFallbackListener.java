/*
 * Wraps a caller's listener so that a failed first request falls back to fetching the profile for
 * userKey with the stored access token; ProfileRetryListener handles the result of that fetch. On
 * success the caller is notified first, and then empty message 1 goes to the manager's handler.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class ProfileFallbackListener implements BandJsonListener {
    
    private final BandJsonListener listener; 
    
    private final String userKey;
    
    final BandManager manager;
    
    ProfileFallbackListener(BandManager manager, BandJsonListener bandJsonListener, String userKey) {
        this.manager = manager;
        this.listener = bandJsonListener;
        this.userKey = userKey;
    }
    
    @Override
    public final void onError(JSONObject jsonObject) {
        // userKey에 대한 userProfile을 가져온다.
        manager.apiClient.profile(manager.getStoredAccessToken(), userKey,
                    new ProfileRetryListener(this, listener));
    }
    
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        listener.onSuccess(jsonObject);
        manager.handler.sendEmptyMessage(1);
    }
    
}
