/*
 * Manages the application's license lifecycle: it validates license or serial-number strings,
 * stores accepted license data, and cancels an installed license. It also reports module versions,
 * builds selection lists for continents, countries and industries, and calls the remote license
 * server. Accepting a license goes through postLicinfoRecept. That method checks server errors,
 * then each module's license, then writes the company name to a system parameter and the lic file,
 * and only then reloads the license context. Module-specific device modes are set by reflection,
 * so a module class missing from the classpath is silently skipped.
 */
package com.zk.auth.license.biz;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.zk.auth.util.AuthOperateUtil;
import com.zk.base.biz.impl.BaseSysParamBiz;
import com.zk.base.entity.BaseSysParam;
import com.zk.base.i18n.BaseLanguageUtil;
import com.zk.common.bean.TreeBean;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.guard.LicenseCheckUtil;
import com.zk.common.guard.LicenseUtil;
import com.zk.common.guard.auth.IModuleAuth;
import com.zk.common.guard.biz.LicenseCheckBiz;
import com.zk.common.guard.license.bean.Continent;
import com.zk.common.guard.license.bean.Country;
import com.zk.common.guard.license.bean.LicCompany;
import com.zk.common.guard.license.bean.LicError;
import com.zk.common.guard.license.bean.LicInfo;
import com.zk.common.guard.license.bean.LicModule;
import com.zk.common.guard.license.bean.ModuleBean;
import com.zk.common.guard.license.util.LicCheckUtilFacade;
import com.zk.common.guard.license.util.LicFileHelper;
import com.zk.common.init.ApplicationDataInit;
import com.zk.common.init.SystemXMLInit;
import com.zk.common.net.http.HttpUtil;
import com.zk.common.util.EncrypAESUtil;
import com.zk.common.util.GsonUtil;
import com.zk.common.util.PageUtil;
import com.zk.common.util.PinyinUtil;
import com.zk.common.util.PropertiesUtil;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LicenseFileBiz {

    private static Logger logger = Logger.getLogger(LicenseFileBiz.class);

    @Autowired
    private BaseSysParamBiz baseSysParamBiz;

    @Autowired
    private LicenseCheckBiz licenseCheckBiz;

    /**
     * Optional: stays null when no IModuleAuth beans exist, and is passed as-is to every license
     * reload.
     */
    @Autowired(required = false)
    private IModuleAuth[] moduleAuths;

    /**
     * Steps run in order: the lic file is deleted before the reload, so the reload sees no
     * license. Then the cached company name and email token are cleared.
     */
    public void cancelLicense() {
        LicFileHelper.deleteLicFile();
        LicenseUtil.reloadLicense(moduleAuths);
        ApplicationDataInit.setCompanyNameToApplication("");
        ApplicationDataInit.setCompanyEmailTokenToApplication("");
        // 门禁视频切换成单设备模式
        if (AuthOperateUtil.isExistInSystemModule("ele")) {
            // Reflection keeps this class free of a compile-time dependency on the ele module. Any
            // failure, such as ClassNotFoundException, is swallowed so cancellation still
            // completes.
            try {
                Class<?> cls = Class.forName("com.zk.ele.util.EleCommonUtil");
                Method staticMethod = cls.getDeclaredMethod("setEleDeviceMode", new Class[] { int.class });
                staticMethod.invoke(cls, 1);
            } catch (Exception e) {
            }
        }
        // 停车系统切换成单设备模式
        if (AuthOperateUtil.isExistInSystemModule("park")) {
            try {
                Class<?> cls = Class.forName("com.zk.park.util.ParkCommonUtil");
                // Uses the no-argument overload of setParkRunningMode, unlike the int overload
                // called after a license is accepted.
                Method staticMethod = cls.getDeclaredMethod("setParkRunningMode", new Class[] {});
                staticMethod.invoke(cls);
            } catch (Exception e) {
            }
        }
    }

    /**
     * True only when the lic file holds a non-blank license id.
     */
    public boolean hasLicenseId() {
        String id = LicFileHelper.readLicId(LicFileHelper.getLicPath());
        return StringUtils.isNoneBlank(id);
    }

    /**
     * Joins "code:version" pairs for every system whose "<code>.version" property is non-blank,
     * stripping the build-number placeholder. For example, base "1.0_${buildNumber}" and park
     * "2.1" give "base:1.0,park:2.1". Systems without a version are skipped, and the result is ""
     * if none have one.
     */
    public String combineModuleVersion() {
        List<String> versions = Lists.newArrayList();
        List<SystemXMLInit.SystemBean> systems = SystemXMLInit.getSystemList();
        for (SystemXMLInit.SystemBean system : systems) {
            String systemCode = system.getCode();
            String systemVersion = PropertiesUtil.getValue(systemCode + ".version");
            if (!StringUtils.isBlank(systemVersion))
                versions.add(systemCode + ":" + StringUtils.replace(systemVersion, "_${buildNumber}", ""));
        }
        return StringUtils.join(versions, ",");
    }

    public Map<String, String> getJarVersion() {
        // LinkedHashMap keeps display order: platform first, then systems other than "base", then
        // Adms and PAT. Keys are translated labels, so two systems with the same translated name
        // overwrite each other.
        Map<String, String> mapv = new LinkedHashMap<String, String>();
        String platfromName=PropertiesUtil.getValue("auth.platfrom.rename");
        String platFormVersion = PropertiesUtil.getValue("base.version");//平台版本
        mapv.put(PageUtil.i18n("${" + platfromName + "}"), org.apache.commons.lang3.StringUtils.replace(platFormVersion, "_${buildNumber}", ""));

        List<SystemXMLInit.SystemBean> list= SystemXMLInit.getSystemList();
        for(int i=0; i < list.size(); i++){
            SystemXMLInit.SystemBean sysBean = list.get(i);
            // "base" is skipped here because the platform entry above already reports it under the
            // renamed platform label.
            if(sysBean != null && !StringUtils.equalsIgnoreCase(sysBean.getCode(), "base")){
                String moduleName = sysBean.getModuleName();
                String moduleVersionName = sysBean.getCode() + ".version";
                String moduleVersion = PropertiesUtil.getValue(moduleVersionName);
                if (!StringUtils.isBlank(moduleVersion)) {
                    mapv.put(PageUtil.i18n(moduleName), org.apache.commons.lang3.StringUtils.replace(moduleVersion, "_${buildNumber}", ""));
                }
            }
        }

        String admsVersion = PropertiesUtil.getValue("adms.version");
        if (!StringUtils.isBlank(admsVersion)) {
            mapv.put("Adms", org.apache.commons.lang3.StringUtils.replace(admsVersion, "_${buildNumber}", ""));
        }
        //PAT版本
        String patVersion = PropertiesUtil.getValue("pat.version");
        if (!StringUtils.isBlank(patVersion)) {
            mapv.put(PageUtil.i18n("${frame5.pat}"), org.apache.commons.lang3.StringUtils.replace(patVersion, "_${buildNumber}", ""));
        }
        return mapv;
    }

    public void validateLicense(boolean isValidate,String companyName, String license) {
        validateLicenseInfo(isValidate,companyName, license, false);
    }

    public void validateSn(boolean isValidate,String companyName, String sn) {
        validateLicenseInfo(isValidate,companyName, sn, true);
    }


    /**
     * Resolves the string as a serial number or a license, depending on isSn. A null result means
     * the string is unreadable, which raises E0007 for serials and E0008 for licenses.
     */
    public void validateLicenseInfo(boolean isValidate,String companyName, String licInfo, boolean isSn) {
        ModuleBean moduleBean = null;
        if (isSn)
            moduleBean = LicCheckUtilFacade.getSnModuleBean(licInfo);
        else
            moduleBean = LicCheckUtilFacade.getLicenseModuleBean(licInfo);
        if (moduleBean != null) {
            // ele视频 设置ele视频模式
            if (12 == moduleBean.getModule()) {
                try {
                    Class<?> cls = Class.forName("com.zk.ele.util.EleCommonUtil");
                    Method staticMethod = cls.getDeclaredMethod("setEleDeviceMode", new Class[] { int.class });
                    if (moduleBean.getMajor() == 0) {
                        staticMethod.invoke(cls, 2);
                    } else {
                        staticMethod.invoke(cls, 1);
                    }
                } catch (Exception e) {
                }
            }
            // The company-name check applies only when isValidate is false and the license is
            // local. The CRC16 of the supplied name must equal the CRC16 embedded in the module
            // bean.
            if (!isValidate&&LicenseUtil.isLocal()) {
            		int crcM = LicCheckUtilFacade.genCRC16(companyName);
                int crcSn = moduleBean.getCompanyNameCrc16();
                if (crcM != crcSn) {
                    throw new ZKBusinessException("${auth_license_companyNameCheckError}");
                }
            }
            // Language-pack mismatch is checked for every decoded module, regardless of
            // isValidate.
            if(!LicenseUtil.langMatch(moduleBean.getLanguagePack())){
            	throw new ZKBusinessException("LicenseError:E0011");
            }
        } else {
            if (isSn)
                throw new ZKBusinessException("LicenseError:E0007");
            else
                throw new ZKBusinessException("LicenseError:E0008");
        }
    }

    /**
     * Server-reported errors are thrown before any local check, so a response with errors never
     * touches the lic file or system parameters.
     */
    public void postLicinfoRecept(LicInfo licInfoRece,boolean validate) {
        String errorMsg = processLicenseError(licInfoRece);
        if (!StringUtils.isBlank(errorMsg)) {
            throw new ZKBusinessException(errorMsg);
        }
        if (licInfoRece != null && licInfoRece.getModules() != null && !licInfoRece.getModules().isEmpty()) {
            LicCompany company = licInfoRece.getCompany();
            // Both company email and name are required because the name feeds the CRC check and
            // both are cached in the application after reload.
            if (StringUtils.isBlank(company.getEmail()) || StringUtils.isBlank(company.getName())) {
                throw new ZKBusinessException("${auth_license_incompleteCompanyInfo}");
            }
            List<LicModule> modules = licInfoRece.getModules();
            // Each module is validated as a license, not a serial. The first failing module aborts
            // the whole update before anything is written.
            for (LicModule module : modules) {
                validateLicense(validate,company.getName(), module.getLicenseNumber());
            }
            // The company name is stored AES-encrypted under the "companyName" system parameter.
            // An existing row is updated in place, so the parameter stays unique.
            String encodeCompanyName = EncrypAESUtil.encrytToString(company.getName());
            BaseSysParam param = baseSysParamBiz.findUniqueByProperty("paramName", "companyName");
            if (param == null) {
                param = new BaseSysParam();
                param.setParamName("companyName");
                param.setDescription(PageUtil.i18n("${auth_license_companyName}"));
                param.setParamValue(encodeCompanyName);
                param.setCreateTime(new Timestamp(new Date().getTime()));
                param.setVisible(true);
                baseSysParamBiz.save(param);
            } else {
                param.setParamValue(encodeCompanyName);
                param.setDescription(PageUtil.i18n("${auth_license_companyName}"));
                baseSysParamBiz.save(param);
            }
            // Modules, company (marked validated) and id are written to the lic file before the
            // reload, because the reload reads the license from that file.
            LicFileHelper.updateModules(LicFileHelper.getLicPath(),modules);
            company.setValidate(true);
            LicFileHelper.writeLicCompany(LicFileHelper.getLicPath(), company);
            LicFileHelper.writeLicId(LicFileHelper.getLicPath(), licInfoRece.getId());
            logger.info("update license info to lic file ....");
            try {
                LicenseUtil.reloadLicense(moduleAuths);
                ApplicationDataInit.setCompanyNameToApplication(company.getName());
                ApplicationDataInit.setCompanyEmailTokenToApplication(company.getEmail());
                // 停车
                ModuleBean moduleBean = LicenseCheckUtil.getModuleInfo(LicenseCheckUtil.LicenseModule.PARK);
                // Only park module 21 sets the park running mode, using the reloaded module's
                // major value.
                if (moduleBean != null && 21 == moduleBean.getModule()) {
                    try {
                        Class<?> cls = Class.forName("com.zk.park.util.ParkCommonUtil");
                        Method staticMethod = cls.getDeclaredMethod("setParkRunningMode", new Class[] { int.class });
                        staticMethod.invoke(cls, moduleBean.getMajor());
                    } catch (Exception e) {
                    }
                }
                logger.info("reload license to system ....");
            } catch (Exception ex) {
                // Any reload failure is rethrown as a business error with the cause attached. The
                // lic file and parameter have already been written by then.
                throw new ZKBusinessException("${auth_license_reloadFailed}", ex);
            }
        } else {
            throw new ZKBusinessException("${auth_license_moduleEmpty}");
        }
    }

    /**
     * Returns null when there is no response or no error list, and also when the list is empty.
     * Otherwise it returns "LicenseError:" plus distinct codes joined by commas. Only code "2"
     * carries its message, e.g. codes [1, 2 "x", 1] give "LicenseError:1,2[x]" in set order.
     */
    private String processLicenseError(LicInfo licInfoRece) {
        if (licInfoRece != null && licInfoRece.getErrors() != null) {
            List<LicError> errors = licInfoRece.getErrors();
            String errMsg = null;
            if (!errors.isEmpty()) {
                errMsg = "LicenseError:";
                Set<String> es = Sets.newHashSet();
                if (!errors.isEmpty()) {
                    for (LicError error : errors) {
                        if (error.getCode().equals("2"))
                            es.add(error.getCode() + "[" + error.getMessage() + "]");
                        else
                            es.add(error.getCode());
                    }
                }
                for (String e : es) {
                    errMsg += e + ",";
                }
                // Drops the trailing comma. The list is non-empty here, so at least one entry
                // precedes it.
                errMsg = errMsg.substring(0, errMsg.length() - 1);
            }
            return errMsg;
        }
        return null;
    }

    /**
     * Only the first vararg is used as the selected code, and matching ignores case. Continents
     * appear in enum order.
     */
    public List<TreeBean> getLicenseContinents(String... continentCode) {
        String code = null;
        if (continentCode != null && continentCode.length > 0)
            code = continentCode[0];
        List<TreeBean> l = Lists.newArrayList();
        for (Continent continent : Continent.values()) {
            TreeBean treeBean = new TreeBean();
            treeBean.setValue(continent.getCode());
            treeBean.setText(PageUtil.i18n(continent.getI18n()));
            if (continent.getCode().equalsIgnoreCase(code))
                treeBean.setSelect(1);
            l.add(treeBean);
        }
        return l;
    }

    /**
     * Countries are sorted by translated name. Under zh_CN they are sorted by the lowercased
     * first-letter pinyin of that name, so Chinese names order alphabetically by romanization.
     */
    public List<TreeBean> getLicenseCountries(String continent, String... countryCode) {
        String code = null;
        if (countryCode != null && countryCode.length > 0)
            code = countryCode[0];
        List<TreeBean> l = Lists.newArrayList();
        List<Country> countries = Lists.newArrayList(Country.values());
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country o1, Country o2) {
                String name1 = PageUtil.i18n(o1.getI18n());
                String name2 = PageUtil.i18n(o2.getI18n());
                String nameChar1 = name1;
                String nameChar2 = name2;
                if (BaseLanguageUtil.getCurrentLanguage().equals("zh_CN")) {
                    nameChar1 = PinyinUtil.converterToFirstSpell(name1).toLowerCase();
                    nameChar2 = PinyinUtil.converterToFirstSpell(name2).toLowerCase();
                }
                return nameChar1.compareTo(nameChar2);
            }
        });
        for (Country country : countries) {
            // Only countries of the requested continent, compared case-insensitively, are kept.
            // The country's area code is exposed through im0.
            if (!country.getContinentCode().equalsIgnoreCase(continent)) {
                continue;
            }
            TreeBean treeBean = new TreeBean();
            treeBean.setValue(country.getCode());
            treeBean.setText(PageUtil.i18n(country.getI18n()));
            treeBean.setIm0(country.getAreaCode());
            if (country.getCode().equalsIgnoreCase(code))
                treeBean.setSelect(1);
            // With no requested country, Asia defaults to selecting CN.
            if(code==null&&continent.equalsIgnoreCase(Continent.ASIA.getCode())&&country==Country.CN){
                treeBean.setSelect(1);
            }
            l.add(treeBean);
        }
        return l;
    }

    public List<TreeBean> getLicenseIndustries(String... industry) {
        String code = null;
        if (industry != null && industry.length > 0)
            code = industry[0];
        List<TreeBean> ret = Lists.newArrayList();
        boolean contains = false;
        for (String s : getIndustries()) {
            TreeBean treeBean = new TreeBean();
            treeBean.setValue(s);
            treeBean.setText(s);
            if (s.equals(code)) {
                treeBean.setSelect(1);
                contains = true;
            }
            ret.add(treeBean);
        }
        // A non-blank requested industry that is absent from the translated list is appended as an
        // extra selected entry, so a saved custom value still shows.
        if (!contains && !StringUtils.isBlank(code)) {
            TreeBean treeBean = new TreeBean();
            treeBean.setValue(code);
            treeBean.setText(code);
            treeBean.setSelect(1);
            ret.add(treeBean);
        }
        return ret;
    }

    public boolean noNeedToPrompt() {
        //根据配置获取提前提醒天数
        String promptDaysStr = PropertiesUtil.getValue("license.prompt.days");
        // The warning window defaults to 3 days when the property is blank. No prompt is needed if
        // either the license or the trial has more days left than that. For example, with window
        // 3, values of 10 and 0 give true, while 2 and 1 give false.
        int promptDays = Integer.parseInt(StringUtils.isBlank(promptDaysStr) ? "3" : promptDaysStr);
        int maxLicenseLeft = LicenseUtil.getLicenseContext().getMaxLicenseLeft();
        if (maxLicenseLeft > promptDays)
            return true;
        int trialLeft = LicenseUtil.getLicenseContext().getTrialLeft();
        if (trialLeft > promptDays)
            return true;

        return false;
    }

    private List<String> getIndustries() {
        String localStr = PageUtil.i18n("${auth_license_industryStr}");
        // StringUtils.split treats each '|' as a separator and drops empty pieces. A missing
        // translation becomes "" and yields an empty list.
        String[] localArr = StringUtils.split(StringUtils.defaultString(localStr), "||");
        return Lists.newArrayList(localArr);
    }

    /**
     * Posts the email to the URL in licenseEmailUrl and returns the raw response body unparsed.
     */
    public String getEmailValidateCode(String email) {

        Map<String, String> params = Maps.newConcurrentMap();
        params.put("email", email);
        String emailSendUrl = PropertiesUtil.getValue("licenseEmailUrl");
        String rsp = HttpUtil.post(emailSendUrl, params);
        return rsp;
    }

    /**
     * Sends the LicInfo serialized as JSON in the "xmlInfo" form field to licenseAuthUrl. Any
     * non-200 status raises a business error with code "400". Otherwise the body is returned for
     * the caller to parse.
     */
    public String postUpk(LicInfo licInfo) {
    		Map<String, String> params = Maps.newConcurrentMap();
    		String req = GsonUtil.toJson(licInfo);
    		logger.info("req of post upk to license server: "+req);
    		params.put("xmlInfo", req);
    		String url = PropertiesUtil.getValue("licenseAuthUrl");
    		HttpUtil.Response rsp = HttpUtil.postAsResponse(url, params);
    		logger.info("rsp of post upk from license server:\r\n "+rsp.getStringContent());
    		if(rsp.getStatusLine().getStatusCode() != 200) {
    			logger.error("get upk exception in license server!");
    			throw new ZKBusinessException("400","${auth_license_serverError}");
    		}
    		return rsp.getStringContent();
    }

	/**
	 * Sends the license id read from the lic file to licenseUpdateUrl, with the same non-200
	 * handling as postUpk, and returns the raw body.
	 */
	public String getLicenseUpdate() {
		String id = LicFileHelper.readLicId(LicFileHelper.getLicPath());
		Map<String, String> params = Maps.newHashMap();
		params.put("licenseID",id);
		logger.info("licenseID of getLicenseUpdate: " + id);
		String url = PropertiesUtil.getValue("licenseUpdateUrl");
		HttpUtil.Response rsp = HttpUtil.postAsResponse(url, params);
		logger.info("rsp of getLicenseUpdate: \r\n"+rsp.getStringContent());
		if(rsp.getStatusLine().getStatusCode() != 200) {
			logger.error("getLicenseUpdate exception in license server!");
			throw new ZKBusinessException("400","${auth_license_serverError}");
		}
		return rsp.getStringContent();
	}
}
