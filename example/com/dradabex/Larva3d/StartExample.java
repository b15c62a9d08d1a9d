/*
 * One Robolectric test drives a sign-in and a band list request end to end against a local API
 * server that runs inside the test. The test class is both the login listener and the JSON
 * listener, and every callback writes into the single outcome field. await polls that field and
 * clears it, so each SDK call has to be followed by await before the next one, or one answer could
 * be mistaken for the next.
 */
package com.dradabex.Larva3d;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import apistub.BandApiStub;

import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import java.io.FileWriter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: Robolectric plays the host. It starts the API stand-in, points the SDK at
 * it, starts Band_Plugin, answers the login intent as the companion app would, makes the game's
 * calls and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample implements BandLoginListener, BandJsonListener {

	/**
	 * Null means no callback has fired yet. Whichever callback runs sets it, and await resets it
	 * to null.
	 */
	private String outcome;

	@Test
	public void start() throws Exception {
		// The server is given the plugin's own client id and secret, the same values the plugin
		// passes to BandManager.init.
		BandApiStub server = new BandApiStub(Band_Plugin.CLIENT_ID, Band_Plugin.CLIENT_SECRET);
		server.start();
		// addUser returns the new user's key. This user signs in, and a second user joins the band
		// as well.
		String me = server.addUser("Larva", true, true);
		server.addBand("Yellow", me, server.addUser("Red", true, true));
		// This must be written before the activity is set up, because setup runs onCreate and
		// BandManager.init, which hands the api_host setting to BandProtocols.
		try (FileWriter w = new FileWriter(Environment.getExternalStorageDirectory() + "/band-sdk.properties")) {
			w.write("api_host=" + server.getBaseUrl() + "\n");
		}
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.nhn.android.band";
		companion.versionName = "10.2.1";
		// The companion package is registered with the shadow package manager before login is
		// called, so it is present when login runs.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);

		Band_Plugin plugin = Robolectric.buildActivity(Band_Plugin.class).setup().get();
		plugin.login(this);
		// This takes the intent that login started for a result, which is the intent the companion
		// app would receive.
		Intent auth = shadowOf(plugin).getNextStartedActivityForResult().intent;
		System.out.println("auth intent: " + auth.getAction() + " client_id=" + auth.getStringExtra("client_id"));
		// The reply goes through the plugin's onActivityResult, which passes it to BandManager
		// with the listener stored by login.
		shadowOf(plugin).receiveResult(auth, 1000, new Intent().putExtra("code", server.issueCode(me)));
		System.out.println("login: " + await() + ", user key " + BandManager.getInstance().getUserKey());

		BandManager.getInstance().listBands(this);
		System.out.println("listBands: " + await());
		server.stop();
	}

	private String await() throws InterruptedException {
		// This polls up to 300 times with 50 ms sleeps, about 15 seconds in all. It returns null
		// if no callback fires within that time.
		for (int i = 0; i < 300 && outcome == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		String result = outcome;
		outcome = null;
		return result;
	}

	@Override
	public void onSuccess() {
		outcome = "success";
	}

	@Override
	public void onFail(JSONObject json) {
		outcome = "fail " + json;
	}

	@Override
	public void onCancel() {
		outcome = "cancel";
	}

	@Override
	public void onSuccess(JSONObject json) {
		outcome = json.toString();
	}

	@Override
	public void onError(JSONObject json) {
		outcome = "error " + json;
	}
}
