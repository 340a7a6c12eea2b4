package com.zk.auth.oauth2;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.as.request.OAuthTokenRequest;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

/**
 * Token request read from the servlet request: grant type, client id and secret, code, username,
 * password, refresh token, scopes and redirect uri. Oltu checks it on construction with the validator
 * of its grant type (POST, form content type, required parameters, client credentials).
 */
public class OAuthTokenxRequest extends OAuthTokenRequest {

    public OAuthTokenxRequest(HttpServletRequest request) throws OAuthSystemException, OAuthProblemException {
        super(request);
    }
}
