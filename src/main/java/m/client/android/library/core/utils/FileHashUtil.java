/*
 * Hashes a byte array with SHA-256 or a file with MD5, both turned into lowercase hex by one
 * shared helper.
 */
package m.client.android.library.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 해시 (16진수 문자열)
 */
public class FileHashUtil {

	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// The mask keeps negative bytes positive, and each byte gives two digits: -1 becomes
			// "ff". A SHA-256 result is 64 characters, an MD5 result 32.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/** SHA-256. bytes 가 null 이면 NullPointerException */
	public static String computeHash(byte[] bytes) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(bytes);
			return hex(md.digest());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 파일의 MD5, 읽을 수 없으면 "" */
	public static String getMd5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The file is read in 8 KB blocks and never held whole, and only the bytes actually
			// read in each block are hashed.
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				md.update(buffer, 0, read);
			}
			return hex(md.digest());
		} catch (IOException | NoSuchAlgorithmException e) {
			// A missing or unreadable file also ends here, because opening the stream is inside
			// the try.
			Logger.e(e);
			return "";
		}
	}
}
