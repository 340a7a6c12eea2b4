/*
 * At startup, scans every BaseAction subclass under "com.zk" and records its license filter
 * annotations in two static maps. Both maps are keyed by a resource name taken from the class's
 * simple name. filterResourceMap holds the value of the resource annotation. filterOperateMap
 * holds a map from operation name to license code, built from either the repeated container
 * annotation or the single annotation. main only logs the key derived from a sample name and the
 * resource annotations it finds.
 */
package com.zk.auth.init;

import com.zk.auth.aop.annotation.AuthLicenseFilterOperateAnnotation;
import com.zk.auth.aop.annotation.AuthLicenseFilterOperateAnnotations;
import com.zk.auth.aop.annotation.AuthLicenseFilterResourceAnnotation;
import com.zk.common.bean.InitRunnable;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.web.BaseAction;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class AuthLicenseFilterModuleInit implements InitRunnable {
	private static final Logger logger = Logger.getLogger(AuthLicenseFilterModuleInit.class);

	/**
	 * Both maps are static and public, filled by init and never cleared. Running init again, or
	 * having two classes that give the same resource name, overwrites entries under the same key.
	 */
	public static Map<String, String> filterResourceMap = new HashMap<String, String>();
	public static Map<String, Map<String, String>> filterOperateMap = new HashMap<String, Map<String, String>>();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void init() {
		if (ApplicationContextUtil.isWebEnv()) {
			logger.info("init AuthLicenseFilterModuleInit...");
			Set<Class<? extends BaseAction>> actions = ClassUtil.getSubTypesOfClass(BaseAction.class, "com.zk");
			for (Class clz : actions) {
				String className = clz.getSimpleName();
				// The key is the text before the last capital letter. For "AccEmpAction" that
				// capital is the 'A' at index 6, so the key is "AccEmp". A name with no capitals
				// gives index 0 and an empty key.
				String resName = className.substring(0, getLastUpperCaseIndex(className));
				AuthLicenseFilterResourceAnnotation resAnno = (AuthLicenseFilterResourceAnnotation) clz.getAnnotation(AuthLicenseFilterResourceAnnotation.class);
				AuthLicenseFilterOperateAnnotations opAnnos = (AuthLicenseFilterOperateAnnotations) clz.getAnnotation(AuthLicenseFilterOperateAnnotations.class);
				AuthLicenseFilterOperateAnnotation opAnno = (AuthLicenseFilterOperateAnnotation) clz.getAnnotation(AuthLicenseFilterOperateAnnotation.class);
				if (resAnno != null) {
					filterResourceMap.put(resName, resAnno.value());
				}
				if (opAnnos != null) {
					Map<String, String> map = new HashMap<String, String>();
					for (AuthLicenseFilterOperateAnnotation anno : opAnnos.value()) {
						if (anno != null) {
							map.put(anno.opName(), anno.licenseCode());
						}
					}
					filterOperateMap.put(resName, map);
				}
				// This check runs after the container check. When a class carries both forms, the
				// map from the single annotation replaces the container's map for that key.
				if (opAnno != null) {
					Map<String, String> map = new HashMap<String, String>();
					map.put(opAnno.opName(), opAnno.licenseCode());
					filterOperateMap.put(resName, map);
				}
			}
		} else {
			logger.warn("no web env, don't init AuthLicenseFilterModuleInit.");
		}
	}

	/**
	 * 提取字符串最后一个大写字母的索引
	 *
	 * @param string
	 * @return
	 */
	private static int getLastUpperCaseIndex(final String string) {
		// Stays 0 when the string holds no upper-case character, which makes substring(0, 0)
		// return an empty string.
		int lastUpperCase = 0;
		for (int i = 0; i < string.length(); i++) {
			char c = string.charAt(i);
			if (Character.isUpperCase(c)) {
				lastUpperCase = i;
			}
		}
		return lastUpperCase;
	}

	/**
	 * Scans the class path the same way init does, but only logs, and it fills neither map.
	 */
	public static void main(String[] args) {
		String className = "AccEmpAction";
		String key = className.substring(0, getLastUpperCaseIndex(className));
		logger.debug(className + "------:" + key);

		@SuppressWarnings({ "rawtypes", "unchecked" })
		Set<Class<? extends BaseAction>> actions = ClassUtil.getSubTypesOfClass(BaseAction.class, "com.zk");
		for (Class clz : actions) {
			logger.debug(">>" + clz.getName());
			AuthLicenseFilterResourceAnnotation anno = (AuthLicenseFilterResourceAnnotation) clz.getAnnotation(AuthLicenseFilterResourceAnnotation.class);
			if (anno != null) {
				logger.debug(">>>>" + anno.value());
			}
		}
	}
}
