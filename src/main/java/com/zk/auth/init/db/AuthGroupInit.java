/*
 * Supplies the group records to seed by returning whatever the XmlDataParser bean has parsed; its
 * order value 123 ranks it among the other seeders in this package.
 */
package com.zk.auth.init.db;

import com.zk.auth.entity.AuthGroup;
import com.zk.auth.init.bean.XmlDataParser;
import com.zk.common.bean.InitDBDataRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;

import java.util.List;

/**
 * AuthGroup数据初始化
 */
public class AuthGroupInit implements InitDBDataRunnable {
    private XmlDataParser xmlDataParser;

    /**
     * Looks up the parser bean once, so the application context must be ready when this seeder is
     * built.
     */
    public AuthGroupInit() {
        xmlDataParser = ApplicationContextUtil.getBean(XmlDataParser.class);
    }

    @Override
    public List<AuthGroup> getInitDBData() {
        ClassUtil.isExistClass(XmlDataParser.class.getName());
        return xmlDataParser.getGroups();
    }

    @Override
    public int getInitOrder() {
        return 123;
    }
}
