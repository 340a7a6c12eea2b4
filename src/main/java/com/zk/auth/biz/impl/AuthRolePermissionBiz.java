/*
 * Rebuilds every permission row of one role from two comma-separated id strings and stores them in
 * place of the role's old rows. The caller goes through mergeRoleCascsdePermission, which merges
 * the role first so the merged instance is set on the bean and on every new row. It then turns the
 * action ids into a system, resource and operation tree and flattens that tree into colon-joined
 * action strings. The outer ids become one row per resource code, and the replace step deletes,
 * flushes and batch-inserts before handing the bean to AuthRoleInnerInvoke.edit.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthOperateBiz;
import com.zk.auth.biz.IAuthResourceBiz;
import com.zk.auth.biz.IAuthRolePermissionBiz;
import com.zk.auth.biz.IAuthSystemBiz;
import com.zk.auth.dao.IAuthRoleDao;
import com.zk.auth.dao.IAuthRolePermissionDao;
import com.zk.auth.entity.AuthOperate;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.entity.AuthRolePermission;
import com.zk.auth.entity.AuthSystem;
import com.zk.auth.innerinvoke.bean.AuthRoleBean;
import com.zk.auth.innerinvoke.impl.AuthRoleInnerInvoke;
import com.zk.common.biz.generic.BaseBiz;
import com.zk.common.exception.ZKBusinessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuthRolePermissionBiz extends BaseBiz<AuthRolePermission, IAuthRolePermissionDao> implements IAuthRolePermissionBiz {

    private static Logger logger = Logger.getLogger(AuthRolePermissionBiz.class);

    @Autowired
    private IAuthRoleDao authRoleDao;

    @Autowired
    private IAuthResourceBiz authResourceBiz;

    @Autowired
    private IAuthSystemBiz authSystemBiz;

    @Autowired
    private IAuthOperateBiz authOperateBiz;

    @Autowired
    private AuthRoleInnerInvoke authRoleInnerInvoke;

    @Override
    public void savePermissionsList(Integer roleId, List<AuthRolePermission> permList, List<AuthRolePermission> outPermList, AuthRoleBean bean) {
        // Any failure while deleting, inserting or calling edit is logged and rethrown as
        // ZKBusinessException with the original exception as its cause.
        try {
            //删除权限
            dao.excuteHql("delete AuthRolePermission r where r.authRole.id =" + roleId);
            // The flush pushes the delete to the database before the batch inserts, so the old
            // rows are gone before the new rows for the same role are written.
            dao.flush();
            // Action rows go in first, then the resource rows built from the outer ids; either
            // list may be empty.
            dao.addBatchTransaction(permList);
            dao.addBatchTransaction(outPermList);

            authRoleInnerInvoke.edit(bean);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ZKBusinessException(e.getMessage(), e);
        }
    }


    @Override
    public void mergeRoleCascsdePermission(AuthRole authRole, String actionIds, String outPermissionIds, AuthRoleBean bean) {
        // The merged copy is used from here on, so the id passed to the delete and the role set on
        // each new row belong to the persisted role.
        AuthRole authRoleNew = authRoleDao.merge(authRole);
        bean.setAuthRole(authRoleNew);

        // This runs before the save because it also writes the split outer ids into the bean, and
        // the bean is passed to edit afterwards.
        List<AuthRolePermission> outPermList = assembleOutPermissionList(outPermissionIds, authRoleNew, bean);
        Map<String, Map<String, Set<String>>> sysMap = assembleSystemMap(actionIds);
        List<AuthRolePermission> permList = assemblePermissionList(sysMap, authRoleNew);

        savePermissionsList(authRoleNew.getId(), permList, outPermList, bean);
    }

    /**
     * 由规定的数据格式组装权限列表
     */
    private List<AuthRolePermission> assemblePermissionList(Map<String, Map<String, Set<String>>> sysMap, AuthRole authRole) {
        List<AuthRolePermission> permList = new ArrayList<AuthRolePermission>();

        AuthResource authResource = null;
        AuthOperate authOperate = null;
        String authSystemCode = null;
        Map<String, Set<String>> resMap = null;
        // Ids that do not parse as integers throw NumberFormatException; ids with no matching
        // system are skipped with their whole resource subtree.
        for (String sysId : sysMap.keySet()) {
            AuthSystem authSystem = authSystemBiz.get(Integer.parseInt(sysId));
            if (authSystem == null) continue;

            authSystemCode = authSystem.getCode();
            // Each found system yields "code:sys", even when none of its resources resolve.
            this.addPermmissonList(authSystemCode + ":sys", authRole, permList);

            resMap = sysMap.get(sysId);
            for (String resId : resMap.keySet()) {
                authResource = authResourceBiz.get(Integer.parseInt(resId));
                if (authResource == null) continue;
                this.addPermmissonList(authSystemCode + ":" + authResource.getCode() + ":res", authRole, permList);
                //全选的情况下
                if (resMap.get(resId).size() == authResource.getAuthOperateSet().size()) {
                    this.addPermmissonList(authSystemCode + ":" + authResource.getCode(), authRole, permList);
                }
                for (String operateId : resMap.get(resId)) {
                    authOperate = authOperateBiz.get(Integer.parseInt(operateId));
                    if (authOperate == null) continue;
                    this.addPermmissonList(authSystemCode + ":" + authResource.getCode() + ":" + authOperate.getCode(), authRole, permList);
                }
            }
        }

        return permList;
    }

    /**
     * Entries are expected as "x-code". A new row is made only when the code differs, ignoring
     * case, from the code of the last two-part entry. So "1-A,2-A,3-B" gives rows for A and B, and
     * "1-A,2-B,3-A" gives three rows. An empty input gives no rows, because commons-lang split
     * returns an empty array for "".
     */
    private List<AuthRolePermission> assembleOutPermissionList(String outPermissionIds, AuthRole authRole, AuthRoleBean bean) {
        List<AuthRolePermission> permissionList = new ArrayList<AuthRolePermission>();
        String preModel = "";
        String[] permissionIds = outPermissionIds.split(",");

        for (String permissionId : permissionIds) {
            String[] models = StringUtils.split(permissionId, "-");
            if (models.length == 2) {
                String modelName = models[1];
                if (!preModel.equalsIgnoreCase(modelName)) {
                    // A code with no matching resource adds no row but still becomes preModel, so
                    // the next entry with the same code is skipped too.
                    AuthResource authResource = authResourceBiz.findUniqueBy("code", modelName);
                    if (null != authResource) {
                        AuthRolePermission permission = new AuthRolePermission();
                        permission.setAuthResource(authResource);
                        permission.setActions(modelName + ":" + "sys");
                        permission.setAuthRole(authRole);
                        permissionList.add(permission);
                    }
                }
                preModel = modelName;
            }
        }
        // The bean receives every split entry, including entries that produced no row.
        bean.setPermissionIds(permissionIds);
        return permissionList;
    }


    /**
     * Rows made here carry only the action string and the role, with no resource set.
     */
    private void addPermmissonList(String action, AuthRole authRole, List<AuthRolePermission> permList) {
        AuthRolePermission permission = new AuthRolePermission();
        permission.setActions(action);
        permission.setAuthRole(authRole);
        permList.add(permission);
    }

    /**
     * 组装成系统 -- 资源 -- 操作 的树形关系
     *
     * @param actionIds
     */
    private Map<String, Map<String, Set<String>>> assembleSystemMap(String actionIds) {
        Map<String, Map<String, Set<String>>> sysMap = new HashMap<String, Map<String, Set<String>>>();
        if (actionIds.trim().equals("")) return sysMap;

        Map<String, Set<String>> resMap = null;
        Set<String> operateSet = null;
        String[] actionArr = actionIds.split(",");
        for (String actionId : actionArr) {
            String[] sysResArr = actionId.split("-");

            if (!sysMap.containsKey(sysResArr[0])) {
                resMap = new HashMap<String, Set<String>>();
                sysMap.put(sysResArr[0], resMap);
            }
            resMap = sysMap.get(sysResArr[0]);

            // Only the last dash-separated part is read, so any middle parts are ignored.
            String[] operateArr = sysResArr[sysResArr.length - 1].split("_");
            if (!sysMap.get(sysResArr[0]).containsKey(operateArr[0])) {
                operateSet = new HashSet<String>();
                resMap.put(operateArr[0], operateSet);
            }

            if (operateArr.length == 2) {
                resMap.get(operateArr[0]).add(operateArr[1]);
            }
        }

        return sysMap;
    }

}
