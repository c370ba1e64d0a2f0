/*
 * Drives the bridge's photo and file calls on the opened start page and checks the files written,
 * the media store rows in MediaStoreStandIn.rows and the answers that page callbacks receive. The
 * image helper writes a blue JPEG of a given size into the app's files directory as input for the
 * file-info, EXIF, rename and view tests. Camera capture is played by the test itself: it writes a
 * picture to the output URI the bridge requested and feeds back RESULT_OK. The video thumbnail
 * test registers frames with the metadata retriever shadow by path, and it runs the Glide-based
 * call on a separate thread, as the page's bridge thread would.
 */
package kr.go.galrovel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kr.go.galrovel.MediaStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The bridge's photo and file tools: quick capture, file info and watermark, EXIF, screen capture, video thumbnails, rename, open, gallery delete. */
public class PhotoToolsTest extends ReportTestBase {

	@Before
	public void start() {
		openStartPage();
	}

	private File image(String name, int width, int height) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), jpeg(width, height, Color.BLUE, ExifInterface.ORIENTATION_NORMAL));
		return file;
	}

	@Test
	public void quickCaptureAnswersPathAndThumbnail() throws Exception {
		page().captureImageWithCamera("onShot");
		// The bridge asks for a result, so the test answers in the camera's place through this
		// recorded intent.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		byte[] picture = jpeg(640, 480, Color.GREEN, ExifInterface.ORIENTATION_NORMAL);
		// The picture must be in place before receiveResult, because the answer reports its width
		// as 640.
		try (OutputStream out = activity.getContentResolver().openOutputStream(
				(Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			out.write(picture);
		}
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

		JSONObject shot = answer("onShot");
		assertEquals("success", shot.getString("status"));
		File file = new File(shot.getString("path"));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
		// The pattern requires an eight-digit date and a six-digit time, with "IMG_" in front and
		// ".jpg" after.
		assertTrue(file.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(640, BitmapFactory.decodeFile(file.getPath()).getWidth());
		byte[] thumb = Base64.decode(shot.getString("src"), Base64.DEFAULT);
		// The src thumbnail is scaled to a width of 100, whatever the size of the shot.
		assertEquals(100, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
		assertEquals(14, shot.getString("created").length());
	}

	@Test
	public void fileInfoAndWatermarkKeepTheLocation() throws Exception {
		File plain = image("plain.jpg", 300, 200);
		// A single object is accepted as well as a list, and with false the file is only
		// described, not rewritten.
		JSONObject info = new JSONArray(page().ExtendfileInfo("{\"fullpath\":\"" + plain + "\"}", false, "#000000")).getJSONObject(0);
		assertEquals("plain.jpg", info.getString("name"));
		assertEquals(String.valueOf(plain.length()), info.getString("size"));
		assertEquals(plain.getPath(), info.getString("path"));

		File shot = image("shot.jpg", 2000, 1000);
		androidx.exifinterface.media.ExifInterface exif = new androidx.exifinterface.media.ExifInterface(shot.getPath());
		exif.setLatLong(35.1796, 129.0756);
		exif.saveAttributes();
		// With the watermark on, the 2000 by 1000 shot comes back 1000 wide and 500 high, so the
		// aspect ratio is kept.
		info = new JSONArray(page().ExtendfileInfo("{\"fullpath\":\"" + shot + "\"}", true, "#ff0000", "80", 1000)).getJSONObject(0);
		// The size reported is that of the rewritten file.
		assertEquals(String.valueOf(shot.length()), info.getString("size"));
		assertEquals(14, info.getString("created").length());
		Bitmap marked = BitmapFactory.decodeFile(shot.getPath());
		assertEquals(1000, marked.getWidth());
		assertEquals(500, marked.getHeight());
		float[] latLong = new float[2];
		// The framework reader must still find the GPS tags that the androidx writer set before
		// the rewrite, so the watermark keeps the location.
		assertTrue(new ExifInterface(shot.getPath()).getLatLong(latLong));
		assertEquals(35.1796, latLong[0], 1e-4);
		assertEquals(129.0756, latLong[1], 1e-4);
	}

	@Test
	public void exifIsWrittenAndRead() throws Exception {
		File file = image("spot.jpg", 300, 200);
		// A file without GPS tags answers with the NO_LATI and NO_LONG placeholders, not with
		// numbers.
		assertEquals("{\"GPSLatitude\":\"NO_LATI\",\"GPSLongitude\":\"NO_LONG\"}", page().exWNGetExif(file.getPath()));
		page().exWNSetExif("{\"path\":\"" + file + "\",\"latitude\":\"37.5\",\"longitude\":\"127.25\",\"callback\":\"onExif\"}");
		assertEquals("{\"STATUS\":\"SUCCESS\",\"CODE\":0}", lastCall("onExif"));
		// The coordinates are read back from the ".enc" sibling, where exWNSetExif left them.
		JSONObject read = new JSONObject(page().exWNGetExif(file.getPath() + ".enc"));
		assertEquals(37.5, read.getDouble("GPSLatitude"), 1e-4);
		assertEquals(127.25, read.getDouble("GPSLongitude"), 1e-4);
	}

	@Test
	public void fileInfoTakesAListOfPaths() throws Exception {
		File first = image("first.jpg", 300, 200);
		File second = image("second.jpg", 300, 200);
		// The answer array follows the order of the paths given.
		JSONArray infos = new JSONArray(page().ExtendfileInfo("[{\"fullpath\":\"" + first + "\"},{\"fullpath\":\"" + second + "\"}]", false, "#000000"));
		assertEquals(2, infos.length());
		assertEquals("first.jpg", infos.getJSONObject(0).getString("name"));
		assertEquals("second.jpg", infos.getJSONObject(1).getString("name"));
	}

	@Test
	public void screenCapturesAreStored() throws Exception {
		WebView web = (WebView) activity.getCurrentWebView();
		View frame = (View) web.getParent();
		// Gives the WebView its frame's size, so that the captures checked below have the frame's
		// width and height.
		web.layout(0, 0, frame.getWidth(), frame.getHeight());

		String path = page().exWNScreenCapture2("page");
		// exWNScreenCapture2 returns a path under the app's own external Pictures directory, in
		// capture/<name>.png.
		assertEquals(new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "capture/page.png").getPath(), path);
		assertEquals(frame.getWidth(), BitmapFactory.decodeFile(path).getWidth());

		page().exWNScreenCapture("page", "onCapture");
		String uri = lastCall("onCapture");
		// The callback gets the content URI in single quotes, so the check includes the leading
		// quote.
		assertTrue(uri, uri.startsWith("'content://media/"));
		// The DATA column of the inserted media row gives the PNG file, which must sit in the
		// public Pictures directory.
		File png = new File(MediaStoreStandIn.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), png.getParentFile());
		assertEquals(frame.getHeight(), BitmapFactory.decodeFile(png.getPath()).getHeight());
	}

	@Test
	public void videoThumbnails() throws Exception {
		File video = new File(activity.getFilesDir(), "clip.mp4");
		// The content is never decoded, because the shadow serves metadata and frames by path.
		Files.write(video.toPath(), new byte[64]);
		Bitmap frame = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.YELLOW);
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "120");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
		// Frame times are in microseconds. -1 is what getFrameAtTime asks for without a time, and
		// 500000 is the middle of the 1000 ms duration.
		for (long at : new long[] { -1, 0, 500000 }) {
			ShadowMediaMetadataRetriever.addFrame(video.getPath(), at, frame);
		}

		String data = page().exWNGetThumnailPath(video.getPath());
		assertTrue(data.startsWith("data:image/png;base64,"));
		// 22 is the length of the "data:image/png;base64," prefix.
		byte[] png = Base64.decode(data.substring(22), Base64.DEFAULT);
		assertEquals(Color.YELLOW, BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(5, 5));

		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Glide hands the retriever the file's descriptor: the shadow finds the frames by the file it names
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			try {
				// The private fd number is resolved through the /proc/self/fd link to the file it
				// names, which is the path the frames were registered under.
				return Files.readSymbolicLink(new File("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd")).toPath()).toString();
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
		// Glide waits for its result, as the page's bridge thread does, off the main thread
		ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
		Future<String> made = bridgeThread.submit((Callable<String>) () -> page().getThumbnailofVideo(video.getPath()));
		// Only the call runs on the executor, while await keeps the test thread, and with it the
		// main looper, available for Glide.
		await("the thumbnail", made::isDone);
		bridgeThread.shutdown();
		// get rethrows a failure of the call as an ExecutionException.
		File thumb = new File(made.get());
		assertEquals(new File(activity.getFilesDir(), "thumbTemp"), thumb.getParentFile());
		assertEquals(Color.YELLOW, BitmapFactory.decodeFile(thumb.getPath()).getPixel(5, 5));
	}

	@Test
	public void renameOpenAndRemoveFromGallery() throws Exception {
		File clip = image("clip.jpg", 100, 100);
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		movies.mkdirs();
		String moved = page().exWNFileRename(clip.getPath(), "ext:///clip.jpg");
		assertEquals(new File(movies, "clip.jpg").getCanonicalPath(), new File(moved).getCanonicalPath());
		assertFalse(clip.exists());

		ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Show");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("content");
		filter.addDataScheme("file");
		try {
			filter.addDataType("image/*");
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		File shown = image("shown.jpg", 10, 10);
		page().exWNViewFile(shown.getPath());
		Intent view = nextActivity();
		assertEquals("image/*", view.getType());
		assertEquals("content", view.getData().getScheme());

		// old.jpg is inserted before new.jpg, so the later row is the one removed below.
		for (String name : new String[] { "old.jpg", "new.jpg" }) {
			android.content.ContentValues values = new android.content.ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
			Uri row = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			byte[] picture = jpeg(10, 10, Color.RED, ExifInterface.ORIENTATION_NORMAL);
			try (OutputStream out = activity.getContentResolver().openOutputStream(row)) {
				out.write(picture);
			}
		}
		page().wnExRemoveGallery();
		// wnExRemoveGallery deletes only the newest row, along with its file.
		assertEquals(1, MediaStoreStandIn.rows.size());
		assertEquals("old.jpg", MediaStoreStandIn.rows.get(0).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "new.jpg").exists());
	}
}
