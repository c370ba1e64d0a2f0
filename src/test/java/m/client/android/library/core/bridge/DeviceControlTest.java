/*
 * Walks the device controls the page can drive in one session. Vibration takes milliseconds as
 * text, the flash moves from OFF to ON and refuses a second ON, and the log level letter "W"
 * becomes Log.WARN. Push registration starts a service, the rooting check with "N" leaves the
 * activity running, and wnExitProgram finishes it.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import kr.go.galrovel.BridgeTestBase;
import mobile.client.android.library.core.common.AppConfig;

public class DeviceControlTest extends BridgeTestBase {

	@Test
	public void deviceIsControlledFromThePage() {
		openStartPage();
		InterfaceJavascript page = bridge();

		page.wnVibration("300");
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		assertEquals("Y", page.wnShowKeyboard());
		// AUTO does not turn the flash on: the state stays OFF.
		page.wnControlFlash("AUTO");
		assertEquals("OFF", page.wnGetFlashState());
		assertEquals("SUCCESS", page.wnControlFlash("ON"));
		assertEquals("ON", page.wnGetFlashState());
		// Turning the flash on while it is already on answers ERROR.
		assertEquals("ERROR", page.wnControlFlash("ON"));
		assertFalse(page.wnRootingCheck("N"));
		assertFalse(activity.isFinishing());

		page.wnUsingHttpCookie(true);
		assertTrue(AppConfig.getInstance().cookieSyncEnabled);

		page.wnLog("PAGE", "from the page", "W");
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("PAGE").get(0);
		assertEquals(Log.WARN, item.type);
		assertEquals("from the page", item.msg);

		page.wnSetPushService(true, "sender-1");
		// Registration is started as a service with the c2dm REGISTER action.
		assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(activity).getNextStartedService().getAction());

		page.wnExitProgram();
		assertTrue(activity.isFinishing());
	}
}
