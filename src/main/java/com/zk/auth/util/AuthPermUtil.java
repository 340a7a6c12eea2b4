/*
 * Checks the current Shiro user's permissions against both role grants and the module license, and
 * builds HQL fragments that limit queries to the data the user may see. The current user comes
 * from the Shiro session attribute "user" inside a Struts request; isPermitted combines the Shiro
 * check with LicenseUtil and the filter maps of AuthLicenseFilterModuleInit. filterIdByUser and
 * findAllByUser append getFilterHqlByUser to named HQL templates, and that method either uses the
 * per-class rules loaded by AuthOperateUtil or, for classes without them, walks entity fields
 * through getFilterHqlMap to find a path to the department or area entity.
 */
package com.zk.auth.util;

import com.zk.auth.bean.AuthSingleTableFilterSupport;
import com.zk.auth.entity.AuthUser;
import com.zk.auth.init.AuthLicenseFilterModuleInit;
import com.zk.base.entity.BaseArea;
import com.zk.common.biz.generic.CommonGenericBiz;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.guard.LicenseUtil;
import com.zk.common.hibernate.util.HibernateConfigurationUtil;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.SQLUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.struts2.ServletActionContext;

/**
 * 用户权限相关操作
 *
 */
public class AuthPermUtil {

    /**
     * log工具类
     */
    private static Logger logger = Logger.getLogger(AuthPermUtil.class);

    /**
     * Class name of the department entity, used both as a stopping point in getFilterHqlMap and as
     * the key for its field path.
     */
    public static final String PERS_DEPT_ENTITY_NAME = "com.zk.pers.entity.PersDepartment";

