// Stands in for the platform's Redis helper; hands on to Jedis.
package com.zk.common.util;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * String values in the Redis server on 127.0.0.1, port from the setting redis.port (default
 * 6379), through a Jedis pool shared by the one instance.
 */
public class Redis {
    private static final String HOST = "127.0.0.1";

    private static final int DEFAULT_PORT = 6379;

    private static volatile Redis instance;

    private final JedisPool pool;

    private Redis(int port) {
        pool = new JedisPool(new JedisPoolConfig(), HOST, port);
    }

    public static Redis getInstance() {
        if (instance == null) {
            synchronized (Redis.class) {
                if (instance == null) {
                    String port = PropertiesUtil.getValue("redis.port");
                    instance = new Redis(port == null || port.trim().isEmpty() ? DEFAULT_PORT
                            : Integer.parseInt(port.trim()));
                }
            }
        }
        return instance;
    }

    public void set(String key, String value) {
        try (Jedis jedis = pool.getResource()) {
            jedis.set(key, value);
        }
    }

    /**
     * The value of key, or null when absent.
     */
    public String get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(key);
        }
    }

    public boolean exists(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.exists(key);
        }
    }

    public void del(String key) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(key);
        }
    }

    /**
     * Lets key expire after the given seconds.
     */
    public void expire(String key, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.expire(key, (long) seconds);
        }
    }

    /**
     * Stores the JSON object as its text.
     */
    public void setJson(String key, JSONObject value) {
        set(key, value.toString());
    }

    /**
     * The JSON object stored under key, or null when absent.
     */
    public JSONObject getJson(String key) {
        String text = get(key);
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException("value of " + key + " is no JSON object", e);
        }
    }
}
