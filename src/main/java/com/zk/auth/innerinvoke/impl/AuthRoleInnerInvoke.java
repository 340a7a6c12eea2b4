/*
 * Default Spring component for the role hooks, marked with SameSuperClassAnnotation; both of its
 * overrides are empty.
 */
package com.zk.auth.innerinvoke.impl;

import com.zk.auth.innerinvoke.AuthRoleInnerInvokeAbstract;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.common.aop.annotation.SameSuperClassAnnotation;

import org.springframework.stereotype.Component;

/**
 * AuthRoleInnerInvoke实现(默认)
 */
@Component
@SameSuperClassAnnotation
public class AuthRoleInnerInvoke extends AuthRoleInnerInvokeAbstract {
    public AuthRoleInnerInvoke() {
    }

    /**
     * Both overrides return at once and leave the bean untouched, the same as the base class.
     */
    @Override
    public void edit(AuthRoleBean roleBean) {
    }

    @Override
    public void del(AuthRoleBean roleBean) {
    }
}
