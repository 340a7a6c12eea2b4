/*
 * Exchanges an authorization code for an access token. The dispatcher selects this handler through
 * support(). The base class runs getValidator() first, which checks the secret, the grant type and
 * the redirect uri, and makes sure the code loads for this client. handleAfterValidation then
 * repeats that code lookup to learn the user.
 */
package com.zk.auth.oauth2.token;

import com.zk.auth.entity.AuthAccessToken;
import com.zk.auth.entity.AuthOauthCode;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.auth.oauth2.WebUtils;
import com.zk.auth.oauth2.validator.AbstractClientDetailsValidator;
import com.zk.auth.oauth2.validator.AuthorizationCodeClientDetailsValidator;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * grant_type=authorization_code: a new access token for the user the code was issued to.
 */
public class AuthorizationCodeTokenHandler extends AbstractOAuthTokenHandler {

    @Override
    public boolean support(OAuthTokenxRequest tokenRequest) throws OAuthProblemException {
        // Case-insensitive, so "Authorization_Code" is routed here too; the validator then
        // compares the client's grant types case-sensitively with the lower-case name.
        return GrantType.AUTHORIZATION_CODE.toString().equalsIgnoreCase(tokenRequest.getGrantType());
    }

    @Override
    public void handleAfterValidation() throws OAuthProblemException, OAuthSystemException {
        AuthOauthCode oauthCode = authOauthCodeBiz.loadOauthCode(tokenRequest.getCode(), clientDetails());
        // The token is issued to the user named on the code, not to any username in the request.
        AuthAccessToken accessToken = authAccessTokenBiz.retrieveNewAccessToken(clientDetails(),
                oauthCode.getUsername());
        OAuthResponse tokenResponse = createTokenResponse(accessToken, false);

        WebUtils.writeOAuthJsonResponse(response, tokenResponse);
    }

    @Override
    protected AbstractClientDetailsValidator getValidator() {
        // A new validator for each request, bound to the request that handle() has just stored.
        return new AuthorizationCodeClientDetailsValidator(tokenRequest);
    }
}
