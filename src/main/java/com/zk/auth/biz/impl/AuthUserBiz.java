/*
 * Handles user sign-in and user maintenance. login refuses access by license state before handing
 * a token to Shiro, and maps three Shiro failures to ZKBusinessException with message keys.
 * mergeAuthUser, delAuthUsers and updatePassword first change local data through the DAO or
 * helpers, then pass an AuthUserBean to AuthUserInnerInvoke. Exceptions from those steps are
 * rethrown as ZKBusinessException carrying only the message.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthBioTemplateBiz;
import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.dao.IAuthUserDao;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.innerinvoke.bean.AuthUserBean;
import com.zk.auth.innerinvoke.impl.AuthUserInnerInvoke;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.base.util.BaseBioVerifyUtil;
import com.zk.common.biz.generic.BaseBiz;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.guard.LicenseUtil;
import com.zk.common.guard.annotation.InmutableClassSign;
import com.zk.common.util.MD5;
import com.zk.common.util.StringUtil;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.UnknownAccountException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@InmutableClassSign
public class AuthUserBiz extends BaseBiz<AuthUser, IAuthUserDao> implements IAuthUserBiz {

    @Autowired
    private IAuthBioTemplateBiz authBioTemplateBiz;

    @Autowired
    private AuthUserInnerInvoke authUserInnerInvoke;

    @Override
    public void login(String userName, String password, String loginType, boolean rememberMe, boolean hashedPassword) {
        UsernamePasswordLoginTypeToken token = null;
        try {

            // This branch applies when login is blocked, no licensed slot is available and a
            // license date exists. It shows the license-over message; when login is blocked
            // without that combination, the next check shows the trial-over message.
            if (!LicenseUtil.getLicenseContext().getCanLogin() && !LicenseUtil.getLicenseContext().maxLicenseAvailable() && LicenseUtil.getLicenseContext().getMaxLicenseDate() > 0) {
                throw new ZKBusinessException("${auth_login_licenseOver} &nbsp;<a title='${auth_license_updatePromptOperate}' style='color:red' href='javascript:openAboutWindow()'>${auth_license_updatePromptOperate}</a>");
            }
            if (!LicenseUtil.getLicenseContext().getCanLogin()) {
                throw new ZKBusinessException("${auth_login_licenseTrialOver} &nbsp;<a title='${auth_license_expiredPromptOperate}' style='color:red' href='javascript:openAboutWindow()'>${auth_license_expiredPromptOperate}</a>");
            }

            int licenseLeft = LicenseUtil.getLicenseContext().getMaxLicenseLeft();
            int maxLicenseDate = LicenseUtil.getLicenseContext().getMaxLicenseDate();
            int trialLeft = LicenseUtil.getLeftTrialDay();
            // A negative licensed count together with no trial days left still blocks login. The
            // message depends on whether a license date exists: above zero means license over,
            // otherwise trial over.
            if (licenseLeft < 0 && trialLeft <= 0) {
                if (maxLicenseDate > 0) {
                    throw new ZKBusinessException("${auth_login_licenseOver} &nbsp;<a title='${auth_license_updatePromptOperate}' style='color:red' href='javascript:openAboutWindow()'>${auth_license_updatePromptOperate}</a>");
                } else {
                    throw new ZKBusinessException("${auth_login_licenseTrialOver} &nbsp;<a title='${auth_license_expiredPromptOperate}' style='color:red' href='javascript:openAboutWindow()'>${auth_license_expiredPromptOperate}</a>");
                }
            }

            //构造用户登录信息
            token = new UsernamePasswordLoginTypeToken(StringUtil.toDBC(userName), StringUtil.toDBC(password), rememberMe, loginType);
            token.setHashed(hashedPassword);
            //执行登录
            SecurityUtils.getSubject().login(token);
        } catch (UnknownAccountException uae) {
            throw new ZKBusinessException("${auth_login_userNotExist}");
        } catch (IncorrectCredentialsException ice) {
            throw new ZKBusinessException("${auth_login_userOrPwdError}");
        } catch (LockedAccountException lae) {
            throw new ZKBusinessException("${auth_login_disabled}");
        }
    }

    @Override
    public void mergeAuthUser(String fingerId, String template10, AuthUser oldAuthUser, AuthUser authUser, String noEncryPwd) {
        try {
            // The bean is built from the incoming user before the merge. A null id marks an add;
            // otherwise it is an edit, and oldAuthUser must be non-null to supply the previous
            // user name.
            AuthUserBean userBean = new AuthUserBean(authUser);
            userBean.setNoEncryPwd(noEncryPwd);
            if (authUser.getId() == null) {
                userBean.setOperation("add");
            } else {
                userBean.setOperation("edit");
                userBean.setOldUserName(oldAuthUser.getUsername());
            }

            // The merged instance replaces the parameter so the fingerprint save receives the
            // persisted user.
            authUser = dao.merge(authUser);
            authBioTemplateBiz.saveFPDataToDB(fingerId, template10, oldAuthUser, authUser);

            authUserInnerInvoke.edit(userBean);
        } catch (Exception e) {
            throw new ZKBusinessException(e.getMessage());
        }
    }

    @Override
    public void delAuthUsers(String[] ids, AuthUserBean userOuter) {
        try {
            // Rows are removed first, then the same ids go to BaseBioVerifyUtil, then the outer
            // bean goes to the inner invoke.
            this.deleteByIds(ids);
            BaseBioVerifyUtil.delByIds(ids);

            authUserInnerInvoke.del(userOuter);
        } catch (Exception e) {
            throw new ZKBusinessException(e.getMessage());
        }
    }

    @Override
    public void updatePassword(String loginPwd, AuthUserBean userOuter) {
        try {

            AuthUser u = userOuter.getAuthUser();
            // The new password is stored as MD5.entype output, and that stored value is also set
            // as the bean's old password before updatePwd is called.
            u.setLoginPwd(MD5.entype(loginPwd));
            dao.merge(u);

            userOuter.setOldPassword(u.getLoginPwd());

            authUserInnerInvoke.updatePwd(userOuter);
        } catch (Exception e) {
            throw new ZKBusinessException(e.getMessage());
        }
    }

    @Override
    public AuthUser getByUsrAndPwd(String userName, String password) {
        // Matches both fields exactly as given, so the password must already be in the form kept
        // in loginPwd; no hashing is done here.
        String[] propertyNames = {"username", "loginPwd"};
        String[] values = {userName, password};
        return dao.findUniqueByProperties(propertyNames, values);
    }

    @Override
    public AuthUser getNoCaseSensitive(String userName) {
        return dao.getNoCaseSensitive(userName);
    }
}
