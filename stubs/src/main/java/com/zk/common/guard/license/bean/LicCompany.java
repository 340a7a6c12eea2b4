// Stands in for the platform's licence bean: the licensed company as kept in the lic file.
package com.zk.common.guard.license.bean;

/**
 * The company a licence is issued to. validate is set once an activation was accepted.
 */
public class LicCompany {

    private String name;

    private String email;

    private boolean validate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }
}
