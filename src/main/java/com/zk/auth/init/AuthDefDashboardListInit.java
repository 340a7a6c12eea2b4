/*
 * At startup in a web environment, rebuilds the default dashboard list held by AuthDataReslover.
 * It collects the resource code of each default entry, looks those codes up through
 * IAuthResourceBiz with findIn, and stores the result as the new list. Outside a web environment
 * it only logs a warning.
 */
package com.zk.auth.init;

import com.zk.auth.biz.IAuthResourceBiz;
import com.zk.auth.entity.AuthUserDashboard;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.common.bean.InitRunnable;
import com.zk.common.util.ApplicationContextUtil;

import java.util.List;

import org.apache.log4j.Logger;

public class AuthDefDashboardListInit implements InitRunnable {
	private static final Logger logger = Logger.getLogger(AuthDefDashboardListInit.class);
	private AuthDataReslover authDataReslover = ApplicationContextUtil.getBean(AuthDataReslover.class);
	private IAuthResourceBiz authResourceBiz = ApplicationContextUtil.getBean(IAuthResourceBiz.class);

	@Override
	public void init() {
		if (ApplicationContextUtil.isWebEnv()) {
			// The return value of getSystems is discarded; the call runs before the default list
			// is read.
			authDataReslover.getSystems();
			List<AuthUserDashboard> defDashboardList = authDataReslover.getDefDashboardList(null);
			String[] resCodes = new String[defDashboardList.size()];
			for (int i = 0; i < defDashboardList.size(); i++) {
				resCodes[i] = defDashboardList.get(i).getAuthResource().getCode();
			}
			// With no default entries the list is left as it is, and findIn is never called with
			// an empty code array.
			if (resCodes.length > 0) {
				authDataReslover.setDefDashboardList(authResourceBiz.findIn("code", resCodes));
			}
			logger.info("init AuthDefDashboardListInit invoke getSystems after:size=" + authDataReslover.getDefDashboardList(null).size());
		} else {
			logger.warn("no web env, don't init AuthDefDashboardListInit.");
		}
	}

}
