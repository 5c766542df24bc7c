package com.zalnobex.ibeacon;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plug-in's Unity-facing classes: Unity's activity, its UI thread and messages to Unity.
 */
public class PluginBase {

	/**
	 * The Unity game object that receives every message of the plug-in.
	 */
	public static final String GAME_OBJECT = "BeaconService";

	/**
	 * @return the activity Unity's player runs in
	 */
	protected Activity getActivity() {
		return UnityPlayer.currentActivity;
	}

	/**
	 * Runs the runnable on the UI thread, logging what it throws instead of ending the app
	 */
	protected void runSafelyOnUiThread(final Runnable runnable) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Exception e) {
					Log.e("UNITY_BEACON", "Exception on the UI thread", e);
				}
			}
		});
	}

	/**
	 * Calls the method of the plug-in's game object in Unity with the message
	 */
	public void UnitySendMessage(String method, String message) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, method, message);
	}
}
