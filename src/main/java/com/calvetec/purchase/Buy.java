/*
 * Runs a full-screen purchase screen for one product and reports the outcome to Unity through
 * BuyActivity.SendMessageToUnity. onCreate reads the key and product id from the starting intent,
 * binds the billing service and sets up the helper, which then queries owned purchases. An
 * already-owned product, a finished buy flow started from BuyButton, Cancel or Back each send a
 * result and close the screen. SKU_NAME is static, so it is shared by all instances and kept
 * between launches.
 */
package com.calvetec.purchase;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

public class Buy extends Activity 
{
	IabHelper mHelper;
	IInAppBillingService mService;
	/**
	 * Product id for the current launch; it is assigned only when the billing package is found,
	 * otherwise it keeps the previous launch's value or stays empty.
	 */
	static String SKU_NAME = "";

	/**
	 * Set from the inventory query: true when the product is already owned.
	 */
	boolean mIsPremium = false;

	/**
	 * Keeps mService in step with the binding made in onCreate; it is cleared when the service
	 * disconnects.
	 */
	ServiceConnection mServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mService = IInAppBillingService.Stub.asInterface(service);
		}
	};

	/**
	 * Hands the result of the purchase flow started with RC_REQUEST to mHelper, which delivers it
	 * to mPurchaseFinishedListener.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The service is only bound when the helper was set up in onCreate
		if (mServiceConn != null && mHelper != null)
			unbindService(mServiceConn);
	}

	/**
	 * Called after setup with the products already owned. On failure, or when the product is not
	 * owned, nothing happens and the screen stays open so the user can buy. When it is owned,
	 * success is reported and the screen closes.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		public void onQueryInventoryFinished(IabResult result,Inventory inventory) 
		{
			if (!result.isFailure()) 
			{
				mIsPremium = inventory.hasPurchase(SKU_NAME);
				if(mIsPremium)
				{	
					Toast.makeText(Buy.this, "\u00c3\u02dc\u00c2\u00ae\u00c3\u02dc\u00c2\u00b1\u00c3\u203a\u00c5\u2019\u00c3\u02dc\u00c2\u00af \u00c3\u02dc\u00c2\u00a8\u00c3\u02dc\u00c2\u00a7 \u00c3\u2122\u00e2\u20ac\u00a6\u00c3\u2122\u00cb\u2020\u00c3\u2122?\u00c3\u2122\u00e2\u20ac\u0161\u00c3\u203a\u00c5\u2019\u00c3\u02dc\u00c2\u00aa \u00c3\u02dc\u00c2\u00a7\u00c3\u2122\u00e2\u20ac\u00a0\u00c3\u02dc\u00c2\u00ac\u00c3\u02dc\u00c2\u00a7\u00c3\u2122\u00e2\u20ac\u00a6 \u00c3\u02dc\u00c2\u00b4\u00c3\u02dc\u00c2\u00af", Toast.LENGTH_LONG).show();
					BuyActivity.SendMessageToUnity( SKU_NAME , true , "");
					finish();
				}
			}
		}
	};

	/**
	 * A failed flow reports failure for SKU_NAME. A successful flow for SKU_NAME reports success
	 * only if the package in front belongs to the billing app, and otherwise reports failure with
	 * "!" as the product id. A success for any other product id reports nothing and leaves the
	 * screen open.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =  new IabHelper.OnIabPurchaseFinishedListener()
	{
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
		{
			if (result.isFailure()) 
			{
				Toast.makeText(Buy.this, "\u00d8\u00ae\u00d8\u00b7\u00d8\u00a7 \u00d8\u00af\u00d8\u00b1 \u00d8\u00aa\u00d8\u00b1\u00d8\u00a7\u00da\u00a9\u00d9\u2020\u00d8\u00b4", Toast.LENGTH_LONG).show();// Handle error	
				BuyActivity.SendMessageToUnity( SKU_NAME , false , "" );
				finish();
			}
			else if (purchase.getSku().equals(SKU_NAME)) 
			{
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				// Asks for at most one task, the most recent; its top activity gives the package
				// currently in the foreground.
				List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
				ComponentName componentInfo = taskInfo.get(0).topActivity;

				Log.d("packe" , componentInfo.getPackageName());
				if(componentInfo.getPackageName().equals("com.farsitel.bazaar"))
				{
					Toast.makeText(Buy.this, "aa", Toast.LENGTH_LONG).show();
					//SendMessage to unity
					BuyActivity.SendMessageToUnity( SKU_NAME, true, "");
				}
				else
				{
					Toast.makeText(Buy.this, "\u00d8\u00a7\u00d8\u00b4\u00da\u00a9\u00d8\u00a7\u00d9\u201e \u00d8\u00af\u00d8\u00b1 \u00d8\u00a7\u00d8\u00b1\u00d8\u00aa\u00d8\u00a8\u00d8\u00a7\u00d8\u00b7 \u00d8\u00a8\u00d8\u00a7 \u00d9\u2026\u00d8\u00a7\u00d8\u00b1\u00da\u00a9\u00d8\u00aa", Toast.LENGTH_LONG).show();
					BuyActivity.SendMessageToUnity( "!", false, "");
				}
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Looks the layout up by name at runtime, so it resolves inside whatever package the app
		// is built under.
		int layoutResID = getResources().getIdentifier("buy_layout", "layout", getApplicationContext().getPackageName());
		setContentView(layoutResID);
		

		// Without the billing package, nothing is bound and mHelper stays null, so BuyButton can
		// only show a toast.
		if(HasApplication("com.farsitel.bazaar"))
		{
			Intent intent = getIntent();
			String Base64EncryptedKey = intent.getStringExtra("Base64");
			SKU_NAME = intent.getStringExtra("SKU");
			bindService(new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND"),mServiceConn, Context.BIND_AUTO_CREATE);
			mHelper = new IabHelper(this, Base64EncryptedKey); 
			// Setup completes asynchronously; the inventory query is issued whatever the setup
			// result.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result) 
				{
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});  
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Starts the purchase flow for SKU_NAME with an empty developer payload.
	 */
	public void BuyButton(View v) 
	{
		String payload = "";
		if(HasApplication("com.farsitel.bazaar"))
		{
			if (mHelper != null)
			{
				// The helper throws IllegalStateException while another async operation is still
				// marked in progress. flagEndAsync clears that mark, and the purchase is retried
				// after 100 ms on this thread's Handler. The retry repeats for as long as the
				// exception recurs.
				try{mHelper.launchPurchaseFlow(this, SKU_NAME, RC_REQUEST, mPurchaseFinishedListener, payload);}
				catch(IllegalStateException e)
				{
					mHelper.flagEndAsync();
					
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	BuyButton(null);
					    }
					}, 100);
				}
			}
		}
		else
		{
			Toast.makeText(this, "aa", Toast.LENGTH_LONG).show();
		}
	}

	public void CancelButton(View v)
	{
		BuyActivity.SendMessageToUnity( SKU_NAME, false, "");
		finish();
	}

	@Override
	public void onBackPressed() 
	{
		BuyActivity.SendMessageToUnity( SKU_NAME, false, "");
		finish();
	}

	/**
	 * Request code passed to launchPurchaseFlow and matched when the result returns in
	 * onActivityResult.
	 */
	final static int RC_REQUEST = 2;

	/**
	 * Substring match: any installed package whose name contains the argument counts. For example,
	 * "a.com.farsitel.bazaar.b" also matches "com.farsitel.bazaar".
	 */
	public boolean HasApplication(String PackageName)			
	{			
		List<ApplicationInfo> packages;				
		PackageManager pm;				
		pm = getPackageManager();				
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);				
		for (ApplicationInfo packageInfo : packages) 				
		{				
			if(packageInfo.packageName.contains(PackageName))					
				return true;					
		}				
		return false;
	}

	private SharedPreferences preferences;
}
