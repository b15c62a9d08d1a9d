package com.peldatia.android.bandsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import apistub.BandApiStub;

import com.dradabex.Larva3d.Band_Plugin;
import com.peldatia.android.bandsdk.listener.BandJsonListener;
import com.peldatia.android.bandsdk.listener.BandLoginListener;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host of the tests: the API stand-in, band-sdk.properties pointing at it, the companion app
 * in the package manager, and Band_Plugin started as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
	protected BandApiStub server;
	protected Band_Plugin plugin;
	protected BandManager manager;
	protected String me;

	@Before
	public void startServer() throws IOException {
		server = new BandApiStub(Band_Plugin.CLIENT_ID, Band_Plugin.CLIENT_SECRET);
		server.start();
		me = server.addUser("Me", true, true);
		// Written before startPlugin, because init reads the file when the plugin starts.
		writeProperties("api_host=" + server.getBaseUrl());
		// A version from 3.0.0 on, so login goes through the auth intent.
		installCompanion("5.0.0");
	}

	@After
	public void stopAll() {
		// Stop and quit the previous manager's threads, or they keep running into the next test.
		BandManager old = BandManager.instance;
		if (old != null && old.syncThread != null) {
			old.syncThread.stopSync();
			old.syncThread.quit();
			old.authThread.quit();
		}
		// Cleared so the next test does not pick up this manager.
		BandManager.instance = null;
		server.stop();
	}

	static void writeProperties(String text) throws IOException {
		// Each call replaces the whole file.
		try (FileWriter w = new FileWriter(Environment.getExternalStorageDirectory() + "/band-sdk.properties")) {
			w.write(text + "\n");
		}
	}

	static void installCompanion(String versionName) {
		PackageInfo companion = new PackageInfo();
		companion.packageName = "com.nhn.android.band";
		companion.versionName = versionName;
		// Only the name and version are set, which is what the installed and version checks read.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
	}

	protected void startPlugin() {
		plugin = Robolectric.buildActivity(Band_Plugin.class).setup().get();
		manager = BandManager.getInstance();
	}

	/**
	 * Starts Band_Plugin and signs in as the companion app would answer, then waits until the
	 * first cache sync has run.
	 */
	protected void login() {
		startPlugin();
		Recorder login = new Recorder();
		plugin.login(login);
		// 1000 answers as success. LoginTest uses 1001 for cancel and 1002 for an error.
		answerLogin(1000, new Intent().putExtra("code", server.issueCode(me)));
		assertEquals("success", login.await());
		// Login success comes before caching ends. Waiting for the first sync keeps tests from
		// seeing a partial cache.
		await(() -> manager.isInitCacheComplete());
		drain();
	}

	/**
	 * Waits until the sync thread has run what was sent to it before.
	 */
	protected void drain() {
		AtomicBoolean done = new AtomicBoolean();
		// Posted after the earlier messages on the same handler, so by the time it runs, those
		// have run.
		manager.handler.post(() -> done.set(true));
		await(done::get);
	}

	/**
	 * The companion app's answer to the auth intent that Band_Plugin sent; returns that intent.
	 */
	protected Intent answerLogin(int resultCode, Intent data) {
		Intent auth = shadowOf(plugin).getNextStartedActivityForResult().intent;
		shadowOf(plugin).receiveResult(auth, resultCode, data);
		return auth;
	}

	/**
	 * Runs the main looper until the condition holds, for 20 seconds at most.
	 */
	static void await(BooleanSupplier condition) {
		// 400 rounds of 50 ms, 20 s in all. The main looper is idled each round so posted
		// callbacks run.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Checked once more after the loop, so a condition met during the last sleep still passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * Records what a login or JSON listener heard last.
	 */
	static class Recorder implements BandJsonListener, BandLoginListener {
		/**
		 * volatile because listeners are called on other threads while the test thread polls.
		 */
		volatile String outcome;
		volatile JSONObject json;

		String await() {
			HostTestBase.await(() -> outcome != null);
			return outcome;
		}

		JSONObject data() {
			// json stays null after the no-argument onSuccess and after onCancel.
			return ApiResult.parseResultData(json);
		}

		int code() {
			return json.optInt("result_code");
		}

		@Override
		public void onSuccess() {
			outcome = "success";
		}

		@Override
		public void onFail(JSONObject json) {
			this.json = json;
			outcome = "fail";
		}

		@Override
		public void onCancel() {
			outcome = "cancel";
		}

		@Override
		public void onSuccess(JSONObject json) {
			this.json = json;
			outcome = "success";
		}

		@Override
		public void onError(JSONObject json) {
			this.json = json;
			outcome = "error";
		}
	}
}
