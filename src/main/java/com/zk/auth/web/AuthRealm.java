/*
 * Shiro realm that authenticates and authorizes users through injected AuthenticationService
 * beans, each keyed by a login type. doGetAuthenticationInfo picks the service whose login type
 * matches the token, then builds a ShiroUser and the expected password. The MD5
 * HashedCredentialsMatcher set up at startup then compares that password with the submitted one.
 * Only after a match does assertCredentialsMatch store user data in the session. Authorization
 * looks up the same service by the principal's login type and lets it add permissions.
 */
package com.zk.auth.web;

import com.google.common.collect.Lists;
import com.zk.auth.shiro.ShiroUser;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.auth.shiro.authentication.AuthenticationService;
import com.zk.auth.shiro.credential.AbstractCredential;
import com.zk.auth.shiro.credential.Md5Credential;
import com.zk.auth.shiro.credential.SampleCredential;
import com.zk.common.guard.annotation.InmutableClassSign;
import com.zk.common.util.MD5;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.HashedCredentialsMatcher;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * ZK认证Realm.
 * 
 * 支持多种登陆用户类型
 * 
 * 认证服务(AuthenticationService)接口，各个登陆类型去实现
 * 
 */
@InmutableClassSign
public class AuthRealm extends AuthorizingRealm {

	/**
	 * Algorithm name and iteration count passed to the HashedCredentialsMatcher in
	 * initCredentialsMatcher.
	 */
	public static final String HASH_ALGORITHM = "MD5";
	public static final int HASH_INTERATIONS = 1;  

	private static Logger logger = Logger.getLogger(AuthRealm.class);
	
	@Autowired(required=true)
	private AuthenticationService[] authenticationServices;
	
	/**
	 * Static, so it is shared by every AuthRealm instance; initLoginTypes appends the login type
	 * of each injected service.
	 */
	public static List<String> loginTypes = Lists.newArrayList();
	
	@PostConstruct
	public void initLoginTypes(){
		for(AuthenticationService authenticationService:authenticationServices){
			loginTypes.add(authenticationService.getLoginType());
			logger.info("add login type :"+authenticationService.getLoginType());
		}
	}
	
	/* (non-Javadoc)
	 * @see org.apache.shiro.realm.AuthenticatingRealm#doGetAuthenticationInfo(org.apache.shiro.authc.AuthenticationToken)
	 */
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
		// The cast assumes every token reaching this realm is a UsernamePasswordLoginTypeToken;
		// any other token type fails with ClassCastException.
		UsernamePasswordLoginTypeToken userToken = (UsernamePasswordLoginTypeToken) token;
		ShiroUser shiroUser = null;
		for(AuthenticationService authenticationService:authenticationServices){
			// The first service whose login type equals the token's is used. If none matches, the
			// loop ends and UnknownAccountException is thrown.
			if(authenticationService.getLoginType().equals(userToken.getLoginType())){
				// 依据用户名获得用户凭证
				AbstractCredential credential = authenticationService.getCredentialObject(userToken.getUsername());
				shiroUser = new ShiroUser();
				shiroUser.setId(credential.getId());
				shiroUser.setUserName(userToken.getUsername());
				shiroUser.setRealName(credential.getRealName());
				shiroUser.setUserType(authenticationService.getUserType());
				shiroUser.setLoginType(authenticationService.getLoginType());
				String password = null;
				// 默认类型，不进行加密
				if (credential.getClass() == Md5Credential.class) {
					password = StringUtils.defaultString(credential.getPassword());
				} else if (credential.getClass() == SampleCredential.class) {
					//简单加密算法
					password = MD5.entype(StringUtils.defaultString(credential.getPassword()));
				}
				// 如果上传过来的凭证已是md5加密字符串，那么此处需要再进行一次加密
				if (userToken.isHashed()) {
					// The matcher hashes the submitted value once more, so a pre-hashed submission
					// is compared against the stored value after one extra MD5.entype pass.
					password = MD5.entype(password);
				}
				// The ShiroUser becomes the primary principal, which assertCredentialsMatch and
				// doGetAuthorizationInfo later cast back.
				return new SimpleAccount(shiroUser, password, getName());
			}
		}
		throw new UnknownAccountException("unkown login Type: " + userToken.getLoginType());
	}

	/**
	 * 凭证校验通过后，才把用户放入会话
	 */
	@Override
	protected void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) throws AuthenticationException {
		// This call throws on a mismatch, so the session attributes below are written only for a
		// successful login.
		super.assertCredentialsMatch(token, info);
		ShiroUser shiroUser = (ShiroUser) info.getPrincipals().getPrimaryPrincipal();
		// Uses the loginType stored on the principal, so the same service that built the
		// credential supplies the user, the real user and the info link.
		AuthenticationService authenticationService = getAuthenticationServiceByLoginType(shiroUser.loginType);
		SecurityUtils.getSubject().getSession().setAttribute("user", authenticationService.getUser(shiroUser.getUserName()));
		SecurityUtils.getSubject().getSession().setAttribute("realUser", authenticationService.getRealUser(shiroUser.getUserName()));
		SecurityUtils.getSubject().getSession().setAttribute("personInfoLink", authenticationService.getUserInfoLink(shiroUser));
	}

	/* (non-Javadoc)
	 * @see org.apache.shiro.realm.AuthorizingRealm#doGetAuthorizationInfo(org.apache.shiro.subject.PrincipalCollection)
	 */
	@Override
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		ShiroUser shiroUser = (ShiroUser) principals.getPrimaryPrincipal();
		// Returns null when there is no primary principal, which gives no roles or permissions.
		if (shiroUser != null) {
			SimpleAuthorizationInfo authInfo = new SimpleAuthorizationInfo();
			AuthenticationService authenticationService = getAuthenticationServiceByLoginType(shiroUser.loginType);
			authenticationService.addPermissions(shiroUser.getUserName(), authInfo);
			return authInfo;
		} else {
			return null;
		}
	}
	
	/**
	 * Scans in order and returns the first service with an equal login type, or null when none
	 * matches.
	 */
	public AuthenticationService getAuthenticationServiceByLoginType(String loginType) {
		for(AuthenticationService authenticationService:authenticationServices){
			if(authenticationService.getLoginType().equals(loginType)){
				return authenticationService;
			}
		}
		return null;
	}

	/**
	 * 根据给定的principal，清除授权缓存。
	 */
	public void clearCachedAuthorizationInfo(String principal) {
		// Wraps the string as the only principal under this realm's name and clears the
		// authorization cache entry for that collection.
		SimplePrincipalCollection principals = new SimplePrincipalCollection(principal, getName());
		clearCachedAuthorizationInfo(principals);
	}

	/**
	 * 设定Password校验的Hash算法与迭代次数.
	 */
	@PostConstruct
	public void initCredentialsMatcher() {
		HashedCredentialsMatcher matcher = new HashedCredentialsMatcher(HASH_ALGORITHM);
		// One iteration means the submitted password is hashed exactly once with MD5 before the
		// comparison.
		matcher.setHashIterations(HASH_INTERATIONS);
		setCredentialsMatcher(matcher);
	}
}
