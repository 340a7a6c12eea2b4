// Stands in for the platform's base module DAO of system parameters.
package com.zk.base.dao.impl;

import com.zk.base.dao.IBaseSysParamDao;
import com.zk.base.entity.BaseSysParam;
import com.zk.common.dao.generic.BaseDao;

import org.springframework.stereotype.Repository;

/**
 * DAO of BaseSysParam rows; all operations come from BaseDao.
 */
@Repository
public class BaseSysParamDao extends BaseDao<BaseSysParam> implements IBaseSysParamDao {
}
