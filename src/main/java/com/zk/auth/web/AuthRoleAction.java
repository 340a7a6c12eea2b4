/*
 * Serves the role-management requests: listing roles that are not built in, saving a role together
 * with its permission links, deleting roles that no user group uses, checking that a name is
 * unique, and building JSON permission trees. Local permissions are built by walking one system's
 * resources recursively from its top-level resources, and an operation is marked checked when the
 * role already holds it. External application permissions come from the authRoleTransit bean's
 * getPerm method, called by reflection. They are split into parent and child models and folded
 * into per-application trees; the tree built without a role id is cached in Redis under OUTMENU.
 * Most handlers write their result to the response and return null.
 */
package com.zk.auth.web;

import com.zk.auth.biz.IAuthResourceBiz;
import com.zk.auth.biz.IAuthRoleBiz;
import com.zk.auth.biz.IAuthRolePermissionBiz;
import com.zk.auth.biz.IAuthSystemBiz;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthSystem;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.aop.annotation.LogDB;
import com.zk.common.aop.annotation.LogDBItem;
import com.zk.common.aop.annotation.LogRequest;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.Redis;
import com.zk.common.web.CrudAction;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * 角色Action；管理员信息设置-->半递归树view 获取树记录/新增 根据ID获取/删除角色记录/修改角色状态/分配角色与权限关系/半递归整颗权限树
 */
@Controller
@Scope("prototype")
public class AuthRoleAction extends CrudAction<AuthRole, IAuthRoleBiz> {

    private static Logger logger = Logger.getLogger(AuthRoleAction.class);

    /**
     * The role bound from the request; edit, isExist and the permission lookups read its submitted
     * fields, and getOutPermission sets its id before calling getPerm.
     */
    private AuthRole authRole = new AuthRole();

    /**
     * Passed unchanged to mergeRoleCascsdePermission in edit, together with the role and the
     * external permission ids.
     */
    private String assignId;// 角色分配id

    /**
     * Shared client that getOutPermission and putOutPermisToRedis use to read and write the cached
     * external permission tree.
     */
    private Redis redis = Redis.getInstance();

    /**
     * Cache key for the external permission tree built without a role id; nothing in this class
     * deletes or refreshes the entry once it has been written.
     */
    private String redisKey = "OUTMENU";

    @Autowired
    private IAuthResourceBiz authResourceBiz;
    @Autowired
    private IAuthRolePermissionBiz authRolePermissionBiz;
    @Autowired
    private IAuthSystemBiz authSystemBiz;

    @Override
    public String getAll() {
        // Sets the filter on entity before delegating to the parent listing, so roles whose
        // isBuildIn flag is true are left out of the list view.
        entity.setIsBuildIn(false);
        return super.getAll();
    }

    // merge角色

    /**
     * 合并角色记录即修改角色
     *
     * @return
     */
    @Override
    @LogRequest(requestParams = "authRole.name")
    public String edit() {
        // Carries the operation name, add or edit, into mergeRoleCascsdePermission.
        AuthRoleBean bean = new AuthRoleBean();
        try {
            long currTime = System.currentTimeMillis();
            // A present id means the role already exists. Reloading it lets the stored group set
            // be copied onto the submitted role, so the merge sees the role's current group links
            // rather than only what the request bound.
            if (authRole.getId() != null) {
                // 根据id查询数据库
                AuthRole dbAuthRole = biz.get(authRole.getId());
                // 添加用户与角色关联
                authRole.setAuthGroupSet(dbAuthRole.getAuthGroupSet());
                authRole.setChangeTime(new Timestamp(currTime));
                bean.setOperation("edit");
            } else {
                // 添加创建时间
                authRole.setCreateTime(new Timestamp(currTime));
                bean.setOperation("add");
            }
            // 合并角色和对应的权限，添加到关联表中
            String outPermissionIds = request.getParameter("outPermissionIds");
            // outPermissionIds holds the external permissions chosen in the tree, whose ids have
            // the form permissionId-appName as built by transModel.
            authRolePermissionBiz.mergeRoleCascsdePermission(authRole, assignId, outPermissionIds, bean);
        } catch (Exception e) {
            // Any failure is reported as code 400 with the exception message; the finally block
            // always writes retStr and msgStr, so on success it writes whatever values they
            // already held.
            retStr = "400";
            msgStr = e.getMessage();
        } finally {
            writerRetResult(retStr, msgStr);
        }
        // Returning null means the response has already been written directly.
        return null;
    }

