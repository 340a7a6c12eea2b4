/*
 * Handles password and fingerprint login, login from an auto-login cookie, a superuser credential
 * check and logout. login and autoLogin first check license flags held in application attributes,
 * then authenticate through the inner login service, Shiro and the user biz, and then write a
 * target URL. That URL comes from getBackUrl: a non-blank customerBackUrl cookie, else a backUrl
 * cookie checked against the top-level menu entries the current subject may see, else
 * "dashboard.action". The form fields username, password, autoLogin, fpLogin and verifyTemplate
 * are bound from the request, and prototype scope keeps them per instance. authRealm is fetched
 * lazily from the application context and cached on the instance.
 */
package com.zk.auth.web;

import com.zk.auth.bean.AuthAutoLoginCookie;
import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.innerinvoke.impl.AuthLoginInnerInvoke;
import com.zk.auth.page.AuthPageUtil;
import com.zk.auth.shiro.ShiroUtils;
import com.zk.auth.shiro.UsernamePasswordLoginTypeToken;
import com.zk.auth.shiro.authentication.AuthenticationService;
import com.zk.auth.shiro.credential.AbstractCredential;
import com.zk.auth.shiro.credential.SampleCredential;
import com.zk.auth.util.AuthCookieUtil;
import com.zk.base.i18n.BaseLanguageAction;
import com.zk.base.util.BaseBioVerifyUtil;
import com.zk.common.aop.annotation.LogOperateObject;
import com.zk.common.aop.annotation.LogProp;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.guard.LicenseUtil;
import com.zk.common.guard.annotation.InmutableClassSign;
import com.zk.common.guard.auth.IModuleAuth;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.EscapeUnescapeUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.StringUtil;
import com.zk.common.web.CrudAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.web.util.WebUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
@LogOperateObject("AuthUser")
@InmutableClassSign
public class AuthLogin2Action extends CrudAction<AuthUser, IAuthUserBiz> {

	private final Logger logger = Logger.getLogger(this.getClass());

	/**
	 * LOGIN_TYPE names the request parameter read by getLoginType, with NORMAL as the default;
	 * AUTO_LOGIN is the autoLogin value that stores the cookie; the two URL strings are cookie
	 * names read by getBackUrl.
	 */
	public static final String LOGIN_TYPE = "loginType";

	public static final String LOGIN_TYPE_NORMAL = "NORMAL";

	public static final String AUTO_LOGIN = "1";

	public static final String BACK_URL_STR = "backUrl";

	public static final String CUSTOMER_BACK_URL_STR = "customerBackUrl";

	/**
	 * 用户名
	 */
	private String username;
	/**
	 * 密码
	 */
	private String password;

	/**
	 * 是否自动登录
	 */
	private String autoLogin;

	/**
	 * Only the exact value "fpLogin" switches login to fingerprint matching of verifyTemplate.
	 */
	private String fpLogin;
	/**
	 * 指纹模板特征
	 */
	private String verifyTemplate;

	@Autowired
	private IAuthUserBiz authUserBiz;

	@Autowired
	private AuthLoginInnerInvoke authLoginInnerInvoke;

	/**
	 * Not injected; getAuthenticationService fills it on first use.
	 */
	private AuthRealm authRealm;

	/**
	 * Optional, so this may be null when no IModuleAuth beans exist; it is passed to the license
	 * check.
	 */
	@Autowired(required = false)
	private IModuleAuth[] moduleAuths;

	/**
	 * 用户登录
	 * 
	 * @return
	 */

