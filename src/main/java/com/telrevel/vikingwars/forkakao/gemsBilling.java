package com.telrevel.vikingwars.forkakao;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStore;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Google Play purchases. buy and gift start the store's purchase screen; a purchase that comes
 * back is handed to the game, which has the game server verify it and answers through
 * verifyPurchaseResult (verifyPurchaseResultGift for a gift). A verified purchase is consumed; an
 * unverified one stays in the store, and checkInventory hands it to the game again.
 */
public class gemsBilling {
	public static final int PURCHASE_STATE_VERIFIED = 0;
	private static final int REQUEST_PURCHASE = 10001;

	private Activity m_kActivity = null;

	public void init(Activity _kActivity) {
		m_kActivity = _kActivity;
	}

	public void uninit() {
		m_kActivity = null;
	}

	public void buy(String _strProductId) {
		m_kActivity.startActivityForResult(PlayStore.getBuyIntent(m_kActivity, _strProductId, ""), REQUEST_PURCHASE);
	}

	/** The receiver travels as the purchase's developer payload. */
	public void gift(String _strProductId, Integer _iReceiver) {
		m_kActivity.startActivityForResult(PlayStore.getBuyIntent(m_kActivity, _strProductId, String.valueOf(_iReceiver)), REQUEST_PURCHASE);
	}

	public void checkInventory() {
		for (String strPurchase : PlayStore.getPurchases()) {
			handOver(strPurchase);
		}
	}

	public void verifyPurchaseResult(Integer _iPurchaseState, String _strReceipt) {
		if (_iPurchaseState == PURCHASE_STATE_VERIFIED) {
			PlayStore.consume(_strReceipt);
		}
	}

	public void verifyPurchaseResultGift(Integer _iPurchaseState, String _strReceipt) {
		verifyPurchaseResult(_iPurchaseState, _strReceipt);
	}

	/** True when the result was that of the store's purchase screen. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			return false;
		}
		if (resultCode == Activity.RESULT_OK && data != null) {
			handOver(data.getStringExtra(PlayStore.EXTRA_PURCHASE_DATA));
		}
		return true;
	}

	private void handOver(final String _strReceipt) {
		((Cocos2dxActivity) m_kActivity).runOnGLThread(new Runnable() {
			public void run() {
				onPurchased(_strReceipt);
			}
		});
	}

	private native void onPurchased(String _strReceipt);
}
