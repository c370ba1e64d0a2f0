/*
 * Builds content Uris for files through the FileProvider whose authority is the package name plus
 * ".provider", checks and reads bundled asset files with a plain-file fallback, and parses
 * key=value text into a ParameterMap.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mobile.client.android.library.core.common.ParameterMap;

/**
 * 다른 앱에 넘길 파일 Uri (FileProvider) 와 번들 파일 읽기
 */
public class FileProviderUtils {

	public static Uri getUriForFile(Context context, String path) {
		// FileProvider throws IllegalArgumentException when the path is not under a folder that
		// provider exposes.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path));
	}

	public static Uri getFileUri(Context context, String path) {
		return getUriForFile(context, path);
	}

	public static boolean assetExists(Context context, String path) {
		try {
			// Opening the asset is the existence test, and the stream is closed at once.
			InputStream in = context.getAssets().open(path);
			in.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** 번들 파일, 없으면 같은 경로의 파일. 둘 다 없으면 null */
	public static byte[] readFileBytes(Context context, String path) {
		byte[] bytes = PathUtils.readAssetBytes(context, path);
		return bytes != null ? bytes : PathUtils.readFileBytes(path);
	}

	/** "키=값" 줄로 된 번들 파일의 값들 */
	public static ParameterMap loadParams(Context context, String path) {
		ParameterMap params = new ParameterMap();
		byte[] bytes = readFileBytes(context, path);
		if (bytes == null) {
			return params;
		}
		// Lines may end in LF or CRLF, and the bytes are decoded with the platform default
		// charset.
		for (String line : new String(bytes).split("\\r?\\n")) {
			int eq = line.indexOf('=');
			// eq > 0 skips lines with no '=' or with an empty key such as "=x", and lines starting
			// with # are skipped. Only the first '=' splits, so "a=b=c" gives key a and value
			// "b=c".
			if (eq > 0 && !line.trim().startsWith("#")) {
				params.setValue(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return params;
	}

	public static boolean deleteFile(String path) {
		// A null path gives false without touching the file system.
		return path != null && new File(path).delete();
	}
}
