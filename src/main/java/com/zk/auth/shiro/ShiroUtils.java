package com.zk.auth.shiro;

import com.zk.auth.web.AuthRealm;

import java.util.List;

import org.apache.shiro.SecurityUtils;

/**
 * Shiro工具包
 */
public class ShiroUtils {
	
    /**
     * 获取Shiro的用户对象
     * @return ShiroUser
     */
    public static ShiroUser getShiroUser(){
        return (ShiroUser)SecurityUtils.getSubject().getPrincipal();
    }
    /**
     * 获取当前用户登录类型
     * @return 当前用户登录类型
     * @see com.zk.auth.shiro.authentication.AuthenticationService#getLoginType()
     */
    public static String getLoginType() {
		return getShiroUser().getLoginType();
	}
    /**
     * 获取当前登录类型对应的用户类型
     * @return 当前登录类型对应的用户类型
     * @see com.zk.auth.shiro.authentication.AuthenticationService#getUserType() 
     */
    public static String getUserType() {
    	return getShiroUser().getUserType();
    }
    
    /**
     * 获取当前会话用户（当前操作用户）
     * @return 当前会话用户（当前操作用户）
     */
    public static Object getSessionUser() {
    	return SecurityUtils.getSubject().getSession().getAttribute("user");
    }
    
    /**
     * 获取当前会话真实用户（最原始的登录用户）
     * @return 当前会话真实用户（最原始的登录用户）
     */
    public static Object getSessionRealUser() {
    	return SecurityUtils.getSubject().getSession().getAttribute("realUser");
    }

    /**
     * 获取当前系统支持的登录类型
     * @return 当前系统支持的登录类型
     */
	public static List<String> getLoginTypes() {
		return AuthRealm.loginTypes;
	}
	
	/**
	 * 当前系统是否支持某登录类型
	 * @param loginType 登录类型
	 * @return 当前系统是否支持某登录类型
	 */
	public static boolean supportLoginType(String loginType) {
		if (getLoginTypes().contains(loginType))
			return true;
		return false;
	}

	/**
	 * 是否某登录类型登录
	 * @param loginType 登录类型
	 * @return 是否某登录类型登录
	 */
	public static boolean isLoginByType(String loginType) {
		if (getLoginType().equals(loginType))
			return true;
		return false;
	}
}
