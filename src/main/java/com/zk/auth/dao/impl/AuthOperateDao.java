package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthOperateDao;
import com.zk.auth.entity.AuthOperate;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * @Description: 认证操作DAO实现
 */
@Repository
public class AuthOperateDao extends BaseDao<AuthOperate> implements IAuthOperateDao {


}
