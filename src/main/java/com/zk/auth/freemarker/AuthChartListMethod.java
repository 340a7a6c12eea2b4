/*
 * Implements a FreeMarker method that returns the dashboard charts the current user may see. It
 * asks AuthDataReslover for the charts of the requested type and keeps those whose
 * "base:dashboard:<name>" permission passes. It translates each kept chart's text fields and sorts
 * the result by its "order" value.
 */
package com.zk.auth.freemarker;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.zk.auth.init.bean.AuthDataReslover;
import com.zk.auth.util.AuthPermUtil;
import com.zk.common.aop.annotation.ZKUIDirective;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.ClassUtil;
import com.zk.common.util.PageUtil;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * @description freemarker方法
 */
@ZKUIDirective("dashChartList")
public class AuthChartListMethod implements TemplateMethodModel {
	private AuthDataReslover authDataReslover = ApplicationContextUtil.getBean(AuthDataReslover.class);

	@SuppressWarnings({ "unchecked" })
	@Override
	public Object exec(List args) throws TemplateModelException {
		ClassUtil.isExistClass(AuthDataReslover.class.getName());
		// With no argument the chart type is the empty string, which is still passed to
		// getDashboardChart and takes the non-module branch.
		String chartType = args.isEmpty() ? "" : args.get(0).toString();
		List<Map<String, Object>> resCharts = Lists.newArrayList();
		List<Map<String, Object>> list = authDataReslover.getDashboardChart(chartType);
		Map<String, Object> codeMap = Maps.newHashMap();
		// 获取这个人已授权图表
		for (Map<String, Object> item : list) {
			String permission = "base:dashboard:" + item.get("name");
			if (AuthPermUtil.isPermitted(permission)) {
				// In "module" mode codeMap records modules that already have a chart, so each
				// module gets at most one. A chart with isFix "true" is skipped before its module
				// is recorded, so a later chart of that module can still take the slot.
				if (chartType.equals("module") && !codeMap.containsKey(item.get("module").toString())) {
					if (item.get("isFix") != null && item.get("isFix").toString().equals("true")) {
						continue;
					}
					resCharts.add(i18n(item));
					codeMap.put(item.get("module").toString(), true);
				} else if (!chartType.equals("module")) {
					resCharts.add(i18n(item));
					codeMap.put(item.get("module").toString(), true);
				}
			}
		}
		// 排序
		Collections.sort(resCharts, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> o1, Map<String, Object> o2) {
				// Every kept chart must carry a non-null Integer "order"; smaller values sort
				// first.
				return ((Integer) o1.get("order")) - ((Integer) o2.get("order"));
			}
		});
		return resCharts;
	}

	/**
	 * Changes the given map in place, replacing text and moduleName with their translated values,
	 * and returns that same map.
	 */
	private Map<String, Object> i18n(Map<String, Object> item) {
		item.put("text", PageUtil.i18n(item.get("text")));
		item.put("moduleName", PageUtil.i18n(item.get("moduleName")));
		return item;
	}
}
