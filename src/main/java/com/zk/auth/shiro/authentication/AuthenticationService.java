package com.zk.auth.shiro.authentication;

import com.zk.auth.shiro.ShiroUser;
import com.zk.auth.shiro.credential.AbstractCredential;

import org.apache.shiro.authz.SimpleAuthorizationInfo;

/**
 * 认证服务接口
 */
public interface AuthenticationService {

	/**
	 * 从存储器（如DB）中获取 Credential 对象
	 * 
	 * @param userName 用户名
	 * @return Credential 对象
	 * @see com.zk.auth.shiro.credential.AbstractCredential
	 */
	public AbstractCredential getCredentialObject(String userName);

	/**
	 * 获取本实现的登录类型标识
	 * 
	 * @return 本实现的登录类型标识
	 */
	public String getLoginType();
	
	/**
	 * 获取本实现对应的用户类型
	 * @return 本实现对应的用户类型
	 */
	public String getUserType();
	
	/**
	 * 获取用户
	 * @param userName 用户名
	 * @return 用户
	 */
	public Object getUser(String userName);
	
	/**
	 * 获取真实用户
	 * @param userName 用户名
	 * @return 真实用户
	 */
	public Object getRealUser(String userName);

	/**
	 * 添加权限
	 * 
	 * @param userName 用户名
	 * @param authInfo 用户SimpleAuthorizationInfo对象
	 */
	public void addPermissions(String userName, SimpleAuthorizationInfo authInfo);
	
	/**
	 * 用户详细url
	 * @param shiroUser Shiro真实用户
	 * @return 用户详细url
	 */
	public String getUserInfoLink(ShiroUser shiroUser);

}
