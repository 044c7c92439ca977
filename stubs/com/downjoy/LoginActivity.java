/*
 * Stand-in for the Downjoy SDK's login screen: a name field, OK and Cancel. OK with a name logs
 * that name in; Cancel reports a login error.
 */
package com.downjoy;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(this);
		title.setText("Downjoy login");
		layout.addView(title);

		final EditText name = new EditText(this);
		name.setId(android.R.id.edit);
		name.setHint("name");
		layout.addView(name);

		Button ok = new Button(this);
		ok.setId(android.R.id.button1);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strName = name.getText().toString().trim();
				if (strName.length() > 0) {
					finish();
					Downjoy.onLoginEntered(strName);
				}
			}
		});
		layout.addView(ok);

		Button cancel = new Button(this);
		cancel.setId(android.R.id.button2);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				Downjoy.onLoginCancelled();
			}
		});
		layout.addView(cancel);

		setContentView(layout);
	}
}
