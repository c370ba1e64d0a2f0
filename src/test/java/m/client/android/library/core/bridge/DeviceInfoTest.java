/*
 * Checks what the page learns about the device and app: model, type, OS level, package id, memory,
 * display and orientation, the resource path for a known key and ERROR for an unknown one, and
 * YES/NO or a true/false installed flag for a package. The locale test sets a language, reads back
 * its script path and shows wn2LocaleSet saving the language in preferences.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

import kr.go.galrovel.BridgeTestBase;
import m.client.android.library.core.utils.ResourceUtils;

public class DeviceInfoTest extends BridgeTestBase {

	@Test
	public void deviceAndAppInformationIsAnswered() throws Exception {
		openStartPage();
		InterfaceJavascript page = bridge();
		assertEquals(Build.MODEL, new JSONObject(page.wnGetDeviceInfoByJson()).getString("DEVINFO_MODEL"));
		JSONObject device = new JSONObject(page.wn2InfoDevice());
		// The device reports its type as PHONE.
		assertEquals("PHONE", device.getString("type"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), device.getJSONObject("os").getString("version"));
		assertEquals("kr.go.galrovel", new JSONObject(page.wn2InfoApp()).getJSONObject("app").getString("id"));
		assertTrue(new JSONObject(page.wnMorpheusInfo()).has("release_version"));
		assertTrue(new JSONObject(page.wnMemoryInfo()).has("availMem"));
		assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels), page.wnGetDisplayWidth());
		assertEquals("PORT", page.wnGetOrientation());

		// The APP key maps to the asset root; any other key such as X answers status ERROR.
		assertEquals("file:///android_asset", new JSONObject(page.wnGetResourcePath("APP")).getString("path"));
		assertEquals("ERROR", new JSONObject(page.wnGetResourcePath("X")).getString("status"));
		assertEquals("YES", page.wnCheckAppInstalled("kr.go.galrovel"));
		assertEquals("NO", page.wnCheckAppInstalled("no.such.app"));
		assertTrue(new JSONObject(page.wn2AppsInfo("kr.go.galrovel")).getBoolean("installed"));
		assertFalse(new JSONObject(page.wn2AppsInfo("no.such.app")).getBoolean("installed"));
	}

	@Test
	public void localeIsChangedAndKept() {
		openStartPage();
		InterfaceJavascript page = bridge();
		// The language before any change is ko.
		assertEquals("ko", page.wnGetLocale());
		String localeFile = page.wnSetLocale("en_US");
		// Setting a locale returns the path of that locale's script under res/www/locale, and the
		// same path is given back by wnGetLocaleFilePath.
		assertEquals("file:///android_asset/res/www/locale/en_US.js", localeFile);
		assertEquals("en_US", page.wn2LocaleGet());
		assertEquals(localeFile, page.wnGetLocaleFilePath());

		// the next start reads the saved language (AppConfig.checkLicense)
		page.wn2LocaleSet("ja");
		// The language is stored under the CF_SAVED_LOCALE_LANG preference.
		assertEquals("ja", ResourceUtils.getPref("CF_SAVED_LOCALE_LANG", activity));
	}
}
