// Stands in for the platform's base module DAO of system parameters.
package com.zk.base.dao;

import com.zk.base.entity.BaseSysParam;
import com.zk.common.dao.generic.IBaseDao;

/**
 * DAO of BaseSysParam rows.
 */
public interface IBaseSysParamDao extends IBaseDao<BaseSysParam> {
}
