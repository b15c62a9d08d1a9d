/*
 * Turns a cursor of (kind, count) rows into a JSON object with complete, total and cached fields,
 * combining the row counts with flags read from cacheBo.cacheState.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

final class BandCacheInfoHandler implements CacheDAO.CursorHandlerTemplet {
	private CacheBO cacheBo;

	BandCacheInfoHandler(CacheBO cacheBo) {
		this.cacheBo = cacheBo;
	}

	@Override
	public final Object handle(Cursor cursor) throws JSONException {
		int cachedTotalCount = 0;
		int cachedCount = 0;

		boolean bCacheComplete = cacheBo.cacheState.isInitCacheComplete();

		JSONObject cacheInfo = new JSONObject();
		cacheInfo.put("complete", bCacheComplete);

		if (cursor.moveToFirst()) {
			// Kinds other than 0 and 1 are ignored, and if a kind appears twice the later row
			// wins.
			while (!cursor.isAfterLast()) {
				int kind = cursor.getInt(0);
				int count = cursor.getInt(1);

				// kind 0 carries the total count, kind 1 the cached count
				switch (kind) {
					case 0:
						cachedTotalCount = count;
						break;
					case 1:
						cachedCount = count;
						break;
				}
				cursor.moveToNext();
			}
		}

		// A missing or zero total while the band cache is still incomplete is reported as -1
		// rather than 0.
		if (cachedTotalCount == 0 && !cacheBo.cacheState.isBandCacheComplete()) {
			cachedTotalCount = -1;
		}

		cacheInfo.put("total", cachedTotalCount);
		cacheInfo.put("cached", cachedCount);

		// Once all bands are cached, both fields report the larger value, e.g. total 40 and cached
		// 37 become 40 and 40.
		if (cacheBo.cacheState.isAllBandCached()) {
			int totalMaxCount = Math.max(cachedTotalCount, cachedCount);
			cacheInfo.put("total", totalMaxCount);
			cacheInfo.put("cached", totalMaxCount);
			cacheInfo.put("complete", cacheBo.cacheState.isInitCacheComplete());
		}

		return cacheInfo;
	}
}
