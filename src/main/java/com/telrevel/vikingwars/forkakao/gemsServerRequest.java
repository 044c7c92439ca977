/*
 * Builds a UTF-8 URL-encoded form from the parameter map and POSTs it with the Apache HTTP client;
 * start runs this on a new thread, while calling run directly blocks the caller. Success reaches
 * the caller only through the ResponseHandler, which the client invokes with the response. Any
 * exception inside the try, including one thrown by the handler, becomes a message on the Handler
 * whose data bundle holds "result" = "fail".
 */
package com.telrevel.vikingwars.forkakao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends param to the game server as a form POST, on its own thread when started, and hands the
 * response to the ResponseHandler. When the request itself fails, the Handler is told "fail".
 */
public class gemsServerRequest extends Thread {
	private static final String TAG = "gemsServerRequest";

	private final String 					m_strUrl;
	private final HashMap<Object, Object> 	m_kParam;
	private final ResponseHandler<String> 	m_kResponseHandler;
	private final Handler 					m_kHandler;

	public gemsServerRequest(String _strUrl, HashMap<Object, Object> _kParam, ResponseHandler<String> _kResponseHandler, Handler _kHandler) {
		m_strUrl = _strUrl;
		m_kParam = _kParam;
		m_kResponseHandler = _kResponseHandler;
		m_kHandler = _kHandler;
	}

	@Override
	public void run() {
		List<NameValuePair> kForm = new ArrayList<NameValuePair>();
		for (Map.Entry<Object, Object> kEntry : m_kParam.entrySet()) {
			Object kValue = kEntry.getValue();
			// Each map entry becomes one form field, in HashMap iteration order rather than
			// insertion order; a null value is sent as a field with a null value.
			kForm.add(new BasicNameValuePair(kEntry.getKey().toString(), kValue == null ? null : kValue.toString()));
		}
		try {
			HttpPost kPost = new HttpPost(m_strUrl);
			kPost.setEntity(new UrlEncodedFormEntity(kForm, "UTF-8"));
			new DefaultHttpClient().execute(kPost, m_kResponseHandler);
		} catch (Exception e) {
			Log.e(TAG, "request failed: " + m_strUrl + " " + e);
			// sendMessage queues the failure on the Handler's looper, so it is handled on that
			// thread and not on this request thread.
			Message kMessage = m_kHandler.obtainMessage();
			Bundle kBundle = new Bundle();
			kBundle.putString("result", "fail");
			kMessage.setData(kBundle);
			m_kHandler.sendMessage(kMessage);
		}
	}
}
