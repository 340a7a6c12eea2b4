package com.zk.auth.oauth2.validator;

import com.zk.auth.oauth2.OAuthAuthxRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Checks an authorize request for a code: the client's grant types must hold authorization_code, and
 * a given redirect uri must be the one registered for the client.
 */
public class CodeClientDetailsValidator extends AbstractClientDetailsValidator {

    private final OAuthAuthxRequest authxRequest;

    public CodeClientDetailsValidator(OAuthAuthxRequest authxRequest) {
        super(authxRequest);
        this.authxRequest = authxRequest;
    }

    @Override
    protected void validateSelf() throws OAuthProblemException {
        validateGrantType(GrantType.AUTHORIZATION_CODE.toString());

        String registered = clientDetails.getRedirectUri();
        String redirectUri = authxRequest.getRedirectURI();
        if (StringUtils.isEmpty(registered) || (StringUtils.isNotEmpty(redirectUri) && !redirectUri.equals(registered))) {
            throw OAuthProblemException.error(OAuthError.CodeResponse.INVALID_REQUEST)
                    .description("Invalid redirect_uri '" + redirectUri + "'");
        }
    }
}
