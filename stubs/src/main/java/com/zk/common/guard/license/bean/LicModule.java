// Stands in for the platform's licence bean: one licensed module with its licence number.
package com.zk.common.guard.license.bean;

/**
 * A module of a licence: its module code (e.g. "park") and the encoded licence number that
 * LicCheckUtilFacade decodes.
 */
public class LicModule {

    private String code;

    private String licenseNumber;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }
}
