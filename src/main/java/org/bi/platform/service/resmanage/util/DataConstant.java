package org.bi.platform.service.resmanage.util;

/**
 * 数据管理常量
 */
public class DataConstant {

	/** 逗号：字段、值的分隔符（也用作 split 的正则，不含元字符） */
	public static final String DATA_COMMA = ",";

	/** 点号：schema.table 的连接符 */
	public static final String DATA_PERIOD = ".";

	/** 点号的正则形式：按 schema.table 拆分时用于 split */
	public static final String DATA_SPLIT_PERIOD = "\\.";

	/** 路径分隔符（名为反斜杠，实为 "/"：getRealPath("/") 与拼接临时文件路径都用它） */
	public static final String DATA_BACKSLASH = "/";

	/** 0：标记位否；分表类型"不分表" */
	public static final String DATA_ZERO = "0";

	/** 1：标记位是 */
	public static final String DATA_ONE = "1";

	/** 2 */
	public static final String DATA_TWO = "2";

	/** 3 */
	public static final String DATA_THREE = "3";

	/** 4 */
	public static final String DATA_FOUR = "4";

	/** -1：如下次更新时间"不更新" */
	public static final String DATA_MINUS_ONE = "-1";

	/** 成功标识，与 json 中 resFlag 的 "success" 一致 */
	public static final String DATA_SUCCESS = "success";

	/** 属性"使用中"标识（is_used）。代码中无字面值，取 "1"，与其余 0/1 标记位一致 */
	public static final String DATA_USED = "1";

	/** 操作类型：新增。代码中无字面值，取 "add"，与 DBModule.OPERATION_ADD 一致 */
	public static final String DATA_ADD = "add";

	/** 操作类型：修改。代码中无字面值，取 "edit" */
	public static final String DATA_EDIT = "edit";

	/** 操作类型：追加。代码中无字面值，取 "append" */
	public static final String DATA_APPEND = "append";

	/** 函数中引用列的前缀，如 $A、$AB（对应正则 \$[A-Z][A-Z]$） */
	public static final String DATA_COLUMN_REFERENCE = "$";

	/** 引用列前缀在 replaceAll 替换串中的写法（转义后的 $） */
	public static final String DATA_REPLACEALL_REFERENCE = "\\$";

	/**
	 * 字段名左标识符。代码中无字面值，取中文左引号“（U+201C）：
	 * 既不是正则元字符，也不是替换串中的 $ 或 \，因此同一个值可直接用作正则与替换串，
	 * 且不会出现在 SQL 字段表达式中。
	 */
	public static final String DATA_FILENAME_LEFT_IDENTIFICATION = "\u201C";

	/** 字段名右标识符，取中文右引号”（U+201D），理由同左标识符 */
	public static final String DATA_FILENAME_RIGHT_IDENTIFICATION = "\u201D";

	/** 与左标识符相同：在 replaceAll 中既作正则又作替换串 */
	public static final String DATA_FILENAME_REPLACEALL_LEFT = DATA_FILENAME_LEFT_IDENTIFICATION;

	/** 与右标识符相同：在 replaceAll 中既作正则又作替换串 */
	public static final String DATA_FILENAME_REPLACEALL_RIGHT = DATA_FILENAME_RIGHT_IDENTIFICATION;

	/**
	 * 文本字段类型（不可参加运算），与 AttrConfigBean.columnType 忽略大小写比较。
	 * 代码中无字面值，取 "text"：导入数据库表时大文本列的字段类型即为 "text"。
	 */
	public static final String DATA_COLUMN_TYPE_TEXT = "text";

	/** 存储表字段名前缀：T1..Tn */
	public static final String CAPITAL_LETTER_T = "T";

}
