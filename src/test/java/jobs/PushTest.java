/*
 * Exercises GCMIntentService, the app's push service, with the game already started. JNI messages
 * register or unregister the device, and the registrar's intents are taken from the application's
 * started-service queue and run through the service. The game server should then record or drop
 * the registration for the session. Other tests send push intents and check which notification id
 * each state posts, and that nothing is posted while the game is in front. The server and
 * notifications are checked with await, since the service does not update them on the test's
 * thread.
 */
package jobs;

import static host.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.telrevel.vikingwars.forkakao.GCMIntentService;
import com.telrevel.vikingwars.forkakao.gems;

import gameserver.GameServer;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import platforms.ActivitySplashEntry;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServer server;
	/**
	 * Created once per test in setUp, after the game has started.
	 */
	private ServiceController<GCMIntentService> service;

	@Before
	public void setUp() throws Exception {
		server = reset();
		startGame();
		service = Robolectric.buildService(GCMIntentService.class).create();
	}

	/** Hands what the push service stand-in sent to the app's push service, as Android does. */
	private boolean deliverNext() {
		// Takes the next intent queued by startService, if any, and runs it through the service.
		// The returned flag lets a test assert that nothing was queued.
		Intent sent = shadowOf(app).getNextStartedService();
		if (sent != null) {
			service.withIntent(sent).startCommand(0, 1);
		}
		return sent != null;
	}

	@Test
	public void registrationReachesTheGameServerAndUnregistrationDropsIt() throws Exception {
		send(gems.JNI_GCM_SET_SESSION_ID, "s1");
		// Setting a session id stores both the _gcmdeafult and _isreggcm flags before any intent
		// is handled.
		assertTrue(prefs().getBoolean("_gcmdeafult", false));
		assertTrue(prefs().getBoolean("_isreggcm", false));
		deliverNext();
		await(() -> server.registrations.containsKey("s1"));
		// For session "s1" the server keeps the device's current registration id and the language
		// "en".
		assertArrayEquals(new String[] { GCMRegistrar.getRegistrationId(app), "en" }, server.registrations.get("s1"));

		send(gems.JNI_GCM_UNREGISTER, "s1");
		// Unregistering clears the _isreggcm flag.
		assertFalse(prefs().getBoolean("_isreggcm", true));
		deliverNext();
		await(() -> server.registrations.isEmpty());
		// With the flag cleared, a new session id queues no registration.
		send(gems.JNI_GCM_SET_SESSION_ID, "s1");
		assertFalse(deliverNext());

		// An explicit register turns registration back on, and the server records the id again.
		send(gems.JNI_GCM_REGISTER, "s1");
		deliverNext();
		await(() -> server.registrations.containsKey("s1"));
		String first = server.registrations.get("s1")[0];
		send(gems.JNI_GCM_SET_SESSION_ID, "s1");
		// The push service hands the unregistration, then the registration, to the service as its
		// worker does, but on this thread, so the server is read as soon as each callback returns.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		// onHandleIntent is protected in IntentService, so reflection is needed to call it
		// directly.
		handle.setAccessible(true);
		handle.invoke(service.get(), shadowOf(app).getNextStartedService());
		assertTrue(server.registrations.isEmpty());
		handle.invoke(service.get(), shadowOf(app).getNextStartedService());
		// The new registration has a fresh random id, so it differs from the first.
		assertNotEquals(first, server.registrations.get("s1")[0]);
	}

	private void push(String state, String eventId) {
		// Builds a push whose msg is the state followed by " message". event_id is added only when
		// one is given.
		Intent push = new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("state", state).putExtra("msg", state + " message");
		service.withIntent(eventId == null ? push : push.putExtra("event_id", eventId)).startCommand(0, 1);
	}

	private void runningInFront(boolean inFront) {
		// Fakes a process list holding only this package, either in the foreground or cached,
		// which is what the service checks to decide whether the game is in front.
		RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = inFront ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
	}

	@Test
	public void aPushPostsANotificationPerStateWhileTheGameIsNotInFront() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		runningInFront(true);
		push("Noti_Attacked", null);
		send(gems.JNI_ON_GAME_EXIT, false);
		service.withIntent(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra(GCMRegistrar.EXTRA_ERROR, "SERVICE_NOT_AVAILABLE")).startCommand(0, 1);
		// Waiting for the error toast shows the service handled the error intent before the empty
		// notification list is checked.
		await(() -> "SERVICE_NOT_AVAILABLE".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

		runningInFront(false);
		// Each state has a fixed notification id: Attacked 1, Build 3, Shield 4, ComeBack small,
		// medium and large 5 to 7. A "Notify" with a numeric event_id such as "12" uses that
		// number, and "twelve" falls back to id 2.
		Object[][] pushes = { { "Noti_Attacked", null, 1 }, { "Noti_Build", null, 3 }, { "Noti_Shield", null, 4 },
				{ "Noti_ComeBack_Small", null, 5 }, { "Noti_ComeBack_Medium", null, 6 }, { "Noti_ComeBack_Large", null, 7 },
				{ "Notify", "12", 12 }, { "Notify", "twelve", 2 } };
		for (Object[] p : pushes) {
			push((String) p[0], (String) p[1]);
			await(() -> shadowOf(manager).getNotification((Integer) p[2]) != null);
			Notification notification = shadowOf(manager).getNotification((Integer) p[2]);
			// Every notification has the title "Gems", the push message as its text, and a tap
			// that opens ActivitySplashEntry.
			assertEquals("Gems", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals(p[0] + " message", notification.extras.getString(Notification.EXTRA_TEXT));
			assertEquals(ActivitySplashEntry.class.getName(),
					shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
			// Cancelling keeps a later wait on the same id from passing on this notification. The
			// last "Notify" reuses id 2.
			manager.cancel((Integer) p[2]);
		}
		// A "Notify" with no event_id also posts under id 2.
		push("Notify", null);
		await(() -> shadowOf(manager).getNotification(2) != null);
	}
}
