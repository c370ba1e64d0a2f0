/*
 * Tests of the fingerprint and pattern-lock bridge methods. The fingerprint tests set the shadow
 * fingerprint manager's state, make the page's calls and read each answer as the javascript: URL
 * loaded into the WebView. The pattern tests launch the set or confirm screen through
 * exPatternLockActivity, build it from the started intent and drive its PatternView with synthetic
 * touch strokes from draw. Results reach the page's callback in both kinds of test.
 */
package kr.go.galrovel.implementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.R;
import kr.go.galrovel.patternlock.PatternView;
import kr.go.galrovel.patternlock.activity.ConfirmPatternLayoutActivity;
import kr.go.galrovel.patternlock.activity.SetPatternLayoutActivity;
import kr.go.galrovel.patternlock.preference.ClearPatternPreference;

public class FingerprintAndPatternTest extends BridgeTestBase {

	/**
	 * The result JSON, quoted and escaped as one JavaScript string argument, loads as
	 * "{\"result\":\"success\"}"; FAIL has the same form with fail.
	 */
	private static final String SUCCESS = "\"{\\\"result\\\":\\\"success\\\"}\"";
	private static final String FAIL = "\"{\\\"result\\\":\\\"fail\\\"}\"";

	/**
	 * Reports fingerprint hardware, the given number of enrolled fingers and a secure lock screen.
	 */
	private ShadowFingerprintManager fingerprintHost(int fingers) {
		ShadowFingerprintManager fingerprints = Shadow.extract(activity.getSystemService(FingerprintManager.class));
		fingerprints.setIsHardwareDetected(true);
		fingerprints.setDefaultFingerprints(fingers);
		shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
		return fingerprints;
	}

	@Test
	public void fingerReportsSuccessFailAndCancel() throws Exception {
		openStartPage();
		ShadowFingerprintManager fingerprints = fingerprintHost(1);
		// With one enrolled finger, both the usable check and the supported check answer 'true'.
		page().exFingerPrintSettingCheck("{\"CALLBACK\":\"onUsable\"}");
		assertEquals("javascript:(onUsable('true'))", lastLoaded());
		page().exFingerPrintUserCheck("{\"CALLBACK\":\"onSupported\"}");
		assertEquals("javascript:(onSupported('true'))", lastLoaded());

		page().exFingerPrinterLock("{\"CALLBACK\":\"app.onFinger\"}");
		// The shadow's fail and succeed calls reach the callback that exFingerPrinterLock
		// registered, and each loads its own result.
		fingerprints.authenticationFails();
		assertEquals("javascript:app.onFinger(" + FAIL + ")", lastLoaded());
		fingerprints.authenticationSucceeds();
		assertEquals("javascript:app.onFinger(" + SUCCESS + ")", lastLoaded());
		// The shadow offers no way to trigger an error, so its pending callback is read from a
		// static field and called directly; a user cancel is reported as cancel.
		FingerprintManager.AuthenticationCallback host = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
		host.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED, "canceled");
		assertEquals("javascript:app.onFinger(\"{\\\"result\\\":\\\"cancel\\\"}\")", lastLoaded());
		page().exFingerPrinterLockStop();

