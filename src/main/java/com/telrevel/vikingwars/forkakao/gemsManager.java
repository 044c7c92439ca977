package com.telrevel.vikingwars.forkakao;

import android.app.Activity;

import com.telrevel.vikingwars.utils.GemsConfig;

/**
 * The app-wide state shared by the splash, the game activity and the platform: the current
 * activity, the platform, the versions from the server's version file, whether a game activity is
 * alive in the background, and a refresh that a page asked for.
 */
public class gemsManager {
	private static gemsManager ms_instance = null;

	private Activity 			m_kCurrentActivity 		= null;
	private PlatformInterface 	m_kPlatformInterface 	= null;
	private IExternalData 		m_kExternalData 		= null;
	private int 				m_iServerVersion 		= 0;
	private int 				m_iNoticeCurrentVersion = 0;
	private boolean 			m_bGemsInBackground 	= false;
	private boolean 			m_bNeedRefresh 			= false;

	public static gemsManager getInstance() {
		if (ms_instance == null) {
			ms_instance = new gemsManager();
		}
		return ms_instance;
	}

	public void setCurrentActivity(Activity _kActivity) {
		m_kCurrentActivity = _kActivity;
	}

	public Activity getCurrentActivity() {
		return m_kCurrentActivity;
	}

	public String getPackageName() {
		return m_kCurrentActivity.getPackageName();
	}

	public void setPlatformInterface(PlatformInterface _kPlatformInterface) {
		m_kPlatformInterface = _kPlatformInterface;
	}

	public PlatformInterface getPlatformInterface() {
		return m_kPlatformInterface;
	}

	public void setExternalData(IExternalData _kExternalData) {
		m_kExternalData = _kExternalData;
	}

	public void setServerVersion(int _iServerVersion) {
		m_iServerVersion = _iServerVersion;
	}

	public void setNoticeCurrentVersion(int _iNoticeCurrentVersion) {
		m_iNoticeCurrentVersion = _iNoticeCurrentVersion;
	}

	public int getNoticeCurrentVersion() {
		return m_iNoticeCurrentVersion;
	}

	/**
	 * True when the server's version is above this build's version.code. A version file that
	 * could not be read leaves the server version at 0, which never asks for an update.
	 */
	public boolean needUpdate() {
		return m_iServerVersion > GemsConfig.getInt("version.code");
	}

	public void openUpdateUri() {
		if (m_kPlatformInterface != null) {
			m_kPlatformInterface.openUpdateUri(m_kCurrentActivity, getPackageName());
		}
	}

	/** The older splash's name for openUpdateUri. */
	public void invalidVersion() {
		openUpdateUri();
	}

	/** True while a game activity that went to the background is still alive. */
	public boolean resumeToGems() {
		return m_bGemsInBackground;
	}

	public void onGemsStop() {
		m_bGemsInBackground = true;
	}

	public void onGemsDestroy() {
		m_bGemsInBackground = false;
	}

	public void setNeedRefresh(boolean _bNeedRefresh) {
		m_bNeedRefresh = _bNeedRefresh;
	}

	/** A refresh asked for is answered once: reading it clears it. */
	public boolean isNeedRefresh() {
		boolean bNeedRefresh = m_bNeedRefresh;
		m_bNeedRefresh = false;
		return bNeedRefresh;
	}
}
