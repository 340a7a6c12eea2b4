package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthClientDetailsDao;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @Description: 认证客户端信息DAO实现
 */
@Repository
public class AuthClientDetailsDao extends BaseDao<AuthClientDetails> implements IAuthClientDetailsDao {

}
