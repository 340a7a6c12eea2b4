/*
 * In a web environment, builds a static map from module name to version by reading the names of
 * jar files that contain "zksecurity" in WEB-INF/lib under the class root path. getJarVersionMap
 * returns that map.
 */
package com.zk.auth.init;

import com.zk.common.bean.InitRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 功能描述：系统版本号初始化
 */
@Deprecated
public class AuthSysVersionInit implements InitRunnable {
	private static Logger logger = Logger.getLogger(AuthSysVersionInit.class);
	/**
	 * Stays null until init runs in a web environment, so getJarVersionMap returns null before
	 * that or outside one.
	 */
	private static Map<String, String> map;

	@SuppressWarnings("unused")
	@Override
	public void init() {
		if (ApplicationContextUtil.isWebEnv()) {
			String rootPath = ClassUtil.getRootPath();
			// Turns the URL-encoded "%20" into spaces so that the File points at the real
			// directory.
			rootPath = rootPath.replaceAll("%20", " ");

			String fileName = rootPath + File.separator + "WEB-INF" + File.separator + "lib";
			File file = new File(fileName);
			map = new HashMap<String, String>(15);
			if (file.exists() && file.isDirectory()) {
				File[] files = file.listFiles();
				if (files != null) {
					for (File jarFile : files) {
						if (jarFile.isFile() && jarFile.getName().indexOf("zksecurity") > -1) {
							// replace removes every ".jar" in the name, not only a trailing one.
							String jarName = jarFile.getName().replace(".jar", "");
							// A name like "zksecurity-auth-1.0.jar" maps "auth" to "1.0". A name
							// with fewer than three dash-separated parts is skipped.
							String[] names = jarName.split("-");
							if (names.length > 2) {
								map.put(names[1], names[2]);
							}
						}
					}
				}
			}
		}
	}

	public static Map<String, String> getJarVersionMap() {
		return map;
	}
}
