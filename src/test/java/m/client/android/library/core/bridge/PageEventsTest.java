/*
 * Checks that key presses, lifecycle steps and a returning screen's result each reach the web page
 * as a javascript: URL loaded into the activity's WebView. After each step only the most recent
 * load is read, so a test sees the last call and not the whole sequence.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import kr.go.galrovel.BaseActivity;
import kr.go.galrovel.BridgeTestBase;

public class PageEventsTest extends BridgeTestBase {

	@Test
	public void keysReachThePage() {
		openStartPage();
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals("javascript:setTimeout(function () { onKey('{\"key\":\"volume_up\",\"event\":\"keydown\"}'); }, 100);", lastLoaded());
		// The menu key is caught on key up rather than key down, and it calls onOptionMenu with no
		// argument.
		activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertEquals("javascript:setTimeout(function () { onOptionMenu(); }, 100);", lastLoaded());
	}

	@Test
	public void lifecycleReachesThePage() {
		ActivityController<BaseActivity> screen = controllerFor(startParameters()).setup();
		activity = screen.get();
		screen.userLeaving();
		assertEquals("javascript:onPause();", lastLoaded());
		// The page sees onResume only after a restart that follows the stop, while userLeaving
		// alone already gave onPause.
		screen.pause().stop().restart();
		assertEquals("javascript:onResume();", lastLoaded());
		// The WebView is kept before destroy so that its last load can still be read once the
		// activity is gone.
		android.webkit.WebView page = activity.getWebView();
		screen.start().resume().pause().stop().destroy();
		idle();
		assertEquals("javascript:onDestroyPage();", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void returnedScreenRestoresThePageWithItsParameters() {
		openStartPage();
		mobile.client.android.library.core.common.AppConfig.getInstance().setDataPath("result=ok");
		// The returned values come from the AppConfig data path set just before, so wnGetParameter
		// for result then answers ok.
		activity.onActivityResult(61442, Activity.RESULT_OK, new Intent());
		assertEquals("javascript:onRestorePage();", lastLoaded());
		assertEquals("ok", bridge().wnGetParameter("result"));
	}
}
