/*
 * AES in CBC mode with PKCS5 padding. Every path goes through aes, which builds a fresh Cipher per
 * call from a key and IV normalised by keyBytes and ivBytes. The text methods take UTF-8 strings
 * and give Base64 without line breaks, while the package-level byte methods work on raw data with
 * the default key.
 */
package m.client.android.library.core.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 문자열과 파일의 AES(CBC, PKCS5) 암호화. 키와 IV 를 주지 않으면 앱 기본 키를 쓴다.
 * 문자열 결과는 Base64.
 */
public class CryptoUtils {

	private static final String DEFAULT_KEY = "galrovel.app.key";
	private static final String DEFAULT_IV = "galrovel.app.iv.";

	/** 16, 24, 32 byte 키는 그대로, 그 밖의 키는 SHA-256 의 앞 16 byte */
	private static byte[] keyBytes(String key) throws Exception {
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		if (bytes.length == 16 || bytes.length == 24 || bytes.length == 32) {
			return bytes;
		}
		// Because the hash is cut to 16 bytes, any key outside the three direct lengths, such as a
		// 20-byte passphrase, becomes a 128-bit key.
		return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(bytes), 16);
	}

	private static byte[] ivBytes(String iv) {
		// Copies the IV into exactly 16 bytes, padding with zeros or dropping the excess, so a
		// 10-byte IV gets six trailing zero bytes.
		return Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16);
	}

	static byte[] aes(int mode, byte[] data, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(keyBytes(key), "AES"), new IvParameterSpec(ivBytes(iv)));
		return cipher.doFinal(data);
	}

	static byte[] encryptBytes(byte[] data) throws Exception {
		return aes(Cipher.ENCRYPT_MODE, data, DEFAULT_KEY, DEFAULT_IV);
	}

	static byte[] decryptBytes(byte[] data) throws Exception {
		return aes(Cipher.DECRYPT_MODE, data, DEFAULT_KEY, DEFAULT_IV);
	}

	public String encrypt(String text) throws Exception {
		return encrypt(text, DEFAULT_KEY, DEFAULT_IV);
	}

	public String decrypt(String text) throws Exception {
		return decrypt(text, DEFAULT_KEY, DEFAULT_IV);
	}

	public String encrypt(String text, String key, String iv) throws Exception {
		byte[] out = aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key, iv);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decrypt(String text, String key, String iv) throws Exception {
		// Decodes the Base64 before decrypting and reads the plaintext as UTF-8, undoing encrypt
		// step by step.
		byte[] out = aes(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key, iv);
		return new String(out, StandardCharsets.UTF_8);
	}
}
