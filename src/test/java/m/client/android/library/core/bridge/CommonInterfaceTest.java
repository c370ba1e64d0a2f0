/*
 * Calls bridge methods by name through wnCommonInterface and wnExtendWNInterface, which take their
 * arguments as a JSON array or as an object with a parameters array. A known name clears cookies
 * or reaches the add-on that answers the manufacturer; an unknown name gives "". A method that
 * needs a permission blocks its calling thread until the activity receives the user's answer.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kr.go.galrovel.BridgeTestBase;
import m.client.android.library.core.utils.ResourceUtils;

public class CommonInterfaceTest extends BridgeTestBase {

	@Test
	public void methodNamesReachTheAddOnsAndTheAppBridge() throws Exception {
		openStartPage();
		// The cookie is set first so the clear has something to remove; afterwards the lookup
		// returns "".
		ResourceUtils.setCookie("JSESSIONID", "abc", true);
		assertEquals("{\"status\":\"SUCCESS\"}", bridge().wnCommonInterface("wn2NetCookieClear"));
		assertEquals("", ResourceUtils.getCookie("JSESSIONID", true));

		assertEquals(Build.MANUFACTURER, bridge().wnCommonInterface("exWNGetManufacturer", "[]"));
		assertEquals(Build.MANUFACTURER, bridge().wnExtendWNInterface("exWNGetManufacturer", "{\"parameters\":[]}"));
		// a name that no listed class has
		assertEquals("", bridge().wnCommonInterface("noSuchMethod", "[1]"));
	}

	@Test
	public void methodThatNeedsAPermissionWaitsForTheUsersAnswer() throws Exception {
		openStartPage();
		// The call blocks until the user answers, so it runs on its own thread while the test
		// thread delivers the answer.
		ExecutorService pageThread = Executors.newSingleThreadExecutor();
		Future<String> answer = pageThread.submit(() -> bridge().wnCommonInterface("wnTakePhoto", "[\"{}\"]"));
		await("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
		// The bridge asks with request code 999, and the answer must come back with the same code.
		assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
		activity.onRequestPermissionsResult(999, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_DENIED });

		// get returns only after the denial above has been delivered.
		JSONObject denied = new JSONObject(answer.get());
		assertEquals("FAIL", denied.getString("status"));
		assertEquals("Permission Denied.", denied.getString("error"));
		pageThread.shutdown();
	}
}
