/*
 * Drives the gems activity by sending it JNI message codes through TestHost.send, then reads the
 * effects in the Kakao and PlayStore records and in Natives.count. One test covers Kakao friend
 * messages across logout and unregister, and another covers a Kakao link that asks before sending.
 * The third covers Play purchases and gifts, which stay held until a verification result consumes
 * them. Each test starts from reset() and startGame().
 */
package jobs;

import static host.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.android.vending.billing.PlayStore;
import com.android.vending.billing.PurchaseActivity;
import com.kakao.api.Kakao;
import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.forkakao.gems;

import host.Natives;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KakaoAndPlayTest {
	@Before
	public void setUp() throws Exception {
		reset();
	}

	/**
	 * Joins every delivered message as "id:text;" so the whole delivery history is compared as one
	 * string. For example, two messages give "88110002:join;88110003:gems;".
	 */
	private static String delivered() {
		StringBuilder messages = new StringBuilder();
		for (String[] message : Kakao.delivered()) {
			messages.append(message[0]).append(':').append(message[1]).append(';');
		}
		return messages.toString();
	}

	@Test
	public void kakaoMessagesReachFriendsUntilTheSessionEnds() {
		startGame();
		assertEquals("88110001", KakaoData.getInstance().getUserId());
		assertEquals("Bjorn", KakaoData.getInstance().getNickname());
		send(gems.JNI_KAKAO_ON_SUCCESS_INVITE, new Pair<String, String>("88110002", "join"));
		send(gems.JNI_KAKAO_ON_SUCCESS_GIVE_GEM, new Pair<String, String>("88110003", "gems"));
		// The expected history below holds only the first two messages, so this message to friend
		// id "99" is never delivered.
		send(gems.JNI_KAKAO_SEND_MESSAGE, new Pair<String, String>("99", "lost"));
		assertEquals("88110002:join;88110003:gems;", delivered());
		send(gems.JNI_KAKAO_REFRESH_FRIENDS, null);
		// A friend refresh is checked only by its "onKakaoFriendsSet" entry under the log tag
		// "gems".
		assertTrue(ShadowLog.getLogsForTag("gems").stream().anyMatch(log -> log.msg.equals("onKakaoFriendsSet")));

		send(gems.JNI_KAKAO_LOGOUT, null);
		assertEquals("", KakaoData.getInstance().getNickname());
		// After logout the nickname is empty, and this send adds nothing to the history.
		send(gems.JNI_KAKAO_SEND_MESSAGE, new Pair<String, String>("88110002", "after logout"));
		assertEquals("88110002:join;88110003:gems;", delivered());
		// Starts the game again so the unregister runs with a logged-in user, whose id it then
		// clears.
		startGame();
		send(gems.JNI_KAKAO_UNREGISTER, null);
		assertEquals("", KakaoData.getInstance().getUserId());
	}

	@Test
	public void aKakaoLinkAsksBeforeSendingThePlayersMessage() throws Exception {
		ActivityController<gems> game = startGame();
		// The message holds the {name} placeholder, a '%' and a '+', and all three must survive
		// query encoding and substitution. {name} becomes the nickname "Bjorn".
		Uri link = new Uri.Builder().scheme("gems").authority("kakao").appendQueryParameter("friend_kakao_id", "88110002")
				.appendQueryParameter("kakao_msg", "{name} sent you 100% + 5 gems").build();
		// Negative first, then positive. The dialog shows the same text both times, but only the
		// positive answer sends, so exactly one message is delivered.
		for (int button : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			// Pausing, handing over the link as a new intent and resuming mimics the link arriving
			// while the game runs.
			game.pause().newIntent(new Intent(Intent.ACTION_VIEW, link)).resume();
			AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Bjorn sent you 100% + 5 gems", shadowOf(confirm).getMessage());
			confirm.getButton(button).performClick();
			idle(0);
		}
		assertEquals("88110002:Bjorn sent you 100% + 5 gems;", delivered());
	}

	/** Runs the store's purchase screen for what the game started, and hands its result back. */
	private static void purchaseScreen(gems game) {
		Intent buy = shadowOf(game).getNextStartedActivityForResult().intent;
		// setup() runs onCreate, which sets the result and finishes at once, so the result can be
		// handed back right away. idle(0) then lets the game's posted work run.
		PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, buy).setup().get();
		shadowOf(game).receiveResult(buy, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle(0);
	}

	@Test
	public void aPaidPurchaseGoesToTheGameAndIsConsumedOnlyOnceVerified() {
		ActivityController<gems> game = startGame();
		send(gems.JNI_BILLING_BUY, "gems_100");
		purchaseScreen(game.get());
		// Payment is off by default, so the purchase comes back cancelled and the native side is
		// never told.
		assertEquals(0, Natives.count("onPurchased"));

		// From here a purchase succeeds and stays in PlayStore's held list until it is consumed.
		PlayStore.setPaying(true);
		send(gems.JNI_BILLING_BUY, "gems_100");
		purchaseScreen(game.get());
		String receipt = PlayStore.getPurchases().get(0);
		assertEquals(1, Natives.count("onPurchased " + receipt));
		// Verification result 1 leaves the purchase held. Resuming then reports it to the native
		// side again, so its count rises to 2.
		send(gems.JNI_BILLING_VERIFY_PURCHASE_RESULT, new Pair<Integer, String>(1, receipt));
		game.pause().resume();
		assertEquals(2, Natives.count("onPurchased " + receipt));
		// Result 0 consumes the purchase, which empties the held list.
		send(gems.JNI_BILLING_VERIFY_PURCHASE_RESULT, new Pair<Integer, String>(0, receipt));
		assertTrue(PlayStore.getPurchases().isEmpty());

		// A gift for 42 is bought with "42" as its developer payload, which shows up in the
		// purchase JSON.
		send(gems.JNI_BILLING_GIFT, new Pair<String, Integer>("gems_100", 42));
		purchaseScreen(game.get());
		String gift = PlayStore.getPurchases().get(0);
		assertTrue(gift, gift.contains("\"developerPayload\":\"42\""));
		assertEquals(1, Natives.count("onPurchased " + gift));
		send(gems.JNI_BILLING_VERIFY_PURCHASE_RESULT_GIFT, new Pair<Integer, String>(0, gift));
		assertTrue(PlayStore.getPurchases().isEmpty());
	}
}
