/*
 * Tests the media plugin's info, resize, album copy, listing and delete calls against real files
 * written under the configured folders. Synchronous answers come from call(), and callback results
 * are read through answer() or lastLoaded(). MIME types for png and mp4 are registered before each
 * test, and entries added through MediaStoreStandIn.add stand for files the media store knows. The
 * tests also cover the paths the calls must refuse or report as failures.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import kr.go.galrovel.MediaStoreStandIn;

/** Media file info, resize, album copy, listing and delete through WNInterfaceMedia. */
public class MediaFilesTest extends MediaTestBase {

	@Before
	public void deviceMimeTypes() {
		// Registers the extension mappings that type lookups in the plugin depend on, for png
		// images and mp4 videos.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
	}

	/**
	 * Collects the "name" of every file entry into a set, so the check does not depend on listing
	 * order.
	 */
	private static Set<String> names(JSONArray files) throws Exception {
		Set<String> names = new HashSet<>();
		for (int i = 0; i < files.length(); i++) {
			names.add(files.getJSONObject(i).getString("name"));
		}
		return names;
	}

	@Test
	public void mediaInfoOfPhotoAndVideo() throws Exception {
		MediaScreensTest.png(config().documentRoot + "media/g.png", 40, 30);
		JSONObject photo = new JSONObject(call("wn2MediaGet", new JSONObject().put("path", "media/g.png").toString()));
		assertEquals("SUCCESS", photo.getString("status"));
		assertEquals("PHOTO", photo.getString("type"));
		assertEquals("png", photo.getString("format"));
		assertEquals("40", photo.getString("pixelWidth"));
		assertEquals("doc://media/g.png", photo.getString("alias"));

		String video = write(config().documentRoot + "media/v.mp4", "mp4").getPath();
		// The duration and width are registered on the retriever shadow for this exact file path,
		// which is what the plugin reads for a video.
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
		JSONObject movie = new JSONObject(call("wn2MediaGet", new JSONObject().put("path", "media/v.mp4").toString()));
		assertEquals("VIDEO", movie.getString("type"));
		assertEquals("1500", movie.getString("duration"));
		assertEquals("640", movie.getString("pixelWidth"));
		// The size "3" is the byte count of "mp4".
		assertEquals("3", movie.getString("size"));
	}

	@Test
	public void missingFileAnswersFail() throws Exception {
		JSONObject info = new JSONObject(call("wn2MediaGet", new JSONObject().put("path", "media/none.png").toString()));
		assertEquals("FAIL", info.getString("status"));
		JSONObject resize = new JSONObject(call("wn2MediaOptimize", new JSONObject().put("source", "media/none.png")
				.put("destination", "media/out.png").put("dimension", new JSONObject().put("width", 10).put("height", 10))
				.put("callback", "onResize").toString()));
		// A missing source makes the resize call fail synchronously with a Korean file-not-found
		// message.
		assertEquals("FAIL", resize.getString("status"));
		assertEquals("파일을 찾을 수 없습니다.", resize.getString("error"));
	}

	@Test
	public void optimizeWritesResizedImage() throws Exception {
		MediaScreensTest.png(config().documentRoot + "media/g.png", 40, 30);
		// Asks for a width of 20 with height "auto", which keeps the 40 by 30 aspect, at quality
		// 0.8 as JPEG.
		JSONObject answer = new JSONObject(call("wn2MediaOptimize", new JSONObject().put("source", "media/g.png")
				.put("destination", "media/small/g.jpg").put("overwrite", "true")
				.put("dimension", new JSONObject().put("width", 20).put("height", "auto")).put("quality", 0.8)
				.put("format", "jpg").put("callback", "onResize").toString()));
		String target = config().documentRoot + "media/small/g.jpg";
		assertEquals("SUCCESS", answer.getString("status"));
		assertEquals(target, answer.getString("source"));
		// Both the synchronous answer and the "onResize" callback give the full destination path
		// under the document root.
		assertEquals(target, answer("onResize").getString("fullpath"));
		assertTrue(new File(target).length() > 0);
	}

	@Test
	public void optimizeToJpegWritesItAndToAnUnknownFormatAnswersFail() throws Exception {
		MediaScreensTest.png(config().documentRoot + "media/g.png", 40, 30);
		for (String format : new String[] { "jpeg", "gif" }) {
			JSONObject answer = new JSONObject(call("wn2MediaOptimize", new JSONObject().put("source", "media/g.png")
					.put("destination", "media/g." + format).put("overwrite", "true")
					.put("dimension", new JSONObject().put("width", 20).put("height", "auto")).put("format", format)
					.put("callback", "onResize").toString()));
			// The format doubles as the failure message: "jpeg" must succeed and "gif" must fail.
			assertEquals(format, format.equals("jpeg") ? "SUCCESS" : "FAIL", answer.getString("status"));
		}
		assertTrue(new File(config().documentRoot + "media/g.jpeg").length() > 0);
	}

