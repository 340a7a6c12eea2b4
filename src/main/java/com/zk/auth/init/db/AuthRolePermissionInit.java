/*
 * Registers a role-permission seeder with order value 124 whose data method returns null rather
 * than a list, so callers get no records from it.
 */
package com.zk.auth.init.db;

import com.zk.auth.entity.AuthRolePermission;
import com.zk.common.bean.InitDBDataRunnable;

import java.util.List;

/**
 * AuthRolePermission数据初始化
 */
public class AuthRolePermissionInit implements InitDBDataRunnable {
    public AuthRolePermissionInit() {}

    @Override
    public List<AuthRolePermission> getInitDBData() {
        return null;
    }

    @Override
    public int getInitOrder() {
        return 124;
    }
}
