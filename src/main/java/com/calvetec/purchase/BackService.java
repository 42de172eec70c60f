/*
 * Background service that posts one randomly chosen notification three days after it is created;
 * the notification opens MainActivity. A static java.util.Timer fires a TimerTask on its own
 * thread. That task only sends an empty message to a Handler built when the service is constructed
 * on the main thread, so RUN and the notification code run there. RUN rewrites "lastOpenGameTime"
 * in the default SharedPreferences, the same key AndroidNative.StartGame sets. When the app's task
 * is removed from recents, onTaskRemoved asks for a restart one second later and, if the VIP flag
 * is set, arms an alarm that fires AlarmHandler at the stored VIP end time.
 */
package com.calvetec.purchase;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class BackService extends Service{

	/**
	 * One Timer thread is shared by every instance of the service for the life of the process;
	 * only its tasks are cancelled, never the timer itself.
	 */
	private static Timer timer = new Timer();
	/**
	 * Static so that a recreated service can cancel the task left pending by a previous instance
	 * before it schedules its own.
	 */
	public static mainTask _mainTask;
	private static SharedPreferences preferences;
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread constructing the
	 * service. Messages sent from the Timer thread are therefore handled on that thread.
	 */
	private final Handler toastHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			RUN();
		}
	};

	private class mainTask extends TimerTask
	{
		@Override
		public void run() {  
			// The message code 0 carries no meaning; handleMessage ignores it and always calls
			// RUN.
			toastHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Returning null means no client can bind; the service only works as a started service.
	 */
	public IBinder onBind(Intent arg0) 
	{
		return null;
	}

	public void onCreate() 
	{
		super.onCreate();
		// This private startService() is separate from Context.startService(Intent); it only arms
		// the timer.
		startService();
	}

	private void startService() { 
		// A TimerTask can be scheduled only once, so a fresh instance is created each time, and
		// any earlier one is cancelled first.
		if (_mainTask == null)
		{
			_mainTask = new mainTask();
		}
		else 
		{
			_mainTask.cancel();
			_mainTask = null;
			_mainTask = new mainTask();
		}
		// 259200000 ms = 3 × 24 × 60 × 60 × 1000, a one-shot delay rather than a repeating period.
		timer.schedule(_mainTask, 259200000);//3days
	}

	@Override
	public void onDestroy() 
	{		
		if (_mainTask != null)
		{
			// This stops the pending task, but the static timer thread stays alive.
			_mainTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{

		Log.i("LocalService", "Received start id " + startId + ": " + intent);

		// START_STICKY asks the system to recreate the service after killing it. Recreation goes
		// through onCreate, which starts a new full three-day delay.
		return START_STICKY;
	}
	
	public void RUN() {
		PackageInfo pInfo = null;
		
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Elapsed seconds between now and the stored stamp; when no stamp is stored, the default 0
		// makes this equal to the current epoch seconds.
		long secondsSinceLastOpen =  System.currentTimeMillis()/1000 - preferences.getLong("lastOpenGameTime", 0);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// The stamp is reset so that the next firing counts from this one.
		editor.putLong("lastOpenGameTime", System.currentTimeMillis()/1000);
	 	editor.commit();
	 	
	 	
	 	// Same API 16 split as in AlarmHandler: Builder with big text above, the legacy
	 	// constructor below.
	 	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	 		Random random = new Random();
	 		// nextInt(5) yields a value from 0 to 4 that picks among the cases below, which share
	 		// a title and differ in body text.
	 		int randInt = random.nextInt(5);
	 		switch(randInt){
	 		case 0: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d8\u00b3\u00d8\u00b1\u00d9\u2020\u00d9\u02c6\u00d8\u00b4\u00d8\u00aa \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00d9\u201e\u00d9\u2020\u00d8\u00af \u00d8\u00af\u00d8\u00b1 \u00d8\u00af\u00d8\u00b3\u00d8\u00aa\u00d8\u00a7\u00d9\u2020 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa",
						0, false);
	 			break;
	 		case 1: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u201a\u00d9\u2021\u00d8\u00b1\u00d9\u2026\u00d8\u00a7\u00d9\u2020\u00d8\u00a7\u00d9\u2020 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7 \u00d8\u00a2\u00d9\u2026\u00d8\u00a7\u00d8\u00af\u00d9\u2021 \u00d9\u2020\u00d8\u00a8\u00d8\u00b1\u00d8\u00af \u00d9\u2021\u00d8\u00b3\u00d8\u00aa\u00d9\u2020\u00d8\u00af",
						0, false);
	 			break;
	 		case 2: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u2026\u00db\u0152\u00d8\u00af\u00d8\u00a7\u00d9\u2020 \u00d9\u2020\u00d8\u00a8\u00d8\u00b1\u00d8\u00af \u00d8\u00af\u00d8\u00b1 \u00d8\u00a7\u00d9\u2020\u00d8\u00aa\u00d8\u00b8\u00d8\u00a7\u00d8\u00b1 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa",
						0, false);
	 			break;
	 		case 3: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u2026\u00d9\u201e\u00da\u00a9\u00d9\u2021 \u00d8\u00ae\u00d9\u02c6\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00d8\u00a7\u00d8\u00b1 \u00d9\u201a\u00d8\u00af\u00d8\u00b1\u00d8\u00aa \u00d9\u2020\u00d9\u2026\u00d8\u00a7\u00db\u0152\u00db\u0152 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa",
						0, false);
	 			break;
	 		case 4: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u2020\u00d9\u201a\u00d8\u00a7\u00d8\u00a8 \u00d8\u00af\u00d8\u00a7\u00d8\u00b1 \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00d9\u201e\u00d9\u2020\u00d8\u00af \u00d8\u00b1\u00d8\u00a7 \u00d8\u00a8\u00d9\u2021 \u00d8\u00aa\u00d9\u02c6 \u00d8\u00b3\u00d9\u00be\u00d8\u00b1\u00d8\u00af",
						0, false);
	 			break;
	 		case 5: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"", 0, false);
	 			break;
	 		}
	 	} else {
	 		Random random = new Random();
	 		// Same 0 to 4 draw as the branch above, with the legacy builder.
	 		int randInt = random.nextInt(5);
	 		switch(randInt){
	 		case 0: 
	 			generateNotificationNormal(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d8\u00b3\u00d8\u00b1\u00d9\u2020\u00d9\u02c6\u00d8\u00b4\u00d8\u00aa \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00d9\u201e\u00d9\u2020\u00d8\u00af \u00d8\u00af\u00d8\u00b1 \u00d8\u00af\u00d8\u00b3\u00d8\u00aa\u00d8\u00a7\u00d9\u2020 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa",
						0, false);
	 			break;
	 		case 1: 
	 			generateNotificationNormal(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u201a\u00d9\u2021\u00d8\u00b1\u00d9\u2026\u00d8\u00a7\u00d9\u2020\u00d8\u00a7\u00d9\u2020 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7 \u00d8\u00a2\u00d9\u2026\u00d8\u00a7\u00d8\u00af\u00d9\u2021 \u00d9\u2020\u00d8\u00a8\u00d8\u00b1\u00d8\u00af \u00d9\u2021\u00d8\u00b3\u00d8\u00aa\u00d9\u2020\u00d8\u00af",
						0, false);
	 			break;
	 		case 2: 
	 			generateNotificationNormal(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u2026\u00db\u0152\u00d8\u00af\u00d8\u00a7\u00d9\u2020 \u00d9\u2020\u00d8\u00a8\u00d8\u00b1\u00d8\u00af \u00d8\u00af\u00d8\u00b1 \u00d8\u00a7\u00d9\u2020\u00d8\u00aa\u00d8\u00b8\u00d8\u00a7\u00d8\u00b1 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa",
						0, false);
	 			break;
	 		case 3: 
	 			generateNotificationNormal(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u2026\u00d9\u201e\u00da\u00a9\u00d9\u2021 \u00d8\u00ae\u00d9\u02c6\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00d8\u00a7\u00d8\u00b1 \u00d9\u201a\u00d8\u00af\u00d8\u00b1\u00d8\u00aa \u00d9\u2020\u00d9\u2026\u00d8\u00a7\u00db\u0152\u00db\u0152 \u00d8\u00b4\u00d9\u2026\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa",
						0, false);
	 			break;
	 		case 4: 
	 			generateNotificationNormal(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"\u00d9\u2020\u00d9\u201a\u00d8\u00a7\u00d8\u00a8 \u00d8\u00af\u00d8\u00a7\u00d8\u00b1 \u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00d9\u201e\u00d9\u2020\u00d8\u00af \u00d8\u00b1\u00d8\u00a7 \u00d8\u00a8\u00d9\u2021 \u00d8\u00aa\u00d9\u02c6 \u00d8\u00b3\u00d9\u00be\u00d8\u00b1\u00d8\u00af",
						0, false);
	 			break;
	 		case 5: 
	 			generateNotificationNormalJelly(this,
						"\u00d8\u00a7\u00d8\u00b3\u00d8\u00aa\u00db\u0152\u00d9\u2026 \u00da\u00a9\u00d8\u00a7\u00d8\u00b1\u00d8\u00aa",
						"", 0, false);
	 			break;
	 		}
	 	}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotificationNormalJelly(Context context, String title,
			String body, int id, boolean isSilent) {
		String ns = NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		
		// Resources, the notification service and the PendingIntent come from this service itself;
		// the context parameter only feeds Notification.Builder.
		final Resources res = getResources();
		int icon = res.getIdentifier("ic_launcher", "drawable", getApplicationContext().getPackageName());

		Intent notificationIntent = new Intent(this, MainActivity.class);

		// Request code 0 with flags 0 reuses a matching existing PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		Notification.Builder builder = new Notification.Builder(context);

		builder.setContentIntent(contentIntent).setSmallIcon(icon)
				.setTicker(title).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title).setDefaults(Notification.DEFAULT_VIBRATE)
				.setLights(Color.CYAN, 500, 3000).setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body));

		if(!isSilent){
			Uri uri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(uri);
		}
		
		Notification noti = builder.build();
		// Every variant posts with id 0, so a new one replaces whatever this app last showed under
		// that id.
		mNotificationManager.notify(id, noti);
	}


	/**
	 * Create and show a simple notification for devices without Notification.Builder styles
	 */
	@SuppressWarnings("deprecation")
	private void generateNotificationNormal(Context context, String title,
			String body, int id, boolean isSilent) {
		final Resources res = getResources();
		int icon = res.getIdentifier("ic_launcher", "drawable", getApplicationContext().getPackageName());
		
		long when = System.currentTimeMillis();
		// Unlike the Jelly variant, this one takes the service and intent context from the
		// parameter; RUN passes this, so both refer to the service.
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

		// FLAG_AUTO_CANCEL removes the notification on tap; vibration is added below whatever
		// isSilent is.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if(!isSilent)
			notification.defaults |= Notification.DEFAULT_SOUND;
		
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		notificationManager.notify(id, notification);
	}
	
	
	@SuppressLint("NewApi")
	public void onTaskRemoved(Intent rootIntent) {
		// Explicit intent for this same service class, limited to this package.
		Intent restartServiceIntent = new Intent(getApplicationContext(),
				this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		// FLAG_ONE_SHOT lets the PendingIntent be sent only once. Request code 1 keeps it apart
		// from the code 0 PendingIntents used elsewhere.
		PendingIntent restartServicePendingIntent = PendingIntent.getService(
				getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME counts from boot and does not wake the device, so on a sleeping device
		// the restart waits until it wakes.
		alarmService.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				restartServicePendingIntent);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean(MyBroadcastReceiver.hasVIPString, false)) {
			// The pattern has two spaces between the date and the time, so stored strings must use
			// the same layout to parse.
			final DateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
			Date date;
			try {

				// A missing or differently formatted value makes parse throw ParseException. It is
				// caught below, so no alarm is set and the flag stays as it was.
				date = df.parse(preferences.getString(
						MyBroadcastReceiver.VIPDateString, ""));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				// A positive difference means the VIP end is still ahead: 5000 ms ahead arms the
				// alarm, while 0 or less clears the flag instead.
				if (calendar.getTimeInMillis()
						- Calendar.getInstance().getTimeInMillis() > 0) {
					Intent intent = new Intent(this, AlarmHandler.class);
					// Request code 0 with flags 0 yields the same PendingIntent each time, so the
					// alarm set below replaces any earlier one for AlarmHandler.
					PendingIntent pi = PendingIntent.getBroadcast(this, 0,
							intent, 0);
					AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
					// RTC_WAKEUP uses wall-clock time and wakes the device, so AlarmHandler runs
					// at the VIP end time even if the device is asleep.
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
				} else {
					preferences = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = preferences.edit();
					// The end time has already passed, so the flag is cleared here instead of
					// waiting for AlarmHandler.
					editor.putBoolean(MyBroadcastReceiver.hasVIPString, false);
					editor.commit();
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

		super.onTaskRemoved(rootIntent);
	}
}
