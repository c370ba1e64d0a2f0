/*
 * Packs a list of files and folders into one zip archive with zip4j, and unpacks an archive into a
 * folder, using AES entries whenever a non-empty password is given. zip resolves each listed name
 * against basePath and hands it to add, which walks folders recursively and adds only regular
 * files, naming each entry by its path below basePath. unzip reports the outcome as a boolean
 * instead of throwing.
 */
package m.client.android.library.core.utils;

import android.app.Activity;

import java.io.File;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;

/**
 * zip 압축과 풀기. 비밀번호가 있으면 AES 로 암호화한다.
 */
public class ZipUtils {

	/**
	 * basePath + zipName 에 files(basePath 기준 상대 경로나 절대 경로의 파일과 폴더)를 압축한다. 없는 폴더는 만든다.
	 * 항목 이름은 basePath 기준 상대 경로다.
	 */
	public static void zip(JSONArray files, String zipName, String basePath, int level, String password,
			Activity activity) throws Exception {
		// An empty password counts as no password, so the archive is then written unencrypted.
		boolean encrypt = password != null && !password.isEmpty();
		// Creates the folders above the archive so zip4j can write it there.
		new File(basePath + zipName).getParentFile().mkdirs();
		ZipFile zipFile = encrypt ? new ZipFile(basePath + zipName, password.toCharArray())
				: new ZipFile(basePath + zipName);
		try {
			for (int i = 0; i < files.length(); i++) {
				String name = files.getString(i);
				// A name starting with "/" is taken as absolute; any other name is appended to
				// basePath as is, so basePath is expected to end with a separator.
				File file = name.startsWith("/") ? new File(name) : new File(basePath + name);
				add(zipFile, file, new File(basePath), level, encrypt);
			}
		} finally {
			// Closed in finally so the archive is released even when adding a file throws.
			zipFile.close();
		}
	}

	private static void add(ZipFile zipFile, File file, File base, int level, boolean encrypt) throws Exception {
		if (file.isDirectory()) {
			// listFiles gives null for a folder that can't be listed, which then adds nothing; an
			// empty folder produces no entry, since only files are added.
			File[] children = file.listFiles();
			for (int i = 0; children != null && i < children.length; i++) {
				add(zipFile, children[i], base, level, encrypt);
			}
			return;
		}
		ZipParameters parameters = new ZipParameters();
		String basePath = base.getAbsolutePath() + File.separator;
		String path = file.getAbsolutePath();
		// Entry names are relative to basePath, e.g. base /data/app and file /data/app/img/a.png
		// give img/a.png; a file outside basePath keeps only its own name.
		parameters.setFileNameInZip(path.startsWith(basePath) ? path.substring(basePath.length()) : file.getName());
		// Level 0 stores without compression; 1 maps to FASTEST, 9 or above to MAXIMUM, and every
		// other value, negatives included, to NORMAL.
		if (level == 0) {
			parameters.setCompressionMethod(CompressionMethod.STORE);
		} else {
			parameters.setCompressionLevel(level == 1 ? CompressionLevel.FASTEST
					: level >= 9 ? CompressionLevel.MAXIMUM : CompressionLevel.NORMAL);
		}
		if (encrypt) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.AES);
		}
		zipFile.addFile(file, parameters);
	}

	/** destDir 에 푼다. 실패하면(비밀번호가 틀린 경우 포함) false */
	public static boolean unzip(String zipPath, String destDir, String password) {
		// A wrong password surfaces as an exception from extractAll and is returned as false.
		ZipFile zipFile = password != null && !password.isEmpty() ? new ZipFile(zipPath, password.toCharArray())
				: new ZipFile(zipPath);
		try {
			new File(destDir).mkdirs();
			zipFile.extractAll(destDir);
			return true;
		} catch (Exception e) {
			Logger.e(e);
			return false;
		} finally {
			try {
				zipFile.close();
			} catch (Exception e) {
				Logger.e(e);
			}
		}
	}
}
