package com.zk.auth.oauth2.validator;

import com.zk.auth.biz.IAuthClientDetailsBiz;
import com.zk.auth.biz.impl.AuthClientDetailsBiz;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.util.ApplicationContextUtil;

import org.apache.oltu.oauth2.as.request.OAuthRequest;
import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;

/**
 * Checks an OAuth request against the stored client: an unknown client id gives invalid_client, then
 * the subclass checks what its grant or response type needs.
 */
public abstract class AbstractClientDetailsValidator {

    protected IAuthClientDetailsBiz authClientDetailsBiz = ApplicationContextUtil
            .getBean(AuthClientDetailsBiz.class);

    protected final OAuthRequest oauthRequest;

    protected AuthClientDetails clientDetails;

    protected AbstractClientDetailsValidator(OAuthRequest oauthRequest) {
        this.oauthRequest = oauthRequest;
    }

    public final void validate() throws OAuthProblemException {
        String clientId = oauthRequest.getClientId();
        clientDetails = authClientDetailsBiz.loadClientDetails(clientId);
        if (clientDetails == null) {
            throw OAuthProblemException.error(OAuthError.TokenResponse.INVALID_CLIENT)
                    .description("Invalid client_id '" + clientId + "'");
        }
        validateSelf();
    }

    /**
     * The checks of the grant or response type, run once the client is known.
     */
    protected abstract void validateSelf() throws OAuthProblemException;

    /**
     * The request's client secret must be the stored one (invalid_client).
     */
    protected void validateClientSecret() throws OAuthProblemException {
        String clientSecret = oauthRequest.getClientSecret();
        if (clientSecret == null || !clientSecret.equals(clientDetails.getClientSecret())) {
            throw OAuthProblemException.error(OAuthError.TokenResponse.INVALID_CLIENT)
                    .description("Invalid client_secret");
        }
    }

    /**
     * The grant type must be one of the client's comma separated grant types (unauthorized_client).
     */
    protected void validateGrantType(String grantType) throws OAuthProblemException {
        String grantTypes = clientDetails.getGrantTypes();
        if (grantTypes != null) {
            for (String clientGrantType : grantTypes.split(",")) {
                if (clientGrantType.trim().equals(grantType)) {
                    return;
                }
            }
        }
        throw OAuthProblemException.error(OAuthError.TokenResponse.UNAUTHORIZED_CLIENT)
                .description("The client may not use grant_type '" + grantType + "'");
    }
}
