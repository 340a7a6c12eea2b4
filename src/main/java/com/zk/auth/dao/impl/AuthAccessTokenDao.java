package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthAccessTokenDao;
import com.zk.auth.entity.AuthAccessToken;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @Description: 访问令牌DAO实现
 */
@Repository
public class AuthAccessTokenDao extends BaseDao<AuthAccessToken> implements IAuthAccessTokenDao {


}
