// Stands in for the platform's EncrypAESUtil (AES encryption of stored strings).
package com.zk.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) of UTF-8 strings, written as upper-case hex. The 128-bit key is the
 * MD5 of the setting system.aesKey, or of the application's own key when the setting is absent.
 * The same text always gives the same value, so stored values (e.g. esb.pass) can be compared.
 */
public class EncrypAESUtil {
    private static final String APP_KEY = "zk-auth-platform";

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static String encrytToString(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return MD5.hex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES encryption failed", e);
        }
    }

    public static String decryptToString(String hex) {
        if (hex == null) {
            return null;
        }
        String value = hex.trim();
        if (value.length() % 2 != 0) {
            throw new IllegalArgumentException("not an encrypted value: " + hex);
        }
        byte[] data = new byte[value.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(value.charAt(2 * i), 16);
            int low = Character.digit(value.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not an encrypted value: " + hex);
            }
            data[i] = (byte) ((high << 4) | low);
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("cannot decrypt value", e);
        }
    }

    private static SecretKeySpec key() {
        String key = PropertiesUtil.getValue("system.aesKey");
        if (key == null || key.isEmpty()) {
            key = APP_KEY;
        }
        return new SecretKeySpec(MD5.digest("MD5", key.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
