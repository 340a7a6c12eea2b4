package com.zk.auth.dao;

import com.zk.auth.entity.AuthUserDashboard;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @Description: 工作面板
 */
public interface IAuthUserDashboardDao extends IBaseDao<AuthUserDashboard> {

}
