/*
 * Stores and looks up OAuth2 authorization codes, with each code string generated by the injected
 * Oltu OAuthIssuer. retrieveAuthCode issues a fresh code for a client and user, and loadOauthCode
 * later finds it again by code together with the client's id.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthOauthCodeBiz;
import com.zk.auth.dao.IAuthOauthCodeDao;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.auth.entity.AuthOauthCode;
import com.zk.common.biz.generic.BaseBiz;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.oltu.oauth2.as.issuer.OAuthIssuer;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AuthOauthCodeBiz
 */
@Service
public class AuthOauthCodeBiz extends BaseBiz<AuthOauthCode, IAuthOauthCodeDao> implements IAuthOauthCodeBiz {

    @Autowired
    private OAuthIssuer oAuthIssuer;

    @Override
    public AuthOauthCode loadOauthCode(String code, AuthClientDetails clientDetails) {
        return dao.findUniqueByProperties(new String[] { "code", "clientId" },
                new String[] { code, clientDetails.getClientId() });
    }

    @Override
    public AuthOauthCode retrieveAuthCode(String clientId, String username) throws OAuthSystemException {
        // A code already held by this client and user is deleted first, so a new request replaces
        // the earlier code instead of adding a second one.
        AuthOauthCode oauthCode = dao.findUniqueByProperties(new String[] { "clientId", "username" },
                new String[] { clientId, username });
        if (oauthCode != null) {
            dao.delete(oauthCode);
        }
        oauthCode = new AuthOauthCode();
        oauthCode.setUsername(username);
        oauthCode.setClientId(clientId);
        oauthCode.setCode(oAuthIssuer.authorizationCode());
        oauthCode.setCreateTime(new Timestamp(new Date().getTime()));
        dao.merge(oauthCode);
        return oauthCode;
    }

}
