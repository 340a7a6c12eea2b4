package com.zk.auth.biz;

import com.zk.auth.entity.AuthResource;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.common.biz.generic.IBaseBiz;

import java.util.List;

public interface IAuthUserDashboardBiz extends IBaseBiz<AuthUserDashboard> {
	public void save(String systemCode, Integer[] ids, int isShow);

	public void saveRestoreDefault(int isShow);

	public List<AuthResource> getUnSelectedResList(String isShow, int dashboardId);

	public List<AuthResource> getSelectedResList(String systemCode, int dashboardId);
}
