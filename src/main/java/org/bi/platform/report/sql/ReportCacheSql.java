/*
 * Builds SQL text for chart reports and cross-table reports that read one cache table, named as
 * the connection's schema plus the report table name, whose measure columns carry a function
 * suffix. getDataViewSQL and getTabDataSql each fill parallel select, group by and order by
 * builders through helper methods. Each helper appends comma-terminated fragments, and the public
 * method strips the final comma when it joins the parts. Filter and permission values become "?"
 * placeholders, and a WhereTextBean is added to the request's whereList for each one, so the list
 * order must match the placeholder order in the where clause. Banding rules from fdCacheMap become
 * literal CASE expressions in the table path, while the chart path reads an already banded column.
 */
package org.bi.platform.report.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.bace.WhereTextBean;
import org.bi.db.util.DBFactory;
import org.bi.platform.report.bean.ReportSqlBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;

/**
 * 报表缓存sql
 */
public class ReportCacheSql extends ReportSqlBase {
	
	/**
	 * 获得图形报表sql
	 */
	public String getDataViewSQL(ReportSqlBean reportSqlBean) throws Exception {
		// Returns one select statement for a chart. Dimension and graph columns come from
		// getDimAttrSql and measures from the loop below. The where text comes from getWhereSql
		// and then getDimAuthoritySql, which append their parameter values to the request's
		// whereList in the same order as their placeholders. Exceptions from the helpers and from
		// DBFactory pass through unchanged.
		ChartParamBean paramBean = reportSqlBean.getChartParamBean();
		DBInfoBean dbInfoBean = reportSqlBean.getDbInfoBean();
		List<WhereTextBean> whereList = reportSqlBean.getWhereList();
		Map<String, List<LevelRuleBean>> fdCacheMap = reportSqlBean.getFdCacheMap();
		List<DataAttrBean> filterArray = paramBean.getFilterArray();
		StringBuilder sql = new StringBuilder();
		List<DataAttrBean> dimArray = paramBean.getDimArray();
		List<DataAttrBean> graphArray = paramBean.getGraphArray();
		List<DataAttrBean> parDimArray = null;
		List<DataAttrBean> attrArray = paramBean.getAttrArray();
		// allAttr is used only for the permission check, so any dimension, graph series or measure
		// that carries dimension codes restricts the rows.
		List<DataAttrBean> allAttr = new ArrayList<DataAttrBean>();
		if (null != dimArray && dimArray.size() > 0) {
			allAttr.addAll(dimArray);
		}

		if (null != graphArray && graphArray.size() > 0) {
			allAttr.addAll(graphArray);
		}

		if (null != attrArray && attrArray.size() > 0) {
			allAttr.addAll(attrArray);
		}

		StringBuilder selectSql = new StringBuilder();
		StringBuilder groupBySql = new StringBuilder();
		StringBuilder orderBySql = new StringBuilder();
		// Set only when some measure has an aggregate function; without one, no group by clause is
		// written even though groupBySql is filled.
		boolean isGroupTag = false;
		List<String> dimAttrList = new ArrayList<String>();
		// Dimensions go first so their columns lead the select list. The graph call below receives
		// parDimArray and replaces it only if a graph attribute has its own parent info.
		if (null != dimArray) {
			parDimArray = getDimAttrSql(dimArray, paramBean, parDimArray, selectSql, groupBySql, orderBySql, fdCacheMap, dimAttrList);
		}

		if (null != graphArray && graphArray.size() > 0) {
			parDimArray = getDimAttrSql(graphArray, paramBean, parDimArray, selectSql, groupBySql, orderBySql, fdCacheMap, dimAttrList);
		}

		StringBuilder outSelBuf = new StringBuilder();
		String asName = "";
		String[] funArray = null;
		String funcId = null;
		String attrId = null;
		// A null measure list is treated as empty.
		for (DataAttrBean attrBean : null != attrArray ? attrArray : new ArrayList<DataAttrBean>()) {
			funcId = attrBean.getFuncId();
			attrId = attrBean.getAttrId();
			if (StringTools.isNotEmpty(funcId)) {
				isGroupTag = true;
				// For avg, the dialect's rounding helper returns an opening and a closing part,
				// and the ratio below is placed between them with a comma before the closing part,
				// rounding to two places.
				if ("avg".equalsIgnoreCase(funcId)) {
					funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(2);
					outSelBuf.append(funArray[0]);
				}

				if ("avg".equalsIgnoreCase(funcId)) {
					// An average is rebuilt from the stored totals. For attrId amt this writes
					// SUM(amt_SUM)/SUM(amt_COUNT), so groups are weighted by their row counts.
					outSelBuf.append("SUM").append("(").append(attrId + "_" + "SUM").append(")");
					outSelBuf.append("/");
					outSelBuf.append("SUM").append("(").append(attrId + "_" + "COUNT").append(")");
				} else if ("count".equalsIgnoreCase(funcId)) {
					// Stored counts are added up, so count over amt becomes sum(amt_count).
					outSelBuf.append("sum(").append(attrId + "_" + funcId).append(")");
				} else {
					// Any other function applies to its own suffixed column, for example max over
					// amt becomes max(amt_max).
					outSelBuf.append(funcId).append("(").append(attrId + "_" + funcId).append(")");
				}

				if ("avg".equalsIgnoreCase(funcId)) {
					outSelBuf.append(",").append(funArray[1]);
				}

				// The alias is the function followed by the id, so avg over amt is selected as
				// avgamt.
				asName = funcId + attrId;
				outSelBuf.append(" as ").append(asName);
				outSelBuf.append(",");
			} else {
				// A measure without a function is selected as is and must also be grouped on, so
				// the grouped query stays valid.
				outSelBuf.append(attrId);
				outSelBuf.append(",");
				groupBySql.append(attrId);
				groupBySql.append(",");
			}

			String attrOrder = attrBean.getOrderBy();
			if (StringTools.isNotEmpty(attrOrder)) {
				// Order by repeats the aggregate expression rather than the alias, and the avg
				// ordering is not rounded.
				if ("count".equalsIgnoreCase(funcId)) {
					orderBySql.append("sum");
					orderBySql.append("(").append(attrId + "_" + funcId).append(")");
				} else if ("avg".equalsIgnoreCase(funcId)) {
					orderBySql.append("SUM").append("(").append(attrId + "_" + "SUM").append(")");
					orderBySql.append("/");
					orderBySql.append("SUM").append("(").append(attrId + "_" + "COUNT").append(")");
				} else if (StringTools.isNotEmpty(funcId)) {
					orderBySql.append(funcId);
					orderBySql.append("(").append(attrId + "_" + funcId).append(")");
				} else {
					orderBySql.append(attrId);
				}

				orderBySql.append(" ").append(attrOrder);
				orderBySql.append(",");
			}
		}

		// getWhereSql adds its values to whereList before getDimAuthoritySql does, matching the
		// order in which the two texts are joined below.
		String whereSql = getWhereSql(paramBean.getDataType(), filterArray, whereList, parDimArray);
		String dimAuthoritySql = getDimAuthoritySql(allAttr, whereList, paramBean.getDataType());
		if (StringTools.isNotEmpty(dimAuthoritySql)) {
			if (StringTools.isNotEmpty(whereSql)) {
				whereSql = whereSql + " and " + dimAuthoritySql;
			} else {
				whereSql = dimAuthoritySql;
			}
		}
		String innerSql = dbInfoBean.getDbSchema() + "." + reportSqlBean.getReportTableName();
		// When measures exist, selectSql keeps its trailing comma as the separator before the
		// measures. Otherwise selectSql's own last comma is cut, so at least one column must have
		// been produced.
		if (outSelBuf.length() > 0) {
			sql.append("select ").append(selectSql).append(outSelBuf.substring(0, outSelBuf.length() - 1)).append(" from ");
		} else {
			sql.append("select ").append(selectSql.substring(0, selectSql.length() - 1)).append(" from ");
		}
		sql.append(innerSql);
		if (StringTools.isNotEmpty(whereSql)) {
			sql.append(" where ").append(whereSql);
		}

		// Every fragment in groupBySql and orderBySql ends with a comma, and the last one is
		// removed here.
		if (isGroupTag && groupBySql.length() > 0) {
			sql.append(" group by ").append(groupBySql.substring(0, groupBySql.length() - 1));
		}

		if (orderBySql.length() > 0) {
			sql.append(" order by ").append(orderBySql.substring(0, orderBySql.length() - 1));
		}

		return sql.toString();
	}

