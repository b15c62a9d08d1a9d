/*
 * Reads an integer count from column 0 of a cursor and returns it boxed.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

final class CountCursorHandler implements CacheDAO.CursorHandlerTemplet {
	CountCursorHandler(ReadWorker worker) {
	}

	public final Object handle(Cursor cursor) {
		int resultCount = 0;

		// With several rows the last row's value wins; an empty cursor gives 0.
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				resultCount = cursor.getInt(0);
				cursor.moveToNext();
			}
		}

		return Integer.valueOf(resultCount);
	}
}
