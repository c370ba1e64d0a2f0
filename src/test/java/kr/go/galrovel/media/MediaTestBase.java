package kr.go.galrovel.media;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import kr.go.galrovel.BridgeTestBase;
import mobile.client.android.library.core.common.AppConfig;

/**
 * Opens the start page with the runtime permissions granted, and calls the page's add-ons and plugins through
 * wnCommonInterface.
 */
public abstract class MediaTestBase extends BridgeTestBase {

	@Before
	public void openWithPermissions() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		openStartPage();
	}

	/** The last javascript:/page URL, once it starts with prefix (answers that come from other threads). */
	protected String awaitLoaded(String prefix) throws Exception {
		await(prefix, () -> lastLoaded() != null && lastLoaded().startsWith(prefix));
		return lastLoaded();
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
