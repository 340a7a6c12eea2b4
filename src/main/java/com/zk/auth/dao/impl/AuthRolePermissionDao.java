package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthRolePermissionDao;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @ClassName AuthRolePermissionDao
 * @Description: 权限DAO实现
 */
@Repository
public class AuthRolePermissionDao extends BaseDao<AuthRolePermission> implements IAuthRolePermissionDao {


}
