/*
 * Stand-in for the Downjoy SDK's helpers: the login state and its toast.
 */
package com.downjoy.util;

import android.content.Context;
import android.widget.Toast;

import com.downjoy.Downjoy;

public class Util {
	/** True while a login succeeded with no logout since. */
	public static boolean isLogined(Context context) {
		return Downjoy.isLoginedNow();
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
