package com.calvetec.purchase;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The device's part: Android lets an app that targets SDK 19 bind a service by an implicit intent,
 * as Buy does, and only warns; Robolectric refuses every such bind.
 */
@Implements(className = "android.app.ContextImpl")
public class ImplicitBindContext extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
