package com.zk.auth.dao;

import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @Description: 认证客户端信息DAO
 */
public interface IAuthClientDetailsDao extends IBaseDao<AuthClientDetails> {

}
