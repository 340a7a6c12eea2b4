/*
 * Supplies the operation records to seed by returning the list held by the AuthDataReslover bean;
 * its order value 2 is the lowest among the seeders in this package.
 */
package com.zk.auth.init.db;

import com.zk.auth.entity.AuthOperate;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;

import java.util.List;

/**
 * AuthOperate数据初始化
 */
public class AuthOperateInit implements InitDBDataRunnable {
    private AuthDataReslover authDataReslover;

    /**
     * Fetches the resolver bean at construction, so the Spring context must already be available
     * by then.
     */
    public AuthOperateInit() {
        authDataReslover = ApplicationContextUtil.getBean(AuthDataReslover.class);
    }

    @Override
    public List<AuthOperate> getInitDBData() {
        ClassUtil.isExistClass(AuthDataReslover.class.getName());
        return authDataReslover.getOperations();
    }

    @Override
    public int getInitOrder() {
        return 2;
    }
}
