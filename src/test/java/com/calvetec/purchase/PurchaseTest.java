/*
 * Drives whole purchases against the billing service that Device installs. The ImplicitBindContext
 * shadow lets the plug-in's bind by implicit intent go through. purchase starts a purchase through
 * BuyActivity, opens the Consume activity it starts and plays the purchase screen. The tests then
 * check the engine messages, whether the item is still owned and whether the activity finishes.
 * Success needs the service to sign with the private key that matches gameKey. With no payment, or
 * with a signature from another key, PurhcaseFailed is sent.
 */
package com.calvetec.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;

/** A purchase through the Bazaar app, from Consume and from the Buy screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImplicitBindContext.class)
public class PurchaseTest {
	static final String SKU = "coins_100";
	Device device;

	@Before
	public void startGame() throws Exception {
		device = new Device();
		Device.startUnity();
	}

	ActivityController<Consume> purchase(boolean isConsume) throws Exception {
		// The same flag fills both of the last two arguments.
		BuyActivity.OpenActivityForPurchase(SKU, "100 coins", device.gameKey, isConsume, isConsume);
		ActivityController<Consume> consume = device.open(Consume.class);
		device.purchaseScreen(consume.get());
		return consume;
	}

	@Test
	public void paidPurchaseReachesUnityAndIsConsumed() throws Exception {
		device.installBazaar();
		device.bazaar.payWith(device.gameKeys.getPrivate());
		ActivityController<Consume> consume = purchase(true);
		// The success message carries the sku and the token the service issued. The consume runs
		// in the background, so the test waits until the item is no longer owned.
		assertTrue(Device.sent("AndroidBridge PurhcaseSucceed " + SKU + ",token-1-" + SKU));
		assertTrue(consume.get().isFinishing());
		assertFalse(Consume.checkForeground);
		Device.until(() -> !device.bazaar.owns(SKU));
		assertFalse(device.bazaar.owns(SKU));
		consume.destroy();
	}

	@Test
	public void purchaseNotConsumedUnlessAsked() throws Exception {
		device.installBazaar();
		device.bazaar.payWith(device.gameKeys.getPrivate());
		purchase(false);
		assertTrue(Device.sent("AndroidBridge PurhcaseSucceed " + SKU + ",token-1-" + SKU));
		assertTrue(device.bazaar.owns(SKU));
	}

	@Test
	public void unpaidPurchaseFails() throws Exception {
		device.installBazaar();
		purchase(true);
		// With no payment set, the message's second field is empty.
		assertEquals("[AndroidBridge PurhcaseFailed " + SKU + ",]", Device.unityMessages().toString());
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyFails() throws Exception {
		device.installBazaar();
		device.bazaar.payWith(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		purchase(true);
		assertEquals("[AndroidBridge PurhcaseFailed " + SKU + ",]", Device.unityMessages().toString());
	}

	@Test
	public void withoutBazaarOnlyAToastShows() throws Exception {
		// Without the store app installed, a toast shows and no activity is started.
		BuyActivity.OpenActivityForPurchase(SKU, "100 coins", device.gameKey, true, true);
		assertNotNull(ShadowToast.getLatestToast());
		assertNull(shadowOf(device.app).getNextStartedActivity());
	}

	Buy buyScreen() {
		// The sku and key travel as the extras SKU and Base64.
		Intent intent = new Intent(device.app, Buy.class).putExtra("SKU", SKU).putExtra("Base64", device.gameKey);
		return Robolectric.buildActivity(Buy.class, intent).setup().get();
	}

	View button(Buy buy, String name) {
		// View ids are looked up by name in the game's package.
		return buy.findViewById(buy.getResources().getIdentifier(name, "id", Device.GAME));
	}

	@Test
	public void buyScreenBuys() throws Exception {
		device.installBazaar();
		device.bazaar.payWith(device.gameKeys.getPrivate());
		Buy buy = buyScreen();
		button(buy, "BuyButton").performClick();
		device.purchaseScreen(buy);
		// The message from the Buy screen carries no token.
		assertEquals("[AndroidBridge PurhcaseSucceed " + SKU + ",]", Device.unityMessages().toString());
		assertTrue(buy.isFinishing());
	}

	@Test
	public void buyScreenFindsAnOwnedItem() throws Exception {
		device.installBazaar();
		device.bazaar.payWith(device.gameKeys.getPrivate());
		// Answering a purchase screen directly makes the item owned beforehand. The Buy screen
		// then reports success and finishes without a click, and the test waits for that.
		device.bazaar.purchaseScreen(new Intent().putExtra("sku", SKU));
		final Buy buy = buyScreen();
		Device.until(buy::isFinishing);
		assertEquals("[AndroidBridge PurhcaseSucceed " + SKU + ",]", Device.unityMessages().toString());
	}

	@Test
	public void buyScreenCancelsOnCancelAndBack() throws Exception {
		device.installBazaar();
		Buy buy = buyScreen();
		button(buy, "CancelButton").performClick();
		assertTrue(buy.isFinishing());
		buyScreen().onBackPressed();
		// Cancel and back each send one PurhcaseFailed with an empty second field.
		assertEquals("[AndroidBridge PurhcaseFailed " + SKU + ",, AndroidBridge PurhcaseFailed " + SKU + ",]", Device.unityMessages().toString());
	}
}
