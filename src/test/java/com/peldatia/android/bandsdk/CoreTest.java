/*
 * Covers the rules shared by every call: tokens stored encrypted at sign-in, a server reply
 * without result_code, the minimum companion app version, and settings read from
 * band-sdk.properties on external storage. Each test starts the plugin itself, often after
 * rewriting the settings file.
 */
package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dradabex.Larva3d.Band_Plugin;
import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules under every job: stored tokens, the result envelope, the companion app's version and
 * the settings file.
 */
public class CoreTest extends HostTestBase {

	@Test
	public void tokenSavedAtSignInReadsBackOnlyWithTheSameSecret() {
		login();
		assertTrue(manager.hasAccessToken());
		String token = manager.getAccessToken();
		assertTrue(token.startsWith("at"));
		assertEquals(token, manager.getStoredAccessToken());
		// The key is derived from the app secret, so another secret fails to decrypt and yields
		// null.
		assertNull(manager.storage.getDecryptedAccessToken("another secret"));
		assertNotNull(manager.storage.getDecryptedRefreshToken(Band_Plugin.CLIENT_SECRET));
	}

	@Test
	public void aBodyWithoutResultCodeReachesTheCallerAsAServerFailure() throws Exception {
		// Port 0 lets the system pick a free port; the handler answers every path with 200 and a
		// body lacking result_code.
		HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bare.createContext("/", exchange -> {
			byte[] body = "{\"result_data\":{}}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		bare.start();
		writeProperties("api_host=http://127.0.0.1:" + bare.getAddress().getPort());
		startPlugin();
		Recorder quota = new Recorder();
		manager.getQuota(quota);
		assertEquals("error", quota.await());
		// The reply arrives but is malformed, giving SERVER_ERROR, unlike an unreachable host,
		// which gives NETWORK_ERROR.
		assertEquals(ResultCode.SERVER_ERROR.getNo(), quota.code());
		bare.stop(0);
	}

	@Test
	public void companionAppFrom3xOnIsAskedToSignIn() {
		startPlugin();
		manager.authThread.quit();
		manager.syncThread.quit();
		manager.init(plugin, Band_Plugin.CLIENT_ID, Band_Plugin.CLIENT_SECRET, Arrays.asList("READ_PROFILE", "READ_BAND"));
		// 10.2.1 passing alongside 3.0.0 shows that versions compare by number, since as plain
		// text "10" sorts before "3".
		for (String version : new String[] { "3.0.0", "10.2.1" }) {
			installCompanion(version);
			plugin.login(new Recorder());
			Intent auth = shadowOf(plugin).getNextStartedActivityForResult().intent;
			assertEquals("com.nhn.android.band.THIRDPARTY_AUTH", auth.getAction());
			assertEquals("READ_PROFILE,READ_BAND", auth.getStringExtra("scope"));
		}
		installCompanion("2.9.9");
		Recorder old = new Recorder();
		plugin.login(old);
		assertEquals("fail", old.await());
		assertEquals(ResultCode.UNSUPPORTED_BAND_APP_FAILURE.getNo(), old.code());
		// The old app is never asked to sign in: no auth activity was started.
		assertNull(shadowOf(plugin).getNextStartedActivityForResult());
	}

	@Test
	public void initReadsLoggableAndApiHostFromTheSettingsFile() throws Exception {
		writeProperties("loggable=true\napi_host=" + server.getBaseUrl());
		startPlugin();
		assertTrue(manager.isLoggable());
		Recorder quota = new Recorder();
		manager.getQuota(quota);
		quota.await();
		// Exactly one quota request reached the test server, showing that api_host from the file
		// was used.
		assertEquals(1, server.requestCount("/v1/quota"));
	}
}
