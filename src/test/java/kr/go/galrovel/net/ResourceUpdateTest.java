/*
 * Tests web-content updating. With no valid licence, each of four bridge entry points must answer
 * CBUpdateResourceFiles with a licence code, and nothing may reach the server. The remaining tests
 * go past the gate by calling activity.requestData with "resource/update" directly. Before each
 * such call, serveUpdateList writes update.json and a one-entry zip into the server's temporary
 * root, listing the zip's URL and MD5. Results are read from the callback, the unzipped files
 * under documentRoot and the stored CF_CURRENT_VERSION.
 */
package kr.go.galrovel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.request.RequestOptions;
import kr.go.galrovel.server.ApiServer;
import m.client.android.library.core.utils.ResourceUtils;
import mobile.client.android.library.core.common.AppConfig;
import mobile.client.android.library.core.common.PacketBuffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Web-content update: the licence gate of the bridge, then the download, check and unzip behind it. */
public class ResourceUpdateTest extends NetTestBase {
	/**
	 * The ApiServer is built on this folder, and serveUpdateList writes the files it serves here.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private String address;

	@Before
	public void startServer() throws Exception {
		server = new ApiServer(tmp.getRoot());
		// The address is kept because serveUpdateList builds the zip's download URL from it.
		address = "http://127.0.0.1:" + server.start(0) + "/";
		openStartPage();
		AppConfig.getInstance().getSelectedNetInfo("MAIN").put("ADDRESS", address);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void licenceRefusedAnswersPageWithLicenceFailure() throws Exception {
		// no licence file: the code's "not existing" answer, and nothing is sent
		bridge().wnCommonInterface("wn2NetResUpdate");
		// The assertion message is the whole loaded list, so a failure shows every URL the page
		// received.
		assertTrue(loaded.toString(), await("CBUpdateResourceFiles(").startsWith("javascript:CBUpdateResourceFiles('LICENSE_IS_NOT_EXISTENCE'"));
		// a licence file whose hash the (refusing) licence library does not vouch for
		File licence = tmp.newFile("mcore.mobile.lic");
		Files.write(licence.toPath(), "mpsn=1234\n".getBytes(StandardCharsets.UTF_8));
		// Points AppConfig at the new file; its contents carry no hash that the licence check
		// accepts.
		AppConfig.getInstance().licensePath = licence.getPath();
		bridge().wnCommonInterface("wnRequestAppUpdating", "[\"MAIN\", \"DEV\"]");
		assertTrue(await("BROKEN").startsWith("javascript:CBUpdateResourceFiles('BROKEN_INTEGRITY_OF_LICENSE'"));
		// Two further bridge calls are made that should also stop at the gate; they are not
		// awaited.
		bridge().wnCommonInterface("wnRequestAppVersion", "[{\"targetServerName\":\"MAIN\",\"mode\":\"DEV\",\"callbackFunction\":\"cb\"}]");
		bridge().wnCommonInterface("wnLoginUpdateResources", "[\"MAIN\", \"{\\\"id\\\":\\\"kim\\\"}\"]");
		idle();
		// idle drains pending work first. A null lastPath then shows that none of the four calls
		// sent a request.
		assertEquals(null, server.lastPath);
	}

	@Test
	public void updateDownloadsChecksAndUnzipsIntoWebFolder() throws Exception {
		byte[] zip = zip("res/www/html/notice.html", "<p>new</p>");
		serveUpdateList(zip, md5(zip));
		requestUpdateList();
		String js = await("CBUpdateResourceFiles(");
		assertTrue(js, js.startsWith("javascript:CBUpdateResourceFiles('SUCCESS'"));
		// At completion the progress call reports zip.length as both of its first two arguments
		// and 100 as its last. This matches total_file_size in the update list.
		assertTrue(loaded.toString(), loaded.contains("javascript:CBUpdateResourceFilesOnProgress(" + zip.length + ", " + zip.length + ", 0, 100);"));
		File unzipped = new File(AppConfig.getInstance().documentRoot, "res/www/html/notice.html");
		assertEquals("<p>new</p>", new String(Files.readAllBytes(unzipped.toPath()), StandardCharsets.UTF_8));
		// The stored version moves from the "000000" set by the reset to the update's "000001"
		// only after a successful update.
		assertEquals("000001", ResourceUtils.getPrefValue("CF_CURRENT_VERSION", activity));
	}

	@Test
	public void md5MismatchFailsUpdateAndUnzipsNothing() throws Exception {
		byte[] zip = zip("res/www/html/bad.html", "x");
		// This digest does not match the zip, so the check fails before anything is extracted.
		serveUpdateList(zip, "00000000000000000000000000000000");
		requestUpdateList();
		assertTrue(await("CBUpdateResourceFiles(").startsWith("javascript:CBUpdateResourceFiles('UPDATE_RESOURCE_ERROR'"));
		assertTrue(!new File(AppConfig.getInstance().documentRoot, "res/www/html/bad.html").exists());
	}

	@Test
	public void encryptedEntryReplacesItsPlainCopy() throws Exception {
		File plain = new File(AppConfig.getInstance().documentRoot, "res/www/reference/guide.html");
		plain.getParentFile().mkdirs();
		Files.write(plain.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The zip holds guide.html.enc. After a successful update, the plain guide.html written
		// above must be gone.
		byte[] zip = zip("res/www/reference/guide.html.enc", "sealed");
		serveUpdateList(zip, md5(zip));
		requestUpdateList();
		assertTrue(await("CBUpdateResourceFiles(").startsWith("javascript:CBUpdateResourceFiles('SUCCESS'"));
		assertTrue(!plain.exists());
	}

	/** The page resets its version, then what wnRequestAppUpdating sends once the licence check has passed. */
	private void requestUpdateList() throws Exception {
		// Resetting first makes the stored version "000000", so the "000001" entry counts as
		// newer.
		bridge().wnCommonInterface("wnResetResourceVersion");
		assertEquals("000000", ResourceUtils.getPrefValue("CF_CURRENT_VERSION", activity));
		// Positional options: "MAIN" names the target server, with a timeout of -1 and the method
		// POST.
		RequestOptions options = new RequestOptions(false, false, "", false, "", "MAIN", "", "", true, "", -1, "POST", "{}", "");
		// The body sends the current version "000000" with deploy "0", matching the reset above.
		activity.requestData("resource/update", "C", new PacketBuffer("{\"version\":\"000000\",\"deploy\":\"0\"}"), options);
	}

