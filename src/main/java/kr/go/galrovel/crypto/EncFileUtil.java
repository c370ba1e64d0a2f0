/*
 * Static helpers over FileCipher. readEncryptedFile appends ".enc" and decrypts, returning null if
 * the file is missing or anything fails (logged). stripEncExtension drops the last four
 * characters, reversing that suffix.
 */
package kr.go.galrovel.crypto;

import java.io.File;

import m.client.android.library.core.utils.FileCipher;
import m.client.android.library.core.utils.Logger;

public class EncFileUtil {
	public static byte[] readEncryptedFile(String f_) {
		byte[] ret = null;
		try {
			File f = new File(f_ + ".enc");
			if( f.exists() ) {
				FileCipher c = new FileCipher();
				ret = c.decryptFile(f);
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return ret;
	}
	
	public static void copyFile(String org, String dst) {
		try {
			File o_f = new File(org);
			File d_f = new File(dst);
			FileCipher c = new FileCipher();
			c.copyFile(o_f, d_f);
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	public static String stripEncExtension(String f_) {
		return f_.substring(0, f_.length() - 4);
	}
}
