/*
 * Biz contract for resources, adding lookup by system and resource name.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthResource;
import com.zk.common.biz.generic.IBaseBiz;

import java.util.List;

public interface IAuthResourceBiz extends IBaseBiz<AuthResource>  {

	List<AuthResource> getResources(final String sysName,final String resName);

}
