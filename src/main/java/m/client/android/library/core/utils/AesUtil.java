package m.client.android.library.core.utils;

/**
 * 서버에 보낼 문자열 암호화 (앱 기본 키)
 */
public class AesUtil {

	public String encrypt(String text) throws Exception {
		return new CryptoUtils().encrypt(text);
	}
}
