package com.zk.auth.dao;

import com.zk.auth.entity.AuthAccessToken;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthAccessTokenDao
 * @Description: 访问令牌DAO
 */
public interface IAuthAccessTokenDao extends IBaseDao<AuthAccessToken> {

}
