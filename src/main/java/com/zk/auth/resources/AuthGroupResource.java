/*
 * Two JSON POST endpoints for user groups. One loads a group by id and pushes each member's user
 * and role data to a client web service; ret is true only if every push answers ok. The other
 * makes sure a group and a role with remark defaultLogin exist, then adds or removes a user of
 * that group according to the request flag. Both log every exception and answer ret false.
 */
package com.zk.auth.resources;

import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthUser;
import com.zk.base.entity.BaseArea;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.MD5;
import com.zk.common.util.WebServiceOpUtil;
import com.zk.pers.entity.PersDepartmentBase;

import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 企业权限用户数据的操作
 */
@Path("/auth_group")
public class AuthGroupResource {
	private static Logger logger = Logger.getLogger(AuthGroupResource.class);
	@Autowired
	private ICommonGenericBiz commonGenericBiz;

	@SuppressWarnings("unchecked")
	@POST
	@Path("/updateAuthGroup")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject updateAuthGroup( JSONObject json) throws JSONException {
		JSONObject retJson = new JSONObject();
		try{
			// A missing or blank id becomes -1. If no group comes back, the loop is skipped and
			// the reply is an empty object with no ret key. A non-numeric id throws on parsing and
			// yields ret false.
			String authGroupId = json.optString("authGroupId", "-1");
			if(StringUtils.isBlank(authGroupId)){
				authGroupId ="-1";
			}
			AuthGroup authGroup = commonGenericBiz.get(AuthGroup.class, Integer.parseInt(authGroupId));
			if(authGroup!=null){
				Set<AuthUser> users = authGroup.getAuthUserSet();
				Set<AuthRole> roles = authGroup.getAuthRoleSet();
				Set<BaseArea> areas = new HashSet<BaseArea>();
				Set<PersDepartmentBase> depts = new HashSet<PersDepartmentBase>();
				JSONObject userInfo = null;
				JSONObject groupInfo = null;
				JSONArray areaIdsArr =  null;
				JSONArray deptIdsArr = null;
				JSONArray roleArr = null;
				for(AuthUser user : users){
					areas = user.getAreaSet();
					depts = user.getDeptSet();
					roles = authGroup.getAuthRoleSet();
					userInfo = new JSONObject();
					groupInfo = new JSONObject();
					// Only id, username, name, email and the superuser flag come from the entity;
					// the name, password and staff fields are sent with fixed values.
					userInfo.put("id", user.getId().toString());
					userInfo.put("username",user.getUsername());
					userInfo.put("first_name",user.getName());
					userInfo.put("last_name","");
					userInfo.put("is_resetPw", "0");
					userInfo.put("password", "");
					userInfo.put("pwd", "");
					userInfo.put("is_staff", "1");
					// 判断是否为超级管理员，1：是超级管理员
					userInfo.put("is_superuser", user.getIsSuperuser()==true ? "1" : "0");
					userInfo.put("email",user.getEmail());
					areaIdsArr = new JSONArray();
					deptIdsArr = new JSONArray();
					roleArr = new JSONArray();
					for(BaseArea area: areas){
						JSONObject areaId = new JSONObject();
						areaId.put("area_id", area.getId().toString());
						areaIdsArr.put(areaId);
					}
					for(PersDepartmentBase dept: depts){
						JSONObject deptId = new JSONObject();
						deptId.put("dept_id", dept.getId().toString());
						deptIdsArr.put(deptId);
					}
					// Role id 1 is left out of the list sent to the client; every other role is
					// sent by id.
					for(AuthRole role: roles){
						if(1==role.getId()){
							continue;
						}else{
							JSONObject roleId = new JSONObject();
							roleId.put("id", role.getId().toString());
							roleArr.put(roleId);
						}
					}
					userInfo.put("areas", areaIdsArr);
					userInfo.put("depts", deptIdsArr);
					groupInfo.put("groups", roleArr);
					// 调用客户端的WebService来实时更新客户端的用户信息权限
					JSONObject retValue = WebServiceOpUtil.sendCommand(WebServiceOpUtil.WEBSERVICEIP, "UserService", "SetUser", new Object[] {userInfo.toString(),groupInfo.toString()});
					if (retValue != null && "ok".equalsIgnoreCase(retValue.getString("ret"))) {
						// optBoolean keeps an earlier false, so ret stays true only while every
						// push so far answered ok; for example, ok, fail, ok ends as false.
						retJson.put("ret", retJson.optBoolean("ret", true));
					} else {
						retJson.put("ret", false);
					}
				}
				
			}
		}catch(Exception e){
			logger.error("", e);
			retJson.put("ret", false);
		}
		return retJson;
	}

