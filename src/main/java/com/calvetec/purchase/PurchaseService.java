package com.calvetec.purchase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.List;

/**
 * Started by Consume while its purchase runs. About once a second it looks at the foreground task:
 * while the Bazaar app's purchase screen is in front it clears Consume.checkForeground, and once
 * the game is in front again after that, or purchaseActivity is finishing, it stops itself.
 */
public class PurchaseService extends Service {
	public static Activity purchaseActivity;
	public static String applicationPackageName;

	private final Handler handler = new Handler();
	private boolean bazaarSeen = false;

	private final Runnable checkTask = new Runnable() {
		public void run() {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
			String top = taskInfo.isEmpty() ? "" : taskInfo.get(0).topActivity.getPackageName();
			if (top.equals("com.farsitel.bazaar")) {
				Consume.checkForeground = false;
				bazaarSeen = true;
			}
			if ((bazaarSeen && top.equals(applicationPackageName)) || purchaseActivity == null || purchaseActivity.isFinishing()) {
				stopSelf();
			} else {
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(checkTask);
		handler.post(checkTask);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(checkTask);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
