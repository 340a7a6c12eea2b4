/*
 * Provides the default Shiro authentication service, where every lookup goes through the user
 * business object by case-insensitive username. `getCredentialObject` rejects unknown or inactive
 * users and otherwise returns an MD5 credential built from the stored user. `addPermissions` fills
 * the authorization info by walking the user's groups, then their roles, then each role's
 * permission strings, while superusers get a single wildcard.
 */
package com.zk.auth.shiro.authentication;

import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.shiro.ShiroUser;
import com.zk.auth.shiro.credential.AbstractCredential;
import com.zk.auth.shiro.credential.Md5Credential;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultAuthenticationService implements AuthenticationService {
	/** 默认登录类型 */
	public final static String DEFAULT_LOGIN_TYPE = "NORMAL";
	/** 默认用户类型 */
	public final static String DEFAULT_USER_TYPE = "AuthUser";
	
	@Autowired
	private IAuthUserBiz authUserBiz;
	
	/* (non-Javadoc)
	 * @see com.zk.auth.shiro.authentication.AuthenticationService#getCredentialObject(java.lang.String)
	 */
	@Override
	public AbstractCredential getCredentialObject(String userName) {
		// The lookup ignores case, so "Admin" and "admin" resolve to the same account.
		AuthUser user = authUserBiz.getNoCaseSensitive(userName);
		// Distinct Shiro exceptions let the login layer tell a missing account from a deactivated
		// one.
		if (user == null) {
			throw new UnknownAccountException();
		} else if (!user.getIsActive()) {
			throw new LockedAccountException();
		}
		
		// The stored password is copied as-is; comparing it with the submitted password is left to
		// the credential class.
		Md5Credential credential = new Md5Credential();
		credential.setId(user.getId());
		credential.setPassword(user.getLoginPwd());
		credential.setRealName(user.getName());
		credential.setUserName(user.getUsername());
		return credential;
	}
	
	/* (non-Javadoc)
	 * @see com.zk.auth.shiro.authentication.AuthenticationService#getLoginType()
	 */
	@Override
	public String getLoginType() {
		return DEFAULT_LOGIN_TYPE;
	}
	
	@Override
	public String getUserType() {
		return DEFAULT_USER_TYPE;
	}
	
	/* (non-Javadoc)
	 * @see com.zk.auth.shiro.authentication.AuthenticationService#addPermissions(java.lang.String, org.apache.shiro.authz.SimpleAuthorizationInfo)
	 */
	@Override
	public void addPermissions(String userName, SimpleAuthorizationInfo authInfo) {
		AuthUser user = authUserBiz.getNoCaseSensitive(userName);
		// An unknown user leaves the authorization info untouched.
		if (user != null) {
			// In Shiro, the "*" permission implies every permission, so roles and role permissions
			// are skipped for superusers.
			if (user.getIsSuperuser()) {
				authInfo.addStringPermission("*");
				return;
			}
			Set<AuthGroup> userGroups = user.getAuthGroupSet();
			// Roles and permissions reached through several groups are added repeatedly, but
			// `SimpleAuthorizationInfo` keeps them in sets, so duplicates collapse.
			for(AuthGroup group : userGroups){
				Set<AuthRole> userRoles = group.getAuthRoleSet();
				for(AuthRole role : userRoles){
					authInfo.addRole(role.getName());
					List<AuthRolePermission> actionList = role.getAuthRolePermissionList();
					for(int i=0;i<actionList.size();i++){
						AuthRolePermission action = actionList.get(i);
						// Null entries and null or empty action strings are skipped, so no blank
						// permission is ever registered.
						if(action != null && action.getActions() != null && !"".equals(action.getActions()))
							authInfo.addStringPermission(action.getActions());
					}
				}
			}
		}
	}

	@Override
	public Object getUser(String userName) {
		// `getUser` and `getRealUser` perform the same lookup, so for this login type the session
		// user and the real user are the same account.
		return authUserBiz.getNoCaseSensitive(userName);
	}
	
	@Override
	public String getUserInfoLink(ShiroUser shiroUser) {
		// For id 42 this yields `authUserAction!getById.action?id=42&editType=self^0^0^500^650`.
		return String.format("authUserAction!getById.action?id=%s&editType=self^0^0^500^650", shiroUser.getId());
	}

	@Override
	public Object getRealUser(String userName) {
		return authUserBiz.getNoCaseSensitive(userName);
	}

}
