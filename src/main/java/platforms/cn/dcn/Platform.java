/*
 * Adapts the Downjoy SDK to the game's PlatformInterface and holds the logged-in member id,
 * nickname and token that the splash activity sets. getInstance creates the object on first use
 * and registers it with gemsManager. The Downjoy object is created lazily by getDownjoy. Purchases
 * map a gid to a localized product name and open the SDK payment dialog; a successful order number
 * is handed to native code on the GL thread. Login failure and logout zero the stored token write
 * time, so the splash screen will not reuse the stored token.
 */
package platforms.cn.dcn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.downjoy.util.Util;
import com.telrevel.vikingwars.forkakao.BillingInfo;
import com.telrevel.vikingwars.forkakao.PlatformInterface;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

import platforms.ActivitySplashEntry;

public class Platform extends PlatformInterface {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static Platform ms_data = null;
	
	private static final String TAG = "cn_dcn";
	final String			merchantId			= "YOUR_MERCHANT_ID";
	final String			appId				= "YOUR_APP_ID";
	final String			serverSeqNum		= "1";
	final String			appKey				= "YOUR_APP_KEY";
	
	private String			m_strMemberId 		= null;
	private String			m_strToken 			= null;
	private String			m_strNickname 		= null;
	private Context 		m_kContext 			= null;
	private Downjoy 		m_kDownjoy 			= null;
	/**
	 * Order number of the most recent successful payment, read later by the GL-thread runnable.
	 */
	private String 			m_strLastReceipt 	= null;
	
	public static Platform getInstance() {
		if (ms_data == null) {
			ms_data = new Platform();
			
			gemsManager.getInstance().setPlatformInterface(ms_data);
		}
		return ms_data;
	}
	
	/**
	 * Each call records the given context, but the SDK object is created only once, with the first
	 * context and the constant credentials.
	 */
	public Downjoy getDownjoy(Context _context) {
		m_kContext = _context;
		
		if (m_kDownjoy == null) {
			m_kDownjoy = Downjoy.getInstance(_context, merchantId, appId, serverSeqNum, appKey);
		}
		return m_kDownjoy;
	}	
	
	public String getMemberId() {
		return m_strMemberId;
	}
	
	public String getNickname() {
		return m_strNickname;
	}
	
	public String getToken() {
		return m_strToken;
	}
	
	public void setMemberId(String _strMemberId) {
		m_strMemberId = _strMemberId;
	}
	
	public void setNickname(String _strNickname) {
		m_strNickname = _strNickname;
	}
	
	public void setToken(String _strToken) {
		m_strToken = _strToken;
	}
	
	/**
	 * Zeroing the write time makes the splash age check fail, and restarting the splash then
	 * forces a fresh login dialog.
	 */
	@Override
	public void onLoginFailed(final Context _context) {
		Log.d(TAG, "onLoginFailed()");
		
		SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
		pref.edit().putLong("dcn_token_write", 0).commit();
		
		_context.startActivity(new Intent(_context, ActivitySplashEntry.class));
	}
	
