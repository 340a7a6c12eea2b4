/*
 * Decides whether modules, actions and returned URLs are allowed by the current license, and holds
 * the per-entity data-filter rules used by AuthPermUtil. License figures come from
 * EnvironmentUtil.licenseMap through getLicenseInfo, a three-level map where "moduleList" maps a
 * module code to counters such as controlCount and modelLicensed, and "resultList" holds
 * trialDate. checkModuleLicense is the central test: isLicensed, accModuleLicensed and
 * changeBackUrl pass it a module code or an action name, and it hands the counter check to
 * isModuleLicensed. The static initializer fills singleTableFilterMap by reflection and reads the
 * registry value once, on first use of the class.
 */
package com.zk.auth.util;

import com.zk.auth.bean.AuthSingleTableFilterSupport;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.RegKeyManagerUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * 服务器操作验证工具类
 */
public class AuthOperateUtil {
	/**
	 * Maps an entity class to its data-filter rules; filled by the static initializer or replaced
	 * wholesale through setSingleTableFilterMap, and read by AuthPermUtil.getFilterHqlByUser.
	 */
	private static Map<Class, List<AuthSingleTableFilterSupport.AuthSingleTable>> singleTableFilterMap = new HashMap<Class, List<AuthSingleTableFilterSupport.AuthSingleTable>>();
	/**
	 * Holds the last registry value read; stays empty if the first query fails.
	 */
	private static String installDateByMD5 = "";
	private static Logger logger = Logger.getLogger(AuthOperateUtil.class);

	static {
		// The filter map is built before the registry read; a failure in either is only logged, so
		// loading the class still succeeds.
		loadLicenseData();
		getInstallDateByMD5();
	}

	/**
	 * 加载注册安装日期
	 */
	public static String getInstallDateByMD5() {
		// Each call queries the registry again and overwrites the field; on failure the previous
		// value is returned unchanged.
		try {
			RegKeyManagerUtil registryKey = new RegKeyManagerUtil();
			registryKey.query(
					"HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment",
					"Security");
			installDateByMD5 = registryKey.getValue();
		} catch (Exception e) {
			logger.error("", e);
		}
		return installDateByMD5;
	}

	/**
	 * descriptpion:获取系统模块
	 */
	public static List<String> getSystemModule() {
		String[] moduleList;
		String modules = PropertiesUtil.getValue("system.module");
		// Entries are not trimmed, so with system.module set to "acc, vid" the second entry is "
		// vid" and a lookup of "vid" does not match it.
		moduleList = modules.split(",");
		return Arrays.asList(moduleList);
	}

	/**
	 * 判断资源是否属于系统模块范畴
	 */
	public static boolean isExistInSystemModule(String module) {
		boolean isExist = false;
		List<String> moduleList = getSystemModule();
		if (moduleList.contains(module)) {
			isExist = true;
		}
		return isExist;
	}

	/**
	 * 判断资源是否属于非授权模块
	 */
	public static boolean isInNonOperationalModule(String module) {
		boolean isExist = false;
		List<String> moduleList = getNonOperationalModule();
		if (moduleList.contains(module)) {
			isExist = true;
		}
		return isExist;
	}

	/**
	 * 获取订单模块，对应数据库配置表里license_module的值
	 */
	public static List<String> getLicenseModule() {
		// isModuleLicensed checks counters only for codes in this list; under moduleType 0 a code
		// not listed here is never licensed.
		String[] moduleList = new String[] { "acc", "vid", "ele", "vis",
				"park", "accadvanced" };
		return Arrays.asList(moduleList);
	}

	/**
	 * 获取需要进行控制的模块
	 */
	public static List<String> getOperationalModule() {
		String[] moduleList = new String[] { "acc", "vid", "ele", "vis",
				"park", "att" };
		return Arrays.asList(moduleList);
	}

	/**
	 * 获取非订单非操作模块
	 */
	public static List<String> getNonOperationalModule() {
		// checkModuleLicense with paramType 1 treats any item containing one of these strings as
		// licensed.
		String[] moduleList = new String[] { "dashboard", "base", "pers" };
		return Arrays.asList(moduleList);
	}

