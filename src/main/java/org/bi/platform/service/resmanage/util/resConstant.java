package org.bi.platform.service.resmanage.util;

/**
 * 资源管理常量（维度、导入类型）
 */
public class resConstant {

	/** 空字符串 */
	public static final String STRING_BLANK = "";

	/** 导入类型：文件导入（树节点 id，与子节点 pId = importType "1" 对应） */
	public static final String DATA_IMPORT_TYPE_FILE = "1";

	/** 导入类型：数据表导入（"2"） */
	public static final String DATA_IMPORT_TYPE_TABLE = "2";

	/** 导入类型：数据连接（"3"） */
	public static final String DATA_IMPORT_TYPE_DATALINK = "3";

	/** 维度创建类型：手工录入。代码中无字面值，取余下的 "1" */
	public static final String DIM_CREATE_TYPE_INPUT = "1";

	/** 维度创建类型：数据表定义（DimController 中为 "2"） */
	public static final String DIM_CAEATE_TYPE_DATA = "2";

	/** 维度创建类型：SQL定义（DimController 中为 "3"） */
	public static final String DIM_CAEATE_TYPE_SQL = "3";

}
