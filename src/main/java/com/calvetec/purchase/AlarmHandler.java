/*
 * Receives a broadcast, clears the stored VIP flag, then posts one notification that opens
 * MainActivity. The flag lives in the default SharedPreferences under the key held by
 * MyBroadcastReceiver.hasVIPString. BackService.onTaskRemoved arms an RTC_WAKEUP alarm aimed at
 * this receiver for the saved VIP end time, so this code runs when that time is reached. onReceive
 * picks one of two private builders by platform level: API 16 and up uses Notification.Builder
 * with a big-text style, and older devices use the deprecated Notification constructor. Both post
 * with id 0, so a later notification replaces an earlier one.
 */
package com.calvetec.purchase;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

public class AlarmHandler extends BroadcastReceiver { 
	/**
	 * Static and reassigned on every onReceive, so it only holds the most recent preferences
	 * handle.
	 */
	private static SharedPreferences preferences;

	@Override   
	public void onReceive(Context context, Intent intent) { 
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// commit writes synchronously, so the flag is already false on disk before the
		// notification below is posted.
		editor.putBoolean(MyBroadcastReceiver.hasVIPString, false);
	 	editor.commit();
		
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			// A failed lookup only prints the stack trace; the notification is still posted.
			e1.printStackTrace();
		}  
	 

		// Notification.Builder.build and BigTextStyle need API 16 (JELLY_BEAN); lower levels take
		// the legacy path.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			generateNotificationNormalJelly(context,
					"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
					"\u00d8\u00aa\u00d9\u2020\u00d9\u2021\u00d8\u00a7 \u00db\u0152\u00da\u00a9 \u00d8\u00b1\u00d9\u02c6\u00d8\u00b2 \u00d8\u00a7\u00d8\u00b2 \u00d8\u00a7\u00da\u00a9\u00d8\u00a7\u00d9\u2020\u00d8\u00aa \u00d9\u02c6\u00db\u0152\u00da\u02dc\u00d9\u2021 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7 \u00d8\u00a8\u00d8\u00a7\u00d9\u201a\u00db\u0152 \u00d9\u2026\u00d8\u00a7\u00d9\u2020\u00d8\u00af\u00d9\u2021 \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa.",
					0, false);
		}else{
			generateNotificationNormal(context,
					"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
					"\u00d8\u00aa\u00d9\u2020\u00d9\u2021\u00d8\u00a7 \u00db\u0152\u00da\u00a9 \u00d8\u00b1\u00d9\u02c6\u00d8\u00b2 \u00d8\u00a7\u00d8\u00b2 \u00d8\u00a7\u00da\u00a9\u00d8\u00a7\u00d9\u2020\u00d8\u00aa \u00d9\u02c6\u00db\u0152\u00da\u02dc\u00d9\u2021 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7 \u00d8\u00a8\u00d8\u00a7\u00d9\u201a\u00db\u0152 \u00d9\u2026\u00d8\u00a7\u00d9\u2020\u00d8\u00af\u00d9\u2021 \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa.",
					0, false);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotificationNormalJelly(Context context, String title,
			String body, int id, boolean isSilent) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(ns);
		final Resources res = context.getResources();

		// getIdentifier resolves the launcher drawable by name at run time and returns 0 when no
		// such resource exists.
		int icon = res.getIdentifier("ic_launcher", "drawable", context.getApplicationContext().getPackageName());

		Intent notificationIntent = new Intent(context, MainActivity.class);

		// With request code 0 and flags 0, a matching PendingIntent the system already holds is
		// reused as it is.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Notification.Builder builder = new Notification.Builder(context);

		// The light blinks cyan, 500 ms on and 3000 ms off; setDefaults only pulls in the default
		// vibration, so sound is added separately below.
		builder.setContentIntent(contentIntent).setSmallIcon(icon)
				.setTicker(title).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title).setDefaults(Notification.DEFAULT_VIBRATE)
				.setLights(Color.CYAN, 500, 3000).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));

		// Only a non-silent call adds the default notification ringtone; onReceive passes false
		// here.
		if(!isSilent){
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(uri);
		}
		
		Notification noti = builder.build();
		// BackService also posts with id 0 from the same package, so this replaces any of its
		// notifications still showing.
		mNotificationManager.notify(id, noti);
	}


	/**
	 * Create and show a simple notification for devices without Notification.Builder styles
	 */
	@SuppressWarnings("deprecation")
	private void generateNotificationNormal(Context context, String title,
			String body, int id, boolean isSilent) {
		final Resources res = context.getResources();
		 
		int icon = res.getIdentifier("ic_launcher", "drawable", context.getApplicationContext().getPackageName());
		 
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, body, when);

		Intent notificationIntent = new Intent(context, MainActivity.class);
		// set intent so it does not start a new activity
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);
		notification.setLatestEventInfo(context, title, body, intent);

		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if(!isSilent)
			notification.defaults |= Notification.DEFAULT_SOUND;
		
		// Vibration is added whether or not isSilent is set, the same as the builder path.
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notificationManager.notify(id, notification);
	}
	
}
