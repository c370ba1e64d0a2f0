package kr.go.galrovel.net;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import kr.go.galrovel.BridgeTestBase;
import org.robolectric.shadows.ShadowLooper;

/** Bridge tests whose answers come back from other threads. */
public abstract class NetTestBase extends BridgeTestBase {

	/** Every javascript:/page URL loaded into the web view, in order, as seen by {@link #await}. */
	protected final List<String> loaded = new ArrayList<String>();

	/**
	 * Runs the main looper one task at a time, recording each URL it loads, until one contains
	 * fragment (which it returns) or 20 s pass.
	 */
	protected String await(String fragment) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		String last = loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
		while (System.currentTimeMillis() < end) {
			if (main.isIdle()) {
				Thread.sleep(10);
			} else {
				main.runOneTask();
			}
			String url = shadowOf((WebView) activity.getCurrentWebView()).getLastLoadedUrl();
			if (url != null && !url.equals(last)) {
				loaded.add(last = url);
				if (url.contains(fragment)) {
					return url;
				}
			}
		}
		fail("no page call with " + fragment + "; loaded " + loaded);
		return null;
	}
}
