/*
 * Reads one cached JSON document from a cursor by parsing the first row's first column into a
 * JSONObject.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import com.peldatia.android.bandsdk.BandConstants;
import com.peldatia.android.bandsdk.exception.BandException;

import org.json.JSONException;
import org.json.JSONObject;

final class CachedJsonHandler implements CacheDAO.CursorHandlerTemplet {
	private final String key;

	CachedJsonHandler(CacheClient cacheClient, String key) {
		this.key = key;
	}

	private JSONObject readJson(Cursor cursor) {
		int count = cursor.getCount();

		// An empty result raises BandException with the key in its message; any rows after the
		// first are ignored.
		if (count <= 0) {
			throw new BandException(BandConstants.ResultCode.UNKNOWN_SDK_ERROR, "no cached data for " + this.key);
		}

		cursor.moveToFirst();

		JSONObject result = null;
		try {
			result = new JSONObject(cursor.getString(0));
		} catch (JSONException e) {
			// Parse errors are rethrown wrapped in BandException.
			throw new BandException(e);
		}

		return result;
	}

	@Override
	public final Object handle(Cursor cursor) {
		return readJson(cursor);
	}
}
