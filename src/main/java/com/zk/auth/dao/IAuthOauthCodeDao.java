package com.zk.auth.dao;

import com.zk.auth.entity.AuthOauthCode;
import com.zk.common.dao.generic.IBaseDao;

/**
 * @Description: OAuth授权码DAO
 */
public interface IAuthOauthCodeDao extends IBaseDao<AuthOauthCode> {

}
