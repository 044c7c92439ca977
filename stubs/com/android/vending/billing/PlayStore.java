/*
 * Stand-in for the Google Play store's in-app billing, which is not rebuilt here. Its purchase
 * screen (PurchaseActivity) returns cancelled unless a test's own call to setPaying(true) switched
 * it to pay. A paid purchase is held, as its purchase data, until it is consumed.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStore {
	public static final String EXTRA_PRODUCT_ID = "productId";
	public static final String EXTRA_PAYLOAD = "developerPayload";
	public static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

	private static final List<String> sHeld = new ArrayList<String>();
	private static boolean sPaying = false;

	/** Only a test's own call switches the purchase screen to pay. */
	public static void setPaying(boolean paying) {
		sPaying = paying;
	}

	public static Intent getBuyIntent(Context context, String productId, String developerPayload) {
		return new Intent(context, PurchaseActivity.class)
			.putExtra(EXTRA_PRODUCT_ID, productId)
			.putExtra(EXTRA_PAYLOAD, developerPayload);
	}

	/** The purchase data of a paid purchase, or null when it is not paid. */
	static String purchase(String productId, String developerPayload) throws JSONException {
		if (!sPaying) {
			return null;
		}
		String purchaseData = new JSONObject()
			.put("orderId", UUID.randomUUID().toString())
			.put("productId", productId)
			.put("purchaseToken", UUID.randomUUID().toString())
			.put("developerPayload", developerPayload)
			.toString();
		sHeld.add(purchaseData);
		return purchaseData;
	}

	/** The purchases not consumed yet. */
	public static List<String> getPurchases() {
		return new ArrayList<String>(sHeld);
	}

	public static boolean consume(String purchaseData) {
		return sHeld.remove(purchaseData);
	}
}
