/*
 * Runs one in-app purchase for the SKU named in the launch intent, may consume it, and reports the
 * outcome to Unity through BuyActivity.SendMessageToUnity. onCreate reads the key, SKU and consume
 * flag and starts IabHelper setup. Once setup succeeds it queries the inventory, so a SKU that is
 * already owned is reported without a new purchase. onCreate also calls BuyButton at once, which
 * launches the purchase flow whose result returns through onActivityResult to
 * mPurchaseFinishedListener. The static SKU_NAME, isConsume and checkForeground are shared by
 * every listener; while checkForeground is set, a listener reports success only if the store
 * package owns the top task.
 */
package com.calvetec.purchase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.xalopex.util.IabHelper;
import com.xalopex.util.IabResult;
import com.xalopex.util.Inventory;
import com.xalopex.util.Purchase;

import java.util.List;

public class Consume extends Activity {

	/**
	 * Saved under STATE_USER in onSaveInstanceState and restored in onCreate, defaulting to
	 * "NewUser" on a fresh start.
	 */
	private String mUser;
	boolean userCanceled;
	boolean mIsPremium = false;

	static final String STATE_USER = "user";
	IabHelper mHelper;
	IInAppBillingService mService;

	/**
	 * Static, so it holds the last SKU read from an intent; it stays empty if the store app is not
	 * installed, because only that branch of onCreate sets it.
	 */
	static String SKU_NAME = "";

