// Stands in for the fingerprint device service of the platform (BaseBioVerifyUtil): an in-memory template registry.
package com.zk.base.util;

import com.zk.common.util.EnvironmentUtil;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Fingerprint device stand-in. Templates are kept in memory under their device id
 * "&lt;userId&gt;_&lt;index&gt;"; a comparison finds the stored template with exactly the same
 * bytes. The device counts as present while the finger service setting is on.
 */
public class BaseBioVerifyUtil {

    private static Logger logger = Logger.getLogger(BaseBioVerifyUtil.class);

    private static final Map<String, byte[]> TEMPLATES = new ConcurrentHashMap<String, byte[]>();

    /**
     * Device information: non-blank while the finger service is on, "" otherwise.
     */
    public static String info() {
        if (!EnvironmentUtil.useFingerService()) {
            return "";
        }
        return "fingerprint template registry, " + TEMPLATES.size() + " templates";
    }

    /**
     * Keeps the template under its id, replacing a template stored under the same id. bioType and
     * the two device options are not used by the registry.
     */
    public static void save(int bioType, String id, byte[] template, int option1, int option2) {
        TEMPLATES.put(id, Arrays.copyOf(template, template.length));
        logger.debug("fingerprint template saved: " + id);
    }

    /**
     * Removes the template stored under the id, if any.
     */
    public static void delete(String id) {
        TEMPLATES.remove(id);
    }

    /**
     * Removes every template of the given user ids.
     */
    public static void delByIds(String[] userIds) {
        if (userIds == null) {
            return;
        }
        for (String userId : userIds) {
            String prefix = userId + "_";
            for (String id : TEMPLATES.keySet()) {
                if (id.startsWith(prefix)) {
                    TEMPLATES.remove(id);
                }
            }
        }
    }

    /**
     * The user id of the stored template identical to the given one, null when none matches.
     */
    public static String comparison(String verifyTemplate) {
        if (verifyTemplate == null) {
            return null;
        }
        byte[] template = verifyTemplate.getBytes();
        for (Map.Entry<String, byte[]> entry : TEMPLATES.entrySet()) {
            if (Arrays.equals(entry.getValue(), template)) {
                String id = entry.getKey();
                int split = id.lastIndexOf('_');
                return split > 0 ? id.substring(0, split) : id;
            }
        }
        return null;
    }
}
