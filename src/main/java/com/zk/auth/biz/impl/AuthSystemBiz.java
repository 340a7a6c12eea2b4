/*
 * Spring service for AuthSystem records; all behaviour comes from BaseBiz with the IAuthSystemDao
 * type.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthSystemBiz;
import com.zk.auth.dao.IAuthSystemDao;
import com.zk.auth.entity.AuthSystem;
import com.zk.common.biz.generic.BaseBiz;

import org.springframework.stereotype.Service;

@Service
public class AuthSystemBiz extends BaseBiz<AuthSystem, IAuthSystemDao> implements IAuthSystemBiz {


}
