/*
 * Processes a login submission: an optional external HTTP check of the username and password, then
 * license gates, then a credential lookup by username or by fingerprint match, then a Shiro login
 * that retries with a salted SHA1 password form if the first attempt fails. On success it chooses
 * a landing URL from the backUrl cookie and the permission-filtered menu file. Each outcome is
 * written to the response as a status word or as that URL, and login returns null. Request values
 * arrive through the setters.
 */
package com.zk.auth.web;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.page.AuthPageUtil;
import com.zk.auth.util.AuthOperateUtil;
import com.zk.base.util.BaseBioVerifyUtil;
import com.zk.common.aop.annotation.LogProp;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.EscapeUnescapeUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.SHA1;
import com.zk.common.web.BaseAction;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.codehaus.jettison.json.JSONObject;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * AuthLoginAction.java Description: 登录
 */

@Controller
@Scope("prototype")
public class AuthLoginAction extends BaseAction {
	/**
	 * 记住我
	 */
	private String rememberMe;

	private String agentname;

	/**
	 * 登录名称
	 */
	private String username;

	/**
	 * 密码
	 */
	private String password;

	/**
	 * 指纹验证模式
	 */
	private String verifyModel;
	/**
	 * 用来对比的指纹模板
	 */
	private String verifyTemplate;
	/**
	 * 是否需要进行指纹登录
	 */
	private String fpLogin;

	private final Logger logger = Logger.getLogger(getClass());

	@Autowired
	private ICommonGenericBiz commonGenericBiz;

	/**
	 * 系统用户业务层接口
	 */
	@Autowired
	private IAuthUserBiz authUserBiz;

