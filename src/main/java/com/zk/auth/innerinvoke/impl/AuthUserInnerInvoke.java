/*
 * Default Spring component for the user hooks, marked with SameSuperClassAnnotation, overriding
 * all three base methods.
 */
package com.zk.auth.innerinvoke.impl;

import com.zk.auth.innerinvoke.AuthUserInnerInvokeAbstract;
import com.zk.auth.innerinvoke.bean.AuthUserBean;
import com.zk.common.aop.annotation.SameSuperClassAnnotation;

import org.springframework.stereotype.Component;

/**
 * AuthUserInnerInvoke实现(默认)
 */
@Component
@SameSuperClassAnnotation
public class AuthUserInnerInvoke extends AuthUserInnerInvokeAbstract {
    public AuthUserInnerInvoke() {
    }

    /**
     * Edit, delete and password update each have empty bodies here, so calling them changes
     * nothing, matching the inherited behaviour.
     */
    @Override
    public void edit(AuthUserBean userBean) {
    }

    @Override
    public void del(AuthUserBean userBean) {
    }

    @Override
    public void updatePwd(AuthUserBean userBean) {
    }
}