	@LogProp
	public String login() {
		// A license-hack flag aborts before anything else. checkLicenseOverLimit is called before
		// the over-limit attribute is read, and both failures throw before any credential
		// handling.
		String hack = (String) ApplicationContextUtil.getApplication().getAttribute("LICENSE_HACK");
		if (StringUtils.defaultString(hack).equalsIgnoreCase("true")) {
			throw new ZKBusinessException("${auth_license_hackDetected}");
		}
		LicenseUtil.checkLicenseOverLimit(moduleAuths);
		String overLimit = (String) ApplicationContextUtil.getApplication().getAttribute(
			"LICENSE_OVER_LIMIT");
		if (StringUtils.defaultString(overLimit).equalsIgnoreCase("true")) {
			throw new ZKBusinessException("${auth_license_overLimitDetected} &nbsp;<a title='${auth_license_expiredPromptOperate}' style='color:red' href='javascript:openAboutWindow()'>${auth_license_expiredPromptOperate}</a>");
		}

		// In the fingerprint path, the matched user's stored loginPwd becomes the password and is
		// flagged as hashed; a missing match gives "notExist", and a null or false isActive gives
		// "disabled". In the form path, the inner login gets the MD5 of the typed password, while
		// authUserBiz.login gets the typed password with hashed set to false.
		boolean hashedPassword = false;

		String outerPassword;
		if (isFpLogin()) {
			AuthUser fpUser = getFpLoginUser();
			if (fpUser == null) {
				throw new ZKBusinessException("notExist");
			}
			if (fpUser.getIsActive() == null || !fpUser.getIsActive()) {
				throw new ZKBusinessException("disabled");
			}
			this.username = fpUser.getUsername();
			this.password = fpUser.getLoginPwd();
			hashedPassword = true;
			outerPassword = this.password;
		} else {
			outerPassword = MD5.entype(this.password);
		}

		try {
			// The inner login runs first, then the biz login with the request's login type. The
			// cookie stores the same password the biz received: typed for form login, stored hash
			// for fingerprint login.
			this.authLoginInnerInvoke.login(this.username, outerPassword);
			// 登录记录
			String loginType = getLoginType(this.request);
			this.authUserBiz.login(this.username, this.password, loginType, true, hashedPassword);

			if (AUTO_LOGIN.equals(this.autoLogin)) {// 记录选择登录类型
				AuthCookieUtil.setAutoLoginCookie(this.username, this.password, loginType, this.request, this.response);
			}
			// A blank back URL falls back to dashboard.action.
			String backUrl = this.getBackUrl();
			if (!StringUtils.isBlank(backUrl)) {
				this.writerRetResult(
					retStr,
					backUrl);
			} else {
				this.writerRetResult(
					retStr,
					"dashboard.action");
			}
		} catch (ZKBusinessException zbe) {
			// Business exceptions are rethrown with their message only and keep the cookie; any
			// other exception clears the auto-login cookie and propagates.
			throw new ZKBusinessException(zbe.getMessage());
		} catch (Exception e) {
			AuthCookieUtil.cleanAutoLoginCookie(this.request, this.response); // 异常清除自动登录的cookie
			logger.info("login exception, clean auto login cookie: " + this.username);
			throw e;
		} finally {
			// Runs on success and failure alike: the session language is loaded once if it is not
			// set yet.
			if (this.request.getSession().getAttribute("currentLanguage") == null) {
				BaseLanguageAction baseLanguageAction = new BaseLanguageAction(this.request);
				baseLanguageAction.initLoadLanguage();
			}
		}
		return null;
	}

