/*
 * Robolectric tests that start the game activity for the cn.dcn build and drive it as the native
 * game would, through JNI handler messages and the gems_jni_cn_dcn entry points. They check what
 * Android then shows: dialogs, web views, toasts, started intents, the wake lock and stored
 * preferences. Native calls are only recorded by Natives, so assertions count them instead of
 * observing game effects. Each test starts from reset, which clears the singletons, stored
 * purchases, delivered Kakao messages and recorded calls.
 */
package jobs;

import static host.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.LoginActivity;
import com.downjoy.util.Util;
import com.kakao.api.Kakao;
import com.telrevel.vikingwars.cn.dcn.R;
import com.telrevel.vikingwars.forkakao.BillingInfo;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.utils.GemsConfig;

import host.Natives;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import platforms.ActivitySplashEntry;
import platforms.cn.dcn.Platform;
import platforms.cn.dcn.gems_jni_cn_dcn;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * The bank's text tells a fresh copy, which starts with "placeholder", from a file the test
	 * wrote and the game left in place.
	 */
	private static String bank(Activity game) throws Exception {
		return Files.readString(new File(game.getFilesDir(), "gems.fev").toPath());
	}

	@Test
	public void startCopiesTheSoundOncePerVersionClearsTheCacheAndHoldsTheWakeLock() throws Exception {
		File cached = new File(app.getCacheDir(), "page.html");
		assertTrue(cached.createNewFile());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		ActivityController<gems> game = startGame();
		// The first start copies the bank, empties the cache folder, cancels posted notifications
		// and takes the wake lock.
		assertTrue(bank(game.get()).startsWith("placeholder"));
		assertFalse(cached.exists());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		idle(100);
		// At least two onUpdate calls within 100 ms of looper time show that the update keeps
		// being scheduled while the game runs.
		assertTrue(Natives.count("onUpdate") >= 2);
		game.pause().stop();
		// The wake lock follows the lifecycle: released on stop, held again after resume, released
		// on destroy.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.restart().resume();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		game.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		int updates = Natives.count("onUpdate");
		idle(100);
		// Once the activity is destroyed, further looper time brings no more onUpdate calls.
		assertEquals(updates, Natives.count("onUpdate"));

		try (FileWriter changed = new FileWriter(new File(game.get().getFilesDir(), "gems.fev"))) {
			changed.write("same version");
		}
		// The stored sound version still matches, so copyResource skips the existing bank and the
		// overwritten text survives.
		assertEquals("same version", bank(startGame().get()));
		// A stored version unlike the one the game passes makes copyResource copy every bank
		// again.
		GemsConfig.setPrefString(app, "sound_version", "0");
		assertTrue(bank(startGame().get()).startsWith("placeholder"));
	}

	@Test
	public void aFailedSoundCopyShowsTheOutOfMemoryAlert() {
		// A directory at the bank's path makes opening the output file fail, so copyResource
		// returns false and the game shows the out_of_memory alert.
		assertTrue(new File(app.getFilesDir(), "gems.fev").mkdirs());
		startGame();
		assertEquals(app.getString(R.string.out_of_memory), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void webPagesOpenOnTheirUrlsWithTheirTitles() {
		Activity game = startGame().get();
		String event = "http://localhost:18461/event";
		// Each row holds the message code, its argument, the URL the page must load and its
		// expected title, null where the dialog has no title view; help, support and notice get
		// lang=EN appended from the local language.
		Object[][] pages = {
			{ gems.JNI_CLICK_HELP_MSG, null, "http://localhost:18461/help?lang=EN", "Help" },
			{ gems.JNI_CLICK_SEND_MAIL, null, "http://localhost:18461/support?lang=EN", "Support" },
			{ gems.JNI_CLICK_NOTICE, null, "http://localhost:18461/notice?lang=EN", "Notice" },
			{ gems.JNI_MOVE_TO_EVENT_PAGE, event, event, "Event" },
			{ gems.JNI_MOVE_TO_EVENT_WINNER_PAGE, event, event, "Event winners" },
			{ gems.JNI_OPEN_WEB_ON_WEBVIEW, event, event, null },
			{ gems.JNI_CLICK_OFFICIAL_PAGE, null, "http://localhost:18461/official", null },
		};
		for (Object[] page : pages) {
			send((Integer) page[0], page[1]);
			Dialog dialog = ShadowDialog.getLatestDialog();
			WebView webView = (WebView) dialog.findViewById(R.id.webView);
			assertEquals(page[2], shadowOf(webView).getLastLoadedUrl());
			TextView title = (TextView) dialog.findViewById(R.id.title);
			assertEquals(page[3], title == null ? null : title.getText().toString());
			dialog.dismiss();
		}
		// The official page's client shows a progress dialog when a page starts loading and hides
		// it when the page finishes.
		WebView official = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.webView);
		shadowOf(official).getWebViewClient().onPageStarted(official, "http://localhost:18461/official", null);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		shadowOf(official).getWebViewClient().onPageFinished(official, "http://localhost:18461/official");
		assertFalse(progress.isShowing());

		// This message opens the URL in an outside browser through an ACTION_VIEW intent instead
		// of a dialog.
		send(gems.JNI_OPEN_WEB_ON_BROWSER, event);
		Intent browser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(event, browser.getDataString());
	}

	@Test
	public void thePageBridgeBackKeyAndCloseButtonWork() throws Exception {
		ActivityController<gems> game = startGame();
		send(gems.JNI_MOVE_TO_EVENT_PAGE, "http://localhost:18461/event");
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView webView = (WebView) dialog.findViewById(R.id.webView);
		// The page reaches Java through the JavaScript interface registered under the name
		// "vikingwars".
		Object bridge = shadowOf(webView).getJavascriptInterface("vikingwars");
		call(bridge, "toast", "saved");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost:18461/event", null);
		// Only the second message reaches Kakao, URL-decoded and with its {name} placeholder
		// filled in; the first, with its bare percent sign, is not delivered.
		call(bridge, "sendKakaoMsg", "88110002", "100%");
		call(bridge, "sendKakaoMsg", "88110002", "Hi%20%7Bname%7D");
		assertEquals(1, Kakao.delivered().size());
		assertArrayEquals(new String[] { "88110002", "Hi Bjorn" }, Kakao.delivered().get(0));
		// The page's refresh request is answered on the next resume, and only once, since
		// isNeedRefresh clears the flag when read.
		call(bridge, "refreshUserData");
		game.pause().resume();
		game.pause().resume();
		assertEquals(1, Natives.count("refreshUserData"));

		shadowOf(webView).setCanGoBack(true);
		// Back steps back through the web view's history while it can, and closes the dialog once
		// there is none.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		shadowOf(webView).setCanGoBack(false);
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(dialog.isShowing());

		send(gems.JNI_MOVE_TO_EVENT_PAGE, "http://localhost:18461/event");
		dialog = ShadowDialog.getLatestDialog();
		// The close button and the bridge's finishWebView both dismiss the page.
		dialog.findViewById(R.id.btnClose).performClick();
		assertFalse(dialog.isShowing());
		send(gems.JNI_MOVE_TO_EVENT_PAGE, "http://localhost:18461/event");
		dialog = ShadowDialog.getLatestDialog();
		call(shadowOf((WebView) dialog.findViewById(R.id.webView)).getJavascriptInterface("vikingwars"), "finishWebView");
		assertFalse(dialog.isShowing());
	}

	/**
	 * Looks up the bridge method with one String parameter per argument, so a call without
	 * arguments finds the no-argument method.
	 */
	static void call(Object bridge, String method, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}

	@Test
	public void downjoyPaymentOpensForKnownGemPacksAndHandsAPaidOrderToTheGame() {
		Activity game = startGame().get();
		// Without a Downjoy login, billing only shows the "please login" toast and opens no
		// payment dialog.
		gems_jni_cn_dcn.inAppBilling(3, 30);
		idle(0);
		assertEquals("please login", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Platform.getInstance().getDownjoy(game).openLoginDialog(game, new CallbackListener() {});
		enter(next(game, LoginActivity.class), "Erik");
		// The expected first word of the payment message for gem ids 1 to 8, indexed by gid - 1,
		// so gid 3 expects packs[2]; null marks ids for which no dialog must open.
		String[] packs = { "小钻石", "中钻石", "大钻石", "超大钻石", "钻石山", null, "少量钻石", null };
		for (int gid = 1; gid <= packs.length; gid++) {
			ShadowAlertDialog.reset();
			gems_jni_cn_dcn.inAppBilling(gid, 10);
			idle(0);
			AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(packs[gid - 1], payment == null ? null : shadowOf(payment).getMessage().toString().split(" ")[0]);
		}
		BillingInfo gift = new BillingInfo(1, 10);
		gift.m_bIsGift = true;
		ShadowAlertDialog.reset();
		// A gift sent through JNI_BILLING_PLATFORM opens no payment dialog in this build.
		send(gems.JNI_BILLING_PLATFORM, gift);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// With the local language set to TC, the payment message starts with the pack name for
		// that language.
		GemsConfig.setLocalLanguage(game, "TC");
		gems_jni_cn_dcn.inAppBilling(3, 30);
		idle(0);
		AlertDialog payment = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(payment).getMessage().toString().startsWith("大鑽石"));
		// Confirming while Downjoy is not paying gives the game no receipt; once paying, one
		// confirmation hands over exactly one receipt.
		payment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(0, Natives.count("setLastReceipt"));

		Downjoy.setPaying(true);
		gems_jni_cn_dcn.inAppBilling(1, 10);
		idle(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(1, Natives.count("setLastReceipt "));
	}

	@Test
	public void aLoginFailureInTheGameForgetsTheLoginAndGoesBackToTheSplash() {
		storeLogin(0);
		Activity game = startGame().get();
		// A login failure sets the stored token's write time to 0 and starts the splash again.
		gems_jni_cn_dcn.onLoginFailed();
		idle(0);
		assertEquals(0, prefs().getLong("dcn_token_write", -1));
		next(game, ActivitySplashEntry.class);
	}

	@Test
	public void logoutLeavesTheGameRunningAndExitLogsOutFirstWhenAsked() {
		storeLogin(0);
		Activity game = startGame().get();
		Platform.getInstance().getDownjoy(game).openLoginDialog(game, new CallbackListener() {});
		enter(next(game, LoginActivity.class), "Erik");
		// Logout clears the Downjoy login and the token's write time but leaves the game activity
		// running without calling exitGame.
		gems_jni_cn_dcn.logout();
		idle(0);
		assertFalse(Util.isLogined(game));
		assertEquals(0, prefs().getLong("dcn_token_write", -1));
		assertSame(game, gems.getInstance());
		assertEquals(0, Natives.count("exitGame"));

		storeLogin(0);
		// Exit without logout calls exitGame and clears the gems instance but keeps the stored
		// login; with logout asked, the token's write time is also set to 0.
		send(gems.JNI_ON_GAME_EXIT, false);
		assertEquals(1, Natives.count("exitGame"));
		assertNull(gems.getInstance());
		assertNotEquals(0, prefs().getLong("dcn_token_write", 0));

		startGame();
		send(gems.JNI_ON_GAME_EXIT, true);
		assertEquals(2, Natives.count("exitGame"));
		assertEquals(0, prefs().getLong("dcn_token_write", -1));
	}

	@Test
	public void platformMessagesOpenTheUpdateLinkAndSwitchTheWakeLock() {
		Activity game = startGame().get();
		// This build opens its update URL with its target in the query; game start, custom
		// actions, the receipt result and the review page start no activity.
		send(gems.JNI_APP_OPEN_UPDATE_URI, null);
		assertEquals("http://localhost:18461/update?target=cn.dcn", shadowOf(game).getNextStartedActivity().getDataString());
		send(gems.JNI_WAKE_LOCK_OFF, null);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		send(gems.JNI_WAKE_LOCK_ON, null);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		send(gems.JNI_ON_GAME_START, null);
		send(gems.JNI_INVOKE_CUSTOM_ACTION, new android.util.Pair<Integer, Object>(1, null));
		send(gems.JNI_BILLING_PLATFORM_CHECK_RECEIPT_RESULT, new android.util.Pair<Integer, String>(0, "r"));
		send(gems.JNI_MOVE_TO_REVIEW_PAGE, null);
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void resumeBringsTheRunningGameForwardAndARefreshLinkReloadsUserData() {
		ActivityController<gems> game = startGame();
		// With the game stopped, the splash brings the existing game forward with REORDER_TO_FRONT
		// and finishes, instead of starting another.
		game.pause().stop();
		ActivitySplashEntry splash = Robolectric.buildActivity(ActivitySplashEntry.class).setup().get();
		Intent forward = shadowOf(splash).getNextStartedActivity();
		assertEquals(gems.class.getName(), forward.getComponent().getClassName());
		assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertTrue(splash.isFinishing());

		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gems://open?refresh=true"))).start().resume();
		assertEquals(1, Natives.count("refreshUserData"));
		game.pause().resume();
		assertEquals(1, Natives.count("refreshUserData"));
	}
}
