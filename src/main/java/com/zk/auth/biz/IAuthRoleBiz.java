/*
 * Biz contract for roles, adding deletion driven by an operator role bean.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthRole;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthRoleBiz extends IBaseBiz<AuthRole> {
	void deleteRoles(final AuthRoleBean operator);
}
