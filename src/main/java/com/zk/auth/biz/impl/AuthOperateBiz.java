/*
 * Resolves operations by code, checking a fixed map of login and logout entries first, then a
 * cache, and only then the database. Both maps are static, so every instance of this service
 * shares them for the life of the class.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthOperateBiz;
import com.zk.auth.dao.IAuthOperateDao;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.common.biz.generic.BaseBiz;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * AuthOperateBiz
 */
@Service
public class AuthOperateBiz extends BaseBiz<AuthOperate, IAuthOperateDao> implements IAuthOperateBiz {
	private static Logger logger = Logger.getLogger(AuthOperateBiz.class);
	
	/**
	 * Synchronized because it is filled lazily from concurrent calls; this class only ever adds to
	 * it.
	 */
	private static Map<String, AuthOperate> operateMap = Collections.synchronizedMap(new TreeMap<String, AuthOperate>());

	@Override
	public AuthOperate getOperateByCode(String code) {
		if (otherOperateMap.containsKey(code)) {
			return otherOperateMap.get(code);
		}
		if (operateMap.containsKey(code)) {
			return operateMap.get(code);
		}
		AuthOperate operation = findUniqueByProperty("code", code);
		// A code with no database row is not cached, so each lookup for it queries the database
		// again.
		if (operation != null) {
			operateMap.put(code, operation);
		}
		return operation;
	}
	
	// 登录和登出操作，无需在数据库中查询
	private static Map<String, AuthOperate> otherOperateMap = new TreeMap<String, AuthOperate>();
	static {
		AuthResource userResource = new AuthResource();
		userResource.setCode("AuthUser");
		// Both entries share this one set, holding a single resource with code AuthUser.
		Set<AuthResource> authResourceSet = new HashSet<AuthResource>();
		authResourceSet.add(userResource);
		AuthOperate operate = new AuthOperate();
		operate.setCode("login");
		operate.setName("${base_login_entity}");
		operate.setAuthResourceSet(authResourceSet);
		otherOperateMap.put(operate.getCode(), operate);
		
		operate = new AuthOperate();
		operate.setCode("logout");
		operate.setName("${common_head_logout}");
		operate.setAuthResourceSet(authResourceSet);
		otherOperateMap.put(operate.getCode(), operate);
	}
	
	/**
	 * Returns the map itself rather than a copy, so entries put into it are seen by
	 * getOperateByCode.
	 */
	public static Map<String, AuthOperate> getOtherOperate() {
		return otherOperateMap;
	}
	

}
