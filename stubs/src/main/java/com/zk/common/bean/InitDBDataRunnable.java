/*
 * Platform stand-in: the platform's initial database data contract (com.zk.common.bean).
 */
package com.zk.common.bean;

import java.util.List;

/**
 * Supplies entities the platform stores on a new database, in getInitOrder() order (lowest first).
 */
public interface InitDBDataRunnable {

    List<?> getInitDBData();

    int getInitOrder();
}
