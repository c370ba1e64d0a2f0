/*
 * Drives the bridge's navigation calls and checks where each one lands: a new BaseActivity or a
 * native activity started for result, an in-place replacement by script, tab pages in the flipper,
 * the activity stack and history back. Started intents are read back from the Robolectric shadow
 * of the opening activity, and their parameters from the ParameterMap each intent carries. Page
 * paths are checked against the asset html folder for bare, ../ and root-relative forms. Bad input
 * answers a JSON status such as FAIL or NOT_FOUND.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.runner.intent.IntentMonitorRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import client.android.library.core.managers.ActivityStack;
import kr.go.galrovel.BaseActivity;
import kr.go.galrovel.BridgeTestBase;
import kr.go.galrovel.MemberProcessingActivity;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;

public class PageNavigationTest extends BridgeTestBase {

	/**
	 * This is the asset html folder, so a bare page name like next.html resolves to HTML +
	 * next.html.
	 */
	private static final String HTML = "file:///android_asset/res/www/html/";

	/**
	 * Each started screen carries its parameters as a serialized ParameterMap under the PARAMS
	 * extra.
	 */
	private ParameterMap paramsOf(IntentForResult started) {
		return (ParameterMap) started.intent.getSerializableExtra("PARAMS");
	}

	@Test
	public void webScreenOpensInANewBaseActivity() throws Exception {
		openStartPage();
		// The parameter string arrives URL-encoded, and a%3D1 is stored decoded as a=1 under
		// PARAMETERS.
		bridge().wnRequestMoveToWebOnActivity("next.html", "a%3D1", "NEW_SCR", "DEFAULT", "PORT");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BaseActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(HTML + "next.html", paramsOf(started).getValue("TARGET_URL"));
		assertEquals("a=1", paramsOf(started).getValue("PARAMETERS"));

		// The wn2Page calls take a single JSON argument, and ../other/p.html climbs from html to
		// www, which gives res/www/other/p.html.
		JSONObject answer = new JSONObject(bridge().wn2PageHtml("{\"url\":\"../other/p.html\",\"param\":\"b=2\",\"actionType\":\"NO_HISTORY\"}"));
		assertEquals("SUCCESS", answer.getString("status"));
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("file:///android_asset/res/www/other/p.html", paramsOf(started).getValue("TARGET_URL"));
		// NO_HISTORY is stored as its code, 3, rather than as its name.
		assertEquals("3", paramsOf(started).getValue("ACTION_TYPE"));
	}

	@Test
	public void pathFromTheRootIsUnderTheHtmlFolder() throws Exception {
		openStartPage();
		// A leading slash points at the html folder, not at the asset root, so /list.html gives
		// HTML + list.html.
		bridge().wn2PageHtml("{\"url\":\"/list.html\"}");
		assertEquals(HTML + "list.html", paramsOf(shadowOf(activity).getNextStartedActivityForResult()).getValue("TARGET_URL"));
	}

	@Test
	public void nativeScreenOpensByClassName() throws Exception {
		openStartPage();
		bridge().wnRequestMoveToNativeActivity(MemberProcessingActivity.class.getName(), "x=1", "NEW_SCR", "NONE", "PORT");
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MemberProcessingActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("x=1", paramsOf(started).getValue("PARAMETERS"));

		// A bare class name is enough here, and it resolves to the full MemberProcessingActivity
		// class name.
		bridge().wn2PageActivity("{\"className\":\"MemberProcessingActivity\"}");
		assertEquals(MemberProcessingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void nativeStartPageGetsTheStartParametersWhenItStarts() {
		openStartPage();
		ParameterMap[] sent = new ParameterMap[1];
		// Records the PARAMS map of each intent the monitor sees, so the start page's parameters
		// can be checked without the shadow's started-activity queue.
		IntentMonitorRegistry.getInstance().addIntentCallback(intent -> sent[0] = (ParameterMap) intent.getSerializableExtra("PARAMS"));
		// Reflection sets the nativeStartPage field and then calls openStartPage with the
		// activity, which takes the native branch with startPageName as the class to start.
		ReflectionHelpers.setField(AppConfig.getInstance(), "nativeStartPage", true);
		AppConfig.getInstance().startPageName = MemberProcessingActivity.class.getName();
		ReflectionHelpers.callInstanceMethod(AppConfig.getInstance(), "openStartPage", ClassParameter.from(Activity.class, activity));
		assertEquals("true", sent[0].getValue("IS_START_PAGE"));
	}

	@Test
	public void pageIsReplacedInPlace() throws Exception {
		openStartPage();
		// The query is split off: the page is loaded through location.replace without it, and k=v
		// becomes a parameter. So wnGetParameter for k gives v, and the view's name holds the URL
		// with no query.
		bridge().wnRequestMoveToWeb("second.html?k=v", "false");
		assertTrue(lastLoaded().contains("document.location.replace('" + HTML + "second.html')"));
		assertEquals("v", bridge().wnGetParameter("k"));
		assertEquals(HTML + "second.html", activity.getWebView().getName());

		// With isReplacing set to Y, location.href gets the path exactly as given, without
		// resolving it against HTML.
		bridge().wn2PageReplace("{\"url\":\"third.html\",\"isReplacing\":\"Y\"}");
		assertTrue(lastLoaded().contains("document.location.href = 'third.html'"));
	}

	@Test
	public void historyBackClosesTheScreenAndHandsItsParametersBack() throws Exception {
		openStartPage();
		BaseActivity first = activity;
		ParameterMap params = new ParameterMap();
		params.setValue("TARGET_URL", HTML + "next.html");
		// Opening a second BaseActivity with a TARGET_URL puts two entries on ActivityStack.
		ActivityController<BaseActivity> secondScreen = controllerFor(params).setup();
		BaseActivity second = secondScreen.get();
		assertEquals(2, ActivityStack.getInstance().size());

		// History back finishes the second screen and stores result=ok as the AppConfig data path.
		bridge(second).wnActionHistoryBack("result=ok", "DEFAULT");
		idle();
		assertTrue(second.isFinishing());
		secondScreen.destroy();
		assertEquals("result=ok", mobile.client.android.library.core.common.AppConfig.getInstance().getDataPath());

		// the only screen left does not close
		assertEquals("{\"status\":\"SUCCESS\"}", bridge(first).wn2PageBack("{\"param\":\"\"}"));
		idle();
		assertTrue(!first.isFinishing());
	}

	@Test
	public void tabsOpenAndCloseInTheFlipper() {
		openStartPage();
		// Tab counts come back as strings, and the start page is not counted, so the count is 0
		// before any tab opens.
		assertEquals("0", bridge().wnGetTabPageCount());
		bridge().wnTabMoveToHtmlPage("tab.html", "t=1", "FADE");
		// idle runs the posted flipper change before the count and the view name are read.
		idle();
		assertEquals("1", bridge().wnGetTabPageCount());
		assertEquals(HTML + "tab.html", activity.getWebView().getName());

		// Backing out of the only tab brings the count back to 0 and the visible WebView back to
		// index.html.
		bridge().wnTabBackPage("", "NONE");
		idle();
		assertEquals("0", bridge().wnGetTabPageCount());
		assertEquals(HTML + "index.html", activity.getWebView().getName());
	}

	@Test
	public void tabPageLoadsWithItsParameters() {
		openStartPage();
		bridge().wnTabMoveToHtmlPage("tab.html", "t=1", "FADE");
		idle();
		// The tab's parameters are appended to the loaded URL as a query, so t=1 gives
		// tab.html?t=1.
		assertEquals(HTML + "tab.html?t=1", shadowOf(activity.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void pageStackIsListedAndEdited() throws Exception {
		openStartPage();
		BaseActivity first = activity;
		ParameterMap params = new ParameterMap();
		params.setValue("TARGET_URL", HTML + "next.html");
		open(params);

		// The stack is listed bottom first and keyed by URL: entry 0 is index.html and entry 1 is
		// next.html.
		JSONArray stack = new JSONArray(bridge(first).wn2InfoStack());
		assertEquals(2, stack.length());
		assertEquals(HTML + "next.html", stack.getJSONObject(1).getString("key"));
		assertEquals(HTML + "index.html", new JSONObject(bridge(first).wnGetPageInPStack("0")).getString("key"));
		// wn2InfoEvent wraps the same two entries in its stack array.
		assertEquals(2, new JSONObject(bridge(first).wn2InfoEvent()).getJSONArray("stack").length());

		// Removing position 1 drops the second screen from ActivityStack, while position 5, past
		// the end, answers NOT_FOUND.
		JSONObject removed = new JSONObject(bridge(first).wnRemovePageInPStack("1"));
		assertEquals("SUCCESS", removed.getString("status"));
		assertEquals(1, ActivityStack.getInstance().size());
		assertEquals("NOT_FOUND", new JSONObject(bridge(first).wnRemovePageInPStack("5")).getString("status"));
	}

	@Test
	public void badPageCallsGetTheCodesErrorAnswer() throws Exception {
		openStartPage();
		JSONObject answer = new JSONObject(bridge().wn2PageHtml("not json"));
		assertEquals("FAIL", answer.getString("status"));
		// A key that matches no stack entry answers NOT_FOUND instead of throwing.
		assertEquals("NOT_FOUND", new JSONObject(bridge().wnGetPageInPStack("nothing.html")).getString("status"));
		// Neither failing call starts a screen.
		assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);
	}
}
