/*
 * Produces identifier strings of two kinds. The query methods take a number from a database
 * sequence through a MyBatis statement in namespace UniqueCodeMapper, using nextVal or
 * nextValList. fixedCode then zero-pads the number to a fixed width behind a letter prefix and
 * throws SQLException when it is negative or too wide; queryNaviId instead pads a base-36 number
 * to five characters. The get methods need no database and return either a random 32-hex UUID or
 * timeCode's prefix plus millisecond timestamp plus eight hex characters. Query failures surface
 * as SQLException rather than as a null id.
 */
package org.bi.util;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.ibatis.session.SqlSession;

/**
 * 唯一编码工具。
 * query* 方法通过传入的 SqlSession 从元数据库序列(UniqueCodeMapper)取号，
 * 定宽拼成带字母前缀的编号：数据id可作表名、文件名，属性id可作列名且互不为前缀；
 * get* 方法不访问数据库，由时间和随机数生成。
 */
public class UniqueCodeUtil {

	/** 序列语句所在命名空间 */
	private static final String NAMESPACE = "UniqueCodeMapper.";

	/** 数据id前缀(表名 schema.dataId，须字母开头) */
	private static final String DATA_ID_PREFIX = "D";
	/** 属性id前缀(列名，大写) */
	private static final String ATTR_ID_PREFIX = "A";
	/** 用户id前缀 */
	private static final String USER_ID_PREFIX = "U";
	/** 分组id前缀 */
	private static final String GROUP_ID_PREFIX = "G";
	/** 导航id前缀(导航id共6位) */
	private static final String NAVI_ID_PREFIX = "V";
	/** 部门id前缀 */
	private static final String DEP_ID_PREFIX = "DP";
	/** 维度id前缀 */
	private static final String DIM_ID_PREFIX = "DIM";
	/** 数据库配置id前缀 */
	private static final String DB_ID_PREFIX = "DB";
	/** 充值记录id前缀 */
	private static final String RECHARGE_ID_PREFIX = "RC";

	/** 导航id序号位数(36进制) */
	private static final int NAVI_SEQ_WIDTH = 5;

	private UniqueCodeUtil() {
	}

	/**
	 * 数据id，如 D000000001
	 */
	public static String queryDataId(SqlSession dao) throws SQLException {
		// Width 9 gives, for example, seq 1 as "D000000001". The largest usable value is
		// 999999999.
		return fixedCode(DATA_ID_PREFIX, nextVal(dao, "nextDataId"), 9);
	}

	/**
	 * 一次取 num 个数据id
	 */
	public static List<String> queryDataIdList(SqlSession dao, int num) throws SQLException {
		List<String> idList = new ArrayList<String>();
		// One statement call returns all num values. They are converted in the order the statement
		// returned them.
		for (Long seq : nextValList(dao, "nextDataIdList", num)) {
			idList.add(fixedCode(DATA_ID_PREFIX, seq.longValue(), 9));
		}
		return idList;
	}

	/**
	 * 属性id，如 A000000001(定宽，大写，可直接用作列名和正则)
	 */
	public static String queryAttrId(SqlSession dao) throws SQLException {
		return fixedCode(ATTR_ID_PREFIX, nextVal(dao, "nextAttrId"), 9);
	}

	/**
	 * 一次取 num 个属性id，按取号顺序返回
	 */
	public static List<String> queryAttrIdList(SqlSession dao, int num) throws SQLException {
		List<String> idList = new ArrayList<String>();
		for (Long seq : nextValList(dao, "nextAttrIdList", num)) {
			idList.add(fixedCode(ATTR_ID_PREFIX, seq.longValue(), 9));
		}
		return idList;
	}

	/**
	 * 用户id，如 U00000001(大写字母数字)
	 */
	public static String queryUserId(SqlSession dao) throws SQLException {
		// Width 8 gives, for example, seq 42 as "U00000042".
		return fixedCode(USER_ID_PREFIX, nextVal(dao, "nextUserId"), 8);
	}

	/**
	 * 分组id，如 G000000001
	 */
	public static String queryGroupId(SqlSession dao) throws SQLException {
		return fixedCode(GROUP_ID_PREFIX, nextVal(dao, "nextGroupId"), 9);
	}

	/**
	 * 导航id，恰好6位：V + 5位36进制序号，如 V0000A
	 */
	public static String queryNaviId(SqlSession dao) throws SQLException {
		long seq = nextVal(dao, "nextNaviId");
		// For example, seq 10 becomes "a", then "A", then "V0000A". Locale.ENGLISH keeps the
		// uppercasing independent of the default locale.
		String code = Long.toString(seq, 36).toUpperCase(Locale.ENGLISH);
		// Five base-36 digits hold at most 36^5-1 = 60466175. Any larger value throws instead of
		// producing a seven-character id.
		if (code.length() > NAVI_SEQ_WIDTH) {
			throw new SQLException("导航id序号已用尽:" + seq);
		}
		StringBuilder sb = new StringBuilder(NAVI_ID_PREFIX);
		for (int i = code.length(); i < NAVI_SEQ_WIDTH; i++) {
			sb.append('0');
		}
		return sb.append(code).toString();
	}

