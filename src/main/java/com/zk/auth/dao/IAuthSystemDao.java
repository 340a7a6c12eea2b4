package com.zk.auth.dao;

import com.zk.auth.entity.AuthSystem;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthSystemDao
 * @Description: 认证系统操作
 */
public interface IAuthSystemDao  extends IBaseDao<AuthSystem> {
}
