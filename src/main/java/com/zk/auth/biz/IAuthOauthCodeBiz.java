/*
 * Service contract for OAuth authorization codes: loading a code checked against client details,
 * and issuing a code for a client id and user name, which may throw OAuthSystemException.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthClientDetails;
import com.zk.auth.entity.AuthOauthCode;
import com.zk.common.biz.generic.IBaseBiz;

import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public interface IAuthOauthCodeBiz extends IBaseBiz<AuthOauthCode> {
	public AuthOauthCode loadOauthCode(final String code,final AuthClientDetails clientDetails);

	public AuthOauthCode retrieveAuthCode(final String clientId, final String userName) throws OAuthSystemException;

}
