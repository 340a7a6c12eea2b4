/*
 * Serializable auto-login cookie value holding a user name, a numeric st value, a login type and
 * an MD5 digest. The digest is built from user name, password, login type and st joined by the
 * separator, and a later check rebuilds it from supplied credentials to compare. loginType and st
 * must be set before checking, since both feed the rebuilt digest.
 */
package com.zk.auth.bean;

import com.zk.common.util.MD5;

import java.io.Serializable;

import org.springframework.util.Assert;

public class AuthAutoLoginCookie implements Serializable {
	private static final long serialVersionUID = -9064016679000501357L;
	public static final String SEPARATOR = ",,,";// 分隔符
	// 用户名
	private String userName;
	private long st;
	// 加密串
	private String encodeStr;
	// 登录类型
	private String loginType;

	// 是否可以自动登录
	public boolean isAutoLoginAvailable(String userName, String password) {
		Assert.hasText(userName);
		Assert.hasText(password);
		// Uses the stored loginType and st, so a null or blank loginType makes Spring's Assert
		// throw IllegalArgumentException instead of returning false.
		String newEncodeStr = this.genEncodeStr(userName, password, loginType, st);
		// A null stored encodeStr never equals the rebuilt digest, so the result is false.
		if (newEncodeStr.equals(encodeStr)) {
			return true;
		} else {
			return false;
		}
	}

	public String genEncodeStr(String userName, String password, String loginType, long st) {
		Assert.hasText(userName);
		Assert.hasText(password);
		Assert.hasText(loginType);
		// Hashes e.g. "u,,,p,,,t,,,5" for user u, password p, type t and st 5; changing the
		// separator or field order invalidates existing cookies.
		return MD5.entype(userName + SEPARATOR + password + SEPARATOR + loginType + SEPARATOR + st);
	}

	public void setEncodeStr(String userName, String password, String loginType, long st) {
		setEncodeStr(this.genEncodeStr(userName, password, loginType, st));
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getSt() {
		return st;
	}

	public void setSt(long st) {
		this.st = st;
	}

	public String getEncodeStr() {
		return encodeStr;
	}

	public void setEncodeStr(String encodeStr) {
		this.encodeStr = encodeStr;
	}

	public String getLoginType() {
		return loginType;
	}

	public void setLoginType(String loginType) {
		this.loginType = loginType;
	}

}
