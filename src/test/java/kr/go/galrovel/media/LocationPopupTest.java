/*
 * Tests the current-position plugin and the date and time pickers through MediaTestBase's call(),
 * which returns the plugin's synchronous JSON answer. Results that arrive later are read as the
 * JavaScript URL the bridge loads, with lastLoaded() or awaitLoaded(). Each position test sets the
 * GPS provider state through the location manager's shadow before it makes the request. Picker
 * tests press the shown dialog's buttons and decode the JSON string that the response call
 * carries.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Current position (WNInterfaceLocation plugin) and the date and time pickers (WNInterfacePopup). */
public class LocationPopupTest extends MediaTestBase {

	/**
	 * The activity's location manager; its shadow turns providers on or off and feeds simulated
	 * fixes.
	 */
	private LocationManager locations() {
		return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	private String position(String timeout) throws Exception {
		// Every option is sent as a string, and the callback name is always "onPosition", so each
		// test only varies the timeout.
		return call("wn2PluginLocationGetCurrentPosition", new JSONObject().put("timeout", timeout).put("maximumAge", "0")
				.put("enableHighAccuracy", "true").put("callback", "onPosition").toString());
	}

	@Test
	public void reportedLocationReachesCallback() throws Exception {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on, the request answers SUCCESS at once, and the fix arrives later through the
		// callback.
		assertEquals("{\"status\":\"SUCCESS\"}", position("2000"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.5665);
		here.setLongitude(126.978);
		shadowOf(locations()).simulateLocation(here);
		// Latitude and longitude reach the callback as strings, for example "37.5665" and
		// "126.978".
		assertEquals("javascript:onPosition({\"status\":\"SUCCESS\",\"message\":\"SUCCESS\",\"coords\":"
				+ "{\"latitude\":\"37.5665\",\"longitude\":\"126.978\"}})", lastLoaded());
	}

	@Test
	public void noLocationAnswersTimeout() throws Exception {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A 50 timeout with no fix makes the plugin report TIMEOUT later, so the test waits for a
		// URL with the callback's prefix instead of reading lastLoaded().
		position("50");
		assertEquals("javascript:onPosition({\"status\":\"Fail\",\"message\":\"TIMEOUT\"});",
				awaitLoaded("javascript:onPosition("));
	}

	@Test
	public void requestWithoutTimeoutAnswersFail() throws Exception {
		// When the options have no timeout, the plugin answers FAIL synchronously.
		assertEquals("{\"status\":\"FAIL\"}", call("wn2PluginLocationGetCurrentPosition",
				new JSONObject().put("maximumAge", "0").put("enableHighAccuracy", "true").put("callback", "onPosition").toString()));
	}

	@Test
	public void gpsOffAsksToOpenLocationSettings() throws Exception {
		shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		position("2000");
		// With GPS off, the request shows a dialog; its positive button leads to the system
		// location settings.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		// Accepting the dialog also stores AGREEMENT as true in the "location.pref" preferences.
		assertTrue(activity.getSharedPreferences("location.pref", 0).getBoolean("AGREEMENT", false));
	}

	/**
	 * Requests a picker, which answers PROCESSING, lets the dialog appear with idle(), and
	 * confirms the initial value with the positive button.
	 */
	private void pick(String callback, String type, String init) throws Exception {
		assertEquals("PROCESSING", new JSONObject(call("wnRequestDatePicker", callback, type, init, "", "")).getString("status"));
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void chosenDateReachesResponse() throws Exception {
		// The "YMD" type with init "20240315" is expected back as yyyy "2024", MM "03" and dd
		// "15".
		pick("onDate", "YMD", "20240315");
		String url = lastLoaded();
		String prefix = "javascript:WNResponseDatePicker(\"onDate\", ";
		assertTrue(url, url.startsWith(prefix));
		// The response's second argument is a JSON string literal, so JSONTokener first reads it
		// as a string and that string is then parsed as an object.
		JSONObject date = new JSONObject(new org.json.JSONTokener(url.substring(prefix.length())).nextValue().toString())
				.getJSONObject("dateInfo");
		assertEquals("SUCCESS", date.getString("status"));
		assertEquals("2024", date.getString("yyyy"));
		assertEquals("03", date.getString("MM"));
		assertEquals("15", date.getString("dd"));
	}

	@Test
	public void chosenTimeReachesResponse() throws Exception {
		pick("onTime", "HM24", "0930");
		String url = lastLoaded();
		// The argument starts after the first ", " in the URL, which follows the quoted callback
		// name.
		JSONObject time = new JSONObject(new org.json.JSONTokener(url.substring(url.indexOf(", ") + 2)).nextValue()
				.toString()).getJSONObject("dateInfo");
		// The "HM24" type with init "0930" is expected back as HH "09" and mm "30".
		assertEquals("09", time.getString("HH"));
		assertEquals("30", time.getString("mm"));
	}

	@Test
	public void cancelledPickerAnswersFail() throws Exception {
		call("wnRequestDatePicker", "onDate", "YM", "202403", "", "");
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button sends FAIL with the error "cancel.", escaped inside the string
		// argument.
		assertEquals("javascript:WNResponseDatePicker(\"onDate\", \"{\\\"status\\\":\\\"FAIL\\\",\\\"error\\\":\\\"cancel.\\\"}\")",
				lastLoaded());
	}
}
