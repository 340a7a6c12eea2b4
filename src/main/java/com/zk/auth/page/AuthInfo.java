/*
 * Supplies the current user's name and id through IAuthInfo, reading the user again from
 * AuthPermUtil on every call.
 */
package com.zk.auth.page;

import com.zk.auth.entity.AuthUser;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.auth.IAuthInfo;

public class AuthInfo implements IAuthInfo {

	public String getUsername() {
		return this.getCurrentUser().getUsername();
	}

	public Integer getUserId() {
		return this.getCurrentUser().getId();
	}

	public AuthUser getCurrentUser() {
		return AuthPermUtil.getCurrentUser();
	}
}
