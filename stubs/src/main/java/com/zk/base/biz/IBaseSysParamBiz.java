// Stands in for the platform's base module service of system parameters.
package com.zk.base.biz;

import com.zk.base.entity.BaseSysParam;
import com.zk.common.biz.generic.IBaseBiz;

/**
 * System parameters (name/value rows); callers use the generic operations (findUniqueBy, save).
 */
public interface IBaseSysParamBiz extends IBaseBiz<BaseSysParam> {
}
