// Stands in for the platform's base module DAO of sent mails.
package com.zk.base.dao;

import com.zk.base.entity.BaseMail;
import com.zk.common.dao.generic.IBaseDao;

/**
 * DAO of BaseMail rows.
 */
public interface IBaseMailDao extends IBaseDao<BaseMail> {
}
