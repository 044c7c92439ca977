/*
 * Reads configuration values from two classpath properties files and keeps small settings in the
 * app's private preferences. A static initializer loads both files once, when the class is first
 * used. Every getter then looks a key up in the local set first, falls back to the shared set, and
 * then to a default. Typed getters turn a missing or unparsable value into 0 or false instead of
 * throwing. The language helpers keep a language code in the preferences file and map it to and
 * from ISO language codes.
 */
package com.telrevel.vikingwars.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class GemsConfig {
	public static final String TAG = GemsConfig.class.getCanonicalName();
	public static final String localPath = "properties/";
	public static final String sharedPath = "com/telrevel/vikingwars/properties/";
	public static final String gemsPropertiesFile = "gems.properties";
	/**
	 * Loaded from localPath; its entries override same-named entries in shared.
	 */
	public final static Properties local = new Properties();
	public final static Properties shared = new Properties();
	
	static {
		// Runs once, on first use of the class. An IOException stops loading at that point, so a
		// failure on the first file leaves both sets empty and getters return their defaults.
		try {
			Log.d(TAG,"GemsConfig class initiated");
			Log.d(TAG,"Language : "+Locale.getDefault().getLanguage());
			Log.d(TAG,"Country : "+Locale.getDefault().getCountry());
			Log.d(TAG,"Device : "+Build.DEVICE);
			Log.d(TAG,"Manufacturer : "+Build.MANUFACTURER);
			Log.d(TAG,"Display : "+Build.DISPLAY);
			Log.d(TAG,"Version : "+Build.ID+" "+Build.VERSION.RELEASE );
			
			// Resources are found through the class loader, so both files must be packaged on the
			// classpath under these paths.
			InputStream localStream = GemsConfig.class.getClassLoader().getResourceAsStream(localPath + gemsPropertiesFile);
			local.load(localStream);
			localStream.close();
			InputStream sharedStream = GemsConfig.class.getClassLoader().getResourceAsStream(sharedPath + gemsPropertiesFile);
			shared.load(sharedStream);
			sharedStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getString(String key) {
		return getString(key, null);
	}
	
	public static String getString(String key, String defaultValue) {
		// The shared lookup is the default of the local lookup. A key in both returns the local
		// value; a key in neither returns defaultValue, which is null from the one-argument form.
		return (local.getProperty(key, shared.getProperty(key, defaultValue)));
	}

	public static String getProperty(String key) {
		return getProperty(key, null);
	}
	
	public static String getProperty(String key, String defaultValue) {
		return (getString(key, defaultValue));
	}

	public static long getLong(String key) {
		String str = getString(key);
		long ret = 0;
		// A missing key passes null to parseLong, which throws. That case and non-numeric text
		// such as "12a" fall to the empty catch and return 0, so 0 cannot be told apart from a
		// stored "0".
		try {
			ret = Long.parseLong(str);
		} catch (Exception e) {}
		return (ret);
	}
	
	public static int getInt(String key) {
		String str = getString(key);
		int ret = 0;
		// Same rules as getLong, plus range: "3000000000" exceeds int, fails to parse and gives 0.
		try {
			ret = Integer.parseInt(str);
		} catch (Exception e) {}
		return (ret);
	}
	
	@SuppressLint("DefaultLocale")
	public static Boolean getBoolean(String key) {
		Boolean ret = false;
		// Only "true" in any letter case yields true. A missing key makes toLowerCase throw on
		// null, which is logged and leaves false.
		try {
			ret = getString(key).toLowerCase().equals("true");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (ret);
	}

	public static Boolean getPrefBoolean(Context _context, String _key) {
	    // Every preference helper opens the same private file named after the package, so boolean
	    // and string keys share one namespace.
	    SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
	    return (pref.getBoolean(_key, false));
	}

	public static boolean setPrefBoolean(Context _context, String _key, Boolean _value) {
		SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
		// commit writes synchronously and returns whether the write succeeded.
		return (pref.edit().putBoolean(_key, _value).commit());
	}
	
	public static String getPrefString(Context _context, String _key) {
	    SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
	    return (pref.getString(_key, null));
	}

	public static boolean setPrefString(Context _context, String _key, String _value) {
		SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
		return (pref.edit().putString(_key, _value).commit());
	}

	public static boolean removePrefString(Context _context, String _key) {
		// removePref drops the key whatever its stored type.
		return (removePref(_context, _key));
	}

	public static boolean removePref(Context _context, String _key) {
		SharedPreferences pref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
		return (pref.edit().remove(_key).commit());
	}

	/**
	 * Synchronized on the class. The value goes under the same "lang_code" key that
	 * getLocalLanguage reads.
	 */
	public synchronized static void setLocalLanguage(Context _context, String _strLangCode) {
		setPrefString(_context, "lang_code", _strLangCode);
	}

	public static String getLocalLanguage(Context _context) {
		String strLangCode = null;
		
		// Without a context preferences cannot be read, so English is assumed.
		if (_context == null)
			strLangCode = "EN";
		else {
		strLangCode = getPrefString(_context, "lang_code");
		
		if (strLangCode == null) { // prefs not set, then use system default lang
			// getLanguage returns only the language part, such as "zh", which maps to SC below.
			String strISOLangCode = _context.getResources().getConfiguration().locale.getLanguage();
			Log.d(TAG,"System Locale : "+strISOLangCode);
			strLangCode = getLangCodeFromISOLangCode(strISOLangCode);
		}
		}
		
		return (strLangCode);
	}
	
	public static String getLangCodeFromISOLangCode(String _strISOCode) {
		String strLangCode = null;

		// Matching ignores case. Any other code, such as "fr", falls to EN.
		if (_strISOCode.equalsIgnoreCase("ko"))
			strLangCode = "KO";
		else if (_strISOCode.equalsIgnoreCase("zh") || _strISOCode.equalsIgnoreCase("zh_cn")) 
			strLangCode = "SC";
		else if (_strISOCode.equalsIgnoreCase("zh_tw"))  
			strLangCode = "TC";
		else // en
			strLangCode = "EN";
		
		return(strLangCode);
	}

	public static String getISOLangCodeFromLangCode(String _strLangCode) {
		String strISOLangCode = null;
		// Both Chinese codes map to "zh", so TC and SC cannot be recovered from the result.
		// Unknown codes become "en".
		if (_strLangCode.equalsIgnoreCase("KO"))
			strISOLangCode = "ko";
		else if (_strLangCode.equalsIgnoreCase("EN"))
			strISOLangCode = "en";
		else if (_strLangCode.equalsIgnoreCase("TC"))
			strISOLangCode = "zh";
		else if (_strLangCode.equalsIgnoreCase("SC"))
			strISOLangCode = "zh";
		else // default en
			strISOLangCode = "en";

		return(strISOLangCode);
	}
}
