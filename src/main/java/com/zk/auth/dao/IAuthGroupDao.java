package com.zk.auth.dao;

import com.zk.auth.entity.AuthGroup;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthGroupDao
 * @Description: 认证组别
 */
public interface IAuthGroupDao extends IBaseDao<AuthGroup> {

}
