/*
 * Answers an authorize request for a code in two phases. First, every reason to refuse (unknown
 * client, grant not allowed, wrong redirect uri, nobody signed in) is raised as an
 * OAuthProblemException and turned into a JSON error. Only after that does it fetch a code from
 * the code biz and redirect the browser. The clientId() override supplies the request's client id
 * to OAuthHandler.
 */
package com.zk.auth.oauth2.authorize;

import com.zk.auth.entity.AuthOauthCode;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.oauth2.OAuthAuthxRequest;
import com.zk.auth.oauth2.OAuthHandler;
import com.zk.auth.oauth2.WebUtils;
import com.zk.auth.oauth2.validator.CodeClientDetailsValidator;
import com.zk.auth.util.AuthPermUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;

/**
 * response_type=code: checks the client, issues a code for the signed-in user and redirects to the
 * client's redirect uri with code and state. A failed check is answered with the OAuth JSON error.
 */
public class CodeAuthorizeHandler extends OAuthHandler {

    private static final Logger logger = Logger.getLogger(CodeAuthorizeHandler.class);

    private final OAuthAuthxRequest oauthRequest;

    private final HttpServletResponse response;

    public CodeAuthorizeHandler(OAuthAuthxRequest oauthRequest, HttpServletResponse response) {
        this.oauthRequest = oauthRequest;
        this.response = response;
    }

    public void handle() throws OAuthSystemException, IOException {
        AuthUser user;
        try {
            // Runs before the user lookup, so a bad client or redirect uri is reported even when
            // nobody is signed in.
            new CodeClientDetailsValidator(oauthRequest).validate();
            user = AuthPermUtil.getCurrentUser();
            // Raised inside the same try so a missing user takes the same JSON error path as a
            // failed client check.
            if (user == null) {
                throw OAuthProblemException.error(OAuthError.CodeResponse.ACCESS_DENIED)
                        .description("No signed-in user");
            }
        } catch (OAuthProblemException e) {
            logger.debug("authorize request refused: " + e.getMessage());
            // Uses the status carried by the exception and echoes the request's state back in the
            // error.
            OAuthResponse errorResponse = OAuthASResponse.errorResponse(e.getResponseStatus()).error(e)
                    .setState(oauthRequest.getState()).buildJSONMessage();
            WebUtils.writeOAuthJsonResponse(response, errorResponse);
            // Returns so no code is issued once an error has been written.
            return;
        }

        // user is non-null here, because the null case threw above.
        AuthOauthCode oauthCode = authOauthCodeBiz.retrieveAuthCode(clientId(), user.getUsername());
        // Redirects with 302 to the client's registered redirect uri, not the request's; the
        // validator accepts a request uri only if it is empty or equal to it. Code and state go
        // into the query string.
        OAuthResponse oAuthResponse = OAuthASResponse
                .authorizationResponse(oauthRequest.getRequest(), HttpServletResponse.SC_FOUND)
                .location(clientDetails().getRedirectUri())
                .setCode(oauthCode.getCode())
                .setParam("state", oauthRequest.getState())
                .buildQueryMessage();
        response.sendRedirect(oAuthResponse.getLocationUri());
    }

    @Override
    protected String clientId() {
        return oauthRequest.getClientId();
    }
}
