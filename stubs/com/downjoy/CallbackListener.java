/*
 * Stand-in for the Downjoy SDK's callback: each call site overrides the answers it expects.
 */
package com.downjoy;

import android.os.Bundle;

public abstract class CallbackListener {
	public void onLoginSuccess(Bundle bundle) {
	}

	public void onLoginError(DownjoyError error) {
	}

	public void onPaymentSuccess(String orderNo) {
	}

	public void onPaymentError(DownjoyError error, String orderNo) {
	}

	public void onLogoutSuccess() {
	}

	public void onLogoutError(DownjoyError error) {
	}

	public void onError(Error error) {
	}
}
