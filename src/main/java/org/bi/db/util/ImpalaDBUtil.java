/*
 * Impala dialect that keeps the Hive behaviour but formats dates with from_timestamp, after first
 * casting the field to timestamp.
 */
package org.bi.db.util;

/**
 * Impala（没有 date_format，用 from_timestamp）
 */
public class ImpalaDBUtil extends HiveDBUtil {

	@Override
	protected String formatDate(String field, String pattern) {
		return "from_timestamp(cast(" + field + " as timestamp),'" + convertPattern(pattern, JAVA_TOKENS) + "')";
	}
}
