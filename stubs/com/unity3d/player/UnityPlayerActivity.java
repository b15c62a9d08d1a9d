package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's activity, which would show the game; here a plain Activity.
 */
public class UnityPlayerActivity extends Activity {
}
