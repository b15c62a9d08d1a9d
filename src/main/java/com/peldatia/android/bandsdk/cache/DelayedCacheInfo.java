package com.peldatia.android.bandsdk.cache;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notes when the cached member count last changed, to tell a stalled cache.
 */
public class DelayedCacheInfo {
	/**
	 * -1 means no cache info yet, so the first applyCacheInfo always counts as a change and sets
	 * savedTimeMillis.
	 */
	private int cached = -1;
	private boolean complete = false;
	private long savedTimeMillis = 0;

	public void reset() {
		cached = -1;
		complete = false;
		savedTimeMillis = 0;
	}

	public void applyCacheInfo(JSONObject cacheInfo) throws JSONException {
		if (cacheInfo == null) {
			throw new IllegalArgumentException("no cache_info");
		}
		complete = cacheInfo.optBoolean("complete");
		int newCached = cacheInfo.getInt("cached");
		if (newCached != cached) {
			cached = newCached;
			savedTimeMillis = System.currentTimeMillis();
		}
	}

	/**
	 * Incomplete, and the cached count unchanged for longer than the given seconds.
	 */
	public boolean isDelayed(int seconds) {
		// A savedTimeMillis of 0 means nothing was ever applied, which never counts as delayed.
		// For example, seconds = 30 means delayed once the count has held still for over 30000 ms.
		// 1000L keeps the product a long.
		return !complete && savedTimeMillis > 0 && System.currentTimeMillis() - savedTimeMillis > seconds * 1000L;
	}

	public int getCached() {
		return cached;
	}

	public long getSavedTimeMillis() {
		return savedTimeMillis;
	}
}