	/**
	 * 获得where 条件的字符串
	 */
	private String getWhereSql(String dbType, List<DataAttrBean> filterArray, List<WhereTextBean> whereList, List<DataAttrBean> parDimArray) {
		// Walks the filters and then the parent-dimension links, appending "and"-joined
		// conditions. Every "?" is written together with one WhereTextBean added to whereList, and
		// a "null" value writes "is null" with no bean. filterArray must be non-null. dbType is
		// not read here.
		StringBuilder whereSql = new StringBuilder();
		String attrId = null;
		for (DataAttrBean filterBean : filterArray) {
			String attrType = filterBean.getAttrType();
			// Filter kind 0 targets the dimension column (suffix _DIM); any other kind targets the
			// filter column (suffix _FILTER).
			if (0 == filterBean.getFilterKind()) {
				attrId = filterBean.getAttrId() + "_DIM";
			} else {
				attrId = filterBean.getAttrId() + "_FILTER";
			}

			String defFilterType = filterBean.getDefFilterType();
			String filterType = filterBean.getFilterType();
			String filterValue = filterBean.getFilterValue();
			String filterAttrType = filterBean.getFilterAttrType();
			String filterValueType = filterBean.getFilterValueType();
			String expression = filterBean.getExpression();
			// A filter with an empty value adds nothing at all, not even a joining "and".
			if (StringTools.isNotEmpty(filterValue)) {
				if (whereSql.length() > 0) {
					whereSql.append(" and ");
				}

				if (!"1".equals(filterType) && !"3".equals(filterType)) {
					if ("2".equals(filterType)) { // ><>=<=
						// Code 2 carries operators in its value. Each comma-separated piece starts
						// with <=, >=, < or >, and the two-character forms are checked first. For
						// example ">=10,<20" gives col>=? and col<? with texts 10 and 20.
						String[] filterValArray = filterValue.split(",");
						boolean isAdd = false;
						for (String filterVal : filterValArray) {
							if (StringTools.isNotEmpty(filterVal)) {
								if (isAdd) {
									whereSql.append(" and ");
								}

								whereSql.append(attrId);
								String valText = "";
								if (filterVal.startsWith("<=") || filterVal.startsWith(">=")) {
									valText = filterVal.substring(2);
									whereSql.append(filterVal.substring(0, 2)).append("?");
								} else {
									valText = filterVal.substring(1);
									whereSql.append(filterVal.substring(0, 1)).append("?");
								}

								WhereTextBean textBean = new WhereTextBean();
								// When a date-typed attribute's value type differs from its
								// attribute type, a partial value is padded from a full-length
								// template by keeping its own characters and taking the rest of
								// the template from that position. < and >= use the first-day,
								// midnight template, while <= and > use the last-day, last-second
								// template. This makes each bound cover the whole period.
								if ("2".equals(attrType) && null != filterAttrType && !filterAttrType.equals(filterValueType)) {
									if (filterVal.indexOf('<') > -1) { // <
										String dataFmt = "2012-01-01 00:00:00";
										if (filterVal.indexOf('=') > -1) { // <=
											dataFmt = "2012-01-31 23:59:59";
										}

										textBean.setWhereText(valText + dataFmt.substring(valText.length()));
									} else if (filterVal.indexOf('>') > -1) { // >
										String dataFmt = "2012-01-31 23:59:59";
										if (filterVal.indexOf('=') > -1) { // >=
											dataFmt = "2012-01-01 00:00:00";
										}

										textBean.setWhereText(valText + dataFmt.substring(valText.length()));
									}
								} else {
									textBean.setWhereText(valText);
								}

								textBean.setWhereType(attrType);
								whereList.add(textBean);
								isAdd = true;
							}
						}
					} else if ("4".equals(filterType) || "6".equals(filterType)) {
						// Codes 4 and 6 match exactly when they equal the default filter type,
						// otherwise as a prefix through like with "%" appended. The bean is added
						// to whereList first and its text is set afterward.
						WhereTextBean textBean = new WhereTextBean();
						textBean.setWhereType("3");
						whereList.add(textBean);
						if (filterType.equals(defFilterType)) { // 获得默认过滤条件
							whereSql.append(attrId).append(" = ?");
							textBean.setWhereText(filterValue);
						} else { // 获得报表保存的过滤条件
							whereSql.append(attrId).append(" like ?");
							textBean.setWhereText(filterValue + "%");
						}
					} else if ("9".equals(filterType)) {
						// Code 9 passes the value to like unchanged, so any wildcards come from
						// the value itself.
						whereSql.append(attrId).append(" like ?");
						WhereTextBean textBean = new WhereTextBean();
						textBean.setWhereText(filterValue);
						textBean.setWhereType("3");
						whereList.add(textBean);
					} else if ("A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType)) {
						// Codes A, B and C match the column with the _tmp suffix through an in
						// list. One trailing A, B or C is stripped from each value, so "10A,20B"
						// binds 10 and 20. Empty pieces are skipped, and the last comma is
						// replaced by the closing bracket.
						String[] filterValArray = filterValue.split(",");
						whereSql.append(attrId).append("_tmp in(");
						for (String valText : filterValArray) {
							if (StringTools.isNotEmpty(valText)) {
								WhereTextBean textBean = new WhereTextBean();
								textBean.setWhereText(valText.replaceAll("[ABC]{1}$", ""));
								textBean.setWhereType(attrType);
								whereList.add(textBean);
								whereSql.append("?");
								whereSql.append(",");
							}
						}

						whereSql.setLength(whereSql.length() - 1);
						whereSql.append(")");
					}
				} else {
					// Code 3 on a date-typed attribute matches by prefix when value and attribute
					// types differ, otherwise exactly.
					if ("3".equals(filterType) && "2".equals(attrType)) {
						WhereTextBean textBean = new WhereTextBean();
						if (null != filterAttrType && !filterAttrType.equals(filterValueType)) {
							whereSql.append(attrId).append(" like ? ");
							textBean.setWhereText(filterValue + "%");
							textBean.setWhereType(attrType);
							whereList.add(textBean);
						} else {
							whereSql.append(attrId).append(" = ? ");
							textBean.setWhereText(filterValue);
							textBean.setWhereType(attrType);
							whereList.add(textBean);
						}
					} else if ("3".equals(filterType) && "3".equals(attrType)) {
						// For value types 4, 6 and 7, DateUtil reformats the value with the
						// filter's expression before it is bound.
						if ("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)) {
							WhereTextBean textBean = new WhereTextBean();
							whereSql.append(attrId).append(" = ? ");
							filterValue = DateUtil.formatDateTime(filterValue, expression);
							textBean.setWhereText(filterValue);
							textBean.setWhereType(attrType);
							whereList.add(textBean);
						} else {
							if ("null".equalsIgnoreCase(filterValue)) {
								whereSql.append(attrId).append(" is null");
							} else {
								whereSql.append(attrId).append(" = ? ");
								WhereTextBean textBean = new WhereTextBean();
								textBean.setWhereText(filterValue);
								textBean.setWhereType(attrType);
								whereList.add(textBean);
							}
						}
					} else {
						// All remaining cases, code 1 or code 3 with another attribute type, build
						// an in list from the comma-separated values.
						String[] filterValArray = filterValue.split(",");
						whereSql.append(attrId).append(" in(");
						for (String valText : filterValArray) {
							if (StringTools.isNotEmpty(valText)) {
								WhereTextBean textBean = new WhereTextBean();
								textBean.setWhereText(valText);
								textBean.setWhereType(attrType);
								whereList.add(textBean);
								whereSql.append("?");
								whereSql.append(",");
							}
						}

						whereSql.setLength(whereSql.length() - 1);
						whereSql.append(")");
					}
				}
			}
		}

		// 层级之间的关联
		if (null != parDimArray) {
			// parDimArray holds the parent levels of a drilled dimension. Each parent with a value
			// restricts its _DIM column: by equality when its type is 1, and otherwise by like
			// with the value bound as given.
			String parAttrId;
			for (DataAttrBean parDimInfo : parDimArray) {
				parAttrId = parDimInfo.getAttrId() + "_DIM";
				String parAttrType = parDimInfo.getAttrType();
				String parAttrValue = parDimInfo.getAttrValue();
				if (StringTools.isNotEmpty(parAttrValue)) {
					if (whereSql.length() > 0) {
						whereSql.append(" and ");
					}

					whereSql.append(parAttrId);
					if (!"1".equals(parAttrType)) {
						whereSql.append(" like ? ");
					} else {
						whereSql.append(" = ? ");
					}

					WhereTextBean textBean = new WhereTextBean();
					textBean.setWhereText(parAttrValue);
					textBean.setWhereType(parAttrType);
					whereList.add(textBean);
				}
			}
		}

		return whereSql.toString();
	}

