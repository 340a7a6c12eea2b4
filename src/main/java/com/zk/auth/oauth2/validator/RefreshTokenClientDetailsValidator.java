/*
 * Validates an OAuth refresh_token grant. After the inherited client-secret and grant-type checks,
 * the refresh token must match a stored access token issued to the same client id. Otherwise an
 * invalid_grant problem is thrown.
 */
package com.zk.auth.oauth2.validator;

import com.zk.auth.biz.IAuthAccessTokenBiz;
import com.zk.auth.biz.impl.AuthAccessTokenBiz;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.common.util.ApplicationContextUtil;

import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Checks a refresh_token grant: client secret, the client's grant types, and a refresh token issued
 * to this client (invalid_grant otherwise).
 */
public class RefreshTokenClientDetailsValidator extends AbstractClientDetailsValidator {

    /**
     * Kept so validateSelf can read the refresh token from the request.
     */
    private final OAuthTokenxRequest tokenRequest;

    public RefreshTokenClientDetailsValidator(OAuthTokenxRequest tokenRequest) {
        super(tokenRequest);
        this.tokenRequest = tokenRequest;
    }

    @Override
    protected void validateSelf() throws OAuthProblemException {
        validateClientSecret();
        validateGrantType(GrantType.REFRESH_TOKEN.toString());

        IAuthAccessTokenBiz authAccessTokenBiz = ApplicationContextUtil
                .getBean(AuthAccessTokenBiz.class);
        String refreshToken = tokenRequest.getRefreshToken();
        // The lookup is keyed by both the token and the client id of clientDetails, so a refresh
        // token issued to a different client counts as unknown and is refused.
        if (authAccessTokenBiz.loadAccessTokenByRefreshToken(refreshToken, clientDetails.getClientId()) == null) {
            throw OAuthProblemException.error(OAuthError.TokenResponse.INVALID_GRANT)
                    .description("Invalid refresh_token '" + refreshToken + "'");
        }
    }
}