	// 自动添加（或删除）默认登录信息
	@SuppressWarnings("unchecked")
	@POST
	@Path("/autoAddDefaultUser")
	@Produces(MediaType.APPLICATION_JSON)
	public JSONObject autoAddDefaultUser(JSONObject json) throws Exception {
		JSONObject retJson = new JSONObject();
		try {
			AuthGroup authGroup = null;
			// Group and role are found by remark, so repeated calls reuse them. After a merge, the
			// row is fetched again to get the stored instance.
			authGroup = commonGenericBiz.get(AuthGroup.class, "remark", "defaultLogin");
			if (authGroup == null) {
				AuthGroup authGroupTemp = new AuthGroup();
				authGroupTemp.setRemark("defaultLogin");
				authGroupTemp.setName("默认登录组");
				commonGenericBiz.merge(authGroupTemp);
				authGroup = commonGenericBiz.get(AuthGroup.class, "remark", "defaultLogin");
			}
			Set<AuthGroup> groupSet = new HashSet<AuthGroup>();
			groupSet.add(authGroup);
			
			AuthRole authRole = commonGenericBiz.get(AuthRole.class, "remark", "defaultLogin");
			if (authRole == null){
				AuthRole authRoleTemp = new AuthRole();
				authRoleTemp.setRemark("defaultLogin");
				authRoleTemp.setName("默认登录");
				authRoleTemp.setAuthGroupSet(groupSet);
				commonGenericBiz.merge(authRoleTemp);
				authRole = commonGenericBiz.get(AuthRole.class, "remark", "defaultLogin");
				// the role's merge above stored the group link (both entities own auth_group_role)
				
				AuthRolePermission authRolePerm = new AuthRolePermission();
				// These permission actions are merged only when the role is first created; an
				// existing role keeps the permissions it already has.
				authRolePerm.setActions("vis:sys");
				authRolePerm.setAuthRole(authRole);
				commonGenericBiz.merge(authRolePerm);
				
				authRolePerm.setActions("vis:VisRegistration,");
				authRolePerm.setAuthRole(authRole);
				commonGenericBiz.merge(authRolePerm);

				authRolePerm.setActions("vis:VisRegistration:res,browse,");
				authRolePerm.setAuthRole(authRole);
				commonGenericBiz.merge(authRolePerm);
			}

			String userName = json.getString("userName");
			String loginPwd = json.getString("loginPwd");
			// Stored as its MD5.entype form, which is the form the password checks in
			// AuthPermResource compare against.
			String encryptPwd = MD5.entype(loginPwd);
			
			AuthUser authUser = commonGenericBiz.get(AuthUser.class, "username", userName);
			// Four cases. No user with the flag true creates an active, non-superuser member of
			// the default group. No user with the flag false does nothing. An existing
			// default-group member with the flag false is deleted. Any other existing user is left
			// untouched, password included.
			boolean isDefaultLogin = json.getBoolean("isDefaultLogin");
			if (authUser == null) {
				if (isDefaultLogin) {
					AuthUser authUserTemp = new AuthUser();
					authUserTemp.setUsername(userName);
					authUserTemp.setLoginPwd(encryptPwd);
					authUserTemp.setAuthGroupSet(groupSet);
					authUserTemp.setIsActive(true);
					authUserTemp.setIsSuperuser(false);
					commonGenericBiz.merge(authUserTemp);
				}
			} else {
				if (!isDefaultLogin && authUser.getAuthGroupSet().contains(authGroup)) {
					commonGenericBiz.deleteById(AuthUser.class, authUser.getId());
				}
			}
			retJson.put("ret", true);
		} catch (Exception e) {
			logger.error("", e);
			retJson.put("ret", false);
		}
		return retJson;
	}

}
