/*
 * Launches the dcn splash screens under Robolectric against the GameServer returned by reset(),
 * and follows each start-up path to its end. These are the version and Downjoy screens, a new or
 * reused login, a forced update, the notice window, back presses and the chosen language. Each
 * test moves on between screens with the host helpers idle, next and enter. Stored login and
 * notice state is read through prefs().
 */
package jobs;

import static host.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.downjoy.LoginActivity;
import com.downjoy.util.Util;
import com.telrevel.vikingwars.forkakao.ActivityNotifyWindow;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.utils.GemsConfig;

import gameserver.GameServer;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import platforms.ActivitySplashEntry;
import platforms.cn.dcn.ActivitySplashCN_dcn;
import platforms.cn.dcn.ExternalData;
import platforms.cn.dcn.gems_jni_cn_dcn;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Tests set the version and noticeVersion fields before launching to choose a start-up path.
	 */
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = reset();
	}

	/**
	 * setup() takes the entry splash through creation to resumed.
	 */
	private static ActivityController<ActivitySplashEntry> launch() {
		return Robolectric.buildActivity(ActivitySplashEntry.class).setup();
	}

	/** The README's start command: prints each screen up to the Downjoy login, then logs in. */
	@Test
	public void firstStartShowsVersionThenDownjoyLoginAndEntersTheGame() {
		ActivityController<ActivitySplashEntry> splash = launch();
		String shown = show("splash", splash.get());
		// The splash text must contain the configured version name, two spaces, then "(rev." and
		// the configured revision.
		assertTrue(shown, shown.contains(GemsConfig.getString("version.name") + "  (rev." + GemsConfig.getString("version.rev") + ")"));
		idle(2000);
		// The expected text is exactly "Downjoy " with its trailing space.
		assertEquals("Downjoy ", show("Downjoy splash", splash.get()));
		idle(2000);
		LoginActivity login = next(splash.get(), LoginActivity.class);
		show("Downjoy login, waiting for the player", login);
		enter(login, "Erik");
		// Pausing and resuming after the login lets the splash act on the finished login and start
		// the game.
		splash.pause().resume();
		next(splash.get(), gems.class);
		// The login is kept in prefs as dcn_nickname and dcn_token, and the stored token equals
		// the one gems_jni_cn_dcn holds.
		assertEquals("Erik", prefs().getString("dcn_nickname", null));
		assertEquals(gems_jni_cn_dcn.getToken(), prefs().getString("dcn_token", null));
	}

	@Test
	public void cancelledLoginClosesTheSplash() {
		ActivityController<ActivitySplashEntry> splash = launch();
		// Idles 4000 ms, the same as the two 2000 ms steps of the first test.
		idle(4000);
		// Entering null ends the login without a name. The splash then finishes and starts
		// nothing.
		enter(next(splash.get(), LoginActivity.class), null);
		assertTrue(splash.get().isFinishing());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void aLoginYoungerThanSixDaysIsReusedAnOlderOneAsksAgain() {
		// A stored login 5 days old is reused without a login screen. Its member id, nickname and
		// token come back as stored.
		storeLogin(5);
		ActivityController<ActivitySplashEntry> splash = launch();
		idle(4000);
		next(splash.get(), gems.class);
		assertEquals("7001", gems_jni_cn_dcn.getMemberId());
		assertEquals("Erik", gems_jni_cn_dcn.getNickname());
		assertEquals("token-7001", gems_jni_cn_dcn.getToken());

		// At 7 days the stored login is too old, and the Downjoy login opens again.
		storeLogin(7);
		splash = launch();
		idle(4000);
		next(splash.get(), LoginActivity.class);
	}

	@Test
	public void aNewerServerVersionOpensTheUpdateLinkInstead() {
		// A server version one above the app's VERSION_CODE makes the splash open only the update
		// URL, tagged with the cn.dcn target, and nothing after it.
		server.version = VERSION_CODE + 1;
		ActivityController<ActivitySplashEntry> splash = launch();
		idle(4000);
		Intent update = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		assertEquals("http://localhost:18461/update?target=cn.dcn", update.getDataString());
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}

	@Test
	public void aNewerNoticeOpensTheNoticeWindowUntilItsBoxIsTicked() {
		storeLogin(0);
		server.noticeVersion = 3;
		// The box counts as ticked, but for version 2 only. The server's version 3 is newer, so
		// the notice must still show.
		prefs().edit().putBoolean("_notice_checked", true).putInt("NoticeVersion", 2).commit();
		ActivityController<ActivitySplashEntry> splash = launch();
		idle(4000);
		ActivityNotifyWindow notice = next(splash.get(), ActivityNotifyWindow.class);
		assertEquals("Notice", ((TextView) notice.findViewById(com.telrevel.vikingwars.cn.dcn.R.id.title)).getText());
		// The notice page is requested with the default language EN.
		assertEquals("http://localhost:18461/notice?lang=EN",
				shadowOf((android.webkit.WebView) notice.findViewById(com.telrevel.vikingwars.cn.dcn.R.id.webView)).getLastLoadedUrl());
		((CheckBox) notice.findViewById(com.telrevel.vikingwars.cn.dcn.R.id.doNotShowAgain)).setChecked(true);
		// With the box ticked, closing stores NoticeVersion 3 and continues to the game. The next
		// launch therefore skips the notice and goes straight to the game.
		notice.findViewById(com.telrevel.vikingwars.cn.dcn.R.id.btnClose).performClick();
		next(notice, gems.class);
		assertEquals(3, prefs().getInt("NoticeVersion", 0));

		splash = launch();
		idle(4000);
		next(splash.get(), gems.class);
	}

	@Test
	public void backOnTheSplashStartsNothing() {
		storeLogin(0);
		ActivityController<ActivitySplashEntry> splash = launch();
		// Back is pressed before the splash delay ends, so nothing is started even after 4000 ms.
		// The same is checked for the older splash class.
		splash.get().onBackPressed();
		idle(4000);
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		ActivitySplashCN_dcn older = Robolectric.buildActivity(ActivitySplashCN_dcn.class).setup().get();
		older.onBackPressed();
		idle(4000);
		assertNull(shadowOf(older).getNextStartedActivity());
	}

	@Test
	public void theLanguageThePlayerChoseApplies() {
		// The stored choice "KO" sets the default locale's language to "ko" as the splash starts.
		GemsConfig.setLocalLanguage(RuntimeEnvironment.getApplication(), "KO");
		launch();
		assertEquals("ko", Locale.getDefault().getLanguage());
	}

	@Test
	public void theOlderSplashLogsInTheSameWayAndReachesTheGame() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		// A failed login on a plain Activity starts the older splash, and that started intent is
		// used to build it.
		ExternalData.getInstance().onLoginFailed(from);
		ActivityController<ActivitySplashCN_dcn> splash = ActivityController.of(new ActivitySplashCN_dcn(), shadowOf(from).getNextStartedActivity()).setup();
		idle(2000);
		enter(next(splash.get(), LoginActivity.class), "Erik");
		splash.pause().resume();
		gems game = next(splash.get(), gems.class);
		assertEquals("Erik", ExternalData.getInstance().getNickname());

		// billing(game, 3, 30) opens a Downjoy payment dialog whose message begins with the
		// product name.
		ExternalData.getInstance().billing(game, 3, 30);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("大钻石"));
		// After logout, Downjoy no longer reports a login.
		ExternalData.getInstance().logout(game);
		assertFalse(Util.isLogined(game));
	}
}
