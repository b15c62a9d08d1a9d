/*
 * Tests the push intent service by running it on the test thread with delivered intents, then
 * checking the posted notification and the log lines it writes. A message intent must leave a
 * single notification that carries the latest text and the app icon, and that opens Band_Plugin. A
 * registration intent must log the id to the engine tag, or log the error to the service's own
 * tag.
 */
package com.dradabex.Larva3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * GCMIntentService, started with the intents that the push service delivers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static void deliver(Intent intent) {
		// Calling create and then handleIntent runs the service's intent handling synchronously,
		// so results can be checked right after each call.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	@Test
	public void messageShowsOneNotificationThatOpensBandPlugin() {
		Context app = RuntimeEnvironment.getApplication();
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "first"));
		deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", "hello"));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two deliveries but only one notification: the second replaces the first rather than
		// stacking.
		assertEquals(1, shadowOf(manager).size());
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("hello", shadowOf(notification).getContentText().toString());
		assertNotEquals(0, notification.icon);
		assertEquals(app.getResources().getIdentifier("com.dradabex.Larva3d:drawable/app_icon", null, null), notification.icon);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Band_Plugin.class.getName(), open.getComponent().getClassName());
		// Masking with both flags checks that both are set, whatever other flags the intent
		// carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Test
	public void registrationIdGoesToUnityAndErrorsAreLogged() {
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg42"));
		assertEquals("BandManager.Set_Reg_Id(reg42)", ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
		deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		assertTrue(ShadowLog.getLogsForTag("UNITY_GCM_TEST").stream().anyMatch(l -> l.msg.equals("onError : SERVICE_NOT_AVAILABLE")));
	}
}
