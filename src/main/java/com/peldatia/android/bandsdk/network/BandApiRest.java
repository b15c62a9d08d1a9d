/*
 * A single blocking GET request, which callers run off the main thread. Every outcome comes back
 * as an ApiResult rather than an exception. Unreachable hosts give NETWORK_ERROR, and HTTP 5xx or
 * an unparseable body gives SERVER_ERROR.
 */
package com.peldatia.android.bandsdk.network;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * One HTTP request to the API server; its answer, or the failure to get one, as an ApiResult.
 */
public class BandApiRest {

	private static final BandLogger logger = BandLogger.getLogger(BandApiRest.class);

	private final String url;
	private final boolean tokenRequest;
	/**
	 * userKey is used only in the log line.
	 */
	private String userKey;

	/**
	 * A token request: its URL holds the client secret and is not logged.
	 */
	public BandApiRest(String url, boolean tokenRequest) {
		this.url = url;
		this.tokenRequest = tokenRequest;
	}

	public BandApiRest(String url, String accessToken, String userKey) {
		this(url, false);
		this.userKey = userKey;
	}

	public ApiResult doWork() {
		logger.d("doWork() user : %s, url : %s", userKey, tokenRequest ? "(token request)" : url);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			int status = connection.getResponseCode();
			// For a 5xx answer the body is never read.
			if (status >= 500) {
				return ApiResult.createError(ResultCode.SERVER_ERROR, "HTTP " + status);
			}
			// 4xx bodies are read from the error stream, so the server's own envelope, such as an
			// invalid token code, reaches the caller.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			// A body without result_code makes the ApiResult constructor throw. The general catch
			// then turns this, or a JSONException, into SERVER_ERROR.
			return new ApiResult(new JSONObject(body.toString("UTF-8")));
		} catch (IOException e) {
			logger.e(e);
			return ApiResult.createError(ResultCode.NETWORK_ERROR, e.getMessage());
		} catch (Exception e) {
			logger.e(e);
			return ApiResult.createError(ResultCode.SERVER_ERROR, e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
