package kr.go.galrovel.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.go.galrovel.server.ApiServer;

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

/** FTP transfers, HTTP download and multipart upload of the net-ext add-on, against servers the test starts. */
public class FileTransferTest extends NetTestBase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private FakeFtpServer ftpd;
	private UnixFakeFileSystem files;
	private ApiServer server;
	private String address;

	@Before
	public void startServers() throws Exception {
		File served = tmp.newFolder("served");
		new File(served, "files").mkdirs();
		Files.write(new File(served, "files/guide.pdf").toPath(), new byte[20000]);
		server = new ApiServer(served);
		address = "http://127.0.0.1:" + server.start(0) + "/";
		files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/home/pub"));
		files.add(new FileEntry("/home/pub/notice.txt", "공지 from ftp"));
		ftpd = new FakeFtpServer();
		ftpd.setServerControlPort(0);
		ftpd.addUserAccount(new UserAccount("kim", "secret", "/home"));
		ftpd.setFileSystem(files);
		ftpd.start();
		openStartPage();
	}

	@After
	public void stopServers() {
		ftpd.stop();
		server.stop();
	}

	private JSONObject login(String password, String callback) throws Exception {
		return new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(ftpd.getServerControlPort()))
				.put("username", "kim").put("password", password).put("callback", callback);
	}

	@Test
	public void ftpUploadListAndDownload() throws Exception {
		File local = tmp.newFile("report.txt");
		Files.write(local.toPath(), "신고 내용".getBytes(StandardCharsets.UTF_8));
		JSONObject upload = login("secret", "onUp").put("files", new JSONArray().put(new JSONObject()
				.put("localpath", local.getPath()).put("targetdir", "up").put("targetname", "r1.txt")));
		assertEquals("PROCESSING", new JSONObject(call("wn2NetFtpUpload", upload)).getString("status"));
		assertEquals("SUCCESS", answer("onUp").getString("status"));
		try (InputStream in = ((FileEntry) files.getEntry("/home/up/r1.txt")).createInputStream()) {
			assertEquals("신고 내용", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}

		JSONObject list = answerOf("wn2NetFtpList", login("secret", "onList").put("serverpath", "pub"), "onList");
		JSONObject entry = list.getJSONArray("list").getJSONObject(0);
		assertEquals("notice.txt", entry.getString("name"));
		assertEquals("file", entry.getString("type"));

		JSONObject download = login("secret", "onDown").put("localpath", "ftp").put("serverfiles",
				new JSONArray().put("pub/notice.txt"));
		assertEquals("SUCCESS", answerOf("wn2NetFtpDownload", download, "onDown").getString("status"));
		File got = new File(Environment.getExternalStorageDirectory(), "Android/data/test/ftp/notice.txt");
		assertEquals("공지 from ftp", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}

	private JSONObject answerOf(String method, JSONObject json, String callback) throws Exception {
		call(method, json);
		return answer(callback);
	}

	@Test
	public void ftpRefusedLoginReportsTheModesError() throws Exception {
		JSONObject list = login("wrong", "onList").put("serverpath", "pub");
		JSONObject result = answerOf("wn2NetFtpList", list, "onList");
		assertEquals("FAIL", result.getString("status"));
		assertEquals("FTP_FILE_DIRINFO_ERROR", result.getString("error"));
	}

	@Test
	public void httpDownloadSavesFileAndAnswersPage() throws Exception {
		File saveDir = tmp.newFolder("downloads");
		JSONObject json = new JSONObject().put("url", address + "files/guide.pdf").put("path", saveDir.getPath())
				.put("header", new JSONObject().put("X-Token", "t1")).put("callback", "onDown");
		JSONObject result = answerOf("wn2NetHttpDownload", json, "onDown");
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals(20000, new File(result.getString("source")).length());
		assertEquals("t1", server.lastHeaders.getFirst("X-Token"));
		// a second download of the same name keeps the first file and picks a free name
		JSONObject again = answerOf("wn2NetHttpDownload", json.put("callback", "onAgain"), "onAgain");
		assertTrue(again.getString("source"), !again.getString("source").equals(result.getString("source")));
		// a failing status reaches the callback as a failure with the code
		JSONObject missing = answerOf("wn2NetHttpDownload", json.put("url", address + "status/404").put("callback", "onMissing"), "onMissing");
		assertEquals("FAIL", missing.getString("status"));
		assertEquals(404, missing.getInt("code"));
	}

	@Test
	public void httpUploadPostsFieldsAndFiles() throws Exception {
		File photo = tmp.newFile("photo.jpg");
		Files.write(photo.toPath(), "JPEG-BYTES".getBytes(StandardCharsets.UTF_8));
		JSONObject json = new JSONObject().put("url", address + "upload").put("body", new JSONObject().put("title", "도로 파손"))
				.put("files", new JSONArray().put(new JSONObject().put("name", "photo").put("localpath", photo.getPath())
						.put("mimetype", "image/jpeg"))).put("callback", "onUpload");
		JSONObject result = answerOf("wn2NetHttpUpload", json, "onUpload");
		assertEquals("SUCCESS", result.getString("status"));
		assertEquals(200, result.getJSONObject("header").getInt("code"));
		String sent = result.getJSONObject("body").getJSONObject("body").getString("request");
		assertTrue(sent, sent.contains("name=\"title\"") && sent.contains("도로 파손"));
		assertTrue(sent, sent.contains("name=\"photo\"; filename=\"photo.jpg\"") && sent.contains("JPEG-BYTES"));
	}
}
