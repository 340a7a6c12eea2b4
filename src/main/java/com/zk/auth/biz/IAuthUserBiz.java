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
	 * @param hashedPassword
	 *            密码是否已是MD5值
	 */
	void login(String userName, String password, String loginType, boolean rememberMe, boolean hashedPassword);

	/**
	 * 实现用户合并
	 * 
	 * @param fingerId
	 *            指纹编号
	 * @param template10
	 *            指纹模板数据
	 * @param oldAuthUser
	 *            修改前的用户
	 * @param authUser
	 *            用户
	 * @param noEncryPwd
	 *            明文密码
	 */
	void mergeAuthUser(String fingerId, String template10, AuthUser oldAuthUser, AuthUser authUser,
			String noEncryPwd);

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
	 * @param loginPwd
	 *            新密码
	 * @param operator
	 *            操作人
	 */
	void updatePassword(String loginPwd, final AuthUserBean operator);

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
