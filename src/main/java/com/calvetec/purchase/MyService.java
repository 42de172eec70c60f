/*
 * Runs a long-lived started service whose only timed job is a reminder notification about 72 hours
 * after the service is created. The Timer thread fires a task that posts to a Handler, and RUN
 * then stamps the current time into preferences and shows one of several fixed notifications
 * picked at random. RUN builds the notification in one of two ways depending on the API level.
 * START_STICKY and the restart alarm in onTaskRemoved both lead to a new onCreate, which starts
 * the 72-hour countdown again from that moment. onTaskRemoved also re-arms the alarm with the same
 * preference keys and logic as MyBroadcastReceiver.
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

public class MyService extends Service
{
	/**
	 * Static, so every instance of the service shares one Timer and its single background thread.
	 */
	private static Timer timer = new Timer();
	private static SharedPreferences preferences;

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startService();
	}

	/**
	 * A TimerTask can be scheduled only once, so any earlier task is cancelled and a fresh one is
	 * built before it is scheduled. Rescheduling the old object would throw IllegalStateException.
	 */
	private void startService()
	{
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
		// Show a notification after 72 hours
		timer.schedule(_mainTask, 72L * 60L * 60L * 1000L);
	}

	/**
	 * Runs on the Timer thread, so it only hands off to toastHandler, and the notification work
	 * runs on the thread that created that Handler.
	 */
	private class mainTask extends TimerTask
	{
		@Override
		public void run()
		{
			toastHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Static, so the reference outlives a single service instance. Both startService and onDestroy
	 * cancel whatever task it holds.
	 */
	public static mainTask _mainTask;

	@Override
	public void onDestroy()
	{
		if (_mainTask != null)
		{
			_mainTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i("LocalService", "Received start id " + startId + ": " + intent);
		// START_STICKY asks the system to recreate the service after it is killed. The new
		// onCreate then schedules a fresh 72-hour task.
		return START_STICKY;
	}

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the service, which is
	 * where field initialisers run.
	 */
	private final Handler toastHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			RUN();
		}
	};

	public void RUN()
	{
		PackageInfo pInfo = null;
		try
		{
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		long secondsSinceLastOpen = (System.currentTimeMillis() / 1000) - preferences.getLong("lastOpenGameTime", 0);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		// Overwrites lastOpenGameTime with the current time in whole seconds. StartGame writes the
		// same key when the game opens.
		editor.putLong("lastOpenGameTime", (System.currentTimeMillis() / 1000));
		editor.commit();

		// The API level chooses between the builder path with expanding big text and the legacy
		// Notification constructor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			Random rand = new Random();
			// nextInt(5) yields 0 to 4, so one of five body strings is chosen. The title string is
			// the same in each case.
			int r = rand.nextInt(5);
			switch (r)
			{
			case 0:
				// Every call uses id 0, so a new reminder replaces one still showing. Passing
				// false means the default sound plays.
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
		}
		else
		{
			Random rand = new Random();
			int r = rand.nextInt(5);
			switch (r)
			{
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

	/**
	 * Finds the icon by resource name at runtime, and getIdentifier returns 0 if no drawable with
	 * that name exists. The notification cancels itself when tapped, vibrates by default and
	 * flashes a cyan light on for 500 ms and off for 3000 ms. BigTextStyle lets a long body
	 * expand. A sound is added only when isNoiseless is false. The title also serves as the ticker
	 * text.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void generateNotificationNormalJelly(Context context, String title, String body, int id, boolean isNoiseless)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

		Resources res = this.getResources();
		int icon = res.getIdentifier("ic_launcher", "drawable", getApplicationContext().getPackageName());
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Request code 0 with no flags reuses any matching PendingIntent, so every reminder opens
		// MainActivity through the same intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		Notification.Builder builder = new Notification.Builder(context);
		builder.setContentIntent(contentIntent).setSmallIcon(icon).setTicker(title).setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(title).setDefaults(Notification.DEFAULT_VIBRATE).setLights(Color.CYAN, 500, 3000).setContentText(body)
				.setStyle(new Notification.BigTextStyle().bigText(body));

		if (!isNoiseless)
		{
			Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			builder.setSound(uri);
		}
		Notification noti = builder.build();
		mNotificationManager.notify(id, noti);
	}

	/**
	 * Legacy path for API levels below Jelly Bean. Unlike the builder path, it uses the body as
	 * the ticker text and sets no light. Vibration is always on, and the default sound is added
	 * only when isNoiseless is false.
	 */
	private void generateNotificationNormal(Context context, String title, String body, int id, boolean isNoiseless)
	{
		Resources res = this.getResources();
		int icon = res.getIdentifier("ic_launcher", "drawable", getApplicationContext().getPackageName());
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, body, when);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
		// stacking a new copy on top of it.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, title, body, pendingIntent);
		// FLAG_AUTO_CANCEL removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		if (!isNoiseless)
		{
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notificationManager.notify(id, notification);
	}

	/*
	 * Restart the service after the task is removed
	 */
	@SuppressLint("NewApi")
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		// Request code 1 keeps this PendingIntent separate from the code-0 ones used elsewhere in
		// the app. FLAG_ONE_SHOT lets it be sent only once.
		PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);

		// ELAPSED_REALTIME does not wake the device, so the restart fires about 1000 ms later, or
		// at the next wake if the device is asleep.
		alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Same re-arm logic as MyBroadcastReceiver, run here because removing the task may also
		// end the process.
		if (preferences.getBoolean(MyBroadcastReceiver.hasVIPString, false))
		{
			DateFormat df = new SimpleDateFormat("yyyyMMdd  HH:mm:ss");
			Date date;
			try
			{
				date = df.parse(preferences.getString(MyBroadcastReceiver.VIPDateString, ""));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				if (calendar.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() > 0)
				{
					Intent alarmIntent = new Intent(this, AlarmHandler.class);
					// Request code 0 with no flags matches the receiver's PendingIntent, so both
					// code paths replace a single AlarmHandler alarm.
					PendingIntent pi = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
					AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
				}
				else
				{
					preferences = PreferenceManager.getDefaultSharedPreferences(this);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean(MyBroadcastReceiver.hasVIPString, false);
					editor.commit();
				}
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

		}
		super.onTaskRemoved(rootIntent);
	}
}
