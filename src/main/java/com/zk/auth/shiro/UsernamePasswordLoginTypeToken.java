package com.zk.auth.shiro;

import org.apache.shiro.authc.UsernamePasswordToken;

/**
 * A user name and password token that also names the login type (the AuthenticationService that
 * checks it) and whether the password is already an MD5 hash.
 */
public class UsernamePasswordLoginTypeToken extends UsernamePasswordToken {
    private static final long serialVersionUID = 1L;

    private String loginType;
    private boolean hashed;

    public UsernamePasswordLoginTypeToken(String username, String password, boolean rememberMe, String loginType) {
        super(username, password, rememberMe);
        this.loginType = loginType;
    }

    public String getLoginType() {
        return loginType;
    }

    public boolean isHashed() {
        return hashed;
    }

    public void setHashed(boolean hashed) {
        this.hashed = hashed;
    }
}
