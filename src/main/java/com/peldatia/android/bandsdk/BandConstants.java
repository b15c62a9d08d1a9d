/*
 * These are the numeric result codes and their default messages, shared by ApiResult, the network
 * layer and the cache.
 */
package com.peldatia.android.bandsdk;

/**
 * Result codes of the SDK and of the API server, and the API modes.
 */
public final class BandConstants {

	/**
	 * no is the value written to and read from result_code. message is the text that
	 * createError(ResultCode) puts into result_data.message.
	 */
	public enum ResultCode {
		SUCCESS(1, "success"),
		INVALID_TOKEN(211, "invalid access token"),
		NOT_BAND_MEMBER(1002, "not a member of the band"),
		INVALID_BAND_KEY(1003, "invalid band key"),
		/**
		 * BandApiRest reports HTTP 5xx answers and failures other than IO errors with this code,
		 * and it reports IO failures, including timeouts, with NETWORK_ERROR.
		 */
		SERVER_ERROR(2000, "server error"),
		NETWORK_ERROR(2001, "cannot reach the server"),
		UNKNOWN_SDK_ERROR(3000, "unknown sdk error"),
		BAND_APP_AUTH_FAILURE(3001, "band app auth failure"),
		BAND_APP_NOT_INSTALLED(3002, "band app not installed"),
		CANNOT_FIND_BAND_AUTH_ACTIVITY(3003, "cannot find band auth activity"),
		UNSUPPORTED_BAND_APP_FAILURE(3004, "unsupported band app version"),
		NOT_CONNECTED_USER(3005, "not connected user"),
		NOT_ALLOWED_MESSAGE(3006, "message not allowed"),
		ALREADY_CONNECTED_USER(3007, "already connected user"),
		NOT_GUILD_BAND_ERROR(3008, "not a guild band");

		private final int no;
		private final String message;

		ResultCode(int no, String message) {
			this.no = no;
			this.message = message;
		}

		public int getNo() {
			return no;
		}

		public String getMessage() {
			return message;
		}
	}

	/**
	 * ApiMode has a single constant, REAL.
	 */
	public enum ApiMode {
		REAL
	}
}
