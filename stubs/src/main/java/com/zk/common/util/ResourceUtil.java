// Stands in for the platform's ResourceUtil; hands on to Spring's resource resolver.
package com.zk.common.util;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

/**
 * Classpath resources found by Ant-style patterns in every classpath root.
 */
public class ResourceUtil {
    private static final ResourcePatternResolver RESOLVER =
            new PathMatchingResourcePatternResolver(ResourceUtil.class.getClassLoader());

    /**
     * Every classpath resource matching the pattern (e.g. conf/authData-*.xml).
     */
    public static Resource[] loadResources(String pattern) {
        try {
            return RESOLVER.getResources(ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX + pattern);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot look up classpath resources " + pattern, e);
        }
    }

    /**
     * The first existing classpath resource matching the path, or null.
     */
    public static Resource loadResourcesOne(String path) {
        for (Resource resource : loadResources(path)) {
            if (resource.exists()) {
                return resource;
            }
        }
        return null;
    }
}
