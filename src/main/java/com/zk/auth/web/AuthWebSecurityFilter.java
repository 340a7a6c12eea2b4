package com.zk.auth.web;

import com.zk.auth.entity.AuthUser;
import com.zk.common.util.EncrypAESUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 *  Description : Restfull WebService 权限拦截器
 */
@WebFilter(urlPatterns = "/rs/*")
public class AuthWebSecurityFilter implements Filter {

    private final Logger logger = Logger.getLogger(this.getClass());
    private  Redis redis = Redis.getInstance();
    /**
     * Shared by all requests but held per thread; cleared at the start of each request so a pooled
     * thread does not carry the previous caller's token.
     */
    public static ThreadLocal<String> threadLocalToken=new ThreadLocal<String>(){};
    
    @Override
    public void destroy() {}
    
    @Override
    public void doFilter(ServletRequest servletrequest,
		    ServletResponse servletresponse, FilterChain filterchain)
		    throws IOException, ServletException {
    	
    	HttpServletRequest request = (HttpServletRequest)servletrequest;

    	// getSession() creates a session when none exists, so every request passing here gets one.
    	AuthUser authUser = (AuthUser)request.getSession().getAttribute("user");
    	String url = request.getServletPath() + request.getPathInfo();
		
    	threadLocalToken.remove();//remove threadLocal
		if("/rs/auth/login".equals(url)){//权限获取不过滤
			filterchain.doFilter(servletrequest, servletresponse);
		}else if(request.getHeader("token")!=null){//token权限控制过滤——————添加调用接口token参数时的权限
			if(redis.exists(request.getHeader("token"))){//login上次登陆可重复使用
				threadLocalToken.set(request.getHeader("token"));
				filterchain.doFilter(servletrequest, servletresponse);
		    }else{
		    	logger.error("You do not have the neccessary permissions for this interface");
		    	servletresponse.getWriter().print("authentication failed");
		    }
		}else if(request.getParameter("token")!=null){//调用接口token参数不为空时的权限控制
			// Unlike the header branch, the token is stored before the Redis check, so it is set
			// even when the request is then rejected.
			threadLocalToken.set(request.getParameter("token"));
			if(redis.exists(request.getParameter("token"))){//login上次登陆可重复使用
				filterchain.doFilter(servletrequest, servletresponse);
			}else{
				logger.error("You do not have the neccessary permissions for this interface");
				servletresponse.getWriter().print("authentication failed");
			}
		}else if(authUser!=null){//session权限控制
			filterchain.doFilter(servletrequest, servletresponse);
		}else{
			String username = request.getParameter("username");
			String password = request.getParameter("password");
			// The supplied password is encrypted with EncrypAESUtil first, so esb.pass is compared
			// against that encrypted form; a missing username or password makes the comparison
			// fail.
			if(password!=null){
				password = EncrypAESUtil.encrytToString(request.getParameter("password"));
			}
			if(PropertiesUtil.getValue("esb.username").equals(username)&&PropertiesUtil.getValue("esb.pass").equals(password)){
				filterchain.doFilter(servletrequest, servletresponse);
			}else{
				logger.error("You do not have the neccessary permissions for this interface");
				servletresponse.getWriter().print("authentication failed");
			}
		}
    }
    
    @Override
    public void init(FilterConfig filterconfig) throws ServletException {}
}
