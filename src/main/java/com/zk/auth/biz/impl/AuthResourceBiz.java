/*
 * Spring service for AuthResource entities; getResources passes the system name and resource name
 * straight to IAuthResourceDao, so any filtering on them happens in the DAO.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthResourceBiz;
import com.zk.auth.dao.IAuthResourceDao;
import com.zk.auth.entity.AuthResource;
import com.zk.common.biz.generic.BaseBiz;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * AuthResourceBiz
 */
@Service
public class AuthResourceBiz extends BaseBiz<AuthResource, IAuthResourceDao> implements IAuthResourceBiz {
	private static Logger logger = Logger.getLogger(AuthResourceBiz.class);

	@Override
	public List<AuthResource> getResources(String sysName, String resName) {
		return dao.getResources(sysName, resName);
	}
}
