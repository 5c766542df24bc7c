/*
 * Stand-in for Unity's own com.unity3d.player.UnityPlayer, which only Unity's player has.
 * It is on the compile class path and in the tests, never in the plug-in's jar. Messages for
 * Unity are logged under the tag "UnityPlayer" as "gameObject.method: message".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	/** Set by Unity's player to the activity it runs in. */
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
	}
}
