package com.telrevel.vikingwars.forkakao;

import android.content.Context;
import android.util.Log;

import com.telrevel.vikingwars.utils.GemsConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's sound. The FMOD banks shipped in the assets' sound folder are copied into the game's
 * files folder, once per sound version; the sound engine itself is native.
 */
public class FModAudioPlayer {
	private static final String TAG = "FModAudioPlayer";
	private static final String ASSET_FOLDER = "sound";
	private static final String PREF_SOUND_VERSION = "sound_version";

	private static FModAudioPlayer ms_player = null;

	public static FModAudioPlayer sharedPlayer() {
		if (ms_player == null) {
			ms_player = new FModAudioPlayer();
		}
		return ms_player;
	}

	/**
	 * Copies the banks into _strPath when they are missing there or of another sound version, and
	 * records the version. Answers false when the copy fails.
	 */
	public boolean copyResource(String _strPath, String _strSoundVersion) {
		Context kContext = Cocos2dxActivity.getContext();
		boolean bSameVersion = _strSoundVersion.equals(GemsConfig.getPrefString(kContext, PREF_SOUND_VERSION));
		byte[] buffer = new byte[8192];
		try {
			for (String strBank : kContext.getAssets().list(ASSET_FOLDER)) {
				File kBank = new File(_strPath, strBank);
				if (bSameVersion && kBank.isFile()) {
					continue;
				}
				try (InputStream in = kContext.getAssets().open(ASSET_FOLDER + "/" + strBank);
						OutputStream out = new FileOutputStream(kBank)) {
					int iRead;
					while ((iRead = in.read(buffer)) > 0) {
						out.write(buffer, 0, iRead);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "copyResource failed: " + e.getMessage());
			return false;
		}
		return GemsConfig.setPrefString(kContext, PREF_SOUND_VERSION, _strSoundVersion);
	}

	public native void onCreate(String _strPath);

	public native void onUpdate();

	public native void onDestroy();
}
