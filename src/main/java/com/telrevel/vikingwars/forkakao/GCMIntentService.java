package com.telrevel.vikingwars.forkakao;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.telrevel.vikingwars.utils.GemsConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

import platforms.ActivitySplashEntry;

@SuppressLint({ "HandlerLeak", "ShowToast" })
public class GCMIntentService extends GCMBaseIntentService {

	private static String PROJECT_ID = "YOUR_GCM_SENDER_ID";
	// These values are NotificationManager ids, one per push state. The "state" extra selects
	// which one is used.
	private static int Noti_Attacked			= 1;
	private static int Notify		 			= 2;
	private static int Noti_Build				= 3;
	private static int Noti_Shield				= 4;
	private static int Noti_ComeBack_Small		= 5;
	private static int Noti_ComeBack_Medium		= 6;
	private static int Noti_ComeBack_Large		= 7;
		
	public gemsServerRequest	m_kserverRequest = null;
	////////////////////////////////////////////////////////////////
	// RequestGCMMessage(디바이스, GCM서버 접속 성공일 경우)
	//////////////////////////////////////////////////////////////// 
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// This runs on the thread whose Looper created mHandler, after the request has
			// handed over the result.
			m_kserverRequest.interrupt();
			String result = msg.getData().getString("result");
			result = result.trim();
			if(result.equals("success")){
				Log.d("GCM", "DB Reg?:" + result);
			}
			else if(result.equals("fail")){
				Log.d("GCM", "DB Reg?:" + result);
			}
		}
	};

	////////////////////////////////////////////////////////////////
	// RequestGCMMessage(Response 콜백)
	//////////////////////////////////////////////////////////////// 	
	private ResponseHandler<String> mResHandler = new ResponseHandler<String>(){

		@Override
		public String handleResponse(HttpResponse response)
				throws ClientProtocolException, IOException {
			// The body is trimmed and only "success" or "fail" is forwarded to mHandler. Any other
			// body sends no message, and the method always returns null.
			HttpEntity entity = response.getEntity();
			Message message = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			String result = EntityUtils.toString(entity);
			result = result.trim();
			if(result.equals("success")){
				bundle.putString("result", "success");
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
			else if(result.equals("fail")){
				bundle.putString("result", "fail");
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
			return null;		
		}
		
	};
	
	//////////////////////////////////////////////////////////////// 	
	// 생성자 이 PROJECT ID는 구글에서 제공되는 키값..드로이드 밸류 PROJECT_ID 값(GAPI) 이를 넣는다.
	//////////////////////////////////////////////////////////////// 
	public GCMIntentService() {
		// The base class receives the same sender id that RequestRegister passes to
		// GCMRegistrar.register.
		super(PROJECT_ID);
	}
	
	////////////////////////////////////////////////////////////////
	// RequestRegister(다른 곳에서 호출, 디바이스판 등록)
	//////////////////////////////////////////////////////////////// 
	public boolean RequestRegister(Context ctx){	
		Log.d("GCM", "RequestRegister");
		/***** 1. GCM 지원 기기인지 체크 *****/
		GCMRegistrar.checkDevice(ctx);
		/***** 2. 등록 여부 확인 후 Register or Unregister + Register *****/
		String strReg = GCMRegistrar.getRegistrationId(ctx);
		// GCMRegistrar returns an empty registration id when this device has none stored, so only
		// that case takes the plain register path.
		if (strReg.equals("")) {
			/*** 2.1. 미등록: GCM 서버에 Register
			 * ( Asynchronous method so onRegistered method is called. ***/
			GCMRegistrar.register(ctx, PROJECT_ID);
		} else {
			/*** 2.2. 이미 등록됨: Unregister 후 다시 Register
			 * ( Asynchronous method so onUnregistered method is called. ***/
			Log.d("GCM", "Already Registered");
			// Both calls are asynchronous. For an already registered device this triggers
			// onUnregistered and then onRegistered, and their server requests run in that order
			// on the service's worker, so the server gets a delete followed by an insert.
			GCMRegistrar.unregister(ctx);
			GCMRegistrar.register( ctx, PROJECT_ID);
		}
		
		/***** 3. prefrences ref id 등록 끝남을 저장 *****/
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(),Context.MODE_PRIVATE);
		// The flag records that push was requested, not that registration succeeded. It is written
		// before either GCM callback arrives.
		pref.edit().putBoolean("_isreggcm", true).commit();		
		
		return true;
	}
	
	////////////////////////////////////////////////////////////////
	// RequestUnRegister(다른 곳에서 호출, 디바이스판 등록 해제)(서버판은 아래 onUnregistered)
	//////////////////////////////////////////////////////////////// 	
	public boolean RequestUnRegister(Context ctx){
		Log.d("GCM", "RequestUnRegister");
		GCMRegistrar.unregister(ctx);
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		pref.edit().putBoolean("_isreggcm", false).commit();
		return true;
	}
	
	////////////////////////////////////////////////////////////////
	// IsRegisterGCM(다른 곳에서 호출, 구글의 푸시 기능 사용 여부)
	//////////////////////////////////////////////////////////////// 	
	public Boolean IsRegisterGCM(Context ctx){
		// This reflects only the stored preference, not the registration state held by GCM.
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		Boolean bRegGcm = pref.getBoolean("_isreggcm", false);		
		if(bRegGcm){ 
			return true;
		}else{
			return false;
		}
	}
	
	////////////////////////////////////////////////////////////////
	// GCMDefaultSetting(다른 곳에서 호출, 앱 처음 시작 시 초기 세팅)
	//////////////////////////////////////////////////////////////// 	
	public void GCMDefaultSetting(Context ctx){
		SharedPreferences pref = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		// The key must stay spelled exactly as written. Any other spelling reads false on existing
		// installs, so they would be treated as a first start again.
		Boolean bIsGCMDefault = pref.getBoolean("_gcmdeafult", false);
		// The first start always registers. Later starts re-register only while "_isreggcm" is
		// still true, so a user who turned push off stays off.
		if(!bIsGCMDefault){ // 최초 접속시
			/*** 1. GCM 1회 시작 기록.***/
			pref.edit().putBoolean("_gcmdeafult", true).commit();
			/*** 2. GCM Register Start.***/
			RequestRegister(ctx);
		}else{
			Boolean bRegGcm = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE).getBoolean("_isreggcm", false);
			if(bRegGcm){
				RequestRegister(ctx);
			}
		}
	}
	
	
	////////////////////////////////////////////////////////////////
	// onRegistered(audo Callback... 성공, GCM 서버에서 등록 성공시)
	//////////////////////////////////////////////////////////////// 
	@Override
	protected void onRegistered(Context context, String regId) {
		/*** 1. GCM 등록정보 ***/
		String strSessionID = gems.getInstance().getSessionID();
		// This sends the locale's language code, for example "ko", under the key "countrycode".
		String strlang = getResources().getConfiguration().locale.getLanguage();

		/*** 2. HashMap 생성 ***/
		HashMap<Object,Object> param = new HashMap<Object,Object>();
		param.put("session", strSessionID);
		param.put("regid", regId); 
		param.put("countrycode", strlang);

		/*** 3. 디바이스 정보 DB 등록 ***/
		String InsertURL = GemsConfig.getProperty( "url.base.game" ) + GemsConfig.getProperty("url.gcm.insert");
		// The URL is the game base URL joined with the insert path, so this check catches only the
		// case where both properties are empty.
		if(InsertURL.length() == 0){
			Log.d("GCM", "String Table Error GCM InsertURL Empty");
		}else{
			m_kserverRequest = new gemsServerRequest(InsertURL, param, mResHandler, mHandler);
			// Run on this service's worker, one callback after another, so an insert never
			// overtakes the delete sent before it.
			m_kserverRequest.run();
		}
			
	}

	
	////////////////////////////////////////////////////////////////
	// onUnregistered(audo Callback... 성공, GCM 서버에서 등록 해제 성공시)
	//////////////////////////////////////////////////////////////// 
	@Override
	protected void onUnregistered(Context context, String regId) {
		// Without a gems instance there is no session to send, and the server delete is skipped.
		if(gems.getInstance() != null){
			/*** 1. GCM 등록정보 ***/
			String strSessionID = gems.getInstance().getSessionID();

			/*** 2. HashMap 생성 ***/
			HashMap<Object,Object> param = new HashMap<Object,Object>();
			param.put("session", strSessionID);
			
			/*** 3. 디바이스 정보 DB 삭제 ***/
			String DeleteURL = GemsConfig.getProperty( "url.base.game" ) + GemsConfig.getProperty("url.gcm.delete");
			if(DeleteURL.length() == 0){
				Log.d("GCM", "String Table Error GCM DeleteURL Empty");
			}else{
				m_kserverRequest = new gemsServerRequest(DeleteURL, param, mResHandler, mHandler);
				m_kserverRequest.run();
			}
		}
	}

	
	////////////////////////////////////////////////////////////////
	// onMessage(audo Callback... 성공, GCM 서버에서 푸쉬 전달시)
	//////////////////////////////////////////////////////////////// 
	@Override
	protected void onMessage(Context context, Intent intent) {
		_OnNotification(intent);
	}
	
	
	////////////////////////////////////////////////////////////////
	// onError(Callback 호출은 되었음, Callback 사용 에러시)
	//////////////////////////////////////////////////////////////// 
	@Override
	protected void onError(final Context context, final String errorId) {
		Log.d("GCM", errorId);
		// This runs on the service's worker, whose looper ends with the service, so the toast is
		// made and shown on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(context, errorId, 3000);
				toast.show();
			}
		});
	}

	////////////////////////////////////////////////////////////////
	// _OnNotification(받은 푸쉬의 상태에 따라 여러개 생성 표시)
	//////////////////////////////////////////////////////////////// 
	@SuppressLint({ "NewApi", "ShowToast" })
	private void _OnNotification(Intent notiIntent){

		// Notifications are built only when this app's process is not in the foreground. While
		// the game is in front, a push is logged and dropped.
		if(IsRunningProcess(getApplicationContext(),getPackageName())){ // Application ON
			Log.d("GCM","*********run********* ");
		}
		else{ // Application OFF
			// 스테이터스 바
			String strNotiState = notiIntent.getExtras().getString("state");
			String strGCMMsg = notiIntent.getExtras().getString("msg");

			NotificationManager manager = (NotificationManager)getSystemService(GCMIntentService.NOTIFICATION_SERVICE);
			Intent intent = new Intent(getApplicationContext(), ActivitySplashEntry.class);
			// Request code 0 and flags 0 make every notification share one PendingIntent, which
			// opens the splash activity.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

			/***** 2. 스테이터스 Notification *****/
			Notification notification = null;
			// API 15 and below use the old constructor with setLatestEventInfo. Every later level
			// falls to default and uses Notification.Builder, whose BigTextStyle needs API 16.
			switch(Build.VERSION.SDK_INT)
	        {
	            case Build.VERSION_CODES.BASE_1_1:
	            case Build.VERSION_CODES.CUPCAKE:
	            case Build.VERSION_CODES.DONUT:
	            case Build.VERSION_CODES.ECLAIR:
	            case Build.VERSION_CODES.ECLAIR_0_1:
	            case Build.VERSION_CODES.ECLAIR_MR1:
	            case Build.VERSION_CODES.FROYO:
	            case Build.VERSION_CODES.GINGERBREAD:
	            case Build.VERSION_CODES.GINGERBREAD_MR1:
	            case Build.VERSION_CODES.HONEYCOMB:
	            case Build.VERSION_CODES.HONEYCOMB_MR1:
	            case Build.VERSION_CODES.HONEYCOMB_MR2:
	            case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
	            case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
	            	// The icon and title are looked up by resource name, so a drawable "icon" and
	            	// a string "app_name" must exist in this package.
	            	notification = new Notification(getResources().getIdentifier("icon", "drawable", getPackageName()), getString(getResources().getIdentifier("app_name", "string", getPackageName())), System.currentTimeMillis());
	        		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        		notification.defaults |= Notification.DEFAULT_SOUND;
	        		notification.defaults |= Notification.DEFAULT_VIBRATE;
	        		notification.setLatestEventInfo(this, getString(getResources().getIdentifier("app_name", "string", getPackageName())), strGCMMsg, contentIntent);
	                break;
	            case Build.VERSION_CODES.JELLY_BEAN_MR1:
	            case Build.VERSION_CODES.JELLY_BEAN:
	            default:
		        	notification = new Notification.Builder(getApplicationContext())
					.setContentTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
					.setContentText(strGCMMsg)
					.setSmallIcon(getResources().getIdentifier("icon", "drawable", getPackageName()))
					.setTicker(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
					.setContentIntent(contentIntent)
					.setAutoCancel(true).setStyle(new Notification.BigTextStyle().bigText(strGCMMsg)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
					.build();
	                break;
	        }
			/****** 3. 해당 노티피케이션 값 전달 *******/
			if(strNotiState.equals("Noti_Attacked"))
			{
				manager.notify(Noti_Attacked, notification);
			}
			else if(strNotiState.equals("Noti_Build"))
			{
				manager.notify(Noti_Build, notification);
			}
			else if(strNotiState.equals("Noti_Shield"))
			{
				manager.notify(Noti_Shield, notification);
			}
			else if(strNotiState.equals("Noti_ComeBack_Small"))
			{
				manager.notify(Noti_ComeBack_Small, notification);
			}
			else if(strNotiState.equals("Noti_ComeBack_Medium"))
			{
				manager.notify(Noti_ComeBack_Medium, notification);
			}
			else if(strNotiState.equals("Noti_ComeBack_Large"))
			{
				manager.notify(Noti_ComeBack_Large, notification);
			}
			else if(strNotiState.equals("Notify"))
			{
				// event_id is parsed in base 10 and used as the notification id, so different
				// events can show side by side. If it is missing or not a number, the id falls
				// back to Notify (2).
				int iEventID = Notify;
				try
				{
					String strEventID = notiIntent.getExtras().getString("event_id");
					if(strEventID != null)
						iEventID = Integer.parseInt(strEventID, 10);
				}
				catch(Exception e){
					iEventID = Notify;
				}
				
				// An event_id of "1" would share the id of Noti_Attacked and replace that
				// notification.
				manager.notify(iEventID, notification);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	// IsRunningProcess(해당 프로세스가 포그라운드에서 실행 중인지 확인)
	//////////////////////////////////////////////////////////////// 
	public static boolean IsRunningProcess(Context context, String packageName) {
		boolean isRunning = false;
		ActivityManager actMng = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = actMng.getRunningAppProcesses();
		// A process matches only if it is in the foreground and its process name equals
		// packageName exactly.
		for (ActivityManager.RunningAppProcessInfo rap : list) {
			if (rap.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
				if (rap.processName.equals(packageName)) {
					isRunning = true; 
					break;
				}
		}
		return isRunning;
	}
}
