/*
 * Serves the online-upgrade pages: it loads upgrade details for the upgrade view, checks that the
 * current user is a superuser, pauses the download and checks for a new version.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthUpgradeBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.servlet.UpgradeDownloader;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.web.BaseAction;

import java.net.InetAddress;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class AuthUpgradeAction extends BaseAction{

	private static Logger logger = Logger.getLogger(AuthUpgradeAction.class);
	
	@Autowired
	private IAuthUpgradeBiz upgradeBiz;
	
	/*******************************************
	 * 
	 * 在线升级
	 *  
	 * *****************************************/
	@SuppressWarnings("unchecked")
	public String onlineUpgrade() {
		try{
			// Each entry of the upgrade result becomes a request attribute of the same name.
			Map<String, String> result = (Map<String, String>) upgradeBiz.onlineUpgrade();
			for(Map.Entry<String, String> entry : result.entrySet()){
				request.setAttribute(entry.getKey(), entry.getValue());
			}
			InetAddress addr = InetAddress.getLocalHost();
			request.setAttribute("upgradewspath", "ws://" + addr.getHostAddress() + ":" + request.getServerPort() + "/downfile");
		}catch(Exception e){
			// Code 400 is written here, yet the upgrade view name is still returned.
			retStr = "400";
			this.writerRetResult(retStr, msgStr);
		}
		return "upgrade";
	}
	
	public String isSuperAdminUser(){
		try{
			AuthUser authUser = AuthPermUtil.getCurrentUser();
			// A missing user or any exception gives the login-error message; a superuser gets
			// retStr as both code and message; any other user gets the admin-only message.
			if (authUser == null) this.writerRetResult("msg", "${auth_login_userOrPwdError}");
			else if(authUser.getIsSuperuser()){
				this.writerRetResult(retStr, retStr);
			}else this.writerRetResult("msg", "${auth_login_onlyAdminLogn}");
		} catch (Exception e) {
			this.writerRetResult("msg", "${auth_login_userOrPwdError}");
		}
		return null;
	}
	
	/*******************************************
	 * 
	 * 暂停
	 *  
	 * *****************************************/
	public String doPause(){
		// The flag is static, so every reader of UpgradeDownloader.pause sees it, not only this
		// request.
		UpgradeDownloader.pause = true;
		return null;
	}
	
	public String checkVersionUpdate(){
		try{
			JSONObject data = (JSONObject) upgradeBiz.checkVersionUpdate();
			InetAddress addr = InetAddress.getLocalHost();
			data.put("wspath","ws://" + addr.getHostAddress() + ":" + request.getServerPort() + "/downfile");
			// The ret entry becomes the result code, defaulting to "false", and is removed before
			// the data is sent under "data".
			String ret = data.get("ret") == null ? "false" : data.get("ret").toString();
			data.remove("ret");
			this.retJson.put("data", data);
			this.writerRetResult(ret, "");
		}catch(Exception e){
			//写入日志
			logger.error(PageUtil.i18n("${auth_upgrade_checkerror}"), e);
			//print到前台，返回错误提示
			this.printWriter("error");
		}
	    return null;
	}
}
