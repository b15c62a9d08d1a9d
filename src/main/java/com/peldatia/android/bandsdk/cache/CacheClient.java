package com.peldatia.android.bandsdk.cache;

import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.option.ListOption;
import com.peldatia.android.bandsdk.util.BandLogger;

import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Reads and clears the cache off the main thread; results reach the listener on the main looper.
 */
public class CacheClient {
	static BandLogger logger = BandLogger.getLogger(CacheClient.class);

	/**
	 * Read by the cursor handlers and the wait task for the cache state flags.
	 */
	final BandManager cacheState;
	private final CacheBO cacheBo;

	public CacheClient(BandManager cacheState, CacheBO cacheBo) {
		this.cacheState = cacheState;
		this.cacheBo = cacheBo;
	}

	/**
	 * Kind 0 is the total member count of the cached bands, kind 1 the count of cached members.
	 */
	public void selectCacheInfo(BandJsonListener listener) {
		// UNION ALL keeps both rows even when the two counts are equal. IFNULL makes an empty
		// bands table give 0 rather than null.
		String query = "SELECT 0, IFNULL(SUM(member_count), 0) FROM bands UNION ALL SELECT 1, COUNT(*) FROM band_members";
		new ReadWorker(cacheBo, query, null, listener, new CacheInfoResultHandler(this)).execute();
	}

	public void profile(String userKey, BandJsonListener listener) {
		new ReadWorker(cacheBo, "SELECT json FROM members WHERE user_key = ?", new String[] { userKey }, listener, new CachedJsonHandler(this, userKey)).execute();
	}

	/**
	 * Waits for the band cache before reading.
	 */
	public void listBands(BandJsonListener listener, ListOption listOption) {
		ReadWorker worker = pagedWorker("bands", "SELECT json FROM bands ORDER BY band_name", "SELECT COUNT(*) FROM bands", new String[0], listener, listOption);
		// Only listBands waits. The other lists read whatever is cached at that moment.
		Executors.newCachedThreadPool().execute(new CacheWaitTask(this, worker, listener));
	}

	public void listMembers(BandJsonListener listener, ListOption listOption) {
		pagedWorker("members", "SELECT json FROM members ORDER BY user_name", "SELECT COUNT(*) FROM members", new String[0], listener, listOption).execute();
	}

	public void listBandMembers(BandJsonListener listener, ListOption listOption) {
		pagedWorker("members", "SELECT json FROM band_members ORDER BY band_key, user_key", "SELECT COUNT(*) FROM band_members", new String[0], listener, listOption).execute();
	}

	public void listBandMembers(String bandKey, BandJsonListener listener, ListOption listOption) {
		pagedWorker("members", "SELECT json FROM band_members WHERE band_key = ? ORDER BY user_key", "SELECT COUNT(*) FROM band_members WHERE band_key = ?",
				new String[] { bandKey }, listener, listOption).execute();
	}

	/**
	 * The result data holds band_id, empty for a band that is not a guild band.
	 */
	public void selectGuildBandId(String bandKey, BandJsonListener listener) {
		// Needs the JSON functions of the device's SQLite. An unknown band_key gives no row.
		String query = "SELECT json_object('band_id', IFNULL(band_id, '')) FROM bands WHERE band_key = ?";
		new ReadWorker(cacheBo, query, new String[] { bandKey }, listener, new CachedJsonHandler(this, bandKey)).execute();
	}

	public void deleteAllData(BandJsonListener listener) {
		new CacheOperationTask(cacheBo, listener, new DeleteAllOperation(this)).start();
	}

	private ReadWorker pagedWorker(String key, String query, String countQuery, String[] args, BandJsonListener listener, ListOption listOption) {
		// Limit and offset follow the filter arguments, matching the order of ? in the query.
		// Pages count from 1: page 3 with page size 20 binds LIMIT 20 OFFSET 40.
		String[] queryArgs = Arrays.copyOf(args, args.length + 2);
		queryArgs[args.length] = String.valueOf(listOption.getPageSize());
		queryArgs[args.length + 1] = String.valueOf((listOption.getPage() - 1) * listOption.getPageSize());
		// The count query gets only the filter arguments, without limit and offset.
		return new ReadWorker(cacheBo, query + " LIMIT ? OFFSET ?", queryArgs, countQuery, args, listOption, listener, new JsonListHandler(key));
	}
}
