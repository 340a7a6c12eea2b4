/*
 * Shiro realm for CAS sign-in that keeps the inherited CAS authentication and builds authorization
 * from the application's own users, groups and roles. doGetAuthorizationInfo resolves the current
 * AuthUser and stores it in the session under "user". It then collects each role name from each of
 * the user's groups, plus the non-empty action strings of each role's AuthRolePermission rows as
 * permissions. Cached authorization is keyed by the primary principal, so
 * clearCachedAuthorizationInfo(String) can rebuild a matching key from a user name alone.
 * clearAllCachedAuthorizationInfo empties the whole cache.
 */
package com.zk.auth.web;

import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.exception.ZKBusinessException;

import java.util.List;
import java.util.Set;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cas.CasRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.springframework.beans.factory.annotation.Autowired;

public class AuthCasRealm extends CasRealm {

    @Autowired
    private ICommonGenericBiz commonGenericBiz;

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        return super.doGetAuthenticationInfo(token);
    }

    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo authInfo = new SimpleAuthorizationInfo();
        // Takes the first principal this realm contributed. iterator().next() throws
        // NoSuchElementException if there is none.
        String userName = (String) principals.fromRealm(getName()).iterator().next();
        AuthUser currentUser;
        // A user already known to AuthPermUtil is used in place of a database lookup by name. In
        // both branches the session attribute is refreshed.
        AuthUser user = AuthPermUtil.getCurrentUser();
        if (null != user) {
            currentUser = user;
            SecurityUtils.getSubject().getSession().setAttribute("user", currentUser);
        } else {
            try {
                currentUser = commonGenericBiz.get(AuthUser.class, "username", userName);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // When no user matches the name, an empty SimpleAuthorizationInfo is returned, and the
            // subject gets no roles or permissions.
            if (null != currentUser) {
                SecurityUtils.getSubject().getSession().setAttribute("user", currentUser);
            }
        }
        if (currentUser != null) {
            // A role reached through several groups is added once to the role set, but its
            // permissions are queried again for each group.
            Set<AuthGroup> userGroups = currentUser.getAuthGroupSet();
            for (AuthGroup group : userGroups) {
                for (AuthRole role : group.getAuthRoleSet()) {
                    authInfo.addRole(role.getName());

                    List actionList;
                    try {
                        // One query per role, matched on the role id. Any failure aborts
                        // authorization with ZKBusinessException.
                        actionList = commonGenericBiz.findBy(AuthRolePermission.class, "authRole.id", role.getId());
                        for (int i = 0; i < actionList.size(); i++) {
                            AuthRolePermission action = (AuthRolePermission) actionList.get(i);
                            // 作为权限码/动作码，缓存起来
                            if (null != action && null != action.getActions() && !"".equals(action.getActions())) {
                                authInfo.addStringPermission(action.getActions());
                            }
                        }
                    } catch (Exception e) {

                        throw new ZKBusinessException(e);
                    }
                }
            }
        }
        return authInfo;
    }

    /**
     * Caches authorization under the user name: the principals of a CAS sign-in also hold the CAS
     * attributes, which clearCachedAuthorizationInfo(String) cannot rebuild.
     */
    @Override
    protected Object getAuthorizationCacheKey(PrincipalCollection principals) {
        return principals.getPrimaryPrincipal();
    }

    public void clearCachedAuthorizationInfo(String principal) {
        // Wraps the name under this realm's name. Because the cache key is the primary principal,
        // this reaches the entry stored for that user.
        SimplePrincipalCollection principals = new SimplePrincipalCollection(principal, getName());
        this.clearCachedAuthorizationInfo(principals);
    }

    /**
     * 清理所有用户授权信息缓存.
     */
    public void clearAllCachedAuthorizationInfo() {
        Cache<Object, AuthorizationInfo> cache = getAuthorizationCache();
        if (cache != null) {
            // Removes each cached entry by its key. If no authorization cache is configured,
            // nothing happens.
            for (Object key : cache.keys()) {
                cache.remove(key);
            }
        }
    }

    /**
     * Logs the current subject out and returns the view name "logout".
     */
    public String logout() {
        SecurityUtils.getSubject().logout();
        return "logout";
    }
}
