package kr.go.galrovel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import client.android.library.core.control.ActivityNavigator2;
import client.android.library.core.managers.ActivityStack;
import com.facebook.internal.NativeProtocol;
import com.karumi.dexter.Dexter;
import kr.go.galrovel.implementation.EnglishVoiceRecognizer;
import kr.go.galrovel.implementation.ExtendWNInterface;
import kr.go.galrovel.implementation.KoreanVoiceRecognizer;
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

	/** Static state that outlives a test is set back as a new process has it; the phone's media store is in place. */
	@Before
	public void freshSingletons() throws Exception {
		for (Class<?> cls : new Class<?>[] { AppConfig.class, ActivityStack.class, ClassManager.class,
				ActivityNavigator2.class, Dexter.class, KoreanVoiceRecognizer.class, EnglishVoiceRecognizer.class }) {
			ReflectionHelpers.setStaticField(cls, "instance", null);
		}
		// FileProvider caches each authority's roots, i.e. the files folder of the first test.
		ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
		// The Facebook SDK keeps the protocol versions that it once read from an installed Facebook app.
		for (Object app : ReflectionHelpers.<List<?>>getStaticField(NativeProtocol.class, "facebookAppInfoList")) {
			ReflectionHelpers.setField(app, "availableVersions", null);
		}
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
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

	/** The bridge as the app's pages call it. */
	protected ExtendWNInterface page() {
		return (ExtendWNInterface) bridge();
	}

	/** The page's WN2Common(method, args...): Native.wnCommonInterface(method, JSON.stringify(args)). */
	protected String call(String method, Object... args) throws Exception {
		return bridge().wnCommonInterface(method, new JSONArray(args).toString());
	}

	protected Intent nextActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The last URL (a page or a javascript: call) that the bridge loaded into the current web view. */
	protected String lastLoaded() {
		idle();
		return shadowOf((WebView) activity.getCurrentWebView()).getLastLoadedUrl();
	}

	/** The argument text of the page's callback when it is the last page function called (evaluated or loaded), else null. */
	private String called(String callback) {
		idle();
		WebView web = (WebView) activity.getCurrentWebView();
		for (String js : new String[] { shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastLoadedUrl() }) {
			if (js != null && js.startsWith("javascript:" + callback + "(")) {
				return js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'));
			}
		}
		return null;
	}

	/** The argument text of the page's callback, waited for (answers that come from other threads). */
	protected String lastCall(String callback) throws InterruptedException {
		await("a call of " + callback, () -> called(callback) != null);
		return called(callback);
	}

	/** The data that the javascript:callback(data) call hands to the page, waited for. */
	protected JSONObject answer(String callback) throws Exception {
		return new JSONObject(lastCall(callback));
	}

	/** Runs the main looper (and its delayed tasks) until the condition holds, at most 20 s. */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A width x height JPEG of one colour, as a camera would write it (with an EXIF orientation). */
	protected static byte[] jpeg(int width, int height, int color, int orientation) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File tmp = File.createTempFile("cam", ".jpg");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		ExifInterface exif = new ExifInterface(tmp.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		byte[] data = Files.readAllBytes(tmp.toPath());
		tmp.delete();
		return data;
	}
}