	/**
	 * 部门id，如 DP00000001
	 */
	public static String queryDepId(SqlSession dao) throws SQLException {
		return fixedCode(DEP_ID_PREFIX, nextVal(dao, "nextDepId"), 8);
	}

	/**
	 * 维度id，如 DIM000000001(不超过40位)
	 */
	public static String queryDimId(SqlSession dao) throws SQLException {
		// Three prefix letters plus 9 digits make 12 characters.
		return fixedCode(DIM_ID_PREFIX, nextVal(dao, "nextDimId"), 9);
	}

	/**
	 * 数据库配置id，如 DB00000001
	 */
	public static String queryDBId(SqlSession dao) throws SQLException {
		return fixedCode(DB_ID_PREFIX, nextVal(dao, "nextDBId"), 8);
	}

	/**
	 * 充值记录id，如 RC0000000001
	 */
	public static String queryReChargeId(SqlSession dao) throws SQLException {
		// Width 10 gives, for example, seq 7 as "RC0000000007".
		return fixedCode(RECHARGE_ID_PREFIX, nextVal(dao, "nextReChargeId"), 10);
	}

	/**
	 * 32位无横线UUID(小写十六进制，可用于文件名和目录名)
	 */
	public static String getRandomUUID() {
		// The 36-character UUID text minus its four hyphens leaves 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 报表id
	 */
	public static String getReportId() {
		return timeCode("R");
	}

	/**
	 * 报表菜单id
	 */
	public static String getReportMenuId() {
		return timeCode("M");
	}

	/**
	 * 标签id
	 */
	public static String getLabelId() {
		return timeCode("T");
	}

	/**
	 * 模板id
	 */
	public static String getTplId() {
		return timeCode("P");
	}

	/**
	 * 接口id
	 */
	public static String getApiId() {
		return timeCode("S");
	}

	/**
	 * 日志id
	 */
	public static String getLogId() {
		return timeCode("L");
	}

	/**
	 * 前缀 + 毫秒时间(17位) + 8位随机十六进制，共26位
	 */
	private static String timeCode(String prefix) {
		// A new SimpleDateFormat is built on each call because instances are not thread-safe. Two
		// ids made in the same millisecond differ only in the eight random hex characters.
		String time = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
		return prefix + time + getRandomUUID().substring(0, 8);
	}

	/**
	 * 前缀 + 左补零到 width 位的序号
	 */
	private static String fixedCode(String prefix, long seq, int width) throws SQLException {
		String num = String.valueOf(seq);
		// For example, with width 9 the value 1000000000 has 10 digits and throws rather than
		// being widened.
		if (seq < 0 || num.length() > width) {
			throw new SQLException("序号超出编号位数:" + prefix + seq);
		}
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = num.length(); i < width; i++) {
			sb.append('0');
		}
		return sb.append(num).toString();
	}

	/**
	 * 取一个序列值
	 */
	private static long nextVal(SqlSession dao, String statementId) throws SQLException {
		Object value = null;
		try {
			// Runtime exceptions from MyBatis are wrapped so that callers deal only with
			// SQLException.
			value = dao.selectOne(NAMESPACE + statementId);
		} catch (RuntimeException e) {
			throw new SQLException("取序列值失败:" + statementId, e);
		}
		// A null result, such as when no row is returned, fails the instanceof test and becomes an
		// SQLException.
		if (!(value instanceof Number)) {
			throw new SQLException("序列没有返回值:" + statementId);
		}
		return ((Number) value).longValue();
	}

	/**
	 * 一次取 num 个序列值
	 */
	private static List<Long> nextValList(SqlSession dao, String statementId, int num) throws SQLException {
		List<Long> seqList = new ArrayList<Long>();
		// A count of zero or less returns an empty list without querying.
		if (num <= 0) {
			return seqList;
		}
		List<Object> valueList = null;
		try {
			valueList = dao.selectList(NAMESPACE + statementId, Integer.valueOf(num));
		} catch (RuntimeException e) {
			throw new SQLException("取序列值失败:" + statementId, e);
		}
		// Only too few values is an error. Extra values are kept, so a longer list is returned
		// whole.
		if (null == valueList || valueList.size() < num) {
			throw new SQLException("序列返回个数不足:" + statementId + " " + num);
		}
		for (Object value : valueList) {
			if (!(value instanceof Number)) {
				throw new SQLException("序列没有返回值:" + statementId);
			}
			seqList.add(Long.valueOf(((Number) value).longValue()));
		}
		return seqList;
	}
}
