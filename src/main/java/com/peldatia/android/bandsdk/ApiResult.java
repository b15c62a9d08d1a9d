package com.peldatia.android.bandsdk;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.exception.BandException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {"result_code": n, "result_data": {...}} envelope of every API and cache result.
 */
public class ApiResult {

	/**
	 * Held by reference, so the bodies that toJSONObject and getResultData return are parts of
	 * this object.
	 */
	private final JSONObject json;

	/**
	 * Throws BandException when the body has no result_code.
	 */
	public ApiResult(JSONObject json) {
		// Both null and a body without result_code are refused, so every instance has a
		// result_code key.
		if (json == null || !json.has("result_code")) {
			throw new BandException(ResultCode.UNKNOWN_SDK_ERROR, "no result_code in " + json);
		}
		this.json = json;
	}

	/**
	 * resultData may be any JSON value. A null value leaves result_data out of the body.
	 */
	private ApiResult(int resultCode, Object resultData) {
		json = new JSONObject();
		try {
			json.put("result_code", resultCode);
			json.put("result_data", resultData);
		} catch (JSONException e) {
			// the keys are never null
		}
	}

	public static ApiResult createSuccess(Object data) {
		return new ApiResult(ResultCode.SUCCESS.getNo(), data);
	}

	public static ApiResult createError(ResultCode resultCode) {
		return createError(resultCode, resultCode.getMessage());
	}

	public static ApiResult createError(ResultCode resultCode, String message) {
		JSONObject data = new JSONObject();
		try {
			data.put("message", message);
		} catch (JSONException e) {
			// the key is never null
		}
		return new ApiResult(resultCode.getNo(), data);
	}

	/**
	 * The result_data object itself, so that changes to it show in the result; an empty object
	 * when result_data is not an object.
	 */
	public static JSONObject parseResultData(JSONObject json) {
		JSONObject data = json.optJSONObject("result_data");
		return data == null ? new JSONObject() : data;
	}

	public static boolean isInvalidTokenError(JSONObject json) {
		// A missing or non-numeric result_code reads as 0. That matches no ResultCode, so it never
		// counts as a token error.
		return json.optInt("result_code") == ResultCode.INVALID_TOKEN.getNo();
	}

	/**
	 * The whole body, with any keys beside result_code and result_data (such as "extra").
	 */
	public JSONObject toJSONObject() {
		return json;
	}

	public boolean isSuccess() {
		return getResultCode() == ResultCode.SUCCESS.getNo();
	}

	public boolean isInvalidTokenError() {
		return isInvalidTokenError(json);
	}

	/**
	 * The server could not be reached or failed on its side: the SDK may go on past it.
	 */
	public boolean isPermittedError() {
		// BandApiRest builds these two for HTTP 5xx answers, unparsable bodies and I/O failures.
		return getResultCode() == ResultCode.NETWORK_ERROR.getNo() || getResultCode() == ResultCode.SERVER_ERROR.getNo();
	}

	public JSONObject getResultData() {
		return parseResultData(json);
	}

	public int getResultCode() {
		// A non-numeric result_code gives 0, which matches neither success nor any error code.
		return json.optInt("result_code");
	}

	/**
	 * Seconds the result stays valid (result_data's expires_in), 0 when not given.
	 */
	public long getExpiredIn() {
		// For example, "expires_in": 3600 gives 3600. A result_data that is missing or not an
		// object gives 0.
		return getResultData().optLong("expires_in", 0);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
