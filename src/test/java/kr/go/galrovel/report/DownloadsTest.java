/*
 * Checks that each download route of the page bridge fetches a file from a local ApiServer and
 * writes the same bytes into the public Downloads directory, and that names climbing out of that
 * directory are refused. The three routes are the attachment image viewer, exWNDownloadFile hosted
 * by TransparentActivity, and the document viewer. Before each test, serve fills a temporary
 * served folder, starts the server on a free port and opens the start page. The started helper
 * checks which activity a bridge call launched and builds that activity from the recorded intent,
 * because Robolectric only records a launch. Each test then awaits a visible end of the work, such
 * as a dismissed dialog or a finishing host, before it reads files.
 */
package kr.go.galrovel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import kr.go.galrovel.R;
import kr.go.galrovel.implementation.DocumentViewerActivity;
import kr.go.galrovel.implementation.TransparentActivity;
import kr.go.galrovel.server.ApiServer;
import mobile.client.utils.communication.ActivityForImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Attachments, file downloads and the document viewer: files from the server land in Downloads, and nowhere else. */
public class DownloadsTest extends ReportTestBase {
	/**
	 * A fresh root for each test, so served files never carry over from one test to the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private String base;
	/**
	 * Filled in serve so that the downloaded guide.pdf can be compared byte for byte.
	 */
	private byte[] guide = new byte[50000];
	private File downloads;

	@Before
	public void serve() throws Exception {
		File served = tmp.newFolder("served");
		new File(served, "files").mkdirs();
		// A fixed seed gives the same content on every run.
		new Random(7).nextBytes(guide);
		Files.write(new File(served, "files/guide.pdf").toPath(), guide);
		Files.write(new File(served, "files/pothole.jpg").toPath(), jpeg(200, 100, 0xff336699, 1));
		server = new ApiServer(served);
		// start(0) returns the port it bound. The base ends in "files/" so that tests can append a
		// name, and the failure test swaps that part for "status/404".
		base = "http://127.0.0.1:" + server.start(0) + "/files/";
		openStartPage();
		downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Created up front, because namesLeavingDownloadsAreRefused lists it and File.list returns
		// null for a missing directory.
		downloads.mkdirs();
	}

	@After
	public void stop() {
		server.stop();
	}

	private <T extends Activity> T started(Class<T> type) {
		Intent intent = nextActivity();
		// getComponent is null for an implicit intent, so this also requires the bridge to name
		// its activity explicitly.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void attachmentViewerDownloads() throws Exception {
		page().exWNDisplayAttachFiles(new JSONObject().put("link", base + "pothole.jpg").put("fileName", "pothole.jpg")
				.put("folderMsg", "내 파일 > Download").put("downloadMsg", "내려받는 중").toString());
		ActivityForImageView viewer = started(ActivityForImageView.class);
		viewer.findViewById(R.id.download).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("내려받는 중", text(progress, R.id.informTxt));
		assertEquals("내 파일 > Download", text(progress, R.id.storagePos));
		// The image is compared against the served file on disk, since serve keeps only the PDF's
		// bytes.
		byte[] served = Files.readAllBytes(new File(tmp.getRoot(), "served/files/pothole.jpg").toPath());
		File saved = new File(downloads, "pothole.jpg");
		// Waiting for the dialog to close alone is not enough: the saved length must also reach
		// the served length before the content is read.
		await("the download", () -> !progress.isShowing() && saved.length() == served.length);
		assertTrue(Arrays.equals(served, Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void fileDownloadLandsInDownloads() throws Exception {
		page().exWNDownloadFile(base + "guide.pdf", "guide.pdf", "내려받는 중", "Download");
		TransparentActivity host = started(TransparentActivity.class);
		assertEquals("내려받는 중", text(ShadowDialog.getLatestDialog(), R.id.informTxt));
		await("the download", host::isFinishing);
		assertTrue(Arrays.equals(guide, Files.readAllBytes(new File(downloads, "guide.pdf").toPath())));
		// The same progress dialog stays the latest one and ends showing "100%".
		assertEquals("100%", text(ShadowDialog.getLatestDialog(), R.id.progressRate));
	}

	@Test
	public void failedDownloadIsTold() throws Exception {
		page().exWNDownloadFile(base.replace("files/", "status/404"), "guide.pdf", "", "");
		TransparentActivity host = started(TransparentActivity.class);
		await("the download", host::isFinishing);
		assertEquals("다운로드에 실패했습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void documentViewerShowsAndDownloads() throws Exception {
		// The first URL is downloaded, the second is loaded into the viewer's WebView, and the
		// third argument is the name saved under Downloads.
		page().exWNShowDocumentViewer(base + "guide.pdf", base + "view?doc=guide", "안내서.pdf", "내려받는 중", "Download");
		DocumentViewerActivity viewer = started(DocumentViewerActivity.class);
		assertEquals(base + "view?doc=guide", shadowOf((WebView) viewer.findViewById(R.id.docViewer)).getLastLoadedUrl());
		viewer.findViewById(R.id.downloadBtn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("Download", text(progress, R.id.storagePos));
		await("the download", () -> !progress.isShowing());
		assertTrue(Arrays.equals(guide, Files.readAllBytes(new File(downloads, "안내서.pdf").toPath())));
	}

	@Test
	public void namesLeavingDownloadsAreRefused() throws Exception {
		// "../escaped.pdf" would resolve to the parent of Downloads, and the viewer's
		// "../../escaped.pdf" below would resolve two levels up.
		page().exWNDownloadFile(base + "guide.pdf", "../escaped.pdf", "", "");
		TransparentActivity host = started(TransparentActivity.class);
		await("the download", host::isFinishing);
		page().exWNShowDocumentViewer(base + "guide.pdf", base + "guide.pdf", "../../escaped.pdf", "", "");
		DocumentViewerActivity viewer = started(DocumentViewerActivity.class);
		viewer.findViewById(R.id.downloadBtn).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		await("the download", () -> !progress.isShowing());
		assertFalse(new File(downloads.getParentFile(), "escaped.pdf").exists());
		assertFalse(new File(downloads.getParentFile().getParentFile(), "escaped.pdf").exists());
		// An empty Downloads shows that neither call wrote the file under some other name either.
		assertEquals(0, downloads.list().length);
	}
}
