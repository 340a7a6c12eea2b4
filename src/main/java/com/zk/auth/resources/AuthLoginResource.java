/*
 * Logs a user in through Shiro after license checks and answers JSON with sid, error_code and
 * error_message. Checks run in a fixed order: license file present, library loaded, trial or
 * license valid, login allowed, then user exists and is active. The password is tried first as an
 * MD5 token, then as a salted SHA1 string built from the stored hash. On success the Shiro session
 * id is added to the reply.
 */
package com.zk.auth.resources;

import com.zk.auth.entity.AuthUser;
import com.zk.auth.util.AuthOperateUtil;
import com.zk.auth.web.AuthSessionListener;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.SHA1;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuthLoginResource {
	private Logger logger = Logger.getLogger(AuthLoginResource.class);

	@Autowired
	private ICommonGenericBiz commonGenericBiz;

	public JSONObject login(HttpServletRequest request, JSONObject json) {
		AuthenticationToken shiroToken = null;
		try {
			Map<String, Map<String, Map<String, Integer>>> licenseMap = AuthOperateUtil.getLicenseInfo();
			// Each lookup goes resultList, then key, then value; a missing key throws and surfaces
			// as a JSONException.
			if(licenseMap.get( "resultList" ).get("fileExist").get( "value" )== -1){
				return initResponseJson(null, "1007", "File not exist");
			}else if(licenseMap.get( "resultList" ).get( "loadLibrary" ).get( "value" ) == -1){
				return initResponseJson(null, "1008", "Load library error" );
			}
			boolean licensedFlag = AuthOperateUtil.isLicensed();
			// Login is refused only when the trial value is zero or below and no license is
			// present. The value -99999 is reported as an abnormal trial rather than an expired
			// one.
			if(licenseMap.get( "resultList" ).get( "trialDate" ).get( "value" ) <= 0 && licensedFlag == false){
				if(licenseMap.get( "resultList" ).get( "trialDate" ).get( "value" ) == -99999){
					return initResponseJson(null, "1009", "Trial abnormal" );
				}else{
					return initResponseJson(null, "1010", "Trial over" );
				}
			}else{
				// 校验许可是否允许登录
				int canLogin = licenseMap.get( "resultList" ).get( "canLogin" ).get( "value" );
				if(canLogin != 1){
					return initResponseJson(null, "1014", "License error" );
				}else{
					String usr = json.getString("usr");
					String pwd = json.getString("pwd");
					// 登录校验
					AuthUser user = commonGenericBiz.get(AuthUser.class, "username", usr);
					if (user == null) {
						return initResponseJson(null, "1011", "User not exist");
					} else {
						if (!user.getIsActive()) {
							return initResponseJson(null, "1012", "User disabled");
						} else {
							shiroToken = new UsernamePasswordToken(usr, MD5.entype(pwd));
						}
					}
					// The repeat-login check runs only when auth.loginRepeat is the string false
					// and the app is not in dev mode.
					if ("false".equals(PropertiesUtil.getValue("auth.loginRepeat")) && !EnvironmentUtil.isDevMode()) {
						AuthSessionListener.isAlreadyEnter(request.getSession(), usr);
					}
					// 判断旧密码为md5加密，失败再判断否是sha1加密
					try {
						SecurityUtils.getSubject().login(shiroToken);
					} catch (Exception e) {
						AuthUser tempUser = commonGenericBiz.get(AuthUser.class, "username", usr);
						String tempPassword = tempUser.getLoginPwd();
						// The salt is characters 5 to 9 of the stored password, and only when it
						// is longer than 10. For example, stored sha1$abcde$... gives salt abcde,
						// and the token becomes sha1$abcde$ followed by the SHA1 of abcde plus the
						// typed password.
						String salt = "";
						if (tempPassword.length() > 10) {
							salt = tempPassword.substring(5, 10);
						}
						shiroToken = new UsernamePasswordToken(usr, "sha1$" + salt + "$" + SHA1.getDigestOfString((salt + pwd).getBytes()), false);
						try {
							SecurityUtils.getSubject().login(shiroToken);
						} catch (Exception e2) {
							return initResponseJson(null, "1013", "Password error");
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("", e);
			// Failures outside the inner login attempts, such as a license map lookup, are logged
			// and rethrown, so callers get an exception rather than an error code.
			throw new JSONException(e);
		}
		JSONObject successjson = initResponseJson("login", "1", "ok");
		successjson.put("JSESSIONID", SecurityUtils.getSubject().getSession().getId());
		return successjson;
	}

	private JSONObject initResponseJson(String sid, String errorCode, String errorMessage) {
		JSONObject json = new JSONObject();
		json.put("sid", sid);
		json.put("error_code", errorCode);
		json.put("error_message", errorMessage);
		return json;
	}

}
