/*
 * Checks the full-screen viewers for plain and encrypted photos and the encrypted photo picker
 * list. Plain photos come from MediaScreensTest.png. Encrypted ones are written by the encrypted
 * helper, which leaves only the .enc file. Viewer tests make the page call, build the started
 * viewer from its intent and inspect its views. List tests start EncImageList2Activity directly
 * with string extras, then advance the main looper so loading has run before the grid is read.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import kr.go.galrovel.R;
import kr.go.galrovel.crypto.EncFileUtil;
import kr.go.galrovel.custom.activity.EncImageDetailsActivity;
import kr.go.galrovel.custom.activity.EncImageList2Activity;
import kr.go.galrovel.samples.activity.ImageDetailsActivity;

/** Full-screen viewers of plain and encrypted photos, and the encrypted photo list. */
public class MediaViewerTest extends MediaTestBase {

	/** An app photo stored only encrypted (path + ".enc"), as the report camera keeps it. */
	private String encrypted(String path, int width, int height) throws Exception {
		// The plain PNG is written first, only to be copied into its .enc counterpart.
		File plain = MediaScreensTest.png(path, width, height);
		EncFileUtil.copyFile(plain.getPath(), path + ".enc");
		// Deleting the plain file means a viewer can show the photo only by decrypting the .enc
		// file.
		assertTrue(plain.delete());
		return path + ".enc";
	}

	@Test
	public void imageViewerShowsPhotoWithCloseButton() throws Exception {
		String photo = MediaScreensTest.png(config().extPhotoDir + "v.png", 40, 30).getPath();
		// The arguments are the photo path, the locale "en-us" (which gives the Close label
		// checked below) and "1".
		call("exWNImageViewer", photo, "en-us", "1");
		Intent start = nextActivity();
		ImageDetailsActivity viewer = Robolectric.buildActivity(ImageDetailsActivity.class, start).setup().get();
		ImageView image = viewer.findViewById(R.id.zoom_image);
		// The drawable's bitmap is half the source size: the 40-pixel-wide photo is shown 20 wide,
		// and doubling gives back 40.
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() * 2);
		// Only one button is offered: cancel is hidden and OK serves as Close.
		assertEquals(View.GONE, viewer.findViewById(R.id.cancelBtn).getVisibility());
		assertEquals("Close", ((Button) viewer.findViewById(R.id.okBtn)).getText().toString());
		assertEquals(viewer.getColor(R.color.unusual),
				((ColorDrawable) viewer.findViewById(R.id.buttons).getBackground()).getColor());
		viewer.findViewById(R.id.okBtn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
	}

	@Test
	public void encryptedPhotoViewerShowsDecryptedImage() throws Exception {
		String photo = encrypted(config().extPhotoDir + "secret.jpg", 40, 30);
		call("exWNImageViewerWithCreatedDate", photo, "20240102030405", "ko", "0");
		Intent start = nextActivity();
		// For a path ending in .enc the call opens the encrypted viewer, which the component class
		// name confirms.
		assertEquals(EncImageDetailsActivity.class.getName(), start.getComponent().getClassName());
		EncImageDetailsActivity viewer = Robolectric.buildActivity(EncImageDetailsActivity.class, start).setup().get();
		ImageView image = viewer.findViewById(R.id.zoom_image);
		// The decrypted 30-pixel-high photo is shown 15 high, the same halving as in the plain
		// viewer.
		assertEquals(15, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void encryptedListReturnsPicksWithoutEncSuffixUpToMaxCount() throws Exception {
		// a.jpg is given an old modification time, while b.jpg keeps the current one and so is the
		// newest.
		new File(encrypted(config().extPhotoDir + "r/a.jpg", 8, 8)).setLastModified(1700000000000L);
		String newest = encrypted(config().extPhotoDir + "r/b.jpg", 8, 8);
		Intent start = new Intent(activity, EncImageList2Activity.class).putExtra("path", config().extPhotoDir)
				.putExtra("columns", "3").putExtra("detailMode", "N").putExtra("zoomMode", "N")
				.putExtra("singleMode", "N").putExtra("imageMode", "Y").putExtra("maxCount", "1")
				.putExtra("object", new JSONObject().put("title", "사진").toString());
		EncImageList2Activity list = Robolectric.buildActivity(EncImageList2Activity.class, start).setup().get();
		// Moves the main looper's clock 600 ms ahead so that posted and delayed loading work runs
		// before the grid is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		GridView grid = list.findViewById(R.id.grid);
		// Both .enc files in the r folder are listed.
		assertEquals(2, grid.getAdapter().getCount());
		// The newest file, b.jpg, sits at index 0 and is checked. Checking a.jpg at index 1 would
		// go past maxCount 1, so that pick is refused with the toast.
		for (int i = 0; i < 2; i++) {
			((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.check)).performClick();
		}
		assertEquals(list.getString(R.string.mp_addon_maxpicker, 1), ShadowToast.getTextOfLatestToast());
		list.findViewById(R.id.okBtn).performClick();

		JSONArray images = new JSONArray(shadowOf(list).getResultIntent().getStringExtra("images"));
		assertEquals(1, images.length());
		// The returned source drops the .enc suffix, and name is the plain file name.
		assertEquals(newest, images.getJSONObject(0).getString("source") + ".enc");
		assertEquals("b.jpg", images.getJSONObject(0).getString("name"));
	}

	@Test
	public void encryptedListOfAFolderWithoutPhotosIsEmpty() throws Exception {
		File empty = new File(config().extPhotoDir + "empty");
		// mkdirs must succeed, so the folder is new and holds no photos.
		assertTrue(empty.mkdirs());
		Intent start = new Intent(activity, EncImageList2Activity.class).putExtra("path", empty.getPath())
				.putExtra("columns", "3").putExtra("detailMode", "N").putExtra("zoomMode", "N")
				.putExtra("singleMode", "N").putExtra("imageMode", "Y").putExtra("maxCount", "1");
		EncImageList2Activity list = Robolectric.buildActivity(EncImageList2Activity.class, start).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// A folder with no photos gives an adapter with zero entries.
		assertEquals(0, ((GridView) list.findViewById(R.id.grid)).getAdapter().getCount());
	}
}
