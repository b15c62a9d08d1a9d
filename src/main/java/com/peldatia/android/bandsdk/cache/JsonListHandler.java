package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the stored JSON of every row (first column) into one array under the given key.
 */
final class JsonListHandler implements CacheDAO.CursorHandlerTemplet {
	private final String key;

	JsonListHandler(String key) {
		this.key = key;
	}

	@Override
	public final Object handle(Cursor cursor) throws JSONException {
		JSONArray list = new JSONArray();
		while (cursor.moveToNext()) {
			// Every stored json must parse as an object, or one bad row fails the whole read. An
			// empty cursor gives an empty array under key.
			list.put(new JSONObject(cursor.getString(0)));
		}
		return new JSONObject().put(key, list);
	}
}
