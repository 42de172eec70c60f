/*
 * Launches the Unity player and, each time the activity is created, records the current time in
 * seconds under lastOpenGameTime, the same key MyService overwrites when its reminder fires. It
 * then calls startScene, whose body is empty.
 */
package com.calvetec.purchase;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class StartGame extends UnityPlayerActivity
{
	public static boolean isPrepared = false;
	private static Handler handler;
	private static SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("lastOpenGameTime", (System.currentTimeMillis() / 1000));
		editor.commit();
		startScene();
	}

	public static void startScene()
	{
	}
}
