package com.zk.auth.dao;

import com.zk.auth.entity.AuthRolePermission;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthRolePermissionDao
 * @Description: 认证权限
 */
public interface IAuthRolePermissionDao extends IBaseDao<AuthRolePermission> {

}
