package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStore;
import com.downjoy.CallbackListener;
import com.downjoy.Downjoy;
import com.downjoy.LoginActivity;
import com.kakao.api.Kakao;
import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import platforms.cn.dcn.ExternalData;
import platforms.cn.dcn.Platform;

/** The host around each test: the game server stand-in on this machine and a fresh app state. */
public final class TestHost {
	public static final int VERSION_CODE = GemsConfig.getInt("version.code");
	private static GameServer server = null;

	public static GameServer reset() throws Exception {
		if (server == null) {
			server = new GameServer(GameServer.PORT, VERSION_CODE, 0);
			server.start();
		}
		server.version = VERSION_CODE;
		server.noticeVersion = 0;
		server.registrations.clear();
		// The splash's version request runs at once instead of on a pool thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		for (Class<?> singleton : new Class<?>[] { gemsManager.class, Platform.class, ExternalData.class, KakaoData.class }) {
			for (Field field : singleton.getDeclaredFields()) {
				if (field.getType() == singleton) {
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		Downjoy.getInstance(null, null, null, null, null).logout(null, new CallbackListener() {});
		Downjoy.setPaying(false);
		PlayStore.setPaying(false);
		for (String purchase : PlayStore.getPurchases()) {
			PlayStore.consume(purchase);
		}
		Kakao.delivered().clear();
		Natives.calls.clear();
		return server;
	}

	/** The game activity, started as the splash starts it: after the platform registered itself. */
	public static ActivityController<gems> startGame() {
		Platform.getInstance();
		return Robolectric.buildActivity(gems.class).setup();
	}

	/** Posts a message to the game activity's handler, as the native game does, and runs it. */
	public static void send(int what, Object obj) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = obj;
		gems.getInstance().getJniHandler().sendMessage(msg);
		idle(0);
	}

	/** Waits, running the main looper, until what other threads do makes the condition true. */
	public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The activity that from started last, which must be of the given class, started for real. */
	public static <T extends Activity> T next(Activity from, Class<T> activityClass) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(activityClass.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	/** Answers the Downjoy login screen: OK with a name, or Cancel with null. */
	public static void enter(LoginActivity login, String name) {
		if (name == null) {
			login.findViewById(android.R.id.button2).performClick();
		} else {
			((TextView) login.findViewById(android.R.id.edit)).setText(name);
			login.findViewById(android.R.id.button1).performClick();
		}
	}

	/** Prints and answers what the activity's screen shows. */
	public static String show(String screen, Activity activity) {
		String shown = texts(activity.getWindow().getDecorView());
		System.out.println(screen + ": " + shown);
		return shown;
	}

	/** Stores a Downjoy login as the splash does, written the given number of days ago. */
	public static void storeLogin(int daysAgo) {
		prefs().edit().putString("dcn_member_id", "7001").putString("dcn_nickname", "Erik").putString("dcn_token", "token-7001")
				.putLong("dcn_token_write", System.currentTimeMillis() - daysAgo * 86400000L).commit();
	}

	/** Every text that the view shows, in order. */
	public static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + " ";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts.toString();
	}

	public static android.content.SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(
				RuntimeEnvironment.getApplication().getPackageName(), 0);
	}
}