    /**
     * 删除角色；记录删除角色日志
     *
     * @return
     */
    @LogDB(items = {@LogDBItem(entityClass = "AuthRole", entityFields = "name", idsNameInReq = "ids")})
    public String del() {


        try {
            // The bean is built from the field role, and below it only receives the ids.
            AuthRoleBean bean = new AuthRoleBean(authRole);
            // ids is a comma-separated list such as 3,7; a missing parameter fails in split and
            // lands in the 400 branch.
            String[] ids = request.getParameter("ids").split(",");
            // Every role is checked before any is deleted: deletion runs only on the last
            // iteration. With ids 3,7, roles 3 and 7 are both checked and then both go to
            // deleteRoles in a single call.
            for (int i = 0; i < ids.length; i++) {
                AuthRole authRole = biz.get(Integer.parseInt(ids[i]));
                // A role still linked to any group blocks the whole batch; the early return still
                // passes through finally, which writes code 500 with the i18n placeholder message.
                if (authRole.getAuthGroupSet().size() > 0) {
                    // 角色如果关联用户不能删除
                    retStr = "500";
                    msgStr = "${auth_role_containUserPrompt}";
                    return null;
                }
                if (i == (ids.length - 1)) {
                    bean.setIds(ids);
                    biz.deleteRoles(bean);
                }
            }
        } catch (Exception e) {
            retStr = "400";
            msgStr = e.getMessage();

        } finally {
            writerRetResult(retStr, msgStr);
        }
        return null;
    }

    @Override
    public String getById() {
        // A missing or non-numeric id parameter throws NumberFormatException out of the handler.
        Integer id = Integer.parseInt(request
                .getParameter("id"));
        AuthRole tempAuthRole = biz.get(id);
        request.setAttribute("tempAuthRole", tempAuthRole);
        request.setAttribute("editPage", true);
        return "editPage";
    }

    /**
     * Same as getById, but also exposes the numeric id to the page as roleId.
     */
    public String getByIdForAuthRold() {
        Integer id = Integer.parseInt(request
                .getParameter("id"));
        AuthRole tempAuthRole = biz.get(id);
        request.setAttribute("tempAuthRole", tempAuthRole);
        request.setAttribute("roleId", id);
        request.setAttribute("editPage", true);
        return "editPage";
    }

    /**
     * 判断数据库中是否存在相同角色名称
     *
     * @return
     */

    public String isExist() {
        // When rolename is sent, it holds the current name: if it equals the bound role's name
        // ignoring case, the lookup is skipped and isExist keeps its prior value. The remark
        // parameter is handled the same way, and when neither parameter is sent the lookup always
        // runs.
        if (request.getParameter("rolename") != null) {
            if (!authRole.getName().toLowerCase().equals(request.getParameter("rolename").toLowerCase())) {
                // The flag written back is the negation of biz.isExist, so true is sent when the
                // lookup finds no match.
                isExist = !biz.isExist(authRole);
            }
        } else if (request.getParameter("remark") != null) {
            if (!authRole.getRemark().toLowerCase().equals(request.getParameter("remark").toLowerCase())) {
                isExist = !biz.isExist(authRole);
            }
        } else {
            isExist = !biz.isExist(authRole);
        }
        this.writerRetResult(isExist);
        return null;
    }

