/*
 * Service contract for biometric templates, including storing fingerprint data for a user before
 * and after change.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthBioTemplate;
import com.zk.auth.entity.AuthUser;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthBioTemplateBiz extends IBaseBiz<AuthBioTemplate> {

	public void saveFPDataToDB(String fingerId, String fpData, AuthUser oldAuthUser, AuthUser user);
}
