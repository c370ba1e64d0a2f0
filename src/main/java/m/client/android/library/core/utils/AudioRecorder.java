/*
 * Records microphone audio to an .m4a file whose location the constructor fixes once.
 * startRecording creates the file and a MediaRecorder, and stopRecording finishes and releases it.
 * A non-null recorder is what marks a recording in progress, and calling stop without a start does
 * nothing.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

import mobile.client.android.library.core.common.AppConfig;

/**
 * 음성 녹음 (MPEG-4 AAC, .m4a). 파일은 앱의 음성 폴더(extVoiceDir) 아래 path 폴더에 만든다.
 */
public class AudioRecorder {

	private final File file;
	private MediaRecorder recorder = null;

	public AudioRecorder(Activity activity, String path, String fileName, String overwrite) {
		String voiceDir = AppConfig.getInstance().extVoiceDir;
		String folder = path == null ? "" : path;
		// A path already under the voice folder is used as given; any other has its leading
		// slashes stripped and is placed below the voice folder, so "/memo" becomes voiceDir/memo.
		File dir = folder.startsWith(voiceDir) ? new File(folder) : new File(voiceDir, folder.replaceFirst("^/+", ""));
		String name = fileName == null || fileName.isEmpty() ? String.valueOf(System.currentTimeMillis()) : fileName;
		File target = new File(dir, name + ".m4a");
		// Only an overwrite value other than Y (any case) searches for a free name: with rec.m4a
		// and rec_1.m4a present the file becomes rec_2.m4a. A null overwrite, like Y, keeps the
		// first name.
		if (overwrite != null && !overwrite.equalsIgnoreCase("Y")) {
			for (int i = 1; target.exists(); i++) {
				target = new File(dir, name + "_" + i + ".m4a");
			}
		}
		file = target;
	}

	/** 녹음을 시작하고 녹음 파일의 절대 경로를 돌려준다 */
	public String startRecording() throws Exception {
		file.getParentFile().mkdirs();
		file.createNewFile();
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			// Releases the half-set-up recorder and clears the field so isRecording stays false
			// after a failed start.
			recorder.release();
			recorder = null;
			throw e;
		}
		return file.getAbsolutePath();
	}

	public void stopRecording() throws IOException {
		if (recorder == null) {
			return;
		}
		try {
			// A RuntimeException from stop is rethrown as IOException, and the finally still
			// releases the recorder and clears the field.
			recorder.stop();
		} catch (RuntimeException e) {
			throw new IOException(e);
		} finally {
			recorder.release();
			recorder = null;
		}
	}

	public boolean isRecording() {
		return recorder != null;
	}
}
