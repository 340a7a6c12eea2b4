/*
 * Reports online-upgrade status by comparing local state with a remote upgrade service whose base
 * URL is read from "system.upgradeURL". onlineUpgrade looks for a partly downloaded ".tmp" package
 * and asks the server whether that package still exists, returning download progress when it does.
 * checkVersionUpdate posts the local version map built by getLocalVersion. That map holds module
 * versions, installed jar names and the language. The reply is parsed into a JSON object for the
 * caller, and the jar scan depends on the install root that getInstallRootPath reads from a
 * registry value.
 */
package com.zk.auth.biz.impl;

import com.zk.auth.biz.IAuthUpgradeBiz;
import com.zk.auth.servlet.UpgradeDownloader;
import com.zk.common.init.SystemXMLInit;
import com.zk.common.net.http.HttpUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PropertiesUtil;
import com.zk.common.util.RegKeyManagerUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.springframework.stereotype.Service;

@Service
public class AuthUpgradeBiz implements IAuthUpgradeBiz {
    private static Logger logger = Logger.getLogger(AuthUpgradeBiz.class);

    @Override
    public Object onlineUpgrade() throws IOException {
        // With no ".tmp" file present the returned map is empty, and callers get no "hasdown" key.
        Map<String, String> ret = new HashMap();
        String upgradepath = UpgradeDownloader.getDownloadpath();
        File upgradeDir = new File(upgradepath);
        File tmpFile = null;

        if (upgradeDir.exists()) {
            // Only the first ".tmp" file in listing order is considered.
            for (File file : upgradeDir.listFiles()) {
                if (file.getName().endsWith(".tmp")) {
                    tmpFile = file;
                    break;
                }
            }
        } else {
            upgradeDir.mkdirs();
        }

        if (tmpFile != null) {
            String remotePath = PropertiesUtil.getValue("system.upgradeURL") + "/upgradeOnlineAction!isExistWarFile.do";
            Map<String, String> params = new HashMap<String, String>();
            // The name is cut at the first ".tmp", so "pkg.war.tmp" is sent as "pkg.war".
            params.put("filename", tmpFile.getName().substring(0, tmpFile.getName().indexOf(".tmp")));
            String respContent = HttpUtil.post(remotePath, params);
            // The reply is read as fields split on ";": index 1 is the full package size, 2 the
            // description, 3 the save path.
            if (respContent.equals("false")) {
                // 如果不存在升级包则删除缓存文件
                ret.put("hasdown", "false");
                tmpFile.delete();
            } else {
                // 如果存在升级包
                String[] resp = respContent.split(";");
                ret.put("hasdown", "true");
                // 已下载大小
                ret.put("tmpSize", tmpFile.length() + "");
                // 升级包大小
                ret.put("warFileSize", resp[1]);
                // 百分比
                ret.put("hasDownRate", String.format("%.1f%%", tmpFile.length() * 100.0 / new Long(resp[1])));
                // 升级包说明
                ret.put("upgradeDetail", resp[2]);
                // 升级包保存路径
                ret.put("upgradewarpath", resp[3]);
            }
        }

        return ret;
    }

    @Override
    public Object checkVersionUpdate() throws Exception {
        //获取本地版本信息
        Map<String, String> localVerMap = getLocalVersion();

        String remoteUpgradeURL = PropertiesUtil.getValue("system.upgradeURL") + "/upgradeOnlineAction!checkVersionUpdate.do";
        String respContent = HttpUtil.post(remoteUpgradeURL, localVerMap);
        String ret = "false";
        JSONObject data = new JSONObject();
        data.put("localVer", localVerMap);
        // A null, empty or "no version" reply leaves ret as "false", and the result then holds
        // only localVer.
        if (respContent != null && !"".equals(respContent) && !"no version".equalsIgnoreCase(respContent)) {
            // The reply has the form "versions#warpath#detail#warsize", where versions is
            // "code:ver;code:ver".
            String[] respData = respContent.split("#");

            data.put("warpath", respData[1]);
            data.put("detail", respData[2]);
            data.put("warsize", respData[3]);

            String[] respVersions = respData[0].split(";");
            Map<String, String> remoteVer = new HashMap<String, String>();
            for (int i = 0; i < respVersions.length; i++) {
                // "base:2.0;mod:1.1" gives remoteVer {base=2.0, mod=1.1}; a pair without ":"
                // throws ArrayIndexOutOfBoundsException.
                String[] s = respVersions[i].split(":");
                remoteVer.put(s[0], s[1]);
            }
            ret = "true";
            data.put("remoteVer", remoteVer);
        }

        // ret is stored as the string "true" or "false", not as a boolean.
        data.put("ret", ret);

        return data;
    }


    private Map<String, String> getLocalVersion() {
        String platFormVersion = PropertiesUtil.getValue("base.version");
        // Removes the literal "_${buildNumber}" suffix, so "3.1_${buildNumber}" is sent as "3.1".
        platFormVersion = StringUtils.replace(platFormVersion, "_${buildNumber}", "");

        List<SystemXMLInit.SystemBean> list = SystemXMLInit.getSystemList();
        //获取本地版本号
        Map<String, String> localVerMap = new HashMap();
        localVerMap.put("base", platFormVersion);
        for (int i = 0; i < list.size(); i++) {
            SystemXMLInit.SystemBean sysBean = list.get(i);
            if (sysBean == null) {
                continue;
            }
            // "base" is skipped here because its version is already stored from base.version; null
            // entries and modules with a blank version are left out.
            if (StringUtils.equalsIgnoreCase(sysBean.getCode(), "base")) {
                continue;
            }
            String moduleVersionName = sysBean.getCode() + ".version";
            String moduleVersion = PropertiesUtil.getValue(moduleVersionName);
            if (StringUtils.isBlank(moduleVersion)) {
                continue;
            }
            localVerMap.put(sysBean.getCode(), StringUtils.replace(moduleVersion, "_${buildNumber}", ""));
        }

        // 获取安装包所在路径
        String rootPath = getInstallRootPath();
        // 获取jars包
        File jarDir = new File(rootPath + "WEB-INF/lib");
        String jars = "";
        // If the root path lookup failed it is "", so this checks "WEB-INF/lib" relative to the
        // working directory.
        if (jarDir.exists() && jarDir.isDirectory()) {
            for (File jarFile : jarDir.listFiles()) {
                if (jarFile.isFile() && jarFile.getName().endsWith(".jar")) {
                    // Names are joined with ";" and the trailing separator is removed below,
                    // giving for example "a.jar;b.jar".
                    jars += jarFile.getName().replace("\\", "/").replace(rootPath, "") + ";";
                }
            }
            if (!"".equals(jars)) {
                jars = jars.substring(0, jars.length() - 1);
            }

        }

        localVerMap.put("libjars", jars);

        localVerMap.put("installLanguage", PropertiesUtil.getValue("system.language"));

        return localVerMap;
    }

    private String getInstallRootPath() {
        RegKeyManagerUtil rgm = new RegKeyManagerUtil();
        try {
            rgm.query("HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "Security_installpath");
            // Backslashes become slashes before the suffix is added, and "//" is collapsed. A
            // value "C:\\App\\" becomes "C:/App//MainResource/..." and then
            // "C:/App/MainResource/...".
            return (rgm.getValue().replace("\\", "/") + "/MainResource/tomcat/webapps/ROOT/").replace("//", "/");
        } catch (Exception e) {
            // Any failure is logged with a localized message, and "" is returned instead of
            // throwing.
            logger.error(PageUtil.i18n("${auth_upgrade_getinsterror}"), e);
            return "";
        }

    }

}
