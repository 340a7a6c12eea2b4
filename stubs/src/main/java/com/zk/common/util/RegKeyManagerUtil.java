// Stand-in for the platform's RegKeyManagerUtil (Windows registry access, see DESIGN.md): registry
// values live in a properties file whose path is the setting regkey.file (default data/regkey.properties).
package com.zk.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Reads and writes registry values. The file keeps one property per value name; the registry key
 * path the callers pass (always Session Manager\Environment) is not part of it. A query keeps the
 * value for getValue().
 */
public class RegKeyManagerUtil {
    private static final String DEFAULT_FILE = "data/regkey.properties";

    private String value;

    /**
     * Looks up the value name under the key; getValue() then returns it.
     *
     * @throws IOException when the value does not exist or the file cannot be read
     */
    public void query(String keyPath, String valueName) throws IOException {
        Properties props = load();
        String found = props.getProperty(valueName);
        if (found == null) {
            throw new IOException("registry value " + keyPath + "\\" + valueName + " does not exist");
        }
        value = found;
    }

    /**
     * The value of the last query.
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value name under the key (type, e.g. REG_SZ, is not kept: every value is a string).
     */
    public void add(String keyPath, String valueName, String type, String data) throws IOException {
        synchronized (RegKeyManagerUtil.class) {
            Properties props = load();
            props.setProperty(valueName, data);
            store(props);
        }
    }

    /**
     * Removes the value name under the key, if present.
     */
    public void delete(String keyPath, String valueName) throws IOException {
        synchronized (RegKeyManagerUtil.class) {
            Properties props = load();
            if (props.remove(valueName) != null) {
                store(props);
            }
        }
    }

    private static File file() {
        String path = PropertiesUtil.getValue("regkey.file");
        return new File(path == null || path.trim().isEmpty() ? DEFAULT_FILE : path.trim());
    }

    private static Properties load() throws IOException {
        Properties props = new Properties();
        File file = file();
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                props.load(reader);
            }
        }
        return props;
    }

    private static void store(Properties props) throws IOException {
        File file = file();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            props.store(writer, "registry values (stand-in)");
        }
    }
}
