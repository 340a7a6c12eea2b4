/*
 * Finds one user by username by formatting the quote-escaped name into a named HQL template and
 * returning the first match, or null if there is none.
 */
package com.zk.auth.dao.impl;

import com.zk.auth.dao.IAuthUserDao;
import com.zk.auth.entity.AuthUser;
import com.zk.common.dao.generic.BaseDao;
import com.zk.common.util.SQLUtil;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * @ClassName AuthUserDao
 * @Description: 用户认证信息DAO实现
 */
@Repository
public class AuthUserDao extends BaseDao<AuthUser> implements IAuthUserDao {

    @Override
    public AuthUser getNoCaseSensitive(String userName) {
        // 单引号转义，防止HQL注入
        String safeName = userName == null ? null : userName.replace("'", "''");
        // A null name is formatted by String.format as the text "null".
        List userList = this.find(String.format(SQLUtil.getHQL("auth.authUserAction.getNoCaseSensitive"), safeName));
        // When several users match, only the first row returned is used.
        return userList.size() > 0 ? (AuthUser) userList.get(0) : null;
    }
}
