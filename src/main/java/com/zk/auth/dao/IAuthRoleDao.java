package com.zk.auth.dao;

import com.zk.auth.entity.AuthRole;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthRoleDao
 * @Description: 认证角色
 */
public interface IAuthRoleDao extends IBaseDao<AuthRole> {

}
