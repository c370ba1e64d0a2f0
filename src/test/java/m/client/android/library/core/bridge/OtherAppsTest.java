/*
 * Each page call hands off to another app by starting an intent; next pops the next intent the
 * start page started for a result, in order. Dialing, SMS, mail, store and map each start one; a
 * phone call starts through the application instead. Other apps open by address with the
 * parameters joined after "?", installs go to DownloadManager, and uninstall starts ACTION_DELETE
 * while the page stays open.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import kr.go.galrovel.BridgeTestBase;

public class OtherAppsTest extends BridgeTestBase {

	private IntentForResult next() {
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void pageHandsOffToOtherApps() {
		openStartPage();
		InterfaceJavascript page = bridge();

		page.wnDirectTel("0212345678");
		IntentForResult dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.intent.getAction());
		assertEquals("tel:0212345678", dial.intent.getDataString());
		// The dial is started for a result with request code 61457.
		assertEquals(61457, dial.requestCode);

		page.wnCallPhone("112");
		// A call is not started for a result from the activity, so it is read from the
		// application's started activities.
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:112", call.getDataString());

		page.wnSendSms("{\"phoneNumbers\":[\"010\",\"011\"]}", "hello");
		IntentForResult sms = next();
		// Every number is followed by ";", the last one too: "010" and "011" give smsto:010;011;.
		assertEquals("smsto:010;011;", sms.intent.getDataString());
		assertEquals("hello", sms.intent.getStringExtra("sms_body"));

		page.wnMailTo("{\"to\":[\"a@b.kr\"],\"cc\":[\"c@d.kr\"]}", "title", "body");
		// The started intent carries the mail intent as its EXTRA_INTENT extra; only the first
		// address and the subject are checked.
		Intent mail = next().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("a@b.kr", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("title", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		page.wnConnetToAppStore("com.example.app");
		assertEquals("market://details?id=com.example.app", next().intent.getDataString());
		page.wnConnetToMap("geo:37.5,127.0");
		assertEquals("geo:37.5,127.0", next().intent.getDataString());
	}

	@Test
	public void otherAppStartsByPackageOrFallsBackToItsAddress() {
		openStartPage();
		assertTrue(bridge().wnExcuteOtherApp("otherapp://open", "k=v"));
		IntentForResult view = next();
		assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
		assertEquals("otherapp://open?k=v", view.intent.getDataString());
	}

	@Test
	public void appsAreInstalledFromTheirAddressAndUninstalled() {
		openStartPage();
		// One download request is queued for the given address.
		bridge().wn2AppsInstall("http://127.0.0.1/app.apk", "app.apk");
		DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(downloads).getRequestCount());
		assertEquals("http://127.0.0.1/app.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

		bridge().wn2AppsDelete("com.example.old");
		IntentForResult delete = next();
		assertEquals(Intent.ACTION_DELETE, delete.intent.getAction());
		assertEquals("package:com.example.old", delete.intent.getDataString());
		// Starting the uninstall leaves the page running.
		assertFalse(activity.isFinishing());
	}
}
