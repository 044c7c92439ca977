/*
 * Static entry points for native code. The getters return the login values held by the Platform
 * singleton, which stay null until the splash screen sets them. The action methods send a message
 * with a gems message code to the gems JNI handler, and billing also attaches a BillingInfo built
 * from the gid and charge.
 */
package platforms.cn.dcn;

import android.os.Message;
import android.util.Log;

import com.telrevel.vikingwars.forkakao.BillingInfo;
import com.telrevel.vikingwars.forkakao.gems;

public class gems_jni_cn_dcn {

	private static final String TAG = "cn_dcn";
	
	public static String getMemberId() {
		return Platform.getInstance().getMemberId();
	}
	
	public static String getNickname() {
		return Platform.getInstance().getNickname();
	}
	
	public static String getToken() {
		return Platform.getInstance().getToken();
	}
	
	public static void onLoginFailed() {
		Log.d(TAG, "gems_jni_cn_dcn::onLoginFailed()");

		// Each method posts a message to the gems JNI handler rather than acting directly.
		Message msg = new Message();
		msg.what = gems.JNI_LOGIN_FAILED_CN;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void logout() {
		Log.d(TAG, "gems_jni_cn_dcn::logout()");

		Message msg = new Message();
		msg.what = gems.JNI_LOGOUT_CN;
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
	
	public static void inAppBilling(int _iGid, int _iCharge) {
		Log.d(TAG, "gems_jni_cn_dcn::inAppBilling() " + _iGid);
		
		Message msg = new Message();	
		msg.what = gems.JNI_BILLING_PLATFORM;
		// The gid and charge travel in msg.obj for the handler to read.
		msg.obj = new BillingInfo(_iGid, _iCharge);
		
		gems.getInstance().getJniHandler().sendMessage(msg);
	}
}
