/*
 * Bridge called from Unity: onCreate or Init stores the activity in a static Context, static
 * methods open the purchase activity and show toasts, and SendMessageToUnity posts results to the
 * GameObject "AndroidBridge". All UI work uses UnityPlayer.currentActivity, and toasts go through
 * runOnUiThread, so they run on the UI thread whichever thread calls them.
 */
package com.calvetec.purchase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

public class BuyActivity extends  UnityPlayerActivity 
{
	public static Context mContext;

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	public static void Init(BuyActivity currentActivity)
	{
		mContext = currentActivity;
	}
	
	/**
	 * When the billing package is installed, starts Consume with the product id, display text, key
	 * and the isConsume flag as extras. Otherwise it shows a toast on the UI thread.
	 */
	public static void OpenActivityForPurchase(final String SKU, final String UserShownString, final String Base64, final boolean isConsume, final boolean isFinishConsume)
	{
		
		if(HasApplication("com.farsitel.bazaar") == true )
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {							
			    } 
			});
			
			Intent consumeIntent = new Intent(UnityPlayer.currentActivity, Consume.class);
			consumeIntent.putExtra("UserShownString", UserShownString);
			consumeIntent.putExtra("SKU", SKU);
			consumeIntent.putExtra("Base64", Base64);
			consumeIntent.putExtra("isFinishConsume" , isConsume);
			UnityPlayer.currentActivity.startActivity(consumeIntent);
		}
		else
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {		
					Toast.makeText(UnityPlayer.currentActivity, "برنامه کافه بازار نصب نیست", Toast.LENGTH_LONG).show();
			    } 
			});
		}
	}

	/**
	 * Sends "SKU,token" to PurhcaseSucceed or PurhcaseFailed, depending on isSucceed. The method
	 * names are spelled exactly as Unity expects them. For example, SKU "coins" with an empty
	 * token is sent as "coins,".
	 */
	public static void SendMessageToUnity(String SKU_NAME, boolean isSucceed, String token) 
	{
		if (isSucceed) 
		{
			UnityPlayer.UnitySendMessage("AndroidBridge", "PurhcaseSucceed", SKU_NAME+","+token);
		}
		else 
		{
			UnityPlayer.UnitySendMessage("AndroidBridge", "PurhcaseFailed", SKU_NAME+","+token);
		}
	}
	
		
	public static void ToastMaker(final String _in)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() 
		{
		    public void run() 
		    {
		        Toast.makeText(UnityPlayer.currentActivity , _in, Toast.LENGTH_LONG).show();
		    }
		});
	}
	
	
	/**
	 * Same substring check as Buy.HasApplication, but through UnityPlayer.currentActivity, so it
	 * can be called statically.
	 */
	public static boolean HasApplication(String PackageName)			
	{			
		List<ApplicationInfo> packages;				
		PackageManager pm;				
		pm = UnityPlayer.currentActivity.getPackageManager();				
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);				
		for (ApplicationInfo packageInfo : packages) 				
		{				
			if(packageInfo.packageName.contains(PackageName))					
				return true;					
		}				
		return false;
	}

}
