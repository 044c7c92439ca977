/*
 * Shows a web page inside a dialog and lets the page call back into the app through a JavaScript
 * bridge. Callers configure an instance through a constructor or the chaining setters, then call
 * show. show builds the dialog on the UI thread from the configured URL, title and fullscreen
 * flag. The page-load client records each started URL in currentUrl, and the bridge checks that
 * URL's host against the start URL before sending a chat message. The back key, the close button
 * and the bridge's finishWebView can each dismiss the same dialog, and an optional progress dialog
 * covers each page load.
 */
package com.telrevel.vikingwars.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

@SuppressLint("SetJavaScriptEnabled")
public class GemsWebView {
	public static final String TAG = GemsWebView.class.getCanonicalName(); 
	private Activity activity;
	private WebView webView;
	private Dialog dialog;
	private ProgressDialog progressDialog;
	private String url = null;
	private String title = null;
	/**
	 * Chooses the layout in show. Only the url-only constructors set it; the title constructors
	 * keep the framed layout.
	 */
	private Boolean fullscreen = false;
	/**
	 * When true, a loading dialog is shown from page start until page finish.
	 */
	private Boolean progress = false;
	/**
	 * Written by the page-load callback and read by bridge methods, which WebView invokes on a
	 * separate thread; volatile makes the write visible there.
	 */
	private volatile String currentUrl = null;
	
	
	public GemsWebView(Activity activity) {
		this.activity = activity;
	}

	/**
	 * A URL without a title opens fullscreen by default.
	 */
	public GemsWebView(Activity activity, String url) {
		this.activity = activity;
		this.url = url;
		this.fullscreen = true;
	}
	
	public GemsWebView(Activity activity, String url, String title) {
		this.activity = activity;
		this.url = url;
		this.title = title;
	}

	/**
	 * The int constructors resolve string resource ids first, then behave like the matching String
	 * constructor.
	 */
	public GemsWebView(Activity activity, int urlId) {
		this(activity, activity.getString(urlId));
	}

	public GemsWebView(Activity activity, int urlId, int titleId) {
		this(activity, activity.getString(urlId), activity.getString(titleId));
	}

	public GemsWebView(Activity activity, String url, int titleId) {
		this(activity, url, activity.getString(titleId));
	}

	public GemsWebView(Activity activity, int urlId, String title) {
		this(activity, activity.getString(urlId), title);
	}

