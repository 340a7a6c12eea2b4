package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthOauthCodeDao;
import com.zk.auth.entity.AuthOauthCode;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @Description: OAuth2授权码DAO实现
 */
@Repository
public class AuthOauthCodeDao extends BaseDao<AuthOauthCode> implements IAuthOauthCodeDao {

}
