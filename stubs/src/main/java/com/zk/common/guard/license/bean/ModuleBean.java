// Stands in for the platform's licence bean: what a decoded licence or serial number says about one module.
package com.zk.common.guard.license.bean;

/**
 * The content of a decoded licence number: module number (e.g. 12 ele, 21 park), major mode,
 * CRC16 of the company name, language pack(s) and the expiry date (yyyyMMdd). Only
 * LicCheckUtilFacade produces these, and it decodes nothing here.
 */
public class ModuleBean {

    private int module;

    private int major;

    private int companyNameCrc16;

    private String languagePack;

    private int expireDate;

    public int getModule() {
        return module;
    }

    public void setModule(int module) {
        this.module = module;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getCompanyNameCrc16() {
        return companyNameCrc16;
    }

    public void setCompanyNameCrc16(int companyNameCrc16) {
        this.companyNameCrc16 = companyNameCrc16;
    }

    public String getLanguagePack() {
        return languagePack;
    }

    public void setLanguagePack(String languagePack) {
        this.languagePack = languagePack;
    }

    public int getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(int expireDate) {
        this.expireDate = expireDate;
    }
}
