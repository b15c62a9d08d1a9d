package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;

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
		assertEquals("com.nhn.android.band", auth.getPackage());
		assertEquals(com.dradabex.Larva3d.Band_Plugin.CLIENT_ID, auth.getStringExtra("client_id"));
		assertEquals("code", auth.getStringExtra("response_type"));
		assertEquals(me, manager.getUserKey());
		assertNotNull(manager.getAccessToken());
		await(() -> manager.isInitCacheComplete() && manager.isBandCacheComplete());
	}
}
