/*
 * Covers zip and unzip, file copy and move, and file encryption as the page reaches them. Each
 * test seeds two text files under documentRoot/data with files(), makes the page call through call
 * and checks either the string returned at once or the callback answer. It then reads the
 * resulting files back with read. The wn2Zip, wn2Unzip and wn2FileCopy calls return PROCESSING and
 * answer a callback later, while wnFileIoCopy and wnFileIoMove return their result directly.
 * Relative paths resolve against documentRoot, and paths that leave the app folders are refused.
 * The last test calls FileEncryptHelper and EncFileUtil directly.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import kr.go.galrovel.crypto.EncFileUtil;
import m.client.library.addon.file.FileEncryptHelper;

/** Zip and unzip (WNInterfaceZip), file copy and move (WNInterfaceFile), file encryption. */
public class ZipFileTest extends MediaTestBase {

	/**
	 * Reads the whole file as UTF-8 so its text can be compared with what was written.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	/**
	 * One file sits in a subfolder, so zipping, unzipping and copying the data folder must handle
	 * nested folders.
	 */
	private void files() throws Exception {
		write(config().documentRoot + "data/one.txt", "first file");
		write(config().documentRoot + "data/sub/two.txt", "second file");
	}

	@Test
	public void zipWithPasswordUnzipsToSameFiles() throws Exception {
		files();
		// The list names the whole data folder. useIndicator N turns off the progress display.
		String zipped = call("wn2Zip", new JSONObject().put("path", "a.zip").put("list", new JSONArray().put("data"))
				.put("password", "pw1").put("compression", "BEST").put("useIndicator", "N").put("callback", "onZip").toString());
		// The call returns PROCESSING at once, and answer then waits for the result sent to onZip.
		assertEquals("PROCESSING", new JSONObject(zipped).getString("status"));
		assertEquals(config().documentRoot + "a.zip", answer("onZip").getString("source"));

		call("wn2Unzip", new JSONObject().put("path", "a.zip").put("destination", "out").put("password", "pw1")
				.put("useIndicator", "N").put("callback", "onUnzip").toString());
		JSONObject unzipped = answer("onUnzip");
		assertEquals("SUCCESS", unzipped.getString("status"));
		// The list has two entries, matching the two seeded files.
		assertEquals(2, new JSONArray(unzipped.getString("list")).length());
		// Unzipped files keep their data/ prefix beneath the destination folder out.
		assertEquals("first file", read(config().documentRoot + "out/data/one.txt"));
		assertEquals("second file", read(config().documentRoot + "out/data/sub/two.txt"));
	}

	@Test
	public void zipGoesIntoANewFolder() throws Exception {
		files();
		// The bundle folder does not exist yet, so the zip call must create it.
		String zipped = call("wn2Zip", new JSONObject().put("path", "bundle/r.zip").put("list", new JSONArray().put("data"))
				.put("useIndicator", "N").put("callback", "onZip").toString());
		assertEquals("PROCESSING", new JSONObject(zipped).getString("status"));
		assertTrue(new File(config().documentRoot + "bundle/r.zip").length() > 0);
	}

	@Test
	public void wrongPasswordAnswersFail() throws Exception {
		files();
		call("wn2Zip", new JSONObject().put("path", "b.zip").put("list", new JSONArray().put("data/one.txt"))
				.put("password", "right").put("useIndicator", "N").put("callback", "onZip").toString());
		call("wn2Unzip", new JSONObject().put("path", "b.zip").put("destination", "out").put("password", "wrong")
				.put("useIndicator", "N").put("callback", "onUnzip").toString());
		// A wrong password gives this exact FAIL answer, and no file is extracted.
		assertEquals("{\"status\":\"FAIL\",\"error\":\"Unzip failed.\"}", answer("onUnzip").toString());
		assertFalse(new File(config().documentRoot + "out/data/one.txt").exists());
	}

	@Test
	public void zipOrUnzipOutsideAppFoldersAndMissingZipAnswerFail() throws Exception {
		files();
		// A path that climbs above documentRoot is refused in the call's own return value, with
		// FAIL instead of PROCESSING, and no file is made.
		JSONObject outside = new JSONObject(call("wn2Zip", new JSONObject().put("path", "../evil.zip")
				.put("list", new JSONArray().put("data")).put("useIndicator", "N").put("callback", "onZip").toString()));
		assertEquals("FAIL", outside.getString("status"));
		assertFalse(new File(config().documentRoot + "../evil.zip").exists());
		// A missing zip is refused the same way, at call time.
		JSONObject missing = new JSONObject(call("wn2Unzip", new JSONObject().put("path", "none.zip")
				.put("destination", "out").put("useIndicator", "N").put("callback", "onUnzip").toString()));
		assertEquals("FAIL", missing.getString("status"));

		call("wn2Zip", new JSONObject().put("path", "c.zip").put("list", new JSONArray().put("data"))
				.put("useIndicator", "N").put("callback", "onZip").toString());
		// A unique folder under the system temp directory, outside the app folders. After the
		// refused unzip it must not exist, so the refusal comes before any folder is created.
		File outsideDir = new File(System.getProperty("java.io.tmpdir"), "unzip-" + System.nanoTime());
		JSONObject unzipOutside = new JSONObject(call("wn2Unzip", new JSONObject().put("path", "c.zip")
				.put("destination", outsideDir.getPath()).put("useIndicator", "N").put("callback", "onUnzip").toString()));
		assertEquals("FAIL", unzipOutside.getString("status"));
		assertFalse(outsideDir.exists());
	}

