package com.zk.auth.oauth2;

import javax.servlet.http.HttpServletRequest;

import org.apache.oltu.oauth2.as.request.OAuthAuthzRequest;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.types.ResponseType;

/**
 * Authorize request read from the servlet request: response type, client id, redirect uri, scopes
 * and state. Oltu checks the response type and the required parameters on construction.
 */
public class OAuthAuthxRequest extends OAuthAuthzRequest {

    public OAuthAuthxRequest(HttpServletRequest request) throws OAuthSystemException, OAuthProblemException {
        super(request);
    }

    /**
     * @return whether the authorization code is asked for (response_type=code)
     */
    public boolean isCode() {
        return ResponseType.CODE.toString().equals(getResponseType());
    }

    /**
     * @return the servlet request this authorize request was read from
     */
    public HttpServletRequest getRequest() {
        return request;
    }
}
