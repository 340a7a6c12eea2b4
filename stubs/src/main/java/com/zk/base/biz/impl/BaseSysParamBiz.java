// Stands in for the platform's base module service of system parameters.
package com.zk.base.biz.impl;

import com.zk.base.biz.IBaseSysParamBiz;
import com.zk.base.dao.IBaseSysParamDao;
import com.zk.base.entity.BaseSysParam;
import com.zk.common.biz.generic.BaseBiz;

import org.springframework.stereotype.Service;

/**
 * BaseSysParamBiz: all operations come from BaseBiz; this class binds the entity to its DAO.
 */
@Service
public class BaseSysParamBiz extends BaseBiz<BaseSysParam, IBaseSysParamDao> implements IBaseSysParamBiz {
}