	private void serveUpdateList(byte[] zip, String md5) throws Exception {
		new File(tmp.getRoot(), "res").mkdirs();
		Files.write(new File(tmp.getRoot(), "res/000001.zip").toPath(), zip);
		// There is one file entry, whose URL and MD5 the client uses to fetch and verify the zip.
		JSONObject file = new JSONObject().put("url", address + "res/000001.zip").put("md5", md5);
		// remove_files is empty, so only extraction changes documentRoot.
		JSONObject update = new JSONObject().put("version", "000001").put("total_file_size", zip.length)
				.put("files", new JSONArray().put(file)).put("remove_files", new JSONArray());
		// The required app version equals the current one.
		JSONObject list = new JSONObject().put("update_files", new JSONArray().put(update)).put("app_version_info",
				new JSONObject().put("current_app_version", "1.0").put("required_app_version", "1.0").put("download_market_url", ""));
		new File(tmp.getRoot(), "resource").mkdirs();
		Files.write(new File(tmp.getRoot(), "resource/update.json").toPath(), list.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static byte[] zip(String name, String text) throws Exception {
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		// Closing the ZipOutputStream writes the central directory; toByteArray is read only after
		// the try block, so the archive is complete.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(text.getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	/**
	 * Produces a 32-character lowercase hex digest, two digits per byte. The Formatter treats a
	 * negative byte as unsigned, so (byte) -1 becomes "ff".
	 */
	private static String md5(byte[] data) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