	/**
	 * Status words written: error, integrateError, fileNotExistWarning, loadLibraryError,
	 * trialAbnormal, trialOver, notExist, disabled and dbError. The outer catch turns any other
	 * exception into dbError, for example a missing license entry or a non-numeric fingerprint
	 * user id.
	 */
	@LogProp
	public String login() {
		/***
		 * 集成模式下，先由外部系统校验用户名和密码
		 * **/
		if ("true".equals(PropertiesUtil.getValue("integate.enabled"))) {
			// Passing the external check does not log anyone in. A connection failure, a 30-second
			// timeout or a body that is not JSON all land in the catch as integrateError.
			try {
				Client client = new Client();
				client.setConnectTimeout(30000);
				client.setReadTimeout(30000);

				WebResource resource = client
						.resource(PropertiesUtil.getValue("integate.path")
								+ "/accounts/webserver_login/");

				MultivaluedMap<String, String> queryParams = new MultivaluedMapImpl();
				queryParams.add("username", username);
				queryParams.add("password", password);
				queryParams.add("client_language", "zh-cn");
				queryParams.add("login_type", "pwd");

				ClientResponse cr = resource.queryParams(queryParams)
						.accept("application/json")
						.get(ClientResponse.class);

				JSONObject jsonRet = new JSONObject(cr.getEntity(String.class));
				if (!"ok".equals(jsonRet.get("ret"))) {
					printWriter("error");
					return null;
				}
			} catch (Exception e1) {
				printWriter("integrateError");
				logger.error("integrateError load error! logInfo="
						+ e1.getMessage());
				return null;
			}
		}

		try {
			AuthenticationToken token = null;
			boolean loginSuccessFlag = false;
			//判断授权文件是否存在
			Map<String,Map<String,Map<String,Integer>>> licenseMap = AuthOperateUtil.getLicenseInfo();
			// The license map nests resultList, then a check name, then value. A value of -1 for
			// fileExist or for loadLibrary blocks login.
			if(licenseMap.get("resultList").get("fileExist").get("value")==-1){
				printWriter("fileNotExistWarning");
				return null;
			}
			//判断加密授权文件类库是否存在
			if (licenseMap.get("resultList").get("loadLibrary").get("value")==-1) {
				printWriter("loadLibraryError");
				return null;
			}
			//判断是否超过试用期允许范围
			boolean licensedFlag = AuthOperateUtil.isLicensed();//已授权，则不受试用时间的限制
			// This check applies only when the product is unlicensed. A trialDate of zero or below
			// then blocks login: -99999 is reported as trialAbnormal and any other such value as
			// trialOver.
			if(licenseMap.get("resultList").get("trialDate").get("value")<=0&&!licensedFlag){
				if(licenseMap.get("resultList").get("trialDate").get("value")==-99999){
					printWriter("trialAbnormal");
					return null;
				}
				printWriter("trialOver");
				return null;
			}
			// Any canLogin value other than exactly 1 is reported with the same error word as bad
			// credentials.
			int canLogin = licenseMap.get("resultList").get("canLogin").get("value");
			if(canLogin!=1){//授权不允许登录，则提示登陆错误
				logger.info("Login failed, Please check again !");

				printWriter("error");
				return null;	
			}
			/**
			 * 指纹登陆模式下，根据指纹比对结果获取对应的用户信息
			 */
			if ("".equals(fpLogin) || null == fpLogin) {
				/**
				 * 正常用户名登陆
				 */
				AuthUser user = authUserBiz.findUniqueBy("username", username);
				// This branch runs when fpLogin is null or empty. Any other value, even spaces,
				// takes the fingerprint branch.
				if (null == user) {
					printWriter("notExist");
					logger.info("You are not exist!");
					return null;
				}
				if (user.getIsActive() == false) {
					printWriter("disabled");
					logger.info("You are disabled!");
					return null;
				}
				// The first attempt sends the MD5 form of the password; the catch below retries
				// with the sha1$salt$digest form. rememberMe is true only for the text true, in
				// any letter case.
				token = new UsernamePasswordToken(username,
						MD5.entype(password),
						Boolean.valueOf(rememberMe).booleanValue());
				loginSuccessFlag = true;
			} else {
				/**
				 * 指纹登陆 Start
				 * 
				 */
				String userId = BaseBioVerifyUtil.comparison(verifyTemplate);
				// comparison returns the matched user id as text. A null or empty result leaves
				// loginSuccessFlag false, which ends as error.
				if (null != userId && !"".equals(userId)) {
					AuthUser tempUser = this.authUserBiz.get(Integer.parseInt(userId));
					if (null == tempUser) {
						printWriter("notExist");
						logger.info("You are not exist!");
						return null;
					}
					if (tempUser.getIsActive() == false) {
						printWriter("disabled");
						logger.info("You are disabled!");
						return null;
					}
					// The matched account's name and stored password replace the request fields,
					// so the cookies and the fallback below use that account.
					username = tempUser.getUsername();
					password = tempUser.getLoginPwd();
					token = new UsernamePasswordToken(username, password,
							Boolean.valueOf(rememberMe).booleanValue());
					loginSuccessFlag = true;
				}
				/**
				 * 指纹登陆 End
				 * 
				 */
			}

			if (loginSuccessFlag) {
				// 创建cookie，isClose为false
				Cookie cookie = new Cookie("isClose", "false");
				response.addCookie(cookie);
				// When repeat login is disabled and the code is not in development mode, a cookie
				// named after the session id carries the username. AuthLoginCheckFilter later
				// matches request cookie names against AuthSessionListener's map to show a
				// repeat-login message.
				if ("false".equals(PropertiesUtil.getValue("auth.loginRepeat"))
						&& !EnvironmentUtil.isDevMode()) {
					cookie = new Cookie(request.getSession().getId(), username);
					response.addCookie(cookie);
					AuthSessionListener.isAlreadyEnter(request.getSession(),username);
				}
				DefaultWebSecurityManager securityManager = (DefaultWebSecurityManager) SecurityUtils
						.getSecurityManager();
				// A new AuthRealm is installed on the shared security manager on every login,
				// before the subject logs in.
				AuthRealm realm = new AuthRealm();
				securityManager.setRealm(realm);
				/**
				 * 登陆操作
				 */
				try {
					SecurityUtils.getSubject().login(token);
				} catch (Exception e) {
					AuthUser tempUser = this.authUserBiz.findUniqueBy(
							"username", username);
					// 密码格式：sha1$盐值$摘要
					String tempPassword = tempUser.getLoginPwd();
					String salt = "";
					// The salt is the five characters after the sha1$ prefix. For sha1$abcde$...,
					// the salt abcde gives the token sha1$abcde$ plus the SHA1 digest of abcde
					// followed by the password. A stored value of ten characters or fewer gives an
					// empty salt.
					if (tempPassword.length() > 10) {
						salt = tempPassword.substring(5, 10);
					}
					token = new UsernamePasswordToken(username, "sha1$" + salt
							+ "$"
							+ SHA1.getDigestOfString((salt + password).getBytes()),
							Boolean.valueOf(rememberMe).booleanValue());
					try {
						SecurityUtils.getSubject().login(token);
					} catch (Exception ex) {
						printWriter("error");
						return null;
					}
				}
				// 获得后台记录于cookie里的url，即将跳转页面的链接
				Cookie[] cookies = request.getCookies();
				String backUrl = "";
				if (cookies != null) {
					// If several cookies are named backUrl, the last one wins.
					for (int i = 0; i < cookies.length; i++) {
						if ("backUrl".equals(cookies[i].getName())) {
							backUrl = cookies[i].getValue();
							backUrl = EscapeUnescapeUtil.unescape(backUrl);
						}
					}
				}
				/**
				 * 解析菜单xml，根据Shiro权限过滤，递归删除没有权限访问的菜单项
				 */
				SAXReader saxReader = new SAXReader();
				File f = new File(request.getSession().getServletContext()
						.getRealPath("/public/sysMenu.xml"));
				Document document = saxReader.read(f);
				Element elementRoot = document.getRootElement();
				/**
				 * 递归删除xml的权限部分
				 */
				AuthPageUtil authPageUtil = new AuthPageUtil();
				authPageUtil.filterXMLByShiro(elementRoot, null);
				List<?> elements = elementRoot.elements();
				// backUrl is kept if it contains the id of any top-level menu entry left after
				// filtering. Otherwise the first entry's id is used, replaced by the last entry
				// marked select=1. Example: entries base and att, with att marked and an empty
				// backUrl, give att. If no entries are left, backUrl is written as it is.
				if (elements.size() > 0) {
					int i = 0;
					boolean containsUrl = false;
					String defaultUrl = "";
					for (Iterator<?> it = elements.iterator(); it.hasNext();) {
						Element tempElement = (Element) it.next();
						String tempBackUrl = tempElement.attributeValue("id");
						if (backUrl.contains(tempBackUrl)) {
							containsUrl = true;
							break;
						}
						if (i == 0) {
							defaultUrl = tempElement.attributeValue("id");
						}
						if ("1".equals(tempElement.attributeValue("select"))) {
							defaultUrl = tempElement.attributeValue("id");
						}
						i++;
					}
					backUrl = containsUrl ? backUrl : defaultUrl;
				}
				
				printWriter(backUrl);
				return null;
			} else {
				// 登录失败
				printWriter("error");
				// Only the fingerprint path with no matching user reaches this point.
				return null;
			}
		} catch (Exception e) {
			logger.error("exception", e);
			logger
					.info("Login failed, Please check again, Maybe username or password is incorrect! logInfo="
							+ e.getMessage());
			printWriter("dbError");
			return null;
		}
	}

	@LogProp
	public String logout() {
		SecurityUtils.getSubject().logout();
		return "logout";
	}

	public String getRememberMe() {
		return rememberMe;
	}

	public void setRememberMe(String rememberMe) {
		this.rememberMe = rememberMe;
	}

	public String getAgentname() {
		return agentname;
	}

	public void setAgentname(String agentname) {
		this.agentname = agentname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getVerifyModel() {
		return verifyModel;
	}

	public void setVerifyModel(String verifyModel) {
		this.verifyModel = verifyModel;
	}

	public String getVerifyTemplate() {
		return verifyTemplate;
	}

	public void setVerifyTemplate(String verifyTemplate) {
		this.verifyTemplate = verifyTemplate;
	}

	public String getFpLogin() {
		return fpLogin;
	}

	public void setFpLogin(String fpLogin) {
		this.fpLogin = fpLogin;
	}

}
