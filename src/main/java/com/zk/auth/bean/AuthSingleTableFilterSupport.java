/*
 * Contract for business beans that need single-table filtering, returning the fields to filter
 * with their mapping and filter type.
 */
package com.zk.auth.bean;

import java.util.List;

public interface AuthSingleTableFilterSupport {
	// 需要单表过滤的业务bean请实现本接口
	String INIT_SINGLE_TABLE_METHOD_NAME = "getSingeleTableFilter";

	List<AuthSingleTable> getSingeleTableFilter();

	public enum FilterTypeEnum {
		AREA, // 按区域过滤
		DEPT, // 按组织过滤
		OTHER// 其他
		;
	}

	/**
	 * Immutable rule: values are set only in the constructor and no setters exist.
	 */
	public static class AuthSingleTable {
		private String field;
		private String mapping; // 主数据表的主键字段
		private FilterTypeEnum filterTypeEnum;

		public AuthSingleTable(String field, String mapping, FilterTypeEnum filterTypeEnum) {
			super();
			this.field = field;
			this.mapping = mapping;
			this.filterTypeEnum = filterTypeEnum;
		}

		public String getField() {
			return field;
		}

		public String getMapping() {
			return mapping;
		}

		public FilterTypeEnum getFilterTypeEnum() {
			return filterTypeEnum;
		}

	}
}
