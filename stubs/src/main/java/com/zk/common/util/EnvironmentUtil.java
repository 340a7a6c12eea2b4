// Stands in for the platform's EnvironmentUtil (install settings; licence information as a licence stand-in).
package com.zk.common.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Install settings of the platform, and the licence information an install without a licence
 * file and without a trial reports (licence stand-in, see DESIGN.md): the licence file does not
 * exist, no trial is left, login is not allowed, and no sold module is licensed (empty module
 * list).
 */
public class EnvironmentUtil {
    private static final String DEFAULT_LANGUAGE = "en";

    private static final String DEFAULT_LONG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * "resultList" (fileExist, loadLibrary, trialDate, canLogin, each under "value") and
     * "moduleList" (licensed modules: none).
     */
    public static final Map<String, Map<String, Map<String, Integer>>> licenseMap = createLicenseMap();

    private static Map<String, Map<String, Map<String, Integer>>> createLicenseMap() {
        Map<String, Map<String, Integer>> resultList = new HashMap<String, Map<String, Integer>>();
        // -1: no licence file
        resultList.put("fileExist", Collections.singletonMap("value", -1));
        // 1: the licence library itself loads
        resultList.put("loadLibrary", Collections.singletonMap("value", 1));
        // -1: no trial (the login takes 0 or less as over, AuthOperateUtil.isInTrialDate only less than 0)
        resultList.put("trialDate", Collections.singletonMap("value", -1));
        // 0: login not allowed
        resultList.put("canLogin", Collections.singletonMap("value", 0));
        Map<String, Map<String, Map<String, Integer>>> map = new HashMap<String, Map<String, Map<String, Integer>>>();
        map.put("resultList", Collections.unmodifiableMap(resultList));
        map.put("moduleList", Collections.<String, Map<String, Integer>>emptyMap());
        return Collections.unmodifiableMap(map);
    }

    /**
     * Whether the fingerprint service is used (setting system.useFingerService, default false).
     */
    public static boolean useFingerService() {
        return "true".equalsIgnoreCase(trim(PropertiesUtil.getValue("system.useFingerService")));
    }

    /**
     * Whether the platform runs in development mode (setting system.devMode, default false).
     */
    public static boolean isDevMode() {
        return "true".equalsIgnoreCase(trim(PropertiesUtil.getValue("system.devMode")));
    }

    /**
     * The install language (setting system.language, default en).
     */
    public static String getInstallLanguage() {
        String language = trim(PropertiesUtil.getValue("system.language"));
        return language == null || language.isEmpty() ? DEFAULT_LANGUAGE : language;
    }

    /**
     * The SimpleDateFormat pattern of date and time (setting system.longDateFormat, default
     * yyyy-MM-dd HH:mm:ss).
     */
    public static String getSysLongDataFmt() {
        String format = trim(PropertiesUtil.getValue("system.longDateFormat"));
        return format == null || format.isEmpty() ? DEFAULT_LONG_DATE_FORMAT : format;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }
}
