/*
 * Spring service for roles whose deleteRoles removes the role rows by id and then calls
 * authRoleInnerInvoke.del with the same bean.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthRoleBiz;
import com.zk.auth.dao.IAuthRoleDao;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.auth.innerinvoke.impl.AuthRoleInnerInvoke;
import com.zk.common.biz.generic.BaseBiz;
import com.zk.common.exception.ZKBusinessException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * AuthRoleBiz
 */
@Service
public class AuthRoleBiz extends BaseBiz<AuthRole, IAuthRoleDao> implements IAuthRoleBiz {

	@Autowired
	private AuthRoleInnerInvoke authRoleInnerInvoke;

	@Override
	public void deleteRoles(AuthRoleBean bean) {
		// An exception from either step is rethrown as ZKBusinessException built from its message
		// alone, so the caller sees one exception type.
		try {
			deleteByIds(bean.getIds());
			authRoleInnerInvoke.del(bean);
		} catch (Exception e) {
			throw new ZKBusinessException(e.getMessage());
		}

	}

}
