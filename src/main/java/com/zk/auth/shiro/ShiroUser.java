package com.zk.auth.shiro;

import java.io.Serializable;

/**
 * The Shiro principal of a signed-in user. Its toString is the user name, which Shiro uses as the
 * principal's name.
 */
public class ShiroUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private String userName;
    private String realName;
    private String userType;
    /** Read directly by AuthRealm. */
    public String loginType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    @Override
    public String toString() {
        return userName;
    }
}