	@Test
	public void albumCopyGoesToCameraFolder() throws Exception {
		File photo = write(config().documentRoot + "media/a.jpg", "jpeg");
		call("wn2MediaAlbum", new JSONObject().put("path", "media/a.jpg").put("callback", "onAlbum").toString());
		// The album copy goes to the public DCIM "Camera" folder under the same file name, byte
		// for byte.
		File album = new File(android.os.Environment.getExternalStoragePublicDirectory("DCIM"), "Camera/a.jpg");
		assertEquals(album.getPath(), answer("onAlbum").getString("source"));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(album.toPath()));
	}

	@Test
	public void listsFilesAndFoldersOfPhotoFolder() throws Exception {
		write(config().extPhotoDir + "p.jpg", "p");
		MediaStoreStandIn.add(write(config().extPhotoDir + "trip/t.jpg", "t"));
		call("wn2MediaInfo", new JSONObject().put("path", "/").put("mediaType", "PHOTO").put("callback", "onList")
				.put("privacy", "NO").toString());
		JSONObject list = answer("onList");
		assertEquals("SUCCESS", list.getString("status"));
		// p.jpg is only in the folder and trip/t.jpg is also in the media store; names are
		// relative to the requested folder and include subfolders.
		assertEquals(Set.of("p.jpg", "trip/t.jpg"), names(list.getJSONArray("files")));
		// t.jpg is in the media store and in the folder: listed once
		call("wn2MediaInfo", new JSONObject().put("path", "/trip").put("mediaType", "PHOTO").put("callback", "onTrip")
				.put("privacy", "NO").toString());
		assertEquals(1, answer("onTrip").getJSONArray("files").length());

		call("wnGetMediaFilesInfo", "/trip", "PHOTO", "onLegacy");
		String url = lastLoaded();
		assertTrue(url, url.startsWith("javascript:onLegacy( 'SUCCESS',"));
		// The legacy answer is "onLegacy( 'SUCCESS',{...})", so the JSON runs from just after the
		// first comma up to the closing parenthesis.
		JSONArray legacy = new JSONObject(url.substring(url.indexOf(',') + 1, url.length() - 1)).getJSONArray("mediaFileInfo");
		assertEquals(1, legacy.length());
		assertEquals("t.jpg", legacy.getJSONObject(0).getString("name"));

		call("wn2MediaGetFoldersInfo", new JSONObject().put("media", "PHOTO").put("path", "/").put("callback", "onFolders")
				.put("privacy", "NO").toString());
		JSONObject folder = answer("onFolders").getJSONArray("mediaFolderInfo").getJSONObject(0);
		assertEquals("trip", folder.getString("name"));
		// The folder listing reports "trip" with a subFileCnt of one, for t.jpg.
		assertEquals(1, folder.getInt("subFileCnt"));
	}

	@Test
	public void emptyFolderListAnswersFail() throws Exception {
		new File(config().extVideoDir).mkdirs();
		call("wn2MediaInfo", new JSONObject().put("path", "/").put("mediaType", "VIDEO").put("callback", "onList").toString());
		// An existing but empty video folder answers with the error "Empty.".
		assertEquals("Empty.", answer("onList").getString("error"));
	}

	@Test
	public void removeDeletesFileAndMediaEntryButNothingOutsideFolder() throws Exception {
		File photo = write(config().extPhotoDir + "trip/t.jpg", "t");
		MediaStoreStandIn.add(photo);
		File outside = write(config().getExternalFilesDirPath() + "/keep.txt", "k");
		// The second entry climbs out of the photo folder with "..", and the call must not delete
		// that file.
		String answer = call("wn2MediaRemove", new JSONObject().put("mediaType", "PHOTO").put("privacy", "NO")
				.put("removeFiles", new JSONArray().put("/trip/t.jpg").put("/../../keep.txt")).put("callback", "onRemove")
				.toString());
		assertEquals("javascript:onRemove('{\"status\":\"SUCCESS\"}')", lastLoaded());
		// The call answers PROCESSING synchronously, and its SUCCESS arrives through the callback
		// loaded before the call returned.
		assertEquals("{\"status\":\"PROCESSING\"}", answer);
		assertFalse(photo.exists());
		assertTrue(outside.exists());
		// Removing t.jpg also removes its media store row, leaving no rows.
		assertTrue(MediaStoreStandIn.rows.isEmpty());

		File voice = write(config().extVoiceDir + "v.m4a", "v");
		// The legacy remove takes a JSON string with a "files" array, a media type ("VOICE", which
		// resolves against the voice folder) and a callback name.
		call("wnRemoveMediaFilesInfo", new JSONObject().put("files", new JSONArray().put("/v.m4a")).toString(), "VOICE",
				"onLegacy");
		assertEquals("javascript:onLegacy( 'SUCCESS')", lastLoaded());
		assertFalse(voice.exists());
	}
}
