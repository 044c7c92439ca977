/*
 * Hosts the native game and turns requests from native code into Android actions. Native code
 * posts a Message to the handler from getJniHandler(), with a code in msg.what and a payload in
 * msg.obj. The handler runs that code on the main thread, calling the billing helper, the
 * gemsKakao helper, the push service, a web view or the platform interface. onCreate sets up
 * audio, the helpers, the wake lock and a 50 ms audio update loop. onResume takes the wake lock
 * again and reads parameters from the launching intent, and onGemsDestroy tears all of this down.
 * The static m_kGems is set in onCreate and cleared in onGemsDestroy, so getInstance() only
 * returns an activity between those two calls.
 */
package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;

import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.utils.GemsConfig;
import com.telrevel.vikingwars.utils.GemsResource;
import com.telrevel.vikingwars.utils.GemsWebView;

import java.util.HashMap;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class gems extends Cocos2dxActivity {
	final static String TAG = "gems";
	
	/**
	 * Each code below is a msg.what value that a case in m_jniHandler switches on, so every value
	 * must stay unique across all the groups. The value 103 here is a message code and is separate
	 * from the action number 103 passed to invokeCustomAction.
	 */
	public static final int JNI_BILLING_BUY = 11;
	public static final int JNI_BILLING_VERIFY_PURCHASE_RESULT = 12;
	public static final int JNI_BILLING_CHECK_INVENTORY = 13;
	public static final int JNI_BILLING_GIFT = 14;
	public static final int JNI_BILLING_VERIFY_PURCHASE_RESULT_GIFT = 15;
	public static final int JNI_BILLING_PLATFORM = 24;
	public static final int JNI_BILLING_PLATFORM_CHECK_RECEIPT_RESULT = 25;
	
	public static final int JNI_KAKAO_LOGOUT = 1;
	public static final int JNI_KAKAO_UNREGISTER = 2;
	public static final int JNI_KAKAO_ON_SUCCESS_INVITE = 3;
	public static final int JNI_KAKAO_ON_SUCCESS_GIVE_GEM = 4;
	public static final int JNI_KAKAO_REFRESH_FRIENDS = 5;
	public static final int JNI_KAKAO_GET_FRIENDS = 6;
	public static final int JNI_KAKAO_SEND_MESSAGE = 7;

	public static final int JNI_GCM_REGISTER = 21;
	public static final int JNI_GCM_UNREGISTER = 22;
	public static final int JNI_GCM_SET_SESSION_ID = 23;
		
	public static final int JNI_CLICK_HELP_MSG = 31;
	public static final int JNI_CLICK_OFFICIAL_PAGE = 32;
	public static final int JNI_CLICK_SEND_MAIL = 33;
	public static final int JNI_CLICK_NOTICE = 34;
	
	public static final int JNI_WAKE_LOCK_ON = 101;
	public static final int JNI_WAKE_LOCK_OFF = 102;
	
	public static final int JNI_MOVE_TO_REVIEW_PAGE = 103;
	public static final int JNI_MOVE_TO_EVENT_PAGE = 201;
	public static final int JNI_MOVE_TO_EVENT_WINNER_PAGE = 202;
	public static final int JNI_OPEN_WEB_ON_WEBVIEW = 203;
	public static final int JNI_OPEN_WEB_ON_BROWSER = 204;
	
	public static final int JNI_INVOKE_CUSTOM_ACTION = 300;
	public static final int JNI_LOGOUT_CN = 302;
	public static final int JNI_LOGIN_FAILED_CN = 303;

	public static final int JNI_CN_QH360_QUIT_DIALOG = 401;
	public static final int JNI_CN_QH360_SESSION_REFRESH = 402;
	
	public static final int JNI_CN_ND_ENTER_PLATFORM = 411;
	public static final int JNI_CN_ND_ENTER_APP_BBS = 412;
	public static final int JNI_CN_ND_FINALIZE_PAYMENT_CALLBACK = 413;
	
	public static final int JNI_CN_UC_USER_CENTER = 421;
	
	public static final int JNI_APP_OPEN_UPDATE_URI = 100;
	
	public static final int JNI_ON_GAME_EXIT = 999;
	public static final int JNI_ON_GAME_START = 900;

	
	static {
		// Runs once when the class is initialized, before any native method such as
		// refreshUserData or exitGame can be called. The two audio libraries load ahead of the
		// game library, and that order is kept.
		System.loadLibrary("fmodex");
		System.loadLibrary("fmodevent");
		System.loadLibrary("game");		
	}
	
	private gemsBilling m_billing = null;
	private gemsKakao m_kakao = null;
	/**
	 * Created in onCreate and set to null by onGemsDestroy, so getJniHandler() returns null before
	 * setup and after teardown.
	 */
	private Handler m_jniHandler = null;
	private GCMIntentService m_kGcmService = null;
	/**
	 * Lazily created by turnOnWakeLock and not reference counted. One release frees it however
	 * many times onResume has acquired it.
	 */
	private PowerManager.WakeLock m_wakeLock = null;
	private Handler  m_UpdateHandler = null;

	private boolean m_Background = false;
	/**
	 * Starts true and is cleared by onStop only when no process of this package is foreground.
	 * onResume then fires onAppForeground once, on the next return.
	 */
	private boolean isAppForeground = true;
	
	/**
	 * Written by the push cases in the handler before each service request, and read back through
	 * getSessionID().
	 */
	private String   m_strSessionID = null;
	
	/**
	 * Set in onCreate and nulled in onGemsDestroy. Callers of getInstance() must handle null
	 * outside that window.
	 */
	private static gems m_kGems = null;
	public static gems getInstance() {
		return m_kGems;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The screen is left on only while the game shows; onResume takes the lock again.
		if(m_wakeLock != null)
			m_wakeLock.release();

		// The check is per process, not per activity. If another activity of this package is still
		// in front, the flag stays true and onResume will not fire onAppForeground.
		if(!isAppOnForeground()) {
			isAppForeground = false;
		}
		
		gemsManager.getInstance().onGemsStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes onGemsResume, which runs from the following onResume,
		// read the new intent's query parameters instead of the old ones.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lock is only reacquired while it exists. After JNI_WAKE_LOCK_OFF nulls it, resuming
		// keeps the screen lock off until JNI_WAKE_LOCK_ON creates a new one.
		if(m_wakeLock != null)
			m_wakeLock.acquire();

		PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
		if(kPlatformInterface != null) {
			kPlatformInterface.onResumeActivity(getApplicationContext());
		}
		onGemsResume();
		gemsManager.getInstance().setCurrentActivity(m_kGems);
		if(!isAppForeground)
		{
			isAppForeground = true;
			Log.d(TAG, "onAppForeground()");
			runOnUiThread(new Runnable() {
				public void run() {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.onAppForeground();
					}
				}
			});
		}
	}
	
	public void onGemsResume() {
		// Inventory is checked again on every resume, not only when native code asks for it
		// through JNI_BILLING_CHECK_INVENTORY.
		if(m_billing != null)
			m_billing.checkInventory();
		
		if(getIntent() != null) {
			Uri uri = getIntent().getData();
			if (uri != null) {
				String refresh = uri.getQueryParameter("refresh");
				String strFriendKakaoID = uri.getQueryParameter("friend_kakao_id");
				String strKakaoMsg = uri.getQueryParameter("kakao_msg");
				
				// Both parameters must be longer than one character. For example,
				// friend_kakao_id=7 has length 1, so no dialog is shown.
				if(strFriendKakaoID != null && strKakaoMsg != null && 1 < strFriendKakaoID.length() && 1 < strKakaoMsg.length()) {
					// getQueryParameter has already decoded the message.
					if(strKakaoMsg != null) {
						String strMyName = KakaoData.getInstance().getNickname();
						// Fills in the player's own nickname. For example, with nickname Player1,
						// "{name} sent you gems" becomes "Player1 sent you gems".
						strKakaoMsg = strKakaoMsg.replace("{name}", strMyName);
						if(m_kakao != null) {
							final String strReceiverID = strFriendKakaoID;
							final String strMessage = strKakaoMsg;
							AlertDialog.Builder bld = new AlertDialog.Builder(this);
							bld.setMessage(strMessage);
							bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// m_kakao is checked again at click time because onGemsDestroy
									// may null it while the dialog is still open.
									if(m_kakao != null)
										m_kakao.sendMessage(strReceiverID, strMessage);
								}
							});
							bld.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
							bld.create().show();
						}
					}
				}
				
				// The comparison ignores case, so both refresh=TRUE and refresh=true trigger it.
				// refreshUserData is native, so it is queued on the GL thread rather than called
				// on the UI thread.
				if (refresh != null && refresh.equalsIgnoreCase("true")) {
					Log.d(TAG, "refresh == true");
					runOnGLThread(new Runnable() {
						public void run() {
							Log.d(TAG, "refreshUserData");
							refreshUserData();
						}
					});
				}
			}
			// Clearing the data means a later resume with the same intent finds no parameters, so
			// the dialog and the refresh do not replay.
			getIntent().setData(Uri.EMPTY);
		}
		// This is a second, independent refresh trigger. If the intent also asked for a refresh,
		// refreshUserData is queued twice in one resume.
		if(gemsManager.getInstance().isNeedRefresh()) {
			Log.d(TAG, "refresh");
			runOnGLThread(new Runnable() {
				public void run() {
					Log.d(TAG, "refreshUserData");
					refreshUserData();
				}
			});
		}
	}
	
	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        String strSoundVersion = GemsConfig.getProperty("version.sound");
        
        // The out-of-memory text is looked up by resource name at run time, and it is read before
        // the copy so the dialog can use it.
        final String strErrorMsg = 
    			getString(getResources().getIdentifier("out_of_memory", "string", getPackageName()));
        
        // The dialog does not block, so onCreate carries on and FModAudioPlayer.onCreate still
        // runs. Only the button press kills the process.
        if(!FModAudioPlayer.sharedPlayer().copyResource(getFilesDir().getAbsolutePath(), strSoundVersion)) {
        	AlertDialog.Builder bld = new AlertDialog.Builder(this);
        	bld.setMessage(strErrorMsg);
        	bld.setNeutralButton("OK", new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int arg1) {
        		    dialog.dismiss();
        		    android.os.Process.killProcess(android.os.Process.myPid());
        		}
        	});
        	Log.d(TAG, "Showing alert dialog: Hello World");
        	bld.create().show();
        }
        FModAudioPlayer.sharedPlayer().onCreate(getFilesDir().getAbsolutePath());
        
		String strLangCode = getResources().getConfiguration().locale.getLanguage();
		Log.d(TAG, "gems::onCreate() - System Locale : "+strLangCode);
		
		gemsManager.getInstance().setCurrentActivity(this);
		m_kGems = this;
		
		// The gemsKakao helper exists only when the property is exactly "true". Otherwise every
		// handler case that uses m_kakao does nothing.
		if(GemsConfig.getProperty("useKakao").equals("true")) {
			m_kakao = new gemsKakao();
			m_kakao.init(getApplicationContext(), this);
		}
		
		// 어플리케이션 캐시 정리
		clearApplicationCache(null);
		
		// Built on the main thread, so handleMessage runs there no matter which thread posts. Each
		// case casts msg.obj to the payload type its code expects.
		m_jniHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Codes without a case, such as JNI_KAKAO_GET_FRIENDS, fall through the switch and
				// are ignored.
				switch(msg.what) {
				case JNI_KAKAO_UNREGISTER:
					if(m_kakao != null) {
						m_kakao.unregister();
					}
					break;
					
				// These three codes share one path. msg.obj must be a Pair of receiver id and
				// message text.
				case JNI_KAKAO_SEND_MESSAGE:
				case JNI_KAKAO_ON_SUCCESS_GIVE_GEM:
				case JNI_KAKAO_ON_SUCCESS_INVITE:
					if(m_kakao != null) {
						m_kakao.sendMessage(((Pair<String, String>) msg.obj).first, ((Pair<String, String>) msg.obj).second);
					}				
					break;
					
				case JNI_KAKAO_REFRESH_FRIENDS:
					if(m_kakao != null) {
						m_kakao.refreshFriends();
					}
					break;
					
				case JNI_KAKAO_LOGOUT:
					if(m_kakao != null) {
						m_kakao.logout();
					}
					break;
					
				case JNI_ON_GAME_EXIT:
				{
					// msg.obj must be a Boolean logout flag. A platform interface may delay
					// teardown until its callback runs; without one, teardown and exit happen at
					// once. In both paths, onGemsDestroy runs before exitGame.
					Boolean isLogout = (Boolean)msg.obj;
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.onGameExit(isLogout, new PlatformInterface.OnGameExitCallback() {
							@Override
							public void callback() {
								onGemsDestroy();
								gems.exitGame();
							}
						});
					} else {
						onGemsDestroy();
						gems.exitGame();
					}
					break;
				}
				
				case JNI_ON_GAME_START:
				{
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.onGameStart();
					}
					break;
				}
					
				case JNI_BILLING_BUY:
					if(m_billing != null) {
						m_billing.buy((String)msg.obj);
					}
					break;
					
				case JNI_BILLING_GIFT:
					if(m_billing != null) {
						// msg.obj must be a Pair of String and Integer, handed to gift as its two
						// arguments.
						m_billing.gift(((Pair<String, Integer>)msg.obj).first, ((Pair<String, Integer>) msg.obj).second);
					}
					break;
					
				case JNI_BILLING_CHECK_INVENTORY:
					if(m_billing != null) {
						m_billing.checkInventory();
					}
					break;
					
				case JNI_BILLING_VERIFY_PURCHASE_RESULT:
					if(m_billing != null) {
						// msg.obj must be a Pair whose first value is the purchase state and whose
						// second is a String.
						Integer purchaseState = ((Pair<Integer, String>)msg.obj).first;
						m_billing.verifyPurchaseResult(purchaseState, ((Pair<Integer, String>)msg.obj).second);
					}
					break;
					
				case JNI_BILLING_VERIFY_PURCHASE_RESULT_GIFT:
					if(m_billing != null) {
						Integer purchaseState = ((Pair<Integer, String>)msg.obj).first;
						m_billing.verifyPurchaseResultGift(purchaseState, ((Pair<Integer, String>)msg.obj).second);
					}
					break;
					
				case JNI_GCM_REGISTER:
					// m_kGcmService exists only when useGooglePlay is set. Without it, the session
					// id in msg.obj is not stored either.
					if(m_kGcmService != null) {
						setSessionID((String)msg.obj);
						m_kGcmService.RequestRegister(getApplicationContext());
					}
					break;
					
				case JNI_GCM_UNREGISTER:
					if(m_kGcmService != null) {
						setSessionID((String)msg.obj);
						m_kGcmService.RequestUnRegister(getApplicationContext());
					}
					break;
					
				case JNI_GCM_SET_SESSION_ID:
					if(m_kGcmService != null) {
						setSessionID((String)msg.obj);
						m_kGcmService.GCMDefaultSetting(getApplicationContext());
					}
					break;
					
				case JNI_CLICK_HELP_MSG : {
					// The URL is the notice base, then the help path, then the local language
					// code, joined with no separator added.
					String urlHelp = GemsConfig.getProperty("url.base.notice") 
							+ GemsConfig.getProperty("url.help")
							+ GemsConfig.getLocalLanguage(m_kGems);
					
					new GemsWebView(m_kGems, urlHelp, GemsResource.getStringId(m_kGems, "title_help")).show();
					break;
				}
					
				case JNI_CLICK_SEND_MAIL : {
					// Routing depends on the target. "cn.nd" uses custom action 103. Any other
					// target matching ^cn\. (for example "cn.uc") opens the support web view.
					// Every other target opens a mail composer.
					if(GemsConfig.getString("target").equals("cn.nd")) {
						PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
						if(kPlatformInterface != null) {
							kPlatformInterface.invokeCustomAction(103);
						}
					} else if(GemsConfig.getString("target").matches("^cn\\..*")) {
						String urlSupport = GemsConfig.getProperty("url.base.notice") + 
								GemsConfig.getProperty("url.support") +
								GemsConfig.getLocalLanguage(m_kGems);
						
						new GemsWebView(m_kGems, urlSupport, GemsResource.getStringId(m_kGems, "title_support")).show();
					} else {
						Uri uri = Uri.parse("mailto:support@company.example");            
					    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					    // The mail body carries the user id from KakaoData, so a support request
					    // identifies the account.
					    it.putExtra(Intent.EXTRA_TEXT, "KaKao ID : " + KakaoData.getInstance().getUserId());
					    startActivity(it);
					}
					
					break;
				}
				
				case JNI_CLICK_OFFICIAL_PAGE : {
					// The three named cn targets all invoke custom action 101. Every other target
					// opens the official page in a web view that shows its progress.
					if(GemsConfig.getString("target").equals("cn.qh360")) {
						 PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
						 if(kPlatformInterface != null) {
							kPlatformInterface.invokeCustomAction(101);
						 }
					} else if(GemsConfig.getString("target").equals("cn.nd")) {
						PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
						if(kPlatformInterface != null) {
							kPlatformInterface.invokeCustomAction(101);
						}
					} else if(GemsConfig.getString("target").equals("cn.uc")) {
						PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
						if(kPlatformInterface != null) {
							kPlatformInterface.invokeCustomAction(101);
						}
					} else {
						String urlOfficialPage = GemsConfig.getProperty("url.officialPage");
						new GemsWebView(m_kGems, urlOfficialPage).setProgress(true).show();
					}
			    	break;
				}
				
				case JNI_CLICK_NOTICE : {
					String urlNotice = GemsConfig.getProperty("url.base.notice") 
							+ GemsConfig.getProperty("url.notice")
							+ GemsConfig.getLocalLanguage(m_kGems);
					
					new GemsWebView(m_kGems, urlNotice, GemsResource.getStringId(m_kGems, "title_notice")).show();
			    	break;
				}
				
				case JNI_APP_OPEN_UPDATE_URI :
				{
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.openUpdateUri(m_kGems, gemsManager.getInstance().getPackageName());
					}
					break;
				}
				
				case JNI_MOVE_TO_EVENT_PAGE :
				{
					// msg.obj must be the full URL as a String. Nothing is added to it, unlike the
					// help and notice pages.
					String urlEventPage = (String)msg.obj;
					new GemsWebView(m_kGems, urlEventPage, GemsResource.getStringId(m_kGems, "title_event")).show();
					break;
				}
				case JNI_MOVE_TO_EVENT_WINNER_PAGE :
				{
					String urlEventWinnerPage = (String)msg.obj;
					new GemsWebView(m_kGems, urlEventWinnerPage, GemsResource.getStringId(m_kGems, "title_event_winner")).show();
					break;
				}
				
				case JNI_WAKE_LOCK_ON :
				{
					turnOnWakeLock();
					break;
				}
				case JNI_WAKE_LOCK_OFF :
				{
					turnOffWakeLock();
					break;
				}
				case JNI_MOVE_TO_REVIEW_PAGE :
				{
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.openReviewUri(m_kGems, gemsManager.getInstance().getPackageName());
					}
					break;
				}
				// msg.obj must be a Pair of an Integer action number and an Object argument, both
				// passed through unchanged.
				case JNI_INVOKE_CUSTOM_ACTION : {
					Log.d(TAG, "JNI_INVOKE_CUSTOM_ACTION");
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.invokeCustomAction(((Pair<Integer, Object>)msg.obj).first, ((Pair<Integer, Object>)msg.obj).second);
					}
					break;
				}
				case JNI_BILLING_PLATFORM : {
					Log.d(TAG, "JNI_BILLING_PLATFORM");
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						// msg.obj must be a BillingInfo.
						kPlatformInterface.billing(m_kGems, (BillingInfo)msg.obj);
					}
					break;
				}
				case JNI_BILLING_PLATFORM_CHECK_RECEIPT_RESULT : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						Integer purchaseState = ((Pair<Integer, String>)msg.obj).first;
						kPlatformInterface.billingResult(m_kGems, purchaseState, ((Pair<Integer, String>)msg.obj).second);
					}
					break;
				}
				case JNI_OPEN_WEB_ON_WEBVIEW : {
					new GemsWebView(m_kGems, (String)msg.obj).show();
					break;
				}
				case JNI_OPEN_WEB_ON_BROWSER : {
					String strUrl = (String)msg.obj;
					Log.d(TAG, "JNI_OPEN_WEB_ON_BROWSER " + strUrl);
					// The URL is handed to whichever app handles ACTION_VIEW for it, outside the
					// game.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl)));
					break;
				}
				case JNI_LOGOUT_CN : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						// Logs out through onGameExit with no callback. Unlike JNI_ON_GAME_EXIT,
						// this path neither tears down the activity nor calls exitGame.
						kPlatformInterface.onGameExit(true, null);
					}
					break;
				}
				case JNI_LOGIN_FAILED_CN : {
					Log.d(TAG, "JNI_LOGIN_FAILED_CN");
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.onLoginFailed(m_kGems);
					}
					break;
				}
				case JNI_CN_QH360_QUIT_DIALOG : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.invokeCustomAction(103);
					}
					break;
				}
				case JNI_CN_QH360_SESSION_REFRESH : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						// msg.obj must be a HashMap of String to Object, passed as the argument to
						// custom action 111.
						kPlatformInterface.invokeCustomAction(111, (HashMap<String, Object>)msg.obj);
					}
					break;
				}
				case JNI_CN_ND_ENTER_PLATFORM : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.invokeCustomAction(101);
					}
					break;
				}
				case JNI_CN_ND_ENTER_APP_BBS : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.invokeCustomAction(102);
					}
					break;
				}
				case JNI_CN_ND_FINALIZE_PAYMENT_CALLBACK : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.billingResult(m_kGems, ((Pair<Integer, String>)msg.obj).first, ((Pair<Integer, String>)msg.obj).second);
					}
					break;
				}
				case JNI_CN_UC_USER_CENTER : {
					PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
					if(kPlatformInterface != null) {
						kPlatformInterface.invokeCustomAction(101);
					}
					break;
				}
				}
			}
		};

		// The billing helper and the push service are created only here, so with useGooglePlay off
		// their cases do nothing and onActivityResult goes straight to super.
		if(GemsConfig.getBoolean("useGooglePlay")) {
			m_billing = new gemsBilling();
			m_billing.init(this);
			// GooglePush---------------------------------
			m_kGcmService = new GCMIntentService();			
		}
		
		NotificationManager m = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app has posted once the game screen is created.
		m.cancelAll();
		
		turnOnWakeLock();
		
		// Audio Update Message Loop
		m_UpdateHandler = new Handler() {			
			@Override
			public void handleMessage(Message msg) {
				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						FModAudioPlayer.sharedPlayer().onUpdate();
					}
										
				});
				sendMessageDelayed(obtainMessage(0), 50);
			}
		};						
		m_UpdateHandler.sendMessageDelayed(m_UpdateHandler.obtainMessage(0), 0);			
		
		// The platform interface is told last, after the helpers, the handler and the wake lock
		// are in place.
		PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
		if(kPlatformInterface != null) {
			kPlatformInterface.onCreate();
		}
	}
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// onGemsDestroy may already have run from the game-exit path. The billing, handler, helper
    	// and update-loop steps are guarded by null checks, and turnOffWakeLock does nothing once
    	// the lock is null.
    	onGemsDestroy();
    }
    
	private void onGemsDestroy() {
		FModAudioPlayer.sharedPlayer().onDestroy();
		
		turnOffWakeLock();	
	    
	    if(m_billing != null) {
	    	m_billing.uninit();
			m_billing = null;
		}
	    if(m_jniHandler != null) {
	    	m_jniHandler = null;
	    }

		if (m_kakao != null) {
			m_kakao = null;
		}
		if(m_UpdateHandler != null) {
				// Pending messages must be removed before the field is nulled. Otherwise the
				// message already queued would keep rescheduling the audio updates.
				m_UpdateHandler.removeCallbacksAndMessages(null);
				m_UpdateHandler = null;
		}
		// From here on, getInstance() returns null.
		m_kGems = null;
		gemsManager.getInstance().onGemsDestroy();
	    
		PlatformInterface kPlatformInterface = gemsManager.getInstance().getPlatformInterface();
		if(kPlatformInterface != null) {
			kPlatformInterface.onDestroy();
		}
	}

	private void turnOnWakeLock() {
		// Only creates and acquires the lock the first time. If a lock already exists, it is not
		// acquired again here.
		if(m_wakeLock == null) {
		    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		    // The lock keeps the screen on at full brightness. With reference counting off, a
		    // single release frees it however many times onResume acquired it.
		    m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "wakelock");		    
		    m_wakeLock.setReferenceCounted(false);
		    m_wakeLock.acquire();
		}
	}
	
	private void turnOffWakeLock() {
		if(m_wakeLock != null) {
		    m_wakeLock.release();
		    m_wakeLock = null;
		}
	}
	
    public Handler getJniHandler() {
    	return m_jniHandler;
    }
    
    public gemsKakao getKakao() {
		return m_kakao;
    }
    
    public void setSessionID(String _strSessionID) {
    	m_strSessionID = _strSessionID;
    }
    
    public String getSessionID() {
    	return m_strSessionID;
    }
    
    public GCMIntentService getGcmService() {
    	return m_kGcmService;
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// The billing helper gets the result first. When it returns true, the result counts as
		// consumed and super is not called.
		if(m_billing != null && m_billing.onActivityResult(requestCode, resultCode, data)) {
			
		} else {
			super.onActivityResult(requestCode, resultCode, data); 
		}
    }
	
    /**
     * These native methods are implemented in the libraries loaded in the static block.
     */
    private native void refreshUserData();
    private native void onFirstLogin();
    
    public static native void exitGame();
    
	public void onKakaoFriendsSet() {
		Log.d(TAG, "onKakaoFriendsSet");
	}
	
	// 캐시 디렉터리의 파일을 재귀적으로 삭제
	public void clearApplicationCache(java.io.File dir){ 
		// Only files are deleted. Subdirectories are emptied but kept. An exception stops the loop
		// and is swallowed, so deletion can end partway through.
		if(dir==null) 
			dir = getCacheDir(); 
		if(dir==null)  
			return ; 
		java.io.File[] children = dir.listFiles(); 
		try{ 
			for(int i=0;i<children.length;i++) 
				if(children[i].isDirectory()){ 
					clearApplicationCache(children[i]); 
				}else children[i].delete(); 
		} 
		catch(Exception e){} 
	}
	
	//앱이 실행중인지, 백그라운드로 전환되었는지 확인
	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// With no process list available, the app is treated as not being in the foreground.
		if (appProcesses == null)
			return false;

		for (RunningAppProcessInfo appProcess : appProcesses) {
			// A process counts only if its name equals the package name. A secondary process
			// named, for example, package:remote never matches.
			if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