    /**
     * 获取选中的权限module
     *
     * @return
     */
    public String getTreeLists() {
        try {
            String roleId = request.getParameter("roleId");
            List<AuthRolePermission> rolePreList = new ArrayList<AuthRolePermission>();
            // An empty roleId skips the lookup and leaves every operation unchecked. A missing
            // roleId is null, not empty, so parseInt(null) throws and the catch prints false.
            if (!"".equals(roleId)) {
                rolePreList = authRolePermissionBiz.findBy("authRole.id", Integer.parseInt(roleId));
            }
            Integer systemId = Integer.parseInt(request.getParameter("systemId"));
            AuthSystem authSystem = authSystemBiz.get(systemId);
            // 所有资源无序查询
            List<AuthResource> resourceList = authSystem.getAuthResourceList();
            JSONObject mainJson = new JSONObject();
            JSONArray resArray = new JSONArray();

            // 对资源进行递归遍历
            Set<AuthResource> resourceTreeSet = new TreeSet<AuthResource>(
                    new Comparator<AuthResource>() {
                        @Override
                        public int compare(AuthResource o1, AuthResource o2) {
                            return o1.getId() - o2.getId();
                        }
                    });
            resourceTreeSet.addAll(resourceList);
            // Only resources without a parent start a walk, and their children are reached through
            // recursiveResouce. Node ids are paths of ids: resource 5 in system 2 gets 2-5, and
            // its child 9 gets 2-5-9.
            for (AuthResource authResource : resourceTreeSet) {
                // 遍历顶层节点
                if (authResource.getParentResource() == null) {
                    this.recursiveResouce(authResource, authSystem,
                            rolePreList, resArray, authSystem.getId() + "-"
                                    + authResource.getId().toString());
                }
            }
            // The root carries id 0, with the top-level resource nodes under item.
            mainJson.put("id", 0);
            mainJson.put("item", resArray);
            printWriter(mainJson);
        } catch (Exception e) {
            logger.error("", e);
            printWriter("false");
        }

        return null;
    }

    public String getOutPermission() {
        String roleId = request.getParameter("roleId");
        JSONObject retValue = null;
        try {

            // The cache is read on every call, but its value is used only when no roleId is given.
            retValue = redis.getJson(redisKey);
            // Without a role, the cached tree is returned; on a miss it is built, stored and then
            // read back from Redis.
            if (StringUtils.isBlank(roleId)) {

                if (retValue == null) {
                    putOutPermisToRedis();
                    retValue = redis.getJson(redisKey);
                }

            } else {
                // With a role, getPerm is called fresh for that role id and the result is
                // formatted but not cached, so role-specific check marks never enter the shared
                // entry.
                authRole.setId(Integer.parseInt(roleId));
                AuthRoleBean bean = new AuthRoleBean(authRole);
                ApplicationContext ac = ApplicationContextUtil.getContext();
                // The bean is looked up by name and getPerm is invoked reflectively, so a missing
                // bean, a missing method or an exception inside getPerm all land in the catch
                // below.
                Object object = ac.getBean("authRoleTransit");
                Method method = object.getClass().getMethod("getPerm",
                        new Class[]{AuthRoleBean.class});
                retValue = (JSONObject) method.invoke(object,
                        new Object[]{bean});
                retValue = formatJsonObj(retValue);
            }

            retStr = "ok";
        } catch (Exception e) {
            // A failure sets code 400 but still sends a body: whatever had been read before the
            // failure, or an empty object.
            retStr = "400";
            logger.error("", e);
        }
        if (retValue == null) {
            retValue = new JSONObject();
        }
        msgStr = retValue.toString();
        writerRetResult(retStr, msgStr);
        return null;
    }

    /**
     * 加载出运行的二级资源到redis
     */
    public void putOutPermisToRedis() {
        try {
            ApplicationContext ac = ApplicationContextUtil.getContext();
            AuthRoleBean bean = new AuthRoleBean(authRole);
            // Called from getOutPermission on a cache miss; the bean is built from the field role.
            Object object = ac.getBean("authRoleTransit");
            Method method = object.getClass().getMethod("getPerm",
                    new Class[]{AuthRoleBean.class});
            JSONObject retValue = (JSONObject) method.invoke(object, new Object[]{bean});
            retValue = formatJsonObj(retValue);
            redis.setJson(redisKey, retValue);
        } catch (Exception e) {
            // Errors are rethrown as business exceptions, which getOutPermission's catch turns
            // into code 400.
            throw new ZKBusinessException(e.getMessage());
        }
    }

