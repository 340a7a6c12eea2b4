// Stands in for the platform's GsonUtil; hands on to Gson.
package com.zk.common.util;

import com.google.gson.Gson;

/**
 * JSON conversion with Gson.
 */
public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
