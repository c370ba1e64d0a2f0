package m.client.android.library.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 암호화된 파일 읽기와 암호화 복사 (CryptoUtils 의 기본 키)
 */
public class FileCipher {

	/** 암호화된 파일의 원래 내용 */
	public byte[] decryptFile(File encrypted) throws Exception {
		byte[] data = PathUtils.readFileBytes(encrypted.getPath());
		if (data == null) {
			throw new IOException(encrypted + " not readable");
		}
		return CryptoUtils.decryptBytes(data);
	}

	/** plain 을 암호화해서 encrypted 에 쓴다 */
	public void copyFile(File plain, File encrypted) throws Exception {
		byte[] data = PathUtils.readFileBytes(plain.getPath());
		if (data == null) {
			throw new IOException(plain + " not readable");
		}
		write(encrypted, CryptoUtils.encryptBytes(data));
	}

	static void write(File file, byte[] data) throws IOException {
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(data);
		}
	}
}
