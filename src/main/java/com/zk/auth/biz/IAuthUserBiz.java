package com.zk.auth.biz;

import com.zk.auth.entity.AuthUser;
import com.zk.auth.innerinvoke.bean.AuthUserBean;
import com.zk.common.biz.generic.IBaseBiz;

public interface IAuthUserBiz extends IBaseBiz<AuthUser> {

	/**
	 * 登录
	 * 
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 * @param loginType
	 *            登录方式
	 * @param rememberMe
	 *            是否记住我
	 * @param autoLogin
	 *            自动登录
	 */
	void login(String userName, String password, String loginType, boolean rememberMe, boolean autoLogin);

	/**
	 * 实现用户合并
	 * 
	 * @param fromUserSystemCode
	 *            来源系统编码
	 * @param fromUserModulCode
	 *            来源模块编码
	 * @param fromUser
	 *            来源用户
	 * @param toUser
	 *            目标用户
	 * @param reason
	 *            原因
	 */
	void mergeAuthUser(String fromUserSystemCode, String fromUserModulCode, AuthUser fromUser, AuthUser toUser,
			String reason);

	/**
	 * 删除
	 * 
	 * @param userIds
	 *            用户编码集合
	 * @param operator
	 *            操作人
	 */
	void delAuthUsers(String[] userIds, final AuthUserBean operator);

	/**
	 * 重设密码
	 * 
	 * @param authUserId
	 *            用户编码
	 * @param operator
	 *            操作人
	 */
	void updatePassword(String authUserId, final AuthUserBean operator);

	/**
	 * 通过用户名和密码获取用户
	 * 
	 * @param userName
	 *            用户名
	 * @param password
	 *            密码
	 * @return 用户
	 */
	AuthUser getByUsrAndPwd(String userName, String password);

	/**
	 * 获取用户，不区分大小写
	 * 
	 * @param userName
	 *            用户名
	 * @return 用户 {@link AuthUser}
	 */
	AuthUser getNoCaseSensitive(String userName);

}