    /**
     * 外部app数据格式化，以供前台展示
     * <p>
     * 返回原数据为以下扁平化格式
     * <p>
     * {"ret":"0","data":{"ecobackup":{"type":1,"app":"ecobackup",
     * "name":"数据备份","models":
     * [{"model":"tenant","name":"多租户","file_path":"admin/","permissions
     * ":[{"id":171,"name":"数据状态"} ,{"id":172,"name":"数据管理"}]},
     * {"model":"default","name":"默认模板","file_path":"login/","permissions":
     * [{"id":165,"name":"云环境"} ,{"id":166,"name":"按租户"}]}]}}}
     * <p>
     * 一级树展示，将二级树，以及二级树模块下的权限合并，以树展示。
     *
     * @param jsonObj app返回的json
     * @return
     */
    private JSONObject formatJsonObj(JSONObject jsonObj) {
        // The result always has the shape {id:0,item:[...]}, so callers get an empty tree instead
        // of null. Example: data
        // {backup:{app:backup,name:B,models:[{model:tenant,name:T,permissions:[{id:171,name:X}]}]}},
        // with backup listed in eco.system.module and a system coded ecobackup, yields item
        // [{id:0,item:[{id:ecobackup,text:B,item:[{id:tenant,text:T,item:[{id:171-ecobackup,text:X}]}]}]}].
        JSONObject otherPermission = new JSONObject();
        JSONArray allData = new JSONArray();
        try {
            otherPermission.put("id", 0);
            otherPermission.put("item", allData);
            // Any ret other than 0, or an empty data object, yields the empty tree; a missing ret
            // or data key throws from jettison and becomes a 400 business exception.
            if (jsonObj == null || !"0".equalsIgnoreCase(jsonObj.getString("ret")) || jsonObj.getJSONObject("data").length() <= 0) {
                return otherPermission;
            }
            JSONObject jsonObject = jsonObj.getJSONObject("data");
            // eco.system.module lists the application codes to show, comma-separated and without
            // the eco prefix that getSeparateModel adds.
            List<String> shows = Arrays.asList(PropertiesUtil.getValue("eco.system.module").split(","));
            JSONArray[] retArrs = getSeparateModel(jsonObject, shows);
            // getSeparateModel returns two arrays: groups of models without parent_model first,
            // groups of child models second.
            if (retArrs.length <= 0) {
                return otherPermission;
            }
            JSONArray retParentArr = retArrs[0];
            JSONArray retChildArr = new JSONArray();
            if (retArrs.length == 2) {
                retChildArr = retArrs[1];
            }
            JSONObject module = null;
            JSONObject moduleName = null;
            JSONArray tmpMenu = null;
            JSONArray menuArr = null;
            JSONArray menu = null;
            String appName = "app";
            String appText = "name";
            String modelName = "model";
            String modeText = "name";
            JSONObject tmpChild = null;
            JSONArray tmpChildArr = null;
            int parentLen = retParentArr.length();
            // 系统
            for (int index = 0; index < parentLen; index++) {
                // 这里要根据上面的模块匹配上面的系统
                module = (JSONObject) retParentArr.get(index);
                moduleName = new JSONObject();
                String appNameText = module.getString(appName);
                // 解决ecopers与ecopersonnel的兼容性问题
                if ("personnel".equalsIgnoreCase(appNameText) || "ecopersonnel".equalsIgnoreCase(appNameText)) {
                    appNameText = "ecopers";
                }
                moduleName.put("id", appNameText);
                moduleName.put("text", module.get(appText));
                String modelsName = "models";
                tmpMenu = module.getJSONArray(modelsName);
                menuArr = new JSONArray();
                menu = new JSONArray();
                int tmpMenuLen = tmpMenu.length();
                // 系统下的模块
                for (int i = 0; i < tmpMenuLen; i++) {
                    JSONObject outModel = tmpMenu.getJSONObject(i);
                    // Each parent model becomes a node whose item list holds its own permissions.
                    JSONObject transformed = this.transModel(outModel, appNameText);
                    JSONArray permiss = transformed.getJSONArray("item");
                    tmpChild = new JSONObject();
                    tmpChildArr = new JSONArray();
                    int childLen = retChildArr.length();
                    // Child groups are scanned for each parent model. Only groups of the same app,
                    // and only models whose parent_model equals this model's name, are attached,
                    // so a child naming an unknown parent is dropped.
                    for (int childIndex = 0; childIndex < childLen; childIndex++) {
                        // ecobilling中的eco2
                        tmpChild = retChildArr.getJSONObject(childIndex);
                        if (!module.get(appName).toString().equalsIgnoreCase(tmpChild.get(appName).toString())) {
                            continue;
                        }
                        // ecobilling中的eco2的下面的models即m0,m1
                        JSONArray childModels = tmpChild.getJSONArray(modelsName);
                        // 获取ecobill下面的m0,m1
                        int childModeLen = childModels.length();
                        for (int cModelIndex = 0; cModelIndex < childModeLen; cModelIndex++) {
                            // 获取子节点m0,m1
                            JSONObject childModel = childModels.getJSONObject(cModelIndex);
                            if (childModel.has("parent_model") && childModel.getString("parent_model").equalsIgnoreCase(outModel.getString("model"))) {
                                JSONObject tranChildModel = this.transModel(childModel, appNameText);
                                tmpChildArr.put(tranChildModel);
                            }
                        }
                    }
                    // 子节点合到父节点的数组
                    if (tmpChildArr.length() > 0) {
                        // transModel takes the node id from the model field, so child nodes are
                        // appended after this model's permissions in its own item list.
                        if (transformed.getString("id").equals(outModel.getString(modelName))) {
                            int tmpChildLen = tmpChildArr.length();
                            for (int tmpChildIndex = 0; tmpChildIndex < tmpChildLen; tmpChildIndex++) {
                                permiss.put(tmpChildArr.get(tmpChildIndex));
                            }
                        } else {
                            JSONObject iniTmp = new JSONObject();
                            iniTmp.put("id", outModel.getString(modelName));
                            if (StringUtils.isBlank(outModel.getString(modeText))) {
                                iniTmp.put("text", "anonymous");
                            } else {
                                iniTmp.put("text", outModel.getString(modeText));
                            }
                            iniTmp.put("item", tmpChildArr);
                            permiss.put(iniTmp);
                        }
                    }
                    transformed.put("item", permiss);
                    menuArr.put(transformed);
                }
                moduleName.put("item", menuArr);
                menu.put(moduleName);
                // Each application is wrapped in its own {id:0,item:[app]} object, so the result's
                // item list holds one single-app tree per shown application.
                JSONObject moduleItems = new JSONObject();
                moduleItems.put("id", 0);
                moduleItems.put("item", menu);
                allData.put(moduleItems);
            }
            otherPermission.put("item", allData);
        } catch (Exception e) {
            throw new ZKBusinessException("400", e);
        }
        return otherPermission;
    }

