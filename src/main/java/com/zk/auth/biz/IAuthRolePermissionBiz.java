/*
 * Service contract for role permissions: saving added and out-of-scope permission lists for a role
 * id, and merging a role's cascaded permissions given action ids and out-of-scope permission ids
 * as strings, each recorded against an operator bean.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.common.biz.generic.IBaseBiz;

import java.util.List;

public interface IAuthRolePermissionBiz extends IBaseBiz<AuthRolePermission> {
	void savePermissionsList(final Integer roleId, final List<AuthRolePermission> addList,
			final List<AuthRolePermission> outPermList,final AuthRoleBean operator);
	 void mergeRoleCascsdePermission(final AuthRole role,final String actionIds,
			final String outPermissionIds,  final AuthRoleBean operator);
}
