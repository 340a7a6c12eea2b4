/*
 * Offers token-based login and logout over JSON. Login compares the MD5.entype form of the
 * password with the stored one and puts the user in the Shiro session. It then issues a random
 * UUID token, kept in Redis for fifteen minutes. Non-superusers also get resStr, a list of
 * module:resource pairs gathered from their groups' roles. Logout deletes the token, and
 * checkUserInfo repeats the password check without issuing one.
 */
package com.zk.auth.resources;

import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthUser;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.MD5;
import com.zk.common.util.Redis;
import com.zk.common.util.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/auth")
public class AuthPermResource {
	private static Logger logger = Logger.getLogger(AuthPermResource.class);
	
	@Context
	UriInfo uriInfo;
	@Context
	HttpServletRequest request;
	@Context
	HttpServletResponse response;
	
	@Autowired
	private ICommonGenericBiz commonGenericBiz;
	
	private Redis redis = Redis.getInstance();
	
	/**
	 * Token lifetime in seconds: 15 * 60 = 900.
	 */
	private final int LOGIN_TIME_OUT = 15 * 60;

	//单点登录
	@POST
	@Path("/login")
	@Produces("application/json")
	public JSONObject filterLogin(JSONObject json) throws JSONException {
		JSONObject retJson = new JSONObject();
		try {
			// Missing fields are used as empty strings instead of throwing.
			String username = json.has("username")? json.getString("username"):"";
			String password = json.has("password")? json.getString("password"):"";
			 
			AuthUser currentUser = commonGenericBiz.get(AuthUser.class, "username", username);
			if(Validator.isNotNull(currentUser)&&MD5.entype(password).equals(currentUser.getLoginPwd())){
				// 判断用户是否存在，如果存在就将用户直接放入Shiro会话里，避免其他页面登录认证。
				SecurityUtils.getSubject().getSession().setAttribute("user", currentUser);
				/*将匹配成功之后得到的token 字符串以string类型进行存储,并返回*/
				String token = UUID.randomUUID().toString();
				retJson.put("ret", token);
		        //将新生成的token存入redis并设置过期时间
				redis.set(token, json.getString("username"));
				redis.expire(token,LOGIN_TIME_OUT);
				
				if(currentUser.getIsSuperuser()){
					retJson.put("superuser",1);
				}else{
					retJson.put("superuser",0);
					
					StringBuilder resStr = new StringBuilder();
					//存一份存对应角色所拥有的权限 
					Set<AuthRolePermission> hasPermissions=new HashSet<AuthRolePermission>();
					Set<AuthGroup> authGroupSet=currentUser.getAuthGroupSet();
					for (AuthGroup authGroup:authGroupSet) {
						  Set<AuthRole> authRoleSet=authGroup.getAuthRoleSet();
						  for(AuthRole authRole:authRoleSet){
							  List<AuthRolePermission> authRolePermissionList=authRole.getAuthRolePermissionList();
						      for(Object obj:authRolePermissionList){
						    	  AuthRolePermission authRolePermission=(AuthRolePermission)obj;
						    	  hasPermissions.add(authRolePermission);
					          }
						  }
					}
					for(AuthRolePermission res:hasPermissions){
						// Only actions with exactly one colon are used. For example,
						// vis:VisRegistration,browse, becomes vis:VisRegistration&&vis:browse&&,
						// while vis:VisRegistration:res,browse, has two colons and is skipped.
						if(Validator.isNotNull(res.getActions()) && getKeyString(res.getActions(),":")==1){
							String[] menuArr = res.getActions().split(":");
							if(Validator.isNotNull(menuArr) && menuArr.length >=2){
								String[] resource = menuArr[1].split(",");
								for(String str:resource){
									resStr.append(menuArr[0]).append(":").append(str).append("&&");
								}
							}
						}
					}
					if(Validator.isNotNull(resStr)){
						retJson.put("resStr",resStr.toString());
						return retJson;
					}
				}
			}else{
				retJson.put("ret", "false");
				return retJson;
			}
		} catch (Exception e) {
			// Failures answer ret as the string false, unlike logout, which answers a boolean.
			retJson.put("ret", "false");
			return retJson;
		}
		return retJson;
	}
	
	/**
	 * Counts non-overlapping occurrences of key in s; for example, a:b:c with key : gives 2.
	 */
	public static int getKeyString(String s,String key){  
	    int count = 0;  
	    int index = 0;  
	    while((index=s.indexOf(key,index))!=-1) {    
	        index = index + key.length();  
	        count++;  
	    }  
	    return count;  
	} 
	
	@POST
	@Path("/logout")
	@Produces("application/json")
	public JSONObject logout(JSONObject json) throws JSONException {
		JSONObject retJson = new JSONObject();
		boolean ret = false;
		try {
			// ret is true only when a token was sent and is still in Redis, so an expired or
			// repeated logout answers false.
			if(json.has("token")){
				String token = json.getString("token");
				if(redis.exists(token)){
					redis.del(token);
					ret = true;
				}
			}else {
				ret = false;
			}
				
		} catch (Exception e) {
			logger.error("",e);
		}
		retJson.put("ret", ret);
		return retJson;
	}
	
	/**
	 * Issues no token; on success it stores the user in the Shiro session under user, as login
	 * does.
	 */
	public boolean checkUserInfo(JSONObject json) {
		boolean valid = false;
		try {
			String username = json.getString("username");
			String password = json.getString("password");

			AuthUser currentUser = commonGenericBiz.get(AuthUser.class, "username", username);
			if(currentUser!=null && MD5.entype(password).equals(currentUser.getLoginPwd())) {
				valid = true;
				// 企业账号存放在会话里
				SecurityUtils.getSubject().getSession().setAttribute("user", currentUser);
			}
		} catch (Exception e) {
			logger.error("",e);
		}
		return valid;
	}
}
