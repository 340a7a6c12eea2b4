// Stands in for the platform's StringUtil.
package com.zk.common.util;

/**
 * String conversions.
 */
public class StringUtil {
    /**
     * Full-width characters (U+FF01..U+FF5E and the ideographic space) turned into their
     * half-width ASCII forms; null for null.
     */
    public static String toDBC(String text) {
        if (text == null) {
            return null;
        }
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == '\u3000') {
                chars[i] = ' ';
            } else if (chars[i] >= '\uFF01' && chars[i] <= '\uFF5E') {
                chars[i] = (char) (chars[i] - 0xFEE0);
            }
        }
        return new String(chars);
    }
}
