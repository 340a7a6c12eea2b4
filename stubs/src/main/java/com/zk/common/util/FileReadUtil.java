// Stands in for the platform's FileReadUtil.
package com.zk.common.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.io.FileUtils;

/**
 * Reading files and cleaning read values.
 */
public class FileReadUtil {
    /**
     * The whole file as text in the given encoding.
     */
    public static String readToString(File file, String encoding) {
        try {
            return FileUtils.readFileToString(file, encoding);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }

    /**
     * The value without its spaces and tabs, and without line breaks at its ends; null for null.
     */
    public static String removeTrim(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[ \\t\\u3000]", "").trim();
    }
}
