// Stands in for the platform's SHA1 helper.
package com.zk.common.util;

/**
 * SHA-1 digests as lower-case hex.
 */
public class SHA1 {
    /**
     * The SHA-1 of the bytes as 40 lower-case hex digits.
     */
    public static String getDigestOfString(byte[] data) {
        return MD5.hex(MD5.digest("SHA-1", data));
    }
}
