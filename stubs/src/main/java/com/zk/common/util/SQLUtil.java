// Stands in for the platform's SQLUtil (named HQL statements).
package com.zk.common.util;

import java.util.Properties;

/**
 * Named HQL statements from the classpath file hql.properties.
 */
public class SQLUtil {
    private static final Properties HQL = PropertiesUtil.loadClasspathProperties("hql.properties");

    /**
     * The statement named key, or null when unknown.
     */
    public static String getHQL(String key) {
        return HQL.getProperty(key);
    }
}