	@LogProp
	public String autoLogin() {
		// Unlike login, license problems here answer "400" instead of throwing.
		String hack = (String) ApplicationContextUtil.getApplication().getAttribute("LICENSE_HACK");
		LicenseUtil.checkLicenseOverLimit(moduleAuths);
		String overLimit = (String) ApplicationContextUtil.getApplication().getAttribute(
			"LICENSE_OVER_LIMIT");
		if (StringUtils.defaultString(overLimit).equalsIgnoreCase("true")
			|| StringUtils.defaultString(hack).equalsIgnoreCase("true")) {
			this.writerRetResult(
				"400",
				"");
			return null;
		}

		boolean ret = false;
		boolean cleanCookie;
		// An already logged-in session skips the cookie and also answers "400".
		if (ShiroUtils.getSessionUser() == null) {
			AuthAutoLoginCookie autoLoginCookie = AuthCookieUtil.getAutoLoginCookieBean(this.request);
			if (autoLoginCookie != null && !StringUtils.isBlank(autoLoginCookie.getLoginType())
				&& !StringUtils.isBlank(autoLoginCookie.getUserName())) {
				// cleanCookie starts true, so an expired cookie, a credential lookup that throws,
				// or a mismatch all remove the cookie; only a completed Shiro login clears the
				// flag.
				cleanCookie = true;// 验证失败删除cookie
				// st is in milliseconds and the expiry time is in seconds; e.g. st 1,000,000 with
				// 3,600 s stays valid until 4,600,000 ms.
				if (System.currentTimeMillis() < autoLoginCookie.getSt() + AuthCookieUtil.getExpireTime() * 1000) {
					UsernamePasswordLoginTypeToken token = null;
					try {// an unknown or inactive user throws already while the credential is read
						AuthenticationService authenticationService = getAuthenticationService(autoLoginCookie.getLoginType());
						AbstractCredential credential = authenticationService.getCredentialObject(autoLoginCookie.getUserName());
						String password = credential.getPassword();
						// The exact class is compared, so only SampleCredential itself gets its
						// password hashed here; a subclass keeps its password as returned.
						if (credential.getClass() == SampleCredential.class) {
							password = MD5.entype(credential.getPassword());// 直接通过user登录的时候，安全认证模块取出的密码是没有加过密的，统一成加过密的
						}

						//判断验证信息是否通过
						boolean cookieAvailable = autoLoginCookie.isAutoLoginAvailable(credential.getUserName(), password);

						if (cookieAvailable) {
							// Both values pass through toDBC, and the token is marked hashed
							// because the password is already in hashed form.
							String userName = StringUtil.toDBC(autoLoginCookie.getUserName());
							String plainPassword = StringUtil.toDBC(password);
							token = new UsernamePasswordLoginTypeToken(userName, plainPassword, true, autoLoginCookie.getLoginType());
							token.setHashed(true);
							SecurityUtils.getSubject().login(token);
							ret = true;
							cleanCookie = false;
						}
					} catch (Exception e) {
						// Errors are only logged: ret stays false, and the cookie is cleared
						// below.
						logger.error("auto login err:", e);
					}
				}
				if (cleanCookie) {
					AuthCookieUtil.cleanAutoLoginCookie(this.request, this.response);
				}
			}
		} else {
			ret = false;
		}
		if (ret) {
			String backUrl = this.getBackUrl();
			if (!StringUtils.isBlank(backUrl)) {
				this.writerRetResult(
					retStr,
					backUrl);
			} else {
				this.writerRetResult(
					retStr,
					"dashboard.action");
			}
		} else {
			this.writerRetResult(
				"400",
				"");
		}
		return null;
	}

	@LogProp
	public String superAdminLogin() {
		try {
			// Checks the username and the MD5 of the password without logging in. An unknown user
			// or any exception answers "msg" with the credential error, a non-superuser answers
			// "msg" with the admin-only key, and a superuser gets retStr in both arguments.
			AuthUser authUser = this.authUserBiz.getByUsrAndPwd(this.username, MD5.entype(this.password));
			if (authUser == null) {
				writerRetResult("msg", "${auth_login_userOrPwdError}");
			} else if (Boolean.TRUE.equals(authUser.getIsSuperuser())) {
				writerRetResult(retStr,
					retStr);
			} else {
				writerRetResult("msg", "${auth_login_onlyAdminLogn}");
			}
		} catch (Exception e) {
			writerRetResult("msg", "${auth_login_userOrPwdError}");
		}
		return null;
	}

	/**
	 * 注销
	 * 
	 * @return
	 */
	@LogProp
	public String logout() {
		// Ends the Shiro session and drops the auto-login cookie so autoLogin cannot restore it.
		SecurityUtils.getSubject().logout();
		AuthCookieUtil.cleanAutoLoginCookie(this.request, this.response);
		return "logout";
	}

	private AuthenticationService getAuthenticationService(String loginType) {
		// Looked up once per instance, then reused.
		if (authRealm == null) {
			authRealm = ApplicationContextUtil.getBean(AuthRealm.class);
		}
		return authRealm.getAuthenticationServiceByLoginType(loginType);
	}

	public static String getLoginType(ServletRequest request) {
		// A blank value, including an absent parameter, becomes NORMAL.
		String loginTypeString = WebUtils.getCleanParam(request, LOGIN_TYPE);
		if (StringUtils.isBlank(loginTypeString)) {
			loginTypeString = LOGIN_TYPE_NORMAL;
		}
		return loginTypeString;
	}

