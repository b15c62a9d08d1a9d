/*
 * Does token work on a background thread: it exchanges a login code for tokens and a profile,
 * renews the access token from the stored refresh token, and saves tokens to preferences.
 * lastRequestedToken holds the access token whose renewal last succeeded, and a later request
 * naming the same token skips the network call. Listener callbacks are posted to the main looper,
 * and a null listener gets no callback.
 */
package com.peldatia.android.bandsdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.peldatia.android.bandsdk.cache.CacheBO;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.network.BandApiRest;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 데이터 조작을 위한 스레드
 * 
 */
class TokenRenewThread extends HandlerThread {
    
    private static final BandLogger logger = BandLogger.getLogger(TokenRenewThread.class);
    
    private String appId;
    
    /**
     * Also the key passed to storage to decrypt the stored access and refresh tokens and to save
     * new ones.
     */
    private String appKey;
    
    /**
     * 데이터 요청 매니저
     */
    private BandManager bandManager;
    
    /**
     * 쉐어드 프레퍼런스 객체
     */
    private BandPreferences tokenStorage;
    
    private CacheBO cacheBo;
    
    /**
     * Optional scope list; when it is null or empty, no scope is sent with the code exchange.
     */
    private List scopes;
    
    /**
     * Set only after a renewal succeeds, so after a failed renewal a new request with the same
     * token calls the server again.
     */
    private String lastRequestedToken;

    TokenRenewThread(BandManager bandManager, BandPreferences storage, CacheBO cacheBo,
            String appId, String appKey, List scopes) {
        super(TokenRenewThread.class.getName());
        this.bandManager = bandManager;
        this.tokenStorage = storage;
        this.scopes = scopes;
        this.cacheBo = cacheBo;
        this.appId = appId;
        this.appKey = appKey;
    }
    
