/*
 * Collects the codes the platform stores in its tables and exchanges with the front end, plus two
 * Kerberos settings. IS_AUTH and AUTH_PATH are static finals filled from DynamicParam when the
 * class is initialized. They keep the values read at that moment, so later changes to is.auth or
 * auth.path do not reach them. SEARCH_RESULT_ATTR is defined from DATA_ATTR_CLASS_COMMON, so the
 * two always change together.
 */
package org.bi.util;

import org.bi.platform.param.DynamicParam;

/**
 * 平台常量：属性类别、自定义属性规则结果类型、数据库接口标识、图表类型、Kerberos认证等。
 * 属性类别等编码保存在库中（attr_config.attr_class，单字符）并与前台交互，取值不可随意修改
 */
public class Constant {

	private Constant() {
	}

	/** 属性类别：普通属性（导入/接入的原始字段） */
	public static final String DATA_ATTR_CLASS_COMMON = "1";
	/** 属性类别：自定义列（fieldName 为表达式） */
	public static final String DATA_ATTR_CLASS_CUSTOM = "2";
	/** 属性类别：日期格式化属性（规则 "YYYY-MM,源属性id"） */
	public static final String DATA_ATTR_CLASS_FORMAT = "3";
	/** 属性类别：个性化属性（case when 规则） */
	public static final String DATA_ATTR_CLASS_PERSONAL = "4";
	/** 属性类别：四则运算指标 */
	public static final String DATA_ATTR_CLASS_REPORT = "5";

	/** 新建格式化属性id的前缀，后接 DateUtil.getTimeStamp() 的17位时间戳 */
	public static final String DATA_ATTR_PREFIX = "F";

	/** 个性化规则结果类型：空值（单条件时结果为 是/否） */
	public static final String SEARCH_RESULT_NULL = "0";
	/**
	 * 个性化规则结果类型：属性。也与结果属性的类别(resultAttrClass)比较，
	 * 因此与 DATA_ATTR_CLASS_COMMON 取相同值
	 */
	public static final String SEARCH_RESULT_ATTR = DATA_ATTR_CLASS_COMMON;
	/** 个性化规则结果类型：常量 */
	public static final String SEARCH_RESULT_CONSTANT = "2";

	/** 数据库接口标识：普通数据库连接 */
	public static final String INTERFACE_FLAG_COMMON = "0";
	/** 数据库接口标识：DACP 接口 */
	public static final String INTERFACE_FLAG_DACP = "1";
	/** 数据库接口标识：数据配置（接入表），删除时级联（DBModule.deleteDB 按 "2" 判断） */
	public static final String INTERFACE_FLAG_CONNECT = "2";

	/** 图表类型：指标卡 */
	public static final String ECHARTS_TYPE_INDICATOR = "indicator";

	/** 是否启用Kerberos认证（spark/hive）：1 启用，0 不启用；设置项 is.auth */
	public static final int IS_AUTH = parseInt(DynamicParam.get("is.auth", "0"), 0);
	/** Kerberos配置（krb5.conf、keytab）所在目录；设置项 auth.path */
	public static final String AUTH_PATH = DynamicParam.get("auth.path", "");

	/** 日期时间类字段类型（PostgreSQL、MySQL、Oracle、SQL Server、DB2、Hive 的类型名，比较时忽略大小写） */
	public static final String[] dateTypeArray = { "DATE", "TIME", "TIMESTAMP", "DATETIME", "YEAR", "TIMETZ",
			"TIMESTAMPTZ", "TIME WITH TIME ZONE", "TIME WITHOUT TIME ZONE", "TIMESTAMP WITH TIME ZONE",
			"TIMESTAMP WITHOUT TIME ZONE", "TIMESTAMP WITH LOCAL TIME ZONE", "TIMESTAMP(6)",
			"TIMESTAMP(6) WITH TIME ZONE", "TIMESTAMP(6) WITH LOCAL TIME ZONE", "DATETIME2", "SMALLDATETIME",
			"DATETIMEOFFSET" };

	/**
	 * Falls back to defaultValue on any text Integer.parseInt rejects, including null, empty and
	 * padded text. For example "1" gives 1, while "true" or " 1" give 0 and leave Kerberos off.
	 */
	private static int parseInt(String value, int defaultValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
