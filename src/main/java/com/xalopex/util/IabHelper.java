/*
 * Wraps the store app's in-app billing service at API version 3. startSetup binds the service and
 * asks whether billing is supported. Only after a successful setup can launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync run, because checkSetupDone throws otherwise.
 * flagStartAsync and flagEndAsync allow one operation at a time: the flag is cleared on each
 * failure path, in handleActivityResult, or on the main thread when a background query or consume
 * posts its result. A purchase flow spans two calls, since the activity must pass its result to
 * handleActivityResult. Purchase data reaches a listener only after verifyPurchase has checked its
 * signature with the key given to the constructor.
 */
package com.xalopex.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Sells in-app items through the Bazaar app's billing service (API version 3): binds the service,
 * lists what the user owns, launches a purchase and consumes one. A purchase counts only when its
 * signature verifies with the game's public key.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 come from the service. The negative codes are set by this class for failures
	 * on its own side: a RemoteException, a missing or bad answer, a signature that fails, or an
	 * intent that could not be sent.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Every service call sends this version, and setup succeeds only if isBillingSupported accepts
	 * it.
	 */
	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String TAG = "IabHelper";

	Context mContext;
	String mSignatureBase64;
	/**
	 * Set on connect and cleared on disconnect or dispose. The async methods copy it into a local
	 * before their thread starts, so a later dispose cannot null it under a running call.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * mSetupDone is true only after the bound service answered OK to isBillingSupported.
	 * mAsyncOperation names the running operation for the message in flagStartAsync.
	 */
	boolean mSetupDone = false;
	boolean mAsyncInProgress = false;
	String mAsyncOperation = "";
	/**
	 * These belong to the purchase flow in progress. handleActivityResult matches results against
	 * mRequestCode.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Background threads post their results through this handler, so listeners and flagEndAsync
	 * run on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * The key is Base64 of an X.509-encoded RSA public key, and only verifyPurchase decodes it.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * The listener hears back in one of two ways: at once on the caller's thread with
	 * BILLING_UNAVAILABLE when bindService returns false, or later from onServiceConnected with
	 * the isBillingSupported code.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Any other code, including IABHELPER_REMOTE_EXCEPTION, leaves setup undone.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response));
			}
		};
		Intent serviceIntent = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND");
		serviceIntent.setPackage("com.farsitel.bazaar");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE));
		}
	}

	/**
	 * A second call does not unbind again, because mServiceConn is already null. The async flag is
	 * left alone, so a running query or consume still clears it through its own posted callback.
	 */
	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mSetupDone = false;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * Throws IllegalStateException before setup or while another operation runs. On success it
	 * only starts the purchase screen, and the answer arrives later through handleActivityResult
	 * with this requestCode. Each early failure clears the async flag before calling the listener
	 * with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as IABHELPER_BAD_RESPONSE.
			int response = buyIntentBundle.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				flagEndAsync();
				listener.onIabPurchaseFinished(new IabResult(response), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Stored before the screen starts so that handleActivityResult can find them when the
			// result comes back.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED), null);
		} catch (RemoteException e) {
			flagEndAsync();
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION), null);
		}
	}

	/** Takes the purchase screen's answer; false when the result is for another request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A matching code always clears the async flag, even when no listener is waiting.
		if (requestCode != mRequestCode) {
			return false;
		}
		flagEndAsync();
		// The listener is taken and cleared first, so a repeated result for the same code finds
		// none and just returns true.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener == null) {
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE), null);
			return true;
		}
		int response = data.getIntExtra(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A cancelled screen, a non-OK code or missing data fails. A code that says OK is turned
		// into IABHELPER_BAD_RESPONSE, so the listener never sees success with a null purchase.
		// For example, RESULT_CANCELED with code 0 reports -1002, and code 1 reports 1.
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response), null);
			return true;
		}
		// The JSON is parsed only after the signature verifies. A bad signature, a missing
		// signature and unparsable JSON all end as IABHELPER_VERIFICATION_FAILED.
		Purchase purchase = null;
		try {
			if (verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
				purchase = new Purchase(purchaseData);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Failed to parse purchase data.", e);
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), purchase);
		}
		return true;
	}

	/**
	 * Runs on a new thread and follows continuation tokens page by page. Purchases whose signature
	 * fails are skipped. A page with a non-OK code stops the loop with that code, and the listener
	 * still receives the inventory, holding whatever earlier pages added.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		checkSetupDone("queryInventory");
		flagStartAsync("refresh inventory");
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				int response;
				try {
					// A null token asks for the first page.
					String continueToken = null;
					do {
						Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
						response = owned.getInt(RESPONSE_CODE, IABHELPER_BAD_RESPONSE);
						if (response != BILLING_RESPONSE_RESULT_OK) {
							break;
						}
						ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The two lists run in parallel: the signature at index i belongs to the
						// purchase data at index i.
						for (int i = 0; i < purchaseData.size(); i++) {
							if (verifyPurchase(mSignatureBase64, purchaseData.get(i), signatures.get(i))) {
								inventory.addPurchase(new Purchase(purchaseData.get(i)));
							}
						}
						// A missing or empty token ends the loop.
						continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (!TextUtils.isEmpty(continueToken));
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				} catch (JSONException e) {
					response = IABHELPER_BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	/**
	 * Consumes by the purchase's token on a new thread. The service's code, or
	 * IABHELPER_REMOTE_EXCEPTION, reaches the listener on the main thread together with the same
	 * Purchase object.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone("consume");
		flagStartAsync("consume");
		final IInAppBillingService service = mService;
		final String packageName = mContext.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				int response;
				try {
					response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
				} catch (RemoteException e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				final IabResult result = new IabResult(response);
				mHandler.post(new Runnable() {
					public void run() {
						flagEndAsync();
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Public, so callers outside the helper can clear the flag too. It resets only these two
	 * fields and leaves any pending purchase listener in place.
	 */
	public void flagEndAsync() {
		mAsyncInProgress = false;
		mAsyncOperation = "";
	}

	/**
	 * A second start before flagEndAsync throws IllegalStateException naming both operations.
	 */
	void flagStartAsync(String operation) {
		if (mAsyncInProgress) {
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncOperation = operation;
		mAsyncInProgress = true;
	}

	void checkSetupDone(String operation) {
		if (!mSetupDone) {
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		}
	}

	/** True only when the signature is SHA1withRSA over the purchase data, made with the key the game gave. */
	static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// An empty key or signature returns false without touching the crypto classes. signedData
		// must not be null.
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
			return false;
		}
		try {
			// Bad Base64 makes Base64.decode throw IllegalArgumentException, and bad key bytes or
			// a failed verification raise GeneralSecurityException. Both are caught below, so the
			// method answers false instead of throwing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException e) {
			return false;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
