/*
 * Runs the net add-on's FTP transfers and multipart HTTP upload through the page's calls, against
 * servers each test starts itself. Before each test, an ApiServer serving from a temporary served
 * folder starts on a free port. An in-memory FTP server also starts, with one account whose home
 * /home holds pub/notice.txt. After the start page opens, the MAIN net address is pointed at the
 * ApiServer. The ftp and upload helpers give each call a unique callback name from a shared
 * counter and wait for its answer, and both servers are stopped after each test.
 */
package kr.go.galrovel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.go.galrovel.server.ApiServer;
import mobile.client.android.library.core.common.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** FTP transfers and multipart upload of the net-ext add-on through the page script's calls, against servers the test starts. */
public class FileTransferTest extends NetTestBase {
	/**
	 * A fresh temporary folder for each test holds local files and the folder the ApiServer
	 * serves.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private FakeFtpServer ftpd;
	private UnixFakeFileSystem files;
	private ApiServer server;
	private File served;
	/**
	 * Numbers callback names within a test, so that every answer awaited belongs to the call just
	 * made.
	 */
	private int calls;

	@Before
	public void startServers() throws Exception {
		served = tmp.newFolder("served");
		server = new ApiServer(served);
		// Port 0 lets the server pick a free port, which start returns.
		int port = server.start(0);
		files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/home/pub"));
		files.add(new FileEntry("/home/pub/notice.txt", "공지 from ftp"));
		ftpd = new FakeFtpServer();
		// A control port of 0 also picks a free port, which host() reads back from the server.
		ftpd.setServerControlPort(0);
		// The account's home is /home, so the relative paths pub and up resolve to /home/pub and
		// /home/up.
		ftpd.addUserAccount(new UserAccount("kim", "secret", "/home"));
		ftpd.setFileSystem(files);
		ftpd.start();
		openStartPage();
		// Points the MAIN server address at the local ApiServer, so the upload calls reach it.
		AppConfig.getInstance().getSelectedNetInfo("MAIN").put("ADDRESS", "http://127.0.0.1:" + port + "/");
	}

	@After
	public void stopServers() {
		ftpd.stop();
		server.stop();
	}

	private String host(String password) throws Exception {
		// The port is passed as a string, as the page script sends it.
		return new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(ftpd.getServerControlPort()))
				.put("username", "kim").put("password", password).toString();
	}

	/** The page's WNFtp...(host, trcode, compression) call, answered to the task's callback (one name a call). */
	private JSONObject ftp(String method, String password, JSONObject task) throws Exception {
		// Pre-increment makes the first callback onFtp1, and every later call gets a new number.
		String callback = "onFtp" + ++calls;
		// The trailing "FALSE" is the compression argument.
		call(method, host(password), task.put("callback", callback).toString(), "FALSE");
		return answer(callback);
	}

	/** The page's WNHttpFileUpload("MAIN", header, trcode, multi, compression, path, charset) call. */
	private JSONObject upload(String path, JSONObject task) throws Exception {
		String callback = "onUpload" + ++calls;
		// The call passes the header JSON with X-Token, the task, "TRUE" for multipart, "FALSE"
		// for compression and the UTF-8 charset.
		call("wnRequestHttpFileTrans", "MAIN", path, "{\"X-Token\":\"t1\"}", task.put("callback", callback).toString(),
				"TRUE", "FALSE", "UTF-8");
		return answer(callback);
	}

	@Test
	public void ftpUploadListAndDownload() throws Exception {
		File local = tmp.newFile("report.txt");
		// Multibyte UTF-8 text checks that the upload keeps the bytes unchanged.
		Files.write(local.toPath(), "신고 내용".getBytes(StandardCharsets.UTF_8));
		JSONObject upload = new JSONObject().put("files", new JSONArray().put(new JSONObject()
				.put("localpath", local.getPath()).put("targetdir", "up").put("targetname", "r1.txt")));
		assertEquals("SUCCESS", ftp("wnRequestFtpFileTrans", "secret", upload).getString("status"));
		// The file is read back from the in-memory file system, where targetdir up put it under
		// the home folder.
		try (InputStream in = ((FileEntry) files.getEntry("/home/up/r1.txt")).createInputStream()) {
			assertEquals("신고 내용", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		// Lists pub, whose only entry is notice.txt.
		JSONObject list = ftp("wnRequestFtpFileDownloadListinfo", "secret", new JSONObject().put("serverpath", "pub"));
		JSONObject entry = list.getJSONArray("list").getJSONObject(0);
		assertEquals("notice.txt", entry.getString("name"));
		assertEquals("file", entry.getString("type"));

		JSONObject download = new JSONObject().put("localpath", "ftp").put("serverfiles", new JSONArray().put("pub/notice.txt"));
		assertEquals("SUCCESS", ftp("wnRequestFtpFileDownload", "secret", download).getString("status"));
		// The local path ftp resolves to this folder under external storage.
		File got = new File(Environment.getExternalStorageDirectory(), "Android/data/test/ftp/notice.txt");
		assertEquals("공지 from ftp", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void refusedLoginsAndMissingFieldsReportTheTasksError() throws Exception {
		// A refused login reports the listing's own error code, not a login-specific one.
		JSONObject list = ftp("wnRequestFtpFileDownloadListinfo", "wrong", new JSONObject().put("serverpath", "pub"));
		assertEquals("FAIL", list.getString("status"));
		assertEquals("FTP_FILE_DIRINFO_ERROR", list.getString("error"));
		// Tasks missing their fields fail with each task's error code, FTP and HTTP alike.
		assertEquals("FTP_FILE_UPLOAD_ERROR", ftp("wnRequestFtpFileTrans", "secret", new JSONObject()).getString("error"));
		assertEquals("FILE_UPLOAD_ERROR", upload("report/files", new JSONObject()).getString("error"));
	}

	@Test
	public void httpUploadStoresFilesAndFieldsExactly() throws Exception {
		File photo = tmp.newFile("photo.jpg");
		Files.write(photo.toPath(), "JPEG-7B".getBytes(StandardCharsets.UTF_8));
		JSONObject result = upload("report/files", new JSONObject().put("params", new JSONObject().put("kind", "photo"))
				.put("files", new JSONArray().put(new JSONObject().put("name", "photo").put("localpath", photo.getPath())
						.put("mimetype", "image/jpeg"))));
		// The answer wraps the server's reply: the HTTP code in header, and the server's JSON in
		// body.
		assertEquals(200, result.getJSONObject("header").getInt("code"));
		assertEquals("photo.jpg", result.getJSONObject("body").getJSONObject("body").getJSONArray("attachFiles")
				.getJSONObject(0).getString("fileName"));
		// The stored file must match the local file byte for byte.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(served, "received/photo.jpg").toPath()));
		// The ApiServer records the headers of the last request, so the X-Token header sent with
		// the call can be checked.
		assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
		// a form of fields only: the last field ends where the body ends
		upload("report/new", new JSONObject().put("params", new JSONObject().put("title", "도로 파손")).put("files", new JSONArray()));
		// A fresh server stores its first report as 1.json, and its content must equal the sent
		// field exactly, with nothing trailing.
		assertEquals("{\"title\":\"도로 파손\"}", new String(Files.readAllBytes(new File(served, "reports/1.json").toPath()),
				StandardCharsets.UTF_8));
	}
}
