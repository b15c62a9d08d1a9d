/*
 * Handles the result of a membership check made before sending an invitation. If the result data
 * says the target is already an app member, or does not allow messages, it reports an error to the
 * caller's listener. Otherwise it sends the invitation with the stored access token and hands the
 * caller's listener to that request. Check errors are forwarded unchanged, and any exception
 * becomes UNKNOWN_SDK_ERROR carrying its message.
 */
package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.listener.BandJsonListener;

import java.util.Map;

import org.json.JSONObject;

final class InvitationListener implements BandJsonListener {
    private BandManager mgr;
    private final String userKey;
    private final String bandKey;
    private final String bandName;
    private final String message;
    private final Map parameters; 
    private final BandJsonListener listener;
    
    InvitationListener(BandManager mgr, String userKey, String bandKey, String bandName, String message, Map parameters, BandJsonListener bandJsonListener) {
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
            // Both flags default to false when absent, so a result without them counts as a
            // non-member who does not allow messages.
            boolean isAppMember = ApiResult.parseResultData(jsonObject).optBoolean("is_app_member", false);
            boolean messageAllowed = ApiResult.parseResultData(jsonObject).optBoolean("message_allowed", false);
            // Membership is checked first: a user who is an app member and also does not allow
            // messages gets ALREADY_CONNECTED_USER.
            if (isAppMember || !messageAllowed) {
                if (isAppMember) {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.ALREADY_CONNECTED_USER).toJSONObject());
                }
                else {
                    listener.onError(ApiResult.createError(BandConstants.ResultCode.NOT_ALLOWED_MESSAGE).toJSONObject());
                }
            }
            else {
                mgr.apiClient.sendInvitation(mgr.getStoredAccessToken(), userKey, bandKey, bandName, this.message, BandManager.buildPlatformJson(parameters), this.listener);
            }
        }
        catch (Exception e) {
            listener.onError(ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }
}
