package m.client.android.library.core.utils;

import java.io.File;

/**
 * 암호화된 파일(FileEncryptor, FileCipher)을 원래 파일로 푼다
 */
public class FileDecryptor {

	public void decrypt(File encrypted, File destination) throws Exception {
		FileCipher.write(destination, new FileCipher().decryptFile(encrypted));
	}
}
