/*
 * Stores and reads per-user dashboard settings as BaseSysParam rows named "dashboard_" or
 * "module_menu_" plus the current user's username. getUserCharts and save read and write the
 * dashboard layout string, and addModule keeps an AES-encrypted counter. getDashboardCharts asks
 * AuthDataReslover for chart descriptions, keeps those the user is permitted to see and writes
 * them out sorted. Results are written to the response through printWriter or writerRetResult, and
 * each handler returns null.
 */
package com.zk.auth.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.auth.util.AuthPermUtil;
import com.zk.base.biz.IBaseSysParamBiz;
import com.zk.base.entity.BaseSysParam;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.EncrypAESUtil;
import com.zk.common.util.GsonUtil;
import com.zk.common.web.BaseAction;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class AuthChartsAction extends BaseAction {
    /**
     * Fetched from the application context when each prototype instance is created, not injected
     * like sysParamBiz.
     */
    private AuthDataReslover authDataReslover = ApplicationContextUtil.getBean(AuthDataReslover.class);

    @Autowired
    private IBaseSysParamBiz sysParamBiz;

    /**
     * 获取对应用户的模块图标数据
     */
    public String getUserCharts() {
        // Writes the stored value as it is. With no row, an empty map is written instead, so
        // callers must accept both shapes.
        BaseSysParam param = sysParamBiz.findUniqueBy("paramName", "dashboard_" + AuthPermUtil.getCurrentUser().getUsername());
        if (param != null) {
            printWriter(param.getParamValue());
        } else {
            printWriter(new HashMap<String, Boolean>());
        }
        return null;
    }

    public String addModule() {
        // Throws NumberFormatException when moduleCount is missing or not a number, before
        // anything is read or saved.
        int moduleCount = Integer.parseInt(request.getParameter("moduleCount"));
        BaseSysParam param = sysParamBiz.findUniqueBy("paramName", "module_menu_" + AuthPermUtil.getCurrentUser().getUsername());
        if (param != null) {
            // The stored counter is decrypted, raised by one and capped by moduleCount. Stored 3
            // with moduleCount 10 saves 4, and stored 3 with moduleCount 2 saves 2.
            int count = Integer.parseInt(EncrypAESUtil.decryptToString(param.getParamValue())) + 1;
            param.setParamValue(EncrypAESUtil.encrytToString((moduleCount > count ? count : moduleCount) + ""));
        } else {
            // A first call creates the row with the counter at "5" whatever moduleCount is, and
            // marks it not visible.
            param = new BaseSysParam();
            param.setCreateTime(new Timestamp(System.currentTimeMillis()));
            param.setParamName("module_menu_" + AuthPermUtil.getCurrentUser().getUsername());
            param.setParamValue(EncrypAESUtil.encrytToString("5"));
            param.setDescription("module_menu");
            param.setVisible(false);
        }
        sysParamBiz.save(param);
        writerRetResult(retStr, msgStr);
        return null;
    }

    public String save() {
        String modules = request.getParameter("modules");
        BaseSysParam param = sysParamBiz.findUniqueBy("paramName", "dashboard_" + AuthPermUtil.getCurrentUser().getUsername());
        if (param != null) {
            // The modules parameter replaces the stored layout without any check and may be null.
            param.setParamValue(modules);
        } else {
            param = new BaseSysParam();
            param.setCreateTime(new Timestamp(System.currentTimeMillis()));
            param.setParamName("dashboard_" + AuthPermUtil.getCurrentUser().getUsername());
            param.setParamValue(modules);
            param.setDescription("dashboard charts");
            param.setVisible(false);
        }
        sysParamBiz.save(param);
        writerRetResult(retStr, msgStr);
        return null;
    }

    public String getDashboardCharts() {
        ClassUtil.isExistClass(AuthDataReslover.class.getName());
        String filter = request.getParameter("filter");
        List<Map<String, Object>> list = authDataReslover.getDashboardChart(filter);
        List<Map<String, Object>> resCharts = Lists.newArrayList();
        Map<String, Object> codeMap = Maps.newHashMap();
        for (Map<String, Object> item : list) {
            // Each chart needs the permission "base:dashboard:" plus its name, so a chart named
            // "sales" requires "base:dashboard:sales".
            String shiro = "base:dashboard:" + item.get("name");
            if (AuthPermUtil.isPermitted(shiro)) {
                // With filter "module", only the first permitted chart of each module is kept. A
                // chart whose isFix is "true" is skipped without marking its module, so a later
                // chart of that module can still be taken. Other filters keep every permitted
                // chart.
                if ("module".equals(filter) && !codeMap.containsKey(item.get("module").toString())) {
                    if (item.get("isFix") != null && item.get("isFix").toString().equals("true")) continue;
                    resCharts.add(item);
                    codeMap.put(item.get("module").toString(), true);
                } else if (!"module".equals(filter)) {
                    resCharts.add(item);
                    // Every kept chart must carry a module entry, since toString is called on it.
                    codeMap.put(item.get("module").toString(), true);
                }
            }
        }
        Collections.sort(resCharts, new Comparator<Map<String, Object>>() {

            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                // Sorts ascending by the "order" entry, which every kept chart must hold as an
                // Integer, or the cast or unboxing fails.
                return (Integer) o1.get("order") - (Integer) o2.get("order");
            }
        });
        printWriter(GsonUtil.toJson(resCharts));
        return null;
    }
}
