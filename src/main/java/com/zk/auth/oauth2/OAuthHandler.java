/*
 * Base class for OAuth handlers: a subclass supplies clientId(), and the base loads that client's
 * details and turns an AuthAccessToken into an Oltu token response. The three business beans are
 * fetched when an instance is constructed. The client details are cached in the instance after the
 * first successful load.
 */
package com.zk.auth.oauth2;

import com.zk.auth.biz.IAuthAccessTokenBiz;
import com.zk.auth.biz.IAuthClientDetailsBiz;
import com.zk.auth.biz.IAuthOauthCodeBiz;
import com.zk.auth.biz.impl.AuthAccessTokenBiz;
import com.zk.auth.biz.impl.AuthClientDetailsBiz;
import com.zk.auth.biz.impl.AuthOauthCodeBiz;
import com.zk.auth.entity.AuthAccessToken;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.util.ApplicationContextUtil;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;

public abstract class OAuthHandler {

    protected IAuthAccessTokenBiz authAccessTokenBiz = ApplicationContextUtil
            .getBean(AuthAccessTokenBiz.class);
    protected IAuthClientDetailsBiz authClientDetailsBiz = ApplicationContextUtil
            .getBean(AuthClientDetailsBiz.class);
    protected IAuthOauthCodeBiz authOauthCodeBiz = ApplicationContextUtil
            .getBean(AuthOauthCodeBiz.class);

    private AuthClientDetails clientDetails;

    /**
     * clientId() is read only on the first successful load, so later client-id changes within the
     * same instance are not seen. A null result is not cached and is looked up again on the next
     * call.
     */
    protected AuthClientDetails clientDetails() {
        if (clientDetails == null) {
            String clientId = clientId();
            clientDetails = authClientDetailsBiz.loadClientDetails(clientId);
        }

        return clientDetails;
    }

    protected OAuthResponse createTokenResponse(AuthAccessToken accessToken, boolean queryOrJson) throws
            OAuthSystemException {
        // The client details must exist for clientId(), because the redirect URI is read from them
        // unconditionally.
        AuthClientDetails clientDetails = clientDetails();
        OAuthASResponse.OAuthTokenResponseBuilder builder =
                OAuthASResponse
                        .tokenResponse(HttpServletResponse.SC_OK)
                        .location(clientDetails.getRedirectUri())
                        .setAccessToken(accessToken.getTokenId())
                        .setExpiresIn(String.valueOf(accessToken.getTokenExpiredSeconds()))
                        .setTokenType(accessToken.getTokenType());

        String refreshToken = accessToken.getRefreshToken();
        // The refresh token is added only when it is neither null nor empty.
        if (StringUtils.isNotEmpty(refreshToken)) {
            builder.setRefreshToken(refreshToken);
        }

        // true builds a query-string message suited to a redirect, false builds a JSON body.
        return queryOrJson ? builder.buildQueryMessage() : builder.buildJSONMessage();
    }

    protected abstract String clientId();

}
