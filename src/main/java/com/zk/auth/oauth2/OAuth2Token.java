/*
 * Shiro RememberMe token whose credentials are the tokenId or code sent by the client, while the
 * principal is always the fixed string "admin"; rememberMe starts false until setRememberMe
 * changes it.
 */
package com.zk.auth.oauth2;

import org.apache.shiro.authc.RememberMeAuthenticationToken;

/**
 * 
* 自定义Authentication对象，使得Subject除了携带用户的登录名外还可以携带tokenId/code/authenticationCode等一些客户端的认证信息
 */
public class OAuth2Token implements RememberMeAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private String tokenId; //客户端传过来的tokenId/code等参数

    private boolean rememberMe = false;

    public Object getPrincipal() {
        return "admin";
    }

    public Object getCredentials() {
        return tokenId;
    }

    public boolean isRememberMe() {
        return rememberMe;
    }

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public void setRememberMe(boolean rememberMe) {
        this.rememberMe = rememberMe;
    }
}
