// Stands in for the platform's licence bean: a licence as exchanged with the licence server and kept in the lic file.
package com.zk.common.guard.license.bean;

import java.util.List;

/**
 * A licence: its id, the company, the modules and the errors a licence server reported. The lic
 * file (LicFileHelper) holds one of these as JSON, without errors.
 */
public class LicInfo {

    private String id;

    private LicCompany company;

    private List<LicModule> modules;

    private List<LicError> errors;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LicCompany getCompany() {
        return company;
    }

    public void setCompany(LicCompany company) {
        this.company = company;
    }

    public List<LicModule> getModules() {
        return modules;
    }

    public void setModules(List<LicModule> modules) {
        this.modules = modules;
    }

    public List<LicError> getErrors() {
        return errors;
    }

    public void setErrors(List<LicError> errors) {
        this.errors = errors;
    }
}
