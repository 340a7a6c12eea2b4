/*
 * Serves the OAuth2 endpoints. getToken wraps the request in OAuthTokenxRequest and hands it, with
 * the response, to OAuthTokenHandleDispatcher. authorize first signs the user in through Shiro
 * with the username and password request parameters, and only then passes code requests to
 * CodeAuthorizeHandler. Both methods turn an OAuthProblemException into an Oltu JSON error that
 * WebUtils.writeOAuthJsonResponse writes to the response, so their results go straight to the
 * response. authorizeCode instead returns the view name "authorizeCode".
 */
package com.zk.auth.web;

import com.zk.auth.oauth2.OAuthAuthxRequest;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.auth.oauth2.WebUtils;
import com.zk.auth.oauth2.authorize.CodeAuthorizeHandler;
import com.zk.auth.oauth2.token.OAuthTokenHandleDispatcher;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.common.web.BaseAction;

import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.shiro.SecurityUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class AuthAuthorizeAction extends BaseAction {
    /**
     * oauth2 accessToken地址
     *
     * @throws Exception
     */

    public void getToken() throws Exception {
        try {
            //构建OAuth请求，自定义父类
            OAuthTokenxRequest tokenRequest = new OAuthTokenxRequest(request);
            // The dispatcher writes the token response itself, and nothing more is added here on
            // success.
            OAuthTokenHandleDispatcher tokenHandleDispatcher = new OAuthTokenHandleDispatcher(tokenRequest, response);
            tokenHandleDispatcher.dispatch();
        } catch (OAuthProblemException e) {
            OAuthResponse oAuthResponse = OAuthASResponse
                    .errorResponse(HttpServletResponse.SC_BAD_REQUEST)
                    .location(e.getRedirectUri()).error(e)
                    .buildJSONMessage();
            WebUtils.writeOAuthJsonResponse(response, oAuthResponse);
        }

    }

    public void authorize() throws Exception {
        try {
            //构建OAuth请求，自定义父类
            OAuthAuthxRequest oauthRequest = new OAuthAuthxRequest(request);

            // The login runs before the response type is checked, so bad credentials get
            // invalid_grant even when response_type is also unsupported. The error has already
            // been written when this returns.
            if (invalidUsernamePassword()) {
                return;
            }

            // Only the authorization code flow is handled here. Any other response_type gets an
            // unsupported_response_type 400.
            if (oauthRequest.isCode()) {
                CodeAuthorizeHandler codeAuthorizeHandler = new CodeAuthorizeHandler(oauthRequest, response);
                codeAuthorizeHandler.handle();
            } else {
                unsupportResponseType(oauthRequest, response);
            }
        } catch (OAuthProblemException e) {
            // Unlike getToken, errors here are built with status 302, but they are still written
            // as a JSON body.
            final OAuthResponse oAuthResponse = OAuthASResponse
                    .errorResponse(HttpServletResponse.SC_MOVED_TEMPORARILY)
                    .location(e.getRedirectUri()).error(e)
                    .buildJSONMessage();
            WebUtils.writeOAuthJsonResponse(response, oAuthResponse);

        }
    }

    public String authorizeCode() {
        request.setAttribute("client_id", request.getAttribute("client_id"));
        request.setAttribute("response_type", request.getAttribute("response_type"));
        request.setAttribute("scope", request.getAttribute("scope"));
        request.setAttribute("redirect_uri", request.getAttribute("redirect_uri"));
        request.setAttribute("state", request.getAttribute("state"));
        return "authorizeCode";
    }

    /**
     * Echoes the requested type in the description, so "token" gives "Unsupport response_type
     * 'token'".
     */
    private void unsupportResponseType(OAuthAuthxRequest oauthRequest, HttpServletResponse response) throws OAuthSystemException {
        String responseType = oauthRequest.getResponseType();
        //其他响应类型
        OAuthResponse oAuthResponse = OAuthResponse
                .errorResponse(HttpServletResponse.SC_BAD_REQUEST)
                .setError("unsupported_response_type")
                .setErrorDescription("Unsupport response_type '" + responseType + "'").buildJSONMessage();
        WebUtils.writeOAuthJsonResponse(response, oAuthResponse);
    }

    /**
     * Returns true when login failed, after the invalid_grant response has been written, so
     * callers must stop without writing again. False means the Shiro subject is now logged in.
     */
    protected boolean invalidUsernamePassword() throws OAuthSystemException {
        // Handle login
        String username = request.getParameter("username");
        String password = request.getParameter("password");
        try {
            // Any exception from login counts as bad credentials, not only authentication
            // failures. Null parameters are passed into the token unchanged.
            SecurityUtils.getSubject().login(new UsernamePasswordLoginTypeToken(username, password, false, "NORMAL"));
        } catch (Exception e) {
            WebUtils.writeOAuthJsonResponse(response, invalidUsernamePasswordResponse());
            return true;
        }
        return false;
    }

    /**
     * Reuses the OAuth invalid_grant code with status 400 for a failed login.
     */
    protected OAuthResponse invalidUsernamePasswordResponse() throws OAuthSystemException {
        return OAuthResponse.errorResponse(HttpServletResponse.SC_BAD_REQUEST)
                .setError("invalid_grant")
                .setErrorDescription("Bad credentials")
                .buildJSONMessage();
    }
}
