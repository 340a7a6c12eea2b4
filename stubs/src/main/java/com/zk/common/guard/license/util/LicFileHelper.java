// Stands in for the platform's lic file access (the licence file of the install, WEB-INF/license.lic).
package com.zk.common.guard.license.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zk.common.guard.license.bean.LicCompany;
import com.zk.common.guard.license.bean.LicInfo;
import com.zk.common.guard.license.bean.LicModule;
import com.zk.common.util.ClassUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads and writes the lic file: one LicInfo (id, company, modules) as JSON in UTF-8. A missing or
 * unreadable file holds nothing. Writing keeps what the file already holds and changes one part.
 */
public class LicFileHelper {

    private static Logger logger = Logger.getLogger(LicFileHelper.class);

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The lic file of the install: webapp dir + "/WEB-INF/license.lic".
     */
    public static String getLicPath() {
        return ClassUtil.getRootPath() + "/WEB-INF/license.lic";
    }

    /**
     * The licence id in the file, null when the file or the id is absent.
     */
    public static synchronized String readLicId(String path) {
        LicInfo info = read(path);
        return info == null ? null : info.getId();
    }

    /**
     * The modules in the file, empty when there are none.
     */
    public static synchronized List<LicModule> readModules(String path) {
        LicInfo info = read(path);
        if (info == null || info.getModules() == null) {
            return new ArrayList<LicModule>();
        }
        return info.getModules();
    }

    public static synchronized void writeLicId(String path, String id) {
        LicInfo info = readOrNew(path);
        info.setId(id);
        write(path, info);
    }

    public static synchronized void writeLicCompany(String path, LicCompany company) {
        LicInfo info = readOrNew(path);
        info.setCompany(company);
        write(path, info);
    }

    /**
     * Puts the modules into the file: a module replaces the stored one of the same code, other
     * stored modules stay.
     */
    public static synchronized void updateModules(String path, List<LicModule> modules) {
        LicInfo info = readOrNew(path);
        List<LicModule> stored = info.getModules() == null ? new ArrayList<LicModule>() : info.getModules();
        for (LicModule module : modules) {
            for (int i = stored.size() - 1; i >= 0; i--) {
                String code = stored.get(i).getCode();
                if (code != null && code.equalsIgnoreCase(module.getCode())) {
                    stored.remove(i);
                }
            }
            stored.add(module);
        }
        info.setModules(stored);
        write(path, info);
    }

    /**
     * Deletes the lic file of the install, if there is one.
     */
    public static synchronized void deleteLicFile() {
        File file = new File(getLicPath());
        if (file.exists() && !file.delete()) {
            logger.error("could not delete lic file " + file.getAbsolutePath());
        }
    }

    private static LicInfo read(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            return GSON.fromJson(json, LicInfo.class);
        } catch (IOException | JsonParseException e) {
            logger.error("unreadable lic file " + path, e);
            return null;
        }
    }

    private static LicInfo readOrNew(String path) {
        LicInfo info = read(path);
        return info == null ? new LicInfo() : info;
    }

    private static void write(String path, LicInfo info) {
        info.setErrors(null);
        File file = new File(path);
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Files.write(file.toPath(), GSON.toJson(info).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("could not write lic file " + path, e);
        }
    }
}
