package com.telrevel.vikingwars.forkakao;

import android.app.Activity;
import android.content.Context;

/**
 * What the game activity asks of the store platform of a build. The hooks that a platform does
 * not need do nothing.
 */
public abstract class PlatformInterface {

	public interface OnGameExitCallback {
		void callback();
	}

	public abstract void onLoginFailed(Context _context);

	/** A null callback logs out, if asked, without leaving the game. */
	public abstract void onGameExit(Boolean isLogout, OnGameExitCallback onGameExitCallback);

	public abstract void billing(Context _context, BillingInfo _kBillingInfo);

	public abstract void openUpdateUri(Activity _kActivity, String _strPackageName);

	public abstract void openReviewUri(Activity _kActivity, String _strPackageName);

	public void onCreate() {
	}

	public void onDestroy() {
	}

	public void onResumeActivity(Context _context) {
	}

	public void onAppForeground() {
	}

	public void onGameStart() {
	}

	public void invokeCustomAction(int _iAction) {
	}

	public void invokeCustomAction(int _iAction, Object _kArgument) {
	}

	public void billingResult(Activity _kActivity, int _iPurchaseState, String _strReceipt) {
	}
}
