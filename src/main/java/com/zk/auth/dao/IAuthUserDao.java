/*
 * DAO contract for AuthUser that adds a username lookup to the inherited generic operations.
 */
package com.zk.auth.dao;

import com.zk.auth.entity.AuthUser;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @ClassName IAuthUserDao
 * @Description: 用户认证DAO
 */
public interface IAuthUserDao extends IBaseDao<AuthUser> {

    AuthUser getNoCaseSensitive(String username);
}
