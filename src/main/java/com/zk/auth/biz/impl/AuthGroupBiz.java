/*
 * Spring service for AuthGroup entities bound to IAuthGroupDao; it declares no methods of its own,
 * so all behaviour comes from BaseBiz.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthGroupBiz;
import com.zk.auth.dao.IAuthGroupDao;
import com.zk.auth.entity.AuthGroup;
import com.zk.common.biz.generic.BaseBiz;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * AuthGroupBiz
 */
@Service
public class AuthGroupBiz extends BaseBiz<AuthGroup, IAuthGroupDao> implements IAuthGroupBiz {
    private static Logger logger = Logger.getLogger(AuthGroupBiz.class);
}
