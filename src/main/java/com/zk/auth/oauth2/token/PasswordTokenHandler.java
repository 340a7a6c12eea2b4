/*
 * Handles the resource owner password grant. The dispatcher routes grant_type=password here, the
 * base class checks the request with PasswordClientDetailsValidator, and the token biz then
 * supplies a token for the client, the requested scopes and the username.
 */
package com.zk.auth.oauth2.token;

import com.zk.auth.entity.AuthAccessToken;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.auth.oauth2.WebUtils;
import com.zk.auth.oauth2.validator.AbstractClientDetailsValidator;
import com.zk.auth.oauth2.validator.PasswordClientDetailsValidator;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * grant_type=password: the access token of the user for the requested scopes, reused while valid.
 */
public class PasswordTokenHandler extends AbstractOAuthTokenHandler {

    @Override
    public boolean support(OAuthTokenxRequest tokenRequest) throws OAuthProblemException {
        // Case-insensitive, like the support() of the other token handlers.
        return GrantType.PASSWORD.toString().equalsIgnoreCase(tokenRequest.getGrantType());
    }

    @Override
    public void handleAfterValidation() throws OAuthProblemException, OAuthSystemException {
        // Scopes and username come straight from the request; the password is not read here, and
        // this method runs only after getValidator() has passed.
        AuthAccessToken accessToken = authAccessTokenBiz.retrievePasswordAccessToken(clientDetails(),
                tokenRequest.getScopes(), tokenRequest.getUsername());
        OAuthResponse tokenResponse = createTokenResponse(accessToken, false);

        WebUtils.writeOAuthJsonResponse(response, tokenResponse);
    }

    @Override
    protected AbstractClientDetailsValidator getValidator() {
        // A new validator for each call, built on the request stored by handle().
        return new PasswordClientDetailsValidator(tokenRequest);
    }
}
