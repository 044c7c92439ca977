/*
 * Stand-in for Google's push client library and the push service behind it. register and
 * unregister answer as the service would: they store or clear this device's registration id and
 * deliver the registration or unregistration to the app's declared push service.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.UUID;

public final class GCMRegistrar {
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	private static final String PREF_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device here has the push service. */
	public static void checkDevice(Context context) {
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PREF_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		String regId = UUID.randomUUID().toString();
		prefs(context).edit().putString(PREF_REG_ID, regId).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(PREF_REG_ID).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, regId));
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}

	private static void deliver(Context context, Intent intent) {
		intent.setPackage(context.getPackageName());
		ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
		intent.setClassName(context, service.serviceInfo.name);
		context.startService(intent);
	}
}
