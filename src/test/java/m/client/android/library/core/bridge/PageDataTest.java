/*
 * Covers the three stores a page can use. Parameters are set, read and removed within the screen;
 * variables last while the app runs; storage values outlive reopening the start page. Missing keys
 * answer "", lists come back as JSON with a keys array and a values object, and resetting storage
 * clears only the page's own keys. Storage lookups fall back to values AppConfig recorded at
 * start.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import kr.go.galrovel.BridgeTestBase;
import m.client.android.library.core.utils.ResourceUtils;

public class PageDataTest extends BridgeTestBase {

	@Test
	public void pageParametersAreSetReadAndRemoved() throws Exception {
		openStartPage();
		InterfaceJavascript page = bridge();
		page.wnSetParameter("a", "1");
		// wnSetParameter and wnPutParameter both store a parameter that later calls can read.
		page.wnPutParameter("b", "2");
		assertEquals("1", page.wnGetParameter("a"));
		assertEquals("2", new JSONObject(page.wnListAllParameters()).getJSONObject("values").getString("b"));

		page.wnRemoveParameter("a");
		// A removed or missing key reads as "".
		assertEquals("", page.wnGetParameter("a"));
		page.wnRemoveAllParameter();
		assertEquals(0, new JSONObject(page.wnListAllParameters()).getJSONArray("keys").length());
	}

	@Test
	public void variablesLiveWhileTheAppRuns() throws Exception {
		openStartPage();
		InterfaceJavascript page = bridge();
		page.wnSetVariable("user", "kim");
		assertEquals("kim", page.wnGetVariable("user"));
		assertEquals("kim", new JSONObject(page.wnListAllVariables()).getJSONObject("values").getString("user"));

		// wn2DataRemoveGlobal removes a variable set by wnSetVariable.
		page.wn2DataRemoveGlobal("user");
		assertEquals("", page.wnGetVariable("user"));
		page.wnSetVariable("other", "x");
		// Reset answers status SUCCESS and empties every variable.
		assertEquals("SUCCESS", new JSONObject(page.wnResetAllVariables()).getString("status"));
		assertEquals("", page.wnGetVariable("other"));
	}

	@Test
	public void storedValuesOutliveTheScreen() throws Exception {
		openStartPage();
		bridge().wnSetVariableToStorage("token", "t1");
		bridge().wnSetVariableToStorage("gone", "g");
		bridge().wn2DataRemoveStorage("gone");

		// A second start page gets a new bridge; only storage values carry over, and the removed
		// key stays gone.
		openStartPage();
		InterfaceJavascript page = bridge();
		assertEquals("t1", page.wnGetVariableFromStorage("token"));
		assertEquals("", page.wnGetVariableFromStorage("gone"));
		assertTrue(new JSONObject(page.wnListAllStorageVariables()).getJSONObject("values").has("token"));

		page.wnResetAllStorageVariables();
		assertFalse(new JSONObject(page.wnListAllStorageVariables()).getJSONObject("values").has("token"));
	}

	@Test
	public void storageHoldsOnlyThePagesValues() throws Exception {
		openStartPage();
		bridge().wnSetVariableToStorage("token", "t1");
		// Only the one key the page set is listed, and the reset below leaves the saved locale
		// preference in place.
		assertEquals(1, new JSONObject(bridge().wnListAllStorageVariables()).getJSONArray("keys").length());
		bridge().wnResetAllStorageVariables();
		assertFalse(ResourceUtils.getPref("CF_SAVED_LOCALE_LANG", activity).isEmpty());
	}

	@Test
	public void storageFallsBackToTheValuesTheStartRecorded() {
		openStartPage();
		// Nothing was stored under urlscheme by the page, so the lookup answers with the value
		// AppConfig recorded.
		mobile.client.android.library.core.common.AppConfig.getInstance().putStoredValue("urlscheme", "q=1");
		assertEquals("q=1", bridge().wnGetVariableFromStorage("urlscheme"));
	}
}
