package com.dradabex.Larva3d;

import android.content.Intent;
import android.os.Bundle;

import com.peldatia.android.bandsdk.BandManager;
import com.peldatia.android.bandsdk.listener.BandLoginListener;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's activity: sets the band SDK going and hands the sign-in result back to it. The game
 * calls everything else on BandManager itself.
 */
public class Band_Plugin extends UnityPlayerActivity {

	/**
	 * Handed to BandManager.init, and used by the example to start the API stub with the same
	 * credentials.
	 */
	public static final String CLIENT_ID = "YOUR_BAND_CLIENT_ID";
	public static final String CLIENT_SECRET = "YOUR_BAND_CLIENT_SECRET";

	private BandLoginListener loginListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate. login and onActivityResult below go through the same
		// BandManager instance that this call initialises.
		BandManager.getInstance().init(this, CLIENT_ID, CLIENT_SECRET);
	}

	public void login(BandLoginListener listener) {
		// Kept for the companion app's answer, which arrives in onActivityResult.
		loginListener = listener;
		BandManager.getInstance().login(this, listener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded for every request code. loginListener is still null here if login was never
		// called.
		BandManager.getInstance().onActivityResult(requestCode, resultCode, data, loginListener);
	}
}
