package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthGroupDao;
import com.zk.auth.entity.AuthGroup;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @ClassName AuthGroupDao
 * @Description: 组别DAO
 */
@Repository
public class AuthGroupDao extends BaseDao<AuthGroup> implements IAuthGroupDao {


}
