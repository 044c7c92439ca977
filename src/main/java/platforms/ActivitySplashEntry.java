/*
 * Shows a splash screen, fetches server and notice version numbers in the background, and either
 * reuses a stored Downjoy login or opens the Downjoy login dialog before handing off to the game
 * activity or the notice window. onCreate sets the locale, starts the HTTP request and shows the
 * splash layout. onResume then drives the flow: it opens the update page when an update is needed,
 * moves on after a successful login, and otherwise calls init, which schedules a layout switch and
 * the login decision. Login results go both to the package-named shared preferences and to the
 * Platform singleton. onPause cancels the delayed steps, and the next onResume posts them again
 * through init.
 */
package platforms;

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

import platforms.cn.dcn.Platform;

public class ActivitySplashEntry extends Activity {
	
	private static final String TAG = "cn_dcn";
	
	final String			merchantId			= "YOUR_MERCHANT_ID";
	final String			appId				= "YOUR_APP_ID";
	final String			serverSeqNum		= "1";
	final String			appKey				= "YOUR_APP_KEY";

	private Downjoy 		downjoy;
    private Context 		context;
    
	/**
	 * Set by a back press so that any later move to another activity only finishes this one and
	 * starts nothing.
	 */
	private boolean 		shutdownOnSplash 	= false;
	
	/**
	 * Both login flags must be true for onResume to move on, so a successful login takes effect on
	 * the resume that follows it, not inside the callback.
	 */
	boolean 				m_bLoginDlgOpened 	= false;
	boolean 				m_bLoginSucceed 	= false;
	
	/**
	 * The platform splash layout appears after DELAY_TIME1 (2000 ms), and the login decision runs
	 * after DELAY_TIME1 + DELAY_TIME2 = 4000 ms.
	 */
	private static final int DELAY_TIME1 = 2000;
	private static final int DELAY_TIME2 = 2000;
	
	/**
	 * There are two handlers so that onPause can clear each of the pending delayed steps.
	 */
	private Handler 		handlerDCNSplash 	= new Handler();
	private Handler 		handler 			= new Handler();

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		gemsManager.getInstance().setCurrentActivity(this);
		
		this._changeLangCode();
		
		// The response is applied on the main thread whenever it arrives, independent of the
		// splash delays.
		String urlServerVersion = GemsConfig.getProperty("url.base.notice") + GemsConfig.getProperty("url.version");
		new HttpGetRequest().execute(urlServerVersion);
		
		// REORDER_TO_FRONT brings an existing gems instance in the task to the front rather than
		// stacking a new one, and this splash then finishes.
		if ( gemsManager.getInstance().resumeToGems() ) {
			Intent intent = new Intent(this, gems.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			this.finish();
		} else {
			this.setSplashLayout();
		}
    }
    
    /**
     * Called from onResume on each resume that has not already completed a login.
     */
    public void init() {
		handlerDCNSplash.postDelayed(new Runnable() {
				
			@Override 
			public void run() {
				setContentView(R.layout.activity_splash_dcn);
			}
			
		}, DELAY_TIME1);
		
		// These fields must be set before _doDcnLogin runs; it is only reached from the delayed
		// runnable, which fires after these lines.
		context 		= this;
		downjoy 		= Platform.getInstance().getDownjoy(this);
		
		handler.postDelayed(new Runnable() {
				
			@Override 
			public void run() {
				if (gemsManager.getInstance().needUpdate()) {
					gemsManager.getInstance().openUpdateUri();
				} else {
					// Reads the values that onLoginSuccess writes to the package-named
					// preferences.
					SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
					String strMemberId 		= pref.getString("dcn_member_id", null);
					String strNickname 		= pref.getString("dcn_nickname", null);
					String strToken 		= pref.getString("dcn_token", null);
					// A missing write time defaults to 0, so the age check below fails.
					// onLoginFailed and logout write 0 here to force a new login.
					long uiTokenWriteTime 	= pref.getLong("dcn_token_write", 0);
					
					// Reuse a stored token if it is younger than six days
					if ( (strMemberId != null) && (strToken != null) ) {
						Date tNow 		= new Date();
						long uiTimeDiff = tNow.getTime() - uiTokenWriteTime;
						// 86400000 ms per day times 6 gives 518,400,000 ms, which fits in an int
						// before widening to long.
						long uiMaxDiff 	= 86400000 * 6;
						// Example: a token written five days ago gives a difference of 432,000,000
						// ms, which is below 518,400,000, so it is reused without showing the
						// dialog.
						if (uiTimeDiff < uiMaxDiff) {
							Platform.getInstance().setMemberId(strMemberId);
							Platform.getInstance().setNickname(strNickname);
							Platform.getInstance().setToken(strToken);
							_moveToNextActivity();
							return;
						}
					}
					
					// Reached when no member id or token is stored, or when the stored token is
					// too old.
					_doDcnLogin();
				}
			}
			
		}, DELAY_TIME1 + DELAY_TIME2);
	}
    
