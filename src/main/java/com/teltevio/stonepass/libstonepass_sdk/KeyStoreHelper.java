/*
 * Manages signing key pairs in the Android keystore under aliases made of a caller prefix plus a
 * random hex suffix. generateKeyPair looks up the current alias with findAlias, creates a new key
 * with the generator that matches the API level, and can delete the old key. loadKey exports a
 * public key as Base64, deleteKey removes an entry, and getSHA256 hashes a string to hex. Most
 * methods catch failures and report them through return values (empty string, null or false)
 * rather than throwing.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Calendar;
import java.util.Enumeration;

import javax.security.auth.x500.X500Principal;

public class KeyStoreHelper {

    /**
     * Returns the last enumerated alias that contains keyAlias as a substring. It returns null
     * when nothing matches or the keystore cannot be loaded; with several matches, the keystore's
     * enumeration order decides which one is kept.
     */
    protected static String findAlias(String keyAlias) {
        String name = null;

        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before any query; AndroidKeyStore takes no input stream,
            // so null is passed.
            store.load(null);
            Enumeration<String> aliases = store.aliases();
            while(aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                if (!alias.isEmpty() && alias.contains(keyAlias)) {
                    name = alias;
                }
            }
        } catch (Exception e) {
        }

        return name;
    }

    /**
     * Returns the new alias on success and "" on failure. With upload true, it also returns ""
     * when no earlier alias was found; otherwise the earlier key is deleted and the new alias is
     * returned.
     */
    protected static String generateKeyPair(String keyAlias, boolean upload, Context context) {
        String key = "";

        try {
            // The lookup runs before the suffix is appended, so it finds keys made earlier from
            // the same prefix rather than the one about to be created.
            String existing_key = findAlias(keyAlias);

            SecureRandom random = null;
            try {
                random = SecureRandom.getInstance("SHA1PRNG");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            // Sixteen random bytes become a 32-digit hex suffix; for example, "auth" becomes
            // "auth" followed by 32 hex characters, giving each call a distinct alias.
            byte[] saltBytes = new byte[16];
            random.nextBytes(saltBytes);
            keyAlias += HexUtils.toHex(saltBytes); // create new key with random tag

            boolean isGenerated = false;
            // API 18 uses the RSA generator, 19 to 22 the KeyPairGeneratorSpec EC generator, and
            // 23 or later KeyGenParameterSpec. Below 18 nothing is generated, isGenerated stays
            // false and "" is returned.
            int ver = Build.VERSION.SDK_INT;
            if (ver >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (ver == Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    isGenerated = generateKeyForJellybean(keyAlias, context);
                } else if (ver >= Build.VERSION_CODES.KITKAT && ver < Build.VERSION_CODES.M) {
                    isGenerated = generateKeyForKitkat(keyAlias, context);
                } else {
                    isGenerated = generateKeyForMarshmallow(keyAlias, context);
                }
            }

            if (isGenerated) {
                if (upload) { // replace the previous key, which must exist
                    if (existing_key == null) {
                        return key;
                    }
                    // Deletion happens only after the new key exists, so a failed generation
                    // leaves the old key in place.
                    deleteKey(existing_key);
                }
                key = keyAlias;
            }

        } catch (Exception e) {
        }
        return key;
    }


    // generate key for Jelly Bean MR2 (API 18)
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected static boolean generateKeyForJellybean(String keyAlias, Context context) {
        // Creates an RSA pair whose self-signed certificate is valid from now for one year; result
        // starts true and becomes false on any exception.
        boolean result = true;
        try {

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            kpg.initialize(new KeyPairGeneratorSpec
                    .Builder(context)
                    .setAlias(keyAlias)
                    .setSubject(new X500Principal("CN=myKey"))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build());
            kpg.generateKeyPair();

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    // generate key for Kitkat (API 19)
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected static boolean generateKeyForKitkat(String keyAlias, Context context) {
        // Creates a 256-bit EC pair whose certificate subject holds the alias and package name;
        // result becomes true only after generateKeyPair returns.
        boolean result = false;
        try {
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                    "RSA", "AndroidKeyStore");
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(keyAlias)
                    .setKeyType("EC").setKeySize(256)
                    .setSubject(new X500Principal(String.format("CN=%s, OU=%s", keyAlias, context.getPackageName())))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            kpGenerator.initialize(spec);
            kpGenerator.generateKeyPair();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    // generate key for marshmallow or above (API level >= 23)
    @TargetApi(Build.VERSION_CODES.M)
    protected static boolean generateKeyForMarshmallow(String keyAlias, Context context) {
        // Creates a signing-only EC key on the secp256r1 curve that allows SHA-256, SHA-384 and
        // SHA-512 digests.
        boolean result = true;

        try {
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            kpGenerator.initialize(
                    new KeyGenParameterSpec
                            .Builder(keyAlias, KeyProperties.PURPOSE_SIGN)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                            .build());
            kpGenerator.generateKeyPair();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    // concatenates the fixed-size X and Y coordinates of the public point
    private static byte[] encodePublicPoint(ECPublicKey key) {
        // The byte length comes from the curve order; for a 256-bit order, keysize is 32 and the
        // output is 64 bytes, X then Y.
        int keysize = key.getParams().getOrder().bitLength() / 8;
        byte[] ret = new byte[keysize * 2];
        byte[] x = key.getW().getAffineX().toByteArray();
        // toByteArray is signed, so a coordinate with its top bit set gains a leading 0x00 (33
        // bytes for P-256). That byte is dropped, but a longer value or a nonzero extra byte is
        // rejected.
        if (x.length > keysize + 1 || x.length == keysize + 1 && x[0] != 0) {
            throw new IllegalStateException(
                    "X coordinate of EC public key has wrong size");
        }
        if (x.length == keysize + 1)
            System.arraycopy(x, 1, ret, 0, keysize);
        else
            System.arraycopy(x, 0, ret, 0 + keysize - x.length, x.length);
        byte[] y = key.getW().getAffineY().toByteArray();

        // Y follows the same size rules as X and fills the second half of the array.
        if (y.length > keysize + 1 || y.length == keysize + 1 && y[0] != 0) {
            throw new IllegalStateException(
                    "Y coordinate of EC public key has wrong size");
        }
        if (y.length == keysize + 1)
            System.arraycopy(y, 1, ret, keysize, keysize);
        else
            System.arraycopy(y, 0, ret, keysize + keysize - y.length, y.length);
        return ret;
    }


    /**
     * Returns the Base64 public key, null when the alias is not a key entry, or "" on any
     * exception, including a non-EC key or a coordinate of the wrong size.
     */
    protected static String loadKey(String keyAlias) {
        String key = "";
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.isKeyEntry(keyAlias)) {
                // The format is chosen on the same API boundary as generation: below 19, where
                // keys are RSA, the X.509 encoding is used without URL-safe characters.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    PublicKey publicKey = store.getCertificate(keyAlias).getPublicKey();
                    key = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP);
                } else {
                    PublicKey publicKey = store.getCertificate(keyAlias).getPublicKey();
                    if (keyAlias.contains("ENCRND")) {
                        // Aliases containing "ENCRND" export the key's standard encoding instead
                        // of a raw point.
                        key = Base64.encodeToString(publicKey.getEncoded(), Base64.NO_WRAP | Base64.URL_SAFE);
                    } else {
                        // Other aliases export the uncompressed point 0x04 || X || Y, which is 65
                        // bytes for P-256, as URL-safe Base64 without line wraps.
                        byte[] pk = encodePublicPoint((ECPublicKey) publicKey);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream(65);
                        bos.write(0x04);
                        bos.write(pk);
                        key = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP | Base64.URL_SAFE);
                    }
                }
            } else {
                key = null;
            }
        } catch (Exception e) {
            key = "";
        }

        return key;
    }

    /**
     * Deletes the alias only if it names a key entry; any error is ignored and nothing reports
     * success.
     */
    protected static void deleteKey(String key) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);

            if (store.isKeyEntry(key)) {
                store.deleteEntry(key);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Hashes the input's bytes in the platform default charset and returns 64 lowercase hex
     * characters, or null if SHA-256 is unavailable.
     */
    public static String getSHA256(String input) {
        String toReturn = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so
                // byte 0x0a becomes "10a" and then "0a", which keeps the leading zero.
                hexString.append(Integer.toString(
                        (0xFF & messageDigest[i]) + 0x100, 16).substring(1));
            }
            toReturn = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return toReturn;
    }
}
