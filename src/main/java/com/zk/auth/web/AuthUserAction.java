/*
 * Handles web requests for managing user accounts: listing, adding or editing, deleting, loading
 * the edit form, checking usernames and passwords, and changing the password. getById loads a user
 * and stores it in the session under "tempAuthUser" plus its id. edit and setAuthUserMoreInfo
 * later read that copy back to keep or re-hash the password and to pass the previous state to
 * mergeAuthUser, so getById must run for a user before edit saves it. Most handlers reply through
 * writerRetResult with retStr and msgStr, where "400" marks a failure.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthGroupBiz;
import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthBioTemplate;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.auth.innerinvoke.bean.AuthUserBean;
import com.zk.auth.util.AuthConstUtil;
import com.zk.auth.util.AuthPermUtil;
import com.zk.base.entity.BaseArea;
import com.zk.common.aop.annotation.LogDB;
import com.zk.common.aop.annotation.LogDBItem;
import com.zk.common.aop.annotation.LogRequest;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.web.CrudAction;
import com.zk.pers.entity.PersDepartmentBase;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.json.JSONArray;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 用户Action
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
@Controller
@Scope("prototype")
public class AuthUserAction extends CrudAction<AuthUser, IAuthUserBiz> {
	
	// Form data for edit and isExist is read from this object; isExistPassword and updatePassword
	// overwrite it with the current user.
	private AuthUser authUser = new AuthUser();
	
	@Autowired
	private IAuthGroupBiz authGroupBiz;
	
	@Override
	public String getAll(){
		// The query entity carries isBuildIn false into the inherited listing.
		entity.setIsBuildIn(false);
		return super.getAll();
	}

	// Saves a new or changed user in a fixed order: permission check, default dashboard for new
	// users, password and timestamp handling, rebuilding of the group, department and area sets
	// from comma-separated id parameters, and finally mergeAuthUser with the raw password and the
	// session copy of the old user. Any exception becomes a 400 reply carrying its message, and
	// the finally block writes the reply on every path.
	@Override
	@LogRequest(requestParams = "authUser.username")
	public String edit() {
		try {
			//非超级管理员不能设置超级管理员标志，也不能修改超级管理员
			if(!AuthPermUtil.getCurrentUser().getIsSuperuser() && (authUser.getIsSuperuser()!=null || authUser.getId()!=null && Boolean.TRUE.equals(biz.get(authUser.getId()).getIsSuperuser()))){
				// Reached when the caller is not a superuser and either the form sent any
				// isSuperuser value, even false, or the id belongs to a stored superuser; && binds
				// tighter than ||, so the stored-user lookup runs only when an id is present.
				retStr = "400";
				msgStr = "${auth_user_noPermissionToEdit}";
				return null;
			}
			if(authUser.getId()==null){
				//添加用户时创建默认的shortCut
				authUser.setAuthUserDashboardList(new AuthDataReslover().getDefDashboardList(authUser));
			}
			
			// The raw password is kept before setAuthUserMoreInfo may replace it with a hash,
			// because mergeAuthUser receives the raw value separately.
			String loginPwd=authUser.getLoginPwd();
			//添加时对密码加密，修改时，若修改了则对新密码加密
			setAuthUserMoreInfo(loginPwd);
			//用户重新分配角色，组织，区域，部门时
			String[] groupIds = request.getParameter("groupIds").split(",");
			String[] deptIds = request.getParameter("deptIds").split(",");
			String[] areaIds = request.getParameter("areaIds").split(",");
			// An empty parameter splits to a single empty string, which assembleAuthUserRalation
			// skips; a missing parameter gives null, the split throws, and the request ends as a
			// 400 reply.
			assembleAuthUserRalation(groupIds, deptIds, areaIds);
			String fingerId = request.getParameter("fingerId");
			String fingerTemplate = request.getParameter("fingerTemplate");
			// For a new user the key becomes "tempAuthUsernull", which getById never sets, so this
			// is normally null.
			AuthUser oldAuthUser = (AuthUser)request.getSession().getAttribute("tempAuthUser" + authUser.getId());
			biz.mergeAuthUser(fingerId, fingerTemplate,oldAuthUser, authUser,loginPwd);
		} catch (Exception e) {
			retStr = "400";
			msgStr = e.getMessage();
			logger.error("", e);
			return null;
		}finally{
			writerRetResult(retStr, msgStr);
		}
		return null;
	}

	// Replaces the user's group, department and area sets with new entities that hold only their
	// ids. Empty strings are skipped, so "3,,5" yields ids 3 and 5; a non-numeric entry throws
	// NumberFormatException up to edit. Each set is always replaced, so an empty parameter clears
	// that relation.
	private void assembleAuthUserRalation(String[] groupIds, String[] deptIds,String[] areaIds) {
		Set<AuthGroup> groupSet = new HashSet<AuthGroup>();
		Set<PersDepartmentBase> deptSet = new HashSet<PersDepartmentBase>();
		Set<BaseArea> areaSet = new HashSet<BaseArea>();
		
		for (String groupId : groupIds) {
			if(!"".equals(groupId)){
				AuthGroup group = new AuthGroup();
				group.setId(Integer.parseInt(groupId));
				groupSet.add(group);
			}
		}
		for (String deptId : deptIds) {
			if(!"".equals(deptId)){
				PersDepartmentBase dept = new PersDepartmentBase();
				dept.setId(Integer.parseInt(deptId));
				deptSet.add(dept);
			}
		}
		for (String areaId : areaIds) {
			if(!"".equals(areaId)){
				BaseArea area = new BaseArea();
				area.setId(Integer.parseInt(areaId));
				areaSet.add(area);
			}
		}
		authUser.setAuthGroupSet(groupSet);
		authUser.setDeptSet(deptSet);
		authUser.setAreaSet(areaSet);
	}

	// A new user's password is always hashed with MD5.entype. For an existing user a sent password
	// is hashed only when it differs from the stored value in the session copy, so resubmitting
	// the stored hash keeps it as is, and a missing password keeps the stored one. Both
	// existing-user branches need the session copy from getById, or getLoginPwd is called on null
	// and throws.
	private void setAuthUserMoreInfo(String loginPwd) {
		
		if(authUser.getId() == null){
			String encryptPwd = MD5.entype(loginPwd);
			authUser.setLoginPwd(encryptPwd);
		}else{
			if(loginPwd != null){
				AuthUser oldAuthUser = (AuthUser)request.getSession().getAttribute("tempAuthUser" + authUser.getId());
				if(!loginPwd.equals(oldAuthUser.getLoginPwd())){
					String encryptPwd = MD5.entype(loginPwd);
					authUser.setLoginPwd(encryptPwd);
				}
			}else{
				AuthUser oldAuthUser = (AuthUser)request.getSession().getAttribute("tempAuthUser" + authUser.getId());
				authUser.setLoginPwd(oldAuthUser.getLoginPwd());
			}
		}
		
		// The same clock reading stamps changeTime for an existing user or createTime for a new
		// one.
		long currTime = System.currentTimeMillis();
		if(authUser.getId() != null && !"".equals(authUser.getId().toString())){
			authUser.setChangeTime(new Timestamp(currTime));
		}else {
			authUser.setCreateTime(new Timestamp(currTime));
		}
		// Unset flags default to false, so a form that omits isActive saves an inactive user.
		if(authUser.getIsSuperuser() == null){
			authUser.setIsSuperuser(false);
		}
		if(authUser.getIsActive() == null){
			authUser.setIsActive(false);
		}
	}

	// Deletes the users listed in the comma-separated ids parameter. Ids are checked in order and
	// the loop stops at the first that is the logged-in user, is id 1, or is a superuser while the
	// caller is not; any such hit cancels the whole delete. Otherwise the collected usernames,
	// e.g. "ann,bob" for two ids, travel with the caller to delAuthUsers.
	@LogDB(items = @LogDBItem(entityClass = "AuthUser", entityFields = "username"))
	public String del() {
		try {
			String[] ids = request.getParameter("ids").split(",");
			AuthUser user = (AuthUser)request.getSession().getAttribute("user");
			String usernames = "";
			boolean isAdminUser=false;
			boolean isSelf = false;
			for (String id : ids) {
				// Looked up first so its superuser flag and username are at hand; when no record
				// exists, u is null and the later use of u throws into the catch.
				AuthUser u = biz.get(Integer.valueOf(id));
				//不能删除当前登录用户
				if(user.getId().equals(Integer.valueOf(id))){
					retStr = "400";
					msgStr = "${auth_user_noDelSelf}";
					isSelf=true;
					break;
				}
				// The Integer is unboxed against the int literal, so this compares by value.
				if(Integer.valueOf(id)==1){
					retStr = "400";
					msgStr = "${common_prompt_initDataCanNotDel}";
					isAdminUser=true;
					break;
				}
				//非超级管理员不能删除超级管理员
				if(!user.getIsSuperuser()&&u.getIsSuperuser()){
					isAdminUser=true;
					retStr = "400";
					msgStr = "${auth_user_noPermissionToDel}";
					break;
				}else{
					if(usernames.length()==0)
						usernames = u.getUsername();
					else
						usernames += "," + u.getUsername();
				}
			} 
			if(!isAdminUser&&!isSelf){
				AuthUserBean userOuter = new AuthUserBean(user);
				userOuter.setUsernames(usernames);
				biz.delAuthUsers(ids, userOuter);
			}
		}catch(Exception e){
			retStr = "400";
			msgStr = e.getMessage();
		}finally{
			writerRetResult(retStr, msgStr);
		}
		return null;
	}


	// With no id, the session's finger count and generic copy are reset and a blank form opens.
	// Otherwise three tree strings are built for groups, departments and areas, each entry
	// "id^name^parentId" with -999 marking a root, e.g. "4^Admins^-999,7^Staff^4"; departments
	// whose visible() is false are left out.
	@Override
	public String getById() {
		try {
			if (id == null) {
				request.getSession().setAttribute("fingerIdCount", 0);
				request.getSession().setAttribute("tempAuthUser", null);
				return "editPage";
			}
			AuthUser tempAuthUser = biz.get(id);
			Set<AuthGroup> groupSet = tempAuthUser.getAuthGroupSet();
			StringBuffer groupCallData = new StringBuffer();
			if (null != groupSet) {
				for (AuthGroup group : groupSet) {
					if (null == group.getParentGroup()) {
						groupCallData.append(group.getId() + "^"+ group.getName() + "^" + "-999" + "," );
					} else {
						groupCallData.append(group.getId() + "^"+ group.getName() + "^"	+ group.getParentGroup().getId() + ",");
					}
				}
			}
			
			/*
			 * 组装部门回显树数据
			 */
			Set<PersDepartmentBase> deptSet = tempAuthUser.getDeptSet();
			StringBuffer deptCallData = new StringBuffer();
			if (null != deptSet) {
				for (PersDepartmentBase dept : deptSet) {
					if(!dept.visible())
						continue;
					if (null == dept.getParentId()) {
						deptCallData.append(dept.getId() + "^"+ dept.getName() + "^" + "-999" + ",");
					} else {
						deptCallData.append(dept.getId() + "^"+ dept.getName() + "^"+ dept.getParentId() + ",");
					}
				}
			}
			
			/**
			 * 组装区域回显树数据
			 */
			Set<BaseArea> areaSet = tempAuthUser.getAreaSet();
			StringBuffer areaCallData = new StringBuffer();
			if (null != areaSet) {
				for (BaseArea area : areaSet) {
					if (null == area.getParentArea()) {
						areaCallData.append(area.getId() + "^"+ area.getName() + "^" + "-999" + ",");
					} else {
						areaCallData.append(area.getId() + "^"+ area.getName() + "^"+ area.getParentArea().getId() + ",");
					}
				}
			}
			// Each buffer ends with a trailing comma, which substring cuts off; an empty buffer is
			// passed as "" so substring(0, -1) is never called.
			request.setAttribute("groupCallData", "".equals(groupCallData.toString())? "" : groupCallData.substring(0, groupCallData.length() - 1));
			request.setAttribute("deptCallData", "".equals(deptCallData.toString()) ? "" : deptCallData.substring(0,deptCallData.length() - 1));
			request.setAttribute("areaCallData", "".equals(areaCallData.toString()) ? "" : areaCallData.substring(0,areaCallData.length() - 1));
			request.getSession().setAttribute("tempAuthUser", tempAuthUser);
			//按用户编号另存，在多个页签中编辑不同用户时，保存时取各自的原数据
			request.getSession().setAttribute("tempAuthUser" + id, tempAuthUser);
			// Fingerprint templates go out as two parallel JSON arrays in set order, template
			// numbers and template texts. fingerIdCount counts only those whose version equals
			// AuthConstUtil.FP_BIO_VERSION, so templates of other versions are listed but not
			// counted.
			List<String> fingerIdList = new ArrayList<String>();
			List<String> fpTemplateList = new ArrayList<String>();
			AuthBioTemplate fpTemplate = null;
			int fingerIdCount = 0;
			Set<AuthBioTemplate> fpTemplateSet = tempAuthUser.getAuthBioTemplateSet();
			for (Iterator<AuthBioTemplate> it = fpTemplateSet.iterator(); it.hasNext();) {
				fpTemplate = it.next();
				fingerIdList.add(String.valueOf(fpTemplate.getTemplateNo()));
				fpTemplateList.add(fpTemplate.getTemplate());
				if(AuthConstUtil.FP_BIO_VERSION.equals(fpTemplate.getVersion())){
					fingerIdCount++;
				}
			}
			JSONArray fingerIdJson = JSONArray.fromObject(fingerIdList);
			JSONArray fpTemplateJson = JSONArray.fromObject(fpTemplateList);
			request.setAttribute("fingerIdList", fingerIdJson);
			request.setAttribute("templateList", fpTemplateJson);
			request.setAttribute("fingerIdCount", fingerIdCount);
		} catch (Exception e) {
			throw e;
		}
		request.setAttribute("editPage", true);
		return "editPage";
	}

	// isExist becomes true when no user matches the name case-insensitively, meaning the name is
	// free. The username parameter holds the name before editing; when it equals the new name
	// ignoring case no lookup runs and isExist keeps whatever value it had. Without that parameter
	// the name is always checked.
	public String isExist() {
		try {
			if (request.getParameter("username") != null) {
				// 编辑时，改过用户名才查询
				if (!authUser.getUsername().toLowerCase().equals(request.getParameter("username").toLowerCase())) {
					AuthUser dbUser = biz.getNoCaseSensitive(authUser.getUsername());
					isExist = (dbUser == null);
				}
			}else{
				//添加时查询
				AuthUser dbUser = biz.getNoCaseSensitive(authUser.getUsername());
				isExist = (dbUser == null);
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(isExist);
		return null;
	}
	
   // With oldPassword, returns true when its MD5.entype hash equals the current user's stored
   // password; without it, returns the negation of biz.isExist for the current user.
   public String isExistPassword(){
		boolean ret = false; 
		try {
			authUser = AuthPermUtil.getCurrentUser();
			if(request.getParameter("oldPassword") != null){		//判断旧密码是否相同
				if(authUser.getLoginPwd().equals(MD5.entype(request.getParameter("oldPassword")))){
					ret = true;
				}
			}else{
				ret = !biz.isExist(authUser); 
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		printWriter(ret);
		return null;
   } 
   
	/**
	 * 更改密码
	 */
	public String updatePassword() {
		try {
			authUser = AuthPermUtil.getCurrentUser();
			String oldPassword = request.getParameter("oldPassword");
			String newPassword = request.getParameter("newPassword");
			if (!"true".equals(PropertiesUtil.getValue("eco.integate.enabled")) && !"true".equals(PropertiesUtil.getValue("third.integate.enabled"))) {
				//非集成时在此核对旧密码（集成时由外部系统核对）
				if (AuthPermUtil.verifyLoginPwd(oldPassword)) {
					// The new password is trimmed before hashing, so surrounding spaces are
					// dropped; a null newPassword throws and ends as a 400 reply.
					authUser.setLoginPwd(MD5.entype(newPassword.trim()));
					biz.merge(authUser);
					retStr = "ok";
				} else {
					retStr = "400";
					msgStr = "${auth_login_userOrPwdError}";
				}
			} else {		
       		   // updatePwd is called by reflection on the bean named authUserTransit with the
       		   // username and a JSON string of the trimmed old and new passwords. Only an
       		   // error_code of "0" stores the new hash locally; another code becomes the message,
       		   // and a null reply gives 400 with msgStr unchanged. A missing bean or method throws
       		   // into the catch.
       		   JSONObject pwdInfo = new JSONObject();
       		   pwdInfo.put("old_pwd", oldPassword.trim());
       		   pwdInfo.put("new_pwd", newPassword.trim());
       		   
       		   //access service
       		   ApplicationContext ac = ApplicationContextUtil.getContext();
       		   
       		   Object transitBean = ac.getBean("authUserTransit");
		       Method method = transitBean.getClass().getMethod("updatePwd", JSONObject.class);
		       
		       JSONObject json = new JSONObject();								   
		       json.put("username", authUser.getUsername());
		       json.put("pwdInfo", pwdInfo.toString());
		       
		       JSONObject retValue = (JSONObject) method.invoke(transitBean, json);
		       if(retValue != null && "0".equalsIgnoreCase(retValue.getString("error_code"))){
		    	   authUser.setLoginPwd(MD5.entype(newPassword.trim()));
		    	   biz.merge(authUser);
		    	   retStr = "ok";
		       }else{
		    	   retStr = "400";
		    	   if(null != retValue){
		    		   msgStr = retValue.getString("error_code");
		    	   }
		       }
			}
		} catch (Exception e) { 
			retStr = "400";
			msgStr = e.getMessage();
			logger.error("", e);
		}
        // Placed after the catch, so success and failure both answer the request.
        writerRetResult(retStr, msgStr);
		return null;
	}
	
	// Replies with the stored user's id and whether an email is set, e.g. "12" and "true"; nothing
	// is written when the session user is no longer found.
	public String isSetMail(){
		AuthUser sessionUser = (AuthUser)request.getSession().getAttribute("user");
		try {
			AuthUser user = biz.get(sessionUser.getId());
			if(user != null){
				String email = user.getEmail();
				boolean isSetMail = false;
				if(email != null && !"".equals(email))
					isSetMail = true;
				writerRetResult(user.getId()+"", isSetMail+"");
			}
			return null;
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
	}
	
	// Replies true or false from AuthPermUtil.verifyLoginPwd on the loginPwd parameter.
	public String verifyLoginPwd(){
		boolean ret = false;
		try {
			ret = AuthPermUtil.verifyLoginPwd(request.getParameter("loginPwd"));
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		} 
		writerRetResult(ret);
		return null;
	}
	
	// Unlike isSetMail, returns the result directly and treats a whitespace-only address as no
	// email through StringUtils.isBlank.
	public boolean hasEmail(){
		boolean ret = false;
		
		AuthUser user = biz.get(AuthPermUtil.getCurrentUser().getId());
		if(user != null && !StringUtils.isBlank(user.getEmail())){
			ret = true;
		}
			
		return ret;
	}
	
	// Exposes authUser to code that reads it by property path, such as authUser.username named in
	// edit's @LogRequest.
	public AuthUser getAuthUser() {
		return authUser;
	}

}
