package app.push.util;

import android.content.Context;
import android.util.Base64;

import app.push.core.PushHandler;
import app.push.sdk.core.common.PushConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the push preferences and yields the key of "PBK" payloads. The key is 16 characters
 * picked, at the security-indexes of res/Manifest.xml, from the SHA-256 hex of the public key
 * text; doubled to 32 characters it is an AES-256 key whose first 16 bytes are also the IV. The
 * same text always encrypts to the same result, because preferences are looked up by their
 * encrypted key.
 */
public class CryptoHelper {

    /** Used while no res/Manifest.xml is loaded. */
    private static final String DEFAULT_INDEXES = "0x4ba 0x36e 0x72f 0x7ab 0x243 0x276 0x4fa 0x77d 0x598 0x72e 0x21b 0x5de 0x267 0x296 0x5f2 0x694";

    private static CryptoHelper instance;
    private final Context context;

    private CryptoHelper(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized CryptoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoHelper(context);
        }
        return instance;
    }

    /** The key text shared with the push server: the app's package name. */
    public String getPublicKey() {
        return context.getPackageName();
    }

    public String getPrivateKey(String publicKey) throws Exception {
        String indexes = DEFAULT_INDEXES;
        PushConfig config = PushHandler.getInstance().getConfig(context);
        if (config != null && config.getSecurityIndexes() != null) {
            indexes = config.getSecurityIndexes();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(publicKey.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        StringBuilder key = new StringBuilder();
        for (String index : indexes.trim().split("\\s+")) {
            key.append(hex.charAt(Integer.decode(index) % hex.length()));
        }
        return key.toString();
    }

    public String encrypt(String text) throws Exception {
        return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public String decrypt(String text) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode) throws Exception {
        String key = getPrivateKey(getPublicKey());
        byte[] keyBytes = Arrays.copyOf((key + key).getBytes(StandardCharsets.UTF_8), 32);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(Arrays.copyOf(keyBytes, 16)));
        return cipher;
    }
}
