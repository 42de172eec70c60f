// Stand-in for the Bazaar app (com.farsitel.bazaar), a host that is not rebuilt: its in-app billing
// service and its purchase screen, in memory. The screen answers unpaid unless a test's own call to
// payWith has handed it the private key to sign the purchase with.
package com.farsitel.bazaar;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub {
	public static final String PACKAGE = "com.farsitel.bazaar";

	private final Context context;
	/** sku to the purchase's data, signature and token */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private PrivateKey key;
	private int orders;

	public BillingStandIn(Context context) {
		this.context = context;
	}

	/** A test's own call: from now on the purchase screen pays, signing with this key. */
	public void payWith(PrivateKey key) {
		this.key = key;
	}

	public synchronized boolean owns(String sku) {
		return owned.containsKey(sku);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			data.add(item.getValue()[0]);
			signatures.add(item.getValue()[1]);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		if (owned.containsKey(sku)) {
			answer.putInt("RESPONSE_CODE", 7);
			return answer;
		}
		Intent screen = new Intent(PACKAGE + ".PURCHASE").setPackage(PACKAGE).putExtra("packageName", packageName)
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		answer.putInt("RESPONSE_CODE", 0);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return answer;
	}

	/** The purchase screen opened by a buy intent: the result it hands back to the activity that opened it. */
	public synchronized Instrumentation.ActivityResult purchaseScreen(Intent screen) throws GeneralSecurityException, JSONException {
		Intent data = new Intent();
		if (key == null) {
			data.putExtra("RESPONSE_CODE", 1);
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
		}
		String sku = screen.getStringExtra("sku");
		String token = "token-" + (++orders) + "-" + sku;
		String json = new JSONObject().put("packageName", screen.getStringExtra("packageName")).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", screen.getStringExtra("developerPayload"))
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(key);
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(sku, new String[] { json, signature, token });
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", json);
		data.putExtra("INAPP_DATA_SIGNATURE", signature);
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> item : owned.entrySet()) {
			if (item.getValue()[2].equals(purchaseToken)) {
				owned.remove(item.getKey());
				return 0;
			}
		}
		return 8;
	}
}
