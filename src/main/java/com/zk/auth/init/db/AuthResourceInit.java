/*
 * Supplies the resource records to seed from the AuthDataReslover bean; order value 5 sits between
 * the system seeder (3) and the user seeder (121).
 */
package com.zk.auth.init.db;

import com.zk.auth.entity.AuthResource;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;

import java.util.List;

/**
 * AuthResource数据初始化
 */
public class AuthResourceInit implements InitDBDataRunnable {
    private AuthDataReslover authDataReslover;

    public AuthResourceInit() {
        authDataReslover = ApplicationContextUtil.getBean(AuthDataReslover.class);
    }

    @Override
    public List<AuthResource> getInitDBData() {
        // The class-existence check runs before the resolver is read, and the resolver's list is
        // passed straight to the caller, so a null or empty list reaches it as is.
        ClassUtil.isExistClass(AuthDataReslover.class.getName());
        return authDataReslover.getAuthResources();
    }

    @Override
    public int getInitOrder() {
        return 5;
    }
}
