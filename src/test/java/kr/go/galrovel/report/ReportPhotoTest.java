/*
 * Drives the photo job end to end: the start page calls takePicture with a JSON of options, the
 * test builds ActivityForTakingPictures from the intent the page launched, answers Dexter's camera
 * prompt, then plays the camera app by writing a JPEG into the output Uri and returning a result.
 * startCapture must run first, since it sets pictureRequest and host. pageAnswer then replays the
 * host's result into the start page and reads the onPhoto callback. The tests check either the
 * stored, scaled, thumbnailed and geotagged photo, or a cancel, autoTimerError or timeOver status
 * with no photo file left behind.
 */
package kr.go.galrovel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.karumi.dexter.DexterActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import kr.go.galrovel.crypto.EncFileUtil;
import kr.go.galrovel.util.ActivityForTakingPictures;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * takePicture: Dexter's camera prompt, the camera app (played by the test), the processed photo and the page's answer.
 * No test name may hold "photo": the code finds the thumbnail folder by replacing it in the path.
 */
public class ReportPhotoTest extends ReportTestBase {
	/**
	 * The intent the start page started for a result; pageAnswer replays it so the start page
	 * matches the host's result to its own request.
	 */
	private Intent pictureRequest;
	/**
	 * Set by startCapture; each test reads the camera intent and the result from it.
	 */
	private ActivityForTakingPictures host;

	@Before
	public void cameraApp() {
		// Registers an activity with an ACTION_IMAGE_CAPTURE filter in the DEFAULT category, so an
		// image-capture intent resolves to an activity in the package manager.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
		// Automatic time is on by default; manualClockRefusesTheShot turns it off to get
		// autoTimerError.
		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
	}

