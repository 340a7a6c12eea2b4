/*
 * Validates an OAuth password grant. The inherited client-secret and grant-type checks run first.
 * The user is then looked up by name and MD5-hashed password through the user business bean. A
 * user that is not found or not active ends the request with an invalid_grant problem.
 */
package com.zk.auth.oauth2.validator;

import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.biz.impl.AuthUserBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.oauth2.OAuthTokenxRequest;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.MD5;

import org.apache.oltu.oauth2.common.error.OAuthError;
import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.message.types.GrantType;

/**
 * Checks a password grant: client secret, the client's grant types, and the user's name and password
 * of an active user (invalid_grant otherwise).
 */
public class PasswordClientDetailsValidator extends AbstractClientDetailsValidator {

    /**
     * Kept so validateSelf can read the user name and password from the token request.
     */
    private final OAuthTokenxRequest tokenRequest;

    public PasswordClientDetailsValidator(OAuthTokenxRequest tokenRequest) {
        super(tokenRequest);
        this.tokenRequest = tokenRequest;
    }

    @Override
    protected void validateSelf() throws OAuthProblemException {
        validateClientSecret();
        validateGrantType(GrantType.PASSWORD.toString());

        IAuthUserBiz authUserBiz = ApplicationContextUtil.getBean(AuthUserBiz.class);
        // The password is hashed with MD5.entype before the lookup, so the stored value is matched
        // against the hash, not the plain text.
        AuthUser authUser = authUserBiz.getByUsrAndPwd(tokenRequest.getUsername(),
                MD5.entype(tokenRequest.getPassword()));
        // Boolean.TRUE.equals treats a null isActive as inactive, so such a user is refused just
        // like an unknown one.
        if (authUser == null || !Boolean.TRUE.equals(authUser.getIsActive())) {
            throw OAuthProblemException.error(OAuthError.TokenResponse.INVALID_GRANT)
                    .description("Bad credentials");
        }
    }
}
