/*
 * Drives sign-in the way the companion app answers it, by feeding activity results back to
 * Band_Plugin, then checks what the SDK stores and requests. Covers cancel, refusal and an absent
 * app, reuse of a stored token, and renewal of a refused or nearly expired access token. Also
 * covers the profile call, including its fallback to the cache when the server is down.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dradabex.Larva3d.Band_Plugin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Sign-in through the companion app, tokens, renewal and the profile.
 */
public class LoginTest extends HostTestBase {

	@Test
	public void loginThroughCompanionAppStoresTokensAndStartsSync() {
		startPlugin();
		Recorder login = new Recorder();
		plugin.login(login);
		Intent auth = answerLogin(1000, new Intent().putExtra("code", server.issueCode(me)));
		assertEquals("success", login.await());
		assertEquals("com.nhn.android.band.THIRDPARTY_AUTH", auth.getAction());
		assertEquals(Band_Plugin.CLIENT_ID, auth.getStringExtra("client_id"));
		assertEquals("code", auth.getStringExtra("response_type"));
		// No scopes are requested here, so no scope extra is sent; CoreTest covers the case with
		// scopes.
		assertFalse(auth.hasExtra("scope"));
		assertEquals(me, manager.getUserKey());
		assertTrue(manager.hasAccessToken());
		await(() -> manager.isInitCacheComplete() && manager.isBandCacheComplete());
	}

	@Test
	public void companionAppCancelErrorAndMissingApp() {
		startPlugin();
		Recorder cancel = new Recorder();
		plugin.login(cancel);
		answerLogin(1001, null);
		// An answer of 1001 without data ends in onCancel.
		assertEquals("cancel", cancel.await());

		Recorder fail = new Recorder();
		plugin.login(fail);
		answerLogin(1002, new Intent().putExtra("error", "denied").putExtra("error_description", "user said no"));
		assertEquals("fail", fail.await());
		assertEquals(BandConstants.ResultCode.BAND_APP_AUTH_FAILURE.getNo(), fail.code());
		// The error description from the app is carried into the failure message.
		assertTrue(fail.data().optString("message").contains("user said no"));

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.nhn.android.band");
		Recorder missing = new Recorder();
		plugin.login(missing);
		// With the app absent, login is cancelled and the store page opens instead.
		assertEquals("cancel", missing.await());
		assertEquals("market://details?id=com.nhn.android.band", shadowOf(plugin).getNextStartedActivity().getDataString());
	}

	@Test
	public void storedTokenLogsInWithoutTheAppAndARefusedOneStartsAFreshLogin() {
		login();
		Recorder again = new Recorder();
		plugin.login(again);
		assertEquals("success", again.await());
		// A valid stored token signs in without starting the companion app.
		assertNull(shadowOf(plugin).getNextStartedActivityForResult());

		server.revokeTokens(me);
		plugin.login(new Recorder());
		await(() -> !manager.hasAccessToken());
		// peek leaves the new auth intent in place; the refused token has cleared the token and
		// user key before a fresh login starts.
		await(() -> shadowOf(plugin).peekNextStartedActivityForResult() != null);
		assertNull(manager.getUserKey());
	}

	@Test
	public void accessTokenIsRenewedOnceWhenTheServerRefusesIt() {
		login();
		String old = manager.getAccessToken();
		server.expireAccessTokens(me);
		int tokenRequests = server.requestCount("/oauth2/token");
		Recorder token = new Recorder();
		manager.getAccessToken(token);
		assertEquals("success", token.await());
		// Exactly one renewal request is made, and the listener receives the renewed token.
		assertEquals(tokenRequests + 1, server.requestCount("/oauth2/token"));
		assertNotEquals(old, manager.getAccessToken());
		assertEquals(manager.getAccessToken(), token.data().optString("access_token"));
	}

	@Test
	public void profileAppliesExtraAndRenewsARefusedToken() {
		login();
		server.loggable = true;
		server.expireAccessTokens(me);
		// Clearing the stored user key checks that the profile call restores it before the
		// listener runs.
		manager.storage.setUserKey(null);
		String[] keyHeard = new String[1];
		Recorder profile = new Recorder() {
			@Override
			public void onSuccess(JSONObject json) {
				keyHeard[0] = manager.getUserKey();
				super.onSuccess(json);
			}
		};
		manager.getProfile(profile);
		assertEquals("success", profile.await());
		assertEquals(me, keyHeard[0]);
		assertEquals("Me", profile.data().optString("name"));
		// The extra part of the reply is applied, turning logging on, and is left out of what the
		// listener receives.
		assertFalse(profile.json.has("extra"));
		assertTrue(manager.isLoggable());

		// an unknown api_mode falls back to REAL and the listener still hears
		server.apiMode = "UNKNOWN";
		Recorder unknownMode = new Recorder();
		manager.getProfile(unknownMode);
		assertEquals("success", unknownMode.await());
		assertEquals(BandConstants.ApiMode.REAL, manager.getApiMode());
		assertFalse(manager.isLoggable());
	}

	@Test
	public void profileFallsBackToTheCacheWhenTheServerIsDown() {
		server.addBand("Mine", me);
		login();
		server.stop();
		Recorder profile = new Recorder();
		manager.getProfile(profile);
		assertEquals("success", profile.await());
		// Band "Mine" makes login cache me, so the profile can come from the cache once the server
		// is stopped.
		assertEquals(me, profile.data().optString("user_key"));
	}

	@Test
	public void renewalRunsOnlyNearExpiryAndOncePerToken() {
		login();
		int tokenRequests = server.requestCount("/oauth2/token");
		manager.storage.setExpiresIn(3600);
		// With 3600 seconds left no renewal happens, while with 300 it does, so the renewal
		// threshold lies between the two.
		manager.authThread.renewIfNearExpiry();
		assertEquals(tokenRequests, server.requestCount("/oauth2/token"));

		String old = manager.getAccessToken();
		manager.storage.setExpiresIn(300);
		manager.authThread.renewIfNearExpiry();
		assertEquals(tokenRequests + 1, server.requestCount("/oauth2/token"));
		assertNotEquals(old, manager.getAccessToken());

		String current = manager.getAccessToken();
		manager.authThread.renewAccessTokenAndRunCache(current);
		// Both calls pass the same token. The first renews it, so the second sees a token that is
		// no longer current and sends no request, leaving the count at two.
		manager.authThread.renewAccessTokenAndRunCache(current);
		assertEquals(tokenRequests + 2, server.requestCount("/oauth2/token"));
		assertNotNull(manager.getAccessToken());
	}
}
