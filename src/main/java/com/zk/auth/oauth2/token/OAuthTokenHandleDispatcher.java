/*
 * Built once per token request. The constructor registers one handler for each supported grant
 * type, and dispatch() asks them in turn; the first handler that accepts the request handles it.
 * Each handler keeps the request and response in fields once handle() runs, so creating the
 * handlers per dispatcher keeps that state from crossing between requests.
 */
package com.zk.auth.oauth2.token;

import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.auth.oauth2.WebUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;

/**
 * Hands a token request to the handler of its grant type (authorization_code, password,
 * refresh_token); any other grant type is answered with unsupported_grant_type.
 */
public class OAuthTokenHandleDispatcher {

    private final List<OAuthTokenHandler> handlers = new ArrayList<OAuthTokenHandler>();

    private final OAuthTokenxRequest tokenRequest;

    private final HttpServletResponse response;

    public OAuthTokenHandleDispatcher(OAuthTokenxRequest tokenRequest, HttpServletResponse response) {
        this.tokenRequest = tokenRequest;
        this.response = response;
        // Order matters only if two handlers accepted the same grant type; these three match
        // different names.
        handlers.add(new AuthorizationCodeTokenHandler());
        handlers.add(new PasswordTokenHandler());
        handlers.add(new RefreshTokenHandler());
    }

    public void dispatch() throws OAuthProblemException, OAuthSystemException {
        for (OAuthTokenHandler handler : handlers) {
            // Each support() compares grant_type without regard to case.
            if (handler.support(tokenRequest)) {
                handler.handle(tokenRequest, response);
                // Stops at the first match so that one request gets exactly one response.
                return;
            }
        }
        // Reached only when no handler accepts the grant type. For example,
        // grant_type=client_credentials gets a 400 unsupported_grant_type error that names the
        // value received.
        OAuthResponse errorResponse = OAuthASResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST)
                .setError(OAuthError.TokenResponse.UNSUPPORTED_GRANT_TYPE)
                .setErrorDescription("Unsupported grant_type '" + tokenRequest.getGrantType() + "'")
                .buildJSONMessage();
        WebUtils.writeOAuthJsonResponse(response, errorResponse);
    }
}