    /**
     * 递归资源树
     *
     * @param authResource     资源
     * @param authSystem       资源所属系统
     * @param rolePreList      角色已有的权限
     * @param resArray         递归后的资源
     * @param resourceNodeId   当前资源节点的id
     * @throws Exception
     */
    private void recursiveResouce(AuthResource authResource, AuthSystem authSystem, List<AuthRolePermission> rolePreList, JSONArray resArray, String resourceNodeId) throws Exception {
        // Disabled resources, and resources the current user lacks the systemCode:resourceCode
        // permission for, are skipped together with their whole subtree, because the recursion
        // stops here.
        if (authResource.getDisabled() || !AuthPermUtil.isPermitted(authSystem.getCode() + ":" + authResource.getCode())) {
            return;
        }
        JSONArray childArray = new JSONArray();
        JSONObject resJson = new JSONObject();
        JSONObject actJson = null;
        resJson.put("id", resourceNodeId);
        // 资源名称
        resJson.put("text", authResource.getName());
        // 操作按id排序
        Set<AuthOperate> actionSet = new TreeSet<AuthOperate>(new Comparator<AuthOperate>() {
            @Override
            public int compare(AuthOperate o1, AuthOperate o2) {
                return o1.getId() - o2.getId();
            }
        });
        actionSet.addAll(authResource.getAuthOperateSet());
        // 遍历操作
        for (AuthOperate actionObj : actionSet) {

            actJson = new JSONObject();
            // An operation's node id appends _operationId to the resource path, for example 2-5_12
            // for operation 12 of resource 5 in system 2.
            actJson.put("id", resJson.get("id") + "_" + actionObj.getId());
            actJson.put("text", actionObj.getName());
            // 遍历权限查看当前操作是否被选中,滞留：查询有点效率低下
            for (AuthRolePermission authRolePerm : rolePreList) {
                //  同一个角色，有同样的system、resource、actions不符合实际情况
                if (authRolePerm.getActions().equals(authSystem.getCode() + ":" + authResource.getCode() + ":" + actionObj.getCode())) {
                    // 说明已经被选中了
                    actJson.put("checked", "1");
                    break;
                }
            }

            childArray.put(actJson);
        }
        // 处理递归调用
        if (authResource.getChildResourceList() != null
                && authResource.getChildResourceList().size() > 0) {

            // Children go into the same item array after the operations, in list order, and each
            // child's id extends this node's path with -childId.
            for (AuthResource childResource : authResource
                    .getChildResourceList()) {
                this.recursiveResouce(childResource, authSystem, rolePreList,
                        childArray, resJson.getString("id") + "-"
                                + childResource.getId());
            }
        }

        // The node is appended to the parent's array only after its whole subtree is complete.
        resJson.put("item", childArray);
        resArray.put(resJson);
    }

