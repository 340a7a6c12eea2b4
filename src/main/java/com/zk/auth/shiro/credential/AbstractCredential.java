package com.zk.auth.shiro.credential;

/**
 * The stored credential of a user, as an AuthenticationService hands it to the realm; the
 * subclass tells how the password is kept (Md5Credential: MD5 hex, SampleCredential: plain).
 */
public abstract class AbstractCredential {
    private Integer id;
    private String userName;
    private String realName;
    private String password;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
