package com.zk.auth.innerinvoke.bean;

import com.zk.auth.entity.AuthUser;

/**
 * A user change handed to the AuthUserInnerInvoke extensions: the user, the kind of change
 * ("add"/"edit"), the former user name, the plain password, the stored password after a password
 * change and the names of deleted users (comma separated).
 */
public class AuthUserBean {
    private AuthUser authUser;
    private String operation;
    private String oldUserName;
    private String noEncryPwd;
    private String oldPassword;
    private String usernames;

    public AuthUserBean(AuthUser authUser) {
        this.authUser = authUser;
    }

    public AuthUser getAuthUser() {
        return authUser;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOldUserName() {
        return oldUserName;
    }

    public void setOldUserName(String oldUserName) {
        this.oldUserName = oldUserName;
    }

    public String getNoEncryPwd() {
        return noEncryPwd;
    }

    public void setNoEncryPwd(String noEncryPwd) {
        this.noEncryPwd = noEncryPwd;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getUsernames() {
        return usernames;
    }

    public void setUsernames(String usernames) {
        this.usernames = usernames;
    }
}
