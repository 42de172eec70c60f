/*
 * Runs the plug-in's static calls, services and broadcast receivers under Robolectric. The tests
 * check the effects on preferences, alarms, notifications, started activities and services, toasts
 * and the messages sent to the engine. startGame gives each test a fresh Device and a set-up main
 * activity. Several helpers use up state as they read it: assertStamped clears the preferences,
 * started takes the next queued service, and getNextScheduledAlarm removes an alarm. The order of
 * checks within a test therefore matters.
 */
package com.calvetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/** The plug-in's calls, services and receivers, as Unity's scripts and Android use them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	Device device;
	Application app;
	MainActivity game;

	@Before
	public void startGame() throws Exception {
		device = new Device();
		app = device.app;
		game = Device.startUnity();
	}

	SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * True when a notification with id 0 has been posted.
	 */
	boolean notified() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0) != null;
	}

	/**
	 * lastOpenGameTime is stored in seconds, so it is compared with the current milliseconds
	 * divided by 1000, within one second. The preferences are then cleared so the next stamp
	 * starts from nothing.
	 */
	void assertStamped() {
		assertEquals(System.currentTimeMillis() / 1000, preferences().getLong("lastOpenGameTime", 0), 1);
		preferences().edit().clear().commit();
	}

	/**
	 * Each call takes one started service off the shadow's queue, so two starts need two calls.
	 */
	boolean started(Class<?> service) {
		Intent intent = shadowOf(app).getNextStartedService();
		return intent != null && new ComponentName(app, service).equals(intent.getComponent());
	}

	/**
	 * Running the main looper lets the receivers handle the broadcast before the test checks the
	 * results.
	 */
	void boot() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Both StartGame calls stamp the time and start MyService. The StartGame activity only stamps,
	 * so no service is left in the queue.
	 */
	@Test
	public void gameStartStampsTheTimeAndStartsTheReminderService() {
		MainActivity.StartGame();
		assertStamped();
		assertTrue(started(MyService.class));
		AndroidNative.StartGame();
		assertStamped();
		assertTrue(started(MyService.class));
		Robolectric.buildActivity(StartGame.class).setup();
		assertStamped();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void reminderServicesWaitThreeDaysThenNotifyAndStampAgain() {
		MyService service = Robolectric.buildService(MyService.class).create().get();
		// Three days ahead is 3 * 24 * 3600 * 1000 = 259,200,000 ms after now, checked within one
		// second.
		assertEquals(System.currentTimeMillis() + 3 * 24 * 3600 * 1000L, ((TimerTask) (Object) MyService._mainTask).scheduledExecutionTime(), 1000);
		service.RUN();
		assertStamped();
		assertTrue(notified());
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Robolectric.buildService(BackService.class).create().get().RUN();
		assertStamped();
		assertTrue(notified());
	}

	@Test
	public void swipedTaskRestartsTheServiceAndRearmsAVipAlarmStillAhead() {
		MainActivity.SetVIPAlarm(3600);
		// The alarm from SetVIPAlarm is removed, so only the two alarms from onTaskRemoved remain.
		// One starts a service 1000 ms ahead on the elapsed clock, and the other is an RTC_WAKEUP
		// alarm about an hour ahead.
		alarms().getNextScheduledAlarm();
		Robolectric.buildService(MyService.class).create().get().onTaskRemoved(null);
		List< ShadowAlarmManager.ScheduledAlarm > set = alarms().getScheduledAlarms();
		assertEquals(2, set.size());
		assertEquals(SystemClock.elapsedRealtime() + 1000, set.get(0).triggerAtTime);
		assertTrue(shadowOf(set.get(0).operation).isService());
		assertEquals(AlarmManager.RTC_WAKEUP, set.get(1).type);
		assertEquals(System.currentTimeMillis() + 3600 * 1000, set.get(1).triggerAtTime, 1000);
		assertTrue(preferences().getBoolean("hasVIPAlarm", false));
	}

	@Test
	public void vipAlarmIsStoredAndOnFiringEndsVipWithANotification() {
		MainActivity.SetVIPAlarm(60);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm is due 60 s ahead, and its time is stored as vipDate with two spaces between
		// date and time.
		assertEquals(System.currentTimeMillis() + 60 * 1000, alarm.triggerAtTime, 1000);
		assertEquals(new SimpleDateFormat("yyyyMMdd  HH:mm:ss").format(new Date(alarm.triggerAtTime)), preferences().getString("vipDate", ""));
		assertTrue(preferences().getBoolean("hasVIPAlarm", false));
		// Firing the alarm and running the looper clear hasVIPAlarm and post a notification.
		alarms().fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(preferences().getBoolean("hasVIPAlarm", true));
		assertTrue(notified());
	}

	@Test
	public void bootClearsAPassedVipFlagAndStartsTheService() {
		// A delay of -60 puts the VIP date a minute in the past. Its alarm is removed here, so the
		// empty-alarm check below sees only what boot sets.
		MainActivity.SetVIPAlarm(-60);
		alarms().getNextScheduledAlarm();
		boot();
		assertFalse(preferences().getBoolean("hasVIPAlarm", true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(started(MyService.class));
	}

	@Test
	public void anUnreadableVipDateLeavesTheFlagAndSetsNoAlarm() {
		// A vipDate that can't be parsed leaves hasVIPAlarm true and sets no alarm.
		preferences().edit().putBoolean("hasVIPAlarm", true).putString("vipDate", "tomorrow").commit();
		boot();
		assertTrue(preferences().getBoolean("hasVIPAlarm", false));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void shareAndLinksStartTheirActivities() {
		// Each call queues one started activity, read back in order. They are an SMS SENDTO with
		// number and body, an intent that holds the email in EXTRA_INTENT, a VIEW for the rating
		// link, the APK as EXTRA_STREAM, and finally the game's own intent.
		MainActivity.SendSms("5550100", "hi");
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		MainActivity.SendEmail("player@example.com", "Subject", "Text");
		Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("player@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));
		MainActivity.Rate("bazaar://details?id=" + Device.GAME);
		assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
		// The expected APK path is the sourceDir that Device.install sets.
		device.install("com.example.shared");
		MainActivity.SendAPK("com.example.shared");
		Intent apk = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/data/app/com.example.shared/base.apk")), apk.getParcelableExtra(Intent.EXTRA_STREAM));
		MainActivity.startScene();
		assertEquals(game.getIntent(), shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void toastsShowTheTextLong() {
		MainActivity.ShowToast("one");
		assertEquals("one", ShadowToast.getTextOfLatestToast());
		AndroidNative.ShowToast("two");
		assertEquals("two", ShadowToast.getTextOfLatestToast());
		BuyActivity.ToastMaker("three");
		assertEquals("three", ShadowToast.getTextOfLatestToast());
		// Only the last toast's duration is checked.
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void deviceIdIsBuiltFromTheDeviceIds() {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("353627078000000");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimSerialNumber("8998");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		MainActivity.GetUniqueId();
		// The expected UUID takes ANDROID_ID's hash as its high bits. Its low bits are the device
		// id's hash shifted 32 left and OR-ed with the SIM serial's hash. GetUniqueId sends it to
		// the engine in one message.
		UUID expected = new UUID("a1b2".hashCode(), ((long) "353627078000000".hashCode() << 32) | "8998".hashCode());
		assertEquals("[AndroidBridge SetDeviceID " + expected + "]", Device.unityMessages().toString());
	}

	@Test
	public void hasApplicationAnswersWhetherThePackageIsInstalled() {
		// The engine gets 0 before the package is installed and 1 after, and
		// BuyActivity.HasApplication returns the same answer as a boolean.
		AndroidNative.HasApplication("com.farsitel.bazaar");
		assertFalse(BuyActivity.HasApplication("com.farsitel.bazaar"));
		device.install("com.farsitel.bazaar");
		AndroidNative.HasApplication("com.farsitel.bazaar");
		assertTrue(BuyActivity.HasApplication("com.farsitel.bazaar"));
		assertEquals("[AndroidBridge HasApplication 0, AndroidBridge HasApplication 1]", Device.unityMessages().toString());
	}
}
