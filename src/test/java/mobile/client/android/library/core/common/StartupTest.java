/*
 * Launches the Startup activity under Robolectric through three entry paths: a launcher intent, a
 * deep-link view intent, and the start page opened by hand through AppConfig. The launcher path
 * should stop at a licence dialog without starting any screen, and the deep link's query should be
 * kept in the session store. The start page should open in a BaseActivity whose WebView loads
 * index.html with ExtendWNInterface registered as Native.
 */
package mobile.client.android.library.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import kr.go.galrovel.BaseActivity;
import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.Startup;
import kr.go.galrovel.implementation.ExtendWNInterface;

public class StartupTest extends BridgeTestBase {

	@Test
	public void launcherEndsInTheLicenceDialogWhoseOkExits() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("kr.go.galrovel", "kr.go.galrovel.Startup");
		Startup startup = Robolectric.buildActivity(Startup.class, launcher).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("라이선스를 확인할 수 없어 앱을 실행할 수 없습니다.",
				shadowOf(dialog).getMessage().toString());
		// No screen starts while the dialog is showing, and its OK button finishes Startup.
		assertTrue(shadowOf(startup).getNextStartedActivity() == null);

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(startup.isFinishing());
	}

	@Test
	public void chatbotLinkIsStored() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("appsafetyreport://chatbot?x=1"));
		Robolectric.buildActivity(Startup.class, view).setup();

		// Only the query part of the link, x=1, is stored under chatbot-linkdata.
		assertEquals("x=1", AppConfig.getInstance().getSessionStoredValue("chatbot-linkdata"));
	}

	@Test
	public void startPageOpensInBaseActivityWithTheBridge() {
		// The activity is built without setup, so the start sequence runs only through these three
		// calls, in this order.
		Startup startup = Robolectric.buildActivity(Startup.class).get();
		AppConfig config = AppConfig.getInstance();
		config.initPaths(startup);
		config.loadManifest(startup);
		config.openStartPage(startup);

		Intent started = shadowOf(startup).getNextStartedActivityForResult().intent;
		assertEquals(BaseActivity.class.getName(), started.getComponent().getClassName());
		BaseActivity base = Robolectric.buildActivity(BaseActivity.class, started).setup().get();

		WebView webView = base.getWebView();
		assertEquals("file:///android_asset/res/www/html/index.html", shadowOf(webView).getLastLoadedUrl());
		assertTrue(shadowOf(webView).getJavascriptInterface("Native") instanceof ExtendWNInterface);
	}
}
