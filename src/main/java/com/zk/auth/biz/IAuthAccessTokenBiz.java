/*
 * Service contract for OAuth access tokens built on the generic biz interface. It issues tokens
 * for a client and user, either with requested scopes or fresh, exchanges or looks up tokens by
 * refresh token and client id, and loads them by token id or as a list. Issuing methods can throw
 * the Oltu library's OAuthSystemException.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthAccessToken;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.biz.generic.IBaseBiz;

import java.util.List;
import java.util.Set;

import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public interface IAuthAccessTokenBiz extends IBaseBiz<AuthAccessToken> {
	public AuthAccessToken retrievePasswordAccessToken(final AuthClientDetails clientDetails,
			final Set<String> requestedScopes, final String userName) throws OAuthSystemException;

	/**
	 * Declared with the refresh token plus client id, so lookups are scoped to the requesting
	 * client.
	 */
	public AuthAccessToken changeAccessTokenByRefreshToken(final String refreshToken,
			final String clientId) throws OAuthSystemException;

	public AuthAccessToken loadAccessTokenByRefreshToken(String refreshToken, String clientId);

	public AuthAccessToken loadAccessTokenByTokenId(String accessToken);

	public List loadAccessToken();

	public AuthAccessToken retrieveNewAccessToken(final AuthClientDetails clientDetails, final String userName)
			throws OAuthSystemException;
}
