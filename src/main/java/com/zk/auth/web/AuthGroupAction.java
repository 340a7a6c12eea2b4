/*
 * Serves user-group requests on top of the inherited CrudAction fields (`entity`, `biz`,
 * `request`, `response`, `retJson`, `retStr`, `msgStr`): listing, saving, deleting, loading for
 * edit, name checks and JSON trees for tree widgets. Prototype scope gives each instance its own
 * `authGroup`, which request parameters fill before edit, isExist and isItself run, and its own
 * `isItselfOrChild` flag, which isItself and isChild share. Most methods write their answer
 * through writerRetResult or printWriter and return null. getById returns the "editPage" view
 * instead, and getAll returns whatever the base listing returns.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthGroupBiz;
import com.zk.auth.entity.AuthGroup;
import com.zk.auth.entity.AuthRole;
import com.zk.common.aop.annotation.LogDB;
import com.zk.common.aop.annotation.LogDBItem;
import com.zk.common.aop.annotation.LogRequest;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.web.CrudAction;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class AuthGroupAction extends CrudAction<AuthGroup, IAuthGroupBiz> {

	/**
	 * 用户组对象
	 */
	private AuthGroup authGroup = new AuthGroup();

	/**
	 * 判断是否为自身或子节点
	 */
	private boolean isItselfOrChild = true;

	/**
	 * 覆盖方法，获得所有用户组
	 */
	@Override
	public String getAll() {
		// Marks the inherited query entity as not built-in before delegating to the base listing.
		entity.setIsBuildIn(false);
		return super.getAll();
	}

	@Override
	@LogRequest(requestParams = { "authGroup.name" })
	public String edit() {

		// roleIds is a comma-separated id list, and an empty string gives no roles; e.g. "3,7"
		// yields two AuthRole objects with only ids 3 and 7 set. A non-numeric id makes parseInt
		// throw.
		String tempRoleIds = request.getParameter("roleIds");
		String[] roleIdArray = "".equals(tempRoleIds) ? new String[0] : tempRoleIds.split(",");
		Set<AuthRole> roleSet = new HashSet<AuthRole>();
		AuthRole authRole = null;
		for (String roleId : roleIdArray) {
			authRole = new AuthRole();
			authRole.setId(Integer.parseInt(roleId));
			roleSet.add(authRole);
		}

		// A missing parent, or a parent id of 0 or less, means top level, so the parent is
		// cleared; e.g. the -1 "all choice" node from getParentGroupTreeJson ends up here as no
		// parent.
		if (authGroup.getParentGroup() == null || authGroup.getParentGroup().getId() == null
			|| authGroup.getParentGroup().getId() <= 0) {
			authGroup.setParentGroup(null);
		}

		authGroup.setAuthRoleSet(roleSet);
		long currTime = System.currentTimeMillis();
		// An id marks an update: the user set and create time are copied from the stored group
		// rather than taken from the request-bound object, and only the change time is new.
		if (authGroup.getId() != null && !"".equals(authGroup.getId().toString())) {
			authGroup.setChangeTime(new Timestamp(currTime));

			AuthGroup ag = biz.get(authGroup.getId());
			authGroup.setAuthUserSet(ag.getAuthUserSet());
			authGroup.setCreateTime(ag.getCreateTime());
		} else {
			authGroup.setCreateTime(new Timestamp(currTime));
		}
		// authGroup is reassigned to merge's result, and that result's id is what gets sent below.
		authGroup = biz.merge(authGroup);
		// When the integate.enabled property is exactly "true", the saved id is added to retJson
		// and posted to auth_group/updateAuthGroup; any failure there becomes a
		// ZKBusinessException with code 400.
		if ("true".equals(PropertiesUtil.getValue("integate.enabled"))) {
			try {
				retJson.put("authGroupId", authGroup.getId());
				PropertiesUtil.sendWebRequest("auth_group/updateAuthGroup", retJson);
			} catch (Exception e) {
				throw new ZKBusinessException("400", e);
			}
		}
		retStr = "ok";
		writerRetResult(retStr, msgStr);
		return null;
	}

	@LogDB(items = { @LogDBItem(entityClass = "AuthGroup", idsNameInReq = "id", entityFields = { "name" }) })
	public String del() {
		try {
			// The guards run in order: child groups, then assigned users, then the
			// administratorGroup remark, each answering "500" with a message key; only a group
			// passing all three is deleted. A bad id or any other exception answers "400", and the
			// finally block writes the result on every path.
			int id = Integer.parseInt(request.getParameter("id"));
			retJson.put("id", id);
			AuthGroup group = biz.get(id);
			if (group.getChildGroupList().size() > 0) {
				retStr = "500";
				msgStr = "${auth_group_containSubGroupPrompt}";
			} else if (group.getAuthUserSet().size() > 0) {
				retStr = "500";
				msgStr = "${auth_group_containRolePrompt}";
			} else if ("administratorGroup".equals(group.getRemark())) {
				retStr = "500";
				msgStr = "${auth_group_notDeleteSuperGroup}";
			} else {
				biz.deleteById(id);
				retStr = "ok";
			}
		} catch (Exception e) {
			retStr = "400";
			return null;
		} finally {
			writerRetResult(retStr, msgStr);
		}
		return null;
	}

	@Override
	public String getById() {
		try {

			// Role ids are joined with a trailing comma, which is then cut off; e.g. roles 3 and 7
			// give "3,7," and then "3,7", in set iteration order. With no roles, the roleIds
			// attribute is not set. Any failure becomes a 400 ZKBusinessException.
			Integer groupId = Integer.parseInt(request.getParameter("id"));

			String roleIds = "";

			authGroup = biz.get(groupId);

			Set<AuthRole> roleSet = authGroup.getAuthRoleSet();
			if (roleSet != null && roleSet.size() > 0) {
				for (AuthRole role : roleSet) {
					roleIds += role.getId() + ",";
				}
				request.setAttribute("roleIds", roleIds.substring(0, roleIds.length() - 1));
			}
			request.setAttribute("tempAuthGroup", authGroup);
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		request.setAttribute("editPage", true);
		return "editPage";
	}

	public String isExist() {
		try {
			// With a name parameter, the lookup runs only when the bound name differs
			// case-insensitively; e.g. "Sales" against "sales" skips it and leaves isExist
			// unchanged. The written value is the negation of biz.isExist, so it is true when the
			// biz reports no match.
			if (request.getParameter("name") != null) {
				if (!authGroup.getName().toLowerCase().equals(request.getParameter("name").toLowerCase())) {
					isExist = !biz.isExist(authGroup);
				}
			} else {
				isExist = !biz.isExist(authGroup);
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(isExist);
		return null;
	}

	@SuppressWarnings("unchecked")
	public String getAllJsonData() {
		try {

			// Writes a flat array of {id, name, code}, where code comes from the group's remark.
			List<AuthGroup> groupList = biz.getAll();
			response.setCharacterEncoding("UTF-8");
			JSONArray jsonArray = new JSONArray();
			JSONObject jsonObject = null;
			for (AuthGroup gourp : groupList) {
				jsonObject = new JSONObject();
				jsonObject.put("id", gourp.getId());
				jsonObject.put("name", gourp.getName());
				jsonObject.put("code", gourp.getRemark());
				jsonArray.put(jsonObject);
			}
			retStr = "ok";
			printWriter(jsonArray);
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}

		return null;
	}

	/**
	 * 功能描述： 获得树结构数据
	 * 
	 * 参数："filterId": 需要被过滤的Id
	 * 
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public String getParentGroupTreeJson() throws Exception {
		// Ids are compared as strings, so a filterId of "5" leaves out only group 5 and a null
		// filterId leaves out none. The remaining groups sit under one open "all choice" node with
		// id -1, which is wrapped in a root with id 0.
		String filterId = request.getParameter("filterId");
		System.out.print(filterId);
		List<AuthGroup> groupList = biz.getAll();
		response.setCharacterEncoding("UTF-8");
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;
		JSONObject mainJsonObject = new JSONObject();
		JSONObject styleJsonObject = new JSONObject();
		JSONArray styleJsonArray = new JSONArray();
		for (AuthGroup parentGroup : groupList) {
			if (!parentGroup.getId().toString().equals(filterId)) {
				jsonObject = new JSONObject();
				jsonObject.put("id", parentGroup.getId());
				jsonObject.put("text", parentGroup.getName());
				jsonArray.put(jsonObject);
				jsonObject = null;
			}
		}
		styleJsonObject.put("id", -1);
		styleJsonObject.put("text", "${common_tree_allChoice}");// 可选
		styleJsonObject.put("open", 1);
		styleJsonObject.put("item", jsonArray);
		styleJsonArray.put(styleJsonObject);
		mainJsonObject.put("id", 0);
		mainJsonObject.put("item", styleJsonArray);
		printWriter(mainJsonObject);
		return null;
	}

	/**
	 * 生成xtree树形菜单
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String getGroupTreeJson() {
		try {
			// Starts only from non-built-in groups that have no parent, and recursion adds their
			// children. The result is wrapped as {id: 0, item: [...]}, and any exception writes
			// "false" instead.
			List<AuthGroup> groups = biz.findBy("isBuildIn", false);
			JSONArray jsonArray = new JSONArray();
			JSONObject map = null;
			for (AuthGroup authGroup : groups) {
				if (authGroup.getParentGroup() == null) {
					recursiveGroup(authGroup, jsonArray);
				}
			}
			map = new JSONObject();
			map.put("id", 0);
			map.put("item", jsonArray);
			printWriter(map);
		} catch (Exception e) {
			printWriter("false");
		}

		return null;
	}

	@SuppressWarnings("unchecked")
	private void recursiveGroup(AuthGroup group, JSONArray superArray) throws Exception {

		// Depth-first: the "item" key is added only when a group has children, so leaves carry
		// just id and text, and recursion depth equals tree depth.
		JSONObject superJson = new JSONObject();
		superJson.put("id", group.getId());
		superJson.put("text", group.getName());
		JSONArray childArray = null;
		if (group.getChildGroupList().size() > 0) {
			childArray = new JSONArray();
			for (AuthGroup authGroup : group.getChildGroupList()) {
				recursiveGroup(authGroup, childArray);
			}
			superJson.put("item", childArray);
		}
		superArray.put(superJson);
	}

	/**
	 * 
	 * 函数功能：判断是否为自身或者自身下面的子节点
	 * 
	 * @return String
	 */

	public String isItself() {
		try {
			// id is the group being edited and authGroup's parent id is the proposed parent. If
			// they are equal, the answer is false. A top-level proposed parent cannot lie below
			// id, so the answer is true. Otherwise isChild searches id's subtree. Without an id
			// parameter, the flag is written unchanged.
			String id = request.getParameter("id");
			if (id != null) {
				AuthGroup parentGroup = biz.get(authGroup.getParentGroup().getId());
				if (parentGroup != null && parentGroup.getId().equals(Integer.valueOf(id))) {
					isItselfOrChild = false;
				} else if (parentGroup != null && parentGroup.getParentGroup() == null) {
					isItselfOrChild = true;
				} else {
					isChild(Integer.parseInt(id));
				}
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		writerRetResult(isItselfOrChild);
		return null;

	}

	/**
	 * 
	 * 函数功能：迭代判断该节点是否为自身下的子节点
	 * 
	 * @return boolean
	 */
	@SuppressWarnings("unused")
	private boolean isChild(int id) {
		try {
			// Visits id and every group below it depth-first and sets the shared flag to false
			// when any of them is the proposed parent; e.g. editing group 2 with child 5 and
			// proposing 5 gives false. The flag is never set back to true here, so the recursive
			// calls' return values are not needed.
			AuthGroup auGroup = biz.get(id);
			List<AuthGroup> childGroups = auGroup.getChildGroupList();
			if (childGroups.size() != 0) {
				for (AuthGroup au : childGroups) {
					isChild(au.getId());
				}
			}
			if (authGroup.getParentGroup().getId().equals(auGroup.getId())) {
				isItselfOrChild = false;
			}
		} catch (Exception e) {
			throw new ZKBusinessException("400", e);
		}
		return isItselfOrChild;
	}

	public AuthGroup getAuthGroup() {
		return authGroup;
	}

	public void setAuthGroup(AuthGroup authGroup) {
		this.authGroup = authGroup;
	}

}
