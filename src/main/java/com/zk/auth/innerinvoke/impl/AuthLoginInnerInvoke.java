/*
 * Default Spring component for the login hook, marked with SameSuperClassAnnotation; its override
 * keeps the base class's no-op behaviour.
 */
package com.zk.auth.innerinvoke.impl;

import com.zk.auth.innerinvoke.AuthLoginInnerInvokeAbstract;
import com.zk.common.aop.annotation.SameSuperClassAnnotation;

import org.springframework.stereotype.Component;

/**
 * AuthLoginInnerInvoke实现(默认)
 */
@Component
@SameSuperClassAnnotation
public class AuthLoginInnerInvoke extends AuthLoginInnerInvokeAbstract {
    public AuthLoginInnerInvoke() {
    }

    /**
     * Empty body, so calling it has no effect for any username or password.
     */
    @Override
    public void login(String username, String password) {
    }
}
