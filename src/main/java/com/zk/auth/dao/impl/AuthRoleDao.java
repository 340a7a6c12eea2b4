package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthRoleDao;
import com.zk.auth.entity.AuthRole;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @ClassName AuthRoleDao
 * @Description:  角色DAO
 */
@Repository
public class AuthRoleDao extends BaseDao<AuthRole> implements IAuthRoleDao {


}
