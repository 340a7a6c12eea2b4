// Stands in for the platform's PropertiesUtil (settings from system.properties, calls to the app's REST services).
package com.zk.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.ws.rs.core.MediaType;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.WebResource;

/**
 * Settings of the application: the classpath file system.properties, read once (UTF-8); a JVM
 * system property of the same name overrides a value (a run or a test points a setting elsewhere).
 * sendWebRequest posts JSON to this application's own REST services under /rs/; the base URL is
 * the setting system.selfUrl (default http://127.0.0.1:8080), and the ESB account of the settings
 * (esb.username, esb.pass kept AES-encrypted) is sent as the query parameters
 * AuthWebSecurityFilter checks.
 */
public class PropertiesUtil {
    private static Logger logger = Logger.getLogger(PropertiesUtil.class);

    private static final String SETTINGS_FILE = "system.properties";

    private static final String DEFAULT_SELF_URL = "http://127.0.0.1:8080";

    private static volatile Properties settings;

    /**
     * The setting of key, or null when absent.
     */
    public static String getValue(String key) {
        return System.getProperty(key, getSettings().getProperty(key));
    }

    /**
     * A copy of all settings.
     */
    public static Properties getProperties() {
        Properties copy = new Properties();
        copy.putAll(getSettings());
        return copy;
    }

    /**
     * Posts json to this application's REST service /rs/&lt;path&gt; and returns the reply body.
     * A reply status of 300 or more throws (UniformInterfaceException).
     */
    public static String sendWebRequest(String path, JSONObject json) {
        String base = getValue("system.selfUrl");
        if (base == null || base.trim().isEmpty()) {
            base = DEFAULT_SELF_URL;
        }
        base = base.trim();
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        String url = base + "/rs/" + (path.startsWith("/") ? path.substring(1) : path);
        Client client = Client.create();
        try {
            WebResource resource = client.resource(url);
            String esbUser = getValue("esb.username");
            String esbPass = getValue("esb.pass");
            if (esbUser != null && !esbUser.trim().isEmpty() && esbPass != null && !esbPass.trim().isEmpty()) {
                resource = resource.queryParam("username", esbUser)
                        .queryParam("password", EncrypAESUtil.decryptToString(esbPass));
            }
            logger.debug("send web request to " + url);
            return resource.type(MediaType.APPLICATION_JSON_TYPE).accept(MediaType.APPLICATION_JSON_TYPE)
                    .post(String.class, json == null ? "{}" : json.toString());
        } finally {
            client.destroy();
        }
    }

    private static Properties getSettings() {
        if (settings == null) {
            synchronized (PropertiesUtil.class) {
                if (settings == null) {
                    settings = loadClasspathProperties(SETTINGS_FILE);
                }
            }
        }
        return settings;
    }

    /**
     * Reads a classpath properties file as UTF-8; empty when the file is missing.
     */
    static Properties loadClasspathProperties(String name) {
        Properties props = new Properties();
        InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(name);
        if (in == null) {
            logger.warn("classpath file " + name + " not found");
            return props;
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            props.load(reader);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read classpath file " + name, e);
        }
        return props;
    }
}
