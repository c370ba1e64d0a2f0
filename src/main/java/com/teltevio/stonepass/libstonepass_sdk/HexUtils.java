/*
 * Converts a byte array to a lowercase hexadecimal string, two characters per byte with the high
 * nibble first, so byte 0x1f becomes "1f".
 */
package com.teltevio.stonepass.libstonepass_sdk;

public class HexUtils {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            ret.append(HEX_DIGITS[(b >>> 4) & 0x0f]);
            ret.append(HEX_DIGITS[b & 0x0f]);
        }
        return ret.toString();
    }
}
