/*
 * Acts as a Shiro pass-through filter for requests that are not logged in. Login requests go
 * through. A request carrying a cookie whose name is a key in AuthSessionListener's repeat-session
 * map gets an alert page that sends the browser to /login.jsp. Everything else is saved and
 * redirected to the login URL.
 */
package com.zk.auth.web;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.shiro.web.filter.authc.PassThruAuthenticationFilter;

/**
 * AuthLoginCheckFilter.java
 * Description:未登录状态过滤器
 */
public class AuthLoginCheckFilter extends PassThruAuthenticationFilter {    
    
	private static Logger logger = Logger.getLogger(AuthLoginCheckFilter.class);	
		/**
		 * 判断是否登录
		 */
		@Override
		protected boolean onAccessDenied(ServletRequest request,
				ServletResponse response) throws Exception {
			String repeatLogin = "";			
			// Returning true lets login requests continue down the chain; every other path returns
			// false and stops it.
			if (isLoginRequest(request, response)) {
			    return true;
			}
			HttpServletRequest hrequest=(HttpServletRequest)request;
			boolean isRepeat=false;
			Cookie[] cookies = hrequest.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					// Every matching cookie's entry is removed from the map, so the alert shows
					// only once. With several matches, the last message is shown.
					if(AuthSessionListener.getRepeatSession().containsKey(cookie.getName())){
						isRepeat=true;
						repeatLogin = AuthSessionListener.getRepeatSession().get(cookie.getName());
						AuthSessionListener.getRepeatSession().remove(cookie.getName());
					}
				}
			}
			String url = hrequest.getRequestURL().toString();
			// This keeps the text after the last slash, such as authLoginAction!logout.action, so
			// a logout request gets the login redirect instead of the alert.
			url = url.substring(url.lastIndexOf("/") + 1);	    		    
			if(isRepeat && !url.equals("authLoginAction!logout.action")){		    
				((HttpServletResponse)response).setHeader("Cache-Control", "No-Cache");
				((HttpServletResponse)response).setStatus(HttpServletResponse.SC_ACCEPTED);
				response.getWriter().write("<script type='text/javascript'>alert('"+repeatLogin+"');window.location.href='/login.jsp';</script>");    
			}else{
			    saveRequestAndRedirectToLogin(request, response);
			}		   
		    return false;
		}
		
		@Override
		public void doFilterInternal(final ServletRequest servletRequest, final ServletResponse servletResponse,
	            final FilterChain filterChain) throws ServletException, IOException {
				super.doFilterInternal(servletRequest, servletResponse, filterChain);
		}
		public static void main(String[] args){
			// For persPerson, group 1 is the lowercase run before the first capital, pers, which
			// is logged at debug level.
			Pattern pa = Pattern.compile("([a-z]+)([A-Z]{1})(\\w+)"); 
			Matcher ma = pa.matcher("persPerson");			
			while(ma.find()){
				String  text = ma.group(1);
				logger.debug(text);
			}
		}
}
