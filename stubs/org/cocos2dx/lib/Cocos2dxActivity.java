/*
 * Stand-in for the cocos2d-x engine's activity (the engine and its renderer are not rebuilt here).
 * It keeps what the game activity uses of it: the current context, and runOnGLThread, which runs
 * the task at once because there is no GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
	}

	public void runOnGLThread(Runnable pRunnable) {
		pRunnable.run();
	}
}
