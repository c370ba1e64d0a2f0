/*
 * Copies files behind an overwrite guard, deletes single files or whole folder trees, and returns
 * the document root held by AppConfig.
 */
package m.client.android.library.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import mobile.client.android.library.core.common.AppConfig;

/**
 * 파일 복사와 삭제
 */
public class FileUtils {

	/** 앱 문서 폴더 (끝에 구분자가 붙는다) */
	public static String getBasePath() {
		return AppConfig.getInstance().documentRoot;
	}

	/** overwrite 가 "YES" 가 아니면 이미 있는 파일은 두고 IOException 을 던진다 */
	public static void copyFile(String source, String destination, String overwrite) throws IOException {
		File dst = new File(destination);
		// Overwriting is allowed only for YES or Y in any case. Any other value, including null,
		// throws when the destination exists.
		if (dst.exists() && !"YES".equalsIgnoreCase(overwrite) && !"Y".equalsIgnoreCase(overwrite)) {
			throw new IOException(destination + " already exists");
		}
		if (dst.getParentFile() != null) {
			// Missing parent folders are created, so a copy into a new subfolder works.
			dst.getParentFile().mkdirs();
		}
		// try-with-resources closes both streams even when a read or write throws.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	/** 파일이나 폴더(하위 포함)를 지운다 */
	public static boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}
		File file = new File(path);
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		// Children go first because File.delete fails on a folder that is not empty.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteFile(children[i].getPath());
		}
		// Only this top entry's result is returned, so a child left behind shows as false here.
		return file.delete();
	}
}
