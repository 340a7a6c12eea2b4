/*
 * Writes, clears and reads the auto-login cookie. setAutoLoginCookie serializes an
 * AuthAutoLoginCookie bean to JSON under AUTO_LOGIN_KEY, cleanAutoLoginCookie overwrites it with
 * an empty cookie of max age 0, and getAutoLoginCookieBean parses it back from the request. Both
 * writers go through genCookie with path "/", so the cleared cookie replaces the one that was set.
 */
package com.zk.auth.util;

import com.zk.auth.bean.AuthAutoLoginCookie;
import com.zk.common.util.GsonUtil;
import com.zk.common.util.MD5;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class AuthCookieUtil {

	private static final Logger logger = Logger.getLogger(AuthCookieUtil.class);

	public static final String AUTO_LOGIN_KEY = "AUTO_LOGIN_KEY";

    /**
     * Lifetime in seconds: 14 × 24 × 3600 = 1,209,600, which is fourteen days, used as the cookie
     * max age.
     */
    public static int getExpireTime() {
        return 14 * 24 * 3600;
    }

	public static Cookie genCookie(String cookieName, String cookieValue,
            String path, String domain, int expiry) {
		
		Cookie cookie = new Cookie(cookieName, cookieValue);
		
		cookie.setPath(path);
		// Max age is in seconds; 0 makes the browser delete the cookie, which cleanAutoLoginCookie
		// relies on.
		cookie.setMaxAge(expiry);
		
		return cookie;
	}

	public static void setAutoLoginCookie(String userName, String password,
            String loginType, HttpServletRequest request,
            HttpServletResponse response) {
		
		String domain = request.getServerName();
		
		long st = System.currentTimeMillis();
		
		AuthAutoLoginCookie cookieBean = new AuthAutoLoginCookie();
		cookieBean.setUserName(userName);
		cookieBean.setLoginType(loginType);
		cookieBean.setSt(st);
		// The encoded string combines the user name, the MD5 of the password, the login type and
		// the same st timestamp; the raw password is not passed to the bean.
		cookieBean.setEncodeStr(userName, MD5.entype(password), loginType, st);
		
		Cookie autoLoginCookie = genCookie(
				AUTO_LOGIN_KEY, 
				GsonUtil.toJson(cookieBean),
				"/", 
				domain,
				getExpireTime());
		// HttpOnly hides the cookie from page scripts; Secure follows the request, so a login over
		// HTTPS yields an HTTPS-only cookie.
		autoLoginCookie.setHttpOnly(true);
		autoLoginCookie.setSecure(request.isSecure());
		
		response.addCookie(autoLoginCookie);
		
		if (logger.isDebugEnabled()) {
			logger.debug("login success, set auto login cookie for user: " + userName);
		}
	}
    
    public static void cleanAutoLoginCookie(HttpServletRequest request,
            HttpServletResponse response) {
		
		String domain = request.getServerName();
		
		// Deletion works only when name and path match the cookie set earlier, hence the same key
		// and "/" with max age 0.
		Cookie autoLoginCookie = genCookie(
				AUTO_LOGIN_KEY,
				"", 
				"/", 
				domain, 
				0);

		response.addCookie(autoLoginCookie);
		
		if (logger.isDebugEnabled()) {
			logger.debug("clean auto login cookie");
		}
		
	}

	/**
	 * Returns the first cookie named AUTO_LOGIN_KEY, parsed from JSON, or null when the request
	 * has no cookies or none with that name.
	 */
	public static AuthAutoLoginCookie getAutoLoginCookieBean(HttpServletRequest request) {
		
		Cookie[] cookies = request.getCookies();
		
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (AUTO_LOGIN_KEY.equals(cookie.getName())) {
					
					String json = cookie.getValue();
					
					if (logger.isDebugEnabled()) {
						logger.debug("auto login cookie found");
					}
					
					return GsonUtil.fromJson(json, AuthAutoLoginCookie.class);
				}
			}
		}
		return null;
	}
}