	/**
	 * Keeps mService in step with the billing binder: wraps it on connect and clears it on
	 * disconnect.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Consume.this.mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Consume.this.mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// mHelper is null when the store app is missing or after onDestroy has disposed it.
		if (mHelper == null) return;

		// A true return from handleActivityResult means the helper took the result for its
		// purchase flow; any other result gets default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static ProgressDialog progressBar;
	/**
	 * Request code handed to launchPurchaseFlow, so the store's reply comes back through
	 * onActivityResult.
	 */
	static final int RC_REQUEST = 2;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putString(STATE_USER, mUser);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the PurchaseService that BuyButton started.
		if (mServiceConn != null) {
			stopService(new Intent(this, PurchaseService.class));
		}
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Nulling the helper makes late billing callbacks hit their mHelper == null guards and
		// return.
		mHelper = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mUser = savedInstanceState.getString(STATE_USER);
		} else {
			mUser = "NewUser";
		}

		// Set on every create and never cleared in this class, so the listeners take their
		// top-task check branch from now on.
		checkForeground = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Resources res = getResources();

		// The layout is looked up by name at runtime in the application's own package instead of
		// through a generated resource field.
		int layoutResID = res.getIdentifier("buy_layout", "layout", getApplicationContext().getPackageName());
		setContentView(layoutResID);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Billing is set up only if some installed package name contains the store id; otherwise
		// mHelper stays null.
		if (HasApplication("com.farsitel.bazaar")) {

			Intent intent = getIntent();
			// Extras: "Base64" is the key given to IabHelper, "SKU" the product, and
			// "isFinishConsume" (default false) decides whether a purchase is consumed.
			String Base64 = intent.getStringExtra("Base64");
			SKU_NAME = intent.getStringExtra("SKU");
			isConsume = intent.getBooleanExtra("isFinishConsume", false);


			Log.d("isFinishConsume1", String.valueOf(isConsume));
			mHelper = new IabHelper(this, Base64);
			// Setup is asynchronous; the inventory query starts only after it succeeds, and a
			// failed setup triggers nothing further here.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {
						// The activity may have been destroyed before setup finished.
						if (mHelper == null) return;
						mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				}
			});
		}

		// Starts the purchase flow as soon as the activity is created, with no tap needed; the
		// view argument is null.
		BuyButton(null);


	}

	// Set while this activity runs; the foreground task is then checked before consuming
	public static boolean checkForeground = false;

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
			new IabHelper.OnConsumeFinishedListener() {
				@Override
				public void onConsumeFinished(Purchase purchase, IabResult result) {

					if (mHelper == null) return;

					if (result.isSuccess()) {
						if (checkForeground == false) {
							Log.d("isFinishConsume2", String.valueOf(isConsume));

							if (isConsume) {
								mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							}

						} else {
							// getRunningTasks(1) returns at most the top task; its topActivity
							// package shows which app is in front.
							ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
							List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
							ComponentName componentInfo = taskInfo.get(0).topActivity;

							// An exact package match here, unlike the substring match in
							// HasApplication.
							if (componentInfo.getPackageName().equals("com.farsitel.bazaar")) {
								Log.d("isFinishConsume3", String.valueOf(isConsume));
								if (isConsume) {
									mHelper.consumeAsync(purchase, mConsumeFinishedListener);
								}
							} else {
								Toast.makeText(Consume.this, "\u00d8\u00a7\u00d8\u00b4\u00da\u00a9\u00d8\u00a7\u00d9\u201e \u00d8\u00af\u00d8\u00b1 \u00d8\u00a7\u00d8\u00b1\u00d8\u00aa\u00d8\u00a8\u00d8\u00a7\u00d8\u00b7 \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d8\u00a7\u00d8\u00b1\u00da\u00a9\u00d8\u00aa", Toast.LENGTH_LONG).show();
								// "!" with false and an empty token is what Unity receives when
								// the store is not in front.
								BuyActivity.SendMessageToUnity("!", false, "");
							}
						}
					}
				}

			};
	/**
	 * Handles a SKU that is already owned: a failed query or a missing purchase reports nothing to
	 * Unity, leaving the outcome to the purchase flow.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {

			if (mHelper == null) return;
			if (result.isFailure()) {
			} else {
				Purchase purchase = inventory.getPurchase(SKU_NAME);
				if (purchase != null) {

					if (checkForeground == false) {
						Log.d("isFinishConsume2", String.valueOf(isConsume));

						if (isConsume) {
							// Success is sent to Unity with the token right after consumption
							// starts, without waiting for its result.
							mHelper.consumeAsync(inventory.getPurchase(SKU_NAME), mConsumeFinishedListener);
							Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
							BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());

						} else {

							Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
							BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());
						}

					} else {
						ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
						List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
						ComponentName componentInfo = taskInfo.get(0).topActivity;

						// Same top-task gate as the purchase listener: without the store in front,
						// the owned purchase is reported as "!" and false.
						if (componentInfo.getPackageName().equals("com.farsitel.bazaar")) {
							Log.d("isFinishConsume3", String.valueOf(isConsume));
							if (isConsume) {
								mHelper.consumeAsync(inventory.getPurchase(SKU_NAME), mConsumeFinishedListener);
								Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
								BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());
							} else {

								Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
								BuyActivity.SendMessageToUnity(SKU_NAME, true, inventory.getPurchase(SKU_NAME).getToken());
							}
						} else {
							Toast.makeText(Consume.this, "\u00d8\u00a7\u00d8\u00b4\u00da\u00a9\u00d8\u00a7\u00d9\u201e \u00d8\u00af\u00d8\u00b1 \u00d8\u00a7\u00d8\u00b1\u00d8\u00aa\u00d8\u00a8\u00d8\u00a7\u00d8\u00b7 \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d8\u00a7\u00d8\u00b1\u00da\u00a9\u00d8\u00aa", Toast.LENGTH_LONG).show();
							BuyActivity.SendMessageToUnity("!", false, "");
						}
					}
				}
			}
		}
	};

	public static boolean isConsume = false;

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Final step of the flow BuyButton starts; a failure, or a purchase of SKU_NAME, closes the
	 * activity.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

			if (mHelper == null) return;

			// Failure sends the SKU with false and an empty token, then closes.
			if (result.isFailure()) {
				Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b7\u00d8\u00a7 \u00d8\u00af\u00d8\u00b1 \u00d8\u00aa\u00d8\u00b1\u00d8\u00a7\u00da\u00a9\u00d9\u2020\u00d8\u00b4", Toast.LENGTH_LONG).show();
				BuyActivity.SendMessageToUnity(SKU_NAME, false, "");
				finish();
			} else if (purchase.getSku().equals(SKU_NAME)) {

				if (checkForeground == false) {
					Log.d("isFinishConsume5", String.valueOf(isConsume));

					if (isConsume) {
						mHelper.consumeAsync(purchase, mConsumeFinishedListener);
						Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
						BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());
					} else {

						Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
						BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());
					}
				} else {
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(1);
					ComponentName componentInfo = taskInfo.get(0).topActivity;

					if (componentInfo.getPackageName().equals("com.farsitel.bazaar")) {
						Log.d("isFinishConsume6", String.valueOf(isConsume));
						if (isConsume) {
							mHelper.consumeAsync(purchase, mConsumeFinishedListener);
							Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
							BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());
						} else {
							Toast.makeText(Consume.this, "\u00d8\u00ae\u00d8\u00b1\u00db\u0152\u00d8\u00af \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d9\u02c6\u00d9\ufffd\u00d9\u201a\u00db\u0152\u00d8\u00aa \u00d8\u00a7\u00d9\u2020\u00d8\u00ac\u00d8\u00a7\u00d9\u2026 \u00d8\u00b4\u00d8\u00af", Toast.LENGTH_LONG).show();
							BuyActivity.SendMessageToUnity(SKU_NAME, true, purchase.getToken());
						}
					} else {
						Toast.makeText(Consume.this, "\u00d8\u00a7\u00d8\u00b4\u00da\u00a9\u00d8\u00a7\u00d9\u201e \u00d8\u00af\u00d8\u00b1 \u00d8\u00a7\u00d8\u00b1\u00d8\u00aa\u00d8\u00a8\u00d8\u00a7\u00d8\u00b7 \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d8\u00a7\u00d8\u00b1\u00da\u00a9\u00d8\u00aa", Toast.LENGTH_LONG).show();
						BuyActivity.SendMessageToUnity("!", false, "");
					}
				}

				// Reached on every branch for the matching SKU, including the one that reports
				// "!".
				finish();
			}
		}
	};

	public void BuyButton(View view) {
		// Empty developer payload passed to the purchase flow.
		String payload = "";
		if (HasApplication("com.farsitel.bazaar")) {
			if (mHelper != null) try {

				mHelper.launchPurchaseFlow(this, SKU_NAME, RC_REQUEST,
						mPurchaseFinishedListener, payload);

				Intent intent = new Intent(Consume.this, PurchaseService.class);
				// Static fields on PurchaseService are set before startService so the service can
				// reach this activity and the hard-coded target package.
				PurchaseService.purchaseActivity = Consume.this;
				PurchaseService.applicationPackageName = "com.velritra.steamcard";
				startService(intent);

			} catch (IllegalStateException e) {
				// Another async operation is still running; retry shortly
				mHelper.flagEndAsync();
				// Retries every 100 ms until launchPurchaseFlow no longer throws
				// IllegalStateException.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						BuyButton(null);
					}
				}, 100);
			}
		} else {
			// Without the store app only a toast is shown; Unity is not notified and the activity
			// stays open.
			Toast.makeText(this, "\u00d8\u00a8\u00d8\u00b1\u00d9\u2020\u00d8\u00a7\u00d9\u2026\u00d9\u2021 \u00da\u00a9\u00d8\u00a7\u00d9\ufffd\u00d9\u2021 \u00d8\u00a8\u00d8\u00a7\u00d8\u00b2\u00d8\u00a7\u00d8\u00b1 \u00d9\u2020\u00d8\u00b5\u00d8\u00a8 \u00d9\u2020\u00db\u0152\u00d8\u00b3\u00d8\u00aa", Toast.LENGTH_LONG).show();
		}
	}

	public void CancelButton(View view) {
		// Reports a cancelled purchase as false with an empty token before closing.
		BuyActivity.SendMessageToUnity(SKU_NAME, false, "");
		finish();
	}

	/**
	 * Back is ignored, so the activity closes only through CancelButton or a purchase result.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Returns true at the first installed package whose name contains the argument as a substring;
	 * an empty list gives false.
	 */
	public boolean HasApplication(String PackageName){
		final PackageManager pm = getPackageManager();
		List <ApplicationInfo> packages =  pm.getInstalledApplications(PackageManager.GET_META_DATA);

		boolean hasApp = false;
		for (ApplicationInfo packageInfo : packages) {
			if(packageInfo.packageName.contains(PackageName)){
				hasApp = true;
				break;
			} else {
				hasApp = false;
			}
		}

		return hasApp;
	}
}