	/**
	 * descriptpion:判断授权信息是否合法
	 */
	public static boolean isLicensed() {
		// Returns true as soon as any operational module passes the temporary (paramType 0) check;
		// false when none pass or the lookup throws.
		boolean licensedFlag = false;
		try {
			List<String> operationalModule = AuthOperateUtil
					.getOperationalModule();
			Map<String, Map<String, Map<String, Integer>>> licenseMap = AuthOperateUtil
					.getLicenseInfo();
			for (String module : operationalModule) {
				licensedFlag = checkModuleLicense(module, 0, 0, null,
						licenseMap);
				if (licensedFlag) {
					break;
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		}
		return licensedFlag;
	}

	/**
	 * descriptpion:判断模块是否已授权
	 * 
	 * @paramType 判断类型，0-临时授权控制到模块，1-正式控制到按钮
	 * @moduleType 参数模块类别，0-普通模块判断，1-协议转换模块判断
	 * @licenseMap 可空
	 */
	public static boolean checkModuleLicense(String item, int paramType,
			int moduleType, String licenseKey,
			Map<String, Map<String, Map<String, Integer>>> licenseMap) {
		boolean moduleLicensed = false;
		try {
			List<String> licenseModule = AuthOperateUtil.getLicenseModule();
			List<String> nonOperationalModule = AuthOperateUtil
					.getNonOperationalModule();
			// A null map is looked up here, so isLicensed can pass one map for all its module
			// checks while other callers pass null.
			if (licenseMap == null) {
				licenseMap = AuthOperateUtil.getLicenseInfo();
			}
			// 临时授权部分
			if (0 == paramType) {
				// Under paramType 0, base and pers pass without any license lookup.
				if ("base".equals(item) || "pers".equals(item)) {
					moduleLicensed = true;
				} else {
					moduleLicensed = isModuleLicensed(licenseMap, licenseModule,
							item, moduleType, licenseKey);
				}
			} else if (1 == paramType) {
				for (int i = 0; i < nonOperationalModule.size(); i++) {
					// Substring match: "pers_person.action" contains "pers" and passes.
					if (item.contains(nonOperationalModule.get(i))) {
						moduleLicensed = true;
					}
				}
				if (!moduleLicensed && item.contains(".action")
						&& item.contains("_")) {
					// The module code is the text before ".action" and then before the first
					// underscore: "acc_door.action" gives "acc", which must also appear in
					// system.module before its counters are checked.
					String moduleName = item.split(".action")[0].split("_")[0];
					if (isExistInSystemModule(moduleName)) {
						moduleLicensed = isModuleLicensed(licenseMap,
								licenseModule, moduleName, moduleType,
								licenseKey);
					}
				}
			}
		} catch (Exception e) {
			// Any lookup failure, such as a missing moduleList entry, is logged and yields false.
			logger.error("", e);
		}
		return moduleLicensed;
	}

	/**
	 * 判断模块是否授权
	 */
	public static boolean isModuleLicensed(
			Map<String, Map<String, Map<String, Integer>>> licenseMap,
			List<String> licenseModule, String moduleName, int moduleType,
			String licenseKey) {
		boolean moduleLicensed = false;
		// moduleType 1 checks the entry named by licenseKey directly; moduleType 0 checks
		// moduleName only if it is in licenseModule. Both require controlCount and modelLicensed
		// above 0, e.g. controlCount 5 with modelLicensed 1 passes, while modelLicensed 0 fails.
		// Any other moduleType returns false.
		if (moduleType == 1) {
			if (licenseMap.get("moduleList").containsKey(licenseKey)
					&& Integer.parseInt(licenseMap.get("moduleList")
							.get(licenseKey).get("controlCount").toString()) > 0
					&& Integer.parseInt(licenseMap.get("moduleList")
							.get(licenseKey).get("modelLicensed").toString()) > 0) {
				moduleLicensed = true;
			}
		} else if (moduleType == 0) {
			for (int i = 0; i < licenseModule.size(); i++) {
				if (licenseModule.get(i).equals(moduleName)) {
					if ("att".equals(moduleName)) {
						moduleLicensed = true;
					}
					if (licenseMap.get("moduleList").containsKey(
							licenseModule.get(i))
							&& Integer.parseInt(licenseMap.get("moduleList")
									.get(licenseModule.get(i))
									.get("controlCount").toString()) > 0
							&& Integer.parseInt(licenseMap.get("moduleList")
									.get(licenseModule.get(i))
									.get("modelLicensed").toString()) > 0) {
						moduleLicensed = true;
					}
				}
			}
		}
		return moduleLicensed;
	}

	/**
	 * descriptpion:获取授权码
	 */
	public static Map<String, String> getModuleLicCode() {
		String str = "";
		BufferedReader buffereReader = null;
		StringBuffer licStrBuf = new StringBuffer();
		Map<String, String> moduleLicCodeMap = new HashMap<String, String>();
		try {
			buffereReader = new BufferedReader(new InputStreamReader(
					new FileInputStream(ClassUtil.getRootPath()
							+ "/public/config/license.ini"), "utf8"));
			while ((str = buffereReader.readLine()) != null) {
				licStrBuf.append(str + "\r\n");
			}
			// Skips the first line and splits each remaining line on "=": "acc_license = ABC" maps
			// acc_license to ABC, while a line without "=" or with several gets an empty value.
			String[] listModel = licStrBuf.toString().split("\r\n");
			for (int i = 1; i < listModel.length; i++) {
				moduleLicCodeMap.put(listModel[i].split("=")[0].trim(),
						listModel[i].split("=").length == 2 ? listModel[i]
								.split("=")[1].trim() : "");
			}
		} catch (Exception e) {
			// A missing or unreadable file is logged and leaves the map empty or partly filled.
			logger.error("", e);
		} finally {
			if (buffereReader != null) {
				try {
					buffereReader.close();
				} catch (Exception e) {
					logger.error("", e);
				}
			}
		}
		return moduleLicCodeMap;
	}

	/**
	 * descriptpion:判断授权码是否存在
	 */
	public static boolean isExistLicCode(String item) {
		boolean isExist = false;
		Map<String, String> moduleLicCodeMap = AuthOperateUtil
				.getModuleLicCode();
		for (String key : moduleLicCodeMap.keySet()) {
			String value = moduleLicCodeMap.get(key);
			// Keys match by substring on the lower-cased item, and an entry with a blank value
			// does not count.
			if (key.contains((item.toLowerCase())) && !"".equals(value.trim())) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * descriptpion:判断是否处于试用期
	 */
	public static boolean isInTrialDate() {
		try {
			Map<String, Map<String, Map<String, Integer>>> licenseMap = AuthOperateUtil
					.getLicenseInfo();
			// A trialDate of 0 or more counts as in trial; a missing entry throws and is reported
			// as not in trial.
			if (licenseMap.get("resultList").get("trialDate").get("value") < 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("", e);
			return false;
		}
	}

	/**
	 * descriptpion:判断门禁是否授权，如果已授权则受控，相反则不受控
	 */
	public static boolean accModuleLicensed() {
		// 门禁授权部分
		if (isExistLicCode("acc_license")) {
			// With a license code present the acc module must pass the counter check; without one,
			// access follows the trial period alone.
			if (checkModuleLicense("acc", 0, 0, null, null)) {
				return true;
			} else {
				return false;
			} 
		} else {
			return isInTrialDate();
		}
	}

	/**
	 * descriptpion:更改返回的url，实现控件控制
	 */
	public static String changeBackUrl(String backUrl) {
		boolean licensedFlag = false;
		String actionPath = "";
		// The action name sits between the last slash and the last question mark:
		// "/x/acc_door.action?id=1" gives "acc_door.action".
		if (backUrl.contains("?")) {
			actionPath = backUrl.substring(backUrl.lastIndexOf("/") + 1,
					backUrl.lastIndexOf("?"));
		} else {
			actionPath = backUrl.substring(backUrl.lastIndexOf("/") + 1);
		}
		licensedFlag = checkModuleLicense(actionPath, 1, 0, null, null);
		// An empty URL tells the caller that the target action is not licensed.
		if (!licensedFlag) {
			backUrl = "";
		}
		return backUrl;
	}

	/**
	 * 获取授权信息，其授权信息可参见环境初始化信息
	 */
	public static Map<String, Map<String, Map<String, Integer>>> getLicenseInfo() {
		// Returns the shared map itself, so changes made through it, as in getTrialDate, are seen
		// by every later caller.
		return EnvironmentUtil.licenseMap;
	}

	/**
	 * @param singleTableFilterMap the singleTableFilterMap to set
	 */
	public static void setSingleTableFilterMap(Map<Class, List<AuthSingleTableFilterSupport.AuthSingleTable>> singleTableFilterMap) {
		// Replaces the whole map, discarding what the static initializer loaded.
		AuthOperateUtil.singleTableFilterMap = singleTableFilterMap;
	}

	/**
	 * @return the singleTableFilterMap
	 */
	public static Map<Class, List<AuthSingleTableFilterSupport.AuthSingleTable>> getSingleTableFilterMap() {
		return singleTableFilterMap;
	}

	/**
	 * descriptpion:获取系统可用天数
	 */
	public static JSONObject getTrialDate(HttpServletRequest request) {
		JSONObject trialDateJson = new JSONObject();
		// -2 stays in the result when no module is in trial or the lookup fails.
		int trialDate = -2;
		List<String> trialDayList = new ArrayList<String>();
		try {
			List<String> delModuleList = new ArrayList<String>();
			Map<String, Map<String, Map<String, Integer>>> licenseMap = AuthOperateUtil
					.getLicenseInfo();
			// keySet is a live view, so after the removals below the second loop walks only system
			// modules.
			Set<String> licenseMapKeySet = licenseMap.get("moduleList")
					.keySet();
			// 排除非系统模块
			for (String key : licenseMapKeySet) {
				if (!isExistInSystemModule(key)) {
					delModuleList.add(key);
				}
			}
			for (String module : delModuleList) {
				// Removal happens after the scan so the map is not changed while its key set is
				// being iterated.
				licenseMap.get("moduleList").remove(module);
			}
			for (String key : licenseMapKeySet) {
				// Every module whose modelLicensed is 0 while the global trialDate is positive
				// adds its localized header label, e.g. key acc gives the i18n key
				// ${common_head_acc}.
				if (licenseMap.get("resultList").get("trialDate").get("value") > 0
						&& licenseMap.get("moduleList").get(key)
								.get("modelLicensed") == 0) {
					trialDate = licenseMap.get("resultList").get("trialDate")
							.get("value");
					trialDayList.add(PageUtil.i18n(request,
							String.format("${common_head_%s}", key)));
				}
			}
		} catch (Exception e) {
			logger.error("", e);
		} finally {
			try {
				// Written in finally so both keys are present even when the lookup above threw.
				trialDateJson.put("trialDate", trialDate);
				trialDateJson.put("trialDayList", trialDayList);
			} catch (JSONException e) {
				logger.error("", e);
			}
		}
		return trialDateJson;
	}

	/**
	 * 初始化系统数据操作数据权限Map
	 * 
	 **/
	@SuppressWarnings("unchecked")
	private static void initSingleTableFilterInfo() throws Exception {
		List<Class> singleTableEntityList = ClassUtil.getAllClassByInterface(AuthSingleTableFilterSupport.class);
		for (Class classObj : singleTableEntityList) {
			// Each implementing class needs a public no-argument constructor and a public
			// getSingeleTableFilter method; classes returning null or an empty list are not
			// stored.
			Object authFilterEntity = classObj.newInstance();
			Method convertMethod = classObj.getMethod("getSingeleTableFilter");
			List<AuthSingleTableFilterSupport.AuthSingleTable> singleTableFilterList = (List<AuthSingleTableFilterSupport.AuthSingleTable>) convertMethod.invoke(authFilterEntity);
			if (null != singleTableFilterList && singleTableFilterList.size() > 0) {
				singleTableFilterMap.put(classObj, singleTableFilterList);
			}
		}
	}

	/**
	 * 加载数据权限过滤信息
	 * 
	 **/
	private static void loadLicenseData() {
		try {
			initSingleTableFilterInfo();
		} catch (Exception e) {
			// An exception on one class stops the scan, leaving later classes out of the map.
			logger.error("", e);
		}
	}
}
