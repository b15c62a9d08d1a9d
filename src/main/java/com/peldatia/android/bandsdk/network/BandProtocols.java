/*
 * Each public method names a path and its query parameters, and the private url method joins them
 * onto the one static host. setApiHost must run before any URL is built. Otherwise string
 * concatenation puts the text null in front of the path. Parameters whose value is null are
 * dropped, so optional arguments simply vanish from the query string.
 */
package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.BandAuthScope;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds the URL of every API call. The base address is the api_host setting of
 * band-sdk.properties, which BandManager.init hands over.
 */
public class BandProtocols {

	private static String apiHost;

	public static void setApiHost(String host) {
		apiHost = host;
	}

	/**
	 * path, then name and value pairs; a null value is left out.
	 */
	private static String url(String path, String... params) {
		// The host is used as given and the path is appended straight after it.
		StringBuilder sb = new StringBuilder(apiHost + path);
		char separator = '?';
		// Params come in name and value pairs. An odd count throws ArrayIndexOutOfBoundsException
		// when params[i + 1] is read. For example, url("/v1/profile", "access_token", "t",
		// "user_key", null) gives host + "/v1/profile?access_token=t".
		for (int i = 0; i < params.length; i += 2) {
			if (params[i + 1] != null) {
				// Only values are encoded, and names go in as written. URLEncoder turns "a b,c"
				// into "a+b%2Cc".
				sb.append(separator).append(params[i]).append('=').append(encode(params[i + 1]));
				separator = '&';
			}
		}
		return sb.toString();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A null scope leaves the scope parameter out.
	 */
	public static String getTokenFromCodeV2(String clientId, String clientSecret, String code, String scope) {
		return url("/oauth2/token", "grant_type", "authorization_code", "client_id", clientId, "client_secret", clientSecret, "code", code, "scope", scope);
	}

	public static String getTokenFromRefreshV2(String clientId, String clientSecret, String refreshToken) {
		return url("/oauth2/token", "grant_type", "refresh_token", "client_id", clientId, "client_secret", clientSecret, "refresh_token", refreshToken);
	}

	public static String invalidateRefreshToken(String refreshToken) {
		return url("/oauth2/invalidate", "refresh_token", refreshToken);
	}

	public static String checkAccessToken(String accessToken) {
		return url("/v1/check_token", "access_token", accessToken);
	}

	public static String profile(String accessToken) {
		return url("/v1/profile", "access_token", accessToken);
	}

	public static String profile(String accessToken, String userKey) {
		return url("/v1/profile", "access_token", accessToken, "user_key", userKey);
	}

	public static String listBands(String accessToken) {
		return url("/v1/bands", "access_token", accessToken);
	}

	/**
	 * Members of all the user's bands.
	 */
	public static String listBandMembers(String accessToken) {
		return url("/v1/band/members", "access_token", accessToken);
	}

	/**
	 * With a null bandKey this builds the same URL as listBandMembers(accessToken).
	 */
	public static String listBandMembers(String accessToken, String bandKey) {
		return url("/v1/band/members", "access_token", accessToken, "band_key", bandKey);
	}

	public static String listBandMembers(List<String> bandKeys, String accessToken) {
		// The keys are joined with commas and then encoded, so [k1, k2] gives band_key=k1%2Ck2.
		return url("/v1/band/members", "access_token", accessToken, "band_key", BandAuthScope.listToString(bandKeys));
	}

	public static String createBand(String accessToken, String name) {
		return url("/v1/band/create", "access_token", accessToken, "name", name);
	}

	public static String getFanBand(String accessToken) {
		return url("/v1/fan_band", "access_token", accessToken);
	}

	public static String getInviter(String accessToken) {
		return url("/v1/inviter", "access_token", accessToken);
	}

	public static String getQuota(String accessToken) {
		return url("/v1/quota", "access_token", accessToken);
	}

	public static String requestJoiningBand(String accessToken, String bandKey) {
		return url("/v1/band/join_request", "access_token", accessToken, "band_key", bandKey);
	}

	public static String inviteBand(String accessToken, String bandKey, String userKey) {
		return url("/v1/band/approve", "access_token", accessToken, "band_key", bandKey, "user_key", userKey);
	}

	public static String sendInvitation(String accessToken, String userKey, String bandKey, String bandName, String message, String platformJson) {
		// platformJson is sent as one encoded string value. A null bandName or message is left
		// out.
		return url("/v1/invitation/send", "access_token", accessToken, "user_key", userKey, "band_key", bandKey, "band_name", bandName, "message", message, "platform", platformJson);
	}

	public static String sendMessage(String accessToken, String userKey, String bandKey, String bandName, String message, String platformJson) {
		return url("/v1/message/send", "access_token", accessToken, "user_key", userKey, "band_key", bandKey, "band_name", bandName, "message", message, "platform", platformJson);
	}

	public static String writePost(String accessToken, String bandKey, String content, String photoKey, String imageKey, String videoKey, String platformJson) {
		// Whichever of photoKey, imageKey and videoKey are null are left out of the query.
		return url("/v1/band/post/create", "access_token", accessToken, "band_key", bandKey, "content", content, "photo_key", photoKey, "image_key", imageKey, "video_key", videoKey, "platform", platformJson);
	}

	public static String disconnect(String accessToken) {
		return url("/v1/disconnect", "access_token", accessToken);
	}
}
