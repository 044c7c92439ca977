/*
 * Shows a splash screen, signs the player in through the Downjoy SDK and then opens the notice
 * window or the main game activity. On create it sets the app locale and starts a background fetch
 * of the server and notice versions, whose results go into gemsManager. Unless the manager asks to
 * resume the game, it waits DELAY_TIME and then offers the version update, reuses a saved login
 * under six days old, or opens the login dialog. A successful dialog login only sets flags, and
 * onResume moves on once both are set. The notice version check then picks the next screen.
 */
package platforms.cn.dcn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.DownjoyError;
import com.telrevel.vikingwars.cn.dcn.R;
import com.telrevel.vikingwars.forkakao.ActivityNotifyWindow;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySplashCN_dcn extends Activity {
	
	private final static String TAG = "cn_dcn";
	final String merchantId = "YOUR_MERCHANT_ID";
	final String appId = "YOUR_APP_ID";
	final String serverSeqNum = "1";
	final String appKey = "YOUR_APP_KEY";

	private Downjoy downjoy;

	private Context context;
	private static final int DELAY_TIME = 2000; // 스플레쉬 화면 시간 지연
	
	/**
	 * Set by a back press so that a later move to the next screen only finishes this activity and
	 * starts nothing.
	 */
	private boolean shutdownOnSplash = false;
	/**
	 * Created on the UI thread, so the delayed login check runs on the UI thread and can open
	 * dialogs.
	 */
	private Handler handler = new Handler();
	/**
	 * onResume moves on only when both flags are true: the dialog flag is set after
	 * openLoginDialog returns, and the success flag in the login callback.
	 */
	boolean m_bLoginDlgOpened = false;
	boolean m_bLoginSucceed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered first so the manager refers to this activity even on the early resume path.
		gemsManager.getInstance().setCurrentActivity(this);
		
		// Done before any layout is inflated, so the splash resources resolve in the chosen
		// language.
		_changeLangCode();
		
		String urlServerVersion 	= GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.version");
        // The request is not awaited; the delayed check below reads whatever version state the
        // manager holds when it runs.
        new HttpGetRequest().execute(urlServerVersion);
	
	       
		// REORDER_TO_FRONT brings an existing game activity instance forward instead of stacking a
		// new one, and the splash then closes.
		if (gemsManager.getInstance().resumeToGems()) {
			Intent intent = new Intent(this, gems.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
		} else {
			setSplashLayout();
			
			// Kept for the login dialog, which is opened later from the delayed runnable.
			context = this;
			
			downjoy = ExternalData.getInstance().getDownjoy(this);

			// 스플레쉬 화면에서 DELAY_TIME 간격으로 화면 없오준다. (시간지연 메소드)
			handler.postDelayed(new Runnable() {
				// 지정한 시간후에 다음 화면으로 이동한다.
				@Override
				public void run() {
					// An outdated client gets the version handling instead of a login.
					if (gemsManager.getInstance().needUpdate())
					{
						gemsManager.getInstance().invalidVersion();
					} else {
					   	SharedPreferences pref = getApplicationContext().getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE);
				    	String strMemberId = pref.getString("dcn_member_id", null);
				    	String strNickname = pref.getString("dcn_nickname", null);
				    	String strToken = pref.getString("dcn_token", null);
				    	// A missing write time defaults to 0, so the age is the full epoch time
				    	// and the saved login is treated as expired. Logout and login failure
				    	// store 0 for the same reason.
				    	long uiTokenWriteTime = pref.getLong("dcn_token_write", 0);
				    	// A member id and a token are both required; the nickname may be null.
				    	if (strMemberId != null && strToken != null) {
				    		Date tNow = new Date();
				    		// 6일
				    		if (tNow.getTime() - uiTokenWriteTime < 86400000L * 6L)
				    		{
					    		ExternalData.getInstance().setMemberId(strMemberId);
					    		ExternalData.getInstance().setNickname(strNickname);
					    		ExternalData.getInstance().setToken(strToken);
					    		_moveToNextActivity();
					    		// Returning here skips the login dialog.
					    		return;
				    		}
				    	}
				    	_doDcnLogin();
					}
				}
			}, DELAY_TIME);
		}
	}
	
	/**
	 * Opens the Downjoy login dialog. On success it saves the credentials with the current time
	 * and copies them into ExternalData, but does not navigate; onResume does that. On either
	 * error callback the splash finishes with no next screen.
	 */
	private void _doDcnLogin() {
		downjoy.openLoginDialog(context,new CallbackListener() {
			@Override
			public void onLoginSuccess(Bundle bundle) {
				String memberId = bundle.getString("dj_mid");
				String username = bundle.getString("dj_username");
				String nickname = bundle.getString("dj_nickname");
				String token = bundle.getString("dj_token");
				
			   	Date tNow = new Date();
		    	SharedPreferences pref = getApplicationContext().getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE);
		    	pref.edit().putString("dcn_member_id", memberId).commit();
		    	pref.edit().putString("dcn_nickname", nickname).commit();
		    	pref.edit().putString("dcn_token", token).commit();
		    	// The write time is what the six-day reuse check in onCreate measures against.
		    	pref.edit().putLong("dcn_token_write", tNow.getTime()).commit();
				
				Log.d(TAG, "onLoginSuccess:"
						+ "\nmid:" + memberId
						+ "\nusername:" + username
						+ "\nnickname:" + nickname);
				ExternalData.getInstance().setMemberId(memberId);
	    		ExternalData.getInstance().setNickname(nickname);
	    		ExternalData.getInstance().setToken(token);
	    		m_bLoginSucceed = true;
			}
			@Override
			public void onLoginError(DownjoyError error) {
				int errorCode = error.getMErrorCode();
				String errorMsg = error.getMErrorMessage();
				Log.d(TAG, "onLoginError:" + errorCode + "|" + errorMsg);
				finish();
			}
			@Override
			public void onError(Error error) {
				String errorMessage = error.getMessage();
				Log.d(TAG, "onError:" + errorMessage);
				finish();
			}
		});
		// Set after the call returns, so a success callback that fires first is still acted on
		// only at the next onResume.
		m_bLoginDlgOpened = true;
	}

	/**
	 * Also called from onResume when an update is required. Each view is null-checked, so a layout
	 * without one of them still loads.
	 */
	public void setSplashLayout() {
		setContentView(R.layout.activity_splash_vikingwars);
		
		TextView tvVersionName = (TextView)findViewById(R.id.versionName);
		if (tvVersionName != null) {
			tvVersionName.setText(GemsConfig.getString("version.name"));
		}
		
		TextView tvRevision = (TextView)findViewById(R.id.tvRevision);
		if (tvRevision != null) {
			tvRevision.setText(" (rev." + GemsConfig.getProperty("version.rev") + ")");
		}
		
		ImageView ivDeliberation = (ImageView)findViewById(R.id.deliberation);
		if (ivDeliberation != null) {
			ivDeliberation.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so returning to the splash with an outdated version sends the
		// player to the update address again.
		if (gemsManager.getInstance().needUpdate())
		{
			setSplashLayout();
			gemsManager.getInstance().openUpdateUri();			
		} else {
			if (m_bLoginDlgOpened && m_bLoginSucceed)
			{
				_moveToNextActivity();
			}
		}
		
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Any login callback that still arrives will not start another screen, because the move
		// methods check this flag.
		shutdownOnSplash = true;
		// The pending login decision must not open the login dialog on a closed splash.
		handler.removeCallbacksAndMessages(null);
		finish();
	}
	
	/**
	 * Example: with a current notice version of 3 and the notice already checked, a stored
	 * NoticeVersion of 2 opens the notice window, while 3 opens the game. A current version of 0,
	 * which is also the value when the fetch found no notice_version, goes straight to the game.
	 */
	private void _moveToNextActivity()
	{
		SharedPreferences pref = getApplicationContext().getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE);
		
		int noticeCurrentVersion = gemsManager.getInstance().getNoticeCurrentVersion();
		if (noticeCurrentVersion > 0)
		{
	   		// If the notice was never checked, the window is shown whatever version is stored.
	   		if (pref.getBoolean("_notice_checked", false)) {
	    		int noticeVersion = pref.getInt("NoticeVersion", 0);
	    		if (noticeVersion < noticeCurrentVersion)
	    			moveToNotifyWindowActivity();
	    		else
	        		moveToMainActivity();    			
	    	} else {
	    		moveToNotifyWindowActivity();
	    	}
		} else {
			moveToMainActivity(); 
		}
	}

	private void moveToMainActivity() {
		if (!shutdownOnSplash) {
			Intent intent = new Intent(this, gems.class);
			startActivity(intent);
		}
		// Finishes in both cases so the splash is not left in the back stack.
		finish();
	}

	private void moveToNotifyWindowActivity() {
		if (!shutdownOnSplash) {
			Intent intent = new Intent(this, ActivityNotifyWindow.class);
			startActivity(intent);
		}
		// Same rule as moveToMainActivity: finish always, start only if the splash was not closed
		// by the user.
		finish();
	}
	
	@SuppressLint("DefaultLocale")
	private void _changeLangCode() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences("com.telrevel.vikingwars.forkakao", MODE_PRIVATE);
		String strLangCode = pref.getString("lang_code", null);
		String strISOLangCode;
		
		if (strLangCode == null)
		{
			strISOLangCode = Locale.getDefault().getLanguage();
		} else {
			strISOLangCode = GemsConfig.getISOLangCodeFromLangCode(strLangCode);
		}
		if (!Locale.getDefault().getLanguage().equalsIgnoreCase(strISOLangCode))
		{
			strISOLangCode = strISOLangCode.toLowerCase();
			Locale kLocale = new Locale(strISOLangCode);
			Locale.setDefault(kLocale);
			Log.d("gems", "set default language : " + strISOLangCode);
			Configuration config = new Configuration();
			config.locale = kLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
    /**
     * Fetches the version JSON off the main thread. The whole body is copied into memory so that
     * parsing in onPostExecute does no network I/O. Any exception leaves content null, and the
     * manager is then left unchanged.
     */
    private class HttpGetRequest extends AsyncTask<String, Integer, Void> {
    	private static final String TAG = "cn_dcn";
    	private InputStream content;
    	@Override
    	protected Void doInBackground(String... params) {
    		String url = params[0];
    		try {
    			HttpClient httpclient = new DefaultHttpClient();
    			HttpResponse response = httpclient.execute(new HttpGet(url));
    			// The body is read here, off the main thread, and the connection is then released.
    			content = new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
    			httpclient.getConnectionManager().shutdown();
    		} catch (Exception e) {
    			Log.e(TAG, "Http exception.");
    		}
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    		super.onPostExecute(result);
    		if (content != null) {
    			BufferedReader r = new BufferedReader(new InputStreamReader(content));
    			StringBuilder respond = new StringBuilder();
    			String line;
    			try {
    				// Lines are joined without separators, which is harmless for JSON.
    				while((line = r.readLine()) != null) {
    					respond.append(line);
    				}
    				JSONObject json;
					try {
						json = new JSONObject(respond.toString());
						// optInt yields 0 when a key is missing or not numeric.
						int serverVersion = json.optInt("version");
						gemsManager.getInstance().setServerVersion(serverVersion);
						
						int noticeVersion = json.optInt("notice_version");
						gemsManager.getInstance().setNoticeCurrentVersion(noticeVersion);
						
					} catch (JSONException e) {
					}
    			} catch (IOException e) {
    			}
    		}
    	}
    }
}
