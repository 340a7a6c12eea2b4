/*
 * Supplies system records to seed straight from the AuthDataReslover bean, with order value 3,
 * after the operation seeder (2) and before the resource seeder (5).
 */
package com.zk.auth.init.db;

import com.zk.auth.entity.AuthSystem;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;

import java.util.List;

/**
 * AuthSystem数据初始化
 */
public class AuthSystemInit implements InitDBDataRunnable {
    private AuthDataReslover authDataReslover;

    /**
     * The resolver bean is looked up at construction, which needs an initialised application
     * context.
     */
    public AuthSystemInit() {
        authDataReslover = ApplicationContextUtil.getBean(AuthDataReslover.class);
    }

    @Override
    public List<AuthSystem> getInitDBData() {
        ClassUtil.isExistClass(AuthDataReslover.class.getName());
        return authDataReslover.getSystems();
    }

    @Override
    public int getInitOrder() {
        return 3;
    }
}
