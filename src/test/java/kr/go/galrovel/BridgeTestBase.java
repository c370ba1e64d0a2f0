package kr.go.galrovel;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import client.android.library.core.control.ActivityNavigator2;
import client.android.library.core.managers.ActivityStack;
import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.utils.ClassManager;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.ParameterMap;

/**
 * Opens BaseActivity the way the start opens it (behind the licence gate: manifest, paths, start-page
 * parameters) and hands out the bridge that it registers as "Native".
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {

	protected BaseActivity activity;

	@Before
	public void freshSingletons() throws Exception {
		for (Class<?> cls : new Class<?>[] { AppConfig.class, ActivityStack.class, ClassManager.class,
				ActivityNavigator2.class }) {
			Field instance = cls.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** The start-page parameters that AppConfig.openStartPage builds, after the manifest is loaded. */
	protected ParameterMap startParameters() {
		Startup startup = Robolectric.buildActivity(Startup.class).get();
		AppConfig config = AppConfig.getInstance();
		config.initPaths(startup);
		config.loadManifest(startup);
		ParameterMap params = new ParameterMap();
		params.setValue("ORIENT_TYPE", config.orientationMode);
		params.setValue("IS_START_PAGE", "true");
		params.setValue("TARGET_URL", config.htmlBaseUrl + config.startPageName);
		return params;
	}

	protected static ActivityController<BaseActivity> controllerFor(ParameterMap params) {
		Intent intent = new Intent().setClassName("kr.go.galrovel", BaseActivity.class.getName());
		intent.putExtra("PARAMS", params);
		return Robolectric.buildActivity(BaseActivity.class, intent);
	}

	protected BaseActivity open(ParameterMap params) {
		BaseActivity base = controllerFor(params).setup().get();
		idle();
		return base;
	}

	protected BaseActivity openStartPage() {
		activity = open(startParameters());
		return activity;
	}

	protected InterfaceJavascript bridge() {
		return bridge(activity);
	}

	protected static InterfaceJavascript bridge(BaseActivity base) {
		return (InterfaceJavascript) shadowOf((WebView) base.getWebView()).getJavascriptInterface("Native");
	}

	/** The last URL (a page or a javascript: call) that the bridge loaded into the current web view. */
	protected String lastLoaded() {
		idle();
		return shadowOf((WebView) activity.getCurrentWebView()).getLastLoadedUrl();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
