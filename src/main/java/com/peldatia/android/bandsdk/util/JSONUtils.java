/*
 * Thin pass-throughs to the JSONObject getters; each throws JSONException when the key is absent
 * or its value cannot be converted.
 */
package com.peldatia.android.bandsdk.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	public static String getString(JSONObject json, String key) throws JSONException {
		return json.getString(key);
	}

	public static int getInt(JSONObject json, String key) throws JSONException {
		return json.getInt(key);
	}
}
