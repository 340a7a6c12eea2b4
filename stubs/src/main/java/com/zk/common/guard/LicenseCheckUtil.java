// Stands in for the platform's licence module lookup (licence information of one sold module).
package com.zk.common.guard;

import com.zk.common.guard.license.bean.ModuleBean;

/**
 * Looks up the decoded licence of a sold module in the current licence state.
 */
public class LicenseCheckUtil {

    /**
     * Sold modules asked for by code.
     */
    public enum LicenseModule {
        PARK("park");

        private final String code;

        LicenseModule(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * The module's decoded, unexpired licence, or null when it is not licensed.
     */
    public static ModuleBean getModuleInfo(LicenseModule module) {
        return LicenseUtil.getLicenseContext().getModuleBean(module.getCode());
    }
}
