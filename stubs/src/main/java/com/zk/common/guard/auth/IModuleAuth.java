// Stands in for the platform's licence guard hook through which a business module reports its use of licensed points.
package com.zk.common.guard.auth;

import com.zk.common.guard.license.bean.ModuleBean;

/**
 * Implemented by a business module (a Spring bean) whose use is limited by its licence.
 * LicenseUtil.checkLicenseOverLimit asks each one whether it uses more than its decoded licence
 * allows. No class of this module implements it.
 */
public interface IModuleAuth {

    /**
     * The module code as in the lic file and the permissions, e.g. "acc".
     */
    String getModuleCode();

    /**
     * Whether the module's current use exceeds what the decoded licence module allows.
     */
    boolean isOverLimit(ModuleBean licensedModule);
}
