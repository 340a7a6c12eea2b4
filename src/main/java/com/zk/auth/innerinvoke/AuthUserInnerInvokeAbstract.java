/*
 * Base user hooks for edit, delete and password update, each taking an AuthUserBean; all three
 * have empty bodies, so a subclass may override any of them.
 */
package com.zk.auth.innerinvoke;

import com.zk.auth.innerinvoke.bean.AuthUserBean;

/**
 * 用户各种操作调用(参数封装为AuthUserBean)
 */
public abstract class AuthUserInnerInvokeAbstract {
    public AuthUserInnerInvokeAbstract() {
    }

    /**
     * 用户add/update
     */
    public void edit(AuthUserBean userBean) {
    }

    /**
     * 用户del
     */
    public void del(AuthUserBean userBean) {
    }

    /**
     * 用户updatePwd
     */
    public void updatePwd(AuthUserBean userBean) {
    }
}