	/**
	 * 获得交叉报表sql
	 */
	public String getTabDataSql(ReportSqlBean reportSqlBean) throws Exception {
		// Returns one select statement for a cross table. Row and column dimensions come from
		// analyRowsDim and analyColsDim, and measures are aggregated as in the chart path.
		// Ordering comes from measure orders followed by the explicit sort arrays. Parent links
		// are not used here, so getWhereSql receives null for them.
		TableParamBean paramBean = reportSqlBean.getTableParamBean();
		DBInfoBean dbInfoBean = reportSqlBean.getDbInfoBean();

		List<WhereTextBean> whereList = reportSqlBean.getWhereList();
		Map<String, List<LevelRuleBean>> fdCacheMap = reportSqlBean.getFdCacheMap();

		StringBuilder sql = new StringBuilder();
		List<DataAttrBean> rowsdimArray = paramBean.getRowsData();
		List<DataAttrBean> colsdimArray = paramBean.getColsData();
		List<DataAttrBean> attrArray = paramBean.getAttrArray();
		List<DataAttrBean> allAttr = new ArrayList<DataAttrBean>();
		List<DataAttrBean> filterArray = paramBean.getFilterArray();
		int rowSize = 0;
		if (null != rowsdimArray && rowsdimArray.size() > 0) {
			rowSize = rowsdimArray.size();
			allAttr.addAll(rowsdimArray);
		}

		if (null != colsdimArray && colsdimArray.size() > 0) {
			allAttr.addAll(colsdimArray);
		}

		if (null != attrArray && attrArray.size() > 0) {
			allAttr.addAll(attrArray);
		}

		String clickAttr = paramBean.getClickAttrId();
		StringBuilder selectSql = new StringBuilder();
		StringBuilder groupBySql = new StringBuilder();
		StringBuilder orderBySql = new StringBuilder();
		List<String> dimAttrList = new ArrayList<String>();

		// Rows are handled before columns, and the row count is passed on so that column aliases
		// are numbered after the rows.
		analyRowsDim(rowsdimArray, selectSql, groupBySql, orderBySql, fdCacheMap, clickAttr, paramBean, dimAttrList);
		analyColsDim(colsdimArray, selectSql, groupBySql, orderBySql, fdCacheMap, paramBean, rowSize, dimAttrList);

		boolean isGroupTag = false;
		StringBuilder outSelBuf = new StringBuilder();
		String asName = "";
		String[] funArray = null;
		String attrId = null;
		String funcId = null;
		if (null != attrArray) {
			// Measures without a function are neither selected nor grouped in this path.
			for (DataAttrBean attrBean : attrArray) {
				attrId = attrBean.getAttrId();
				funcId = attrBean.getFuncId();
				if (StringTools.isNotEmpty(funcId)) {
					isGroupTag = true;
					if ("avg".equalsIgnoreCase(funcId)) {
						funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(2);
						outSelBuf.append(funArray[0]);
					}

					if ("avg".equalsIgnoreCase(funcId)) {
						outSelBuf.append("SUM").append("(").append(attrId + "_" + "SUM").append(")");
						outSelBuf.append("/");
						outSelBuf.append("SUM").append("(").append(attrId + "_" + "COUNT").append(")");
					} else if ("count".equalsIgnoreCase(funcId)) {
						outSelBuf.append("sum(").append(attrId + "_" + funcId).append(")");
					} else {
						outSelBuf.append(funcId).append("(").append(attrId + "_" + funcId).append(")");
					}

					if ("avg".equalsIgnoreCase(funcId)) {
						outSelBuf.append(",").append(funArray[1]);
					}

					asName = funcId + attrId;
					outSelBuf.append(" as ").append(asName);
					outSelBuf.append(",");
				}

				String attrOrder = attrBean.getOrderBy();
				// Measures are ordered by their alias, the function followed by the id, and only
				// when a function is set.
				if (StringTools.isNotEmpty(attrOrder) && StringTools.isNotEmpty(funcId)) {
					orderBySql.append(funcId + attrId);
					orderBySql.append(" ");
					orderBySql.append(attrOrder);
					orderBySql.append(",");
				}
			}
		}

		String[] sortArray = paramBean.getSortArray();
		String[] orderArray = paramBean.getOrderArray();
		// Each sort column is paired with the direction at the same index, so orderArray needs at
		// least as many entries as sortArray.
		if (null != sortArray && null != orderArray) {
			for (int i = 0; i < sortArray.length; i++) {
				orderBySql.append(sortArray[i]);
				orderBySql.append(" ");
				orderBySql.append(orderArray[i]);
				orderBySql.append(",");
			}
		}

		String whereSql = getWhereSql(paramBean.getDataType(), filterArray, whereList, null);
		String dimAuthoritySql = getDimAuthoritySql(allAttr, whereList, paramBean.getDataType());
		if (StringTools.isNotEmpty(dimAuthoritySql)) {
			if (StringTools.isNotEmpty(whereSql)) {
				whereSql = whereSql + " and " + dimAuthoritySql;
			} else {
				whereSql = dimAuthoritySql;
			}
		}
		String innerSql = dbInfoBean.getDbSchema() + "." + reportSqlBean.getReportTableName();
		// Joins the select list the same way as the chart path: selectSql's trailing comma is kept
		// when measures follow and cut when they do not.
		if (StringTools.isNotEmpty(outSelBuf.toString())) {
			sql.append("select ").append(selectSql).append(outSelBuf.substring(0, outSelBuf.length() - 1)).append(" from ");
		} else {
			sql.append("select ").append(selectSql.substring(0, selectSql.length() - 1)).append(" from ");
		}
		sql.append(innerSql);
		if (StringTools.isNotEmpty(whereSql)) {

			sql.append(" where ").append(whereSql);

		}

		if (isGroupTag && 0 < groupBySql.length()) {
			sql.append(" group by ").append(groupBySql.substring(0, groupBySql.length() - 1));
		}

		if (0 < orderBySql.length()) {
			sql.append(" order by ").append(orderBySql.substring(0, orderBySql.length() - 1));
		}

		return sql.toString();
	}

