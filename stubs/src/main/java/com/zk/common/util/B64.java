// Stands in for the platform's B64 helper.
package com.zk.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 of UTF-8 strings. Encoding uses the URL-safe alphabet (with padding), because the
 * values travel in mail links; decoding accepts both alphabets, and a space (a '+' decoded by a
 * query string) counts as '+'.
 */
public class B64 {
    public static String getBase64(String text) {
        if (text == null) {
            return null;
        }
        return Base64.getUrlEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The text of the Base64 value; null for null or for a value that is no Base64.
     */
    public static String getFromBase64(String value) {
        if (value == null) {
            return null;
        }
        String urlSafe = value.trim().replace(' ', '-').replace('+', '-').replace('/', '_');
        try {
            return new String(Base64.getUrlDecoder().decode(urlSafe), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
