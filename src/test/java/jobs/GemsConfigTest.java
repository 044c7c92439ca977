/*
 * Checks GemsConfig's lookups of string, int, long and boolean settings, its shared-preference
 * helpers and its language-code mapping in both directions, under Robolectric.
 */
package jobs;

import static org.junit.Assert.*;

import android.content.Context;

import com.telrevel.vikingwars.utils.GemsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GemsConfigTest {
	/**
	 * The Robolectric application, used as the Context for the preference and language helpers.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void theLocalFileWinsOverTheSharedOneAndValuesConvert() {
		assertEquals("cn.dcn", GemsConfig.getString("target"));
		assertEquals("true", GemsConfig.getString("useKakao"));
		// The shared properties get a "target" of their own, yet getProperty still returns
		// "cn.dcn", so a key found locally is answered before the shared set. The finally block
		// removes the key even if the assertion fails, so later tests read the shared properties
		// unchanged.
		GemsConfig.shared.setProperty("target", "shared");
		try {
			assertEquals("cn.dcn", GemsConfig.getProperty("target", "default"));
		} finally {
			GemsConfig.shared.remove("target");
		}
		assertEquals("default", GemsConfig.getProperty("missing", "default"));
		assertEquals(100, GemsConfig.getInt("version.code"));
		// "target" holds "cn.dcn", which is not a number, so getInt returns 0 instead of throwing.
		assertEquals(0, GemsConfig.getInt("target"));
		assertEquals(0L, GemsConfig.getLong("missing"));
		assertTrue(GemsConfig.getBoolean("useGooglePlay"));
	}

	@Test
	public void prefsHelpersUseTheAppsOwnFile() {
		assertTrue(GemsConfig.setPrefString(app, "key", "value"));
		// Reads the preferences file named after the package directly, proving the helper wrote
		// there and not to some other file.
		assertEquals("value", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("key", null));
		assertTrue(GemsConfig.removePrefString(app, "key"));
		assertNull(GemsConfig.getPrefString(app, "key"));
		GemsConfig.setPrefBoolean(app, "flag", true);
		assertTrue(GemsConfig.getPrefBoolean(app, "flag"));
	}

	@Test
	public void languageCodesMapBothWays() {
		// A null context still gets the default "EN".
		assertEquals("EN", GemsConfig.getLocalLanguage(null));
		assertEquals("EN", GemsConfig.getLocalLanguage(app));
		GemsConfig.setLocalLanguage(app, "TC");
		assertEquals("TC", GemsConfig.getLocalLanguage(app));
		// "zh" and "zh_CN" both give SC, lower-case "zh_tw" still gives TC, and an unmapped code
		// such as "fr" falls back to EN.
		String[][] isoToCode = { { "ko", "KO" }, { "zh", "SC" }, { "zh_CN", "SC" }, { "zh_tw", "TC" }, { "fr", "EN" } };
		for (String[] pair : isoToCode) {
			assertEquals(pair[1], GemsConfig.getLangCodeFromISOLangCode(pair[0]));
		}
		// Both Chinese codes go back to "zh", lower-case "en" is accepted, and an unknown code
		// such as "XX" falls back to "en".
		String[][] codeToIso = { { "KO", "ko" }, { "en", "en" }, { "TC", "zh" }, { "SC", "zh" }, { "XX", "en" } };
		for (String[] pair : codeToIso) {
			assertEquals(pair[1], GemsConfig.getISOLangCodeFromLangCode(pair[0]));
		}
	}
}
