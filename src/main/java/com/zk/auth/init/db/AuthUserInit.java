/*
 * Ensures an admin account exists. If no user has id 1, a new admin user with its default
 * dashboards is returned for insertion. Otherwise the stored user's name and password may be reset
 * in place, and an empty list is returned.
 */
package com.zk.auth.init.db;

import com.zk.auth.biz.IAuthUserBiz;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * AuthUser数据初始化
 */
public class AuthUserInit implements InitDBDataRunnable {
    public AuthUserInit() {
    }

    @Override
    public List<AuthUser> getInitDBData() {
        List<AuthUser> userList = new ArrayList<>();
        IAuthUserBiz userBiz = ApplicationContextUtil.getBean(IAuthUserBiz.class);
        // The password is stored as MD5.entype of "admin", and the same hash is used in both
        // branches.
        AuthUser user = new AuthUser("admin", MD5.entype("admin"), null, true, true);
        //id要为1
        AuthUser tempAdminUser = userBiz.get(1);
        // A new user returned here has isBuildIn set to false, and its dashboards come from a
        // freshly constructed AuthDataReslover rather than the Spring bean.
        if (tempAdminUser == null) {
            user.setIsBuildIn(false);
            user.setAuthUserDashboardList(new AuthDataReslover().getDefDashboardList(user));
            userList.add(user);
        } else {
            // The reset is written through merge, not through the returned list, and only when
            // system.initAdminUser is the exact string "true".
            if ("true".equals(PropertiesUtil.getValue("system.initAdminUser"))) {
                tempAdminUser.setUsername("admin");
                tempAdminUser.setLoginPwd(MD5.entype("admin"));
                userBiz.merge(tempAdminUser);
            }
        }
        return userList;
    }

    @Override
    public int getInitOrder() {
        return 121;
    }
}