	/**
	 * 处理行维度
	 */
	private void analyRowsDim(List<DataAttrBean> dimArray, StringBuilder selectSql, StringBuilder groupBySql, StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap, String parentArrtId, TableParamBean paramBean,
			List<String> dimAttrList) throws Exception {
		// Picks which row dimensions enter the query. Without a clicked attribute, it takes the
		// first dimension, or all of them for a detail table. With a clicked attribute, it takes
		// the dimension right after the one whose code (or id, when the code is empty) equals it.
		// index counts every dimension, including skipped ones, so aliases follow list position.
		StringBuilder fdSqlBld = new StringBuilder();
		String attrId, attrCode;
		String pAttrId = "";
		String tableType = paramBean.getChartType();
		int index = 0;
		for (DataAttrBean dimAttrBean : dimArray) {
			attrId = dimAttrBean.getAttrId();
			attrCode = dimAttrBean.getAttrCode();
			if (StringTools.isEmpty(parentArrtId) || pAttrId.equalsIgnoreCase(parentArrtId)) {
				analyDimAttr(dimAttrBean, fdSqlBld, selectSql, groupBySql, orderBySql, fdCacheMap, paramBean, index, dimAttrList);
				// Tables that are not detail tables show a single row level, so the loop ends
				// after the first match.
				if (!"tableDet".equalsIgnoreCase(tableType)) {
					break;
				}
			}

			// Remembers the current dimension as the previous one for the next pass, so a click on
			// level n selects level n+1.
			pAttrId = StringTools.isNotEmpty(attrCode) ? attrCode : attrId;
			index++;
		}
	}

