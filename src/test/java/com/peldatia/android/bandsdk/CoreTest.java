package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.peldatia.android.bandsdk.BandConstants.ResultCode;
import com.peldatia.android.bandsdk.exception.BandException;

import org.json.JSONObject;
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
		assertNull(manager.storage.getDecryptedAccessToken("another secret"));
		assertNotNull(manager.storage.getDecryptedRefreshToken(com.dradabex.Larva3d.Band_Plugin.CLIENT_SECRET));
	}

	@Test
	public void resultEnvelopeRules() throws Exception {
		assertTrue(new ApiResult(new JSONObject("{\"result_code\":1,\"result_data\":{}}")).isSuccess());
		ApiResult invalid = new ApiResult(new JSONObject("{\"result_code\":211,\"result_data\":{}}"));
		assertTrue(invalid.isInvalidTokenError() && ApiResult.isInvalidTokenError(invalid.toJSONObject()));
		assertFalse(invalid.isSuccess() || invalid.isPermittedError());
		assertTrue(ApiResult.createError(ResultCode.NETWORK_ERROR).isPermittedError());
		assertTrue(ApiResult.createError(ResultCode.SERVER_ERROR).isPermittedError());
		assertFalse(ApiResult.createError(ResultCode.INVALID_BAND_KEY).isPermittedError());
		try {
			new ApiResult(new JSONObject("{\"result_data\":{}}"));
			fail();
		} catch (BandException e) {
			assertEquals(ResultCode.UNKNOWN_SDK_ERROR, e.getResultCode());
		}
	}

	@Test
	public void companionAppFrom3xOnIsAskedToSignIn() {
		startPlugin();
		for (String version : new String[] { "3.0.0", "10.2.1" }) {
			installCompanion(version);
			plugin.login(new Recorder());
			assertEquals("com.nhn.android.band.THIRDPARTY_AUTH", shadowOf(plugin).getNextStartedActivityForResult().intent.getAction());
		}
		installCompanion("2.9.9");
		Recorder old = new Recorder();
		plugin.login(old);
		assertEquals("fail", old.await());
		assertEquals(ResultCode.UNSUPPORTED_BAND_APP_FAILURE.getNo(), old.code());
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
		assertEquals(1, server.requestCount("/v1/quota"));
	}
}
