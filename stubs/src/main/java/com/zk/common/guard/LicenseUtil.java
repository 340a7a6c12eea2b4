// Stands in for the platform's licence runtime (licence state of the install, login and module checks).
package com.zk.common.guard;

import com.zk.common.guard.auth.IModuleAuth;
import com.zk.common.guard.license.bean.LicModule;
import com.zk.common.guard.license.bean.ModuleBean;
import com.zk.common.guard.license.util.LicCheckUtilFacade;
import com.zk.common.guard.license.util.LicFileHelper;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.EnvironmentUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The licence state of the install. It is built from the modules of the lic file whose licence
 * number LicCheckUtilFacade decodes; the install has no trial period. As no licence decodes here,
 * the state is that of an install without licence and trial: login refused, no sold module
 * licensed. Modules that are never sold (base, pers, dashboard) are not licence controlled.
 */
public class LicenseUtil {

    private static Logger logger = Logger.getLogger(LicenseUtil.class);

    /** Application attribute the login reads: "true" when a module uses more than licensed. */
    private static final String OVER_LIMIT_ATTRIBUTE = "LICENSE_OVER_LIMIT";

    private static final List<String> NOT_LICENSED_MODULES = Arrays.asList("base", "pers", "dashboard");

    /** Trial days of this install: it carries no trial. */
    private static final int TRIAL_DAYS_LEFT = 0;

    private static volatile LicenseContext licenseContext;

    /**
     * The current licence state, loaded from the lic file on first use.
     */
    public static LicenseContext getLicenseContext() {
        LicenseContext context = licenseContext;
        if (context == null) {
            synchronized (LicenseUtil.class) {
                if (licenseContext == null) {
                    licenseContext = loadContext();
                }
                context = licenseContext;
            }
        }
        return context;
    }

    /**
     * Reads the lic file again and checks the modules' use against it.
     */
    public static void reloadLicense(IModuleAuth[] moduleAuths) {
        synchronized (LicenseUtil.class) {
            licenseContext = loadContext();
        }
        checkLicenseOverLimit(moduleAuths);
    }

    public static int getLeftTrialDay() {
        return getLicenseContext().getTrialLeft();
    }

    /**
     * Sets the application attribute LICENSE_OVER_LIMIT to whether any module uses more than its
     * licence allows. Modules without licence have no limit to be over.
     */
    public static void checkLicenseOverLimit(IModuleAuth[] moduleAuths) {
        boolean overLimit = false;
        if (moduleAuths != null) {
            LicenseContext context = getLicenseContext();
            for (IModuleAuth moduleAuth : moduleAuths) {
                ModuleBean moduleBean = context.getModuleBean(moduleAuth.getModuleCode());
                if (moduleBean != null && moduleAuth.isOverLimit(moduleBean)) {
                    logger.warn("module over licence limit: " + moduleAuth.getModuleCode());
                    overLimit = true;
                    break;
                }
            }
        }
        ServletContext application = ApplicationContextUtil.getApplication();
        if (application != null) {
            application.setAttribute(OVER_LIMIT_ATTRIBUTE, String.valueOf(overLimit));
        }
    }

    /**
     * Whether the licence is activated locally, i.e. the lic file holds no licence id issued by the
     * licence server.
     */
    public static boolean isLocal() {
        return StringUtils.isBlank(LicFileHelper.readLicId(LicFileHelper.getLicPath()));
    }

    /**
     * Whether the install language is one of the licence's language packs (comma separated).
     */
    public static boolean langMatch(String languagePack) {
        String installLanguage = EnvironmentUtil.getInstallLanguage();
        if (StringUtils.isBlank(languagePack) || StringUtils.isBlank(installLanguage)) {
            return false;
        }
        for (String pack : StringUtils.split(languagePack, ",")) {
            if (pack.trim().equalsIgnoreCase(installLanguage)) {
                return true;
            }
        }
        return false;
    }

    private static LicenseContext loadContext() {
        Map<String, ModuleBean> modules = new HashMap<String, ModuleBean>();
        for (LicModule module : LicFileHelper.readModules(LicFileHelper.getLicPath())) {
            ModuleBean moduleBean = LicCheckUtilFacade.getLicenseModuleBean(module.getLicenseNumber());
            if (moduleBean != null && module.getCode() != null) {
                modules.put(module.getCode().toLowerCase(), moduleBean);
            }
        }
        logger.info("licence loaded, decoded modules: " + modules.keySet());
        return new LicenseContext(modules, TRIAL_DAYS_LEFT);
    }

    /**
     * A snapshot of the licence state: the decoded modules and the trial days left.
     */
    public static class LicenseContext {

        private final Map<String, ModuleBean> modules;

        private final int trialLeft;

        LicenseContext(Map<String, ModuleBean> modules, int trialLeft) {
            this.modules = Collections.unmodifiableMap(modules);
            this.trialLeft = trialLeft;
        }

        /**
         * Login is allowed while a licence is unexpired or trial days are left.
         */
        public boolean getCanLogin() {
            return maxLicenseAvailable() || trialLeft > 0;
        }

        /**
         * Whether the latest licence expiry is today or later.
         */
        public boolean maxLicenseAvailable() {
            return getMaxLicenseLeft() >= 0;
        }

        /**
         * The latest expiry (yyyyMMdd) of the decoded modules, 0 without licence.
         */
        public int getMaxLicenseDate() {
            int max = 0;
            for (ModuleBean moduleBean : modules.values()) {
                max = Math.max(max, moduleBean.getExpireDate());
            }
            return max;
        }

        /**
         * Days from today to the latest expiry, -1 without licence or when it has passed.
         */
        public int getMaxLicenseLeft() {
            return daysLeft(getMaxLicenseDate());
        }

        public int getTrialLeft() {
            return trialLeft;
        }

        /**
         * Modules never sold are always allowed; a sold module needs an unexpired decoded licence.
         */
        public boolean isModuleLicensed(String moduleCode) {
            if (moduleCode == null) {
                return false;
            }
            if (NOT_LICENSED_MODULES.contains(moduleCode.toLowerCase())) {
                return true;
            }
            return getModuleBean(moduleCode) != null;
        }

        /**
         * The decoded, unexpired licence of the module, or null.
         */
        public ModuleBean getModuleBean(String moduleCode) {
            if (moduleCode == null) {
                return null;
            }
            ModuleBean moduleBean = modules.get(moduleCode.toLowerCase());
            if (moduleBean == null || daysLeft(moduleBean.getExpireDate()) < 0) {
                return null;
            }
            return moduleBean;
        }

        private static int daysLeft(int yyyyMMdd) {
            if (yyyyMMdd <= 0) {
                return -1;
            }
            LocalDate expire = LocalDate.parse(String.valueOf(yyyyMMdd), DateTimeFormatter.BASIC_ISO_DATE);
            long days = ChronoUnit.DAYS.between(LocalDate.now(), expire);
            return days < 0 ? -1 : (int) days;
        }
    }
}
