/*
 * Issues, looks up and rotates OAuth2 access tokens stored through IAuthAccessTokenDao, with token
 * strings generated by the injected Oltu OAuthIssuer. A token is found by client id plus an
 * authentication id that OAuth2Util builds from client id, username and scope.
 * retrievePasswordAccessToken reuses a live token for that key, while retrieveNewAccessToken
 * always replaces it; both create tokens through createAndSaveAccessToken, which uses the client's
 * grant types to decide whether to add a refresh token. changeAccessTokenByRefreshToken swaps a
 * token found by its refresh token for a freshly issued pair.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthAccessTokenBiz;
import com.zk.auth.dao.IAuthAccessTokenDao;
import com.zk.auth.entity.AuthAccessToken;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.auth.oauth2.OAuth2Util;
import com.zk.common.biz.generic.BaseBiz;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.oltu.oauth2.as.issuer.OAuthIssuer;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;
import org.apache.oltu.oauth2.common.utils.OAuthUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AuthAccessTokenBiz
 */
@Service
public class AuthAccessTokenBiz extends BaseBiz<AuthAccessToken, IAuthAccessTokenDao> implements IAuthAccessTokenBiz {

    /**
     * Generates the random strings for both access tokens and refresh tokens; every method here
     * that creates a token uses it.
     */
    @Autowired
    private OAuthIssuer oAuthIssuer;

    @Override
    public AuthAccessToken retrievePasswordAccessToken(AuthClientDetails clientDetails, Set<String> scopes,
                                                       String username) throws OAuthSystemException {
        String scope = OAuthUtils.encodeScopes(scopes);
        String clientId = clientDetails.getClientId();
        // Scope is part of the key, so the same user and client asking with different scopes get
        // separate tokens.
        String authenticationId = OAuth2Util.generate(clientId, username, scope);
        AuthAccessToken accessToken = dao.findUniqueByProperties(new String[] { "clientId", "authenticationId" },
                new String[] { clientId, authenticationId });
        boolean needCreate = false;
        // A stored token that has not expired is returned as is; an expired one is deleted before
        // a replacement is created, so only the replacement remains under this key.
        if (accessToken == null) {
            // 不存在Token
            needCreate = true;
        } else if (accessToken.tokenExpired()) {
            // 已经失效
            dao.delete(accessToken);
            needCreate = true;
        }
        if (needCreate) {
            accessToken = createAndSaveAccessToken(clientDetails, supportRefreshToken(clientDetails.getGrantTypes()),
                    username, authenticationId);
        }
        return accessToken;
    }

    @Override
    public AuthAccessToken loadAccessTokenByRefreshToken(String refreshToken, String clientId) {
        return dao.findUniqueByProperties(new String[] { "refreshToken", "clientId" },
                new String[] { refreshToken, clientId });
    }

    @Override
    public AuthAccessToken changeAccessTokenByRefreshToken(String refreshToken, String clientId)
            throws OAuthSystemException {
        AuthAccessToken oldToken = this.loadAccessTokenByRefreshToken(refreshToken, clientId);
        // Client, token type and username are copied from the old token, while the token id and
        // refresh token are newly issued.
        AuthAccessToken newAccessToken = new AuthAccessToken();
        newAccessToken.setClientId(oldToken.getClientId());
        newAccessToken.setTokenType(oldToken.getTokenType());
        String authenticationId = OAuth2Util.generate(clientId, oldToken.getUsername(), null);
        newAccessToken.setAuthenticationId(authenticationId);
        newAccessToken.setTokenId(oAuthIssuer.accessToken());
        newAccessToken.setRefreshToken(oAuthIssuer.refreshToken());
        newAccessToken.setUsername(oldToken.getUsername());
        // The old row is deleted before the new one is stored, so the refresh token just presented
        // cannot be exchanged again.
        dao.delete(oldToken);
        dao.merge(newAccessToken);
        return newAccessToken;
    }

    @Override
    public AuthAccessToken loadAccessTokenByTokenId(String tokenId) {
        return dao.findUniqueBy("tokenId", tokenId);
    }

    @Override
    public AuthAccessToken retrieveNewAccessToken(AuthClientDetails clientDetails, String username)
            throws OAuthSystemException {
        String clientId = clientDetails.getClientId();
        String authenticationId = OAuth2Util.generate(clientId, username, null);
        AuthAccessToken accessToken = dao.findUniqueByProperties(new String[] { "clientId", "authenticationId" },
                new String[] { clientId, authenticationId });
        // Unlike the password flow, any token already stored for this key is discarded even when
        // still valid, so each call yields a new token id.
        if (accessToken != null) {
            // 已存在Token，则删除
            dao.delete(accessToken);
        }
        accessToken = createAndSaveAccessToken(clientDetails, supportRefreshToken(clientDetails.getGrantTypes()),
                username, authenticationId);
        return accessToken;
    }

    /**
     * Builds and merges a token stamped with the current time; the refresh token field stays unset
     * when includeRefreshToken is false.
     */
    private AuthAccessToken createAndSaveAccessToken(AuthClientDetails clientDetails, boolean includeRefreshToken,
                                                     String username, String authenticationId) throws OAuthSystemException {
        AuthAccessToken accessToken = new AuthAccessToken();
        accessToken.setClientId(clientDetails.getClientId());
        accessToken.setTokenId(oAuthIssuer.accessToken());
        accessToken.setAuthenticationId(authenticationId);
        accessToken.setUsername(username);
        accessToken.setCreateTime(new Timestamp(new Date().getTime()));
        if (includeRefreshToken) {
            accessToken.setRefreshToken(oAuthIssuer.refreshToken());
        }
        dao.merge(accessToken);
        return accessToken;
    }

    /**
     * Substring test on the client's grant type text: a value such as "password,refresh_token"
     * gives true, while null or text without "refresh_token" gives false.
     */
    private boolean supportRefreshToken(String grantTypes) {
        return grantTypes != null && grantTypes.contains(GrantType.REFRESH_TOKEN.toString());
    }

    @Override
    public List loadAccessToken() {
        return dao.findBySQL("select client_secret from auth_client_details", null);
    }

}
