/*
 * Generic biz contract for systems, adding no methods.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthSystem;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthSystemBiz extends IBaseBiz<AuthSystem> {
}
