/*
 * Runs the forgotten-password flow by mail. sendMail checks that the submitted email matches the
 * stored one for the username. It then mails a link carrying the Base64 username, the Base64 send
 * time and a random UUID token, and logs the mail through baseMailBiz. After a successful send it
 * stores a key with the value false in the redis field's store. jumpPwdReset reads that key to
 * choose the page state. loginPwdReset requires the value false, enforces a 24-hour window,
 * updates the password and sets the value to true, so each link resets only once.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.innerinvoke.bean.AuthUserBean;
import com.zk.base.biz.IBaseMailBiz;
import com.zk.base.entity.BaseMail;
import com.zk.base.util.BaseConstUtil;
import com.zk.common.aop.annotation.LogRequest;
import com.zk.common.bean.MailSenderBean;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.B64;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;
import com.zk.common.util.SimpleMailUtil;
import com.zk.common.web.BaseAction;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * AuthMailAction.java Description:邮箱确认、重置、处理
 */
@Controller
@Scope("prototype")
public class AuthMailAction extends BaseAction {

	/**
	 * 系统用户业务层接口
	 */
	@Autowired
	private IAuthUserBiz authUserBiz;
	
	@Autowired
	private IBaseMailBiz baseMailBiz;
	/**
	 * Reset-link keys have the form MAIL_VALID_<Base64 name>_DATE_<Base64 date>_<token>. The value
	 * false means sent and unused; true means used.
	 */
	private Redis redis = Redis.getInstance();
	/**
	 * 获取IP地址
	 */
	public static String getIPAddress(){
		try {
			InetAddress inetAddress = InetAddress.getLocalHost();
			return inetAddress.getHostAddress();
		} catch (UnknownHostException e) {
			throw new ZKBusinessException("400", e);
		}	
			
		
	}
	/**
	 * The request attribute result reads false for an unknown username. It reads error, with a
	 * message, for a mismatched email, incomplete mail settings or a failed send. It reads true on
	 * success, when showMail and mail are also set. Every path returns SUCCESS.
	 */
	@LogRequest(requestParams="user")
	/**
	 * 发送重置密码的邮件
	 */
	public String sendMail() throws Exception {
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt());
		String username = request.getParameter("user");
		AuthUser authUser = authUserBiz.findUniqueBy("username", username);
		// 即条件为用户信息不为空，即前台所输入的用户名正确
		if (authUser != null) {
			String mail = request.getParameter("mail");
			//链接使用配置的本系统地址，不使用请求中的主机名（可由请求伪造）
			String webPath = PropertiesUtil.getValue("system.selfUrl") + "/";
			StringBuffer url = new StringBuffer(webPath);
			url.append("authMailAction!jumpPwdReset.do?");			
			String name = B64.getBase64(username) ;
			url.append("account=" +name);
			String currDate = B64.getBase64(simpleDateFormat.format(new Date()));
			url.append("&sendDate=" +currDate);			
			//随机令牌，链接不能由用户名和发送时间推算出来
			String token = UUID.randomUUID().toString();
			url.append("&token=" +token);
			MailSenderBean mailSenderBean = new MailSenderBean();		
			mailSenderBean.setMailServerHost(PropertiesUtil.getValue("base.mailServerHost"));
			mailSenderBean.setMailServerPort(PropertiesUtil.getValue("base.mailServerPort"));
			mailSenderBean.setValidate(true);
			mailSenderBean.setUserName(PropertiesUtil.getValue("base.mailUserName"));
			mailSenderBean.setPassword(PropertiesUtil.getValue("base.mailPassword"));
			mailSenderBean.setFromAddress(PropertiesUtil.getValue("base.mailFromAddress"));
			mailSenderBean.setToAddress(mail);
			// 验证邮箱的正确性，比对按用户名查到的authUser的邮箱与前台输入的邮箱是否一致
			if (authUser.getEmail() != null&& authUser.getEmail().trim().equals(mail)) {
				// Mail settings are checked only after the user and email have matched, so a
				// mismatch is reported first.
				if (!baseMailBiz.completeMailInfo()) {
					request.setAttribute("result", "error");
					request.setAttribute("message",PageUtil.i18n(request, "${auth_mail_returnMsg5}"));
					return SUCCESS;
				}
				mailSenderBean.setSubject(PageUtil.i18n(request,"${auth_mail_resetUserAndPwd}"));
				mailSenderBean.setContent(PageUtil.i18n(request,
						"<div style='height:380px;width:850px;padding-left:5px;'>${auth_mail_resetUserAndPwdMsg1}"
								+ "<div style='padding-left:40px;padding-top:5px;'>${auth_mail_resetUserAndPwdMsg2}"
								+ "<br><a href='" + url + "'> " + url + "</a><br>"
								+ "<span style='color:red;'>(" + "${auth_mail_resetUserAndPwdMsg3}" + ")</span><br/>" + "${auth_mail_resetUserAndPwdMsg4}" + "<br><br>"
								+ "${base_mail_sendLinkError}" + "<br>"
								+ "${base_mail_sendLinkErrorTip1}" + "<br>"
								+ "${base_mail_sendLinkErrorTip2}" + "<br>"
								+ "${base_mail_sendLinkErrorTip3}" + "<br>"
								+ "<div style='padding-top:5px;padding-left:380px;margin-top:20px;'>"
								+ PropertiesUtil.getValue("base.mailShowMailName") + "<br>"
								+ new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt()).format(new Date()) + "</div>"
								+ "</div>" + "</div>"));
				
				BaseMail baseMail =new BaseMail();
				baseMail.setSender(mailSenderBean.getFromAddress());
				baseMail.setReceiver(mailSenderBean.getToAddress());
				baseMail.setSubject(mailSenderBean.getSubject());
				baseMail.setContent(mailSenderBean.getContent());
				baseMail.setCommitTime(new Timestamp(System.currentTimeMillis()));
				baseMail.setSendTime(baseMail.getCommitTime());
				baseMail.setRet(BaseConstUtil.SEND_SUCCESS);
				
				// The logged record replaces the HTML body with a plain concatenation of the same
				// texts, while the mail itself keeps the HTML.
				baseMail.setContent(PageUtil.i18n(request,
					"${auth_mail_resetUserAndPwdMsg1}" 
							+ "${auth_mail_resetUserAndPwdMsg2}" 
							+ url
							+ "(" + "${auth_mail_resetUserAndPwdMsg3}" + ")" 
							+ "${auth_mail_resetUserAndPwdMsg4}"
							+ PropertiesUtil.getValue("base.mailShowMailName")
							+ new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt())
									.format(new Date())));
				
				
				try {
					
					SimpleMailUtil.getInstance().sendHtmlMail(
							mailSenderBean, PropertiesUtil.getValue("base.mailShowMailName"));
					// The key is written only after the send returns, so a failed send leaves no
					// usable link.
					redis.set(String.format("MAIL_VALID_%s_DATE_%s_%s", name,currDate,token),"false");
				} catch (Exception e) {
					baseMail.setRet(BaseConstUtil.SEND_FAILED);					
					request.setAttribute("result", "error");
					String retMessage="";
					String exMessage = e.getMessage() == null ? "" : e.getMessage();
					// The failure message is chosen by substrings of the exception text, in this
					// order: 535, then smtp with authentication failed, then 454, then port.
					// Anything else gives an empty message. The record is saved as failed.
					if (exMessage.contains("535")) {
						retMessage="${auth_mail_returnMsg1}";
					} else if (exMessage.contains("smtp") && exMessage.contains("authentication failed")) {
						retMessage="${auth_mail_returnMsg2}";
					} else if (exMessage.contains("454")) {
						retMessage="${auth_mail_returnMsg3}";						
					} else if (exMessage.contains("port")) {
						retMessage="${auth_mail_returnMsg4}";						
					}
					
					request.setAttribute("message", PageUtil.i18n(request,retMessage));									
					baseMail.setRetMessage(PageUtil.i18n(request,retMessage));
					baseMailBiz.save(baseMail);
					return SUCCESS;
				}
				