		page().exFingerSettingMove();
		assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextActivity().getAction());
	}

	@Test
	public void noEnrolledFingerAnswersFalse() throws Exception {
		openStartPage();
		// With no enrolled finger, the usable check answers 'false' and the lock answers 'false'
		// at once instead of waiting for a finger.
		fingerprintHost(0);
		page().exFingerPrintSettingCheck("{\"CALLBACK\":\"onUsable\"}");
		assertEquals("javascript:(onUsable('false'))", lastLoaded());
		page().exFingerPrinterLock("{\"CALLBACK\":\"onFinger\"}");
		assertEquals("javascript:onFinger('false')", lastLoaded());
	}

	/** The user's finger drawing through the dots, numbered 0..8 row by row. */
	private static void draw(PatternView view, int... dots) {
		// Each cell is a third of the padded inner size. In a 300-pixel-wide view with no padding,
		// dot 5 (column 2, row 1) is touched at x = 2.5 × 100 = 250.
		float cellWidth = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
		float cellHeight = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
		long now = SystemClock.uptimeMillis();
		// Sends dots.length + 1 events: DOWN on the first dot, MOVE onto each later dot, and UP on
		// the last dot again, because Math.min holds the index in range. Dots 0, 1, 2 give DOWN 0,
		// MOVE 1, MOVE 2, UP 2. At least one dot is required.
		for (int i = 0; i <= dots.length; i++) {
			int dot = dots[Math.min(i, dots.length - 1)];
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == dots.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, action,
					view.getPaddingLeft() + (dot % 3 + 0.5f) * cellWidth, view.getPaddingTop() + (dot / 3 + 0.5f) * cellHeight, 0));
		}
		// Lets the screen's posted work run, such as finishing or loading the result.
		idle();
	}

	private <T extends Activity> T patternScreen(Class<T> expected, String type) throws Exception {
		// TYPE is passed through unchanged; the tests use "login" and "reset".
		page().exPatternLockActivity("{\"CALLBACK\":\"onPattern\",\"TYPE\":\"" + type + "\"}");
		Intent intent = nextActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static PatternView grid(Activity screen) {
		return (PatternView) screen.findViewById(R.id.pattern_view);
	}

	@Test
	public void patternIsSetConfirmedAndCleared() throws Exception {
		openStartPage();
		// Answers 'false' while no pattern is stored.
		page().exPatternLockSettingCheck("{\"CALLBACK\":\"hasPattern\"}");
		assertEquals("javascript:(hasPattern('false'))", lastLoaded());

		SetPatternLayoutActivity set = patternScreen(SetPatternLayoutActivity.class, "login");
		// The set screen needs the same pattern drawn twice; after the second stroke it finishes
		// and reports success, and the check then answers 'true'.
		draw(grid(set), 0, 1, 2, 5, 8);
		draw(grid(set), 0, 1, 2, 5, 8);
		assertTrue(set.isFinishing());
		assertEquals("javascript:onPattern(" + SUCCESS + ")", lastLoaded());
		page().exPatternLockSettingCheck("{\"CALLBACK\":\"hasPattern\"}");
		assertEquals("javascript:(hasPattern('true'))", lastLoaded());

		ConfirmPatternLayoutActivity confirm = patternScreen(ConfirmPatternLayoutActivity.class, "login");
		// Drawing the stored pattern on the confirm screen finishes it with RESULT_OK and reports
		// success.
		draw(grid(confirm), 0, 1, 2, 5, 8);
		assertTrue(confirm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
		assertEquals("javascript:onPattern(" + SUCCESS + ")", lastLoaded());

		// The preference's dialog-close handler is called reflectively with true, as if the user
		// confirmed; the stored pattern is gone afterwards.
		ReflectionHelpers.callInstanceMethod(new ClearPatternPreference(activity), "onDialogClosed",
				ClassParameter.from(boolean.class, true));
		page().exPatternLockSettingCheck("{\"CALLBACK\":\"hasPattern\"}");
		assertEquals("javascript:(hasPattern('false'))", lastLoaded());
	}

	@Test
	public void wrongPatternIsRefused() throws Exception {
		openStartPage();
		SetPatternLayoutActivity set = patternScreen(SetPatternLayoutActivity.class, "reset");
		draw(grid(set), 0, 1, 2); // too short
		// A four-dot stroke followed by a different one does not set a pattern, and the screen
		// stays open.
		draw(grid(set), 0, 1, 2, 5);
		draw(grid(set), 0, 1, 2, 4); // not the same twice
		assertFalse(set.isFinishing());
		// A new four-dot pattern drawn twice in a row is accepted and the screen finishes.
		draw(grid(set), 6, 4, 2, 5);
		draw(grid(set), 6, 4, 2, 5);
		assertTrue(set.isFinishing());

		ConfirmPatternLayoutActivity confirm = patternScreen(ConfirmPatternLayoutActivity.class, "login");
		// The stored pattern is 6, 4, 2, 5, so this stroke is reported as fail and the confirm
		// screen stays open.
		draw(grid(confirm), 0, 1, 2, 5);
		assertFalse(confirm.isFinishing());
		assertEquals("javascript:onPattern(" + FAIL + ")", lastLoaded());
		// Back gives RESULT_CANCELED and reports cancel.
		confirm.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
		assertEquals("javascript:onPattern(\"{\\\"result\\\":\\\"cancel\\\"}\")", lastLoaded());
	}
}
