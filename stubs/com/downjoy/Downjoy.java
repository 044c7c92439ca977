/*
 * Stand-in for the Downjoy SDK (the sign-in and payment service), which is not rebuilt here.
 * Its login is an Activity (LoginActivity). Its payment screen shows the product and the amount,
 * and answers unpaid unless a test's own call to setPaying(true) switched it to pay.
 */
package com.downjoy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;
import java.util.UUID;

public class Downjoy {
	public static final int ERROR_LOGIN_CANCELLED = 1;
	public static final int ERROR_UNPAID = 2;

	private static Downjoy sInstance = null;
	private static CallbackListener sLoginListener = null;
	private static boolean sLogined = false;
	private static boolean sPaying = false;

	public static Downjoy getInstance(Context context, String merchantId, String appId, String serverSeqNum, String appKey) {
		if (sInstance == null) {
			sInstance = new Downjoy();
		}
		return sInstance;
	}

	/** Only a test's own call switches the payment screen to pay. */
	public static void setPaying(boolean paying) {
		sPaying = paying;
	}

	public static boolean isLoginedNow() {
		return sLogined;
	}

	static void onLoginEntered(String name) {
		sLogined = true;
		Bundle bundle = new Bundle();
		bundle.putString("dj_mid", String.valueOf(name.hashCode() & 0x7fffffff));
		bundle.putString("dj_username", name);
		bundle.putString("dj_nickname", name);
		bundle.putString("dj_token", UUID.randomUUID().toString());
		sLoginListener.onLoginSuccess(bundle);
	}

	static void onLoginCancelled() {
		sLoginListener.onLoginError(new DownjoyError(ERROR_LOGIN_CANCELLED, "login cancelled"));
	}

	public void openLoginDialog(Context context, CallbackListener listener) {
		sLoginListener = listener;
		Intent intent = new Intent(context, LoginActivity.class);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public void logout(Context context, CallbackListener listener) {
		sLogined = false;
		listener.onLogoutSuccess();
	}

	public void openPaymentDialog(Context context, float money, String productName, String extInfo, final CallbackListener listener) {
		final String orderNo = UUID.randomUUID().toString();
		new AlertDialog.Builder(context)
			.setTitle("Downjoy")
			.setMessage(String.format(Locale.ROOT, "%s  %.2f", productName, money))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (sPaying) {
						listener.onPaymentSuccess(orderNo);
					} else {
						listener.onPaymentError(new DownjoyError(ERROR_UNPAID, "unpaid"), orderNo);
					}
				}
			})
			.setCancelable(false)
			.show();
	}
}
