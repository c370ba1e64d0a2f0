/*
 * Tests of the extended interface's bridge methods for location, permissions, system settings,
 * device information and the notice screen, all called directly through page() on the start page.
 * Each test puts a Robolectric shadow (settings, permissions, build, telephony, power,
 * notifications) into a state and calls a method. It then checks the method's return value, the
 * JavaScript evaluated or loaded in the WebView, or the next activity started. The notice tests
 * build ShowNoticeMessageActivity from a message of KEY::value fields separated by |.
 */
package kr.go.galrovel.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.MemberProcessingActivity;
import kr.go.galrovel.R;
import m.client.android.library.core.utils.ResourceUtils;

public class DeviceSettingsTest extends BridgeTestBase {

	/**
	 * idle first lets posted evaluateJavascript calls run; only the latest evaluated script is
	 * returned.
	 */
	private String lastEvaluated() {
		idle();
		return shadowOf((WebView) activity.getWebView()).getLastEvaluatedJavascript();
	}

	@Test
	public void locationIsCheckedAndTurnedOn() {
		openStartPage();
		// The GPS check follows Settings.Secure LOCATION_MODE: high accuracy gives true and off
		// gives false.
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		assertTrue(page().exWNGPSCheck());
		Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		assertFalse(page().exWNGPSCheck());

		// Play services' answers to the settings check that exWNGpsOn asks for
		page().exWNGpsOn("onGps");
		// The callback is built directly and fed the results Play services would deliver: status 0
		// maps to SUCCESS with CODE 0.
		new ExtendWNInterface.LocationSettingsCallback(page(), "onGps").onResult(new LocationSettingsResult(new Status(0), null));
		assertEquals("javascript:onGps({\"STATUS\":\"SUCCESS\",\"CODE\":0});", lastEvaluated());
		// Status 8502 maps to FAIL with CODE -2.
		new ExtendWNInterface.LocationSettingsCallback(page(), "onGps").onResult(new LocationSettingsResult(new Status(8502), null));
		assertEquals("javascript:onGps({\"STATUS\":\"FAIL\",\"CODE\":-2});", lastEvaluated());
		// Any immutable PendingIntent serves as the resolution; only the request code of the
		// resulting sender request is checked.
		PendingIntent dialog = PendingIntent.getActivity(activity, 0, new Intent("turn.location.on"), PendingIntent.FLAG_IMMUTABLE);
		// A status that carries a resolution makes the callback start it for a result with request
		// code 1; cancelling that result reports CANCEL with CODE -1.
		new ExtendWNInterface.LocationSettingsCallback(page(), "onGps").onResult(new LocationSettingsResult(new Status(6, null, dialog), null));
		assertEquals(1, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:onGps({\"STATUS\":\"CANCEL\",\"CODE\":-1});", lastEvaluated());
	}

	@Test
	public void permissionsAreAskedForAndAnswered() {
		openStartPage();
		// Options as JSON: language, the dialog's title, message and button texts, and the name of
		// the JavaScript callback.
		page().requestUserPermissions("{\"lang\":\"ko\",\"title\":\"권한\",\"message\":\"권한이 필요합니다\","
				+ "\"cancel\":\"취소\",\"settings\":\"설정\",\"responseCallback\":\"onPermissions\"}");
		PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(ExtendWNInterface.PERMISSION_REQUEST_CODE, asked.requestCode);
		// Cleared so that the next activity read is the one opened from the dialog.
		shadowOf(activity).clearNextStartedActivities();
		// Only the first permission is denied; the rest keep the array's default 0, which equals
		// PERMISSION_GRANTED.
		int[] answers = new int[asked.requestedPermissions.length];
		answers[0] = PackageManager.PERMISSION_DENIED;
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
		// The callback hears result "null" even after a denial; a dialog that offers the settings
		// is shown as well.
		assertEquals("javascript:onPermissions({\"result\":\"null\"})", lastEvaluated());
		// The positive button, given the "settings" text, opens the app's details settings.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextActivity().getAction());

		// Before any grant CAMERA is needed, and reqPermission asks for exactly that one
		// permission.
		assertTrue(page().needPermission(Manifest.permission.CAMERA));
		page().reqPermission(Manifest.permission.CAMERA);
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		// setMapPermission returns true when it has to ask, and it asks with request code 255;
		// answering that code loads setPhoneNumber().
		assertTrue(page().setMapPermission());
		assertEquals(255, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity).clearNextStartedActivities();
		activity.onRequestPermissionsResult(255, new String[0], new int[0]);
		assertEquals("javascript:setPhoneNumber()", lastLoaded());
		// With every permission the methods use granted, neither check asks any more, and
		// requestUserPermissions answers its callback at once without a dialog.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.ACCESS_MEDIA_LOCATION);
		assertFalse(page().needPermission(Manifest.permission.CAMERA));
		assertFalse(page().setMapPermission());
		page().requestUserPermissions("{\"responseCallback\":\"onGranted\"}");
		assertEquals("javascript:onGranted({\"result\":\"null\"})", lastEvaluated());

		page().startInstalledAppDetailsActivity();
		assertEquals("package:kr.go.galrovel", nextActivity().getDataString());
		// With overlays refused, checkDrawOverlayPermission starts OverlaySettingActivity, which
		// opens the system's overlay-permission screen when it is set up; with overlays allowed,
		// nothing is started.
		ShadowSettings.setCanDrawOverlays(false);
		page().checkDrawOverlayPermission();
		Intent overlay = nextActivity();
		assertEquals(OverlaySettingActivity.class.getName(), overlay.getComponent().getClassName());
		Robolectric.buildActivity(OverlaySettingActivity.class, overlay).setup();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
		ShadowSettings.setCanDrawOverlays(true);
		page().checkDrawOverlayPermission();
		assertNull(nextActivity());
	}

	@Test
	public void settingsAndDeviceInformation() {
		openStartPage();
		page().showTimeSetting();
		assertEquals(Settings.ACTION_DATE_SETTINGS, nextActivity().getAction());
		// isTimeAutoMatic returns Settings.Global AUTO_TIME as it is stored, 1 or 0.
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 1);
		assertEquals(1, page().isTimeAutoMatic());
		Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
		assertEquals(0, page().isTimeAutoMatic());
		// The power-settings call opens the battery-saver screen, except on the manufacturer set
		// next, for which the intent targets that maker's own settings package.
		page().exWNGoSettingsDisplay();
		assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, nextActivity().getAction());
		ShadowBuild.setManufacturer("samsung");
		page().exWNGoSettingsDisplay();
		assertEquals("com.samsung.android.lool", nextActivity().getPackage());
		assertEquals("samsung", page().exWNGetManufacturer());

		// The country prefix is replaced by a leading zero: "+821012345678" becomes "01012345678".
		shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+821012345678");
		assertEquals("01012345678", page().exWNGetPhoneNumber());
		// NO or YES follows the power manager's power-save mode.
		assertEquals("NO", page().exWNGetPowerMode());
		shadowOf(activity.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		assertEquals("YES", page().exWNGetPowerMode());
		// The default Locale is process-wide, so it is restored in finally whether the assertions
		// pass or fail.
		Locale before = Locale.getDefault();
		try {
			page().changeLanguage("ja");
			assertEquals("ja", page().getSystemLang());
			assertEquals("ja", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
		} finally {
			Locale.setDefault(before);
		}

		NotificationManager notifications = activity.getSystemService(NotificationManager.class);
		notifications.notify(7, new Notification());
		// Clearing the badge answers CLEAR_OREO and cancels the posted notification.
		assertEquals("CLEAR_OREO", page().clearBadge());
		assertEquals(0, shadowOf(notifications).size());
		// The flag is stored in the "defaultPref" preferences under backgroundMode.
		page().setBackgroundMode("Y");
		assertEquals("Y", activity.getSharedPreferences("defaultPref", 0).getString("backgroundMode", null));
		// A cookie set through the library's utility comes back as name=value.
		ResourceUtils.setCookie("JSESSIONID", "a1b2", true);
		assertEquals("JSESSIONID=a1b2", page().exWNGetSession());

		page().openHomePage("https://www.example.com/");
		assertEquals("https://www.example.com/", nextActivity().getDataString());
		// The six-digit number is taken from the message text and handed to setCertNumbers as a
		// quoted string.
		page().setCertificateNumbers("[안전신문고] 인증번호 482913 입니다");
		assertEquals("javascript:setCertNumbers('482913')", lastLoaded());
		page().setPhoneNumber();
		assertEquals("javascript:setPhoneNumber()", lastLoaded());
		// The method name is used exactly as the interface spells it.
		page().openMemeberProcessingPage();
		assertEquals(MemberProcessingActivity.class.getName(), nextActivity().getComponent().getClassName());
	}

	@Test
	public void noticeShowsItsMessageAndLinks() {
		openStartPage();
		// Fields are TITLE, CONTENTS, BTEXT1, LINK_URL, BTEXT2 and LINK_URL2; BTEXT2 set to NO
		// hides the second button.
		Intent intent = new Intent(activity, ShowNoticeMessageActivity.class).putExtra("message",
				"TITLE::점검 안내|CONTENTS::오늘 밤 점검합니다|BTEXT1::자세히|LINK_URL::https://www.example.com/n/1|BTEXT2::NO|LINK_URL2::x");
		ShowNoticeMessageActivity notice = Robolectric.buildActivity(ShowNoticeMessageActivity.class, intent).setup().get();
		assertEquals("점검 안내", ((TextView) notice.findViewById(R.id.title)).getText().toString());
		assertEquals("오늘 밤 점검합니다", ((TextView) notice.findViewById(R.id.contents)).getText().toString());
		assertEquals(View.GONE, notice.findViewById(R.id.btn2).getVisibility());
		// Back does not close the notice; only its buttons do.
		notice.onBackPressed();
		assertFalse(notice.isFinishing());
		Button link = (Button) notice.findViewById(R.id.btn1);
		assertEquals("자세히", link.getText().toString());
		// The first button opens LINK_URL in a view intent and finishes the notice.
		link.performClick();
		assertEquals("https://www.example.com/n/1", shadowOf(notice).getNextStartedActivity().getDataString());
		assertTrue(notice.isFinishing());

		// callShow starts the notice with type "notice"; built from that intent, the notice has no
		// first button and its confirm button closes it.
		page().callShow();
		Intent shown = nextActivity();
		assertEquals("notice", shown.getStringExtra("type"));
		notice = Robolectric.buildActivity(ShowNoticeMessageActivity.class, shown).setup().get();
		assertEquals(View.GONE, notice.findViewById(R.id.btn1).getVisibility());
		notice.findViewById(R.id.confirm).performClick();
		assertTrue(notice.isFinishing());
	}

	@Test
	public void noticeButtonWithoutALinkJustCloses() {
		openStartPage();
		// A button with text but no LINK_URL starts nothing and still closes the notice.
		Intent intent = new Intent(activity, ShowNoticeMessageActivity.class).putExtra("message", "TITLE::점검 안내|BTEXT1::확인");
		ShowNoticeMessageActivity notice = Robolectric.buildActivity(ShowNoticeMessageActivity.class, intent).setup().get();
		notice.findViewById(R.id.btn1).performClick();
		assertNull(shadowOf(notice).getNextStartedActivity());
		assertTrue(notice.isFinishing());
	}
}
