/*
 * Allows a message to be sent only after a prior check. Only when the result data says the target
 * is an app member who allows messages does it send the message with the stored access token,
 * handing the caller's listener to that request. Otherwise it reports NOT_CONNECTED_USER or
 * NOT_ALLOWED_MESSAGE. Check errors pass through unchanged, and any exception becomes
 * UNKNOWN_SDK_ERROR with its message.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.Map;

import org.json.JSONObject;

final class MessageSendListener implements BandJsonListener {
    private BandManager mgr;
    private final String userKey;
    private final String bandKey;
    private final String bandName;
    private final String message;
    private final Map parameters; 
    private final BandJsonListener listener;
    
    MessageSendListener(BandManager mgr, String userKey, String bandKey, String bandName, String message, Map parameters, BandJsonListener bandJsonListener) {
        this.mgr = mgr;
        this.userKey = userKey;
        this.bandKey = bandKey;
        this.bandName = bandName;
        this.message = message;
        this.parameters = parameters;
        this.listener = bandJsonListener;
    }
    
    @Override
    public final void onError(JSONObject jsonObject) {
        listener.onError(jsonObject);
    }
    @Override
    public final void onSuccess(JSONObject jsonObject) {
        try { 
            boolean isAppMember = ApiResult.parseResultData(jsonObject).optBoolean("is_app_member", false);
            boolean messageAllowed = ApiResult.parseResultData(jsonObject).optBoolean("message_allowed", false);
            if (isAppMember && messageAllowed) {
                mgr.apiClient.sendMessage(mgr.getStoredAccessToken(), userKey, bandKey, bandName, this.message, BandManager.buildPlatformJson(parameters), this.listener);
            }
            else {
                // Missing membership takes priority: a non-member who also does not allow messages
                // gets NOT_CONNECTED_USER. Because both flags default to false, a result without
                // them also gets NOT_CONNECTED_USER.
                if (!isAppMember) {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_CONNECTED_USER).toJSONObject());
                }
                else {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_ALLOWED_MESSAGE).toJSONObject());
                }
            }
        }
        catch (Exception e) {
            listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }
}
