package com.zk.auth.web;

import com.zk.auth.entity.AuthUser;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.Redis;
import com.zk.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * The Class AuthMicroServerLogin.
 * 
 */
@Controller
@Scope("prototype")
public class AuthMicroServerLogin {
	
	/** The logger. */
	private final Logger logger = Logger.getLogger(this.getClass());



	/** The common generic biz. */
	@Autowired
	private ICommonGenericBiz commonGenericBiz;



	private String username;

	private Map<String, Object> dataMap;

	private String password;

	/**
	 * Gets the username.
	 *
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * Sets the username.
	 *
	 * @param username the new username
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Gets the password.
	 *
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Sets the password.
	 *
	 * @param password the new password
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Gets the data map.
	 *
	 * @return the data map
	 */
	public Map<String, Object> getDataMap() {
		return dataMap;
	}

	/**
	 * Login.
	 *
	 * @return the string
	 */
	public String login() {
		UsernamePasswordLoginTypeToken token = null;
		AuthUser user = commonGenericBiz.get(AuthUser.class, "username", this.username);
		dataMap = new HashMap<String, Object>();
		if (user == null) {
			dataMap.put("success", Boolean.valueOf(false));
			return "login";
		}
		if (!user.getIsActive().booleanValue()) {
			dataMap.put("success", Boolean.valueOf(false));
			return "login";
		}
		token = new UsernamePasswordLoginTypeToken(StringUtil.toDBC(this.username),
				StringUtil.toDBC(this.password), true, "NORMAL");
		token.setHashed(false);
		try {
			SecurityUtils.getSubject().login(token);
			dataMap.put("success", Boolean.valueOf(true));
			Redis.getInstance().set("micrologin", "true");
			return "login";
		} catch (Exception e) {
			dataMap.put("success", Boolean.valueOf(false));
			return "login";
		}
	}
}
