package kr.go.galrovel.media;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.MediaStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.FileOutputStream;

import kr.go.galrovel.BridgeTestBase;
import mobile.client.android.library.core.common.AppConfig;

/**
 * Opens the start page with the device's media store in place and the runtime permissions granted, and calls
 * the page's add-ons and plugins through wnCommonInterface.
 */
public abstract class MediaTestBase extends BridgeTestBase {

	/** FileProvider keeps the roots (folders) of the test that first used it; each test has its own folders. */
	@After
	public void forgetFileProviderRoots() throws Exception {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@Before
	public void openWithMediaStore() throws Exception {
		forgetFileProviderRoots();
		Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		openStartPage();
	}

	/** The page's WN2Common(method, args...): the arguments travel as a JSON array. */
	protected String call(String method, Object... args) throws Exception {
		return bridge().wnCommonInterface(method, new JSONArray(args).toString());
	}

	/** Waits for a javascript: call that starts with prefix (answers that come from other threads). */
	protected String awaitLoaded(String prefix) throws Exception {
		String url = null;
		for (int i = 0; i < 200 && (url == null || !url.startsWith(prefix)); i++) {
			url = lastLoaded();
			Thread.sleep(10);
		}
		return url;
	}

	/** The data that the last javascript:callback(data) call hands to the page. */
	protected JSONObject answer(String callback) throws Exception {
		String url = lastLoaded();
		assertTrue(url, url.startsWith("javascript:" + callback + "("));
		return new JSONObject(url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')).trim());
	}

	protected static AppConfig config() {
		return AppConfig.getInstance();
	}

	protected static File write(String path, String text) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes("UTF-8"));
		}
		return file;
	}
}
