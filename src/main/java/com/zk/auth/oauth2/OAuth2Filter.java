/*
 * Decides for each request whether to pass it straight to the next filter in the chain or to
 * answer with an OAuth 401 JSON error. It runs four passing checks in order. The first needs a
 * matching Referer, a Redis flag and a user in the Shiro session. The second needs a logged-in
 * user on a non-Windows client. The third needs a servlet-session access_token together with a
 * user. The fourth needs a non-empty token list plus either a user or a matching access_token
 * parameter. Shared inputs are the Shiro session attribute "user", the Redis key "micrologin" and
 * the list from loadAccessToken().
 */
package com.zk.auth.oauth2;

import com.zk.auth.biz.IAuthAccessTokenBiz;
import com.zk.auth.biz.impl.AuthAccessTokenBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.Redis;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.oltu.oauth2.common.message.OAuthResponse;
import org.apache.oltu.oauth2.rs.response.OAuthRSResponse;
import org.apache.shiro.SecurityUtils;
import org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter;

public class OAuth2Filter extends StrutsPrepareAndExecuteFilter {

	/**
	 * Looked up once when the filter instance is constructed, so the bean must be obtainable at
	 * that point.
	 */
	private IAuthAccessTokenBiz authAccessTokenBiz = ApplicationContextUtil.getBean(AuthAccessTokenBiz.class);
    /**
     * 把cookie按name存到map中
     */
    private static Map<String, Cookie> ReadCookieMap(HttpServletRequest request) {
        // A missing cookie array yields an empty map; if two cookies share a name, the later one
        // in the array replaces the earlier.
        Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();
        Cookie[] cookies = request.getCookies();
        if (null != cookies) {// cookies 不是 null
            for (Cookie cookie : cookies) {
                cookieMap.put(cookie.getName(), cookie);
            }
        }
        return cookieMap;
    }
     UsernamePasswordLoginTypeToken token = null;
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;
		 
		 String tokenId = httpRequest.getParameter("access_token");
        //1、先检查是否拥有访问权
		
		// 判断要进入的获取访问授权的地址
 			String source = httpRequest.getHeader("Referer");
 			String userAgent = httpRequest.getHeader("user-agent");
 			// Only the exact string "true" enables the Referer shortcut; a null or any other value
 			// skips it.
 			String flag = Redis.getInstance().get("micrologin");
 			// Both null checks must come first, since equals and startsWith are called on source
 			// below.
 			if ( source != null && flag != null ){
 				if ( ("http://127.0.0.1:9000/api/index.html"
 					.equals(source) || source
 					.startsWith("http://localhost:9000/"))
 					&& "true".equals(flag)
 					&& SecurityUtils.getSubject().getSession().getAttribute("user") != null) {
 					chain.doFilter(req, res);
 					return;
 				}
 			}

 		// Shiro's getSubject().getSession() creates a session if none exists, so authUser is
 		// simply null for anonymous callers.
 		AuthUser authUser = (AuthUser) SecurityUtils.getSubject().getSession().getAttribute("user");
 			
 		//如果请求来源不是Windows，且已登录，直接放行
 		if((userAgent == null || !userAgent.contains("Windows")) && null != authUser){
 			chain.doFilter(req, res);
 			return ;
 		}
        
        
 		// getSession(false) does not create a servlet session, so session is null when none exists
 		// yet.
 		HttpSession session = httpRequest.getSession(false);
		// Loaded on every request that reaches here; the branches below call size() on it, so it
		// must not be null.
		List lst = authAccessTokenBiz.loadAccessToken();
		String access = httpRequest.getParameter("access_token");
		// Example: with lst holding "abc", no user, and access_token=abc, the first two branches
		// fail and the loop passes the request; with an empty lst every branch fails and the 401
		// below is written.
		if(session != null && session.getAttribute("access_token") != null && authUser != null){//如果已经登录过的，直接处理
			tokenId = (String)session.getAttribute("access_token");
			chain.doFilter(req, res);
			return;
		}else if ( lst.size() > 0 && authUser != null ){
			chain.doFilter(req, res);
			return;
		}else if ( lst.size() > 0 ){//在access_token缓存中查找请求携带的access_token
			for(int i=0;i<lst.size();i++){
				// The list is raw, so a match needs an element that is a String with the same
				// content as the parameter.
				if (access != null && access.equals(lst.get(i))) {
					chain.doFilter(req, res);
					return;
				}
			}
		}
        OAuthResponse oAuthResponse = null;
        try {

            // Oltu's OAuthSystemException from building the JSON is rethrown unchecked as
            // IllegalStateException.
            oAuthResponse = OAuthRSResponse.errorResponse(HttpServletResponse.SC_UNAUTHORIZED)
                    .setErrorDescription("Please add the client!")
                    .buildJSONMessage();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The chain is not called here, so the request ends with this 401 body.
        WebUtils.writeOAuthJsonResponse((HttpServletResponse) res, oAuthResponse);
	}
}
