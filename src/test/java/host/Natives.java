/*
 * Robolectric shadows replace selected methods of gems, the dcn Platform, gemsBilling and
 * FModAudioPlayer, so that each call only appends a line naming it, and its argument where there
 * is one, to calls. Tests clear the list in reset and check it with count.
 */
package host;

import com.telrevel.vikingwars.forkakao.FModAudioPlayer;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsBilling;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import platforms.cn.dcn.Platform;

/** Records the calls that the Java shell makes into the native game, which is absent here. */
public class Natives {
	/**
	 * A synchronized list lets any thread add entries; iterating it still needs its lock, which
	 * count takes.
	 */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	/** How many calls begin with the given text. */
	public static int count(String call) {
		synchronized (calls) {
			// Matching is by prefix, so "setLastReceipt " counts every receipt and "onUpdate"
			// counts every update call.
			return (int) calls.stream().filter(c -> c.startsWith(call)).count();
		}
	}

	@Implements(gems.class)
	public static class ShadowGems extends ShadowActivity {
		@Implementation
		protected void refreshUserData() {
			calls.add("refreshUserData");
		}

		@Implementation
		protected static void exitGame() {
			calls.add("exitGame");
		}
	}

	@Implements(Platform.class)
	public static class ShadowPlatform {
		@Implementation
		protected void setLastReceipt(String receipt) {
			calls.add("setLastReceipt " + receipt);
		}
	}

	@Implements(gemsBilling.class)
	public static class ShadowGemsBilling {
		@Implementation
		protected void onPurchased(String receipt) {
			calls.add("onPurchased " + receipt);
		}
	}

	@Implements(FModAudioPlayer.class)
	public static class ShadowFModAudioPlayer {
		@Implementation
		protected void onUpdate() {
			calls.add("onUpdate");
		}
	}
}
