// Stands in for the platform's SystemXMLInit (the installed systems, read from public/sysMenu.xml).
package com.zk.common.init;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import com.zk.common.util.ClassUtil;

/**
 * The installed systems: every top-level element of &lt;webapp&gt;/public/sysMenu.xml whose shiro
 * attribute is "&lt;code&gt;:sys", with its text attribute (an i18n key like ${base_system}) as
 * module name, the code when there is none. The list is read once. A business system is an
 * installed system that is not part of the platform itself (base, pers, dashboard).
 */
public class SystemXMLInit {
    private static Logger logger = Logger.getLogger(SystemXMLInit.class);

    private static final Set<String> PLATFORM_SYSTEMS = new HashSet<String>(Arrays.asList("base", "pers", "dashboard"));

    private static volatile List<SystemBean> systemList;

    /**
     * The installed systems in file order; empty when sysMenu.xml is missing.
     */
    public static List<SystemBean> getSystemList() {
        if (systemList == null) {
            synchronized (SystemXMLInit.class) {
                if (systemList == null) {
                    List<SystemBean> systems = readSystems();
                    if (systems == null) {
                        return new ArrayList<SystemBean>();
                    }
                    systemList = Collections.unmodifiableList(systems);
                }
            }
        }
        return new ArrayList<SystemBean>(systemList);
    }

    /**
     * The installed business system of that code, or null.
     */
    public static SystemBean getBusinessSystem(String code) {
        if (code == null || PLATFORM_SYSTEMS.contains(code)) {
            return null;
        }
        for (SystemBean system : getSystemList()) {
            if (code.equals(system.getCode())) {
                return system;
            }
        }
        return null;
    }

    private static List<SystemBean> readSystems() {
        File file = new File(ClassUtil.getRootPath() + "/public/sysMenu.xml");
        if (!file.exists()) {
            logger.warn(file + " not found: no system installed");
            return null;
        }
        List<SystemBean> systems = new ArrayList<SystemBean>();
        try {
            Document document = new SAXReader().read(file);
            for (Object child : document.getRootElement().elements()) {
                Element element = (Element) child;
                String shiro = element.attributeValue("shiro");
                if (shiro != null && shiro.endsWith(":sys")) {
                    String code = shiro.split(":")[0];
                    String text = element.attributeValue("text");
                    systems.add(new SystemBean(code, text == null ? code : text));
                }
            }
        } catch (DocumentException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
        return systems;
    }

    /**
     * One installed system.
     */
    public static class SystemBean {
        private final String code;

        private final String moduleName;

        public SystemBean(String code, String moduleName) {
            this.code = code;
            this.moduleName = moduleName;
        }

        public String getCode() {
            return code;
        }

        public String getModuleName() {
            return moduleName;
        }
    }
}
