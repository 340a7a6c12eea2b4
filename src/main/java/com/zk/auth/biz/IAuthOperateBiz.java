/*
 * Biz contract for operations, adding lookup by code.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthOperate;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthOperateBiz extends IBaseBiz<AuthOperate> {
	AuthOperate getOperateByCode(String code);
}
