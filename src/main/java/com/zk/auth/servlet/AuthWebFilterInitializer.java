package com.zk.auth.servlet;

import com.zk.auth.oauth2.OAuth2Filter;
import com.zk.common.servlet.WebApplicationInitializer;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.web.filter.DelegatingFilterProxy;

public class AuthWebFilterInitializer implements WebApplicationInitializer {

	@Override
	public void load(ServletContext servletContext) throws ServletException {

		// 注册 Shiro DelegatingFilterProxy 过滤器 (targetFilterLifecycle默认false, 不会由servletContext销毁。)
		ServletContext sc = servletContext;
		sc.log("do init shiroFilter in WebApplicationInitializer");
		// `DelegatingFilterProxy` forwards each call to the Spring bean whose name equals the
		// filter name, so a bean called "shiroFilter" must exist in the application context.
		javax.servlet.FilterRegistration.Dynamic shiroFilter = sc.addFilter("shiroFilter", DelegatingFilterProxy.class);
		shiroFilter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD), false, "/*");

		sc.log("do init langSessionFilter in WebApplicationInitializer");
		
		// OAuth2Filter 过滤器 (targetFilterLifecycle默认false, 不会由servletContext销毁。)
		sc.log("do init OAuth2Filter in WebApplicationInitializer");
		javax.servlet.FilterRegistration.Dynamic oAuth2Filter = sc.addFilter("oAuth2Filter", OAuth2Filter.class);
		oAuth2Filter.addMappingForUrlPatterns(EnumSet.of(DispatcherType.REQUEST, DispatcherType.FORWARD), false, "/api/*");

	}

	/**
	 * Returns a fixed ordering value of 1 for this initializer.
	 */
	public int order() {
		return 1;
	}

}
