/*
 * Base login hook whose login method does nothing unless a subclass overrides it.
 */
package com.zk.auth.innerinvoke;

/**
 * 登录各种操作调用(参数不封装)
 */
public abstract class AuthLoginInnerInvokeAbstract {
    public AuthLoginInnerInvokeAbstract() {
    }

    /**
     * 登录
     */
    public void login(String username, String password) {
    }
}
