package com.peldatia.android.bandsdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores the access and refresh token together, AES-GCM encrypted under a key made from the app
 * secret and the issue time; the same two are needed to read them back.
 */
public class BandCipher {

	private static final BandLogger logger = BandLogger.getLogger(BandCipher.class);

	/**
	 * Returns "" when encryption fails.
	 */
	public String encryptTokens(String accessToken, String issueTime, String refreshToken, String appSecret) {
		try {
			// A fresh random 12-byte nonce on every call. GCM must never reuse a nonce under one
			// key, and the key repeats for the same secret and issue time.
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			// Both tokens share one plaintext joined by a newline. decrypt splits on it, so index
			// 0 is the access token and index 1 the refresh token.
			byte[] sealed = cipher(Cipher.ENCRYPT_MODE, appSecret, issueTime, iv)
					.doFinal((accessToken + "\n" + refreshToken).getBytes(StandardCharsets.UTF_8));
			// Stored layout is the nonce, then the ciphertext with its 16-byte tag. For example,
			// 12 + (plaintext length + 16) bytes.
			byte[] stored = new byte[iv.length + sealed.length];
			System.arraycopy(iv, 0, stored, 0, iv.length);
			System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
			return Base64.encodeToString(stored, Base64.NO_WRAP);
		} catch (Exception e) {
			logger.e(e);
			return "";
		}
	}

	public String decryptAccessToken(String appSecret, long issueTime, String stored) {
		return decrypt(appSecret, issueTime, stored, 0);
	}

	public String decryptRefreshToken(String appSecret, long issueTime, String stored) {
		return decrypt(appSecret, issueTime, stored, 1);
	}

	/**
	 * null when the secret or issue time differs from the ones it was stored with.
	 */
	private String decrypt(String appSecret, long issueTime, String stored, int index) {
		try {
			byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
			byte[] iv = new byte[12];
			// The first 12 bytes are the nonce written by encryptTokens. A shorter input throws
			// and ends as null.
			System.arraycopy(bytes, 0, iv, 0, iv.length);
			// The issue time becomes text for the key, so it must match the string given to
			// encryptTokens digit for digit.
			byte[] plain = cipher(Cipher.DECRYPT_MODE, appSecret, issueTime + "", iv)
					.doFinal(bytes, iv.length, bytes.length - iv.length);
			// Limit -1 keeps empty trailing parts, so an empty refresh token still gives an index
			// 1.
			return new String(plain, StandardCharsets.UTF_8).split("\n", -1)[index];
		} catch (Exception e) {
			logger.e(e);
			return null;
		}
	}

	private static Cipher cipher(int mode, String appSecret, String issueTime, byte[] iv) throws Exception {
		// The key is SHA-256 of "secret:issueTime", which gives the 32 bytes AES-256 takes.
		byte[] key = MessageDigest.getInstance("SHA-256").digest((appSecret + ":" + issueTime).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
