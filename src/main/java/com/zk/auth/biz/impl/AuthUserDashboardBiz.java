/*
 * Stores and lists the dashboard resources each user has picked, grouped by system code. save and
 * saveRestoreDefault delete the user's AuthUserDashboard rows one at a time through a named HQL
 * template keyed by row id. save then inserts the new picks, while saveRestoreDefault reloads the
 * user and merges a default list instead. getSelectedResList and getUnSelectedResList both read
 * the user's dashboard list through authUserBiz. The unselected list also walks every resource of
 * the system and drops those the user already chose or whose code is excluded.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthSystemBiz;
import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.biz.IAuthUserDashboardBiz;
import com.zk.auth.dao.IAuthUserDashboardDao;
import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthSystem;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.auth.util.AuthPermUtil;
import com.zk.base.biz.IBaseSysParamBiz;
import com.zk.base.entity.BaseSysParam;
import com.zk.common.biz.generic.BaseBiz;
import com.zk.common.util.EncrypAESUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.SQLUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @Description: 工作面板
 */
@Service
public class AuthUserDashboardBiz extends BaseBiz<AuthUserDashboard, IAuthUserDashboardDao>
        implements IAuthUserDashboardBiz {

    @Autowired
    private IAuthSystemBiz authSystemBiz;

    @Autowired
    private IAuthUserBiz authUserBiz;

    @Autowired
    private IBaseSysParamBiz sysParamBiz;

    /**
     * 保存人员工作面板数据
     * @param systemCode
     * @param dashboardIds
     * @param userId
     */
    @Override
    public void save(String systemCode, Integer[] dashboardIds, int userId) {
        // 删除指定系统及权限人员工作面板
        AuthUser authUser = authUserBiz.get(userId);
        // Only rows whose resource belongs to the system with the given code are deleted, so picks
        // in other systems survive; each delete is its own HQL statement with the id formatted
        // into the template.
        List<AuthUserDashboard> userDashboards = authUser.getAuthUserDashboardList();
        for (AuthUserDashboard authUserDashboard : userDashboards) {
            if (authUserDashboard.getAuthResource().getAuthSystem().getCode().equals(systemCode)) {
                dao.excuteHql(String.format(SQLUtil.getHQL("auth.userDashboardBiz.delById"), authUserDashboard.getId()));
            }
        }
        // 增加人员工作面板 并保存
        if (null != dashboardIds && dashboardIds.length > 0) {
            AuthUserDashboard userDashboard = null;
            // A null or empty array leaves the user with no picks in this system; duplicate ids
            // each get their own row.
            for (Integer dashboardId : dashboardIds) {
                userDashboard = new AuthUserDashboard();
                // The resource and user are set as new objects built from their ids alone, which
                // is enough to link the row without loading either entity.
                userDashboard.setAuthResource(new AuthResource(dashboardId));
                userDashboard.setAuthUser(new AuthUser(userId));
                dao.save(userDashboard);
            }
        }
    }

    @Override
    public void saveRestoreDefault(int userId) {
        AuthUser authUser = authUserBiz.get(userId);
        List<AuthUserDashboard> dashboards = authUser.getAuthUserDashboardList();
        // Unlike save, this deletes the rows of every system, not just one.
        for (AuthUserDashboard userDashboard : dashboards) {
            dao.excuteHql(String.format(SQLUtil.getHQL("auth.userDashboardBiz.delById"), userDashboard.getId()));
        }
        //清除缓存、加载默认数据
        authUserBiz.clear();
        // The cache is cleared first so that this reload does not return the rows just deleted.
        authUser = authUserBiz.get(userId);
        // The default dashboard list comes from AuthDataReslover for this user and is written back
        // through merge.
        authUser.setAuthUserDashboardList(new AuthDataReslover().getDefDashboardList(authUser));
        authUserBiz.merge(authUser);
        //恢复用户首页地址
        restoreSysParam();
    }

    /**
     * 恢复用户首页地址提示框
     */
    private void restoreSysParam() {
        // The parameter name uses the logged-in user's username rather than the userId argument;
        // if no such parameter exists, nothing changes, and the new value is stored AES-encrypted.
        BaseSysParam sysParam = sysParamBiz.findUniqueBy("paramName", "module_menu_" + AuthPermUtil.getCurrentUser().getUsername());
        if (null != sysParam) {
            sysParam.setParamValue(EncrypAESUtil.encrytToString("4"));
            sysParamBiz.save(sysParam);
        }
    }

    @Override
    public List<AuthResource> getUnSelectedResList(String systemCode, int userId) {
        AuthSystem authSystem = authSystemBiz.findUniqueBy("code", systemCode);
        List<AuthResource> authResources = new ArrayList<AuthResource>();
        boolean on = true;
        Properties loadProp = PropertiesUtil.getProperties();
        loadProp.getProperty("ele.deviceMode", "1");

        // A resource is kept only if none of the user's dashboard rows points at its id and its
        // code is not excluded below; each exclusion uses continue, so it skips the final add.
        for (AuthResource authResource : authSystem.getAuthResourceList()) {
            on = true;
            AuthUser authUser = authUserBiz.get(userId);
            List<AuthUserDashboard> userDashboards = authUser.getAuthUserDashboardList();
            for (AuthUserDashboard authUserDashboard : userDashboards) {
                if (authUserDashboard.getAuthResource().getId().equals(authResource.getId())) {
                    on = false;
                    break;
                }
            }

            //非32位运行环境不显示数据外发面板
            if ("DockingExtSendData".equals(authResource.getCode())
                    && !"32".equals(System.getProperty("sun.arch.data.model"))) {
                // sun.arch.data.model reports the JVM's bitness, so on a JVM that reports "64"
                // this panel is dropped.
                on = false;
                continue;
            }

            //人员卡片面板只在ID为1的系统中显示
            if ("PersCard".equals(authResource.getCode())) {
                // For example, a PersCard resource under a system with id 2 is dropped, while one
                // under system 1 goes on to the remaining checks.
                if (1 != authResource.getAuthSystem().getId()) {
                    on = false;
                    continue;
                }
            }

            //不显示跟ivideo相关的面板
            if ("DockingIvideoParamSet".equals(authResource.getCode()) || "DockingIvideoConnector".equals(authResource.getCode())
                    || "DockingIvideoChannel".equals(authResource.getCode())) {
                on = false;
                continue;
            }

            //不显示停车场所有面板
            if ("ParkDevice".equals(authResource.getCode())
                    || "ParkAccDoor".equals(authResource.getCode())
                    || "ParkBlackWhite".equals(authResource.getCode())) {
                on = false;
                continue;
            }

            //不显示工作面板资源本身
            if ("dashboard".equals(authResource.getCode())) {
                on = false;
                continue;
            }
            // At this point on is false only when one of the user's rows matched this resource.
            if (on) {
                authResources.add(authResource);
            }
        }
        return authResources;
    }

    @Override
    public List<AuthResource> getSelectedResList(String systemCode, int userId) {
        List<AuthResource> authResources = new ArrayList<AuthResource>();
        AuthUser authUser = authUserBiz.get(userId);
        // An unknown user yields an empty list rather than an exception.
        if (authUser != null) {
            List<AuthUserDashboard> userDashboards = authUser.getAuthUserDashboardList();
            for (AuthUserDashboard authUserDashboard : userDashboards) {
                if (authUserDashboard.getAuthResource().getAuthSystem().getCode().equals(systemCode)) {
                    authResources.add(authUserDashboard.getAuthResource());
                }
            }
        }
        return authResources;
    }
}
