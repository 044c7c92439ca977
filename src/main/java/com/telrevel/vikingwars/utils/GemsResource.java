package com.telrevel.vikingwars.utils;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package, for the classes shared by every build.
 */
public class GemsResource {
	public static int getStringId(Context _context, String _strName) {
		return getIdentifier(_context, _strName, "string");
	}

	public static int getLayoutId(Context _context, String _strName) {
		return getIdentifier(_context, _strName, "layout");
	}

	public static int getStyleId(Context _context, String _strName) {
		return getIdentifier(_context, _strName, "style");
	}

	public static int getId(Context _context, String _strName) {
		return getIdentifier(_context, _strName, "id");
	}

	private static int getIdentifier(Context _context, String _strName, String _strType) {
		return _context.getResources().getIdentifier(_strName, _strType, _context.getPackageName());
	}
}
