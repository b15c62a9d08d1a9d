package com.peldatia.android.bandsdk.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldatia.android.bandsdk.util.BandLogger;

import org.json.JSONException;

/**
 * Runs queries and updates on band.db; values are always bound as parameters.
 */
final class CacheDAO {
	static BandLogger logger = BandLogger.getLogger(CacheDAO.class);

	/**
	 * Turns the rows of a query into the object that the reader wants.
	 */
	interface CursorHandlerTemplet {
		Object handle(Cursor cursor) throws JSONException;
	}

	private final BandCacheDbHelper dbHelper;

	CacheDAO(Context context) {
		dbHelper = new BandCacheDbHelper(this, context);
	}

	final Object select(String query, String[] args, CursorHandlerTemplet handler) throws JSONException {
		// The cursor is closed in finally even when the handler throws. The handler must therefore
		// be done with the cursor before it returns.
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(query, args);
		try {
			return handler.handle(cursor);
		} finally {
			cursor.close();
		}
	}

	final void update(String sql, Object... args) {
		// Each call runs as its own statement, and no transaction is opened here.
		dbHelper.getWritableDatabase().execSQL(sql, args);
	}

	final SQLiteDatabase getWritableDatabase() {
		return dbHelper.getWritableDatabase();
	}
}
