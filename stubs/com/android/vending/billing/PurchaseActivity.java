/*
 * Stand-in for the Google Play store's purchase screen: it answers at once, cancelled unless the
 * store was switched to pay by a test's own call.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String purchaseData = null;
		try {
			purchaseData = PlayStore.purchase(getIntent().getStringExtra(PlayStore.EXTRA_PRODUCT_ID),
					getIntent().getStringExtra(PlayStore.EXTRA_PAYLOAD));
		} catch (JSONException e) {
			purchaseData = null;
		}
		if (purchaseData == null) {
			setResult(RESULT_CANCELED);
		} else {
			setResult(RESULT_OK, new Intent().putExtra(PlayStore.EXTRA_PURCHASE_DATA, purchaseData));
		}
		finish();
	}
}
