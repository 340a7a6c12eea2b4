package com.zk.auth.oauth2.token;

import com.zk.auth.oauth2.OAuthTokenxRequest;

import javax.servlet.http.HttpServletResponse;

import org.apache.oltu.oauth2.common.exception.OAuthProblemException;
import org.apache.oltu.oauth2.common.exception.OAuthSystemException;

public interface OAuthTokenHandler {

    /**
     * 是否支持此种认证
     *
     * @param tokenRequest
     * @return
     * @throws OAuthProblemException
     */
    boolean support(OAuthTokenxRequest tokenRequest) throws OAuthProblemException;

    /**
     * 参数校验 ， 认证异常
     *
     * @param tokenRequest
     * @param response
     * @throws OAuthProblemException
     * @throws OAuthSystemException
     */
    void handle(OAuthTokenxRequest tokenRequest, HttpServletResponse response) throws OAuthProblemException, OAuthSystemException;
}