	/**
	 * Refuses to proceed unless the SDK reports a login. extInfo carries the gid as JSON, for
	 * example {"gid":3}. The product name follows the gid, with traditional characters only when
	 * the language is "TC". An unknown gid returns before any dialog opens.
	 */
	public void billing(Context _context, int _iGid, int _iMoney) {
		Log.d(TAG, "billing() " + _iGid + "/" + _iMoney);
		
		if (!Util.isLogined(_context)) {
			Util.showToast(_context, "please login");
			return;
		}
		
		float 	money      	= _iMoney;
		String 	productId  	= "dcn_" + _iGid;
		String 	productName	= null;
		String	extInfo		= "{\"gid\":" + _iGid + "}";
		String	strLang		= GemsConfig.getLocalLanguage(_context);
		
		switch ( _iGid ) {
			case 3:
				if (!strLang.equalsIgnoreCase("TC")) {
					productName	= "大钻石";
				} else {
					productName	= "大鑽石";
				}
			break;
			case 4:
				if (!strLang.equalsIgnoreCase("TC")) {
					productName	= "超大钻石";
				} else {
					productName	= "超大鑽石";
				}
			break;
			case 2:
				if (!strLang.equalsIgnoreCase("TC")) {
					productName	= "中钻石";
				} else {
					productName	= "中鑽石";
				}
			break;
			case 7:
				if (!strLang.equalsIgnoreCase("TC")) {
					productName	= "少量钻石";
				} else {
					productName	= "少量鑽石";
				}
			break;
			case 5:
				if (!strLang.equalsIgnoreCase("TC")) {
					productName	= "钻石山";
				} else {
					productName	= "鑽石山";
				}
			break;
			case 1:
				if (!strLang.equalsIgnoreCase("TC")) {
					productName	= "小钻石";
				} else {
					productName	= "小鑽石";
				}
			break;
			default:
				Log.d(TAG, "ExternalData:billing() invalid gid");
				return;
		}
		
		getDownjoy(_context).openPaymentDialog(_context, money, productName, extInfo, new CallbackListener() {

			@Override
			public void onPaymentSuccess(String orderNo) {
				m_strLastReceipt = orderNo;
				Log.d(TAG, "onPaymentSuccess");

				// 支付成功的业务处理
			    gems.getInstance().runOnGLThread(new Runnable() {
				    public void run() {
						setLastReceipt( m_strLastReceipt );
				    }
			    });
			}

			@Override
			public void onError(Error error) {
			}

			@Override
			public void onPaymentError(DownjoyError error, String orderNo) {
			}
		});
	}
	
	/**
	 * Without logout, the callback runs at once. With logout, the stored write time is zeroed
	 * first, and the callback runs after any of the three SDK logout outcomes.
	 */
	@Override
	public void onGameExit(Boolean isLogout, final OnGameExitCallback onGameExitCallback) {
		if (!isLogout) {
			if (onGameExitCallback != null) {
				onGameExitCallback.callback();
			}
		} else {
			// The current activity from gemsManager serves as the context for both the preferences
			// and the SDK.
			Context context = gemsManager.getInstance().getCurrentActivity();
			SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
			pref.edit().putLong("dcn_token_write", 0).commit();
			
			getDownjoy(context).logout(context, new CallbackListener() {
				/*********************************** Handle logout callbacks ***********************************/
				@Override
				public void onLogoutSuccess() {
					Log.d(TAG, "logout() logout ok");
					if (onGameExitCallback != null) {
						onGameExitCallback.callback();
					}
				}

				@Override
				public void onLogoutError(DownjoyError error) {
					int errorCode = error.getMErrorCode();
	    			String errorMsg = error.getMErrorMessage();
	    			Log.d(TAG, "logout() onLogoutError:" + errorCode + "|" + errorMsg);
	    			if (onGameExitCallback != null) {
	    				onGameExitCallback.callback();
	    			}
				}

				@Override
				public void onError(Error error) {
					Log.d(TAG, "logout() onError:" + error.getMessage());
					if (onGameExitCallback != null) {
						onGameExitCallback.callback();
					}
				}
			});
		}
	}
	
	@Override
	public void billing(Context _context, BillingInfo _kBillingInfo) {
		// Gifts are rejected here and never reach the payment dialog.
		if (_kBillingInfo.m_bIsGift) {
			Log.e(TAG, "billing gift.");
			return;
		}
		
		this.billing(_context, _kBillingInfo.m_iGid, _kBillingInfo.m_iMoney);
	}
	
	@Override
	public void openUpdateUri(Activity _kActivity, String _strPackageName) {
		// The update address is three config strings joined together and is opened with
		// ACTION_VIEW.
		String strUpdateUrl = GemsConfig.getString("url.base.notice") + GemsConfig.getString("url.update") + GemsConfig.getString("target");
		_kActivity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse(strUpdateUrl)));
	}
	
	@Override
	public void openReviewUri(Activity _kActivity, String _strPackageName){	}
	
	/**
	 * Implemented in the native library; receives the order number of a successful payment.
	 */
	private native void setLastReceipt(String _strReceipt);
}
