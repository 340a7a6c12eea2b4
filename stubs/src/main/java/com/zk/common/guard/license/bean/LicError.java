// Stands in for the platform's licence bean: an error reported by the licence server.
package com.zk.common.guard.license.bean;

/**
 * One error of a licence server answer: a code and its message.
 */
public class LicError {

    private String code;

    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