    /**
     * Opens the Downjoy login dialog. Success stores the login and sets the success flag; either
     * error callback finishes the splash without starting another activity.
     */
    private void _doDcnLogin() {
		downjoy.openLoginDialog(context, new CallbackListener() {

			@Override
			public void onLoginSuccess(Bundle bundle) {
				//获取当前登录用户的个人信息 
				String memberId = bundle.getString("dj_mid");
				String username = bundle.getString("dj_username");
				String nickname = bundle.getString("dj_nickname");
				String token 	= bundle.getString("dj_token"); // Token值后续使用，不可删除

				Date tNow = new Date();
				// The write time committed here is what init's age check measures against.
				SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
				pref.edit().putString("dcn_member_id", memberId).commit();
				pref.edit().putString("dcn_nickname", nickname).commit();
				pref.edit().putString("dcn_token", token).commit();
				pref.edit().putLong("dcn_token_write", tNow.getTime()).commit();
				
				Log.d(TAG, "onLoginSuccess:"
						+ "\n" + "mid:" + memberId 
						+ "\n" + "username:" + username 
						+ "\n" + "nickname:" + nickname);
				
				Platform.getInstance().setMemberId(memberId);
				Platform.getInstance().setNickname(nickname);
				Platform.getInstance().setToken(token);
				
				// Only marks success; the move to the next activity happens in onResume.
				m_bLoginSucceed = true;
			}

			@Override
			public void onLoginError(DownjoyError error) {
				int errorCode 		= error.getMErrorCode();
				String errorMsg 	= error.getMErrorMessage();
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
		
		// Set as soon as the dialog is opened, whatever its outcome.
		m_bLoginDlgOpened = true;
    }
    
    /**
     * The null checks let the layout omit any of these views without a crash.
     */
    public void setSplashLayout() {
    	setContentView(R.layout.activity_splash_vikingwars);
		TextView tvVersionName = (TextView) findViewById(R.id.versionName);
		if (tvVersionName != null) {
			tvVersionName.setText(GemsConfig.getString("version.name"));
		}
		
		TextView tvRevision = (TextView) findViewById(R.id.tvRevision);
		if (tvRevision != null) {
			tvRevision.setText(" (rev." + GemsConfig.getProperty("version.rev") + ")");
		}
		
		ImageView ivDeliberation = (ImageView) findViewById(R.id.deliberation);
		if (ivDeliberation != null) {
			ivDeliberation.setVisibility(View.GONE);
		}
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The update check comes first on each resume, ahead of any login handling.
		if (gemsManager.getInstance().needUpdate()) {
			setContentView(R.layout.activity_splash_dcn);
			gemsManager.getInstance().openUpdateUri();
		} else {
			if ( m_bLoginDlgOpened && m_bLoginSucceed ) {
				_moveToNextActivity();
			} else {
				this.init();
			}
		}
	}

	@Override
	protected void onPause() {
		// Without this, the delayed runnables would fire while the activity is paused; init posts
		// them again on resume.
		handlerDCNSplash.removeCallbacksAndMessages(null);
		handler.removeCallbacksAndMessages(null);
		
		super.onPause();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed may already finish the activity; the flag also stops a pending move
		// from starting the next activity.
		shutdownOnSplash = true;
		finish();
	}
	
	/**
	 * The notice window is shown when the server's notice version is positive and the user either
	 * never checked a notice or last saw a lower version. Example: with current version 3, a
	 * stored version of 2 opens the notice window, and a stored version of 3 opens the main
	 * activity.
	 */
	private void _moveToNextActivity() {
		SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
		int noticeCurrentVersion = gemsManager.getInstance().getNoticeCurrentVersion();
		if (noticeCurrentVersion > 0) {
			if (pref.getBoolean("_notice_checked", false)) {
				int noticeVersion = pref.getInt("NoticeVersion", 0);
				if (noticeVersion < noticeCurrentVersion) {
					moveToNotifyWindowActivity();
				} else {
					moveToMainActivity();
				}
			} else {
				moveToNotifyWindowActivity();
			}
		} else {
			moveToMainActivity();
		}
	}
	
	private void moveToMainActivity() {
		if (false == shutdownOnSplash) {
			startActivity(new Intent(this, gems.class));
		}
		finish();
	}
	
	private void moveToNotifyWindowActivity() {
		if (false == shutdownOnSplash) {
			startActivity(new Intent(this, ActivityNotifyWindow.class));
		}
		finish();
	}
	
	/**
	 * Runs in onCreate before any setContentView, so layouts load with the chosen locale. With no
	 * stored code, the system language is used, which equals the default, so nothing changes.
	 */
	@SuppressLint("DefaultLocale")
	private void _changeLangCode() {
		// lang_code is read from the file that GemsConfig.setLocalLanguage writes: getPackageName().
		SharedPreferences pref = getApplicationContext().getSharedPreferences(getPackageName(), MODE_PRIVATE);
		String strLangCode = pref.getString("lang_code", null);
		String strISOLangCode;
		if (strLangCode == null) {
			strISOLangCode = Locale.getDefault().getLanguage();
		} else {
			strISOLangCode = GemsConfig.getISOLangCodeFromLangCode(strLangCode);
		}
		if (false == Locale.getDefault().getLanguage().equalsIgnoreCase(strISOLangCode)) {
			strISOLangCode = strISOLangCode.toLowerCase();
			Locale kLocale = new Locale(strISOLangCode);
			Locale.setDefault(kLocale);
			Log.d("gems", "set default language : " + strISOLangCode);
			
			Configuration config = new Configuration();
			config.locale = kLocale;
			// The base context's resources are updated so that this activity's string and layout
			// lookups use the new locale.
			this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
		}
	}
	
	/**
	 * Performs a single GET off the main thread and hands the parsed version numbers to
	 * gemsManager on the main thread.
	 */
	private class HttpGetRequest extends AsyncTask<String, Integer, Void> {
		
		private static final String TAG = "cn_dcn";
		private InputStream 		content;

		@Override
		protected Void doInBackground(String... params) {
			// Only the first URL passed to execute is used.
			String url = params[0];
			try {
				HttpClient httpclient 	= new DefaultHttpClient();
				HttpResponse response 	= httpclient.execute(new HttpGet(url));
				// On any exception content stays null, so onPostExecute changes nothing. The body
				// is read here, off the main thread, and the connection is then released.
				content 				= new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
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
				// Lines are joined without separators, which does not affect parsing a JSON body.
				BufferedReader r = new BufferedReader(new InputStreamReader(content));
	            StringBuilder respond 	= new StringBuilder();
	            String line;
	            try {
					while ((line = r.readLine()) != null) {
					    respond.append(line);
					}
					JSONObject json = new JSONObject(respond.toString());
					// optInt yields 0 for a missing or non-numeric key. A notice version of 0
					// makes _moveToNextActivity go straight to the main activity.
					int serverVersion = json.optInt("version");
					gemsManager.getInstance().setServerVersion(serverVersion);
					int noticeVersion = json.optInt("notice_version");
					gemsManager.getInstance().setNoticeCurrentVersion(noticeVersion);
				} catch (IOException e) {
					// unreadable response: keep the current versions
				} catch (JSONException e) {
					// malformed response: keep the current versions
				}
	       	}
		}
	}
}
