/*
 * Contract for objects that expose a license key for automatic license filtering.
 */
package com.zk.auth.bean;

/**
 * 需要自动过滤license的，请实现这个接口
 */
public interface AuthLicenseFilterRunnable {
	String LICENSE_KEY_METHOD_NAME = "getLicenseKey";

	public Object getLicenseKey();

}
