/*
 * Tests camera capture through wn2MediaCamera and the older wnTakePhoto call. Each test checks the
 * capture intent the activity starts for result, then plays the camera app by writing bytes to the
 * intent's output Uri. The result is delivered through the activity shadow's receiveResult.
 * Success callbacks arrive wrapped in setTimeout, so they are awaited and then unpacked by
 * callbackData. The tests check where the file ends up: new photo and video calls copy it into the
 * internal files folder, and the legacy call leaves it in the external photo folder.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

import kr.go.galrovel.MediaStoreStandIn;

/** Camera photo and video through the camera app: the capture intent, the file it writes, the callback. */
public class MediaCaptureTest extends MediaTestBase {

	/** Plays the camera app: writes the capture to the intent's output Uri. */
	private File capture(Intent camera, String bytes) throws Exception {
		// The output Uri's first path segment must be "external_files", and the rest of the path
		// maps onto the external files folder; for example "/external_files/a/b.jpg" is written to
		// that folder plus "/a/b.jpg".
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("external_files", output.getPathSegments().get(0));
		return write(config().getExternalFilesDirPath() + output.getPath().substring("/external_files".length()), bytes);
	}

	private static JSONObject callbackData(String url, String callback) throws Exception {
		// Success callbacks are loaded as setTimeout(function () {cb( JSON)}, 200); the JSON lies
		// between this prefix and the last ")}, 200);".
		String prefix = "javascript:setTimeout(function () {" + callback + "( ";
		assertTrue(url, url.startsWith(prefix));
		return new JSONObject(url.substring(prefix.length(), url.lastIndexOf(")}, 200);")));
	}

	@Test
	public void photoFromCameraReachesCallbackInAppFolder() throws Exception {
		String answer = call("wn2MediaCamera", new JSONObject().put("path", "/media/photo").put("filename", "p1")
				.put("mediaType", "PHOTO").put("direction", "FRONT").put("overwrite", "Y").put("allowEdit", "N")
				.put("saveAlbum", "N").put("callback", "onPhoto").toString());
		// The call answers PROCESSING at once, and the result only comes after the camera activity
		// returns.
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The "FRONT" direction sets CAMERA_FACING to 1; the legacy call below sets it to 0.
		assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
		capture(camera, "jpeg-bytes");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

		JSONObject photo = callbackData(awaitLoaded("javascript:setTimeout"), "onPhoto");
		File internal = new File(config().getInternalFilesDirPath(), "media/photo/p1.jpg");
		assertEquals("SUCCESS", photo.getString("status"));
		assertEquals(internal.getCanonicalPath(), photo.getString("source"));
		// The size "10" is the length of "jpeg-bytes", and it is reported as a string.
		assertEquals("10", photo.getString("size"));
		assertEquals(17, photo.getString("created").length());
		assertTrue(internal.exists());
		// The photo is kept only in the internal folder, with no copy left in the external photo
		// folder.
		assertFalse(new File(config().extPhotoDir, "p1.jpg").exists());
	}

	@Test
	public void legacyTakePhotoKeepsFileInExternalFolder() throws Exception {
		call("wnTakePhoto", "/report", "onPhoto", "shot");
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(0, camera.getIntExtra("android.intent.extras.CAMERA_FACING", -1));
		capture(camera, "jpeg");
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

		JSONObject photo = callbackData(awaitLoaded("javascript:setTimeout"), "onPhoto");
		// The legacy call keeps the file at the external photo folder plus the requested path and
		// name with ".jpg", and reports its size as a number, 4 for "jpeg".
		assertEquals(config().extPhotoDir + "report/shot.jpg", photo.getString("source"));
		assertEquals("shot.jpg", photo.getString("name"));
		assertEquals(4, photo.getLong("size"));
		assertTrue(photo.has("saveDate"));
	}

	@Test
	public void videoFromCameraIsCopiedToInternalFolder() throws Exception {
		call("wn2MediaCamera", new JSONObject().put("path", "/media/video/trip").put("filename", "v1")
				.put("mediaType", "VIDEO").put("direction", "BACK").put("overwrite", "Y").put("allowEdit", "N")
				.put("saveAlbum", "N").put("callback", "onVideo").toString());
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
		// the camera app answers with the media store entry of the video it saved
		Intent data = new Intent().setData(MediaStoreStandIn.add(capture(camera, "mp4-bytes")));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, data);

		JSONObject video = callbackData(awaitLoaded("javascript:setTimeout"), "onVideo");
		assertEquals(new File(config().getInternalFilesDirPath(), "media/video/v1.mp4").getCanonicalPath(),
				video.getString("source"));
		// The size "9" is the length of "mp4-bytes"; the "updated" stamp is 14 characters long.
		assertEquals("9", video.getString("size"));
		assertEquals(14, video.getString("updated").length());
	}

	@Test
	public void videoFromCameraWithoutDataUriIsTakenFromItsOutput() throws Exception {
		call("wn2MediaCamera", new JSONObject().put("path", "/media/video/trip").put("filename", "v2")
				.put("mediaType", "VIDEO").put("direction", "BACK").put("overwrite", "Y").put("allowEdit", "N")
				.put("saveAlbum", "N").put("callback", "onVideo").toString());
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		capture(camera, "mp4-bytes");
		// With no data Uri in the result, the video is still found at the output Uri the capture
		// intent named.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent());

		JSONObject video = callbackData(awaitLoaded("javascript:setTimeout"), "onVideo");
		assertEquals(new File(config().getInternalFilesDirPath(), "media/video/v2.mp4").getCanonicalPath(),
				video.getString("source"));
		assertEquals("9", video.getString("size"));
	}

	@Test
	public void cancelledCaptureAnswersFail() throws Exception {
		call("wnTakePhoto", "/", "onPhoto", "x");
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A cancelled capture with null data is loaded directly as FAIL "canceled", without the
		// setTimeout wrapper.
		assertEquals("javascript:onPhoto( {\"status\":\"FAIL\",\"error\":\"canceled\"})", lastLoaded());
	}

	@Test
	public void cameraRefusesAssetFolder() throws Exception {
		JSONObject answer = new JSONObject(call("wn2MediaCamera", new JSONObject().put("path", "/android_asset/res")
				.put("filename", "p").put("mediaType", "PHOTO").put("direction", "BACK").put("overwrite", "Y")
				.put("allowEdit", "N").put("saveAlbum", "N").put("callback", "cb").toString()));
		// A path under "/android_asset" is refused synchronously, and no camera activity is
		// started.
		assertEquals("FAIL", answer.getString("status"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
