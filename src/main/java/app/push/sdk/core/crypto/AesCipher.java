package app.push.sdk.core.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts push payload fields: Base64 text of AES/CBC/PKCS5Padding ciphertext. The key text (a
 * 32-character key or the PSID) is taken as UTF-8, cut or zero-padded to 32 bytes (AES-256), and
 * its first 16 bytes are the IV.
 */
public class AesCipher {

    public static byte[] decrypt(String data, String key) throws Exception {
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, "AES"),
                new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
    }
}
