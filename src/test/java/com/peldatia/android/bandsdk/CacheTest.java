/*
 * Checks the local member cache in band.db after sign-in against a test API server, reading the
 * tables directly with SQL. Most tests log in with two bands, then drive the sync thread with
 * sendCacheMessage and drain. They compare row counts, member lists, expiry times and the server's
 * request counters. Paged lists, cache info, cached profiles, guild bands and logout go through
 * the manager's listener calls, each awaited with a Recorder.
 */
package com.peldatia.android.bandsdk;

import static com.peldatia.android.bandsdk.BandConstants.ResultCode.NOT_GUILD_BAND_ERROR;
import static com.peldatia.android.bandsdk.BandConstants.ResultCode.UNKNOWN_SDK_ERROR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldatia.android.bandsdk.cache.DelayedCacheInfo;
import com.peldatia.android.bandsdk.option.ListOption;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The member cache (issue 6): sync, lists, cache info, cached profiles, guild band, logout.
 */
public class CacheTest extends HostTestBase {
	/**
	 * Sum of the row counts of the three cache tables; "0" means every one of them is empty.
	 */
	static final String ALL = "SELECT (SELECT COUNT(*) FROM bands)+(SELECT COUNT(*) FROM band_members)+(SELECT COUNT(*) FROM members)";
	String u1, u2, a, b;

	/** Band A (me, u1) and band B (me, u2), then login. */
	void loginTwoBands() {
		u1 = server.addUser("U1", true, true);
		u2 = server.addUser("U2", true, true);
		a = server.addBand("A", me, u1);
		b = server.addBand("B", me, u2);
		login();
	}

