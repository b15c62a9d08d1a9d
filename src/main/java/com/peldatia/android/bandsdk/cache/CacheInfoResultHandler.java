/*
 * Computes the same cache progress summary as BandCacheInfoHandler, but reads the flags from the
 * CacheClient's cacheState and nests the result under a cache_info key.
 */
package com.peldatia.android.bandsdk.cache;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

final class CacheInfoResultHandler implements CacheDAO.CursorHandlerTemplet {
	private CacheClient cacheClient;

	CacheInfoResultHandler(CacheClient cacheClient) {
		this.cacheClient = cacheClient;
	}

	@Override
	public final Object handle(Cursor cursor) throws JSONException {
		int cachedTotalCount = 0;
		int cachedCount = 0;

		boolean bCacheComplete = cacheClient.cacheState.isInitCacheComplete();

		JSONObject cacheInfo = new JSONObject();

		cacheInfo.put("complete", bCacheComplete);

		if (cursor.moveToFirst()) {
			// Each row holds kind in column 0 and count in column 1; unknown kinds are skipped and
			// a repeated kind keeps the last row.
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

		// With no total row, or a total of 0, and the band cache unfinished, total becomes -1.
		if (cachedTotalCount == 0 && !cacheClient.cacheState.isBandCacheComplete()) {
			cachedTotalCount = -1;
		}

		cacheInfo.put("total", cachedTotalCount);
		cacheInfo.put("cached", cachedCount);

		if (cacheClient.cacheState.isAllBandCached()) {
			// Takes the larger of the two, e.g. total -1 with cached 12 gives 12 for both fields.
			int totalMaxCount = Math.max(cachedTotalCount, cachedCount);
			cacheInfo.put("total", totalMaxCount);
			cacheInfo.put("cached", totalMaxCount);
			cacheInfo.put("complete", cacheClient.cacheState.isInitCacheComplete());
		}

		// The caller receives a wrapper object whose only key is cache_info, not the flat object.
		return new JSONObject().put("cache_info", cacheInfo);
	}
}
