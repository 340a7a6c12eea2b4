package com.zk.auth.dao;

import com.zk.auth.entity.AuthOperate;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @Description: 认证操作DAO
 */
public interface IAuthOperateDao extends IBaseDao<AuthOperate> {

}
