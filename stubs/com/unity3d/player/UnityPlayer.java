package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which can't be had here: UnitySendMessage logs what
 * the game's object would receive, under the tag "UnityPlayer".
 */
public class UnityPlayer {

	/**
	 * This only logs, while Unity calls the method on that game object.
	 */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
