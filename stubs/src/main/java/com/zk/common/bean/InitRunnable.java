/*
 * Platform stand-in: the platform's startup task contract (com.zk.common.bean).
 */
package com.zk.common.bean;

/**
 * A task the platform runs once after the application context is up.
 */
public interface InitRunnable {

    void init();
}
