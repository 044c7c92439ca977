/*
 * Stand-in for Google's push client library, which no registry serves here: an IntentService that
 * hands what the push service delivers (a registration, an unregistration, an error or a push) to
 * the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + senderIds[0]);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(context, intent);
		} else if (intent.getStringExtra(GCMRegistrar.EXTRA_ERROR) != null) {
			onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
		} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
			onUnregistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED));
		} else {
			onRegistered(context, intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID));
		}
	}

	protected abstract void onRegistered(Context context, String regId);

	protected abstract void onUnregistered(Context context, String regId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);
}
