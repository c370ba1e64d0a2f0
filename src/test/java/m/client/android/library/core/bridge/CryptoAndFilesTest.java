/*
 * Covers the bridge's string encryption, reading packaged files and copying a packaged folder.
 * wnEncryptString and wnDecryptString round trip with no key given, while the wn2 pair takes two
 * 16-character strings and gives "" when they do not match. Files are found relative to the page
 * with or without a leading slash, and the copy reports through a CBCopyResourceFiles script
 * loaded into the page.
 */
package m.client.android.library.core.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import kr.go.galrovel.BridgeTestBase;

public class CryptoAndFilesTest extends BridgeTestBase {

	@Test
	public void textEncryptedByThePageDecryptsBack() {
		openStartPage();
		InterfaceJavascript page = bridge();
		String sealed = page.wnEncryptString("안전신고");
		assertNotEquals("안전신고", sealed);
		assertEquals("안전신고", page.wnDecryptString(sealed));

		// The same two strings must be given to both calls.
		String withKey = page.wn2EncryptString("report", "0123456789abcdef", "fedcba9876543210");
		assertEquals("report", page.wn2DecryptString(withKey, "0123456789abcdef", "fedcba9876543210"));
		// another key cannot open it: the code answers ""
		assertEquals("", page.wn2DecryptString(withKey, "another key.....", "fedcba9876543210"));
	}

	@Test
	public void packagedFilesAreReadRelativeToThePage() {
		openStartPage();
		assertTrue(bridge().wnGetEncryptedFileString("index.html").contains("<title>안전신문고</title>"));
		assertTrue(bridge().wnGetEncryptedFileString("/index.html").contains("<h1>"));
		// Returns empty text for a file that exists, as it does for a missing one.
		assertEquals("", bridge().wnImportEncryptedJS("index.html"));
		assertEquals("", bridge().wnGetEncryptedFileString("missing.html"));
	}

	@Test
	public void resourceFilesAreCopiedFromThePackage() throws Exception {
		openStartPage();
		// Copies the packaged res/www/html folder into files/copied; the result arrives later as a
		// loaded script, so the test waits for it.
		bridge().wnCopyResourceFiles("res/www/html", "copied", "0");
		await("the copy", () -> lastLoaded().equals("javascript:CBCopyResourceFiles('SUCCESS');"));
		assertEquals("javascript:CBCopyResourceFiles('SUCCESS');", lastLoaded());
		File copy = new File(activity.getFilesDir(), "copied/index.html");
		assertTrue(new String(Files.readAllBytes(copy.toPath()), "UTF-8").contains("안전신문고"));

		// A blank source fails at once: FAIL is loaded with no waiting.
		bridge().wnCopyResourceFiles(" ", "copied", "0");
		assertEquals("javascript:CBCopyResourceFiles('FAIL');", lastLoaded());
	}
}