	/** First column of the first row, read from band.db. */
	static String q(String sql, String... args) {
		String path = RuntimeEnvironment.getApplication().getDatabasePath("band.db").getPath();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, 0); Cursor c = db.rawQuery(sql, args)) {
			// Returns null when no row comes back, and also when the first column is NULL, e.g.
			// group_concat over no rows.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	static String membersOf(String band) {
		// Sorted, comma-joined user keys of one band, e.g. me + "," + u1; null when the band has
		// no member rows.
		return q("SELECT group_concat(user_key) FROM (SELECT user_key FROM band_members WHERE band_key=? ORDER BY user_key)", band);
	}

	/** Sends message 1 and waits until the sync thread has run it. */
	void sync() {
		manager.sendCacheMessage();
		drain();
	}

	/**
	 * Lets the caller start any listener-based call, then blocks until the Recorder hears an
	 * outcome.
	 */
	static Recorder call(Consumer<Recorder> c) {
		Recorder r = new Recorder();
		c.accept(r);
		r.await();
		return r;
	}

	static String info(JSONObject o) {
		// An absent field prints as "null", so a result without these fields fails the string
		// comparison instead of throwing.
		return o.opt("total") + "," + o.opt("cached") + "," + o.opt("complete");
	}

	@Test
	public void loginCachesBandsAndMembersOfEveryBand() {
		loginTwoBands();
		assertEquals("2", q("SELECT COUNT(*) FROM bands"));
		assertEquals(me + "," + u1, membersOf(a));
		assertEquals(me + "," + u2, membersOf(b));
		assertEquals("3", q("SELECT COUNT(*) FROM members"));
	}

	@Test
	public void message1RefreshesExpiredBandsAndExpiredBandList() {
		loginTwoBands();
		// Members of both bands are deleted but only band a is marked expired, so the first sync
		// refetches a alone and leaves b empty. Band C is unseen until the band list itself is
		// expired.
		long later = System.currentTimeMillis() / 1000 + 9999;
		manager.cacheData.deleteBandMembers(a, later);
		manager.cacheData.deleteBandMembers(b, later);
		manager.cacheData.updateBandsExpiredAt(a, 0);
		String c = server.addBand("C", me, u1);
		sync();
		assertEquals(me + "," + u1, membersOf(a));
		assertEquals(null, membersOf(b));
		assertEquals(null, membersOf(c));
		manager.storage.setBandListExpireTime(0);
		sync();
		assertEquals(me + "," + u1, membersOf(c));
	}

	/** Page 2 of size 1 of each list: the item, page_info and the merged cache_info. */
	JSONObject page2(Consumer<Recorder> c, String key, int total) throws Exception {
		Recorder r = call(c);
		assertEquals("success", r.outcome);
		JSONObject d = r.data();
		JSONObject p = d.getJSONObject("page_info");
		// For page 2 of size 1, page_info must read total,2,1, e.g. "2,2,1" for the two bands.
		assertEquals(total + ",2,1", p.get("total") + "," + p.get("page") + "," + p.get("page_size"));
		// Four band-member rows in all (two bands of two members), all cached, so cache info reads
		// 4,4,true.
		assertEquals("4,4,true", info(d.getJSONObject("cache_info")));
		JSONArray list = d.getJSONArray(key);
		assertEquals(1, list.length());
		return list.getJSONObject(0);
	}

	@Test
	public void listsArePagedWithPageInfoAndCacheInfo() throws Exception {
		loginTwoBands();
		ListOption o = new ListOption(2, 1);
		assertEquals(b, page2(l -> manager.listBands(l, o), "bands", 2).getString("band_key"));
		// The distinct members are me, u1 and u2, so the total is 3, while band-member rows number
		// 4 overall and 2 for band B alone.
		assertEquals(u1, page2(l -> manager.listMembers(l, o), "members", 3).getString("user_key"));
		JSONObject m = page2(l -> manager.listBandMembers(l, o), "members", 4);
		assertEquals(a + u1, m.getString("band_key") + m.getString("user_key"));
		m = page2(l -> manager.listBandMembers(b, l, o), "members", 2);
		assertEquals(b + u2, m.getString("band_key") + m.getString("user_key"));
	}

	@Test
	public void listBandsTimesOutWhenBandCacheNeverComes() throws Exception {
		// Without login no band cache is ever built, so listBands waits until it gives up with
		// UNKNOWN_SDK_ERROR.
		startPlugin();
		Recorder r = call(l -> manager.listBands(l));
		assertEquals("error", r.outcome);
		assertEquals(UNKNOWN_SDK_ERROR.getNo(), r.code());
		assertEquals("band cache waiting timeout", r.data().getString("message"));
	}

	@Test
	public void cacheInfoCountsTotalAndCachedMembers() throws Exception {
		loginTwoBands();
		assertTrue(manager.isAllBandCached() && manager.isBandCacheComplete() && manager.isInitCacheComplete());
		assertEquals("4,4,true", info(call(l -> manager.getCacheInfo(l)).data().getJSONObject("cache_info")));
		// Sync is stopped first so it cannot refill band B's members before the counts are read;
		// the cached count then drops to 2 of 4 while complete stays true.
		manager.syncThread.stopSync();
		manager.cacheData.deleteBandMembers(b, System.currentTimeMillis() / 1000 + 9999);
		assertFalse(manager.isAllBandCached());
		assertEquals("4,2,true", info(call(l -> manager.getCacheInfo(l)).data().getJSONObject("cache_info")));
	}

	@Test
	public void cacheInfoRetriesOnceWhenCachedCountStalls() {
		loginTwoBands();
		// stalled as soon as applied, instead of after 10 s
		manager.delayedCacheInfo = new DelayedCacheInfo() {
			@Override
			public boolean isDelayed(int seconds) {
				return super.isDelayed(-1);
			}
		};
		int checks = server.requestCount("/v1/check_token");
		// Two rounds each reset init-cache completion, yet check_token is requested once overall,
		// because the retried flag stored in the first round prevents a second retry.
		for (int i = 0; i < 2; i++) {
			manager.storage.setInitCacheComplete(false);
			assertEquals("success", call(l -> manager.getCacheInfo(l)).outcome);
			assertTrue(manager.storage.isCacheInfoRetried());
			assertEquals(checks + 1, server.requestCount("/v1/check_token"));
			sync();
		}
	}

	@Test
	public void profileComesFromCacheElseFromServer() throws Exception {
		loginTwoBands();
		String stranger = server.addUser("S", true, true);
		int n = server.requestCount("/v1/profile");
		// u1 is cached as a member of band A, so the name comes without a profile request; the
		// stranger shares no band and costs exactly one request.
		assertEquals("U1", call(l -> manager.getProfile(u1, l)).data().getString("name"));
		assertEquals(n, server.requestCount("/v1/profile"));
		assertEquals("S", call(l -> manager.getProfile(stranger, l)).data().getString("name"));
		assertEquals(n + 1, server.requestCount("/v1/profile"));
	}

	@Test
	public void moveToGuildBandOpensGuildBandOnly() throws Exception {
		loginTwoBands();
		String key = call(l -> manager.createGuildBand("G", l)).data().getString("band_key");
		assertEquals("success", call(l -> manager.moveToGuildBand(plugin, key, l)).outcome);
		// the stand-in gives band<n> the band_id gid<n>
		assertEquals("bandapp://band/gid" + key.substring(4), shadowOf(plugin).getNextStartedActivity().getDataString());
		assertEquals(NOT_GUILD_BAND_ERROR.getNo(), call(l -> manager.moveToGuildBand(plugin, a, l)).code());
	}

	@Test
	public void logoutStopsSyncAndWipesCacheAndTokens() {
		loginTwoBands();
		int n = server.requestCount("/v1/bands");
		manager.logout();
		assertFalse(manager.hasAccessToken());
		assertEquals("0", q(ALL));
		// A sync message after logout must not reach the server, so the /v1/bands count stays
		// where it was.
		sync();
		assertEquals(n, server.requestCount("/v1/bands"));
	}

	@Test
	public void logoutListenerHearsSuccessAfterWipe() {
		loginTwoBands();
		String[] seen = new String[1];
		Recorder r = new Recorder() {
			@Override
			public void onSuccess(JSONObject json) {
				// Captured inside the callback, so "false0" proves the token and all cache rows
				// were gone before the listener was told.
				seen[0] = manager.hasAccessToken() + q(ALL);
				super.onSuccess(json);
			}
		};
		manager.logout(r);
		assertEquals("success", r.await());
		assertEquals("false0", seen[0]);
		assertFalse(manager.isAllBandCached());
	}

	@Test
	public void syncSplitsUnitsOf200AndExpiresByMemberCount() {
		String[] others = new String[200];
		for (int i = 0; i < 200; i++) {
			others[i] = server.addUser("U" + i, true, true);
		}
		// Each size counts me; terms are the expected lifetimes in seconds: sizes 2 and 49 expect
		// 600, 50 and 99 expect 1200, 100 and 201 expect 1800.
		int[] sizes = { 2, 49, 50, 99, 100, 201 }, terms = { 600, 600, 1200, 1200, 1800, 1800 };
		String[] keys = new String[6];
		for (int i = 0; i < 6; i++) {
			String[] m = new String[sizes[i]];
			m[0] = me;
			// me takes slot 0 and the first size−1 extra users fill the rest, e.g. size 2 holds me
			// and U0.
			System.arraycopy(others, 0, m, 1, sizes[i] - 1);
			keys[i] = server.addBand("B" + i, m);
		}
		login();
		// units: [201], [99+50], [100+2+49]
		assertEquals(3, server.requestCount("/v1/band/members"));
		long now = System.currentTimeMillis() / 1000;
		for (int i = 0; i < 6; i++) {
			assertEquals(String.valueOf(sizes[i]), q("SELECT COUNT(*) FROM band_members WHERE band_key=?", keys[i]));
			long left = Long.parseLong(q("SELECT expired_at FROM bands WHERE band_key=?", keys[i])) - now;
			// now is read after login, so the time left is at most the term; the 60-second window
			// allows for time spent caching.
			assertTrue(sizes[i] + " members: " + left, left <= terms[i] && left > terms[i] - 60);
		}
	}

	@Test
	public void syncDropsBandAnsweringInvalidKeyOrNotMember() throws Exception {
		// loginTwoBands reassigns u1 to a new user, so X belongs to a different user and never
		// includes me.
		u1 = server.addUser("U1", true, true);
		String notMine = server.addBand("X", u1);
		loginTwoBands();
		for (String k : new String[] { "band999", notMine }) {
			manager.cacheData.insertGuildBand(k, "X", "gid0");
			manager.cacheData.insertGuildBandMember(k, me);
			sync();
			assertEquals("0", q("SELECT (SELECT COUNT(*) FROM bands WHERE band_key=?)+(SELECT COUNT(*) FROM band_members WHERE band_key=?)", k, k));
		}
		assertEquals("2", q("SELECT COUNT(*) FROM bands"));
	}
}
