/*
 * Tests the exWNPicker gallery, SafetyReportGalleryActivity, over a folder of encrypted report
 * photos. Before each test, photos writes three JPEGs with .enc copies whose modified times run
 * from IMG_0, the oldest, to IMG_2, the newest, and gives only IMG_0 a thumbnail. openGallery
 * calls exWNPicker, builds the gallery from the intent the page started for a result, lets it load
 * and lays out the grid, so that box can reach each row's check box. Pick mode hands the gallery's
 * result back to the page activity and reads the onPick answer. Delete mode confirms a dialog and
 * checks that each file of the chosen photos is gone.
 */
package kr.go.galrovel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import kr.go.galrovel.R;
import kr.go.galrovel.SafetyReportGalleryActivity;
import kr.go.galrovel.crypto.EncFileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** exWNPicker: the grid of encrypted report photos, its thumbnails and reported marks, picking and deleting. */
public class ReportGalleryTest extends ReportTestBase {
	private File folder;
	private Intent pickerRequest;
	private SafetyReportGalleryActivity gallery;

	/** Three photos as takePicture leaves them (jpg, .enc copy), oldest first; only the oldest has its thumbnail yet. */
	@Before
	public void photos() throws Exception {
		openStartPage();
		folder = new File(activity.getFilesDir(), "media/photo");
		new File(folder, "thumbnail").mkdirs();
		long now = System.currentTimeMillis();
		for (int i = 0; i < 3; i++) {
			File jpg = new File(folder, "IMG_" + i + ".jpg");
			// The widths are 800, 1200 and 1600 at a height of 600.
			Files.write(jpg.toPath(), jpeg(800 + 400 * i, 600, Color.BLUE, ExifInterface.ORIENTATION_NORMAL));
			EncFileUtil.copyFile(jpg.getPath(), jpg.getPath() + ".enc");
			// The .enc copies are dated 3, 2 and 1 minutes back, so IMG_2 is the newest and comes
			// first in the grid.
			new File(jpg.getPath() + ".enc").setLastModified(now - 60000 * (3 - i));
		}
		Files.copy(new File(folder, "IMG_0.jpg").toPath(), new File(folder, "thumbnail/IMG_0.jpg").toPath());
	}

	private void openGallery(String isDelete) throws Exception {
		page().exWNPicker(new JSONObject().put("title", "사진 선택").put("rightBtn", "확인").put("leftBtn", "취소")
				.put("isDelete", isDelete).put("maxCount", 2).put("column", "3").put("callback", "onPick").toString());
		pickerRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
		gallery = Robolectric.buildActivity(SafetyReportGalleryActivity.class, pickerRequest).setup().get();
		// Runs the main-thread work the gallery posted while starting, and the await then covers
		// its loading on other threads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		await("the gallery's photos", () -> grid().getAdapter() != null);
		grid().measure(0, 0);
		// Without a measure and layout, no view holders exist, findViewHolderForAdapterPosition
		// returns null and box fails.
		grid().layout(0, 0, 480, 800);
	}

	private RecyclerView grid() {
		return (RecyclerView) gallery.findViewById(R.id.recyclerview);
	}

	private List<SafetyReportGalleryActivity.MediaItem> items() {
		return ReflectionHelpers.getField(gallery, "mediaItems");
	}

	private CheckBox box(int position) {
		return (CheckBox) grid().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.chkbox);
	}

	@Test
	public void pickReturnsTheChosenFiles() throws Exception {
		// Marks IMG_1 as reported, which is why item 1 has text and item 0 does not.
		page().saveReportedPhotoInfo("IMG_1.jpg.enc");
		openGallery("N");
		assertEquals(3, grid().getAdapter().getItemCount());
		assertEquals("IMG_2.jpg.enc", items().get(0).getFile().getName());
		assertTrue(items().get(1).hasText());
		assertFalse(items().get(0).hasText());
		File made = new File(folder, "thumbnail/IMG_2.jpg");
		// The missing thumbnail of the 1600-wide IMG_2 was made while loading, at a width of 400.
		assertEquals(400, BitmapFactory.decodeFile(made.getPath()).getWidth());

		box(0).performClick();
		box(2).performClick();
		// maxCount is 2, so this third pick is refused: the box stays unchecked and a toast gives
		// the limit.
		box(1).performClick();
		assertFalse(box(1).isChecked());
		assertEquals(String.format(gallery.getString(R.string.mp_addon_maxpicker), 2), ShadowToast.getTextOfLatestToast());
		gallery.findViewById(R.id.okBtn).performClick();
		assertTrue(gallery.isFinishing());
		// The gallery's result is relayed to the page activity by hand, because Robolectric does
		// not deliver it between the two activities.
		shadowOf(activity).receiveResult(pickerRequest, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

		JSONObject picked = answer("onPick");
		assertEquals("SUCCESS", picked.getString("status"));
		JSONArray files = picked.getJSONArray("files");
		assertEquals(2, files.length());
		for (int i = 0; i < 2; i++) {
			JSONObject file = files.getJSONObject(i);
			File enc = new File(file.getString("path"));
			// The picked files are IMG_2 and IMG_0, in either order.
			assertTrue(enc.getName(), enc.getName().equals("IMG_2.jpg.enc") || enc.getName().equals("IMG_0.jpg.enc"));
			assertEquals(enc.length(), file.getLong("size"));
			// thumbPath names the thumbnail folder plus the file name without its .enc extension.
			assertEquals(new File(folder, "thumbnail/" + EncFileUtil.stripEncExtension(enc.getName())).getPath(), file.getString("thumbPath"));
		}
	}

	@Test
	public void deleteModeRemovesTheChosenPhotos() throws Exception {
		openGallery("Y");
		// In newest-first order, positions 0 and 1 are IMG_2 and IMG_1.
		box(0).performClick();
		box(1).performClick();
		gallery.findViewById(R.id.okBtn).performClick();
		// The OK button only opens a confirm dialog, and nothing is deleted until its delete
		// button is pressed.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogDeleteBtn).performClick();
		await("the photos deleted", () -> items().size() == 1);
		assertEquals("IMG_0.jpg.enc", items().get(0).getFile().getName());
		// The jpg, its .enc copy and its thumbnail must all be gone for each deleted photo.
		for (String name : new String[] { "IMG_1.jpg", "IMG_1.jpg.enc", "thumbnail/IMG_1.jpg", "IMG_2.jpg", "IMG_2.jpg.enc", "thumbnail/IMG_2.jpg" }) {
			assertFalse(name, new File(folder, name).exists());
		}
		assertTrue(new File(folder, "IMG_0.jpg.enc").exists());
	}
}
