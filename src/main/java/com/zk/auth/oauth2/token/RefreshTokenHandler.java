/*
 * Handles the refresh_token grant. support() picks this handler by grant type, and getValidator()
 * gives the base class a refresh-token validator bound to the inherited tokenRequest.
 * handleAfterValidation() exchanges the refresh token for a new access token through the token biz
 * and writes it back as JSON on the inherited response.
 */
package com.zk.auth.oauth2.token;

import com.zk.auth.entity.AuthAccessToken;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.auth.oauth2.WebUtils;
import com.zk.auth.oauth2.validator.AbstractClientDetailsValidator;
import com.zk.auth.oauth2.validator.RefreshTokenClientDetailsValidator;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.common.message.types.GrantType;

public class RefreshTokenHandler extends AbstractOAuthTokenHandler {

    @Override
    public boolean support(OAuthTokenxRequest tokenRequest) throws OAuthProblemException {
        //获取grantType参数
        String grantType = tokenRequest.getGrantType();
        // Comparison ignores case, so "Refresh_Token" matches; a null grant type returns false.
        return GrantType.REFRESH_TOKEN.toString().equalsIgnoreCase(grantType);
    }

    @Override
    public void handleAfterValidation() throws OAuthProblemException, OAuthSystemException {

        String refreshToken = tokenRequest.getRefreshToken();
        AuthAccessToken accessToken = authAccessTokenBiz.changeAccessTokenByRefreshToken(refreshToken, tokenRequest.getClientId());
        // false selects the JSON form of the token response rather than the query-string form.
        OAuthResponse tokenResponse = createTokenResponse(accessToken, false);

        WebUtils.writeOAuthJsonResponse(response, tokenResponse);
    }

    @Override
    protected AbstractClientDetailsValidator getValidator() {
        // A new validator is built on each call, so it always sees the current tokenRequest.
        return new RefreshTokenClientDetailsValidator(tokenRequest);
    }
}
