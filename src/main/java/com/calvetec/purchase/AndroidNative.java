/*
 * Unity activity whose static methods are called from Unity scripts; apart from onCreate they work
 * on UnityPlayer.currentActivity, not on mContext. StartGame stores the current time in seconds
 * under "lastOpenGameTime", which BackService.RUN later reads and rewrites, then starts MyService.
 * HasApplication answers by sending "1" or "0" to the AndroidBridge object instead of returning a
 * value.
 */
package com.calvetec.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class AndroidNative extends UnityPlayerActivity {
	public static  Context mContext;
	private static SharedPreferences preferences;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this; 
	}

	public static void StartGame() {
		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored in whole seconds: 1700000000123 ms becomes 1700000000.
		editor.putLong("lastOpenGameTime", System.currentTimeMillis()/1000);
	 	editor.commit();
 	 	 
		StartService();
	}  
	
	public static void StartService(){
		Intent serviceIntent = new Intent(UnityPlayer.currentActivity, MyService.class);
		UnityPlayer.currentActivity.startService(serviceIntent);
	}
	

	public static void ShowToast(final String inText) {

		Log.d("bagi", "sage");

		// A Toast has to be shown from the UI thread, so the call is posted there.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {

				Toast.makeText(UnityPlayer.currentActivity, inText, Toast.LENGTH_LONG).show();

			}

		});

	}

	public static void HasApplication(String PackageName) {

		final List<ApplicationInfo> packages;

		packages = UnityPlayer.currentActivity.getPackageManager()

				.getInstalledApplications(PackageManager.GET_META_DATA);

		String found = "0";
		for (ApplicationInfo packageInfo : packages) { 

			// contains is a substring test, so a query of "abc" also matches a package named
			// "x.abc.y".
			if (packageInfo.packageName.contains(PackageName)) {

				found = "1";
				break;

			}

		} 

		// The result goes back as a string message to the HasApplication method of the
		// AndroidBridge object.
		UnityPlayer.UnitySendMessage("AndroidBridge", "HasApplication", found);

	}
}
