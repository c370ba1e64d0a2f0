package m.client.android.library.core.utils;

import java.io.File;

/**
 * 파일 암호화 (FileDecryptor 가 되돌린다)
 */
public class FileEncryptor {

	public void encryptFile(File source, File destination) throws Exception {
		new FileCipher().copyFile(source, destination);
	}
}