	public void show() {
		// Without a URL nothing is shown and only an error is logged.
		if (url == null) {
			Log.e(TAG, "URL is not defined.");
		}
		else {
			// Views must be built on the UI thread, so show may be called from any thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Styles, layouts and ids are looked up by name at run time through
					// GemsResource. Both layouts must contain webView and btnClose; title and
					// doNotShowAgain may be absent and are null-checked.
					dialog = new Dialog(activity, GemsResource.getStyleId(activity, "DialogDefaultTheme"));
					if (fullscreen)
						dialog.setContentView(GemsResource.getLayoutId(activity, "dialog_webview_fullscreen"));
					else
						dialog.setContentView(GemsResource.getLayoutId(activity, "dialog_default"));
					
					WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
					lp.width = WindowManager.LayoutParams.MATCH_PARENT;
					lp.height = WindowManager.LayoutParams.MATCH_PARENT;
					dialog.getWindow().setAttributes(lp);
					dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
					
					webView = (WebView) dialog.findViewById(GemsResource.getId(activity, "webView"));
					webView.setVerticalScrollbarOverlay(true);
					webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setBuiltInZoomControls(false);
					webView.setWebViewClient(new GemsWebViewClient());
					webView.setWebChromeClient(new GemsWebChromeClient()); 
					// The page reaches the bridge methods as the global object vikingwars, for
					// example vikingwars.toast("hi").
					webView.addJavascriptInterface(new GemsJavaScriptInterface(), "vikingwars");
					webView.loadUrl(url);
					

					ImageButton btnClose = (ImageButton) dialog.findViewById(GemsResource.getId(activity, "btnClose"));
					btnClose.setOnClickListener(new GemsWebViewOnClickListener());
					
					TextView tvTitle = (TextView) dialog.findViewById(GemsResource.getId(activity, "title")); 
					if (tvTitle != null) tvTitle.setText(title);
					
					CheckBox cbDoNotShowAgain = (CheckBox) dialog.findViewById(GemsResource.getId(activity, "doNotShowAgain")); 
					if (cbDoNotShowAgain != null) cbDoNotShowAgain.setVisibility(View.GONE);
					
					// With the dialog not cancelable, back presses are handled only by the key
					// listener, which chooses between history navigation and closing.
					dialog.setCancelable(false);
					dialog.setOnKeyListener(new GemsWebViewOnKeyListener());

					dialog.show();
				}
			});
		}
	}
	
	private class GemsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(final WebView _view, String _url) {
			// Every link loads in this same WebView rather than being handed to another app.
			// Returning true tells WebView the load was handled here.
			_view.loadUrl(_url);

			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (progress && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Kept so the bridge can check which host the current page comes from.
			currentUrl = url;
			if (progress) {
				// The guard stops a redirect chain from stacking several loading dialogs.
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = ProgressDialog.show(activity, "", activity.getString(GemsResource.getStringId(activity, "msg_loading")), true);
				}
			}
		}
	}
	
	private class GemsWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A native dialog replaces the page's alert. confirm releases the page's
					// waiting alert call, and since the dialog is not cancelable, the OK button is
					// the only way out.
					new AlertDialog.Builder(activity)
					.setMessage(message)
					.setPositiveButton(GemsResource.getStringId(activity, "button_okay"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							result.confirm();
						}
					})
					.setCancelable(false)
					.create()
					.show();
				}
			});
			return true;
		}
	}

	/**
	 * Compares hosts ignoring case, so a page on "GAME.host" matches a start URL on "game.host".
	 * It returns false before any page has started loading, and two URLs without hosts count as
	 * matching.
	 */
	private boolean isOnStartHost() {
		String current = currentUrl;
		String start = url;
		if (current == null || start == null)
			return false;
		String startHost = Uri.parse(start).getHost();
		String pageHost = Uri.parse(current).getHost();
		return (startHost == null) ? (pageHost == null) : startHost.equalsIgnoreCase(pageHost);
	}

	private class GemsJavaScriptInterface {
		@JavascriptInterface
		public void sendKakaoMsg(String _kakao_id, String _message) {
			if (!isOnStartHost()) {
				Log.e(TAG, "sendKakaoMsg rejected for page outside start host.");
				return;
			}
			String strUrlEncodingType = "UTF-8";
			
			String my_nickname = KakaoData.getInstance().getNickname();
			String strIn = _message;
			try {
				// Messages arrive URL-encoded. For example, "Hi%20%7Bname%7D" decodes to "Hi
				// {name}" and, for the nickname "Ulf", is sent as "Hi Ulf".
				strIn = URLDecoder.decode(_message, strUrlEncodingType);
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// An undecodable message, such as one with a bare "%", is dropped without sending
				// anything.
				return;
			}

			gems.getInstance().getKakao().sendMessage(_kakao_id, strIn.replace("{name}", my_nickname));
		}

		@JavascriptInterface
		public void refreshUserData() {
			Log.d("webview", "refreshUserData");
			// Only raises a flag on gemsManager; nothing is reloaded here.
			gemsManager.getInstance().setNeedRefresh(true);
		}

		@JavascriptInterface
		public void finishWebView() {
			// Lets the page close the dialog opened by show.
			dialog.dismiss();
		}

		@JavascriptInterface
	    public void toast(final String str) {
	        // Bridge calls do not arrive on the UI thread, so the toast is posted there.
	        activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                Toast mToastshow = Toast.makeText(activity, str, Toast.LENGTH_SHORT);
	                mToastshow.setGravity(Gravity.CENTER, 0, 0);
	                mToastshow.show();
	            }
	        });
	    }
	}
	
	private class GemsWebViewOnKeyListener implements Dialog.OnKeyListener {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Acts only on key release. The press returns false, so one back press causes one step
			// back or one close.
			if(keyCode == KeyEvent.KEYCODE_BACK) {
	            if(event.getAction() == KeyEvent.ACTION_UP) {
	            	// Back steps through page history first and closes the dialog only when no
	            	// earlier page remains.
	            	if (webView.canGoBack())
	            		webView.goBack();
	            	else {
		            	try { 
		            		dialog.dismiss();
		            	} catch (Exception e) {
		            	}
	            	}
	            	return true;
	            }
	        }
			return (false);
		}
		
	}
	
	private class GemsWebViewOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The close button dismisses at once, whatever the page history.
			dialog.dismiss();
		}
	}

	/**
	 * Setters return this for chaining. They take effect on the next show, which reads the fields
	 * when it runs.
	 */
	public GemsWebView setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}
	
	public GemsWebView setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public GemsWebView setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public GemsWebView setFullscreen(Boolean fullscreen) {
		this.fullscreen = fullscreen;
		return this;
	}
	
	public GemsWebView setProgress(Boolean progress) {
		this.progress = progress;
		return this;
	}
	
}
