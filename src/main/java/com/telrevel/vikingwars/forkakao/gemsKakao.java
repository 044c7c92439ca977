/*
 * Logs into Kakao at init and keeps the signed-in player in the shared KakaoData singleton,
 * clearing it again on logout or unregister. Messages and the friends list go through the Kakao
 * API's asynchronous callbacks, whose failures are only logged. A friends refresh calls back the
 * game activity given to init, so init must run before refreshFriends.
 */
package com.telrevel.vikingwars.forkakao;

import android.content.Context;
import android.util.Log;

import com.kakao.api.Kakao;
import com.telrevel.kakao.KakaoData;

import java.util.List;

/**
 * The game's Kakao session: the player, the friends and the messages to them.
 */
public class gemsKakao {
	final static String TAG = "gemsKakao";

	private gems m_kGems = null;

	public void init(Context _context, gems _kGems) {
		m_kGems = _kGems;
		Kakao.login(new Kakao.Callback<Kakao.User>() {
			public void onSuccess(Kakao.User user) {
				// Only a successful login fills the user; on failure KakaoData keeps what it held,
				// which is empty when nothing was set.
				KakaoData.getInstance().setUser(user.id, user.nickname);
			}

			public void onFailure(String error) {
				Log.e(TAG, "login failed: " + error);
			}
		});
	}

	public void sendMessage(final String _strReceiverId, String _strMessage) {
		Kakao.sendMessage(_strReceiverId, _strMessage, new Kakao.Callback<Void>() {
			public void onSuccess(Void result) {
				Log.d(TAG, "sendMessage to " + _strReceiverId);
			}

			public void onFailure(String error) {
				Log.e(TAG, "sendMessage failed: " + error);
			}
		});
	}

	public void refreshFriends() {
		Kakao.friends(new Kakao.Callback<List<Kakao.User>>() {
			public void onSuccess(List<Kakao.User> friends) {
				Log.d(TAG, "friends: " + friends.size());
				m_kGems.onKakaoFriendsSet();
			}

			public void onFailure(String error) {
				Log.e(TAG, "refreshFriends failed: " + error);
			}
		});
	}

	public void logout() {
		Kakao.logout();
		// Emptying the user right after the API call keeps KakaoData from naming a player who is
		// no longer signed in.
		KakaoData.getInstance().setUser("", "");
	}

	public void unregister() {
		Kakao.unregister();
		KakaoData.getInstance().setUser("", "");
	}
}