    /**
     * @param jsonObject 源json
     * @param shows      需要显示的系统
     * @return 显示在二级菜单的json
     */
    private JSONArray[] getSeparateModel(JSONObject jsonObject, List<String> shows) {
        // Keys of data are application codes. Each key is matched against shows, and only when an
        // AuthSystem coded eco plus the key exists are its models split into those without
        // parent_model and those with one.
        JSONArray retParentArr = new JSONArray();
        JSONArray retChildArr = new JSONArray();
        @SuppressWarnings("rawtypes")
        Iterator keys = jsonObject.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                String code = key.trim();
                // 解决ecopers与ecopersonnel的兼容性问题
                if ("personnel".equalsIgnoreCase(key)) {
                    code = "pers";
                }
                if (!shows.contains(code)) {
                    continue;
                }
                code = "eco" + code;

                AuthSystem sys = this.authSystemBiz.findUniqueBy("code", code);
                boolean isExists = false;
                if (sys != null) {
                    isExists = true;
                }

                // If the system exists but no resource has the same code, one is created and
                // merged, so formatting permissions can also write to the database.
                AuthResource resource = this.authResourceBiz.findUniqueBy("code", code);
                if (isExists && resource == null) {
                    resource = new AuthResource();
                    resource.setCreateTime(new Timestamp(new Date().getTime()));
                    resource.setAuthSystem(sys);
                    resource.setName(sys.getName());
                    resource.setCode(sys.getCode());
                    resource.setDisabled(false);
                    this.authResourceBiz.merge(resource);
                }

                // The module is fetched with the untrimmed key, while the system lookup used the
                // trimmed code.
                JSONObject module = (JSONObject) jsonObject.get(key);
                String modelsName = "models";
                JSONArray tmpMenu = module.getJSONArray(modelsName);
                JSONArray menuParentArr = null;
                JSONArray menuChildArr = null;
                int tmpMenuLen = tmpMenu.length();
                // Applications without a matching system contribute nothing, because both lists
                // stay null.
                if (isExists) {
                    menuParentArr = new JSONArray();
                    menuChildArr = new JSONArray();
                    for (int i = 0; i < tmpMenuLen; i++) {
                        JSONObject model = tmpMenu.getJSONObject(i);
                        if (!model.has("parent_model")) {
                            menuParentArr.put(model);
                        } else {
                            menuChildArr.put(model);
                        }
                    }
                }
                String appName = "app";
                String appText = "name";
                if (menuParentArr != null && menuParentArr.length() > 0) {
                    JSONObject parentModel = new JSONObject();
                    // The app name gets the eco prefix here, and formatJsonObj compares these
                    // names when pairing parent and child groups.
                    parentModel.put(appName, "eco" + module.get(appName));
                    parentModel.put(appText, module.get(appText));
                    parentModel.put("models", menuParentArr);
                    retParentArr.put(parentModel);
                }
                if (menuChildArr != null && menuChildArr.length() > 0) {
                    JSONObject childModel = new JSONObject();
                    childModel.put(appName, "eco" + module.get(appName));
                    childModel.put(appText, module.get(appText));
                    childModel.put("models", menuChildArr);
                    retChildArr.put(childModel);
                }
            }
        } catch (Exception e) {
            throw new ZKBusinessException("400", e);
        }
        return new JSONArray[]{retParentArr, retChildArr};
    }

    /**
     * 格式化树结构
     *
     * @param outModel
     * @param appNameText
     * @return
     */
    private JSONObject transModel(JSONObject outModel, String appNameText) {
        JSONObject menuJson = new JSONObject();
        try {
            String modelName = "model";
            String modeText = "name";
            String model = outModel.getString(modelName);
            menuJson.put("id", model);
            menuJson.put("text", outModel.getString(modeText));
            String permissionsName = "permissions";
            JSONArray tmpPermissions = outModel.getJSONArray(permissionsName);
            JSONArray permissions = new JSONArray();
            JSONObject tmpPermission = null;
            int tmpPermissionLen = tmpPermissions.length();
            for (int j = 0; j < tmpPermissionLen; j++) {
                tmpPermission = tmpPermissions.getJSONObject(j);
                String permissionName = "name";
                String permissionText = tmpPermission.getString(permissionName);
                JSONObject permission = new JSONObject();
                // Permission ids join the numeric id and the app name, such as 171-ecobackup,
                // which keeps equal numeric ids from different applications apart in the tree.
                permission.put("id", tmpPermission.getInt("id") + "-" + appNameText);
                // Any check key marks the permission checked, whatever its value.
                if (tmpPermission.has("check")) {
                    permission.put("checked", "1");
                }
                if (StringUtils.isBlank(permissionText)) {
                    permission.put("text", "anonymouse");
                } else {
                    permission.put("text", permissionText);
                }
                permissions.put(permission);
            }

            menuJson.put("item", permissions);
        } catch (Exception e) {
            throw new ZKBusinessException("400", e);
        }

        return menuJson;
    }

    /**
     * 描述：输出树形菜单的JSON格式
     *
     * @return null
     */
    public String getRoleTreeJson() throws Exception {
        // 查询非内置角色
        List<AuthRole> roleList = biz.findBy("isBuildIn", false);
        // Builds a flat list of non-built-in roles, each carrying its id and name, under a root
        // with id 0.
        JSONArray jsonArray = new JSONArray();
        JSONObject mainJsonObject = new JSONObject();
        for (AuthRole role : roleList) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", role.getId());
            jsonObject.put("text", role.getName());
            jsonArray.put(jsonObject);
        }
        mainJsonObject.put("id", 0);
        mainJsonObject.put("item", jsonArray);
        printWriter(mainJsonObject);
        return null;
    }

    // 角色分配权限页面
    public String getAuthRoleAssign() throws Exception {
        request.setAttribute("roleId", request.getParameter("roleId"));
        return "editPage";

    }

    // 角色分配模块的树形展示
    public String getAuthSystemList() throws Exception {
        // retJson is inherited and carries roleId alongside the system list in the written
        // message.
        retJson.put("roleId", request.getParameter("roleId"));
        JSONArray sysJsonArr = new JSONArray();
        List<AuthSystem> authSystemList = authSystemBiz.getAll("id", true);
        String ecoModule = PropertiesUtil.getValue("eco.system.module");
        List<String> ecoModules = null;
        List<String> newEcoModules = new ArrayList<String>();
        // Configured module codes get the eco prefix so they can be compared with system codes;
        // for example, backup becomes ecobackup.
        if (StringUtils.isNotBlank(ecoModule)) {
            ecoModules = Arrays.asList(ecoModule.split(","));
            for (String module : ecoModules) {
                module = "eco" + module;
                newEcoModules.add(module);
            }
        }
        String isEcoIntegate = PropertiesUtil.getValue("eco.integate.enabled");
        for (AuthSystem system : authSystemList) {
            // Only when eco.integate.enabled is exactly true are the systems of the configured
            // modules left out; otherwise every permitted system is listed.
            if (isEcoIntegate != null && "true".equals(isEcoIntegate) && newEcoModules.contains(system.getCode())) {
                continue;
            }
            //  且当前用户是否拥有该模块的系统权限

            if (AuthPermUtil.isPermitted(system.getCode() + ":sys")) {
                JSONObject json = new JSONObject();
                json.put("id", system.getId());
                json.put("name", system.getName());
                sysJsonArr.put(json);
            }
        }

        retStr = "ok";
        retJson.put("sysArr", sysJsonArr);
        msgStr = retJson.toString();
        writerRetResult(retStr, msgStr);
        return null;
    }

    public AuthRole getAuthRole() {
        return authRole;
    }

    public void setAuthRole(AuthRole authRole) {
        this.authRole = authRole;
    }

    public String getAssignId() {
        return assignId;
    }

    public void setAssignId(String assignId) {
        this.assignId = assignId;
    }

}