    /**
     * 权限验证
     *
     */
    public static boolean isPermitted(String authStr) {
        Subject subject = SecurityUtils.getSubject();
        AuthUser user = getCurrentUser();

        // No user in session denies everything, including the "*" and "#" wildcards.
        if (user == null) {
            return false;
        } else {
            if (!filterByExtension(authStr)) {
                return false;
            }
            // Drops everything from the first '#' on, so "acc:door:add#installLang==en" becomes
            // "acc:door:add"; a leading '#' is kept, which leaves a lone "#" intact for the
            // wildcard test.
            authStr = authStr.substring(0, authStr.indexOf("#") > 0 ? authStr.indexOf("#") : authStr.length());
        }
        if ("@".equals(authStr)) {
            //开发模式下启用
            return EnvironmentUtil.isDevMode();
        } else if ("*".equals(authStr) || "#".equals(authStr)) {
            return true;
        } else {
            // Superusers skip the Shiro check but not the license checks below.
            if (user.getIsSuperuser() || subject.isPermitted(authStr)) {
                // Splits module:resource:operate; missing parts become null, so "acc" alone checks
                // only the module license.
                String[] authStrs = authStr.split(":");
                String moduleCode = authStrs[0];
                String resource = authStrs.length >= 2 ? authStrs[1] : null;
                String operate = authStrs.length >= 3 ? authStrs[2] : null;
                if (LicenseUtil.getLicenseContext().isModuleLicensed(moduleCode)) {
                    if (resource != null) {
                        // A resource or operation mapped to another module code is denied when
                        // that module is unlicensed; unmapped ones need only the top module.
                        String resourceModuleCode = AuthLicenseFilterModuleInit.filterResourceMap.get(resource);
                        if (resourceModuleCode != null && !LicenseUtil.getLicenseContext().isModuleLicensed(resourceModuleCode)) {
                            return false;
                        }
                    }
                    if (resource != null && operate != null && AuthLicenseFilterModuleInit.filterOperateMap.get(resource) != null) {
                        String operateModuleCode = AuthLicenseFilterModuleInit.filterOperateMap.get(resource).get(operate);
                        if (operateModuleCode != null && !LicenseUtil.getLicenseContext().isModuleLicensed(operateModuleCode)) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据工程定制方案过滤权限
     *
     **/
    public static boolean filterByExtension(String authStr) {
        //安装语言区分
        if (authStr != null && authStr.contains("#installLang")) {
            String installLang = EnvironmentUtil.getInstallLanguage();
            // Takes the text after "#installLang", cuts it at the next '#' beyond its first
            // character, and compares the part after "==" with the install language:
            // "x#installLang==en#y" yields "en".
            String authIntall = authStr.split("#installLang")[1];
            if (authIntall.indexOf("#") > 0) {
                authIntall = authIntall.substring(0, authIntall.indexOf("#"));
            }
            // A marker without "==" after it throws ArrayIndexOutOfBoundsException.
            if (!installLang.equals(authIntall.split("==")[1])) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取当前用户名称
     *
     **/
    public static String getUsername() {
        // Returns "" rather than null when no user is in session.
        return getCurrentUser() == null ? "" : getCurrentUser().getUsername();
    }

    /**
     * 获取当前用户
     *
     **/
    public static AuthUser getCurrentUser() {
        AuthUser authUser = null;
        // Outside a Struts action context no session lookup is made and null is returned.
        if (ServletActionContext.getContext() != null) {
            authUser = (AuthUser) SecurityUtils.getSubject().getSession().getAttribute("user");
        }
        return authUser;
    }

    /**
     * 根据登录用户过滤ID
     *
     **/
    public static String filterIdByUser(Class<?> classObj, String idStr) throws Exception {
        StringBuffer filterHql = new StringBuffer();
        filterHql.append(String.format(SQLUtil.getHQL("auth.permUtil.getEntityIdByParam"), classObj.getSimpleName()));
        if (idStr != null && !"".equals(idStr.trim())) {
            // The id list is validated first, so ids reach the HQL only as integers or quoted
            // literals.
            filterHql.append(" and id in(" + checkIdStr(idStr) + ")");
        }
        filterHql.append(getFilterHqlByUser(classObj, null));
        ICommonGenericBiz commonGenericBiz = (CommonGenericBiz) ApplicationContextUtil.getContext().getBean("commonGenericBiz");
        List<?> list = commonGenericBiz.find(filterHql.toString());
        // Turns the result list's text form into a comma list: [3, 7] becomes "3,7" and an empty
        // result becomes "".
        idStr = list.toString().replace(" ", "");
        idStr = idStr.substring(1, idStr.length() - 1);
        return idStr;
    }

    /**
     * 根据登录用户查询实体
     *
     **/
    public static List<?> findAllByUser(Class<?> classObj, String idStr) throws Exception {
        StringBuffer filterHql = new StringBuffer();
        filterHql.append(String.format(SQLUtil.getHQL("auth.permUtil.getEntityByParam"), classObj.getSimpleName()));
        if (idStr != null && !"".equals(idStr.trim())) {
            filterHql.append(" and id in(" + checkIdStr(idStr) + ") ");
        }
        filterHql.append(getFilterHqlByUser(classObj, null));
        HibernateConfigurationUtil hbu = ApplicationContextUtil.getBean(HibernateConfigurationUtil.class);
        String idName = hbu.getIdName(classObj);
        // Results are ordered by the mapped id ascending unless the built query already has an
        // order by.
        if (idName != null && !filterHql.toString().toLowerCase().contains("order by")) {
            filterHql.append(" order by " + idName + " asc ");
        }
        ICommonGenericBiz commonGenericBiz = (CommonGenericBiz) ApplicationContextUtil.getContext().getBean("commonGenericBiz");
        return commonGenericBiz.find(filterHql.toString());
    }

    /**
     * 校验逗号分隔的ID列表，每项须为整数或不含单引号的字符串字面量
     *
     **/
    private static String checkIdStr(String idStr) {
        // The -1 limit keeps trailing empties, so "1,2," fails on its empty last item; "1, 'a'"
        // passes after trimming, while "abc" or "'a'b'" throws IllegalArgumentException.
        for (String id : idStr.split(",", -1)) {
            String value = id.trim();
            if (!value.matches("-?\\d+") && !value.matches("'[^']*'")) {
                throw new IllegalArgumentException("Invalid id: " + value);
            }
        }
        // Returns the input unchanged, spaces included.
        return idStr;
    }

    /**
     * 根据登录用户获取过滤HQL
     *
     **/
    public static String getFilterHqlByUser(Class<?> classObj, String entityAlias) {
        boolean singleTable = false;
        AuthUser user = getCurrentUser();
        StringBuffer filterHql = new StringBuffer();
        // A missing user or a superuser gets an empty fragment, so queries are not narrowed.
        if (user != null && !user.getIsSuperuser()) {
            int userId = user.getId();
            // An alias "p" becomes the prefix "p."; a blank alias gives no prefix.
            if (entityAlias == null || "".equals(entityAlias.trim())) {
                entityAlias = "";
            } else {
                entityAlias += ".";
            }
            Map<Class, List<AuthSingleTableFilterSupport.AuthSingleTable>> singleTableFilterMap = AuthOperateUtil.getSingleTableFilterMap();
            if (singleTableFilterMap.containsKey(classObj)) {
                for (AuthSingleTableFilterSupport.AuthSingleTable table : singleTableFilterMap.get(classObj)) {
                    // Entries lacking field, mapping or filter type are ignored. AREA and DEPT
                    // rules apply only when the user has areas or departments assigned; OTHER
                    // always applies. Each applied rule formats its named HQL template with the
                    // field and the user id.
                    if (StringUtils.isNotBlank(table.getField()) && StringUtils.isNotBlank(table.getMapping()) && table.getFilterTypeEnum() != null) {
                        singleTable = false;
                        switch (table.getFilterTypeEnum()) {
                            case AREA:
                                if (user.getAreaSet().size() > 0) {
                                    singleTable = true;
                                }
                                break;
                            case DEPT:
                                if (user.getDeptSet().size() > 0) {
                                    singleTable = true;
                                }
                                break;
                            case OTHER:
                                singleTable = true;
                                break;
                        }
                        if (singleTable) {
                            filterHql.append(" " + String.format(SQLUtil.getHQL(table.getMapping()), table.getField(), userId));
                        }
                    }
                }
            } else {
                //如果没有使用单表owner管理用户数据权限，则默认按部门/区域管理数据权限
                Map<String, String> authFiledMap = new HashMap<String, String>();
                // Fills authFiledMap with the property path from classObj to the department and
                // area entities, which is then prefixed with the alias.
                getFilterHqlMap(classObj, null, null, authFiledMap);
                // Department and area filters are added independently, each only when a path
                // exists and the user has entries of that kind.
                if (authFiledMap.containsKey(PERS_DEPT_ENTITY_NAME) && user.getDeptSet().size() > 0) {
                    filterHql.append(String.format(SQLUtil.getHQL("auth.permUtil.getFilterIdByDept"), entityAlias + authFiledMap.get(PERS_DEPT_ENTITY_NAME), userId));
                }
                if (authFiledMap.containsKey(BaseArea.class.getName()) && user.getAreaSet().size() > 0) {
                    filterHql.append(String.format(SQLUtil.getHQL("auth.permUtil.getFilterIdByArea"), entityAlias + authFiledMap.get(BaseArea.class.getName()), userId));
                }
            }
        }
        return filterHql.toString();
    }

    /**
     * 校验管理员登陆密码是否正确
     *
     * @param loginPwd 用户输入的管理员登陆密码
     * @return boolean 密码校验结果
     * @throws Exception
     */
    public static boolean verifyLoginPwd(String loginPwd) throws Exception {
        //校验管理员登陆密码
        boolean ret = false;
        // Compares the MD5 hash of the input with the stored hash; a null input returns false, and
        // a logged-in user is required.
        if (loginPwd != null && MD5.entype(loginPwd).equals(AuthPermUtil.getCurrentUser().getLoginPwd())) {
            ret = true;
        }
        return ret;
    }

    /**
     * 查找与该实体表关联的实体表
     *
     **/
    @SuppressWarnings({"rawtypes", "unused"})
    private static void getFilterHqlMap(Class cls, List<String> filteredFieldList, String filterHql, Map<String, String> authFiledMap) {
        String className = cls.getName();
        if (filteredFieldList == null) {
            filteredFieldList = new ArrayList<String>();
        }
        if (filterHql == null) {
            filterHql = "";
        }
        String tempComFileds = "";
        // Reaching the area or department class ends the walk and stores the path to its id, e.g.
        // a field dept of that type on the start class gives "dept.id"; the start class itself
        // gives "id".
        if (StringUtils.equals(className, BaseArea.class.getName()) || StringUtils.equals(className, "com.zk.pers.entity.PersDepartment")) {
            tempComFileds = filterHql;
            tempComFileds = tempComFileds.length() == 0 ? "id" : tempComFileds + ".id";
            authFiledMap.put(className, tempComFileds);
        } else {
            // Only fields whose type sits in a package shaped like com.zk.base.entity are
            // followed.
            String regexForZkEntities = "com\\.zk\\.[a-z]+\\.entity";
            Field[] fields = ClassUtil.getDeclaredFields(cls);
            for (Field field : fields) {
                tempComFileds = filterHql;
                if (null != field.getType().getPackage() && Pattern.matches(regexForZkEntities, field.getType().getPackage().getName())) {
                    // The shared list records type-and-field pairs across the whole walk, so each
                    // pair is followed once and cyclic references end; when several paths reach
                    // the same target, the last one found is kept.
                    if (!filteredFieldList.contains(field.getType().getName() + "-" + field.getName())) {
                        filteredFieldList.add(field.getType().getName() + "-" + field.getName());
                        tempComFileds = tempComFileds.length() == 0 ? field.getName() : tempComFileds + "." + field.getName();
                        getFilterHqlMap(field.getType(), filteredFieldList, tempComFileds, authFiledMap);
                    }
                }
            }
        }
    }
}
