/*
 * Stand-in for the Kakao service (sign-in and social messages), which is not rebuilt here. Its
 * player and friends come from its own settings, kakao.properties. A message to a friend is
 * delivered and kept, so a test can see it; one to an unknown id, or with no session, fails.
 * logout and unregister end the session.
 */
package com.kakao.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Kakao {
	public interface Callback<T> {
		void onSuccess(T result);

		void onFailure(String error);
	}

	public static class User {
		public final String id;
		public final String nickname;

		User(String id, String nickname) {
			this.id = id;
			this.nickname = nickname;
		}
	}

	private static final Properties settings = new Properties();
	private static final List<String[]> sDelivered = new ArrayList<String[]>();
	private static boolean sSession = false;

	static {
		try {
			settings.load(Kakao.class.getClassLoader().getResourceAsStream("kakao.properties"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Opens the session and answers this device's player. */
	public static void login(Callback<User> callback) {
		sSession = true;
		callback.onSuccess(new User(settings.getProperty("player.id"), settings.getProperty("player.nickname")));
	}

	public static void friends(Callback<List<User>> callback) {
		if (!sSession) {
			callback.onFailure("no session");
			return;
		}
		List<User> friends = new ArrayList<User>();
		for (String friend : settings.getProperty("friends").split(",")) {
			String[] idAndName = friend.split(":", 2);
			friends.add(new User(idAndName[0], idAndName[1]));
		}
		callback.onSuccess(friends);
	}

	public static void sendMessage(final String receiverId, final String message, final Callback<Void> callback) {
		friends(new Callback<List<User>>() {
			public void onSuccess(List<User> friends) {
				for (User friend : friends) {
					if (friend.id.equals(receiverId)) {
						sDelivered.add(new String[] { receiverId, message });
						callback.onSuccess(null);
						return;
					}
				}
				callback.onFailure("unknown receiver " + receiverId);
			}

			public void onFailure(String error) {
				callback.onFailure(error);
			}
		});
	}

	public static void logout() {
		sSession = false;
	}

	public static void unregister() {
		logout();
	}

	/** The messages delivered so far, each as { receiver id, message }. */
	public static List<String[]> delivered() {
		return sDelivered;
	}
}
