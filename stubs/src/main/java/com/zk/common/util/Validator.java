// Stands in for the platform's Validator.
package com.zk.common.util;

/**
 * Value checks.
 */
public class Validator {
    /**
     * False for null and for blank text; true for anything else.
     */
    public static boolean isNotNull(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().length() > 0;
        }
        return true;
    }
}
