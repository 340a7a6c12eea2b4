/*
 * Service contract for per-user dashboard resources within a system code: saving selected resource
 * ids, restoring a user's defaults, and listing selected and unselected resources.
 */
package com.zk.auth.biz;

import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.common.biz.generic.IBaseBiz;

import java.util.List;

public interface IAuthUserDashboardBiz extends IBaseBiz<AuthUserDashboard> {
	public void save(String systemCode, Integer[] ids, int userId);

	public void saveRestoreDefault(int userId);

	public List<AuthResource> getUnSelectedResList(String systemCode, int userId);

	public List<AuthResource> getSelectedResList(String systemCode, int userId);
}
