/*
 * Exercises submitDataToServer against a local ApiServer whose files live in a temporary folder.
 * The start page launches ActivityForSubmitReport, which uploads each listed file to the files
 * address and then posts the form to the save address; pageAnswer hands the screen's result back
 * and reads the onSubmit callback. The server keeps received files under received/ and each form
 * as reports/<number>.json, and refuseUploads makes it reject uploads so the fail, resend and
 * close paths can be driven. Before each test the server starts on a free port, Retrofit answers
 * on the main looper, and the start page opens; after it the server stops.
 */
package kr.go.galrovel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.upload.ApiClient;
import kr.go.galrovel.server.ApiServer;
import mobile.client.utils.communication.ActivityForSubmitReport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

/** submitDataToServer: each photo uploaded, then the form; the page learns the report number, or the failure. */
public class SubmitReportTest extends ReportTestBase {
	/**
	 * The served folder and everything the server writes are deleted after each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private ApiServer server;
	private File served;
	private String base;
	private Intent submitRequest;
	private ActivityForSubmitReport screen;

	@Before
	public void startServer() throws Exception {
		served = tmp.newFolder("served");
		server = new ApiServer(served);
		// start(0) lets the system pick a free port and returns it; every address in a test is
		// built from base.
		base = "http://127.0.0.1:" + server.start(0) + "/";
		// On a phone Retrofit answers on the main thread (it knows one by the VM name "Dalvik"); the JVM is not one
		ApiClient.retrofit = ApiClient.getRetrofit().newBuilder().callbackExecutor(new Handler(Looper.getMainLooper())::post).build();
		openStartPage();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Each photo is 300 high with the given width, so photos of different widths differ in size
	 * and attachFiles entries can be told apart by fileSize.
	 */
	private File photo(String name, int width) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), jpeg(width, 300, Color.RED, ExifInterface.ORIENTATION_NORMAL));
		return file;
	}

	private void submit(JSONArray files) throws Exception {
		// count goes in as the number 2 and lat as 37.5; the saved report is checked for count as
		// the text "2" and for no stored lat.
		JSONObject form = new JSONObject().put("title", "보도블록 파손").put("content", "한 칸이 깨졌습니다").put("count", 2)
				.put("lat", 37.5);
		// Arguments are the JSON array of file paths, the form JSON, the callback name, the upload
		// address and the save address.
		page().submitDataToServer(files.toString(), form.toString(), "onSubmit", base + "report/files", base + "report/save");
		submitRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
		// setup starts the screen, which begins sending at once.
		screen = Robolectric.buildActivity(ActivityForSubmitReport.class, submitRequest).setup().get();
	}

	private JSONObject pageAnswer() throws Exception {
		// Valid only once the screen has finished with a result.
		shadowOf(activity).receiveResult(submitRequest, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return answer("onSubmit");
	}

	@Test
	public void photosThenFormAreSentAndTheNumberReturned() throws Exception {
		File first = photo("a.jpg", 400);
		File second = photo("b.jpg", 800);
		submit(new JSONArray().put(first.getPath()).put(second.getPath()));
		await("the submit screen", screen::isFinishing);

		JSONObject answer = pageAnswer();
		assertEquals("success", answer.getString("status"));
		// The server numbers the first saved report 1, matching reports/1.json.
		assertEquals("1", answer.getString("sttemntNo"));
		// Each photo arrives byte for byte under received/ with its own name.
		for (File sent : new File[] { first, second }) {
			assertTrue(Arrays.equals(Files.readAllBytes(sent.toPath()),
					Files.readAllBytes(new File(served, "received/" + sent.getName()).toPath())));
		}
		JSONObject report = new JSONObject(new String(Files.readAllBytes(new File(served, "reports/1.json").toPath()), "UTF-8"));
		assertEquals("보도블록 파손", report.getString("title"));
		assertEquals("2", report.getString("count"));
		assertTrue(report.isNull("lat") || !report.has("lat"));
		JSONArray attached = new JSONArray(report.getString("attachFiles"));
		assertEquals(2, attached.length());
		// attachFiles is JSON text kept in upload order: entry 1 carries the size of the 800-wide
		// second photo.
		assertEquals(second.length(), attached.getJSONObject(1).getLong("fileSize"));
	}

	@Test
	public void formAloneWhenNoFiles() throws Exception {
		submit(new JSONArray());
		await("the submit screen", screen::isFinishing);
		assertEquals("{\"status\":\"success\",\"sttemntNo\":\"1\"}", pageAnswer().toString());
		assertTrue(new File(served, "reports/1.json").isFile());
		// File.list returns null for a folder that does not exist, so no upload happened.
		assertEquals(null, new File(served, "received").list());
	}

	@Test
	public void refusedUploadOffersResendThenSucceeds() throws Exception {
		// Only the first upload is refused, so the resend below goes through.
		server.refuseUploads = 1;
		submit(new JSONArray().put(photo("a.jpg", 400).getPath()));
		// The close button appearing marks the failure; the form is sent only after the files, so
		// no report is saved.
		await("the submit screen", () -> screen.closeButton.getVisibility() == View.VISIBLE);
		assertEquals("fail", screen.result);
		assertTrue(!new File(served, "reports").exists());

		screen.resendButton.performClick();
		await("the submit screen", screen::isFinishing);
		assertEquals("{\"status\":\"success\",\"sttemntNo\":\"1\"}", pageAnswer().toString());
	}

	@Test
	public void refusedUploadClosedReportsFailure() throws Exception {
		server.refuseUploads = 1;
		submit(new JSONArray().put(photo("a.jpg", 400).getPath()));
		await("the submit screen", () -> screen.closeButton.getVisibility() == View.VISIBLE);
		screen.closeButton.performClick();
		// Closing after a failure answers fail with an empty report number.
		assertEquals("{\"status\":\"fail\",\"sttemntNo\":\"\"}", pageAnswer().toString());
	}

	@Test
	public void refusedFormOffersResend() throws Exception {
		// No files, and a save address that answers 503: the form post itself fails and the resend
		// button is offered.
		page().submitDataToServer("[]", new JSONObject().put("title", "보도블록 파손").toString(), "onSubmit",
				base + "report/files", base + "status/503");
		submitRequest = shadowOf(activity).getNextStartedActivityForResult().intent;
		screen = Robolectric.buildActivity(ActivityForSubmitReport.class, submitRequest).setup().get();
		await("the submit screen", () -> "fail".equals(screen.result));
		assertEquals(View.VISIBLE, screen.resendButton.getVisibility());
	}

	@Test
	public void cancelStopsBeforeTheNextFile() throws Exception {
		submit(new JSONArray().put(photo("a.jpg", 400).getPath()).put(photo("b.jpg", 400).getPath()));
		// While sending, close stays hidden; clicking the resend button before any looper idling
		// ends the screen with result code 0 (RESULT_CANCELED) and no saved report.
		assertEquals(View.GONE, screen.closeButton.getVisibility());
		screen.resendButton.performClick();
		await("the submit screen", screen::isFinishing);
		assertEquals(0, shadowOf(screen).getResultCode());
		assertTrue(!new File(served, "reports").exists());
	}
}