				baseMailBiz.save(baseMail);
				
				request.setAttribute("result", "true");
				String rtnMail = "";
				// Addresses matching the single special-cased provider text get a fixed webmail
				// address. Others get mail. prefixed to the part after the first @.
				if (mail.contains("gmail")) {
					rtnMail = "http://mail.google.com";
				} else {
					rtnMail = "http://mail." + mail.split("@")[1];
				}
				request.setAttribute("showMail", mail);
				request.setAttribute("mail", rtnMail);
				
			} else {
				// 用户输入的邮箱与数据库的存储的邮箱不一致
				request.setAttribute("result", "error");
				request.setAttribute("message",PageUtil.i18n(request, "${auth_mail_returnMsg6}"));
			}
		} else {
			// 表明用户没有注册
			request.setAttribute("result", "false");
		}
		return SUCCESS;
	}

	/**
	 * 通过邮件中的链接重置密码
	 * @return
	 * @throws IOException 
	 * @throws ParseException 
	 */
	public String loginPwdReset() throws IOException, ParseException {
		
		String uname = request.getParameter("uname");
		String loginPwd = request.getParameter("password");		
		String sendDate = request.getParameter("sendDate");
		
		logger.debug(uname+" " +sendDate);	
		
		// The key is built from the still-encoded uname and sendDate, matching how sendMail stored
		// them, so the decoding must come after this lookup.
		String redisMailKey=String.format("MAIL_VALID_%s_DATE_%s_%s", uname,sendDate,request.getParameter("token"));
		//只有已发送且尚未使用的重置邮件链接才允许重置密码
		if (!redis.exists(redisMailKey) || !"false".equals(redis.get(redisMailKey))) {
			printWriter("fail");
			return null;
		}
		uname = B64.getFromBase64(uname) ;		
		sendDate = B64.getFromBase64(sendDate);		
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt());		
		Date formatSendDate = simpleDateFormat.parse(sendDate);		
		// The current time is formatted and parsed back, so both dates share the format's
		// precision before they are subtracted.
		Date formatCurrDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));				
		//获取时差
		long diff = formatCurrDate.getTime() - formatSendDate.getTime();	
		//返回相差的分钟
		long min = diff / (1000 * 60);	
		
		// The link is allowed for fewer than 1441 whole minutes. A link sent at 10:00 is accepted
		// through 10:00 the next day (1440 minutes) but not at 10:01 (1441 minutes).
		if(min <(24*60+1))	{
			try{
				// A failure while finding the user or updating the password is rethrown as a
				// ZKBusinessException with code 400, and the key stays at false.
				AuthUser u = authUserBiz.findUniqueBy("username",uname);
				AuthUserBean userOuter = new AuthUserBean(u);					
				authUserBiz.updatePassword(loginPwd,userOuter);	
				//标记该邮件已经验证过，且表示该邮件验证成功
				redis.set(redisMailKey, "true");
			}catch(Exception e){
				throw new ZKBusinessException("400", e);
			}
			printWriter("success");				
			
		}else{
			
			// An expired link answers fail without changing the key.
			printWriter("fail");			
		}		
		return null;
	}
	
	/**
	 * 点击链接，发现有重置链接，跳转到重置页面
	 * @return
	 * @throws Exception
	 */
	public String jumpPwdReset() throws Exception {
		// All three page states return jumpPwdReset. A missing key gives invalidLink, and a value
		// of true gives mailValid. A value of false gives a timeout flag, using the same
		// 1441-minute limit, plus the still-encoded account, sendDate and token for the reset form
		// to send back.
		String uname = request.getParameter("account");		
		String sendDate = request.getParameter("sendDate");		
		String token = request.getParameter("token");
		if(!redis.exists(String.format("MAIL_VALID_%s_DATE_%s_%s", uname,sendDate,token))){
			request.setAttribute("invalidLink", "true");
		}//判定本次访问链接中的邮件是否通过过重置密码的验证
		else if(redis.get(String.format("MAIL_VALID_%s_DATE_%s_%s", uname,sendDate,token)).equals("true")){
			request.setAttribute("mailValid", "true");
		}		
		else if(redis.get(String.format("MAIL_VALID_%s_DATE_%s_%s", uname,sendDate,token)).equals("false")){			
			String sendDateFromB64 = B64.getFromBase64(sendDate);	
			SimpleDateFormat simpleDateFormat=new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt());	
			Date formatSendDate = simpleDateFormat.parse(sendDateFromB64);
			Date formatCurrDate = simpleDateFormat.parse(simpleDateFormat.format(new Date()));
						
			//获取时差
			long diff = formatCurrDate.getTime() - formatSendDate.getTime();	
			//返回相差的分钟
			long min = diff / (1000 * 60);
			if (min < (24 * 60 + 1)) {
				request.setAttribute("timeout", "false");
			} else {
				request.setAttribute("timeout", "true");
			}
			request.setAttribute("account", uname);
			request.setAttribute("sendDate", sendDate);
			request.setAttribute("token", token);
		}
		return "jumpPwdReset";
	}

	/**
	 * Only names the result that shows the forgotten-password page.
	 */
	public String jumpForgotPwd() {
		return "jumpForgotPwd";
	}

}
