/*
 * Service contract for online upgrade and version-update checks.
 */
package com.zk.auth.biz;

import java.io.IOException;

public interface IAuthUpgradeBiz {

	/**
	 * 在线更新
	 */
	Object onlineUpgrade() throws IOException;

	/**
	 * 检查是否需要版本更新
	 */
	Object checkVersionUpdate() throws Exception;

}
