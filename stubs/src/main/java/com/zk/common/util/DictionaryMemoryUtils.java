// Stands in for the platform's DictionaryMemoryUtils (the data dictionary held in memory).
package com.zk.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The platform's data dictionaries in memory, loaded once from the classpath file
 * dictionary.properties: a line "&lt;dictionary&gt;.&lt;code&gt;=&lt;text&gt;" (split at the
 * last dot) gives the text of a code in a dictionary. No file means no dictionary.
 */
public class DictionaryMemoryUtils {
    private static final DictionaryMemoryUtils INSTANCE = new DictionaryMemoryUtils();

    private final Map<String, Map<String, String>> dictionarysMap;

    private DictionaryMemoryUtils() {
        Map<String, Map<String, String>> dictionaries = new HashMap<String, Map<String, String>>();
        Properties props = PropertiesUtil.loadClasspathProperties("dictionary.properties");
        for (String key : props.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (dot <= 0 || dot == key.length() - 1) {
                continue;
            }
            String dictionary = key.substring(0, dot);
            Map<String, String> entries = dictionaries.get(dictionary);
            if (entries == null) {
                entries = new HashMap<String, String>();
                dictionaries.put(dictionary, entries);
            }
            entries.put(key.substring(dot + 1), props.getProperty(key));
        }
        for (Map.Entry<String, Map<String, String>> entry : dictionaries.entrySet()) {
            entry.setValue(Collections.unmodifiableMap(entry.getValue()));
        }
        dictionarysMap = Collections.unmodifiableMap(dictionaries);
    }

    public static DictionaryMemoryUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Dictionary name to (code to text).
     */
    public Map<String, Map<String, String>> getDictionarysMap() {
        return dictionarysMap;
    }
}
