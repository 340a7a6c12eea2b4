package com.zk.auth.oauth2.token;

import com.zk.auth.oauth2.OAuthHandler;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.auth.oauth2.WebUtils;
import com.zk.auth.oauth2.validator.AbstractClientDetailsValidator;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.oltu.oauth2.as.response.OAuthASResponse;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;
import org.apache.oltu.oauth2.common.message.OAuthResponse;

/**
 * Token handler of one grant type: checks the request with the grant's validator, answers a failed
 * check with the OAuth JSON error, and otherwise issues the token in handleAfterValidation().
 */
public abstract class AbstractOAuthTokenHandler extends OAuthHandler implements OAuthTokenHandler {

    private static final Logger logger = Logger.getLogger(AbstractOAuthTokenHandler.class);

    protected OAuthTokenxRequest tokenRequest;

    protected HttpServletResponse response;

    @Override
    public void handle(OAuthTokenxRequest tokenRequest, HttpServletResponse response)
            throws OAuthProblemException, OAuthSystemException {
        this.tokenRequest = tokenRequest;
        this.response = response;
        try {
            getValidator().validate();
        } catch (OAuthProblemException e) {
            logger.debug("token request refused: " + e.getMessage());
            OAuthResponse errorResponse = OAuthASResponse.errorResponse(e.getResponseStatus()).error(e)
                    .buildJSONMessage();
            WebUtils.writeOAuthJsonResponse(response, errorResponse);
            return;
        }
        handleAfterValidation();
    }

    @Override
    protected String clientId() {
        return tokenRequest.getClientId();
    }

    /**
     * Issues the token and writes it; the request has passed the validator.
     */
    public abstract void handleAfterValidation() throws OAuthProblemException, OAuthSystemException;

    /**
     * @return the validator of this grant type for the current token request
     */
    protected abstract AbstractClientDetailsValidator getValidator();
}