	/** The page asks for a photo; the host starts and Dexter asks for the camera, which the user answers. */
	private void startCapture(boolean allowCamera, int timeCount) {
		openStartPage();
		// timeCount is the number of seconds before the host answers timeOver (slowShotTimesOut
		// passes 5), default_size 800 caps the long side, and callback names the page function
		// that pageAnswer reads.
		page().takePicture("{\"default_size\":800,\"textColor\":\"#000000\",\"compressRate\":80,\"timeCount\":" + timeCount
				+ ",\"isMulti\":false,\"callback\":\"onPhoto\",\"useDefaultCam\":\"N\"}");
		pictureRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
		// setup runs the host through create, start and resume; the idle that follows lets it
		// start Dexter's prompt.
		host = Robolectric.buildActivity(ActivityForTakingPictures.class, pictureRequest).setup().get();
		idle();
		Intent prompt = shadowOf(host).getNextStartedActivity();
		assertEquals(DexterActivity.class.getName(), prompt.getComponent().getClassName());
		DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, prompt).setup().get();
		idle();
		ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
		// CAMERA is the only permission asked for.
		assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(asked.requestedPermissions));
		if (allowCamera) {
			// Granting on the shadow application makes a later permission check agree with the
			// result delivered next.
			shadowOf(dexter.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		// Delivers the user's answer to Dexter; the idle after it runs the callback in the host,
		// which then starts the camera or, when denied, shows the settings dialog.
		dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
				new int[] { allowCamera ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
		idle();
	}

	/** The page's callback once the host's result reaches the start page. */
	private JSONObject pageAnswer() throws Exception {
		// The host must already have finished with a result before the start page can receive it.
		assertTrue(host.isFinishing());
		shadowOf(activity).receiveResult(pictureRequest, shadowOf(host).getResultCode(), shadowOf(host).getResultIntent());
		return answer("onPhoto");
	}

	@Test
	public void captureIsStampedThumbnailedWithGpsAndEncrypted() throws Exception {
		startCapture(true, 20);
		// One location at 37.5665, 126.978 is handed straight to the host's private
		// locationCallback; the same numbers come back in the thumbnail's EXIF.
		Location fix = new Location("fused");
		fix.setLatitude(37.5665);
		fix.setLongitude(126.978);
		LocationCallback fused = ReflectionHelpers.getField(host, "locationCallback");
		fused.onLocationResult(LocationResult.create(Arrays.asList(fix)));

		// The camera intent is taken only after the location is delivered.
		Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The output is a content Uri under the app's provider authority, so the test writes
		// through the content resolver as a camera app would.
		assertEquals("kr.go.galrovel.provider", output.getAuthority());
		// A 1200x900 shot tagged ROTATE_90 is 900x1200 once turned; scaling the long side to 800
		// gives 900*800/1200 = 600 wide, so the stored photo is 600x800.
		byte[] shot = jpeg(1200, 900, Color.RED, ExifInterface.ORIENTATION_ROTATE_90);
		try (OutputStream out = host.getContentResolver().openOutputStream(output)) {
			out.write(shot);
		}
		// The result carries no data: the host reads the shot from the file it handed to the
		// camera.
		shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);

		JSONObject photo = pageAnswer();
		assertEquals("success", photo.getString("status"));
		File file = new File(photo.getString("imagePath"));
		assertEquals(new File(activity.getFilesDir(), "media/photo"), file.getParentFile());
		assertEquals(String.valueOf(file.length()), photo.getString("size"));
		assertEquals(file.getName(), photo.getString("name"));
		// Only the length of saveDate is checked: 14 characters.
		assertEquals(14, photo.getString("saveDate").length());
		Bitmap stamped = BitmapFactory.decodeFile(file.getPath());
		assertEquals(600, stamped.getWidth());
		assertEquals(800, stamped.getHeight());

		File thumb = new File(photo.getString("thumbnailPath"));
		// The thumbnail takes the photo's own name in a thumbnail folder beneath it, and is 400
		// high, half the stored 800.
		assertEquals(new File(activity.getFilesDir(), "media/photo/thumbnail/" + file.getName()), thumb);
		assertEquals(400, BitmapFactory.decodeFile(thumb.getPath()).getHeight());
		ExifInterface exif = new ExifInterface(thumb.getPath());
		float[] latLong = new float[2];
		assertTrue(exif.getLatLong(latLong));
		assertEquals(37.5665, latLong[0], 1e-4);
		assertEquals(126.978, latLong[1], 1e-4);
		// Besides the GPS tags, the user comment holds the coordinates as "latitude:longitude"
		// text.
		assertEquals("37.5665:126.978", exif.getAttribute(ExifInterface.TAG_USER_COMMENT));

		// The stored bytes must equal what EncFileUtil.readEncryptedFile returns for the same
		// path.
		assertTrue(Arrays.equals(Files.readAllBytes(file.toPath()), EncFileUtil.readEncryptedFile(file.getPath())));
	}

	@Test
	public void captureWithinTheSizeCapKeepsItsShape() throws Exception {
		startCapture(true, 20);
		Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
		try (OutputStream out = host.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			// 600x400 with normal orientation: the long side of 600 is already within default_size
			// 800, so no scaling happens.
			out.write(jpeg(600, 400, Color.RED, ExifInterface.ORIENTATION_NORMAL));
		}
		shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);
		Bitmap stamped = BitmapFactory.decodeFile(pageAnswer().getString("imagePath"));
		assertEquals(600, stamped.getWidth());
		assertEquals(400, stamped.getHeight());
	}

	@Test
	public void cancelledCaptureLeavesNoFile() throws Exception {
		startCapture(true, 20);
		Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
		// Before the camera starts, the host has already created exactly one file in media/photo
		// for the shot.
		File[] taken = new File(host.getFilesDir(), "media/photo").listFiles(File::isFile);
		assertEquals(1, taken.length);
		shadowOf(host).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// On cancel the answer holds nothing but the status, and the prepared file is deleted.
		assertEquals("{\"status\":\"cancel\"}", pageAnswer().toString());
		assertFalse(taken[0].exists());
	}

	@Test
	public void refusedCameraAnswersCancel() throws Exception {
		startCapture(false, 20);
		// Denied with no rationale to show: the host offers the settings screen, and the user declines
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's positive button label is checked as shown; the negative button declines and
		// the host answers cancel.
		assertEquals("설정가기", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("cancel", pageAnswer().getString("status"));
		assertEquals(0, new File(host.getFilesDir(), "media/photo").listFiles(File::isFile).length);
	}

	@Test
	public void manualClockRefusesTheShot() throws Exception {
		Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 0);
		startCapture(true, 20);
		Intent capture = shadowOf(host).getNextStartedActivityForResult().intent;
		// Nothing is written to the output: with automatic time off the host refuses the shot
		// before using it, and removes the prepared file.
		shadowOf(host).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals("autoTimerError", pageAnswer().getString("status"));
		assertEquals(0, new File(host.getFilesDir(), "media/photo").listFiles(File::isFile).length);
	}

	@Test
	public void slowShotTimesOut() throws Exception {
		startCapture(true, 5);
		// With timeCount 5, four seconds of idling leave the host running; the fifth second ends
		// it with timeOver and removes the prepared file.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertFalse(host.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("timeOver", pageAnswer().getString("status"));
		assertEquals(0, new File(host.getFilesDir(), "media/photo").listFiles(File::isFile).length);
	}
}
