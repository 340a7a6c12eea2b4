/*
 * Service contract for OAuth client details, looked up by client id.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthClientDetailsBiz extends IBaseBiz<AuthClientDetails> {

	public AuthClientDetails loadClientDetails(final String clientId);
}
