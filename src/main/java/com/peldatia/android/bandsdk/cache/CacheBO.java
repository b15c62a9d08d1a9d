/*
 * This wraps CacheDAO with the SQL for the bands, band_members and members tables. Refresh passes
 * stamp every row they write with one timestamp and then delete the rows below it, so anything the
 * server no longer lists disappears. bands.updated_at holds milliseconds, while band_members and
 * members hold seconds, and expired_at is compared in seconds. Each call must be given timestamps
 * in the unit its table uses.
 */
package com.peldatia.android.bandsdk.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldatia.android.bandsdk.ApiResult;
import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.exception.BandException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The cache of bands and their members, as the sync thread and the readers use it.
 */
public class CacheBO {
	/**
	 * Read by the cursor handlers for the cache state flags.
	 */
	final BandManager cacheState;
	private final CacheDAO dao;

	public CacheBO(Context context, BandManager cacheState) {
		this.cacheState = cacheState;
		this.dao = new CacheDAO(context);
	}

	final Object selectObjectUsingCursorHandler(String query, String[] args, CacheDAO.CursorHandlerTemplet handler) throws JSONException {
		return dao.select(query, args, handler);
	}

	public void deleteAllData() {
		dao.update("DELETE FROM bands");
		dao.update("DELETE FROM band_members");
		dao.update("DELETE FROM members");
	}

	/**
	 * Stores the band list and drops the bands that are no longer in it, with their members. An
	 * existing row keeps its band_id and expired_at.
	 */
	public void saveAndDeleteBandsAndMembers(ApiResult result) {
		// Every listed band gets this same updated_at, so after the loop any row with an older
		// stamp was missing from the list.
		long now = System.currentTimeMillis();
		SQLiteDatabase db = dao.getWritableDatabase();
		// Inside the transaction the whole list is replaced or nothing is. If a JSONException
		// occurs, endTransaction runs without setTransactionSuccessful and everything rolls back.
		db.beginTransaction();
		try {
			JSONArray bands = result.getResultData().getJSONArray("bands");
			for (int i = 0; i < bands.length(); i++) {
				JSONObject band = bands.getJSONObject(i);
				String bandKey = band.getString("band_key");
				// INSERT OR REPLACE would delete the row and insert a new one, dropping columns
				// this update does not write. Inserting with IGNORE first and then updating leaves
				// those columns untouched.
				db.execSQL("INSERT OR IGNORE INTO bands (band_key) VALUES (?)", new Object[] { bandKey });
				db.execSQL("UPDATE bands SET band_name = ?, is_school_band = ?, is_guild_band = ?, member_count = ?, updated_at = ?, json = ? WHERE band_key = ?",
						new Object[] { band.optString("name"), band.optBoolean("is_school_band") ? 1 : 0, band.optBoolean("is_guild_band") ? 1 : 0,
								band.optInt("member_count"), now, band.toString(), bandKey });
			}
			// Members are deleted first because the subquery finds the stale bands that the next
			// statement removes. Swapping the two would leave their band_members rows behind.
			db.execSQL("DELETE FROM band_members WHERE band_key IN (SELECT band_key FROM bands WHERE updated_at < ?)", new Object[] { now });
			db.execSQL("DELETE FROM bands WHERE updated_at < ?", new Object[] { now });
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			// The checked exception becomes an unchecked BandException. A result_data with no
			// bands array ends up here.
			throw new BandException(e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * band_key and member_count of each band whose expired_at (seconds) has passed.
	 */
	public JSONArray selectCacheExpiredBandJsonArray() throws JSONException {
		// Expiry is compared in seconds: expired_at 1000 is selected at 1001 s. A NULL expired_at
		// never compares true, so such rows are not returned.
		String[] args = { String.valueOf(System.currentTimeMillis() / 1000) };
		return (JSONArray) dao.select("SELECT band_key, member_count FROM bands WHERE expired_at < ?", args, new CacheDAO.CursorHandlerTemplet() {
			@Override
			public Object handle(Cursor cursor) throws JSONException {
				JSONArray bands = new JSONArray();
				while (cursor.moveToNext()) {
					bands.put(new JSONObject().put("band_key", cursor.getString(0)).put("member_count", cursor.getInt(1)));
				}
				return bands;
			}
		});
	}

	public void deleteBandAndBandMembers(String bandKey) {
		dao.update("DELETE FROM bands WHERE band_key = ?", bandKey);
		dao.update("DELETE FROM band_members WHERE band_key = ?", bandKey);
	}

	public void deleteDanglingMembers() {
		dao.update("DELETE FROM members WHERE user_key NOT IN (SELECT user_key FROM band_members)");
	}

	/**
	 * Stores the member, and the member of this band, whose json also holds band_key.
	 */
	public void replaceBandMembers(String bandKey, JSONObject member, long nowInSec) throws JSONException {
		// A member with no user_key throws here, before anything is written.
		String userKey = member.getString("user_key");
		dao.update("INSERT OR REPLACE INTO members (user_key, user_name, is_app_member, message_allowed, updated_at, json) VALUES (?, ?, ?, ?, ?, ?)",
				userKey, member.optString("name"), member.optBoolean("is_app_member") ? 1 : 0, member.optBoolean("message_allowed") ? 1 : 0, nowInSec, member.toString());
		// This changes the caller's object. The members row was written first, so its json has no
		// band_key, while the band_members json does.
		member.put("band_key", bandKey);
		dao.update("INSERT OR REPLACE INTO band_members (band_key, user_key, updated_at, json) VALUES (?, ?, ?, ?)", bandKey, userKey, nowInSec, member.toString());
	}

	/**
	 * Drops the members of the band that this pass did not refresh.
	 */
	public void deleteBandMembers(String bandKey, long nowInSec) {
		// Callers pass the same nowInSec they gave to replaceBandMembers. Rows written in this
		// pass then have updated_at equal to it and are kept.
		dao.update("DELETE FROM band_members WHERE band_key = ? AND updated_at < ?", bandKey, nowInSec);
	}

	public void updateBandsExpiredAt(String bandKey, long expiredAt) {
		dao.update("UPDATE bands SET expired_at = ? WHERE band_key = ?", expiredAt, bandKey);
	}

	public void insertGuildBand(String bandKey, String name, String bandId) throws JSONException {
		String json = new JSONObject().put("band_key", bandKey).put("name", name).put("member_count", 1).put("is_guild_band", true).toString();
		// updated_at is in milliseconds, as in saveAndDeleteBandsAndMembers. A later band list
		// that does not contain this key therefore deletes the row.
		dao.update("INSERT OR REPLACE INTO bands (band_key, band_name, is_school_band, is_guild_band, member_count, band_id, updated_at, json) VALUES (?, ?, 0, 1, 1, ?, ?, ?)",
				bandKey, name, bandId, System.currentTimeMillis(), json);
	}

	public void insertGuildBandMember(String bandKey, String userKey) throws JSONException {
		String json = new JSONObject().put("user_key", userKey).put("band_key", bandKey).toString();
		// This stamp is in seconds, matching what deleteBandMembers compares against.
		dao.update("INSERT OR REPLACE INTO band_members (band_key, user_key, updated_at, json) VALUES (?, ?, ?, ?)", bandKey, userKey, System.currentTimeMillis() / 1000, json);
	}
}
