package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthSystemDao;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @ClassName AuthSystemDao
 * @Description: 系统DAO实现
 */
@Repository
public class AuthSystemDao extends BaseDao<AuthSystem> implements IAuthSystemDao{

}