	@Test
	public void legacyZipAndUnzipAsPageScriptCallsThem() throws Exception {
		files();
		// WNZip(resultCode, data, path, option) and WNUnzip(resultCode, path, target, option) of the page script
		JSONObject option = new JSONObject().put("compLevel", "default").put("password", "pw").put("indicator", "true")
				.put("indicatorMsg", "");
		// The legacy call takes positional arguments: callback name, JSON array of paths, zip
		// name, option JSON.
		call("wnZip", "onZip", new JSONArray().put("data/one.txt").toString(), "legacy.zip", option.toString());
		JSONObject zipped = answer("onZip");
		// In the legacy answer, list holds the zip name, and source is the path passed on to the
		// unzip call.
		assertEquals("legacy.zip", zipped.getString("list"));

		// overwrite "false" is added to the same option, and the restored folder is new, so
		// nothing is overwritten.
		call("wnUnZip", "onUnzip", zipped.getString("source"), "restored", option.put("overwrite", "false").toString());
		assertEquals("SUCCESS", answer("onUnzip").getString("status"));
		assertEquals("first file", read(config().documentRoot + "restored/data/one.txt"));
	}

	@Test
	public void copyAndMoveFiles() throws Exception {
		files();
		// Copying the data folder copies its subfolder too, so two.txt ends up under copy/sub.
		JSONObject copied = new JSONObject(call("wnFileIoCopy", new JSONObject().put("source", "data")
				.put("destination", "copy").put("overwrite", "Y").toString()));
		assertEquals("SUCCESS", copied.getString("status"));
		assertEquals("second file", read(config().documentRoot + "copy/sub/two.txt"));

		JSONObject moved = new JSONObject(call("wnFileIoMove", new JSONObject().put("source", "data/one.txt")
				.put("destination", "moved/one.txt").toString()));
		assertEquals("doc://moved/one.txt", moved.getString("alias"));
		assertEquals("first file", read(config().documentRoot + "moved/one.txt"));
		// A move removes its source file.
		assertFalse(new File(config().documentRoot + "data/one.txt").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// wn2FileCopy takes the source JSON, the destination JSON and the callback name as
		// separate arguments.
		String answer = call("wn2FileCopy", new JSONObject().put("path", "copy/sub/two.txt").toString(),
				new JSONObject().put("destination", "ext://two.txt").toString(), "onCopy");
		assertEquals("PROCESSING", new JSONObject(answer).getString("status"));
		assertEquals("SUCCESS", answer("onCopy").getString("status"));
		assertEquals("second file", read(config().getExternalFilesDirPath() + "/two.txt"));
	}

	@Test
	public void copyOfMissingSourceOrOntoKeptFileAnswersWhy() throws Exception {
		files();
		// A missing source gives NOT_FOUND.
		assertEquals("{\"status\":\"FAIL\",\"error\":\"NOT_FOUND\"}", call("wnFileIoCopy",
				new JSONObject().put("source", "data/none.txt").put("destination", "x.txt").toString()));
		// Without overwrite, an existing destination gives ALREADY_EXISTS, and the next line
		// confirms the destination keeps its content.
		assertEquals("{\"status\":\"FAIL\",\"error\":\"ALREADY_EXISTS\"}", call("wnFileIoCopy",
				new JSONObject().put("source", "data/one.txt").put("destination", "data/sub/two.txt").toString()));
		assertEquals("second file", read(config().documentRoot + "data/sub/two.txt"));
	}

	@Test
	public void copyOutsideAppFoldersAnswersFail() throws Exception {
		files();
		File outside = new File(System.getProperty("java.io.tmpdir"), "outside-" + System.nanoTime() + "/one.txt");
		JSONObject answer = new JSONObject(call("wnFileIoCopy", new JSONObject().put("source", "data/one.txt")
				.put("destination", outside.getPath()).toString()));
		assertEquals("FAIL", answer.getString("status"));
		// A destination outside the app folders is refused with this error code, and no file is
		// written there.
		assertEquals("INSUFFICIENT_MEMORY", answer.getString("error"));
		assertFalse(outside.exists());
	}

	@Test
	public void encryptedFileDecryptsToSameBytes() throws Exception {
		String plain = write(config().extPhotoDir + "report.jpg", "photo bytes").getPath();
		// With remove true, the plain file is deleted after encryption. The work runs
		// asynchronously, so the test waits until the file is gone.
		FileEncryptHelper.encryptAsync(new JSONObject().put("path", plain).put("remove", true).toString());
		await("the plain file gone", () -> !new File(plain).exists());
		assertFalse(new File(plain).exists());
		// The .enc file's bytes differ from the plain text.
		assertNotEquals("photo bytes", read(plain + ".enc"));
		// readEncryptedFile is given the plain path and returns the decrypted bytes of its .enc
		// counterpart.
		assertEquals("photo bytes", new String(EncFileUtil.readEncryptedFile(plain), "UTF-8"));

		// decryptFromJson writes the plain file back from its .enc file and returns true on
		// success.
		assertTrue(FileEncryptHelper.decryptFromJson(new JSONObject().put("path", plain).toString()));
		assertEquals("photo bytes", read(plain));
	}
}
