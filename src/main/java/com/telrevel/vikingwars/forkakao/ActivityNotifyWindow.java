package com.telrevel.vikingwars.forkakao;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrevel.vikingwars.utils.GemsConfig;
import com.telrevel.vikingwars.utils.GemsResource;

/**
 * The notice window that the splash opens when the server's notice is newer than the one the
 * player checked. Closing it records the check and, with "do not show again" ticked, the notice
 * version; then the game starts.
 */
public class ActivityNotifyWindow extends Activity {
	private CheckBox m_cbDoNotShowAgain = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(GemsResource.getLayoutId(this, "dialog_default"));

		TextView tvTitle = (TextView) findViewById(GemsResource.getId(this, "title"));
		tvTitle.setText(GemsResource.getStringId(this, "title_notice"));

		String urlNotice = GemsConfig.getProperty("url.base.notice")
				+ GemsConfig.getProperty("url.notice")
				+ GemsConfig.getLocalLanguage(this);
		((WebView) findViewById(GemsResource.getId(this, "webView"))).loadUrl(urlNotice);

		m_cbDoNotShowAgain = (CheckBox) findViewById(GemsResource.getId(this, "doNotShowAgain"));
		findViewById(GemsResource.getId(this, "btnClose")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	private void close() {
		SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit().putBoolean("_notice_checked", true);
		if (m_cbDoNotShowAgain.isChecked()) {
			editor.putInt("NoticeVersion", gemsManager.getInstance().getNoticeCurrentVersion());
		}
		editor.commit();

		startActivity(new Intent(this, gems.class));
		finish();
	}
}
