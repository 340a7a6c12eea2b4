/*
 * Runs after the base class has loaded the client, so clientDetails is set. The cheap checks come
 * first: a wrong secret or a client without authorization_code fails as invalid_client or
 * unauthorized_client before the code store is queried. Unlike the authorize check, a redirect uri
 * is required here and must match the registered one exactly.
 */
package com.zk.auth.oauth2.validator;

import com.zk.auth.biz.IAuthOauthCodeBiz;
import com.zk.auth.biz.impl.AuthOauthCodeBiz;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.common.util.ApplicationContextUtil;

import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Checks an authorization_code grant: client secret, the client's grant types, the redirect uri
 * registered for the client, and a code issued to this client (invalid_grant otherwise).
 */
public class AuthorizationCodeClientDetailsValidator extends AbstractClientDetailsValidator {

    private final OAuthTokenxRequest tokenRequest;

    public AuthorizationCodeClientDetailsValidator(OAuthTokenxRequest tokenRequest) {
        super(tokenRequest);
        this.tokenRequest = tokenRequest;
    }

    @Override
    protected void validateSelf() throws OAuthProblemException {
        validateClientSecret();
        validateGrantType(GrantType.AUTHORIZATION_CODE.toString());

        String redirectUri = tokenRequest.getRedirectURI();
        // Exact, case-sensitive comparison: a missing redirect_uri, a trailing slash or different
        // casing all fail as invalid_grant.
        if (redirectUri == null || !redirectUri.equals(clientDetails.getRedirectUri())) {
            throw OAuthProblemException.error(OAuthError.TokenResponse.INVALID_GRANT)
                    .description("Invalid redirect_uri '" + redirectUri + "'");
        }

        // Fetched only once the earlier checks have passed.
        IAuthOauthCodeBiz authOauthCodeBiz = ApplicationContextUtil
                .getBean(AuthOauthCodeBiz.class);
        String code = tokenRequest.getCode();
        // A null lookup for this code and client gives invalid_grant; the token handler later
        // repeats the same lookup to read the username.
        if (authOauthCodeBiz.loadOauthCode(code, clientDetails) == null) {
            throw OAuthProblemException.error(OAuthError.TokenResponse.INVALID_GRANT)
                    .description("Invalid code '" + code + "'");
        }
    }
}
