/*
 * Drives the page's recorder, player, browser and crop calls and follows each one out and back. A
 * test makes the call and takes the intent the host activity started. Robolectric does not launch
 * that intent, so the test builds the target activity from it and clicks its buttons. It then
 * hands the activity's result back with receiveResult, and answer or lastLoaded reads what reached
 * the page. The png helper writes blank images that exist only for the crop and viewer screens to
 * open, and MediaViewerTest reuses it.
 */
package kr.go.galrovel.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVideoView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import kr.go.galrovel.R;
import m.client.library.addon.media.AudioRecoderActivity;
import m.client.library.addon.media.MediaPlayActivity;
import m.client.library.addon.media.crop.CropImageActivity;
import mobile.client.android.library.core.common.ParameterMap;

/** Recorder, player, browser and crop: the screen or app that the page's call opens, and what comes back. */
public class MediaScreensTest extends MediaTestBase {

	/**
	 * Creates the parent folders first, so an image can go into a folder that does not exist yet.
	 * The pixels are left at their default, giving a blank picture of the requested size, and the
	 * file is returned for its path.
	 */
	static File png(String path, int width, int height) throws Exception {
		File file = new File(path);
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
		return file;
	}

	@Test
	public void recordedVoiceReachesCallbackInInternalFolder() throws Exception {
		// The recording lands at extVoiceDir/memo/v1.m4a. So the leading slash in path is taken
		// under the voice folder, and .m4a is appended to filename.
		call("wn2MediaRecord", new JSONObject().put("path", "/memo").put("filename", "v1").put("overwrite", "Y")
				.put("callback", "onVoice").toString());
		// The recorder is started for a result, so its intent is taken from the started-for-result
		// queue and reused to build the screen itself.
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class, start).setup().get();
		// Pressing start already creates the file, before any audio data exists, as the next
		// assertion shows.
		recorder.findViewById(R.id.start).performClick();
		File recording = new File(config().extVoiceDir, "memo/v1.m4a");
		assertTrue(recording.exists());
		// The ten characters written here are where the size "10" in the answer comes from.
		write(recording.getPath(), "aac-frames"); // the microphone's part
		recorder.findViewById(R.id.stop).performClick();
		// Stop does not necessarily finish the recorder at once, so the test polls isFinishing
		// before reading its result.
		await("the recorder closed", recorder::isFinishing);
		ShadowActivity shadow = shadowOf(recorder);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		// Passing the recorder's result intent back to the host is what makes the page's onVoice
		// callback run.
		shadowOf(activity).receiveResult(start, Activity.RESULT_OK, shadow.getResultIntent());

		JSONObject voice = answer("onVoice");
		// The answered source is under the internal files folder, not the external voice folder.
		// The file is moved there: the internal copy exists and the recording does not.
		File internal = new File(config().getInternalFilesDirPath(), "media/voice/memo/v1.m4a");
		assertEquals(internal.getPath(), voice.getString("source"));
		assertEquals("10", voice.getString("size"));
		// Only the length of created is checked, because its value depends on the clock when the
		// test runs.
		assertEquals(14, voice.getString("created").length());
		assertTrue(internal.exists());
		assertFalse(recording.exists());
	}

	@Test
	public void legacyTakeVoiceCancelledWhileRecordingDropsFileAndAnswersFail() throws Exception {
		// The legacy call takes positional arguments: folder, callback name, then file name. The
		// file name reaches the recorder as FileName inside the PARAMS map.
		call("wnTakeVoice", "/memo", "onVoice", "v2");
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		ParameterMap params = (ParameterMap) start.getSerializableExtra("PARAMS");
		assertEquals("v2", params.getValue("FileName"));
		AudioRecoderActivity recorder = Robolectric.buildActivity(AudioRecoderActivity.class, start).setup().get();
		recorder.findViewById(R.id.start).performClick();
		File recording = new File(config().extVoiceDir, "memo/v2.m4a");
		assertTrue(recording.exists());
		// Cancel deletes the half-made recording right away, before any result goes back to the
		// host.
		recorder.findViewById(R.id.cancel).performClick();
		assertFalse(recording.exists());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
		// A cancelled result carries no intent, and the page is answered with a FAIL status whose
		// error is "canceled".
		shadowOf(activity).receiveResult(start, Activity.RESULT_CANCELED, null);
		assertEquals("javascript:onVoice({\"status\":\"FAIL\",\"error\":\"canceled\"})", lastLoaded());
	}

	@Test
	public void audioPlaysInPlayerApp() throws Exception {
		call("wn2MediaPlay", new JSONObject().put("path", "media/audio/a.m4a").put("playType", "NATIVE").toString());
		Intent player = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("audio/*", player.getType());
		assertEquals(Uri.parse("file://" + config().documentRoot + "media/audio/a.m4a"), player.getData());
	}

	@Test
	public void legacyShowVideoPlaysInMediaPlayer() throws Exception {
		// The legacy video call opens the app's own MediaPlayActivity instead of an outside app.
		call("wnShowVideo", "media/video/v.mp4", "onVideoEnd");
		Intent start = shadowOf(activity).getNextStartedActivityForResult().intent;
		MediaPlayActivity player = Robolectric.buildActivity(MediaPlayActivity.class, start).setup().get();
		ShadowVideoView video = shadowOf((android.widget.VideoView) player.findViewById(R.id.customVideoView));
		assertEquals("file://" + config().documentRoot + "media/video/v.mp4", video.getVideoURIString());
		// The shadow VideoView never prepares by itself, so the test fires onPrepared by hand. The
		// activity's listener then starts playback, which the state check confirms.
		video.getOnPreparedListener().onPrepared(new MediaPlayer());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void browserGetsEncodedUrl() throws Exception {
		call("wnInternalWebBrowserCall", "example.com/find?q=a b&n=1", "UTF-8");
		Intent browser = nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/find?q=a+b&n=1", browser.getDataString());
	}

	@Test
	public void cropScreenWritesCropAndAnswersCallback() throws Exception {
		png(config().documentRoot + "media/photo/c.png", 40, 30);
		call("wn2MediaCrop", new JSONObject().put("path", "media/photo/c.png").put("callback", "onCrop").toString());
		ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(61468, start.requestCode);
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, start.intent).setup().get();
		// OK is pressed without moving the crop area, so the default crop of the 40 by 30 image is
		// written.
		crop.findViewById(R.id.okBtn).performClick();
		shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

		JSONObject info = answer("onCrop");
		// The crop is written next to its source with a _crop suffix and a .jpg extension, even
		// though the source is a png.
		String cropped = config().documentRoot + "media/photo/c_crop.jpg";
		assertEquals("SUCCESS", info.getString("status"));
		assertEquals(cropped, info.getString("source"));
		assertEquals("doc://media/photo/c_crop.jpg", info.getString("alias"));
		assertTrue(new File(cropped).length() > 0);
	}

	@Test
	public void cropOfMissingImageAnswersFail() throws Exception {
		// No image is written first, so the crop screen opens on a path that does not exist.
		call("wn2MediaCrop", new JSONObject().put("path", "media/photo/none.png").put("callback", "onCrop").toString());
		ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
		CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, start.intent).setup().get();
		// The crop screen's result is passed back as OK even for the missing image, and the FAIL
		// must still reach the page. Only the prefix is matched, including the space after the
		// parenthesis, and the URL doubles as the failure message.
		shadowOf(activity).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
		assertTrue(lastLoaded(), lastLoaded().startsWith("javascript:onCrop( {\"status\":\"FAIL\""));
	}
}