	private boolean isFpLogin() {
		// defaultString turns a null fpLogin into a non-match.
		if (StringUtils.defaultString(this.fpLogin).equals("fpLogin")) {
			return true;
		}
		return false;
	}

	private AuthUser getFpLoginUser() {

		// A blank result means no fingerprint match and yields null; otherwise the result is
		// parsed as a numeric user id.
		String userId = BaseBioVerifyUtil.comparison(this.verifyTemplate);

		if (!StringUtils.isBlank(userId)) {
			AuthUser user = this.authUserBiz.get(Integer.parseInt(userId));
			return user;
		}
		return null;

	}

	private String getBackUrl() {
		// If several backUrl cookies are present, the last one wins; the first non-blank
		// customerBackUrl returns at once without the menu check.
		Cookie[] cookies = request.getCookies();
		String backUrl = "";
		String cusBackUrl = "";
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (BACK_URL_STR.equals(cookies[i].getName())) {
					backUrl = cookies[i].getValue();
					backUrl = EscapeUnescapeUtil.unescape(backUrl);
				}

				if (CUSTOMER_BACK_URL_STR.equals(cookies[i].getName())) {
					cusBackUrl = cookies[i].getValue();
					cusBackUrl = EscapeUnescapeUtil.unescape(cusBackUrl);
					if (!StringUtils.isBlank(cusBackUrl)) {
						return cusBackUrl;
					}
				}
			}
		}

		// Reads /public/sysMenu.xml and filters it by Shiro permissions; backUrl is kept only if
		// it contains the id of some remaining top-level element, otherwise it becomes empty. If
		// no top-level elements remain, backUrl is kept as it is. An element without an id makes
		// contains throw, and the catch then empties the URL.
		SAXReader saxReader = new SAXReader();
		Document document = null;
		InputStream is = null;
		try {
			File file = new File(request.getSession().getServletContext().getRealPath("/public/sysMenu.xml"));
			is = new FileInputStream(file);
			document = saxReader.read(is);
			Element root = document.getRootElement();
			new AuthPageUtil().filterXMLByShiro(root, null);

			// 获取所有下一级元素
			List<?> elements = root.elements();
			if (elements.size() > 0) {
				boolean containsUrl = false;
				String defaultUrl = "";
				Element tempElement;
				String tempBackUrl;
				for (Iterator<?> it = elements.iterator(); it.hasNext();) {
					tempElement = (Element) it.next();
					tempBackUrl = tempElement.attributeValue("id");
					if (StringUtils.defaultString(backUrl).contains(tempBackUrl)) {
						containsUrl = true;
						break;
					}
				}
				backUrl = containsUrl ? backUrl : defaultUrl;
			}

		} catch (Exception e) {
			// Any failure, such as a missing menu file, gives an empty URL; the finally block
			// closes the stream on every path.
			this.logger.error("back url exception", e);
			//未能按菜单校验的返回地址不使用
			backUrl = "";
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					this.logger.error("back url exception", e);
				}
			}
		}

		// Never returns null, so callers only test for blank.
		return StringUtils.defaultString(backUrl);
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return this.username;
	}

	/**
	 * @param username
	 *                the username to set
	 */
	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * @param password
	 *                the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the fpLogin
	 */
	public String getFpLogin() {
		return this.fpLogin;
	}

	/**
	 * @param fpLogin
	 *                the fpLogin to set
	 */
	public void setFpLogin(String fpLogin) {
		this.fpLogin = fpLogin;
	}

	/**
	 * @return the autoLogin
	 */
	public String getAutoLogin() {
		return this.autoLogin;
	}

	/**
	 * @param autoLogin
	 *                the autoLogin to set
	 */
	public void setAutoLogin(String autoLogin) {
		this.autoLogin = autoLogin;
	}

	/**
	 * @return the verifyTemplate
	 */
	public String getVerifyTemplate() {
		return this.verifyTemplate;
	}

	/**
	 * @param verifyTemplate
	 *                the verifyTemplate to set
	 */
	public void setVerifyTemplate(String verifyTemplate) {
		this.verifyTemplate = verifyTemplate;
	}

}
