/*
 * Spring service for registered OAuth2 clients; beyond inherited BaseBiz operations it only
 * fetches one client record by its clientId property through IAuthClientDetailsDao.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthClientDetailsBiz;
import com.zk.auth.dao.IAuthClientDetailsDao;
import com.zk.auth.entity.AuthClientDetails;
import com.zk.common.biz.generic.BaseBiz;

import org.springframework.stereotype.Service;

/**
 * AuthClientDetailsBiz
 */
@Service
public class AuthClientDetailsBiz extends BaseBiz<AuthClientDetails, IAuthClientDetailsDao>
        implements IAuthClientDetailsBiz {

    @Override
    public AuthClientDetails loadClientDetails(String clientId) {
        return dao.findUniqueBy("clientId", clientId);
    }

}
