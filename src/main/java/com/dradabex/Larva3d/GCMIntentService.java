/*
 * Receives GCM callbacks for a fixed sender ID that the constructor hands to the base class. Each
 * incoming message becomes a status-bar notification that shows its "msg" extra and opens
 * Band_Plugin. A new registration ID is forwarded to Unity's "BandManager" object through
 * "Set_Reg_Id". Errors and unregistration are only logged.
 */
package com.dradabex.Larva3d;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService {
	
	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public GCMIntentService() {
		super(GCM_SENDER_ID);
	}
	private final String LOG_TAG = "UNITY_GCM_TEST";

	@Override
	protected void onError(Context context, String errorId) {
		Log.d(LOG_TAG, "onError : " + errorId);
	}

	@Override
	protected void onMessage(Context context, Intent messageIntent) {
		String title = messageIntent.getStringExtra("Title");
		String strMsg = messageIntent.getStringExtra("msg");

		NotificationManager notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(context, Band_Plugin.class);
		// These flags make a running Band_Plugin get the intent in onNewIntent, with activities
		// above it cleared, instead of a new copy being stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);

		Notification notification = new Notification();

		// getIdentifier returns 0 when the drawable name does not resolve.
		notification.icon = this.getResources().getIdentifier(
                "com.dradabex.Larva3d:drawable/app_icon",
                null,
                null
        );

		notification.defaults = Notification.DEFAULT_ALL;
		// Auto-cancel removes the notification once the user taps it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		String tickerText = "라바 비트! 새 알림이 도착!";
		notification.tickerText = tickerText;
		notification.setLatestEventInfo(context, "라바 비트!", strMsg,
				pendingIntent);
		
		// Every message uses id 0, so a new notification replaces the one before it.
		notificationManager.notify(0, notification);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "onRegistered");
		UnityPlayer.UnitySendMessage("BandManager", "Set_Reg_Id", registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(LOG_TAG, "onUnregistered : " + registrationId);
	}

}
