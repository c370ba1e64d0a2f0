/*
 * Tests the picker flows that end in a "files" list for the page: the system gallery, started as
 * an ACTION_PICK intent, and the app's album screens. In the album flow, ImageList1 lists albums,
 * ImageList2 lists an album's items, and ImageDetailsActivity can confirm one item. Each screen is
 * built from the intent the previous one started for result, and results are handed back up the
 * chain in reverse order. The fields list1, list1Start and list2Start carry that chain from
 * openAlbum to finish, so finish must follow openAlbum in the same test.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.go.galrovel.R;
import kr.go.galrovel.MediaStoreStandIn;
import kr.go.galrovel.samples.activity.ImageDetailsActivity;
import kr.go.galrovel.samples.activity.ImageList1Activity;
import kr.go.galrovel.samples.activity.ImageList2Activity;

/** System gallery and the app's album screens: what the user picks reaches the page as the files list. */
public class MediaPickerTest extends MediaTestBase {

	private static void tap(Activity screen, int position) {
		GridView grid = screen.findViewById(R.id.grid);
		// Builds the cell for the position from the grid's adapter and clicks it, using the
		// position as the item id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	/** Waits for the screen's first cell to show its thumbnail, so that no load of the grid outlasts the test. */
	private static void awaitThumbnail(Activity screen, int gridId, int imageId) throws Exception {
		GridView grid = screen.findViewById(gridId);
		// Polls until the grid has a child whose image view holds a drawable.
		await("the grid's thumbnail", () -> grid.getChildCount() > 0
				&& ((ImageView) grid.getChildAt(0).findViewById(imageId)).getDrawable() != null);
	}

	/** Photos a.jpg, b.jpg, c.jpg in album "Camera" of the media store. */
	private File[] album() throws Exception {
		File[] photos = new File[3];
		for (int i = 0; i < 3; i++) {
			// Writes 8 by 6 PNG data under names a.jpg, b.jpg and c.jpg in the external
			// DCIM/Camera folder.
			photos[i] = MediaScreensTest.png(config().getExternalFilesDirPath() + "/DCIM/Camera/" + (char) ('a' + i) + ".jpg", 8, 6);
			// Spaces the modification times one second apart: a.jpg at 1700000000000, b.jpg at
			// 1700000001000 and c.jpg at 1700000002000.
			photos[i].setLastModified(1700000000000L + i * 1000);
			MediaStoreStandIn.add(photos[i]);
		}
		return photos;
	}

	private ImageList2Activity openAlbum(JSONObject options) throws Exception {
		// The picker call answers PROCESSING, and the chosen files come later through "onPick".
		assertEquals("PROCESSING", new JSONObject(call("wn2MediaPicker", options.put("callback", "onPick").toString()))
				.getString("status"));
		return openAlbum();
	}

	/** Opens ImageList1 as the picker call started it, taps album 0 and returns ImageList2. */
	private ImageList2Activity openAlbum() {
		list1Start = shadowOf(activity).getNextStartedActivityForResult().intent;
		list1 = Robolectric.buildActivity(ImageList1Activity.class, list1Start).setup().get();
		((GridView) list1.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
		list2Start = shadowOf(list1).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ImageList2Activity.class, list2Start).setup().get();
	}

	/**
	 * The album list screen and the two start intents, which finish needs in order to route
	 * results back.
	 */
	private ImageList1Activity list1;
	private Intent list1Start;
	private Intent list2Start;

	/** Hands ImageList2's result through ImageList1 back to the page. */
	private JSONObject finish(ImageList2Activity list2) throws Exception {
		// ImageList2's result goes to ImageList1 first, and only then is ImageList1's result code
		// and intent delivered to the page's activity.
		shadowOf(list1).receiveResult(list2Start, Activity.RESULT_OK, shadowOf(list2).getResultIntent());
		shadowOf(activity).receiveResult(list1Start, shadowOf(list1).getResultCode(), shadowOf(list1).getResultIntent());
		return answer("onPick");
	}

	@Test
	public void systemGalleryPickReachesCallback() throws Exception {
		File photo = album()[1];
		call("wn2MediaPicker", new JSONObject().put("path", "/").put("mode", "SINGLE").put("mediaType", "PHOTO")
				.put("callback", "onPick").toString());
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A single photo pick uses the system gallery on the external images Uri.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.getData());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStoreStandIn.add(photo)));
		JSONObject pick = answer("onPick");
		assertEquals("SUCCESS", pick.getString("status"));
		JSONObject file = pick.getJSONArray("files").getJSONObject(0);
		assertEquals(photo.getPath(), file.getString("source"));
		assertEquals(photo.length(), file.getLong("size"));
	}

	@Test
	public void legacyMoviePickUsesVideoGallery() throws Exception {
		File movie = write(config().getExternalFilesDirPath() + "/DCIM/m.mp4", "mp4");
		call("wnGetCommonMediaFiles", "SINGLE_CHOICE", "MOVIE", "onPick");
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("video/*", gallery.getType());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(MediaStoreStandIn.add(movie)));
		assertEquals("m.mp4", answer("onPick").getJSONArray("files").getJSONObject(0).getString("name"));
	}

	@Test
	public void albumMultiPickStopsAtMaxCount() throws Exception {
		File[] photos = album();
		ImageList2Activity list2 = openAlbum(new JSONObject().put("path", "/").put("mode", "MULTI")
				.put("mediaType", "PHOTO").put("maxCount", "2").put("zoom", "N").put("column", "3").put("detail", "N"));
		tap(list2, 0);
		tap(list2, 2);
		tap(list2, 1);
		// With maxCount "2", the third tap is refused, and a toast shows the limit message
		// formatted with 2.
		assertEquals(list2.getString(R.string.mp_addon_maxpicker, 2), ShadowToast.getTextOfLatestToast());
		list2.findViewById(R.id.okBtn).performClick();

		JSONObject pick = finish(list2);
		assertEquals("SUCCESS", pick.getString("status"));
		JSONArray files = pick.getJSONArray("files");
		assertEquals(2, files.length());
		// newest first: position 0 is c.jpg, position 2 is a.jpg
		assertEquals(photos[2].getPath(), files.getJSONObject(0).getString("source"));
		assertEquals(photos[0].getPath(), files.getJSONObject(1).getString("source"));
		// The created stamp is a.jpg's modification time in yyyyMMddHHmmss, formatted in the
		// default time zone just as the code under test is expected to do.
		assertEquals(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(1700000000000L)),
				files.getJSONObject(1).getString("created"));
	}

	@Test
	public void legacyMultiPickWithoutMaxCountPicksAll() throws Exception {
		album();
		// The legacy multiple-choice call sets no maximum, so all three taps count.
		call("wnGetCommonMediaFiles", "MULTI_CHOICE", "PHOTO", "onPick");
		ImageList2Activity list2 = openAlbum();
		for (int i = 0; i < 3; i++) {
			tap(list2, i);
		}
		list2.findViewById(R.id.okBtn).performClick();
		assertEquals(3, finish(list2).getJSONArray("files").length());
	}

	@Test
	public void albumSinglePickThroughDetailScreen() throws Exception {
		File[] photos = album();
		ImageList2Activity list2 = openAlbum(new JSONObject().put("path", "/").put("mode", "SINGLE")
				.put("mediaType", "PHOTO").put("zoom", "Y").put("column", "3").put("detail", "Y"));
		tap(list2, 1);
		ShadowActivity.IntentForResult detail = shadowOf(list2).getNextStartedActivityForResult();
		// With detail "Y", a tap opens the detail screen for the photo's path instead of selecting
		// it at once.
		assertEquals(photos[1].getPath(), detail.intent.getStringExtra("imagePath"));
		ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, detail.intent).setup().get();
		assertNotNull(((android.widget.ImageView) viewer.findViewById(R.id.zoom_image)).getDrawable());
		viewer.findViewById(R.id.okBtn).performClick();
		// The detail screen's result code is passed back with null data, and that alone confirms
		// the tapped photo.
		shadowOf(list2).receiveResult(detail.intent, shadowOf(viewer).getResultCode(), null);

		JSONArray files = finish(list2).getJSONArray("files");
		assertEquals(1, files.length());
		assertEquals("b.jpg", files.getJSONObject(0).getString("name"));
	}

	@Test
	public void albumVideoPickReturnsFileWithThumbnail() throws Exception {
		File movie = write(config().getExternalFilesDirPath() + "/DCIM/Movies/v.mp4", "mp4");
		MediaStoreStandIn.add(movie);
		ImageList2Activity list2 = openAlbum(new JSONObject().put("path", "/").put("mode", "SINGLE")
				.put("mediaType", "VIDEO").put("zoom", "N").put("column", "3").put("detail", "N"));
		tap(list2, 0);
		// A single video pick closes the album on the tap itself, without the OK button.
		await("the album closed", list2::isFinishing);
		JSONObject file = finish(list2).getJSONArray("files").getJSONObject(0);
		assertEquals(movie.getPath(), file.getString("source"));
		// The "orientation" field holds the path of a thumbnail file that must have content.
		assertTrue(new File(file.getString("orientation")).length() > 0);
	}

	@Test
	public void albumVideoPickClosesWithoutSelectionOrThumbnail() throws Exception {
		File movie = write(config().getExternalFilesDirPath() + "/DCIM/Movies/v.mp4", "mp4");
		MediaStoreStandIn.add(movie);
		JSONObject options = new JSONObject().put("path", "/").put("mode", "MULTI").put("mediaType", "VIDEO")
				.put("zoom", "N").put("column", "3").put("detail", "N");
		ImageList2Activity list2 = openAlbum(options);
		awaitThumbnail(list2, R.id.grid, R.id.image);
		list2.onBackPressed();
		// Pressing back finishes the album without sending a selection.
		assertTrue(list2.isFinishing());

		list2 = openAlbum(options);
		awaitThumbnail(list2, R.id.grid, R.id.image);
		// The video is deleted after its thumbnail loaded, yet the pick must still return its
		// path.
		assertTrue(movie.delete());
		tap(list2, 0);
		list2.findViewById(R.id.okBtn).performClick();
		await("the album closed", list2::isFinishing);
		assertEquals(movie.getPath(), finish(list2).getJSONArray("files").getJSONObject(0).getString("source"));
	}

	@Test
	public void albumCancelAnswersFail() throws Exception {
		album();
		call("wn2MediaPicker", new JSONObject().put("path", "/").put("mode", "MULTI").put("mediaType", "PHOTO")
				.put("zoom", "N").put("column", "3").put("detail", "N").put("callback", "onPick").toString());
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		ImageList1Activity albums = Robolectric.buildActivity(ImageList1Activity.class, start).setup().get();
		awaitThumbnail(albums, R.id.gridview, R.id.picture);
		// Cancelling on the album list screen produces a result that the page receives as FAIL.
		albums.findViewById(R.id.cancelBtn).performClick();
		shadowOf(activity).receiveResult(start, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
		assertEquals("FAIL", answer("onPick").getString("status"));
	}
}
