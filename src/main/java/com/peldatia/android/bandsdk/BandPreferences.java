/*
 * Persists SDK state in a private SharedPreferences file: token issue time, an encrypted token
 * blob, user key, expiry values and cache flags. Access and refresh tokens are stored together as
 * one string that BandCipher encrypts with the app secret and issue time, so reading either one
 * needs the same secret and the stored issue time. Each setter commits synchronously.
 */
package com.peldatia.android.bandsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldatia.android.bandsdk.util.BandCipher;

final class BandPreferences {

	private SharedPreferences prefs;
	private BandCipher cipher;

	public BandPreferences(Context context) {
		cipher = new BandCipher();
		prefs = context.getSharedPreferences("band_sdk_pref", Context.MODE_PRIVATE);
	}

	final int getExpiresIn() {
		return prefs.getInt("expires_in", 0);
	}

	final void setExpiresIn(int expires_in) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("expires_in", expires_in);
		editor.commit();
	}

	final long getBandListExpireTime() {
		return prefs.getLong("band_list_expire_time", 0);
	}

	final void setBandListExpireTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("band_list_expire_time", time);
		editor.commit();
	}

	final long getIssueTime() {
		return prefs.getLong("issue_time", 0);
	}

	final void saveAuthTokens(String accessToken, String refreshToken, String appSecret, long issueTime) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("issue_time", issueTime);
		editor.commit();

		// The issue time is committed before this point, and the blob is written only when
		// encryption returns a non-empty string.
		String encryptedAuthToken = cipher.encryptTokens(accessToken, issueTime + "", refreshToken, appSecret);
		if (!encryptedAuthToken.isEmpty()) {
			editor = prefs.edit();
			editor.putString("auth_token", encryptedAuthToken);
			editor.commit();
		}
	}

    final String getDecryptedAccessToken(String appSecret) {
		String encryptedAccessToken = prefs.getString("auth_token", null);
		if (encryptedAccessToken != null && !encryptedAccessToken.isEmpty()) {
			// Decryption uses the currently stored issue_time, which must match the one
			// saveAuthTokens used when writing the blob.
			return cipher.decryptAccessToken(appSecret, getIssueTime(), encryptedAccessToken);
		}
		return null;
	}

	final String getDecryptedRefreshToken(String appSecret) {
		String encryptedAuthToken = prefs.getString("auth_token", null);
		if (encryptedAuthToken != null && !encryptedAuthToken.isEmpty()) {
			return cipher.decryptRefreshToken(appSecret,getIssueTime(), encryptedAuthToken);
		}
		return null;
	}

    final String getUserKey() {
        return prefs.getString("user_key", null);
    }
    final void setUserKey(String userKey){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_key",  userKey);
        editor.commit();

    }

	final void clearAll() {
		// Removes every key, including auth_token, user_key and the cache flags.
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	final boolean isBandListExpired() {
        // Expired when the stored time is earlier than now; a missing value reads 0 and so always
        // counts as expired.
        return prefs.getLong("band_list_expire_time", 0) < System.currentTimeMillis();
	}

    public final void setInitCacheComplete(boolean initCacheComplete) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("init_cache_complete",  initCacheComplete);
        editor.commit();
    }

    final  boolean isInitCacheComplete() {
        return prefs.getBoolean("init_cache_complete", false);
    }

    /**
     * Set once getCacheInfo has retried a stalled cached count.
     */
    final void setCacheInfoRetried(boolean cacheInfoRetried) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("cache_info_retried",  cacheInfoRetried);
        editor.commit();
    }

    final boolean isCacheInfoRetried() {
        return prefs.getBoolean("cache_info_retried", false);
    }
}
