/*
 * Receives the result of the auth request posted after an invalid token and passes it to the
 * caller's listener. On success it also sends empty message 1 to the manager's handler, which it
 * reaches through the parent chain.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import org.json.JSONObject;

final class RetryForwardListener implements BandJsonListener {
    
    private final BandJsonListener listener;

    private ProfileRetryListener parent;
    
    RetryForwardListener(ProfileRetryListener parent, BandJsonListener bandJsonListener) {
        this.parent = parent;
        this.listener = bandJsonListener;
    }
    
    @Override
    public final void onError(JSONObject jsonObject) {
        listener.onError(jsonObject);
    }
    
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        listener.onSuccess(jsonObject);
        parent.parent.manager.handler.sendEmptyMessage(1);
    }
}
