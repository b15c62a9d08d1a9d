/*
 * Acts as the single entry point of the SDK. init wires together a preferences store, a cache data
 * object, an auth thread whose looper runs token work, a cache worker thread whose looper backs a
 * handler, and an API client. Public calls decrypt the stored access token and forward to the API
 * client or cache client, wrapping the caller's listener in an adapter. Exceptions thrown while
 * issuing a call mostly become an UNKNOWN_SDK_ERROR result passed to onError. Login either
 * revalidates a stored token through getProfile or launches the external auth activity, whose
 * result returns through onActivityResult and is finished on the auth looper. init must run before
 * any other member is used, since the fields it sets stay null until then.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandConstants.ResultCode.BAND_APP_AUTH_FAILURE;
import static com.peldatia.android.bandsdk.BandConstants.ResultCode.BAND_APP_NOT_INSTALLED;
import static com.peldatia.android.bandsdk.BandConstants.ResultCode.CANNOT_FIND_BAND_AUTH_ACTIVITY;
import static com.peldatia.android.bandsdk.BandConstants.ResultCode.UNKNOWN_SDK_ERROR;
import static com.peldatia.android.bandsdk.BandConstants.ResultCode.UNSUPPORTED_BAND_APP_FAILURE;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.peldatia.android.bandsdk.cache.CacheBO;
import com.peldatia.android.bandsdk.cache.CacheClient;
import com.peldatia.android.bandsdk.cache.DelayedCacheInfo;
import com.peldatia.android.bandsdk.exception.BandException;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.peldatia.android.bandsdk.network.BandApiClient;
import com.peldatia.android.bandsdk.network.BandProtocols;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.util.BandLogger;
import com.peldatia.android.bandsdk.util.BandPackageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class BandManager {

	static BandLogger logger = BandLogger.getLogger(BandManager.class);


	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully constructed
	 * object to other threads; init hands this field, not this, to both worker threads.
	 */
	static volatile BandManager instance = null;

	/**
	 * The unsynchronized first check skips the lock once the instance exists; the second check
	 * inside the lock stops two racing threads from each constructing one.
	 */
	public static BandManager getInstance() {
		if (instance==null) {
			synchronized (BandManager.class) {
				if (instance==null) {
					instance = new BandManager();
				}
			}
		}
		return instance;
	}

	private Context context;
	/**
	 * Its looper, authLooper, runs RenewTokenRunnable, GetTokenFromCodeRunnable and
	 * CacheStartRunnable, so token exchange and cache start never run on the caller's thread.
	 */
	TokenRenewThread authThread;
	Looper authLooper;
	CacheBO cacheData;
	CacheWorkerThread syncThread;
	BandPreferences storage;
	/**
	 * Handler on the cache worker thread's looper; message 1 is the only what-value sent to it in
	 * these files.
	 */
	Handler handler;
	BandApiClient apiClient;
	private List<String> scopes;
	/**
	 * Starts false, then is overwritten from the optional properties file in init and again from
	 * the login response in handleLoginResult.
	 */
	boolean loggable = false;
	BandConstants.ApiMode apiMode = BandConstants.ApiMode.REAL;
    private String clientSecret;
    private String clientId;


    CacheClient cacheClient;
	DelayedCacheInfo delayedCacheInfo = new DelayedCacheInfo();

	private BandManager() {
	}

	/**
	 * Returns null when no token blob is stored, since BandPreferences only decrypts a non-empty
	 * stored value.
	 */
	final String getStoredAccessToken() {
		return storage.getDecryptedAccessToken(clientSecret);
	}

	/**
	 * A missing ios or android key is filled with an empty string, which mutates the caller's map;
	 * {"android":"x"} becomes JSON with android "x" and ios "". A null map yields fixed JSON that
	 * also has an empty text key, which a non-null map only carries if it already had one.
	 */
	static String buildPlatformJson(Map inputMap) {
		String json;

		if (inputMap==null) {
			json = "{\"ios\":\"\",\"android\":\"\",\"text\":\"\"}";
		} else {
			if (inputMap.containsKey("ios")==false) {
				inputMap.put("ios","");
			}
			if (inputMap.containsKey("android")==false) {
				inputMap.put("android","");
			}
			json = new JSONObject(inputMap).toString();
		}
		return json;
	}

	/**
	 * The listener hears the outcome from RenewTokenRunnable on the auth thread, not on the
	 * caller's thread.
	 */
	void postAuthRequest(BandJsonListener listener) {
		new Handler(authLooper).post(new RenewTokenRunnable(this, listener));
	}

	void handleLoginResult(BandJsonListener listener, JSONObject result) {
		// 응답의 extra 정보로 API 모드와 로그 설정을 적용한다
		try {
			if (result.has("extra")) {
				JSONObject extra = result.getJSONObject("extra");
				String mode = extra.optString("api_mode", "REAL");
				boolean extraLoggable = extra.optBoolean("loggable", false);
				// valueOf is case-sensitive and throws IllegalArgumentException for any name that
				// is not a constant, which lands in the catch and falls back to REAL.
				apiMode = BandConstants.ApiMode.valueOf(mode);
				loggable = extraLoggable;
				// Removed before onSuccess, so the listener's result does not contain the extra
				// block.
				result.remove("extra");
			} else {
				// Without extra, both settings reset, which replaces any loggable value loaded
				// from the properties file in init.
				apiMode = BandConstants.ApiMode.REAL;
				loggable = false;
			}
		} catch (JSONException | IllegalArgumentException e) {
			// IllegalArgumentException: valueOf of an unknown mode name
			logger.e(e);
			apiMode = BandConstants.ApiMode.REAL;
			loggable = false;
		}
		// The user key is stored before the listener runs, so getUserKey() inside onSuccess
		// already returns the new value.
		storage.setUserKey(ApiResult.parseResultData(result).optString("user_key", null));
		listener.onSuccess(result);
		// Cache work is signalled only after the listener's onSuccess returns: message 1 goes to
		// the cache handler and CacheStartRunnable is queued on the auth looper.
		sendCacheMessage();
		new Handler(authLooper).post(new CacheStartRunnable(this));
	}


    /**
     * The caller's listener goes straight to inviteBand; only exceptions thrown while issuing the
     * request reach the catch.
     */
    public void approveMember(String bandKey, String userKey, BandJsonListener listener) {
        try {
            apiClient.inviteBand(getStoredAccessToken(), bandKey, userKey, listener);
        } catch (Exception e) {
            logger.e(e);

            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }

	/**
	 * Message 1 is the same signal CacheInfoResultListener sends after each merged list result.
	 */
	final void sendCacheMessage() {
		handler.sendEmptyMessage(1);
	}


	public void createGuildBand(String bandName, final BandJsonListener listener) {
        try {
			// GuildBandListener receives bandName as well as the caller's listener and this
			// manager.
			apiClient.createBand(getStoredAccessToken(), bandName, new GuildBandListener(this,bandName, listener));
        } catch (Exception e) {
            logger.e(e);

            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }

	}


    public void disconnect(BandJsonListener listener) {
        try {
			// The reply goes to DisconnectListener, which holds both this manager and the caller's
			// listener.
			apiClient.disconnect(getStoredAccessToken(), new DisconnectListener(this, listener));
        } catch (Exception e) {
            logger.e(e);
            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }

    /**
     * Synchronous read that returns null when no token is stored.
     */
    public String getAccessToken() {
		return storage.getDecryptedAccessToken(clientSecret);
	}


    public void getAccessToken(final BandJsonListener listener) {
		// The reply is routed through AccessTokenListener; no try/catch surrounds this call, so a
		// synchronous exception reaches the caller instead of onError.
		apiClient.checkAccessToken(getStoredAccessToken(), new AccessTokenListener(this, listener));
    }

	public BandConstants.ApiMode getApiMode() {
		return apiMode;
	}

	public void getCacheInfo(BandJsonListener listener) {
		try {
			// Reads from the cache client, not the network; CacheInfoMergeListener calls this
			// after each list call to attach cache_info.
			cacheClient.selectCacheInfo(new CacheInfoListener(this, listener));
		} catch (Exception e) {
			logger.e(e);
            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
		}
	}


    public void getInviter(BandJsonListener listener) {
        try {
			apiClient.getInviter(getStoredAccessToken(),listener);
        } catch (Exception e) {
            logger.e(e);

            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }

    public void getProfile(final BandJsonListener listener) {
		logger.d("API Call : getProfile()");
		try {
			apiClient.profile(getStoredAccessToken(), new ProfileErrorListener(this, listener));
		} catch (BandException e) {
			logger.e(e);

			listener.onError(ApiResult.createError(e.getResultCode(), e.getDescription()).toJSONObject());
		} catch (Exception e) {
			logger.e(e);
            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
		}
	}

	public void getProfile(String userKey, final BandJsonListener listener) {
        // Another user's profile is requested from the cache client; ProfileFallbackListener is
        // given userKey along with the caller's listener.
        cacheClient.profile(userKey, new ProfileFallbackListener(this, listener, userKey));
	}

	public void getQuota(BandJsonListener listener) {
		try {
			apiClient.getQuota(getStoredAccessToken(), listener);
		} catch (Exception e) {
			logger.e(e);
            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
		}
	}

	public String getUserKey() {
		return storage.getUserKey();
	}

	public boolean hasAccessToken() {

		String accessToken = storage.getDecryptedAccessToken(clientSecret);

		logger.d("hasAccessToken()");
		// An empty decrypted string counts as no token, the same as null.
		if (accessToken == null || accessToken.isEmpty()) {
			return false;
		}
		return true;

	}

	public void init(Context context, String clientId, String clientSecret) {
		// Passes null scopes, so startLogin adds no scope extra to the auth intent.
		init(context, clientId, clientSecret, null);
	}

    /**
     *
     * BAND SDK 초기화 (인증/캐시 스레드 실행 등)
     * @param context Context
     * @param clientId 네이버밴드 SDK 인증을 위한 ClientId
     * @param clientSecret 네이버밴드 SDK 인증을 위한 ClientSecret
     * @param scopes 인증 요청 시 전달할 Scope 목록
     */
	public void init(Context context, String clientId, String clientSecret, List<String> scopes) {

		this.context = context;
        this.clientId = clientId;
        this.clientSecret= clientSecret;
		this.scopes = scopes;

		// The data and storage objects are built first because the threads and the cache client
		// take them in their constructors.
		cacheData = new CacheBO(context, this);
		storage = new BandPreferences(context);
		cacheClient = new CacheClient(this, cacheData);


        // authentication job init & start
		authThread = new TokenRenewThread(instance, storage, cacheData, clientId, clientSecret, scopes);
		authThread.start();
		// authLooper is read only after start, so the thread is running before its looper is
		// requested.
		authLooper = authThread.getLooper();

		// cache sync job init & start
		syncThread = new CacheWorkerThread(instance, storage, cacheData, authThread);
		// The sync thread is given authThread as well as the shared storage and cache data.
		syncThread.start();

		final Looper bgLooper = syncThread.getLooper();

		// Every sendCacheMessage call lands on this handler and runs on the sync thread.
		handler = new CacheHandler(this, bgLooper);

		// api client init

		apiClient = new BandApiClient(this);

		// LogCat Configuration

        File f = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/band-sdk.properties");

        Properties prop = new Properties();
        InputStream in = null;
        try {
            // The file is optional; when it is absent, loggable stays false and the API host is
            // left unchanged.
            if(f.exists()){
                in = new FileInputStream(f);
                prop.load(in);
                String loggableStr = prop.getProperty("loggable","false");
                // Boolean.valueOf yields true only for "true", ignoring case; any other text gives
                // false.
                loggable = Boolean.valueOf(loggableStr);
                // Passed as read, which is null when the key is missing from the file.
                BandProtocols.setApiHost(prop.getProperty("api_host"));
                logger.d("properties loading success");

            } else {
                logger.d("properties file not exist");
            }
        } catch (Exception e) {
            // Read failures are logged and init still completes; the finally closes the stream
            // whether or not loading succeeded.
            e.printStackTrace();
            logger.e(e);
        } finally {
            if(in!=null){
                try {
                    in.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                    logger.e(e1);
                }
            }
        }

	}

	public boolean isAllBandCached() {
		// Reports the sync thread's last run, unlike isBandCacheComplete, which only checks stored
		// state.
		return syncThread.isLastRunSucceeded();
	}

	public boolean isBandCacheComplete() {
		// True once any band list expire time has been stored; 0 is the default when the key is
		// absent or cleared.
		return storage.getBandListExpireTime() != 0;
	}

    public boolean isInitCacheComplete() {
        return storage.isInitCacheComplete();
    }

	public boolean isLoggable() {
		return loggable;
	}

	public void listBandMembers(final BandJsonListener listener) {
		listBandMembers(listener, new ListOption());
	}

	public void listBandMembers(BandJsonListener listener, ListOption listOption) {
		// Each list result is wrapped so that cache_info is merged in before the caller's listener
		// runs.
		cacheClient.listBandMembers(new CacheInfoMergeListener(this, listener), listOption);
	}

	public void listBandMembers(String bandKey, BandJsonListener listener) {
		listBandMembers(bandKey, listener, new ListOption());
	}

	public void listBandMembers(String bandKey, BandJsonListener listener, ListOption listOption) {
        cacheClient.listBandMembers(bandKey, new CacheInfoMergeListener(this, listener), listOption);
	}

	public void listBands(BandJsonListener listener) {
		listBands(listener, new ListOption());
	}

	public void listBands(BandJsonListener listener, ListOption listOption) {
		cacheClient.listBands(new CacheInfoMergeListener(this, listener), listOption);
	}

	public void listMembers(BandJsonListener listener) {
		listMembers(listener, new ListOption());
	}

	public void listMembers(BandJsonListener listener, ListOption listOption) {
        cacheClient.listMembers(new CacheInfoMergeListener(this, listener), listOption);
    }
    public void login(Activity activity, BandLoginListener listener) {

        // With a stored token, getProfile checks it first; ReloginListener receives the activity
        // and the login listener.
        if (hasAccessToken()) {
            getProfile(new ReloginListener(this, listener, activity));


        } else {
            startLogin(activity, listener);
        }
    }


	public void logout() {
        // Synchronous variant: stops sync, resets delayed info, clears every preference key and
        // deletes cached data, without notifying anyone.
        syncThread.stopSync();
        delayedCacheInfo.reset();
		storage.clearAll();
		cacheData.deleteAllData();
	}

	public void logout(BandJsonListener listener) {
        syncThread.stopSync();
        delayedCacheInfo.reset();
		// Preferences are not cleared here directly; ClearPreferenceListener is handed the data
		// deletion result along with this manager.
		cacheClient.deleteAllData(new ClearPreferenceListener(this, listener));
	}

    public void moveToFanBand(Activity activity, final BandJsonListener listener) {
        // The install check comes before any network call; without the app the listener gets
        // BAND_APP_NOT_INSTALLED at once.
        if (BandPackageUtils.isBandInstalled(this.context)) {
            apiClient.getFanBand(getStoredAccessToken(), new OpenBandAppListener(this, listener, activity));
        } else {
            listener.onError(ApiResult.createError(BAND_APP_NOT_INSTALLED).toJSONObject());
        }

    }

    public void moveToGuildBand(Activity activity, String bandKey, final BandJsonListener listener) {
        if (BandPackageUtils.isBandInstalled(this.context)) {
            // The guild band id is looked up through the cache client, not the API client.
            cacheClient.selectGuildBandId(bandKey, new OpenBandListener(this, listener, activity));
        } else {
            listener.onError(ApiResult.createError(BAND_APP_NOT_INSTALLED).toJSONObject());
        }
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data, BandLoginListener listener) {
		// Only request code 100, the code startLogin uses, is handled; result codes other than
		// 1000, 1001 and 1002 match no case and nothing is reported.
		if (requestCode == 100) {

			switch (resultCode) {
			case 1000: // success
				String authCode = data.getStringExtra("code");
                LoginResultListener loginResultListener = new LoginResultListener(this, listener);
                Handler h = new Handler(authLooper);
                // The auth code is exchanged for tokens on the auth looper, and
                // LoginResultListener receives the outcome.
                h.post(new GetTokenFromCodeRunnable(this, authCode, loginResultListener));
                break;
            case 1001: // cancel
                listener.onCancel();
                break;
            case 1002: // error
                // For example, error=access_denied with error_description=x gives
                // "error:access_denied, errorDescription:x"; if either extra is missing the text
                // is "auth result code :1002".
                StringBuilder sb = new StringBuilder();
                if (data != null) {
                    String error = data.getStringExtra("error");
                    String errorDescription = data.getStringExtra("error_description");
                    if (error != null && errorDescription != null) {
                        sb.append("error:").append(error);
                        sb.append(", errorDescription:").append(errorDescription);
                    } else {
                        sb.append("auth result code :").append(resultCode);
                    }
                } else {
                    sb.append("auth result code :").append(resultCode);
                }
                listener.onFail(ApiResult.createError(BAND_APP_AUTH_FAILURE, sb.toString()).toJSONObject());
                break;
            }
        }
    }
    public void requestJoining(String bandKey, BandJsonListener listener) {
        try {
			apiClient.requestJoiningBand(getStoredAccessToken(), bandKey, listener);
        } catch (Exception e) {
            logger.e(e);
            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }

    }


    public void sendInvitation(final String userKey, String bandKey, String bandName, final String message, final Map parameters, final BandJsonListener listener) {
        // The target's profile is fetched through the cache client first, and InvitationListener
        // carries every argument needed once the profile arrives.
        getProfile(userKey, new InvitationListener(this, userKey, bandKey, bandName, message, parameters, listener));
    }

    public void sendMessage(final String ukey, String bandKey, String bandName, final String message, final Map parameters, final BandJsonListener listener) {
        getProfile(ukey, new MessageSendListener(this, ukey, bandKey, bandName, message, parameters, listener));
    }

    final void startLogin(Activity activity, BandLoginListener listener) {
        try {
            // When the app is missing, installBand is started and the listener gets onCancel
            // rather than onFail.
            if (!BandPackageUtils.isBandInstalled(this.context)) {
                BandPackageUtils.installBand(activity);
                listener.onCancel();
                return;
            }

            String bandVersionString = BandPackageUtils.getBandVersionName(activity);
            // The major version is compared as a number, so "10.0.0" is above "3.0.0".
            if (Integer.parseInt(bandVersionString.split("\\.")[0]) < 3) {
                listener.onFail(ApiResult.createError(UNSUPPORTED_BAND_APP_FAILURE, UNSUPPORTED_BAND_APP_FAILURE.getMessage() + " (" + bandVersionString + ")").toJSONObject());
                return;
            }
        } catch (Exception e) {
            // Any exception in the version check, such as a non-numeric major part, reports
            // UNSUPPORTED_BAND_APP_FAILURE without the version text.
            listener.onFail(ApiResult.createError(UNSUPPORTED_BAND_APP_FAILURE).toJSONObject());
            return;
        }

        try {
            Intent loginIntent = new Intent("com.nhn.android.band.THIRDPARTY_AUTH");
            // The target package depends on apiMode, which handleLoginResult sets from the
            // previous login response.
            loginIntent.setPackage(BandPackageUtils.getBandPackageName(getApiMode()));
            loginIntent.putExtra("client_id", this.clientId);
            loginIntent.putExtra("response_type", "code");
            // The scope extra is added only for a non-null, non-empty list.
            if (scopes != null && scopes.size() > 0) {
                String scope = BandAuthScope.listToString(scopes);
                loginIntent.putExtra("scope", scope);
            }
            // Request code 100 must match the check in onActivityResult, or the result is ignored.
            activity.startActivityForResult(loginIntent, 100);
        } catch (ActivityNotFoundException e) {
            listener.onFail(ApiResult.createError(CANNOT_FIND_BAND_AUTH_ACTIVITY, e.getMessage()).toJSONObject());
        }
    }
    public void writePost(String bandKey, String content, String photoKey, String imageKey, String videoKey, Map platformMap, BandJsonListener listener) {
        try {
			// platformMap goes through buildPlatformJson, which may add keys to the caller's map.
			apiClient.writePost(getStoredAccessToken(), bandKey, content, photoKey, imageKey, videoKey, buildPlatformJson(platformMap), listener);
        } catch (Exception e) {
            listener.onError(ApiResult.createError(UNKNOWN_SDK_ERROR, e.getMessage()).toJSONObject());
        }
    }

}
