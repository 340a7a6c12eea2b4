/*
 * Row-visibility checks around the record with id 1, and a lookup of the current user from the
 * request token kept in Redis.
 */
package com.zk.auth.util;

import com.zk.auth.entity.AuthUser;
import com.zk.auth.web.AuthWebSecurityFilter;
import com.zk.common.biz.generic.CommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;

import javax.servlet.http.HttpServletRequest;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.util.StringUtils;

public class AuthUserUtil {
    /**
     * descriptpion:根据用户判断是否显示数据
     */
    public boolean filterDataByUser(Object idObj, HttpServletRequest request) {
        boolean isShow = true;
        int id = Integer.parseInt(idObj.toString());
        // Record 1 is hidden from every user except the one whose id is 1; the id is parsed from
        // the object's text form, so a non-numeric id throws NumberFormatException.
        if (id == 1 && AuthPermUtil.getCurrentUser().getId() != 1) {
            isShow = false;
        }
        return isShow;
    }

    /**
     * descriptpion:根据用户初始化类型判断是否显示数据
     */
    public boolean filterDataByInit(Object idObj, HttpServletRequest request) {
        boolean isShow = true;
        int id = Integer.parseInt(idObj.toString());
        // Record 1 is hidden regardless of the current user.
        if (id == 1) {
            isShow = false;
        }
        return isShow;
    }

    /**
     * 获取用户信息
     */
    public static AuthUser getAuthUser() {
        StringRedisTemplate stringRedisTemplate = (StringRedisTemplate) ApplicationContextUtil.getBean("stringRedisTemplate");
        CommonGenericBiz commonGenericBiz = (CommonGenericBiz) ApplicationContextUtil.getBean("commonGenericBiz");
        // The token is set per thread by AuthWebSecurityFilter; Redis maps it to a username, and
        // null is returned when either is absent.
        String token = AuthWebSecurityFilter.threadLocalToken.get();
        AuthUser currentUser = null;
        if (token != null) {
            String username = stringRedisTemplate.opsForValue().get(token);
            if (!StringUtils.isEmpty(username)) {
                currentUser = commonGenericBiz.get(AuthUser.class, "username", username);
            }
        }
        return currentUser;
    }
}
