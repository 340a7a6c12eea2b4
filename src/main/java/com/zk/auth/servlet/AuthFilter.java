/*
 * Adds an `Access-Control-Allow-Origin: *` header to a response only when two things hold: the
 * Redis value `micrologin` is the string "true", and the request's Referer is one of two local
 * addresses on port 9000. Every request then continues down the filter chain unchanged.
 */
package com.zk.auth.servlet;

import com.zk.common.util.Redis;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter implements Filter{

	@Override
	public void destroy() {
		 
		
	}

	@Override
	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest)servletRequest;
		HttpServletResponse response = (HttpServletResponse)servletResponse;
		try {
			// A null value, or any value other than "true", leaves the response without the CORS
			// header.
			String micrologin=Redis.getInstance().get("micrologin");
			String source = request.getHeader("Referer");//判断是否来自该域名允许跨域请求
			// The first Referer must match exactly, while any Referer starting with the localhost
			// prefix is accepted.
			if (source != null && micrologin != null&&("http://127.0.0.1:9000/api/index.html".equals(source)||source.startsWith("http://localhost:9000/")) && "true".equals(micrologin)) {
				response.setHeader("Access-Control-Allow-Origin", "*");
			}
		} catch (Exception e) {
		}
		// This runs outside the try, so the chain continues even if the Redis lookup throws.
		filterChain.doFilter(request, response);
	}

	@Override
	public void init(FilterConfig config) throws ServletException {

		
	}

}