    /**
     * Exchanges an authorization code for tokens, then fetches the profile with the new access
     * token. Login succeeds when the profile call succeeds or returns a permitted error, and
     * tokens are stored only in those cases. A stored user key that differs from the profile's
     * user_key wipes all cached data, while a null old key keeps it. Every outcome, including
     * exceptions, reaches the listener on the main thread.
     */
    final void getTokenFromCode(String code, final BandJsonListener listener) {
    	try {
            String requestUrl;

    		if (scopes != null && scopes.size() > 0) {
                String scope = BandAuthScope.listToString(scopes);
                requestUrl = BandProtocols.getTokenFromCodeV2(this.appId, this.appKey, code, scope);
            }
            else {
                requestUrl = BandProtocols.getTokenFromCodeV2(this.appId, this.appKey, code, null);
            }
            
            ApiResult result = new BandApiRest(requestUrl, true).doWork();
            JSONObject resJson = result.toJSONObject();
            if (result.isSuccess()) {
                logger.d("getTokenFromCode result received");
                String accessToken = ApiResult.parseResultData(resJson).optString("access_token", null);

                String profileUrl = BandProtocols.profile(accessToken);
                ApiResult profileResult = new BandApiRest(profileUrl, accessToken, null).doWork();
                JSONObject profileJson = profileResult.toJSONObject();
                if (profileResult.isSuccess()) {
                	// 기존에 저장해둔 키와 로그인 후 Profile을 조회해서 나온 새로운 키가
                	// 다른 경우는 기존에 저장해둔 데이터를 모두 삭제한다.(밴드 멤버, 밴드 정보 등등..)
                	String oldUserKey = tokenStorage.getUserKey();
                	String newUserKey = profileResult.getResultData().optString("user_key", null);
                	// The old key was read first, so storing the new key here does not affect the
                	// comparison below.
                	tokenStorage.setUserKey(newUserKey);
                	if (oldUserKey != null && !oldUserKey.equals(newUserKey)) {
                		cacheBo.deleteAllData();
                	}
                    try {
                    	saveTokenFromResponse(resJson);
                        logger.d("getTokenFromCode Success : %s", profileJson.toString());
                        notifySuccess(listener, profileJson);
                    } catch (JSONException e) {
                        logger.e(e);
                        notifyError(listener, profileJson);
                    }
                }
                else if (profileResult.isPermittedError()) {
                	// 유저의 상태가 Permitted 상태인 경우도 로그인을 성공시킨다.
                	logger.d("getTokenFromCode profile fail, but consider as login : %s", profileJson.toString());
                    // A JSONException here goes to the outer catch, which reports
                    // UNKNOWN_SDK_ERROR.
                    saveTokenFromResponse(resJson);
                    notifySuccess(listener, profileJson);
                }
                else {
                    notifyError(listener, profileJson);
                }
            }
            else {
                logger.d("getTokenFromCode error : %s", result.toJSONObject());
                notifyError(listener, result.toJSONObject());
            }
    	}
    	catch (Exception e) {
    		logger.e(e);
    		notifyError(listener, ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
    	}
    }
    
    /**
     * Renews only in the last ten minutes before expiry. With issue time T and expiresIn 3600, the
     * window runs from T + 3,000,000 ms to T + 3,600,000 ms. A zero issue time or lifetime counts
     * as nothing to renew. No listener is passed, so no callback follows.
     */
    final void renewIfNearExpiry() {
        long issueTime = tokenStorage.getIssueTime();
        int expiresIn = tokenStorage.getExpiresIn();
        logger.d("isClosedToAccessTokenExpired() issueTime(%s), expiresIn(%s)", issueTime, expiresIn);
        boolean renew = false;
        if (issueTime == 0 || expiresIn == 0) {
            renew = false;
        }
        else {
            long now = System.currentTimeMillis();
            long expiryOffsetRenewTime = expiresIn * 1000 + issueTime - 10 * 60 * 1000L;
            long expiresInRenewTime = issueTime + expiresIn * 1000;
            if (expiryOffsetRenewTime < now && now < expiresInRenewTime) {
                // 만료 10분 전부터 만료되기 전까지만 갱신한다.
                renew = true;
            }
        }
        
        if (renew) {
        	renewAccessToken(tokenStorage.getDecryptedAccessToken(appKey), null);
        }
    }
    
    /**
     * Renews the access token from the stored refresh token, then asks the manager to start
     * caching. If the renewal request fails, the response is logged and caching is not started.
     */
    public final void renewAccessTokenAndRunCache(String accessToken) {
    	// On a repeat request for the same token it only re-triggers caching.
    	if (this.lastRequestedToken != null) {
    		if (this.lastRequestedToken.equals(accessToken)) {
    			// 이미 갱신을 요청한 토큰에 대해 요청이 다시 들어온 경우
    			logger.d("renewAccessTokenThenRunCacheManager : token is already requested AC");
    		    bandManager.sendCacheMessage();
    		    return;
    		}
    	}
    	String renewUrl = BandProtocols.getTokenFromRefreshV2(appId, appKey, tokenStorage.getDecryptedRefreshToken(appKey));
		ApiResult result = new BandApiRest(renewUrl, true).doWork();
		JSONObject resJson = result.toJSONObject();
        if (result.isSuccess()) {
        	// Recorded before saving, so if saving throws, a later call with this token is still
        	// treated as already renewed.
        	this.lastRequestedToken = accessToken;
        	try {
	    		saveTokenFromResponse(resJson);
	    		// Caching starts only after the new tokens are stored, so later requests read the
	    		// renewed token.
	    		bandManager.sendCacheMessage();
        	}
        	catch (Exception e) {
        		logger.e(e);
        		return;
        	}
        	
        	String invalidRefreshToken = result.getResultData().optString("refresh_token", null);
        	if (invalidRefreshToken != null) {
        		String url = BandProtocols.invalidateRefreshToken(invalidRefreshToken);
                BandApiRest request = new BandApiRest(url, true);
                logger.d("invalidateRefreshTokenBandApiRest : %s", request.doWork().toJSONObject());
        	}
        	
        }
        else {
        	logger.e("renewAccessTokenThenRunCacheManager fail : ", resJson);
        }
    }
    
    /**
     * Performs the same renewal as renewAccessTokenAndRunCache but reports to the listener instead
     * of starting caching. An already-renewed token gets an immediate success without a request.
     * If saving the new tokens fails, the response is reported as an error and the follow-up
     * request is skipped.
     */
    final void renewAccessToken(String accessToken, BandJsonListener listener) {
    	try {
	    	if (this.lastRequestedToken != null && this.lastRequestedToken.equals(accessToken)) {
    			// 이미 갱신을 요청한 토큰에 대해 요청이 다시 들어온 경우
    			logger.d("renewAccessToken : token is already requested AC");
    			notifySuccess(listener, ApiResult.createSuccess("success").toJSONObject());
	    	}
	    	else {
	        	String renewUrl = BandProtocols.getTokenFromRefreshV2(appId, appKey, tokenStorage.getDecryptedRefreshToken(appKey));
	    		ApiResult result = new BandApiRest(renewUrl, true).doWork();
	    		JSONObject resJson = result.toJSONObject();
	            if (result.isSuccess()) {
	            	this.lastRequestedToken = accessToken;
	            	try {
			    		saveTokenFromResponse(resJson);
			    		notifySuccess(listener, resJson);
	            	}
	            	catch (Exception e) {
	            		notifyError(listener, resJson);
	            		return;
	            	}
	            	
	            	String invalidRefreshToken = result.getResultData().optString("refresh_token", null);
	            	if (invalidRefreshToken != null) {
	            		String url = BandProtocols.invalidateRefreshToken(invalidRefreshToken);
	                    BandApiRest request = new BandApiRest(url, true);
	                    logger.d("invalidateRefreshTokenBandApiRest : %s", request.doWork().toJSONObject());
	            	}
	            }
	            else {
	            	notifyError(listener, resJson);
	            }
	    	}
    	}
    	catch (Exception e) {
    		logger.e(e);
    		notifyError(listener, ApiResult.createError(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
    	}
    }
    
    /**
     * Reads access_token, expires_in and refresh_token from the result data and saves them with
     * the current time as the issue time that renewIfNearExpiry uses. expires_in is written before
     * refresh_token is read, so it is stored even when that later read throws JSONException.
     */
    private void saveTokenFromResponse(JSONObject resJson) throws JSONException {

        // 로그인 결과로 나온 json을 파싱해서 스토리지에 저장한다.
        JSONObject resultJson = ApiResult.parseResultData(resJson);
            
        String accessToken = resultJson.getString("access_token");
        int expiresIn = resultJson.getInt("expires_in");
        tokenStorage.setExpiresIn(expiresIn);
        String refreshToken = resultJson.getString("refresh_token");
        long time = System.currentTimeMillis();
        tokenStorage.saveAuthTokens(accessToken, refreshToken, appKey, time);
    }
    
    /**
     * <pre>
     * 로그인 콜백결과를 메인스레드에서 호출한다.
     * </pre>
     */
    private void notifySuccess(final BandJsonListener listener, final JSONObject resJson) {
        // Callbacks run on the main thread through its looper; a null listener, as passed by
        // renewIfNearExpiry, gets nothing.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new ListenerSuccessRunnable(this, listener, resJson));
        }
    }
    /**
     * <pre>
     * 로그인 콜백결과를 메인스레드에서 호출한다.
     * </pre>
     */
    private void notifyError(final BandJsonListener listener, final JSONObject resJson) {
        // Errors reach the listener on the main thread as well.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new ListenerErrorRunnable(this, listener, resJson));
        }
    }
    
}
