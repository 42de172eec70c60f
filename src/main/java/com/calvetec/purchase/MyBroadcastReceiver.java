/*
 * Re-arms a single wake-up alarm after the device boots and then starts MyService. The alarm date
 * and an on/off flag live in the default shared preferences under the two keys below.
 * MyService.onTaskRemoved repeats the same check with the same keys, so a change to the stored
 * format or the keys must be made in both places.
 */
package com.calvetec.purchase;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class MyBroadcastReceiver extends BroadcastReceiver {
	private static SharedPreferences preferences;
	public static String hasVIPString = "hasVIPAlarm";
	public static String VIPDateString = "vipDate";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (preferences.getBoolean(hasVIPString, false)) {
				// The pattern has two spaces between the date and the time, so a stored value
				// parses only if it has the same layout. A missing key makes the parse fail, and
				// the catch below then leaves the flag set and no alarm armed.
				DateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
				Date date;
				try {
					date = df.parse(preferences.getString(VIPDateString, ""));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(date);
					// Re-arm the VIP alarm if it is still in the future, otherwise clear the flag
					if (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() > 0) {
						Intent alarmIntent = new Intent(context, AlarmHandler.class);
						// With request code 0 and no flags, this matches any earlier PendingIntent
						// for AlarmHandler, so set() replaces that alarm instead of adding a
						// second one.
						PendingIntent pi = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
					} else {
						// Once the stored moment has passed, the flag is cleared so later boots
						// stop trying to re-arm it.
						preferences = PreferenceManager.getDefaultSharedPreferences(context);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(hasVIPString, false);
						editor.commit();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			// The service is started on every boot, whether or not an alarm was re-armed.
			Intent startServiceIntent = new Intent(context, MyService.class);
			context.startService(startServiceIntent);
		}
	}

}
