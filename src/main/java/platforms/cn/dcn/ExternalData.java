/*
 * Holds the Downjoy session for the game as a singleton that registers itself with gemsManager
 * when first created. The splash screen fills in the member id, nickname and token. Login failure
 * and logout zero the saved token time so that the next splash start opens the login dialog.
 * Billing maps a gem id to a localized product name, opens the Downjoy payment dialog and passes
 * the order number of a successful payment to native code on the GL thread.
 */
package platforms.cn.dcn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.downjoy.util.Util;
import com.telrevel.vikingwars.forkakao.IExternalData;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

public class ExternalData implements IExternalData {
	private final static String TAG = "cn_dcn";
	
    // 向当乐注册，申请到以下信息
    final String merchantId = "YOUR_MERCHANT_ID";
    final String appId = "YOUR_APP_ID";
    final String serverSeqNum = "1";
	final String appKey = "YOUR_APP_KEY";
	
	private String m_strMemberId = null;
	private String m_strToken = null;
	private String m_strNickname = null;
	/**
	 * Created on the first getInstance call.
	 */
	private static ExternalData ms_data = null;
	/**
	 * Replaced on every getDownjoy call with the caller's context.
	 */
	private Context m_kContext = null;
	private Downjoy m_kDownjoy = null;
	/**
	 * Order number of the most recent successful payment; it is read on the GL thread.
	 */
	private String m_strLastReceipt = null;
	
	public ExternalData() {
	}
    
	/**
	 * Registration happens only when the instance is created, so gemsManager and all callers share
	 * this one object.
	 */
	public static ExternalData getInstance() {
		if (ms_data == null) {
			ms_data = new ExternalData();
			gemsManager.getInstance().setExternalData(ms_data);
		}
    	return ms_data;
    }

	/**
	 * The SDK instance is built once with the first context passed in; later calls only update
	 * m_kContext and return the cached instance.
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
	
	@Override
	public void onLoginFailed(Context _context) {
		Log.d(TAG, "onLoginFailed()");
		SharedPreferences pref = _context.getSharedPreferences("com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
    	// A zero write time makes the splash's six-day check fail, so the restarted splash asks
    	// for a fresh login.
    	pref.edit().putLong("dcn_token_write", 0).commit();		
		_context.startActivity(new Intent(_context, ActivitySplashCN_dcn.class));
	}
	
	@Override
	public void logout(final Context _context) {
		Log.d(TAG, "logout()");
		SharedPreferences pref = _context.getSharedPreferences("com.telrevel.vikingwars.forkakao", Context.MODE_PRIVATE);
    	// The saved login is invalidated before the SDK logout runs; the logout callbacks only
    	// log.
    	pref.edit().putLong("dcn_token_write", 0).commit();		
		Downjoy downjoy = getDownjoy(_context);
		downjoy.logout(_context, new CallbackListener() {
			@Override
			public void onLogoutSuccess() {
				Log.d(TAG, "logout() logout ok");
			}	
			@Override
			public void onLogoutError(DownjoyError error) {
				int errorCode = error.getMErrorCode();
				String errorMsg = error.getMErrorMessage();
				Log.d(TAG, "logout() onLogoutError:" + errorCode + "|" + errorMsg);
			}
			@Override
			public void onError(Error error) {
				String errorMessage = error.getMessage();
				Log.d(TAG, "logout() onError:" + errorMessage);
			}
		});
	}

	@Override
	public void billing(final Context _context, int _iGid, int _iMoney) {
		Log.d(TAG, "billing() " + _iGid + "/" + _iMoney);
		
		boolean loginStatus = Util.isLogined(_context);
		// If not logged in, the player sees a toast and no payment dialog opens.
		if (!loginStatus) {
			Util.showToast(_context, "please login");
		}
		else {
			// The integer amount becomes a float for the SDK (6 becomes 6.0f), and the remark
			// carries the gem id as JSON, for example {"gid":3} for gem id 3.
			float f_money = _iMoney;
			String s_charge_code	= "dcn_" + _iGid;
			// 비고 (추가적인 정보)
			String s_remark		= "{\"gid\":" + _iGid + "}";

			String strProductName;
			String strLang = GemsConfig.getLocalLanguage(_context);
			// Gem ids 1 to 5 each have a name; the TC language gets the traditional-character form
			// and every other language the simplified one.
			switch(_iGid) {
			case 1:
				if (!strLang.equalsIgnoreCase("TC"))
					strProductName = "小钻石";
				else
					strProductName = "小鑽石";
				break;
			case 2:
				if (!strLang.equalsIgnoreCase("TC"))
					strProductName = "中钻石";
				else
					strProductName = "中鑽石";
				break;
			case 3:
				if (!strLang.equalsIgnoreCase("TC"))
					strProductName = "大钻石";
				else
					strProductName = "大鑽石";
				break;
			case 4:
				if (!strLang.equalsIgnoreCase("TC"))
					strProductName = "超大钻石";
				else
					strProductName = "超大鑽石";
				break;
			case 5:
				if (!strLang.equalsIgnoreCase("TC"))
					strProductName = "钻石山";
				else
					strProductName = "鑽石山";
				break;
			// Any other id logs and returns before the payment dialog opens.
			default:
				Log.d(TAG, "ExternalData:billing() invalid gid");
				return;
			}

			Downjoy downjoy = getDownjoy(_context);
			downjoy.openPaymentDialog(_context, f_money, strProductName, s_remark, new CallbackListener() {
				@Override
				public void onPaymentSuccess(String orderNo) {
					// The order number is stored first and then handed to native code inside a
					// runnable on the GL thread.
					m_strLastReceipt = orderNo;
					Log.d(TAG, "onPaymentSuccess");
					gems.getInstance().runOnGLThread(new Runnable() {
						@Override
						public void run() {
							setLastReceipt(m_strLastReceipt);		
						}
					});
				}
	
				// Payment failures and errors are not reported; no receipt is set.
				@Override
				public void onPaymentError(DownjoyError error, String orderNo) {
				}
				
				@Override
				public void onError(Error error) {
				}	
			});
		}
	}
	
	// 결제 영수증을 네이티브 코드로 전달한다.
	native private void setLastReceipt(String _strLastReceipt);

	/**
	 * Has no effect on this platform.
	 */
	@Override
	public void invokeCustomAction(int iValue) {
	}
}
