/*
 * Exercises the WebViewClient and WebChromeClient that BaseActivity installs on its WebView by
 * calling their callbacks directly instead of loading real pages. The tests cover the page start
 * and finish hooks, the hand-off of non-web URLs to other apps, and the decryption of an encrypted
 * local page for the load with removal of the plain copy afterwards. They also cover native
 * dialogs for script alerts, confirms and geolocation, and prompt messages that act as tokens
 * asking for data. Script results are collected by the receiver into answers in call order.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.go.galrovel.BridgeTestBase;
import m.client.android.library.core.utils.FileEncryptor;
import m.client.android.library.core.utils.ResourceUtils;
import mobile.client.android.library.core.common.AppConfig;

public class WebClientsTest extends BridgeTestBase {

	/**
	 * Each completed JsResult adds one entry: its result flag, followed by :text for prompts.
	 */
	private final List<String> answers = new ArrayList<String>();

	private final JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
		@Override
		public void onJsResultComplete(JsResult result) {
			answers.add(result.getResult() + (result instanceof JsPromptResult ? ":" + ((JsPromptResult) result).getStringResult() : ""));
		}
	};

	/**
	 * Clicks a button on the most recent dialog, then runs the looper so that the button's
	 * listener finishes.
	 */
	private void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		idle();
	}

	@Test
	public void pageEventsReachThePage() {
		openStartPage();
		WebView view = activity.getWebView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageStarted(view, HTML_PAGE, null);
		client.onPageFinished(view, HTML_PAGE);
		// Finishing the page calls onInitPage, and the space after javascript: is part of the
		// expected URL.
		assertEquals("javascript: onInitPage();", lastLoaded());
		// BaseActivity's finish hook resets the page's saved data
		assertEquals("", AppConfig.getInstance().getSessionStoredValue("savedData"));

		// A non-web scheme is handed to an ACTION_VIEW intent and returns true, while https
		// returns false so that the WebView loads it.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:112"));
		Intent external = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("tel:112", external.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/"));
	}

	private static final String HTML_PAGE = "file:///android_asset/res/www/html/index.html";

	@Test
	public void encryptedPageIsOpenedForTheLoadAndRemovedAfter() throws Exception {
		openStartPage();
		ResourceUtils.setProperty("KEY_USE_LOCAL_SERVER", "false", activity);
		File page = new File(activity.getFilesDir(), "secret.html");
		File plain = new File(activity.getFilesDir(), "plain.html");
		Files.write(plain.toPath(), "<p>secret</p>".getBytes("UTF-8"));
		// Only secret.html.enc exists at this point, and the plain secret.html is written once the
		// page starts.
		new FileEncryptor().encryptFile(plain, new File(page.getPath() + ".enc"));

		WebView view = activity.getWebView();
		WebViewClient client = shadowOf(view).getWebViewClient();
		// The ?a=1 query is dropped when the file is looked up, so secret.html.enc is still found.
		client.onPageStarted(view, "file://" + page.getPath() + "?a=1", null);
		assertEquals("<p>secret</p>", new String(Files.readAllBytes(page.toPath()), "UTF-8"));

		client.onPageFinished(view, "file://" + page.getPath() + "?a=1");
		// Removal is delayed, so the looper is moved forward 600 ms before the test checks that
		// the plain file is gone.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(page.exists());
	}

	@Test
	public void scriptDialogsAreNative() {
		openStartPage();
		WebView view = activity.getWebView();
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();

		assertTrue(chrome.onJsAlert(view, HTML_PAGE, "hello", new JsResult(receiver)));
		assertEquals("hello", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);

		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(view, HTML_PAGE, "sure?", confirm);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[true]", answers.toString());
		// The cancel is checked through the shadow's wasCancelled, and answers holds only the true
		// from the alert's OK.
		assertTrue(shadowOf(confirm).wasCancelled());

		List<Boolean> allowed = new ArrayList<Boolean>();
		// Geolocation is asked through a dialog, and its positive button grants access for the
		// origin.
		chrome.onGeolocationPermissionsShowPrompt("https://map.example", (origin, allow, retain) -> allowed.add(allow));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("[true]", allowed.toString());
	}

	@Test
	public void promptTokensAnswerThePageScriptAndTheLocaleFile() {
		openStartPage();
		WebView view = activity.getWebView();
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		// Each prompt message is a fixed token that the chrome client confirms with a string. The
		// first gets a script starting with var DT_PC, and the second gets the path of the ko
		// locale script.
		chrome.onJsPrompt(view, HTML_PAGE, "66QO7ZS87JA07IQK", "", new JsPromptResult(receiver));
		chrome.onJsPrompt(view, HTML_PAGE, "3SE8F8WO3J49RJS9", "", new JsPromptResult(receiver));
		assertTrue(answers.get(0).startsWith("true:var DT_PC = 0;"));
		assertEquals("true:file:///android_asset/res/www/locale/ko.js", answers.get(1));
	}
}
