/*
 * Logs, for diagnosis, the SQL MyBatis would build for a mapped statement and the value bound to
 * each placeholder. Values are resolved from the same sources, in the same order, that MyBatis
 * uses. Nothing here runs the statement.
 */
package org.bi.webbace.util.mybatis.paginator.support;

import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ParameterMode;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * SQL 诊断：打印语句执行时的 SQL 和参数
 */
public class SQLHelp {

	private static final Logger logger = LogManager.getLogger(SQLHelp.class);

	/**
	 * 打印语句 statementId 以参数 param 执行时的 SQL 和参数值（仅用于诊断，任何错误只记日志）
	 *
	 * @param session 会话
	 * @param statementId 语句编号，如 "DataMapper.addAllAttrConfig"
	 * @param param 参数，可为 null
	 */
	public static void printSql(SqlSession session, String statementId, Object param) {
		try {
			Configuration configuration = session.getConfiguration();
			MappedStatement ms = configuration.getMappedStatement(statementId);
			// getBoundSql evaluates the dynamic SQL with this param, so the logged text is what
			// this param would produce.
			BoundSql boundSql = ms.getBoundSql(param);
			// Line breaks and indentation collapse to single spaces, so the statement fits on one
			// log line.
			String sql = boundSql.getSql().replaceAll("\\s+", " ").trim();
			List<String> values = getParameterValues(configuration, boundSql, param);
			logger.info("[" + statementId + "] SQL: " + sql);
			logger.info("[" + statementId + "] Parameters: " + values);
		} catch (Throwable e) {
			logger.error("[" + statementId + "] SQL can't be printed: " + e);
		}
	}

	/**
	 * 按占位符顺序取参数值（与 MyBatis DefaultParameterHandler 的取值方式一致）
	 */
	private static List<String> getParameterValues(Configuration configuration, BoundSql boundSql, Object param) {
		List<String> values = new ArrayList<String>();
		List<ParameterMapping> mappings = boundSql.getParameterMappings();
		if (null == mappings) {
			return values;
		}
		MetaObject metaObject = null;
		for (ParameterMapping mapping : mappings) {
			// OUT parameters carry no input value, so they are left out of the list.
			if (mapping.getMode() == ParameterMode.OUT) {
				continue;
			}
			String property = mapping.getProperty();
			Object value;
			// Order of sources: additional parameters such as foreach or bind values first, then a
			// null param, then a simple param that has its own type handler used as-is (for
			// example a String id), and last a property read.
			if (boundSql.hasAdditionalParameter(property)) {
				value = boundSql.getAdditionalParameter(property);
			} else if (null == param) {
				value = null;
			} else if (configuration.getTypeHandlerRegistry().hasTypeHandler(param.getClass())) {
				value = param;
			} else {
				if (null == metaObject) {
					// The MetaObject is built once, and only when the first property read needs
					// it.
					metaObject = configuration.newMetaObject(param);
				}
				value = metaObject.getValue(property);
			}
			// For example, an Integer 5 is listed as "5(Integer)" and a missing value as "null".
			values.add(null == value ? "null" : value + "(" + value.getClass().getSimpleName() + ")");
		}
		return values;
	}
}
