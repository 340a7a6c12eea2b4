package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthUserDashboardDao;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @Description: 工作面板
 */
@Repository
public class AuthUserDashboardDao extends BaseDao<AuthUserDashboard> implements IAuthUserDashboardDao {

}
