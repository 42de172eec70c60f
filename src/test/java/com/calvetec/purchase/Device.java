package com.calvetec.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;

import com.farsitel.bazaar.BillingStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/** Plays the device's and Unity's part for the tests and the example. */
public class Device {
	static final String GAME = "com.velritra.steamcard";

	final Application app = RuntimeEnvironment.getApplication();
	final KeyPair gameKeys;
	/** The public key that the game hands to the purchase screens (extra Base64). */
	final String gameKey;
	BillingStandIn bazaar;

	Device() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		gameKeys = generator.generateKeyPair();
		gameKey = Base64.encodeToString(gameKeys.getPublic().getEncoded(), Base64.NO_WRAP);
		inFront(GAME);
	}

	/** Launches the game's main activity as the engine does. */
	static MainActivity startUnity() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The messages Unity was sent, each as "gameObject method message". */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Installs the Bazaar app, whose billing service answers every bind. */
	void installBazaar() {
		install(BillingStandIn.PACKAGE);
		bazaar = new BillingStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(BillingStandIn.PACKAGE, "BillingService"), bazaar);
	}

	void inFront(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** Runs the main thread while the billing calls go on in the background, until done holds. */
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static boolean sent(String message) {
		return unityMessages().contains(message);
	}

	/** Opens the activity of that class that was started, as Android would. */
	<T extends Activity> ActivityController<T> open(Class<T> activityClass) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		while (!new ComponentName(app, activityClass).equals(intent.getComponent())) {
			intent = shadowOf(app).getNextStartedActivity();
		}
		return Robolectric.buildActivity(activityClass, intent).setup();
	}

	/**
	 * The Bazaar purchase screen that activity opened: it shows in front while the started services
	 * run, hands its answer back to the activity, and the game comes back in front.
	 */
	void purchaseScreen(Activity activity) throws Exception {
		until(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
		Intent screen = shadowOf(app).getNextStartedActivity();
		while (!BillingStandIn.PACKAGE.equals(screen.getPackage())) {
			screen = shadowOf(app).getNextStartedActivity();
		}
		for (Intent service = shadowOf(app).getNextStartedService(); service != null; service = shadowOf(app).getNextStartedService()) {
			if (new ComponentName(app, PurchaseService.class).equals(service.getComponent())) {
				Robolectric.buildService(PurchaseService.class, service).create().startCommand(0, 1);
			}
		}
		inFront(BillingStandIn.PACKAGE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Instrumentation.ActivityResult answer = bazaar.purchaseScreen(screen);
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
		inFront(GAME);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
