package com.telrevel.vikingwars.forkakao;

import android.content.Context;

/**
 * The platform calls of the older version of a build, before PlatformInterface.
 */
public interface IExternalData {
	void onLoginFailed(Context _context);

	void logout(Context _context);

	void billing(Context _context, int _iGid, int _iMoney);

	void invokeCustomAction(int _iValue);
}
