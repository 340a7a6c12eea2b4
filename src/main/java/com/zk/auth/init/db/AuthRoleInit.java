/*
 * Builds the list of roles to seed by taking the roles parsed from XML and keeping only those
 * whose remark matches no stored role. Both beans are fetched on every call rather than in a
 * constructor. When system.isUpgrade is anything other than the exact string "false", the result
 * is an empty list.
 */
package com.zk.auth.init.db;

import com.zk.auth.biz.IAuthRoleBiz;
import com.zk.auth.entity.AuthRole;
import com.zk.auth.init.bean.XmlDataParser;
import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.PropertiesUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * AuthRole数据初始化
 */
public class AuthRoleInit implements InitDBDataRunnable {
    private static final Logger logger = Logger.getLogger(AuthRoleInit.class);

    @Override
    public List<AuthRole> getInitDBData() {
        ClassUtil.isExistClass(XmlDataParser.class.getName());
        XmlDataParser xmlDataParser = ApplicationContextUtil.getBean(XmlDataParser.class);
        IAuthRoleBiz authRoleBiz = ApplicationContextUtil.getBean(IAuthRoleBiz.class);

        List<AuthRole> authRoleList = new ArrayList<>();
        // The comparison is case-sensitive, so "False" or a missing property skips the check and
        // no roles are returned.
        if ("false".equals(PropertiesUtil.getValue("system.isUpgrade"))) {
            //isUpgrade为否才会检测
            List<AuthRole> roleList = xmlDataParser.getRoles();
            for (AuthRole role : roleList) {
                try {
                    // Remark acts as the uniqueness key, so three parsed roles with one remark
                    // already stored yield two. If the lookup throws, the error is logged and that
                    // role is left out.
                    AuthRole existingRole = authRoleBiz.findUniqueBy("remark", role.getRemark());
                    if (existingRole == null) {
                        authRoleList.add(role);
                    }
                } catch (Exception e) {
                    logger.error("", e);
                }
            }
        }
        // Never null; it is empty when upgrading or when every parsed role already exists.
        return authRoleList;

    }

    @Override
    public int getInitOrder() {
        return 122;
    }
}