	/**
	 * 处理列维度
	 */
	private void analyColsDim(List<DataAttrBean> dimArray, StringBuilder selectSql, StringBuilder groupBySql, StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap, TableParamBean paramBean, int rowSize,
			List<String> dimAttrList) throws Exception {
		// Column dimensions are all processed. Numbering starts at rowSize, so with two row
		// dimensions the columns get indices 2, 3 and so on.
		if (null != dimArray) {
			StringBuilder fdSqlBld = new StringBuilder();
			int index = rowSize;
			for (DataAttrBean dimAttrBean : dimArray) {
				analyDimAttr(dimAttrBean, fdSqlBld, selectSql, groupBySql, orderBySql, fdCacheMap, paramBean, index, dimAttrList);
				index++;
			}
		}
	}

	/**
	 * 获得维度的相关sql
	 */
	private void analyDimAttr(DataAttrBean dimAttrBean, StringBuilder fdSqlBld, StringBuilder selectSql, StringBuilder groupBySql, StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap, TableParamBean paramBean,
			int index, List<String> dimAttrList) throws Exception {
		// Writes one dimension's select, group by and optional order fragments, and records
		// generated aliases in dimAttrList. Detail tables read the raw column; other tables read
		// the _DIM column.
		String dbType = paramBean.getDataType();
		String fdId = dimAttrBean.getFdId();
		String dimOrder = dimAttrBean.getOrderBy();
		String attrType = dimAttrBean.getAttrType();
		String filterType = dimAttrBean.getFilterType();
		String tableType = paramBean.getChartType();
		String attrId = "tableDet".equals(tableType) ? dimAttrBean.getAttrId() : dimAttrBean.getAttrId() + "_DIM";
		String fdAttrId = "tableDet".equals(tableType) ? dimAttrBean.getAttrId() : dimAttrBean.getAttrId() + "_DIM";
		// A banded dimension is turned into a CASE expression built in the caller's shared
		// fdSqlBld, which is cleared first so that earlier dimensions leave nothing behind.
		if (StringTools.isNotEmpty(fdId)) {
			fdSqlBld.setLength(0);
			List<LevelRuleBean> ruleList = fdCacheMap.get(fdId);
			// A banding id with no rules in fdCacheMap is logged and ends the whole statement with
			// an exception.
			if (null == ruleList || ruleList.size() == 0) {
				logger.error("分档编码:[" + fdId + "]对应的分档信息不存在！");
				throw new Exception("分档编码:[" + fdId + "]对应的分档信息不存在！");
			}

			fdSqlBld.append("case");
			for (LevelRuleBean ruleBean : ruleList) {
				String fdName = ruleBean.getIntervalName();
				String beginType = ruleBean.getBeginType();
				String beginValue = ruleBean.getBeginValue();
				String endType = ruleBean.getEndType();
				String endValue = ruleBean.getEndValue();
				fdSqlBld.append(" when ");
				// Begin type 3 lists the band's members. Filter types 4, 6 and 7 compare with a
				// single quoted value; other types use an in list, quoting each value only when
				// the attribute type is 3. Rule values are written into the text, not bound, so
				// they add nothing to whereList.
				if ("3".equals(beginType)) {
					if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
						fdSqlBld.append(fdAttrId);
						fdSqlBld.append(" = ");
						fdSqlBld.append("'");
						fdSqlBld.append(beginValue);
						fdSqlBld.append("'");
					} else {
						fdSqlBld.append(attrId);
						fdSqlBld.append(" in (");
						String[] valueArray = beginValue.split(",");
						for (int i = 0; i < valueArray.length; i++) {
							if (StringTools.isNotEmpty(valueArray[i])) {
								if ("3".equals(attrType)) {
									fdSqlBld.append("'");
								}

								fdSqlBld.append(valueArray[i]);
								if ("3".equals(attrType)) {
									fdSqlBld.append("'");
								}

								fdSqlBld.append(",");
							}
						}

						fdSqlBld.setLength(fdSqlBld.length() - 1);
						fdSqlBld.append(")");
					}

					fdSqlBld.append(" then '").append(fdName).append("' ");
				} else if ("2".equals(beginType) || "1".equals(beginType) || "2".equals(endType) || "1".equals(endType)) {
					// A range band writes an open or closed lower bound and then an upper bound
					// joined by "and". For example, begin type 2 with 0, end type 1 with 100 and
					// numeric type 1 gives col >= 0 and col < 100. Values are quoted unless the
					// attribute type is 1 and the filter type is not 4, 6 or 7.
					boolean beginFlag = false;
					if (StringTools.isNotEmpty(beginValue)) {
						beginFlag = true;
						fdSqlBld.append(fdAttrId);
						if ("1".equals(beginType)) { // 开区间(>)
							fdSqlBld.append(" > ");
						} else if ("2".equals(beginType)) { // 闭区间(>=)
							fdSqlBld.append(" >= ");
						}

						if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
							fdSqlBld.append("'").append(beginValue).append("'");
						} else {
							if ("1".equals(attrType)) {
								fdSqlBld.append(beginValue);
							} else {
								fdSqlBld.append("'").append(beginValue).append("'");
							}
						}
					}

					if (StringTools.isNotEmpty(endValue)) {
						if (beginFlag) {
							fdSqlBld.append(" and ");
						}

						fdSqlBld.append(fdAttrId);
						if ("1".equals(endType)) { // 开区间(<)
							fdSqlBld.append(" < ");
						} else if ("2".equals(endType)) { // 闭区间(<=)
							fdSqlBld.append(" <= ");
						}

						if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
							fdSqlBld.append("'").append(endValue).append("'");
						} else {
							if ("1".equals(attrType)) {
								fdSqlBld.append(endValue);
							} else {
								fdSqlBld.append("'").append(endValue).append("'");
							}
						}

					}
					fdSqlBld.append(" then '").append(fdName).append("' ");
				}
			}

			// Rows that fit no band fall into the fixed else label. The CASE is aliased as the
			// column plus the index, for example amt_DIM0, and grouped and ordered by that alias.
			fdSqlBld.append(" else '其它' end");
			fdSqlBld.append(" as ").append(fdAttrId + index);
			dimAttrList.add(fdAttrId + index);
			selectSql.append(fdSqlBld).append(",");
			groupBySql.append(fdAttrId + index).append(",");
			if (StringTools.isNotEmpty(dimOrder)) {
				orderBySql.append(fdAttrId + index);
				orderBySql.append(" ").append(dimOrder);
				orderBySql.append(",");
			}
		} else {
			// Report-class attributes are rounded to their column scale through the dialect
			// helper, then aliased and grouped by the column plus the index.
			if (Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())) {
				String[] funArray = DBFactory.getInstance(dbType).getRoundFunc(dimAttrBean.getColumnScale());
				selectSql.append(funArray[0]);
				selectSql.append(attrId);
				selectSql.append(",").append(funArray[1]);
				selectSql.append(" as " + attrId).append(index);
				dimAttrList.add(attrId + index);
				groupBySql.append(attrId + index);
			} else {
				selectSql.append(attrId);
				groupBySql.append(attrId);
			}

			selectSql.append(",");
			groupBySql.append(",");
			// Outside banding, ordering uses the column name, not the alias.
			if (StringTools.isNotEmpty(dimOrder)) {
				orderBySql.append(attrId);
				orderBySql.append(" ").append(dimOrder);
				orderBySql.append(",");
			}
		}
	}

	/**
	 * 自定义属性
	 */
	public String customAttrSql(DataAttrBean dataAttrBean, String funcId) {
		// Cuts a date-like text column down to a leading length of 10, 7 or 4 characters for the
		// three supported patterns. It aliases the result with the attribute id only when no
		// function will wrap it.
		StringBuilder rule = new StringBuilder();
		rule.append("substring(");
		rule.append(dataAttrBean.getSourceAttrId());
		if ("YYYY-MM-DD".equals(dataAttrBean.getAttrRule())) {
			rule.append(",1,10)");
		} else if ("YYYY-MM".equals(dataAttrBean.getAttrRule())) {
			rule.append(",1,7)");
		} else if ("YYYY".equals(dataAttrBean.getAttrRule())) {
			rule.append(",1,4)");
		}
		if (StringTools.isEmpty(funcId)) {
			rule.append(" as ");
			rule.append(dataAttrBean.getAttrId());
		}
		return rule.toString();
	}

	/**
	 * 获取属性的sql语句
	 */
	private List<DataAttrBean> getDimAttrSql(List<DataAttrBean> dimArray, ChartParamBean paramBean, List<DataAttrBean> parDimArray, StringBuilder selectSql, StringBuilder groupBySql, StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap,
			List<String> dimAttrList) throws Exception {
		// Chart version of the dimension handling. Banded attributes read the precomputed _DIM
		// column under an alias made of the id plus the index, and other classes select or format
		// the _DIM column. index restarts at zero on each call. It returns the parent info of the
		// last dimension that has any, or the parDimArray passed in when none has.
		String dbType = paramBean.getDataType();
		int index = 0;
		for (DataAttrBean dimAttrBean : dimArray) {
			String fdId = dimAttrBean.getFdId();
			String dimOrder = dimAttrBean.getOrderBy();
			String attrClass = dimAttrBean.getAttrClass();
			String attrType = dimAttrBean.getAttrType();
			String attrId = dimAttrBean.getAttrId();
			String expression = dimAttrBean.getExpression();
			if (StringTools.isNotEmpty(fdId)) {
				dimAttrList.add(attrId + index);
				// The banding has already been applied in the cache column, so here it is only
				// renamed and grouped by the alias.
				selectSql.append(attrId + "_DIM").append(" as ").append(attrId + index).append(",");
				groupBySql.append(attrId + index).append(",");
				if (StringTools.isNotEmpty(dimOrder)) {
					orderBySql.append(attrId + index);
					orderBySql.append(" ").append(dimOrder);
					orderBySql.append(",");
				}
			} else {
				if (Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())) {
					// Report-class values are rounded to their column scale. Grouping uses the raw
					// _DIM column rather than the alias.
					String[] funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(dimAttrBean.getColumnScale());
					selectSql.append(funArray[0]);
					selectSql.append(attrId + "_DIM");
					selectSql.append(",").append(funArray[1]);
					selectSql.append(" as ").append(attrId).append(index);
					dimAttrList.add(attrId + index);
					groupBySql.append(attrId + "_DIM");
				} else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
					selectSql.append(attrId + "_DIM");
					groupBySql.append(attrId + "_DIM");
				} else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
					// Personal-class attributes record an alias in dimAttrList but are selected
					// without one.
					selectSql.append(attrId + "_DIM");
					dimAttrList.add(attrId + index);
					groupBySql.append(attrId + "_DIM");
				} else {
					if ("2".equals(attrType)) {
						// Date-typed attributes go through the dialect's date formatting with the
						// attribute's expression. If the dialect returns the bare id unchanged,
						// the column is used as is, with no alias.
						String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression, dimAttrBean.getAttrId());
						if (!formatFunSql.equals(attrId)) {
							selectSql.append(formatFunSql).append(" as ").append(attrId).append(index);
							dimAttrList.add(attrId + index);
							groupBySql.append(formatFunSql);
						} else {
							selectSql.append(formatFunSql);
							groupBySql.append(formatFunSql);
						}
					} else {
						selectSql.append(attrId + "_DIM");
						groupBySql.append(attrId + "_DIM");
					}
				}

				selectSql.append(",");
				groupBySql.append(",");
				if (StringTools.isNotEmpty(dimOrder)) {
					orderBySql.append(attrId + "_DIM");
					orderBySql.append(" ").append(dimOrder);
					orderBySql.append(",");
				}
			}

			// Later dimensions overwrite earlier ones, so the deepest dimension with parent info
			// decides the parent links passed to getWhereSql.
			List<DataAttrBean> parDimList = dimAttrBean.getParentDimInfo();
			if (null != parDimList && parDimList.size() > 0) {
				parDimArray = parDimList;
			}
			index++;
		}
		return parDimArray;
	}

	/**
	 * 获得维度权限sql
	 */
	private String getDimAuthoritySql(List<DataAttrBean> allAttr, List<WhereTextBean> whereTextBeanList, String dbType) {
		// Limits rows to the dimension codes a user may see. Each attribute with a dimension id
		// and codes adds an in list on its _DIM column, joined by "and". An attribute that appears
		// in several roles adds one clause per appearance.
		StringBuilder dimAuthoritySql = new StringBuilder();
		for (DataAttrBean dataAttrBean : allAttr) {
			String attrId = dataAttrBean.getAttrId() + "_DIM";
			String dimId = dataAttrBean.getDimId();
			String[] dimCodeArray = dataAttrBean.getDimCodeArray();
			String attrType = dataAttrBean.getAttrType();
			if (StringTools.isNotEmpty(dimId) && null != dimCodeArray && dimCodeArray.length > 0) {
				if (dimAuthoritySql.length() > 0) {
					dimAuthoritySql.append(" and ");
				}

				dimAuthoritySql.append(attrId).append(" in(");
				for (String dimCode : dimCodeArray) {
					if (StringTools.isNotEmpty(dimCode)) {
						WhereTextBean textBean = new WhereTextBean();
						// As in the A, B and C filters, one trailing A, B or C letter is removed
						// from each code before it is bound, and the bean's type is the attribute
						// type.
						textBean.setWhereText(dimCode.replaceAll("[ABC]{1}$", ""));
						textBean.setWhereType(attrType);
						whereTextBeanList.add(textBean);
						dimAuthoritySql.append("?");
						dimAuthoritySql.append(",");
					}
				}

				// Replaces the last comma of the placeholder list with the closing bracket.
				dimAuthoritySql.setLength(dimAuthoritySql.length() - 1);
				dimAuthoritySql.append(")");
			}
		}

		return dimAuthoritySql.toString();

	}
}
