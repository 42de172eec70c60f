/*
 * Unity host activity whose static methods are called from Unity scripts. Each one acts on
 * UnityPlayer.currentActivity, not on this instance, so it needs a live Unity activity. StartGame
 * stores the launch time in the default SharedPreferences and starts MyService. SetVIPAlarm
 * schedules an AlarmHandler broadcast and records the end date and a flag under
 * MyBroadcastReceiver's keys. GetUniqueId builds a UUID from device identifiers and hands it to
 * Unity; the remaining methods launch SMS, email, view and share intents.
 */
package com.calvetec.purchase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class MainActivity extends UnityPlayerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static reference to the most recently created instance.
		mContext = this;

	}

	public static Context mContext;
	public static boolean isPrepared = false;

	@Override
	public void onBackPressed() {
		// Back presses are swallowed so the Unity activity is never closed by the back key.
		return;
	}

	private static SharedPreferences preferences;
	static AsyncTask< Void, Void, Void > mRegisterTask;

	static public void StartGame() {
		Log.d("game started", "steam");

		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit();
		// Stored in whole seconds: 1234567 ms becomes 1234; commit writes synchronously before the
		// service starts.
		editor.putLong("lastOpenGameTime", System.currentTimeMillis() / 1000L);
		editor.commit();

		StartService();

	}

	public static void StartService() {

		Intent Subintent = new Intent(UnityPlayer.currentActivity, MyService.class);
		UnityPlayer.currentActivity.startService(Subintent);

	}

	public static void startScene() {
		// Relaunches the current activity with its own launch intent.
		UnityPlayer.currentActivity.startActivity(UnityPlayer.currentActivity.getIntent());
	}

	public static void SendSms(String PhoneNumber, String Message) {
		// The smsto: URI opens a messaging app with the number and prefilled body; the user still
		// sends it.
		Uri smsUri = Uri.parse("smsto:" + PhoneNumber);
		Intent smsIntent = new Intent(Intent.ACTION_SENDTO, smsUri);
		smsIntent.putExtra("sms_body", Message);
		UnityPlayer.currentActivity.startActivity(smsIntent);
	}

	public static void SendEmail(String to, String subject, String text) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);

		// The chooser lets the user pick the mail app instead of a default.
		UnityPlayer.currentActivity.
				startActivity(Intent.createChooser(emailIntent, "Send Email"));
	}

	public static void Rate(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static void SendAPK(String packagename) {
		final PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		// Scans installed apps for the first non-system one whose APK path contains packagename,
		// and shares that file; with no match it returns silently.
		List< ApplicationInfo > packages = pm.getInstalledApplications(0);
		String sourceDir = null;

		for (ApplicationInfo packageInfo : packages) {
			// Both flag tests skip system apps, including updated ones, so only user-installed
			// APKs are matched.
			if ((packageInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) {
				// skip updated system apps
			} else if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
				// skip system apps
			} else if (packageInfo.sourceDir.contains(packagename)) {
				sourceDir = packageInfo.sourceDir;
				break;
			}
		}
		if (sourceDir == null) {
			return;
		}

		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType("image/*");
		File imageFileToShare = new File(sourceDir);
		Uri uri = Uri.fromFile(imageFileToShare);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		UnityPlayer.currentActivity.startActivity(share);

	}

	private static Handler handler;

	public static void ShowToast(final String inText) {
		Log.d("bagi", "sage");
		// Toasts must be shown on the UI thread, and Unity calls may arrive on another thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(UnityPlayer.currentActivity, inText, Toast.LENGTH_LONG).show();
			}
		});

	}

	static public void SetVIPAlarm(int secondsToVIPEnds) {
		Calendar calendar = Calendar.getInstance();

		Log.d("loggg", "a");
		Log.d("loggg2", String.valueOf(UnityPlayer.currentActivity));
		// The alarm time is now plus the given seconds; 3600 fires one hour later.
		calendar.add(Calendar.SECOND, secondsToVIPEnds);
		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmHandler.class);
		// Request code 0 and flags 0 give the same PendingIntent on every call, so
		// AlarmManager.set replaces any earlier alarm rather than adding one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

		// The pattern has two spaces between date and time; the stored string keeps that exact
		// form.
		DateFormat dateformat = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
		String date = dateformat.format(calendar.getTime());

		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(MyBroadcastReceiver.VIPDateString, date);
		editor.commit();

		preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
		editor = preferences.edit();
		editor.putBoolean(MyBroadcastReceiver.hasVIPString, true);
		editor.commit();

	}

	static public void GetUniqueId() {
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);

		final String tmDevice, tmSerial, androidId;

		// Prefixing with "" turns a null identifier into the string "null" rather than failing on
		// hashCode.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = "" + android.provider.Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// High 64 bits come from the Android ID hash; low bits put the device ID hash in the upper
		// 32 and OR the SIM serial hash into them.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		// Delivered to the SetDeviceID method of the Unity object named "AndroidBridge".
		UnityPlayer.UnitySendMessage("AndroidBridge", "SetDeviceID", deviceId);

	}

}
