/*
 * Base role hooks for edit and delete, each taking an AuthRoleBean; both are concrete no-ops, so a
 * subclass overrides only what it needs.
 */
package com.zk.auth.innerinvoke;

import com.zk.auth.innerinvoke.bean.AuthRoleBean;

/**
 * 角色各种操作调用(参数封装为AuthRoleBean)
 */
public abstract class AuthRoleInnerInvokeAbstract {
    public AuthRoleInnerInvokeAbstract() {
    }

    /**
     * 角色add/update
     */
    public void edit(AuthRoleBean roleBean) {
    }

    /**
     * 角色del
     */
    public void del(AuthRoleBean roleBean) {
    }
}
