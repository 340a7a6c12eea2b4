/*
 * Generic biz contract for groups, adding no methods.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthGroup;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthGroupBiz extends IBaseBiz<AuthGroup> {
}
