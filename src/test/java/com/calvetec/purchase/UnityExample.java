package com.calvetec.purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Unity's part. It launches the game's main activity as the engine does, makes the
 * calls a game script makes, and prints what the plug-in sends back to Unity. Run it with
 * mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	@Test
	public void play() throws Exception {
		Device device = new Device();
		device.installBazaar();
		Device.startUnity();

		MainActivity.StartGame();
		MainActivity.SetVIPAlarm(7 * 24 * 3600);
		MainActivity.GetUniqueId();
		MainActivity.ShowToast("Welcome back");
		AndroidNative.HasApplication("com.farsitel.bazaar");
		// A purchase that the player does not pay for on Bazaar's purchase screen.
		BuyActivity.OpenActivityForPurchase("coins_100", "100 coins", device.gameKey, true, true);
		device.purchaseScreen(device.open(Consume.class).get());

		for (String message : Device.unityMessages()) {
			System.out.println("UnitySendMessage " + message);
		}
	}
}
