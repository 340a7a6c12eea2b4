// Stands in for the platform's base module DAO of sent mails.
package com.zk.base.dao.impl;

import com.zk.base.dao.IBaseMailDao;
import com.zk.base.entity.BaseMail;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * DAO of BaseMail rows; all operations come from BaseDao.
 */
@Repository
public class BaseMailDao extends BaseDao<BaseMail> implements IBaseMailDao {
}
