/*
 * Assembles SQL text for chart and table reports from DataAttrBean descriptions of dimensions,
 * measures and filters. Most filter values become "?" placeholders, and one WhereTextBean per
 * placeholder is appended to the caller's list in the order the placeholders are written.
 * getDataViewSQL and getTabData follow the same path: dimension helpers fill shared select,
 * group-by and order-by builders, a measure loop adds aggregate columns, and getWhereSql and then
 * getDimAuthoritySql build the filter. The FROM source is picked from the source type, and several
 * split tables are joined by union all. On spark or hive connections the dimension columns go into
 * an inner subquery named tz1, and the aggregates are computed around it, while the remaining
 * public methods build a data-preview query, a dimension lookup query and a substring expression.
 */
package org.bi.platform.report.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.bace.ResultBean;
import org.bi.bace.WhereTextBean;
import org.bi.db.util.DBFactory;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.util.Constant;
import org.bi.util.DBQueryCacheUtil;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;

/**
 * 
 * <p>Description: 产生报表查询的SQL</p>
 */
public abstract class SqlStatementPlatFormUtils {
	
	/**
	 * Shared logger; it records the split-table SQL before that SQL runs, and the missing
	 * band-rule error just before the matching exception is thrown.
	 */
	private static Logger logger = LogManager.getLogger(SqlStatementPlatFormUtils.class);
	
	/**
	 * getDataViewSQL:(获取数据分析的SQL). <br/> 
	 * 
	 * 
	 * @param sourceType - 数据源类型(5：连接对象;7:虚表)
	 * @param paramBean - 查询参数封装对象
	 * @param dbInfoBean - 数据库信息
	 * @param whereList - sql语句中where过滤条件的对应的贮参值
	 * @param fdCacheMap - 分档信息
	 * @param dbConn - 数据库连接
	 * @throws Exception 
	 */
	public static String getDataViewSQL(String sourceType, ChartParamBean paramBean, DBInfoBean dbInfoBean, 
			List<WhereTextBean> whereList, Map<String, List<LevelRuleBean>> fdCacheMap, Connection dbConn, List<String> attrList) throws Exception{
		//过滤条件
		List<DataAttrBean> filterArray = paramBean.getFilterArray();
		
		// Set for source types 5 and 7 only; it later picks how FORMAT-class measures are
		// rendered, either through the database date-format function or through customAttrSql.
		boolean connectFlag = false;
		String dbType = paramBean.getDataType();
		// Compared case-insensitively. When true, the query may be split into an inner and an
		// outer select, band and computed dimensions are grouped by their aliases, and ordered
		// measures use their alias instead of repeating the aggregate expression.
		boolean sparkHiveFlag = "spark".equalsIgnoreCase(dbType) || "hive".equalsIgnoreCase(dbType);
		
		DBInfoBean connectDBInfo = null;
		// connectDBInfo stays null for other source types; the split-table lookup below only runs
		// for source 5, so it always receives the bean read here rather than null.
		if("5".equals(sourceType) || "7".equals(sourceType)){
			connectDBInfo = paramBean.getConnectDBInfo();
			connectFlag = true;
		}
		
		String chartType = paramBean.getChartType();
		
		List<String> tabSuffixList = null;
		DBInfoBean conDBBean = paramBean.getConnectDBInfo();
		// Split tables are looked up only when the connection's storage setting is not "0" and the
		// source is 5. The suffix list decides the FROM source further down: no list or an empty
		// list keeps the configured table, one suffix is substituted into its name, and two or
		// more produce a union all of per-table selects.
		if(null != conDBBean && !"0".equals(conDBBean.getTablesStorage()) && "5".equals(sourceType)){//分表
			tabSuffixList = getTabSuffixByWhere(paramBean.getDateAttrCode(), paramBean.getDateExpression(), paramBean.getDateFilterType(), 
					connectDBInfo, filterArray, dbConn);
		}
		
		if(null != conDBBean){
			conDBBean.getTablesStorage();
		}
		
		StringBuilder sql = new StringBuilder();
		List<DataAttrBean> dimArray = paramBean.getDimArray();
		List<DataAttrBean> graphArray = paramBean.getGraphArray();
		List<DataAttrBean> parDimArray = null;
		List<DataAttrBean> attrArray = paramBean.getAttrArray();
		
		// allAttr gathers dimensions, graph dimensions and measures in that order. It is used only
		// to build the dimension-authority filter, so every attribute of any of these kinds that
		// carries a dimId and codes adds one IN condition.
		List<DataAttrBean> allAttr = new ArrayList<DataAttrBean>();
		if(null != dimArray && dimArray.size() > 0){
			allAttr.addAll(dimArray);
		}
		if(null != graphArray && graphArray.size() > 0){
			allAttr.addAll(graphArray);
		}
		if(null != attrArray && attrArray.size() > 0){
			allAttr.addAll(attrArray);
		}
		StringBuilder selectSql = new StringBuilder();
		StringBuilder groupBySql = new StringBuilder();
		StringBuilder orderBySql = new StringBuilder();
		// Plain columns that the inner spark/hive subquery must expose are recorded here through
		// addSelAttrId, which keeps one copy of each id in first-seen order.
		List<String> selAttrList = new ArrayList<String>();//在外层select的分组条件（非指标）
		
		// muTabNum is the number of matching split tables; 0 also covers the case where no split
		// lookup ran.
		int muTabNum = 0;
		if(null != tabSuffixList){
			muTabNum = tabSuffixList.size();
		}
		
		// The count is copied onto paramBean before any SQL text is built.
		paramBean.setMuTabNum(muTabNum);
		// isGroupTag turns true only when some measure has an aggregate function; without one, the
		// group-by text collected from dimensions and plain measures is built but never emitted.
		boolean isGroupTag = false;//是否有分组条件
		boolean filterFlag = false;//是否存在指标过滤条件
		List<String> dimAttrList = new ArrayList<String>();
		
		// Dimensions and then graph dimensions are written into the same select, group-by and
		// order-by builders. Each call numbers its aliases from index 0, and the returned
		// parent-dimension list is that of the last dimension carrying parent info, or the list
		// passed in when none does.
		if(null != dimArray){
			parDimArray = getDimAttrSql(sourceType,dimArray, paramBean, parDimArray, selectSql, groupBySql, orderBySql, fdCacheMap,dimAttrList,selAttrList);		
		}
		
		
		// Because parDimArray is passed back in, a graph dimension with parent info replaces a
		// list found among the dimensions, while graph dimensions without one keep it.
		if(null != graphArray && graphArray.size() > 0){
			parDimArray = getDimAttrSql(sourceType,graphArray, paramBean, parDimArray, selectSql, groupBySql, orderBySql, fdCacheMap,dimAttrList,selAttrList);
		}
		
		StringBuilder outSelBuf = new StringBuilder();
		boolean inTabFlag = false;
		// The two-level layout is used only for spark/hive connections and only when the group-by
		// text differs from the select text. Trace with one plain dimension region: the dimension
		// helper leaves selectSql empty while groupBySql becomes "region,", the texts differ, and
		// the outer select starts with "region," while region itself is selected inside. With no
		// dimensions both builders are empty and equal, so the query stays single-level.
		if(connectFlag && sparkHiveFlag && !groupBySql.toString().equals(selectSql.toString())){//spark/hive连接时维度放入内层查询
			outSelBuf.append(groupBySql);
			inTabFlag = true;
		}
		// Without an inner query the list is dropped: addSelAttrId then ignores every id for the
		// rest of the method, and the personal-field copy after the loop is skipped.
		if(!inTabFlag){
			selAttrList = null;
		}
		
		String asName = "";
		Set<String>  personalAttrSet = new HashSet<String>();

		// paramBean.getAttrArray() must be non-null here, since it is iterated without a check.
		// Each measure with a funcId becomes "func(expression) as funcAttrId," in outSelBuf; each
		// measure without one becomes a plain or computed column that is also added to the
		// group-by text; an order-by term follows when the measure has a sort direction.
		for(DataAttrBean attrBean : attrArray){
			String funcId = attrBean.getFuncId();
			String attrClass = attrBean.getAttrClass();
			String dataSchema = attrBean.getDataSchema();
			asName = "";
			if(StringTools.isNotEmpty(funcId)){
				// Reset for each measure so the case-when wrapping decided from one measure's own
				// filter list never carries over to the next measure.
				filterFlag = false;
				isGroupTag = true;
				List<DataAttrBean> filterList = attrBean.getFilterList();
				if(null != filterList && filterList.size() > 0){//指标过滤
					filterFlag = true;
				}
				
				// For avg the round call wraps the aggregate from outside: the round prefix, then
				// avg(...), then a comma and the round suffix after the closing parenthesis. Scale
				// is the measure's columnScale for the REPORT class and 2 for any other class, so
				// an avg over a plain column is rounded to two places.
				if("avg".equalsIgnoreCase(funcId)){
					int digit;
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrClass)){
						digit = attrBean.getColumnScale();
					}else{
						digit = 2;
					}
					// getRoundFunc returns two pieces used around an expression: element 0 goes
					// before it and element 1 after a separating comma.
					String[] funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(digit);
					outSelBuf.append(funArray[0]);//avg结果按精度四舍五入
				}
				outSelBuf.append(funcId).append("(");

				if("avg".equalsIgnoreCase(funcId)){
					// For indicator charts a measure with its own filters is aggregated over "case
					// when condition then expression end", so only rows meeting the condition
					// contribute. getIndicatorSQL writes the filter values into the text instead
					// of adding placeholders, so whereList is not affected. When it returns empty
					// text filterFlag is cleared, which also suppresses the closing " end" and
					// keeps the case expression balanced.
					if(Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType) && filterFlag){//报表指标标签
						String indicatorSQL = getIndicatorSQL(sourceType, paramBean.getDataType(), attrBean.getFilterList(), selAttrList);
						if(indicatorSQL.length() > 0){
							outSelBuf.append("case when ");
							outSelBuf.append(indicatorSQL);
							outSelBuf.append(" then ");	
						}else{
							filterFlag = false;
						}
					}
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){
						if(StringTools.isNotEmpty(dataSchema)){
							outSelBuf.append(dataSchema+".");
						}
						outSelBuf.append(attrBean.getFieldName());
						// attrList holds the caller's field names; every non-empty name contained
						// in the measure's field text is remembered in personalAttrSet so the
						// inner spark/hive query can select it. The test is a substring match, so
						// amt is also recorded for a field text of amt_total.
						for(String fieldName : attrList){
							if(StringTools.isNotEmpty(fieldName) && attrBean.getFieldName().contains(fieldName)){
								personalAttrSet.add(fieldName);
							}
						}
					}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标
						// A PERSONAL measure's rule text is inserted verbatim inside the
						// aggregate, and each attrList field it mentions is remembered for the
						// inner query the same way.
						String rule = attrBean.getAttrRule();
						for(String fieldName : attrList){
							if(StringTools.isNotEmpty(fieldName) && rule.contains(fieldName)){
								personalAttrSet.add(fieldName);
							}
						}
						outSelBuf.append(rule);
					}else{
						if(StringTools.isNotEmpty(dataSchema)){
							outSelBuf.append(dataSchema+".");
						}
						outSelBuf.append(attrBean.getAttrId());
					}
					if(Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType) && filterFlag){//报表指标标签
						outSelBuf.append(" end");	
					}
				}else{
					if(Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType) && filterFlag){//报表指标标签
						String indicatorSQL = getIndicatorSQL(sourceType, paramBean.getDataType(), attrBean.getFilterList(), selAttrList);
						if(indicatorSQL.length() > 0){
							outSelBuf.append("case when ");
							outSelBuf.append(indicatorSQL);
							outSelBuf.append(" then ");	
						}else{//如果过滤条件是不相关条件，那么filterFalg为false，反之为true
							filterFlag = false;
						}
					}
					// Unlike avg, other functions of a REPORT measure round each input value
					// inside the aggregate as func(prefix field, suffix). With funcId sum and
					// columnScale 2 the text is sum(, then element 0 of getRoundFunc(2), the
					// field, a comma and element 1, then the closing parenthesis.
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){
						String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
						outSelBuf.append(roundArray[0]);
						if(StringTools.isNotEmpty(dataSchema)){
							outSelBuf.append(dataSchema+".");
						}
						outSelBuf.append(attrBean.getFieldName());
						outSelBuf.append(",").append(roundArray[1]);
						for(String fieldName : attrList){
							if(StringTools.isNotEmpty(fieldName) && attrBean.getFieldName().contains(fieldName)){
								personalAttrSet.add(fieldName);
							}
						}
					}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){ //个性化格式化
						// FORMAT measures are written into outSelBuf by
						// PersonalAttrSqlUtil.buildPersonalAttr, which receives connectFlag and
						// the database type along with the buffer.
						PersonalAttrSqlUtil.buildPersonalAttr(connectFlag, attrBean,dbType,outSelBuf);
						
					}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标
						String rule = attrBean.getAttrRule();
						for(String fieldName : attrList){
							if(StringTools.isNotEmpty(fieldName) && rule.contains(fieldName)){
								personalAttrSet.add(fieldName);
							}
						}
						outSelBuf.append(rule);
					}else{
						if(StringTools.isNotEmpty(dataSchema)){
							outSelBuf.append(dataSchema+".");
						}
						outSelBuf.append(attrBean.getAttrId());
					}
					if(Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType) && filterFlag){//报表指标标签
						outSelBuf.append(" end");	
					}
				}
				// Closes the aggregate opened above; for avg the round suffix is appended after it
				// in the next block, so the round call encloses the whole average.
				outSelBuf.append(")");
				if("avg".equalsIgnoreCase(funcId)){
					int digit;
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrClass)){
						digit = attrBean.getColumnScale();
					}else{
						digit = 2;
					}
					String[] funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(digit);
					outSelBuf.append(",").append(funArray[1]);
				}
				// The alias is the function id followed by the attribute id, so sum over amount is
				// named sumamount; the order-by code below reuses it.
				asName = funcId + attrBean.getAttrId();
				outSelBuf.append(" as ").append(asName);
				outSelBuf.append(",");
				// REPORT and PERSONAL measures contribute their source fields through
				// personalAttrSet instead. FORMAT measures expose their field name and every other
				// class its attribute id, so the outer aggregate can reference a column the inner
				// select produces.
				if(!Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass()) && !Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){
					if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrBean.getAttrClass())){
						addSelAttrId(attrBean.getFieldName(), selAttrList);
					}else{
						addSelAttrId(attrBean.getAttrId(), selAttrList);
					}
				}
			}else{
				// A measure without a function is treated as a grouping column: it is selected,
				// aliased where it is an expression, and appended to the group-by text, each entry
				// followed by a comma that the final assembly trims.
				if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){
					String[] funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
					outSelBuf.append(funArray[0]);
					outSelBuf.append(attrBean.getFieldName());
					outSelBuf.append(",").append(funArray[1]);
					
					asName = attrBean.getAttrId();
					outSelBuf.append(" as ").append(asName);
					groupBySql.append(attrBean.getFieldName());
				}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){
					String rule ;
					// On a connection the column is formatted with the database date-format
					// function and grouped by that same expression. Otherwise customAttrSql builds
					// a substring expression; passing "where" as funcId stops it adding its own
					// alias, and grouping uses the attribute id instead.
					if(connectFlag){
						String dataColumn = attrBean.getFieldName();
						String dataFormat = attrBean.getAttrRule();//配置项的格式化字符串
						rule = DBFactory.getInstance(dbType).getDateFormat(dataColumn, dataFormat);
						groupBySql.append(rule);
					}else{
						rule = customAttrSql(attrBean,"where");
						groupBySql.append(attrBean.getAttrId());
					}
					
					outSelBuf.append(rule);
					asName = attrBean.getAttrId();
					outSelBuf.append(" as ").append(asName);
				}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标且无函数时
					// Parenthesised so the rule text stays one operand in front of its alias; the
					// group-by entry is the alias id, not the rule.
					String attrRule = attrBean.getAttrRule();
					outSelBuf.append("(");
					outSelBuf.append(attrRule);
					asName = attrBean.getAttrId();
					outSelBuf.append(") as ").append(asName);
					dimAttrList.add(attrBean.getAttrId());
					
					groupBySql.append(attrBean.getAttrId());
				}else{
					if(StringTools.isNotEmpty(dataSchema)){
						outSelBuf.append(dataSchema+".");
					}
					// Plain columns are both exposed for the inner query and grouped on,
					// schema-qualified when a schema is set.
					addSelAttrId(attrBean.getAttrId(), selAttrList);
					outSelBuf.append(attrBean.getAttrId());
					if(StringTools.isNotEmpty(dataSchema)){
						groupBySql.append(dataSchema+".");
					}
					groupBySql.append(attrBean.getAttrId());
				}
				
				outSelBuf.append(",");
				groupBySql.append(",");
			}
			
			String attrOrder = attrBean.getOrderBy();
			// Measures with a sort direction add one order-by term each, and each term ends with a
			// comma that the final assembly trims.
			if(StringTools.isNotEmpty(attrOrder)){
				// On spark/hive, or for a measure without a function, the term uses the alias when
				// one was set and the schema-qualified id otherwise. Example: funcId sum, attrId
				// amt and direction desc give "sumamt desc" on spark, while other databases take
				// the else branch and repeat the expression as "sum(amt) desc".
				if(sparkHiveFlag || StringTools.isEmpty(funcId)){
					String orderField = null;	//order by 字段
					if(StringTools.isNotEmpty(dataSchema)){
						orderField = dataSchema + "." +attrBean.getAttrId();
					}else{
						orderField = attrBean.getAttrId();
					}
					orderBySql.append(StringTools.isNotEmpty(asName) ? asName : orderField).append(" ").append(attrOrder);
				}else{
					// Rebuilds the aggregate expression from the measure's class, following the
					// same class rules as the select list but without rounding or case-when
					// wrapping.
					orderBySql.append(attrBean.getFuncId()).append("(");	
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){
						if(StringTools.isNotEmpty(dataSchema)){
							orderBySql.append(dataSchema+".");
						}
						orderBySql.append(attrBean.getFieldName());
					}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){
						String rule ;
						if(connectFlag){
							String dataColumn = attrBean.getFieldName();
							String dataFormat = attrBean.getAttrRule();//配置项的格式化字符串
							rule = DBFactory.getInstance(dbType).getDateFormat(dataColumn, dataFormat);
						}else{
							rule = customAttrSql(attrBean,funcId);
						}
						orderBySql.append(rule);
					}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标
						String rule = attrBean.getAttrRule();
						orderBySql.append(rule);
					}else{
						if(StringTools.isNotEmpty(dataSchema)){
							orderBySql.append(dataSchema+".");
						}
						orderBySql.append(attrBean.getAttrId());
					}
					orderBySql.append(") ");	
					orderBySql.append(attrOrder);	
				}
				orderBySql.append(",");
			}
		}
		
		// The remembered source fields of REPORT and PERSONAL measures are appended after the
		// measure columns, in HashSet iteration order, which is unspecified.
		if(null != selAttrList){
			Iterator iterator = personalAttrSet.iterator();
			while(iterator.hasNext()){
				selAttrList.add(iterator.next().toString());
			}
		}
		//外层过滤条件
		String whereSql = getWhereSql(sourceType,paramBean.getDataType(), filterArray, whereList,parDimArray);
		
		//数据维度权限条件
		String dimAuthoritySql = getDimAuthoritySql(allAttr, whereList,paramBean.getDataType());
		// The authority condition is joined after the filter condition, matching the order in
		// which their bind values reached whereList: filter values first, then authority codes.
		if(StringTools.isNotEmpty(dimAuthoritySql)){
			if(StringTools.isNotEmpty(whereSql)){
				whereSql = whereSql + " and " + dimAuthoritySql;
			}else{
				whereSql = dimAuthoritySql;
			}
		}
		
		
		String innerSql = "";
		
		// Chooses the FROM source: source 5 uses the connection table, source 7 the virtual-table
		// SQL, and any other source the schema-qualified dataId.
		if("5".equals(sourceType)){
			if(muTabNum==1){
				// replaceAll takes "\\$" as a regex for a literal dollar sign, so every $ in the
				// configured table name is replaced: a table pattern sales_$ with suffix 202301
				// becomes sales_202301. The suffix is used as a replacement string, so a $ or
				// backslash inside it is read as a group reference or escape.
				innerSql = paramBean.getConnectTable().replaceAll("\\$", tabSuffixList.get(0));
			}else if(muTabNum>1){
				innerSql = getInnerSql(attrList, selectSql, whereSql, orderBySql);//内层查询语句
				StringBuilder insb = new StringBuilder();
				
				// Each split table gets its own select of the needed raw fields followed by the
				// full filter condition, and the branches are joined with union all.
				for(String tabSuff : tabSuffixList){
					insb.append(innerSql).append(" from ");
					insb.append(paramBean.getConnectTable().replaceAll("\\$", tabSuff));//替换成真实表名
					if(StringTools.isNotEmpty(whereSql)){
						insb.append(" where ").append(whereSql);
					}
					insb.append(" union all ");
				}
				
				// 11 is the length of " union all ", so only the separator after the last branch
				// is cut.
				insb.setLength(insb.length()-11);//去除最后一个union all
				innerSql = "(" + insb + ") tt1 ";

			}else{
				innerSql = paramBean.getConnectTable();
			}
		}else if("7".equals(sourceType)){//虚表
			innerSql = paramBean.getTableSql();
		}else{
			innerSql = dbInfoBean.getDbSchema()+"."+paramBean.getDataId();
		}

		// Final assembly has three shapes. Spark/hive two-level: select outer columns from (select
		// dimension expressions and exposed raw columns from the source where ...) tz1. Otherwise
		// the dimension select text followed by the measure columns, or the dimension select alone
		// when there are no measure columns.
		if(inTabFlag){
			// substring drops outSelBuf's trailing comma; after the raw-column loop, setLength
			// removes the last comma of the inner column list.
			sql.append("select ").append(outSelBuf.substring(0, outSelBuf.length()-1)).append(" from ");
			sql.append("(");
			sql.append("select ");
			sql.append(selectSql);
			for(String attr:selAttrList){
				sql.append(attr);
				sql.append(",");
			}
			sql.setLength(sql.length()-1);
			sql.append(" from ");
		}else if(StringTools.isNotEmpty(outSelBuf.toString())){
			// selectSql already ends with a comma whenever it holds columns, so it joins straight
			// onto the measure columns.
			sql.append("select ").append(selectSql).append(outSelBuf.substring(0, outSelBuf.length()-1)).append(" from ");
		}else{
			// Only dimension columns exist here; selectSql must be non-empty, because substring
			// with an end index of -1 throws.
			sql.append("select ").append(selectSql.substring(0, selectSql.length()-1)).append(" from ");
		}
		
		sql.append(innerSql);
		
		// With two or more split tables the condition already sits inside each union branch, so it
		// is not repeated outside. For source 7 getJoinSql must be non-null since its length is
		// read; a non-empty join condition comes first and the filter is added after it with and.
		if(StringTools.isNotEmpty(whereSql) && muTabNum<2){
			if("7".equals(sourceType) && paramBean.getJoinSql().length() > 0){//虚表
				sql.append(" where ").append(paramBean.getJoinSql()).append(" and ").append(whereSql);
			}else{
				sql.append(" where ").append(whereSql);
			}
		}else if("7".equals(sourceType) && paramBean.getJoinSql().length() > 0){//虚表
			sql.append(" where ").append(paramBean.getJoinSql());
		}
		// The inner subquery closes after its where clause, so the group by and order by below
		// apply to the outer select.
		if(inTabFlag){
			sql.append(" ) tz1 ");
		}
		
		// group by is written only when at least one aggregate exists; dimension columns alone
		// produce a plain select.
		if(isGroupTag && groupBySql.length() > 0){
			sql.append(" group by ").append(groupBySql.substring(0, groupBySql.length() - 1));
		}
		
		if(orderBySql.length() > 0){
			sql.append(" order by ").append(orderBySql.substring(0, orderBySql.length() - 1));
		}
		return sql.toString();
	}
	
	/**
	 * Builds the condition used inside an indicator measure's case when, from that measure's own
	 * filter list. The branches mirror getWhereSql, but values are written into the text through
	 * quoteLiteral and toNumericLiteral rather than as placeholders. Filters with an empty value
	 * are skipped, and the result is empty text when all of them are skipped.
	 */
	private static String getIndicatorSQL(String sourceType, String dbType, List<DataAttrBean> filterArray, List<String> selAttrList){

		StringBuilder whereSql = new StringBuilder();
		for(DataAttrBean filterBean : filterArray){
			String attrType = filterBean.getAttrType();
			String attrId = filterBean.getAttrId();
			String defFilterType = filterBean.getDefFilterType();
			String filterType = filterBean.getFilterType();
			String filterValue = filterBean.getFilterValue();
			String filterAttrType = filterBean.getFilterAttrType();
			String filterValueType = filterBean.getFilterValueType();
			String expression = filterBean.getExpression();
			String dataSchema = filterBean.getDataSchema();
			// Every filter attribute is exposed by the inner spark/hive query, even when its value
			// is empty and it adds no condition.
			addSelAttrId(attrId, selAttrList);
			
			// Conditions from successive filters are joined with and.
			if(StringTools.isNotEmpty(filterValue)){
				if(whereSql.length()>0){
					whereSql.append(" and ");
				}
				if("1".equals(filterType) || "3".equals(filterType)){//单日期或自定义值
					if("3".equals(filterType) && "2".equals(attrType)){
						// When the configured date type differs from the value type, the value is
						// matched as a prefix: 2023-05 becomes like '2023-05%'.
						if(null!=filterAttrType && !filterAttrType.equals(filterValueType)){
							if(StringTools.isNotEmpty(dataSchema)){
								whereSql.append(dataSchema+".");
							}
							whereSql.append(attrId).append(" like ");
							whereSql.append(quoteLiteral(dbType, filterValue + "%"));
						}else{
							// On connections and virtual tables the date value becomes a half-open
							// range or an equality, spelled for oracle/postgresql, mysql/spark or
							// db2.
							if("5".equals(sourceType) || "7".equals(sourceType)){
								// Value type "4": -01 is appended to give the lower bound, and
								// DateUtil.convertDate derives the exclusive upper bound from that
								// date. For 2023-05 the lower bound is 2023-05-01; db2 adds
								// 00:00:00 to both bounds and oracle/postgresql wrap them in
								// to_date.
								if("4".equals(filterValueType)){
									String nextMonth = DateUtil.convertDate(filterValue + "-01", "yyyy-MM-dd", 2, 1);
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ");
										whereSql.append("to_date(" + quoteLiteral(dbType, filterValue + "-01") + ",'yyyy-mm-dd')");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ");
										whereSql.append("to_date(" + quoteLiteral(dbType, nextMonth) + ", 'yyyy-mm-dd')");
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= " + quoteLiteral(dbType, filterValue + "-01"));
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < " + quoteLiteral(dbType, nextMonth));
										
									}else if("db2".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= " + quoteLiteral(dbType, filterValue + "-01 00:00:00"));
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < " + quoteLiteral(dbType, nextMonth + " 00:00:00"));
										
									}
							
								}else if("6".equals(filterValueType)){
									// Value type "6": the value itself is the inclusive lower
									// bound and DateUtil.convertDate derives the exclusive upper
									// bound from it.
									String tomorrow = DateUtil.convertDate(filterValue, "yyyy-MM-dd", 6, 1);
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ");
										whereSql.append("to_date(" + quoteLiteral(dbType, filterValue) + ", 'yyyy-mm-dd')");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ");
										whereSql.append("to_date(" + quoteLiteral(dbType, tomorrow) + ", 'yyyy-mm-dd')");
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= " + quoteLiteral(dbType, filterValue));
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < " + quoteLiteral(dbType, tomorrow));
										
									}else if("db2".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= " + quoteLiteral(dbType, filterValue + " 00:00:00"));
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < " + quoteLiteral(dbType, tomorrow + " 00:00:00"));
										
									}
							
								}else if("7".equals(filterValueType)){
									// Value type "7": a single equality, parsed through to_date
									// with a time-of-day mask on oracle/postgresql.
									if(StringTools.isNotEmpty(dataSchema)){
										whereSql.append(dataSchema+".");
									}
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										whereSql.append(attrId).append(" = ");
										whereSql.append("to_date(" + quoteLiteral(dbType, filterValue) + ", 'yyyy-mm-dd hh24:mi:ss')");
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
										
										whereSql.append(attrId).append(" = " + quoteLiteral(dbType, filterValue));
										
									}
							
								}
								
							}else{
								// Outside connections and virtual tables the date is compared by
								// plain equality, without the schema prefix.
								whereSql.append(attrId).append(" = " + quoteLiteral(dbType, filterValue));
							}
						}
					}else if("3".equals(filterType) && "3".equals(attrType)){
						if(StringTools.isNotEmpty(dataSchema)){
							whereSql.append(dataSchema+".");
						}
						if("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)){
							filterValue = DateUtil.formatDateTime(filterValue, expression);
							whereSql.append(attrId).append(" = " + quoteLiteral(dbType, filterValue));
						}else{
							// The text null, in any letter case, becomes an is null test instead
							// of a comparison with the quoted word.
							if("null".equalsIgnoreCase(filterValue)){
								whereSql.append(attrId).append(" is null");
							}else{
					   			whereSql.append(attrId).append(" = " + quoteLiteral(dbType, filterValue));
								
							}
						}
					   		}
					       else if("3".equals(filterType) && "1".equals(attrType))
					       {
					    	 	// Spark compares a numeric custom value as one unquoted number,
					    	 	// and toNumericLiteral throws NumberFormatException when the value
					    	 	// is not numeric. Other databases treat the value as a
					    	 	// comma-separated list and build an IN test.
					    	 	if("spark".equalsIgnoreCase(dbType))//数值时自定义
					    	 	{
					    	 		if(StringTools.isNotEmpty(dataSchema)){
										whereSql.append(dataSchema+".");
									}
					    	 		whereSql.append(attrId).append(" = ").append(toNumericLiteral(filterValue));
					    	 	}
					    	 	else
					    	 	{
	    	 						if(StringTools.isNotEmpty(dataSchema)){
	    	 							whereSql.append(dataSchema+".");
	    	 						}
	    	 						// Empty pieces from doubled or trailing commas are skipped, so
	    	 						// 1,,2 on a numeric attribute gives in(1,2).
	    	 						String[] filterValArray = filterValue.split(",");
	    	 						whereSql.append(attrId).append(" in(");
	    	 						for(String valText : filterValArray){
	    	 							if(StringTools.isNotEmpty(valText)){
										if("1".equals(attrType)){
											whereSql.append(toNumericLiteral(valText));
										}else{
											whereSql.append(quoteLiteral(dbType, valText));
										}
										whereSql.append(",");
	    	 							}
	    	 						}
	    	 						// Removes the comma after the last value before the list is
	    	 						// closed.
	    	 						whereSql.setLength(whereSql.length()-1);
									whereSql.append(")");
	    	 			   		}
					    }else{//多选
						if(StringTools.isNotEmpty(dataSchema)){
							whereSql.append(dataSchema+".");
						}
						String[] filterValArray = filterValue.split(",");
						whereSql.append(attrId).append(" in(");
						for(String valText : filterValArray){
							if(StringTools.isNotEmpty(valText)){
								if("1".equals(attrType)){
									whereSql.append(toNumericLiteral(valText));
								}else{
									whereSql.append(quoteLiteral(dbType, valText));
								}
								whereSql.append(",");
							}
						}
						whereSql.setLength(whereSql.length()-1);
						whereSql.append(")");
					}
				}else if("2".equals(filterType)){//多个
					// The value holds comma-separated comparisons, each starting with its
					// operator, joined with and. On a connection, >=10,<20 on numeric column qty
					// gives qty>=10 and qty<20.
					String[] filterValArray = filterValue.split(",");
					boolean isAdd = false;
					for(String filterVal : filterValArray){
						
						if(StringTools.isNotEmpty(filterVal)){
							if(isAdd){
								whereSql.append(" and ");
							}
							if(StringTools.isNotEmpty(dataSchema)){
								whereSql.append(dataSchema+".");
							}
							String valText = "";
							
							whereSql.append(attrId);
							// The two-character operators <= and >= are checked first; any other
							// piece is taken to start with a one-character operator, and the rest
							// after that character is the value.
							if(filterVal.startsWith("<=") || filterVal.startsWith(">=")){
								valText = filterVal.substring(2);
								whereSql.append(filterVal.substring(0, 2)).append("?");
							}else{
								valText = filterVal.substring(1);
								whereSql.append(filterVal.substring(0, 1)).append("?");
							}
							
							// The placeholder just appended is removed at once, because this
							// builder writes the literal value directly after the operator.
							whereSql.setLength(whereSql.length()-1);
							
							// Connection and virtual-table date values of types "4" and "6" are
							// widened by formatByMonth and fomatByDate, which use the operator in
							// the piece to choose the start or end of the month or day.
							if("5".equals(sourceType) || "7".equals(sourceType)){
								if("2".equals(attrType)){
									if("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)){
										if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
											if("4".equals(filterValueType)){
												valText = formatByMonth(filterVal, valText);
											}else if("6".equals(filterValueType)){
												valText = fomatByDate(filterVal, valText);
											}
											whereSql.append("to_date(" + quoteLiteral(dbType, valText) + ", 'yyyy-mm-dd hh24:mi:ss')");
										}else if("mysql".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
											if("4".equals(filterValueType)){
												valText = formatByMonth(filterVal, valText);
											}else if("6".equals(filterValueType)){
												valText = fomatByDate(filterVal, valText);
											}
											whereSql.append(quoteLiteral(dbType, valText));
										}else{
											whereSql.append(quoteLiteral(dbType, valText));
										}
									}else{
										whereSql.append(quoteLiteral(dbType, valText));
									}
								}else if("3".equals(attrType)){
									if("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)){
										valText = DateUtil.formatDateTime(valText, expression);//根据format格式化日期
									}
									whereSql.append(quoteLiteral(dbType, valText));
								}else{
									if("1".equals(attrType)){
										whereSql.append(toNumericLiteral(valText));
									}else{
										whereSql.append(quoteLiteral(dbType, valText));
									}
								}
							}else{
								// Elsewhere a partial date is padded from a fixed template.
								// <2023-05 has the value 2023-05 of length 7, and the template
								// 2012-01-01 00:00:00 from position 7 adds -01 00:00:00, giving
								// 2023-05-01 00:00:00; <= uses the month-end template and yields
								// 2023-05-31 23:59:59. The value must not be longer than the
								// 19-character template, or substring throws.
								if("2".equals(attrType) && null!=filterAttrType && !filterAttrType.equals(filterValueType)){
									if(filterVal.indexOf('<')>-1){
										String dataFmt = "2012-01-01 00:00:00";
										if(filterVal.indexOf('=') > -1){
											dataFmt = "2012-01-31 23:59:59";
										}
										whereSql.append(quoteLiteral(dbType, valText + dataFmt.substring(valText.length())));
									}else if(filterVal.indexOf('>')>-1){
										String dataFmt = "2012-01-31 23:59:59";
										if(filterVal.indexOf('=') > -1){
											dataFmt = "2012-01-01 00:00:00";
										}
										whereSql.append(quoteLiteral(dbType, valText + dataFmt.substring(valText.length())));
									}
								}else{
									whereSql.append(quoteLiteral(dbType, valText));
								}
							}
							isAdd = true;
						}
					}
				}else if("4".equals(filterType) || "6".equals(filterType)){
					if(StringTools.isNotEmpty(dataSchema)){
						whereSql.append(dataSchema+".");
					}
					// Filter types "4" and "6" compare exactly when they equal the default filter
					// type and as a prefix with like otherwise.
					if(filterType.equals(defFilterType)){
			   			whereSql.append(attrId).append(" = " + quoteLiteral(dbType, filterValue));
					}else{
						whereSql.append(attrId).append(" like " + quoteLiteral(dbType, filterValue + "%"));
					}
				}else if("9".equals(filterType)){
					if(StringTools.isNotEmpty(dataSchema)){
						whereSql.append(dataSchema+".");
					}
					// Type "9" passes the value to like unchanged, so any wildcard must already be
					// part of it.
					whereSql.append(attrId).append(" like " + quoteLiteral(dbType, filterValue));
				}else if("A".equals(filterType)|| "B".equals(filterType)|| "C".equals(filterType)){
					// Types A, B and C test a companion column named attrId_tmp, removing one
					// trailing A, B or C from each value: 12A,13 gives attrId_tmp in('12','13').
					String[] filterValArray = filterValue.split(",");
					whereSql.append(attrId).append("_tmp in(");
					for(String valText : filterValArray){
						if(StringTools.isNotEmpty(valText)){
							whereSql.append(quoteLiteral(dbType, valText.replaceAll("[ABC]{1}$", "")));
							whereSql.append(",");
						}
					}
					whereSql.setLength(whereSql.length()-1);
					whereSql.append(")");
				}
				
			}
		}
		return whereSql.toString();
	}
	
	/**
	 * Wraps a value in single quotes for direct embedding. For mysql, spark and hive, backslashes
	 * are doubled first and quotes are then backslash-escaped; this order keeps the newly added
	 * escape backslashes from being doubled. Other databases double the quote, so it's becomes
	 * 'it\'s' or 'it''s'. String.valueOf turns a null value into the text null.
	 */
	private static String quoteLiteral(String dbType, String value){
		String text = String.valueOf(value);
		if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "hive".equalsIgnoreCase(dbType)){
			text = text.replace("\\", "\\\\").replace("'", "\\'");
		}else{
			text = text.replace("'", "''");
		}
		return "'" + text + "'";
	}
	
	/**
	 * Trims and parses the value as BigDecimal and prints it without exponent, so " 42 " gives 42
	 * and 1E+3 gives 1000. Non-numeric text throws NumberFormatException, so only a parsed number
	 * is written into the SQL.
	 */
	private static String toNumericLiteral(String value){
		return new BigDecimal(value.trim()).toPlainString();
	}
	
	/**
	 * A null list means no inner query is being built, and an empty id is ignored; otherwise the
	 * id is added once, keeping first-insertion order through a linear contains check.
	 */
	private static void addSelAttrId(String attrId, List<String> selAttrList){
		if(null != selAttrList && StringTools.isNotEmpty(attrId)){
			if(!selAttrList.contains(attrId)){
				selAttrList.add(attrId);
			}
		}
	}
	
	/**
	 * 
	 * getWhereSql:(外层sql语句). <br/> 
	 * 
	 * @param sourceType - 数据源类型(5：连接对象;7:虚表)
	 * @param dbType - 数据连接类型
	 * @param filterArray - 条件列表
	 * @param whereList - 参数集合
	 * @return where条件语句
	 */
	public static String getWhereSql(String sourceType, String dbType, List<DataAttrBean> filterArray, List<WhereTextBean> whereList, 
			List<DataAttrBean> parDimArray){
		// filterArray must be non-null. Each filter with a non-empty value adds one condition,
		// joined by and, and appends one WhereTextBean per placeholder in the order written;
		// whereType is the attribute type except for filter types 4, 6 and 9, which use "3". Spark
		// writes some values inline without a bean: numeric custom values, multi-select lists,
		// numeric comparison pieces and numeric parent values. Conditions for the parent
		// dimensions of a drill-down follow the filters, and the returned text has no leading
		// where.
		StringBuilder whereSql = new StringBuilder();
		for(DataAttrBean filterBean : filterArray){
			String attrType = filterBean.getAttrType();
			String attrId = filterBean.getAttrId();
			String defFilterType = filterBean.getDefFilterType();
			String filterType = filterBean.getFilterType();
			String filterValue = filterBean.getFilterValue();
			String filterAttrType = filterBean.getFilterAttrType();
			String filterValueType = filterBean.getFilterValueType();
			String expression = filterBean.getExpression();
			String dataSchema = filterBean.getDataSchema();
			
			if(StringTools.isNotEmpty(filterValue)){
				if(whereSql.length()>0){
					whereSql.append(" and ");
				}
				if("1".equals(filterType) || "3".equals(filterType)){//单日期或自定义值
					if("3".equals(filterType) && "2".equals(attrType)){//日期类型的自定义值
						// Mismatched configured and value types give a prefix match, with the
						// wildcard added to the bound value rather than to the SQL text.
						if(null!=filterAttrType && !filterAttrType.equals(filterValueType)){
							if(StringTools.isNotEmpty(dataSchema)){
								whereSql.append(dataSchema+".");
							}
							whereSql.append(attrId).append(" like ? ");
							WhereTextBean textBean = new WhereTextBean();
							textBean.setWhereText(filterValue +"%");
							textBean.setWhereType(attrType);
							whereList.add(textBean);
						}else{
							// Range branches create both beans up front and add them after the
							// per-database text, lower bound first, matching the two placeholders
							// in order.
							if("5".equals(sourceType) || "7".equals(sourceType)){
								WhereTextBean textBean1 = new WhereTextBean();
								WhereTextBean textBean2 = new WhereTextBean();
								
								// 2023-05 binds 2023-05-01 and the bound DateUtil.convertDate
								// derives from it; on db2 both values carry 00:00:00.
								if("4".equals(filterValueType)){
									String nextMonth = DateUtil.convertDate(filterValue + "-01", "yyyy-MM-dd", 2, 1);
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ");
										whereSql.append("to_date(?,'yyyy-mm-dd')");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ");
										whereSql.append("to_date(?, 'yyyy-mm-dd')");
										textBean1.setWhereText(filterValue + "-01");
										textBean2.setWhereText(nextMonth);
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ? ");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ? ");
										textBean1.setWhereText(filterValue + "-01");
										textBean2.setWhereText(nextMonth);
										
									}else if("db2".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ? ");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ? ");
										textBean1.setWhereText(filterValue + "-01 00:00:00");
										textBean2.setWhereText(nextMonth + " 00:00:00");
										
									}
									
									textBean1.setWhereType(attrType);
									whereList.add(textBean1);
									textBean2.setWhereType(attrType);
									whereList.add(textBean2);
								}else if("6".equals(filterValueType)){
									// Same half-open range as above, starting at the day value
									// itself.
									String tomorrow = DateUtil.convertDate(filterValue, "yyyy-MM-dd", 6, 1);
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ");
										whereSql.append("to_date(?, 'yyyy-mm-dd')");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ");
										whereSql.append("to_date(?, 'yyyy-mm-dd')");
										textBean1.setWhereText(filterValue);
										textBean2.setWhereText(tomorrow);
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ? ");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ? ");
										textBean1.setWhereText(filterValue);
										textBean2.setWhereText(tomorrow);
										
									}else if("db2".equalsIgnoreCase(dbType)){
										
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" >= ? ");
										whereSql.append(" and ");
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" < ? ");
										textBean1.setWhereText(filterValue + " 00:00:00");
										textBean2.setWhereText(tomorrow + " 00:00:00");
										
									}
							
									textBean1.setWhereType(attrType);
									whereList.add(textBean1);
									textBean2.setWhereType(attrType);
									whereList.add(textBean2);
								}else if("7".equals(filterValueType)){
									// One placeholder bound to the raw value; oracle/postgresql
									// parse it with a time-of-day mask.
									WhereTextBean textBean = new WhereTextBean();
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" = ");
										whereSql.append("to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
										if(StringTools.isNotEmpty(dataSchema)){
											whereSql.append(dataSchema+".");
										}
										whereSql.append(attrId).append(" = ? ");
									}
									textBean.setWhereText(filterValue);
									textBean.setWhereType(attrType);
									whereList.add(textBean);
								}
								
							}else{
								// Other sources bind the raw value to an equality on the bare
								// attribute id.
								whereSql.append(attrId).append(" = ? ");
								WhereTextBean textBean = new WhereTextBean();
								textBean.setWhereText(filterValue);
								textBean.setWhereType(attrType);
								whereList.add(textBean);
							}
						}
					}else if("3".equals(filterType) && "3".equals(attrType)){
						if(StringTools.isNotEmpty(dataSchema)){
							whereSql.append(dataSchema+".");
						}
						if("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)){
							
							WhereTextBean textBean = new WhereTextBean();
							whereSql.append(attrId).append(" = ? ");
							filterValue = DateUtil.formatDateTime(filterValue, expression);
							textBean.setWhereText(filterValue);
							textBean.setWhereType(attrType);
							whereList.add(textBean);
						}else{
							// null in any letter case tests is null and binds nothing; any other
							// value is bound to an equality.
							if("null".equalsIgnoreCase(filterValue)){
								whereSql.append(attrId).append(" is null");
							}else{
								whereSql.append(attrId).append(" = ? ");
								WhereTextBean textBean = new WhereTextBean();
								textBean.setWhereText(filterValue);
								textBean.setWhereType(attrType);
								whereList.add(textBean);
							}
						}
					}else if("3".equals(filterType) && "1".equals(attrType))//自定义值
					{
			    	   	// Spark writes a single numeric value inline, and toNumericLiteral throws
			    	   	// on text that is not a number. Other databases bind each non-empty
			    	   	// comma-separated piece to its own placeholder inside an IN list.
			    	   	if("spark".equalsIgnoreCase(dbType))//数值时自定义
			    	   	{
			    	   		if(StringTools.isNotEmpty(dataSchema))
			    	   		{
								whereSql.append(dataSchema+".");
							}
			    	   		whereSql.append(attrId).append(" = ").append(toNumericLiteral(filterValue));
			    	    }
			    	   	else
			    	   	{
 						   if(StringTools.isNotEmpty(dataSchema)){
 							whereSql.append(dataSchema+".");
 						   }
 						   String[] filterValArray = filterValue.split(",");
 						   whereSql.append(attrId).append(" in(");
 						  for(String valText : filterValArray)
 						  {
 							if(StringTools.isNotEmpty(valText))
 							{
 								WhereTextBean textBean = new WhereTextBean();
 								textBean.setWhereText(valText);
 								textBean.setWhereType(attrType);
 								whereList.add(textBean);
 								whereSql.append("?");
 								whereSql.append(",");
 							}
 						  }
						whereSql.setLength(whereSql.length()-1);
						whereSql.append(")");
			    	 }
			    }else{//多值选择
							if(StringTools.isNotEmpty(dataSchema)){
								whereSql.append(dataSchema+".");
							}
							// Multi-select: spark writes every value inline, unquoted numbers for
							// attribute type "1" and quoteLiteral text otherwise; other databases
							// bind each value, so a,,b gives in(?,?) with beans a and b.
							String[] filterValArray = filterValue.split(",");
							whereSql.append(attrId).append(" in(");
							for(String valText : filterValArray){
								if(StringTools.isNotEmpty(valText)){
									if("spark".equalsIgnoreCase(dbType)) {
										if("1".equals(attrType)){
											whereSql.append(toNumericLiteral(valText));
										}else{
											whereSql.append(quoteLiteral(dbType, valText));
										}
									}else{
										WhereTextBean textBean = new WhereTextBean();
										textBean.setWhereText(valText);
										textBean.setWhereType(attrType);
										whereList.add(textBean);
										whereSql.append("?");
									}
									whereSql.append(",");
								}
							}
							whereSql.setLength(whereSql.length()-1);
							whereSql.append(")");
					}
				}else if("2".equals(filterType)){//多个
					// Operator comparisons joined with and, each normally followed by one
					// placeholder whose bean is added at the end of the piece.
					String[] filterValArray = filterValue.split(",");
					boolean isAdd = false;
					for(String filterVal : filterValArray){
						if(StringTools.isNotEmpty(filterVal)){
							if(isAdd){
								whereSql.append(" and ");
							}
							if(StringTools.isNotEmpty(dataSchema)){
								whereSql.append(dataSchema+".");
							}
							String valText = "";
							whereSql.append(attrId);
							// <= and >= take two characters and other pieces one, so =5 binds 5
							// and <5 binds 5.
							if(filterVal.startsWith("<=") || filterVal.startsWith(">=")){
								valText = filterVal.substring(2);
								whereSql.append(filterVal.substring(0, 2)).append("?");
							}else{
								valText = filterVal.substring(1);
								whereSql.append(filterVal.substring(0, 1)).append("?");
							}
							
							// A bean is prepared for each piece, but on connections spark numeric
							// pieces are written inline and their bean is not added.
							WhereTextBean textBean = new WhereTextBean();
							if("5".equals(sourceType) || "7".equals(sourceType)){
								if("2".equals(attrType)){
									//filterValueType说明页面日期类型，如果这几种字符串需按时间格式处理
									if("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)){
										if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
											// On oracle/postgresql the bare ? is replaced by
											// to_date(?, ...), leaving one placeholder; month and
											// day values are widened to a full timestamp first.
											whereSql.setLength(whereSql.length()-1);
											whereSql.append("to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
											if("4".equals(filterValueType)){
												valText = formatByMonth(filterVal, valText);
											}else if("6".equals(filterValueType)){
												valText = fomatByDate(filterVal, valText);
											}
										}else if("mysql".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
											if("4".equals(filterValueType)){
												valText = formatByMonth(filterVal, valText);
											}else if("6".equals(filterValueType)){
												valText = fomatByDate(filterVal, valText);
											}
										}
									}
									textBean.setWhereText(valText);
								}else if("3".equals(attrType)){
									if("4".equals(filterValueType) || "6".equals(filterValueType) || "7".equals(filterValueType)){
										valText = DateUtil.formatDateTime(valText, expression);//根据format格式化日期
										textBean.setWhereText(valText);
									}else{
										textBean.setWhereText(valText);
									}
								}else if("1".equals(attrType)&&"spark".equalsIgnoreCase(dbType)){//数值类型，字符拼接
									// Removes the ? and writes the number itself, so this piece
									// binds nothing.
									whereSql.setLength(whereSql.length()-1);
									whereSql.append(toNumericLiteral(valText));
								}else{
									textBean.setWhereText(valText);
								}
							}else{
								// Partial dates are padded from the fixed start-of-month or
								// end-of-month template, as in getIndicatorSQL: >=2023-05 binds
								// 2023-05-01 00:00:00.
								if("2".equals(attrType) && null!=filterAttrType && !filterAttrType.equals(filterValueType)){//filterAttrType：config中日期的类型值
									if(filterVal.indexOf('<')>-1){
										String dataFmt = "2012-01-01 00:00:00";
										if(filterVal.indexOf('=') > -1){
											dataFmt = "2012-01-31 23:59:59";
										}
										textBean.setWhereText(valText + dataFmt.substring(valText.length()));
									}else if(filterVal.indexOf('>')>-1){
										String dataFmt = "2012-01-31 23:59:59";
										if(filterVal.indexOf('=') > -1){
											dataFmt = "2012-01-01 00:00:00";
										}
										textBean.setWhereText(valText + dataFmt.substring(valText.length()));
									}
								}else{
									textBean.setWhereText(valText);
								}
							}
							// Each bean is added only after its text is set; on connections, spark
							// numeric pieces skip the add.
							if("5".equals(sourceType) || "7".equals(sourceType)){
								if("1".equals(attrType)&&"spark".equalsIgnoreCase(dbType)){//数值已直接拼接，无需参数
									isAdd = true;
								}else{
									textBean.setWhereType(attrType);
									whereList.add(textBean);
									isAdd = true;
								}
							}else{
								textBean.setWhereType(attrType);
								whereList.add(textBean);
								isAdd = true;
							}
						}
					}
				}else if("4".equals(filterType) || "6".equals(filterType)){
					if(StringTools.isNotEmpty(dataSchema)){
						whereSql.append(dataSchema+".");
					}
					// The bean is added before its text is set; the list holds the same object, so
					// the text set below is what gets bound, and its position matches the single
					// placeholder.
					WhereTextBean textBean = new WhereTextBean();
					textBean.setWhereType("3");
					whereList.add(textBean);
					if(filterType.equals(defFilterType)){//默认过滤类型时精确匹配
			   			whereSql.append(attrId).append(" = ?");
			   			textBean.setWhereText(filterValue);
					}else{
						whereSql.append(attrId).append(" like ?");
			   			textBean.setWhereText(filterValue + "%");
					}
				}else if("9".equals(filterType)){
					// Wildcards must already be in the bound value.
					if(StringTools.isNotEmpty(dataSchema)){
						whereSql.append(dataSchema+".");
					}
					whereSql.append(attrId).append(" like ?");
					WhereTextBean textBean = new WhereTextBean();
					textBean.setWhereText(filterValue);
					textBean.setWhereType("3");
					whereList.add(textBean);
				}else if("A".equals(filterType)|| "B".equals(filterType)|| "C".equals(filterType)){
					// Each non-empty value loses one trailing A, B or C and is bound inside
					// attrId_tmp's IN list.
					String[] filterValArray = filterValue.split(",");
					whereSql.append(attrId).append("_tmp in(");
					for(String valText : filterValArray){
						if(StringTools.isNotEmpty(valText)){
							WhereTextBean textBean = new WhereTextBean();
							textBean.setWhereText(valText.replaceAll("[ABC]{1}$", ""));
							textBean.setWhereType(attrType);
							whereList.add(textBean);
							whereSql.append("?");
							whereSql.append(",");
						}
					}
					whereSql.setLength(whereSql.length()-1);
					whereSql.append(")");
				}
				
			}
		}
		// Drill-down: each parent dimension with a chosen value adds a condition. FORMAT parents
		// compare the formatted expression, the database date-format function on source 5 and the
		// customAttrSql substring on any other source. Branches that add their own beans end in
		// continue, so the shared bean at the bottom is not added a second time.
		if(null != parDimArray){
			for(DataAttrBean parDimInfo : parDimArray){
				String parAttrId = parDimInfo.getAttrId();
				String parAttrType = parDimInfo.getAttrType();
				String parAttrValue = parDimInfo.getAttrValue();
				String parExpression = parDimInfo.getExpression();
				String parFilterValueType = parDimInfo.getFilterValueType();
				String parDataSchema = parDimInfo.getDataSchema();
				if(StringTools.isNotEmpty(parAttrValue)){
					if(whereSql.length()>0){
						whereSql.append(" and ");
					}
					if(Constant.DATA_ATTR_CLASS_FORMAT.equals(parDimInfo.getAttrClass())){
						String rule ;
						if("5".equals(sourceType)){
							String dataColumn = parDimInfo.getAttrId();
							String dataFormat = parDimInfo.getAttrRule();//配置项的格式化字符串
							rule = DBFactory.getInstance(dbType).getDateFormat(dataColumn, dataFormat);
						}else{
							rule = customAttrSql(parDimInfo,"where");
						}
						whereSql.append(rule);
					}else{
						if(StringTools.isNotEmpty(parDataSchema)){
							whereSql.append(parDataSchema+".");
						}
						whereSql.append(parAttrId);
					}
					// Non-numeric parents on connections and virtual tables: attribute type 3
					// compares by equality or is null, and type 2 with value types 4, 6 or 7 uses
					// the same ranges and equality as the filters. Other sources compare with like
					// and bind the raw value, so no wildcard is added.
					if(!"1".equals(parAttrType)){
						if("5".equals(sourceType) || "7".equals(sourceType)){
							if("3".equals(parAttrType)){
								//filterValueType说明页面日期类型，如果这几种字符串需按时间格式处理
								if("4".equals(parFilterValueType) || "6".equals(parFilterValueType) || "7".equals(parFilterValueType)){
									WhereTextBean textBean = new WhereTextBean();
									whereSql.append(" = ? ");
									parAttrValue = DateUtil.formatDateTime(parAttrValue, parExpression);//根据format格式化日期
									textBean.setWhereText(parAttrValue);
									textBean.setWhereType(parAttrType);
									whereList.add(textBean);
									continue;
								}else{
									if("null".equalsIgnoreCase(parAttrValue)){
										whereSql.append(" is null");
									}else{
										WhereTextBean textBean = new WhereTextBean();
							   			whereSql.append(" = ? ");
							   			textBean.setWhereText(parAttrValue);
							   			textBean.setWhereType(parAttrType);
							   			whereList.add(textBean);
									}
									continue;
								}
							}else if("2".equals(parAttrType)){
								// Month and day ranges add two beans, lower bound first, and
								// repeat the bare attribute id for the upper bound.
								WhereTextBean textBean1 = new WhereTextBean();
								WhereTextBean textBean2 = new WhereTextBean();
								if("4".equals(parFilterValueType)){
									String nextMonth = DateUtil.convertDate(parAttrValue + "-01", "yyyy-MM-dd", 2, 1);
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										whereSql.append(" >= ");
										whereSql.append("to_date(?,'yyyy-mm-dd')");
										whereSql.append(" and ");
										whereSql.append(parAttrId).append(" < ");
										whereSql.append("to_date(?, 'yyyy-mm-dd')");
										textBean1.setWhereText(parAttrValue + "-01");
										textBean2.setWhereText(nextMonth);
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
										
										whereSql.append(" >= ? ");
										whereSql.append(" and ");
										whereSql.append(parAttrId).append(" < ? ");
										textBean1.setWhereText(parAttrValue + "-01");
										textBean2.setWhereText(nextMonth);
										
									}else if("db2".equalsIgnoreCase(dbType)){
										
										whereSql.append(" >= ? ");
										whereSql.append(" and ");
										whereSql.append(parAttrId).append(" < ? ");
										textBean1.setWhereText(parAttrValue + "-01 00:00:00");
										textBean2.setWhereText(nextMonth + " 00:00:00");
										
									}
							
									textBean1.setWhereType(parAttrType);
									whereList.add(textBean1);
									textBean2.setWhereType(parAttrType);
									whereList.add(textBean2);
									continue;
								}else if("6".equals(parFilterValueType)){
									String tomorrow = DateUtil.convertDate(parAttrValue, "yyyy-MM-dd", 6, 1);
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										
										whereSql.append(" >= ");
										whereSql.append("to_date(?, 'yyyy-mm-dd')");
										whereSql.append(" and ");
										whereSql.append(parAttrId).append(" < ");
										whereSql.append("to_date(?, 'yyyy-mm-dd')");
										textBean1.setWhereText(parAttrValue);
										textBean2.setWhereText(tomorrow);
										
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
										
										whereSql.append(" >= ? ");
										whereSql.append(" and ");
										whereSql.append(parAttrId).append(" < ? ");
										textBean1.setWhereText(parAttrValue);
										textBean2.setWhereText(tomorrow);
										
									}else if("db2".equalsIgnoreCase(dbType)){
										
										whereSql.append(" >= ? ");
										whereSql.append(" and ");
										whereSql.append(parAttrId).append(" < ? ");
										textBean1.setWhereText(parAttrValue + " 00:00:00");
										textBean2.setWhereText(tomorrow + " 00:00:00");
										
									}
							
									textBean1.setWhereType(parAttrType);
									whereList.add(textBean1);
									textBean2.setWhereType(parAttrType);
									whereList.add(textBean2);
									continue;
								}else if("7".equals(parFilterValueType)){
									WhereTextBean textBean = new WhereTextBean();
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										whereSql.append(" = ");
										whereSql.append("to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
									}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
										whereSql.append(" = ? ");
									}
									textBean.setWhereText(parAttrValue);
									textBean.setWhereType(parAttrType);
									whereList.add(textBean);
									continue;
								}
								
							}
							
						}else{
							whereSql.append(" like ? ");
						}
					}else{
						// Numeric parents: spark on connections writes the number inline and skips
						// the bean; every other case binds the value to = ?.
						if("5".equals(sourceType) || "7".equals(sourceType)){
							if("spark".equalsIgnoreCase(dbType)){
								whereSql.append(" = " + toNumericLiteral(parAttrValue));
								continue;
							}
							whereSql.append(" = ? ");
						}else{
							whereSql.append(" = ? ");
						}
					}
					
					// Shared bean for the branches that appended a single ? without adding their
					// own.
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
	 * Turns a year-month into a boundary timestamp for the given comparison. The band codes "1"
	 * and "2" become > and >=; callers pass other operators as text, such as < or <= or a whole
	 * comparison piece. <2023-05 and >=2023-05 give 2023-05-01 00:00:00, while <= and > give the
	 * date DateUtil.lastDayOfByMonth returns for that month plus 23:59:59. Text without < or >
	 * returns the value unchanged.
	 */
	private static String formatByMonth(String filterVal,String valText){
		if("1".equals(filterVal)){
			filterVal = ">";
		}else if("2".equals(filterVal)){
			filterVal = ">=";
		}else if("1".equals(filterVal)){
			filterVal = "<";
		}else if("2".equals(filterVal)){
			filterVal = "filterVal";
		}
		if(filterVal.indexOf('<')>-1){
			valText = valText + "-01 00:00:00";
			if(filterVal.indexOf('=') > -1){
				valText = DateUtil.lastDayOfByMonth(valText);
				valText = valText + " 23:59:59";
			}
		}else if(filterVal.indexOf('>')>-1){
			if(filterVal.indexOf('=') > -1){
				valText = valText + "-01 00:00:00";
			}else{
				valText = DateUtil.lastDayOfByMonth(valText + "-01 00:00:00");
				valText = valText + " 23:59:59";
			}
		}
		return valText;
	}
	
	/**
	 * Day counterpart: < and >= start the day at 00:00:00, <= and > end it at 23:59:59.
	 * >2023-05-10 gives 2023-05-10 23:59:59, so the strict comparison excludes the whole day.
	 */
	private static String fomatByDate(String filterVal,String valText){
		if("1".equals(filterVal)){
			filterVal = ">";
		}else if("2".equals(filterVal)){
			filterVal = ">=";
		}else if("1".equals(filterVal)){
			filterVal = "<";
		}else if("2".equals(filterVal)){
			filterVal = "filterVal";
		}
		if(filterVal.indexOf('<')>-1){
			if(filterVal.indexOf('=') > -1){
				valText = valText + " 23:59:59";
			}else{
				valText = valText + " 00:00:00";
			}
		}else if(filterVal.indexOf('>')>-1){
			if(filterVal.indexOf('=') > -1){
				valText = valText + " 00:00:00";
			}else{
				valText = valText + " 23:59:59";
			}
		}
		return valText;
	}
	
	/**
	 * Pads a partial date or timestamp to a full one by copying the rest of a fixed template. An
	 * expression containing - selects the dashed template, any other the compact 14-digit one.
	 * With <= and value 202305 the compact end template adds 31235959, giving 20230531235959.
	 * expression must be non-null, and the value must not be longer than the template.
	 */
	private static String fomatChar(String filterVal,String expression,String valText){
		if(expression.indexOf('-') > -1){
			if(filterVal.indexOf('<')>-1){
				String dataFmt = "2012-01-01 00:00:00";
				if(filterVal.indexOf('=') > -1){
					dataFmt = "2012-01-31 23:59:59";
				}
				valText = valText + dataFmt.substring(valText.length());
			}else if(filterVal.indexOf('>')>-1){
				String dataFmt = "2012-01-31 23:59:59";
				if(filterVal.indexOf('=') > -1){
					dataFmt = "2012-01-01 00:00:00";
				}
				valText = valText + dataFmt.substring(valText.length());
			}
		}else{
			if(filterVal.indexOf('<')>-1){
				String dataFmt = "20120101000000";
				if(filterVal.indexOf('=') > -1){
					dataFmt = "20120131235959";
				}
				valText = valText + dataFmt.substring(valText.length());
			}else if(filterVal.indexOf('>')>-1){
				String dataFmt = "20120131235959";
				if(filterVal.indexOf('=') > -1){
					dataFmt = "20120101000000";
				}
				valText = valText + dataFmt.substring(valText.length());
			}
		}
		return valText;
	}
	/**
	 * Selects code and label columns from the table dim_ followed by companyId in the given
	 * schema; companyId is concatenated into the table name, and the text ends with a space so a
	 * clause can follow.
	 */
	public static String getDimSql(DBInfoBean dbInfoBean,String companyId){
		StringBuffer dimSql = new StringBuffer("select code_value,label_value from ");
		dimSql.append(dbInfoBean.getDbSchema()).append(".dim_").append(companyId).append(" ");
		return dimSql.toString();
	}
	
	/**
	 * getPreDataSrcViewSql:(获取数据预览 sql). <br/> 
	 * 
	 * 
	 * @param attrList - 属性集合
	 * @param dbInfoBean - 数据库信息
	 * @param dataId - sql数据源标识
	 * @param dataType - 数据源类型 
	 * @param dataTable - 表名
	 * @return sql
	 */
	public static String getPreDataSrcViewSql(List<DataAttrBean> attrList, DBInfoBean dbInfoBean, String dataId, String dataType, String dataTable, 
			String dbType, String tableSql, String joinSql){
		// Builds a preview select over a data source: one output column per attribute, the FROM
		// source chosen by dataType, and a where clause holding the join condition or 1=1 followed
		// by authority conditions. Values are written inline, and no placeholder is produced.
		StringBuilder sbf = new StringBuilder();
		
		String whereSql = ""; //查询条件
		
		// 1=1 keeps the where clause valid when no authority condition follows, and lets each one
		// be appended starting with and.
		if("7".equals(dataType) && StringTools.isNotEmpty(joinSql)){//虚表
			whereSql = " where " + joinSql;
		}else{
			whereSql = " where 1=1 ";
		}
		
		sbf.append("select ");
		for(int i=0;i<attrList.size();i++){
			DataAttrBean attrBean = attrList.get(i);
			String attrId = null;
			String attrClass = attrBean.getAttrClass();
			if(StringTools.isNotEmpty(dataType)){
				// For connections and virtual tables, common and custom dimensions read the
				// physical field name; on a virtual table it is qualified by the attribute's
				// dataId and aliased to the attribute id, as in t1.cust_no custId.
				if("5".equals(dataType) || "7".equals(dataType)){//连接 或 虚表
					if(Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) || Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){//普通维度和自定义维度
						attrId = attrBean.getFieldName();
						if("7".equals(dataType)){
							attrId = attrBean.getDataId() + "." + attrId + " " + attrBean.getAttrId();
						}
					}else{
						attrId = attrBean.getAttrId();
					}
				}
			}else{
				attrId = attrBean.getAttrId();
			}
			String attrRule = attrBean.getAttrRule();
			int columnScale = attrBean.getColumnScale();
			String attrType = attrBean.getAttrType();
			if(Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass)){//普通维度
				// Date dimensions of a connection are wrapped in the database's date formatting
				// for the attribute's expression and aliased back to the column name.
				if("2".equals(attrType) && "5".equals(dataType)){//连接对象的日期字段格式化
					String expression = attrBean.getExpression();
					String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression, attrId);
					sbf.append(formatFunSql);
					sbf.append(" as ");
					sbf.append(attrId);
				}else{
					sbf.append(attrId);
				}
				sbf.append(",");
			}else if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrClass)){ 
				// REPORT attributes are rounded to columnScale; when the rule has a slash, the
				// divisor is guarded. a/(b+c) with scale 2 gives ROUND( CASE WHEN b+c =0 THEN 0
				// ELSE a/(b+c) END ,2): the outer parentheses of the divisor are dropped, and only
				// the text between the first and second slash is tested.
				sbf.append("ROUND(");
				String[] division = attrRule.split("/");	//除法分隔
				if(division.length>1){
					String numerator = division[0];		//除法分子
					String denominator = division[1];	//除法分母	
					if(denominator.startsWith("(") && denominator.endsWith(")")){
						denominator = denominator.substring(1,denominator.length()-1);
					}
					sbf.append(" CASE WHEN ");
					sbf.append(denominator);
					sbf.append(" =0 THEN 0 ELSE ");
					sbf.append(attrRule);
					sbf.append(" END ");
				}else{
					sbf.append(attrRule);
				}
				sbf.append(",");
				sbf.append(columnScale);
				sbf.append(")");
				sbf.append(" as ");
				sbf.append(attrId);
				sbf.append(",");
			}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){//个性化格式化类型
				
				// Only the part of the rule before the first comma is used as the format string.
				String[] dataRule = attrRule.split(",");
				String dataFormat = dataRule[0];//配置项的格式化字符串
				// && binds tighter than ||, so this condition holds for dataType 5 or 7.
				if(StringTools.isNotEmpty(dataType) && "5".equals(dataType) || "7".equals(dataType)){//当为连接时
					String dataColumn = attrBean.getFieldName();
					sbf.append(DBFactory.getInstance(dbType).getDateFormat(dataColumn, dataFormat));
				}

				sbf.append(" as ");
				sbf.append(attrId);
				sbf.append(",");
			}else{//个性化指标
				sbf.append(attrRule);
				sbf.append(" as ");
				sbf.append(attrId);
				sbf.append(",");
			}
			String dimId = attrBean.getDimId();
			String[] dimCodeArray = attrBean.getDimCodeArray();
			 
			// Dimension authority: attributes with a dimId and codes append and col in(...) to the
			// preview filter, inline. Spark numeric attributes strip one trailing A, B or C from
			// each code and write it bare; otherwise the code list text comes from
			// StringTools.arryToStr.
			if(StringTools.isNotEmpty(dimId) && null != dimCodeArray && dimCodeArray.length > 0){
				StringBuilder dimCondition = new StringBuilder();
				dimCondition.append(" and ").append(attrId).append(" in(");
				if("spark".equalsIgnoreCase(dbType) && "1".equals(attrType)){//如果是spark并且是数值型
					for(String dimCode : dimCodeArray){
						dimCondition.append(dimCode.replaceAll("[ABC]{1}$", "")).append(",");
					}
					dimCondition.setLength(dimCondition.length()-1);
				}else{
					String dimCodeStr = StringTools.arryToStr(dimCodeArray);
					dimCondition.append(dimCodeStr);
				}
				dimCondition.append(")");
				whereSql =  whereSql + dimCondition.toString();
			}
		}
		// Removes the comma after the last column; attrList must hold at least one attribute for a
		// column list to exist.
		sbf.setLength(sbf.length()-1);
		sbf.append(" from ");
		// dataType 5 reads dataTable, 7 the virtual-table SQL, and an empty dataType the
		// schema-qualified dataId.
		if(StringTools.isNotEmpty(dataType)){
			if("5".equals(dataType)){//查询连接对象
				sbf.append(dataTable);
			}else if("7".equals(dataType)){//虚表
				sbf.append(tableSql);
			}
		}else{
			//sql数据源
			sbf.append(dbInfoBean.getDbSchema());
			sbf.append(".").append(dataId);
		}
		sbf.append(whereSql);
		return sbf.toString();
	}
	
	/**
	 * getTabData:(拼装表格查询sql). <br/> 
	 * 
	 * 
	 * @param sourceType 数据源类型(5：连接对象;7:虚表)
	 * @param paramBean 查询参数封装对象
	 * @param dbInfoBean - 数据库信息
	 * @param whereList - sql语句中where过滤条件的对应的贮参值
	 * @param fdCacheMap - 分档信息
	 * @param dbConn - 数据库连接
	 * @return sql语句
	 * @throws Exception
	 */
	public static String getTabData(String sourceType, TableParamBean paramBean, DBInfoBean dbInfoBean, 
			List<WhereTextBean> whereList, Map<String, List<LevelRuleBean>> fdCacheMap, Connection dbConn, List<String> attrList) throws Exception{
		// Table counterpart of getDataViewSQL, with the same source selection, filter, split-table
		// and two-level spark/hive handling. Row and column dimensions come from analyRowsDim and
		// analyColsDim. avg measures are written as two columns, sum_<id> and count_<id>, rather
		// than one average, aggregated measures expose their attribute id to the inner query, and
		// no parent-dimension conditions are added.
		StringBuilder sql = new StringBuilder();
		List<DataAttrBean> rowsdimArray = paramBean.getRowsData();
		List<DataAttrBean> colsdimArray = paramBean.getColsData();
		List<DataAttrBean> attrArray = paramBean.getAttrArray();
		List<DataAttrBean> allAttr = new ArrayList<DataAttrBean>();
		List<DataAttrBean> filterArray = paramBean.getFilterArray();
		DBInfoBean connectDBInfo = paramBean.getConnectDBInfo();
		
		int rowSize = 0;
		if(null != rowsdimArray && rowsdimArray.size() > 0){
			rowSize = rowsdimArray.size();
			allAttr.addAll(rowsdimArray);
		}
		if(null != colsdimArray && colsdimArray.size() > 0){
			allAttr.addAll(colsdimArray);
		}
		if(null != attrArray && attrArray.size() > 0){
			allAttr.addAll(attrArray);
		}
		
		//分表
		List<String> tabSuffixList = null;
		// Same split-table rule as in getDataViewSQL: only for source 5 when the storage setting
		// is not "0".
		if(null != connectDBInfo && !"0".equals(connectDBInfo.getTablesStorage()) && "5".equals(sourceType)){//分表
			tabSuffixList = getTabSuffixByWhere(paramBean.getDateAttrCode(), paramBean.getDateExpression(), paramBean.getDateFilterType(), 
					connectDBInfo, filterArray, dbConn);
		}
		
		// clickAttr is passed to analyRowsDim as the parent id, so after a click only the row
		// dimension directly following the clicked one is analysed.
		String clickAttr = paramBean.getClickAttrId();	//点击验证属性
		String clickCode = paramBean.getClickCode();	//点击对应的值
		
		StringBuilder selectSql = new StringBuilder();
		StringBuilder groupBySql = new StringBuilder();
		StringBuilder orderBySql = new StringBuilder();
		
		List<String> dimAttrList = new ArrayList<String>();
		List<String> selAttrList = new ArrayList<String>();//在外层select的分组条件（非指标）
		//行维度分析
		analyRowsDim(sourceType,rowsdimArray, selectSql, groupBySql, orderBySql, fdCacheMap, clickAttr,paramBean,dimAttrList,selAttrList );
		//列维度分析
		analyColsDim(sourceType,colsdimArray, selectSql, groupBySql, orderBySql, fdCacheMap, paramBean, rowSize,dimAttrList,selAttrList);
		
		int muTabNum = 0;
		if(null != tabSuffixList){
			muTabNum = tabSuffixList.size();
		}
		
		boolean connectFlag = false;
		String dbType = paramBean.getDataType();
		boolean sparkHiveFlag = "spark".equalsIgnoreCase(dbType) || "hive".equalsIgnoreCase(dbType);
		if("5".equals(sourceType) || "7".equals(sourceType)){//连接或 虚表
			connectFlag = true;
		}
		boolean isGroupTag = false;//是否有分组条件
		
		StringBuilder outSelBuf = new StringBuilder();
		boolean inTabFlag = false;
		// Same test as in getDataViewSQL: the two-level layout is chosen when dimension handling
		// left the group-by text different from the select text.
		if(connectFlag && sparkHiveFlag && !groupBySql.toString().equals(selectSql.toString())){//spark/hive连接时维度放入内层查询
			outSelBuf.append(groupBySql);
			inTabFlag = true;
		}
		
		if(!inTabFlag){
			selAttrList = null;
		}
		
		String asName = "";
		if(null != attrArray){
			for(DataAttrBean attrBean : attrArray){
				String funcId = attrBean.getFuncId();
				String attrClass = attrBean.getAttrClass();
				String dataSchema = attrBean.getDataSchema();
				String rule="";
				asName = "";
				// The substring expression is prepared for every FORMAT measure but written only
				// in the no-function branch; with an aggregate,
				// PersonalAttrSqlUtil.buildPersonalAttr builds the text instead.
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){//个性化格式化类型
					rule = customAttrSql(attrBean,"where");
				}
				if(StringTools.isNotEmpty(funcId)){
					isGroupTag = true;
					// avg is split into sum(expr) as sum_<id> and count(expr) as count_<id>, both
					// over the same rounded or raw expression, so a plain column amount gives
					// sum(amount) as sum_amount,count(amount) as count_amount.
					if("avg".equalsIgnoreCase(funcId)){//avg改为sum/count
						if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){//四则运算指标
							String calField = null;
							if(StringTools.isNotEmpty(dataSchema)){
								calField = dataSchema + "." + attrBean.getFieldName();
							}else{
								calField = attrBean.getFieldName();
							}
							// REPORT measures are rounded row by row before they are summed and
							// counted, using the measure's columnScale.
							String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
					    	String calcSql = roundArray[0] + calField + "," + roundArray[1];
					    	outSelBuf.append("sum(");
							outSelBuf.append(calcSql);
							outSelBuf.append(") as sum_" + attrBean.getAttrId() + ",count(");
							outSelBuf.append(calcSql);
							outSelBuf.append(") as count_" + attrBean.getAttrId());
						}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标
							String attrRule = attrBean.getAttrRule();
							outSelBuf.append("sum(");
							outSelBuf.append(attrRule);
							outSelBuf.append(") as sum_" + attrBean.getAttrId() + ",count(");
							outSelBuf.append(attrRule);
							outSelBuf.append(") as count_" + attrBean.getAttrId());
						}else{
							outSelBuf.append("sum(");
							if(StringTools.isNotEmpty(dataSchema)){
								outSelBuf.append(dataSchema+".");
							}
							outSelBuf.append(attrBean.getAttrId());
							outSelBuf.append(") as sum_" + attrBean.getAttrId() + ",count(");
							outSelBuf.append(attrBean.getAttrId());
							outSelBuf.append(") as count_" + attrBean.getAttrId());
						}
					}else{
						outSelBuf.append(funcId).append("(");
						if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){//四则运算指标
							String calField = null;
							if(StringTools.isNotEmpty(dataSchema)){
								calField = dataSchema + "." + attrBean.getFieldName();
							}else{
								calField = attrBean.getFieldName();
							}
							String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
					    	String calcSql = roundArray[0] + calField + "," + roundArray[1];
							outSelBuf.append(calcSql);
						}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){//个性化格式化类型
							PersonalAttrSqlUtil.buildPersonalAttr(connectFlag, attrBean,dbType,outSelBuf);
						}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标
							String attrRule = attrBean.getAttrRule();
							outSelBuf.append(attrRule);
						}else{
							if(StringTools.isNotEmpty(dataSchema)){
								outSelBuf.append(dataSchema+".");
							}
							outSelBuf.append(attrBean.getAttrId());
						}
						outSelBuf.append(")");
					}
					asName = funcId + attrBean.getAttrId();
					// avg has already named its two columns, so only other functions receive the
					// funcId+attrId alias.
					if(!"avg".equalsIgnoreCase(funcId)){
						outSelBuf.append(" as ").append(asName);
					}
					outSelBuf.append(",");
					// Every aggregated measure exposes its attribute id to the inner spark/hive
					// query, whatever its class.
					addSelAttrId(attrBean.getAttrId(), selAttrList);
				}else{
					// No function: the expression is selected under the attribute id and that id
					// is grouped on, schema-qualified when a schema is set.
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){ //四则运算指标
						String calField = null;
						if(StringTools.isNotEmpty(dataSchema)){
							calField = dataSchema + "." + attrBean.getFieldName();
						}else{
							calField = attrBean.getFieldName();
						}
						String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
				    	String calcSql = roundArray[0] + calField + "," + roundArray[1];
						outSelBuf.append(calcSql);
						outSelBuf.append(" as " + attrBean.getAttrId() + ",");
						addSelAttrId(attrBean.getAttrId(), selAttrList);
						if(StringTools.isNotEmpty(dataSchema)){
							groupBySql.append(dataSchema+".");
						}
						groupBySql.append(attrBean.getAttrId());
						groupBySql.append(",");
					}else  if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){//个性化格式化类型
						outSelBuf.append(rule);
						outSelBuf.append(" as  ").append(attrBean.getAttrId());
						outSelBuf.append(",");
						addSelAttrId(attrBean.getAttrId(), selAttrList);
						if(StringTools.isNotEmpty(dataSchema)){
							groupBySql.append(dataSchema+".");
						}
						groupBySql.append(attrBean.getAttrId());
						groupBySql.append(",");
					}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标且无函数时
						String attrRule = attrBean.getAttrRule();
						outSelBuf.append("(");
						outSelBuf.append(attrRule);
						outSelBuf.append(") as " + attrBean.getAttrId() + ",");
						addSelAttrId(attrBean.getAttrId(), selAttrList);
						if(StringTools.isNotEmpty(dataSchema)){
							groupBySql.append(dataSchema+".");
						}
						groupBySql.append(attrBean.getAttrId());
						groupBySql.append(",");
					}else{
						if(StringTools.isNotEmpty(dataSchema)){
							outSelBuf.append(dataSchema+".");
						}
						outSelBuf.append(attrBean.getAttrId());
						outSelBuf.append(",");
						if(StringTools.isNotEmpty(dataSchema)){
							groupBySql.append(dataSchema+".");
						}
						groupBySql.append(attrBean.getAttrId());
						groupBySql.append(",");
					}
				}
				String attrOrder = attrBean.getOrderBy();
				if(StringTools.isNotEmpty(attrOrder)){
					// Ordering as in getDataViewSQL: the alias or id on spark/hive or without a
					// function, otherwise func(column) with the REPORT field name or the attribute
					// id.
					if(sparkHiveFlag || StringTools.isEmpty(funcId)){
						String orderField = null;	//order by 字段
						if(StringTools.isNotEmpty(dataSchema)){
							orderField = dataSchema + "." +attrBean.getAttrId();
						}else{
							orderField = attrBean.getAttrId();
						}
						orderBySql.append(StringTools.isNotEmpty(asName) ? asName : orderField).append(" ").append(attrOrder);
					}else{
						orderBySql.append(attrBean.getFuncId()).append("(");	
						if(StringTools.isNotEmpty(dataSchema)){
							orderBySql.append(dataSchema+".");
						}
						if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())){
							orderBySql.append(attrBean.getFieldName());
						}else{
							orderBySql.append(attrBean.getAttrId());
						}
						
						orderBySql.append(") ");	
						orderBySql.append(attrOrder);	
					}
					orderBySql.append(",");
				}
			}
		}
		// No parent dimensions are passed, so only the filter list contributes conditions before
		// the authority codes.
		String whereSql = getWhereSql(sourceType,paramBean.getDataType(), filterArray, whereList,null);
		
		//数据维度权限条件
		String dimAuthoritySql = getDimAuthoritySql(allAttr, whereList,paramBean.getDataType());
		if(StringTools.isNotEmpty(dimAuthoritySql)){
			if(StringTools.isNotEmpty(whereSql)){
				whereSql = whereSql + " and " + dimAuthoritySql;
			}else{
				whereSql = dimAuthoritySql;
			}
		}
		String innerSql = "";
		
		// FROM source selection is the same as in getDataViewSQL, including the "$" substitution
		// and the union of split tables.
		if("5".equals(sourceType)){
			if(muTabNum==1){
				innerSql = paramBean.getConnectTable().replaceAll("\\$", tabSuffixList.get(0));
			}else if(muTabNum>1){
				innerSql = getInnerSql(attrList, selectSql, whereSql, orderBySql);//内层查询语句
				StringBuilder insb = new StringBuilder();
				
				for(String tabSuff : tabSuffixList){
					insb.append(innerSql).append(" from ");
					insb.append(paramBean.getConnectTable().replaceAll("\\$", tabSuff));//替换成真实表名
					if(StringTools.isNotEmpty(whereSql)){
						insb.append(" where ").append(whereSql);
					}
					insb.append(" union all ");
				}
				
				insb.setLength(insb.length()-11);//去除最后一个union all
				innerSql = "(" + insb + ") tt1 ";

			}else{
				innerSql = paramBean.getConnectTable();
			}
		}else if("7".equals(sourceType)){//虚表
			innerSql = paramBean.getTableSql();
		}else{
			innerSql = dbInfoBean.getDbSchema()+"."+paramBean.getDataId();
		}

		// Assembly matches getDataViewSQL: the two-level form, dimensions followed by measures, or
		// dimensions alone.
		if(inTabFlag){
			sql.append("select ").append(outSelBuf.substring(0, outSelBuf.length()-1)).append(" from ");
			sql.append("(");
			sql.append("select ");
			sql.append(selectSql);
			for(String attr:selAttrList){
				sql.append(attr);
				sql.append(",");
			}
			sql.setLength(sql.length()-1);
			sql.append(" from ");
		}else if(StringTools.isNotEmpty(outSelBuf.toString())){
			sql.append("select ").append(selectSql).append(outSelBuf.substring(0, outSelBuf.length()-1)).append(" from ");
		}else{
			sql.append("select ").append(selectSql.substring(0, selectSql.length()-1)).append(" from ");
		}
		
		sql.append(innerSql);
		
		if(StringTools.isNotEmpty(whereSql) && muTabNum<2){
			if("7".equals(sourceType) && paramBean.getJoinSql().length() > 0){//虚表
				sql.append(" where ").append(paramBean.getJoinSql()).append(" and ").append(whereSql);
			}else{
				sql.append(" where ").append(whereSql);
			}
		}else if("7".equals(sourceType) && paramBean.getJoinSql().length() > 0){//虚表
			sql.append(" where ").append(paramBean.getJoinSql());
		}
		if(inTabFlag){
			sql.append(" ) tz1 ");
		}
		
		if(isGroupTag && groupBySql.length() > 0){
			sql.append(" group by ").append(groupBySql.substring(0, groupBySql.length() - 1));
		}
		
		if(orderBySql.length() > 0){
			sql.append(" order by ").append(orderBySql.substring(0, orderBySql.length() - 1));
		}
		
		return sql.toString();
	}
	
	/**
	 * Lists each attrList field that occurs anywhere in the select, where or order-by text, once,
	 * as the column list of a split-table branch. With attrList region, amt and dt, a select
	 * mentioning region and a where mentioning dt, the result is select region,dt. The tests are
	 * substring searches, so a field also counts when it is part of a longer name, and attrList
	 * must be non-null.
	 */
	private static String getInnerSql(List<String> attrList,StringBuilder selectSql,String whereSql,StringBuilder orderBySql){
		StringBuilder innersql = new StringBuilder("select ");
		
		for(String attrId : attrList){
			if(selectSql.indexOf(attrId) > -1 && innersql.indexOf(attrId) < 0){
				innersql.append(attrId).append(',');
			}else if(whereSql.indexOf(attrId) > -1 && innersql.indexOf(attrId) < 0){
				innersql.append(attrId).append(',');
			}else if(orderBySql.indexOf(attrId) > -1 && innersql.indexOf(attrId) < 0){
				innersql.append(attrId).append(',');
			}
		}
		
		// Drops the comma after the last matched field.
		innersql.setLength(innersql.length()-1);
		
		return innersql.toString();
	}
	
	/**
	 * 
	 * getTabSuffixByWhere:(根据过滤条件来设置分表的后缀). <br/>
	 * 
	 * @param dateAttrCode - 分段时间
	 * @param dateExpression - 分段时间格式
	 * @param dateFilterType - 分段过滤器类型
	 * @param connectDBInfo - conn连接对象
	 * @param filterArray - 过滤器
	 * @param dbConn 
	 * @throws SQLException 
	 * 
	 */
	private static List<String> getTabSuffixByWhere(String dateAttrCode, String dateExpression, String dateFilterType,
			DBInfoBean connectDBInfo, List<DataAttrBean> filterArray, Connection dbConn) throws SQLException{
		// Reads the split-table catalogue by running the connection's storageSql through
		// DBQueryCacheUtil.dataCache; each row holds a table suffix and optionally a second column
		// to compare with the filter. Returns null when there is no connection bean and
		// getDateList's list otherwise.
		List<String> tabSuffixList = null;
		if(null != connectDBInfo){
			String storageSql = connectDBInfo.getStorageSql();
			logger.info("分表SQL：" + storageSql);
			List<List<ResultBean>> dateList = DBQueryCacheUtil.dataCache(storageSql, null, dbConn, 0, 1);
			// With filters and a date attribute code, the filter whose attrCode equals
			// dateAttrCode decides the suffixes. A matching filter with a value narrows them and
			// stops the search; one without a value yields only the first suffix, but the loop
			// goes on so a later matching filter with a value can replace that. When no filter
			// matches, the list stays null and the caller keeps the configured table.
			if(null != filterArray && filterArray.size() > 0 && null != dateAttrCode){
				for(DataAttrBean filterBean : filterArray){
					String attrCode = filterBean.getAttrCode();
					if(dateAttrCode.equals(attrCode)){
						if(StringTools.isNotEmpty(filterBean.getFilterValue())){
							tabSuffixList = getDateList(filterBean, dateList, dateExpression, dateFilterType);
							break;
						}
						tabSuffixList = getDateList(null, dateList, dateExpression, dateFilterType);
					}
				}
			}else{
				// No filters or no date attribute code: only the first catalogue row's suffix is
				// used.
				tabSuffixList = getDateList(null, dateList, dateExpression, dateFilterType);
			}
		}
		
		return tabSuffixList;
	}
	
	/**
	 * Picks table suffixes from catalogue rows. Column 0 of each row is the suffix, and column 1,
	 * when present, is the value compared; otherwise the suffix itself is compared. Without a
	 * filter only the first row's suffix is returned, or none for an empty catalogue. A filter is
	 * applied only for dateFilterType 4 or 6, and any other type returns an empty list.
	 */
	private static List<String> getDateList(DataAttrBean filterBean, List<List<ResultBean>> tabWhereList,
			String dateExpression, String dateFilterType){
		List<String> dateList = new ArrayList<String>();
		if(null != filterBean){
			String filterType = filterBean.getFilterType();
			String filterValue = filterBean.getFilterValue();
			
			if("4".equals(dateFilterType) || "6".equals(dateFilterType)){
				// Range filter: the first piece is a lower bound when it contains > and an upper
				// bound otherwise, and an optional second piece is the upper bound. Only digits
				// are kept, so >=2023-01 becomes 202301.
				if("2".equals(filterType)){
					String[] valArrays = filterValue.split(",");
					String startVal = null;
					String endVal = null;
					// A strict bound has no =, so it is moved by DateUtil.convertDate with a last
					// argument of 1 for a lower bound and -1 for an upper bound, in yyyyMMdd for
					// type 6 and yyyyMM otherwise; the comparisons below then include both ends.
					if(StringTools.isNotEmpty(valArrays[0])){
						if(valArrays[0].indexOf('>') > -1){
							startVal = valArrays[0].replaceAll("[^0-9]+", "");
							if(valArrays[0].indexOf('=') < 0){
								if("6".equals(dateFilterType)){
									startVal = DateUtil.convertDate(startVal, "yyyyMMdd", 5, 1);
								}else{
									startVal = DateUtil.convertDate(startVal, "yyyyMM", 2, 1);
								}
								
							}
						}else{
							endVal = valArrays[0].replaceAll("[^0-9]+", "");
							if(valArrays[0].indexOf('=') < 0){
								if("6".equals(dateFilterType)){
									endVal = DateUtil.convertDate(endVal, "yyyyMMdd", 5, -1);
								}else{
									endVal = DateUtil.convertDate(endVal, "yyyyMM", 2, -1);
								}
							}
						}
					}
					
					// The second piece always sets the upper bound, replacing one taken from the
					// first piece.
					if(valArrays.length > 1 && StringTools.isNotEmpty(valArrays[1])){
						endVal = valArrays[1].replaceAll("[^0-9]+", "");
						if(valArrays[1].indexOf('=') < 0){
							if("6".equals(dateFilterType)){
								endVal = DateUtil.convertDate(endVal, "yyyyMMdd", 5, -1);
							}else{
								endVal = DateUtil.convertDate(endVal, "yyyyMM", 2, -1);
							}
						}
					}
					
					String tabSuff;
					String whereVal;
					// Rows compare as numbers after non-digits are removed; rows outside the
					// inclusive bounds are skipped and each suffix is kept once. Bounds 202301 and
					// 202303 over rows 2023-01, 2023-02 and 2023-05 keep the first two suffixes. A
					// row value with no digits makes Double.parseDouble throw.
					for(List<ResultBean> rsList : tabWhereList){
						tabSuff = rsList.get(0).getColumnValue();
						whereVal = tabSuff;
						if(rsList.size() > 1){
							whereVal = rsList.get(1).getColumnValue();
						}
						whereVal = whereVal.replaceAll("[^0-9]+", "");
						if(StringTools.isNotEmpty(startVal) && Double.parseDouble(whereVal) < Double.parseDouble(startVal)){
							continue;
						}
						if(StringTools.isNotEmpty(endVal) && Double.parseDouble(whereVal) > Double.parseDouble(endVal)){
							continue;
						}
						if(dateList.contains(tabSuff)){
							continue;
						}else{
							dateList.add(tabSuff);
						}
					}
				}else{
					// List filter: each value loses its dashes and is reformatted from yyyyMMdd
					// into dateExpression when one is set, then compared exactly with the rows'
					// compare column. The first row matching a value supplies its suffix, and a
					// suffix is kept once.
					String[] valArrays = filterValue.split(",");
					if(StringTools.isNotEmpty(dateExpression)){
						for(int i = 0; i < valArrays.length; i++){
							if(StringTools.isNotEmpty(valArrays[i])){
								valArrays[i] = DateUtil.formatDate(valArrays[i].replaceAll("-", ""), "yyyyMMdd", dateExpression);
							}
						}
					}
					String tabSuff;
					String whereVal;
					for(String val : valArrays){
						for(List<ResultBean> rsList : tabWhereList){
							tabSuff = rsList.get(0).getColumnValue();
							whereVal = tabSuff;
							if(rsList.size() > 1){
								whereVal = rsList.get(1).getColumnValue();
							}
							if(whereVal.equals(val)){
								if(!dateList.contains(tabSuff)){
									dateList.add(tabSuff);
								}
								break;
							}
						}
					}
				}
			}
		}else{
			// No filter: the loop stops after the first row, so the list holds at most one suffix.
			String tabSuff;
			for(List<ResultBean> rsList : tabWhereList){
				tabSuff = rsList.get(0).getColumnValue();
				dateList.add(tabSuff);
				break;
			}
		}
		return dateList;
	}

	/**
	 * Writes row dimensions into the shared builders. Without a click id, a non-detail table
	 * analyses only the first row dimension and a tableDet table analyses all of them. With a
	 * click id, only a dimension whose predecessor's code, or id when the code is empty, equals
	 * the click id ignoring case is analysed: rows year, month and day with click id year analyse
	 * month alone.
	 */
	private static void analyRowsDim(
			String sourceType,
			List<DataAttrBean> dimArray,
			StringBuilder selectSql,
			StringBuilder groupBySql,
			StringBuilder orderBySql,
			Map<String, List<LevelRuleBean>> fdCacheMap, String parentArrtId, TableParamBean paramBean, List<String> dimAttrList, List<String> selAttrList)  throws Exception {
		
		StringBuilder fdSqlBld = new StringBuilder();
		
		String pAttrId = "";
		String tableType = paramBean.getChartType();
		
		int index=0;
		// Here a connection means a non-empty connection table, not the source type; it only
		// decides whether date dimensions get an index suffix on their sort term.
		boolean connectFlag = false;
		if(StringTools.isNotEmpty(paramBean.getConnectTable())){
			connectFlag = true;
		}
		
		for(DataAttrBean dimAttrBean : dimArray){
			String attrId = dimAttrBean.getAttrId();
			String attrCode = dimAttrBean.getAttrCode();
			String attrClass = dimAttrBean.getAttrClass();
			String attrType = dimAttrBean.getAttrType();
			
			// pAttrId starts empty, so with a click id the first dimension is never analysed.
			if(StringTools.isEmpty(parentArrtId) || pAttrId.equalsIgnoreCase(parentArrtId)){
				
				analyDimAttr(sourceType, dimAttrBean, fdSqlBld, selectSql, groupBySql, orderBySql, fdCacheMap,paramBean,index,dimAttrList,selAttrList);
				// Sort requests arrive as parallel arrays of names and directions on paramBean,
				// and the names are compared with this dimension's id, rule or field name.
				String[] sortArray = paramBean.getSortArray();
				String[] orderArray = paramBean.getOrderArray();
				if(null != sortArray && null != orderArray){
					for(int i=0;i<sortArray.length;i++){
						// Computed dimensions are matched by their rule for PERSONAL or their
						// field name for other non-common classes; attrId keeps the replaced value
						// for the later loop rounds.
						if(!Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) && !Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
							if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化
								attrId = dimAttrBean.getAttrRule();
							}else{
								attrId = dimAttrBean.getFieldName();
							}
						}
						if(sortArray[i].equalsIgnoreCase(attrId)){
							if(!Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) && !Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){//事实属性
								sortArray[i] = dimAttrBean.getAttrId();
							}
							orderBySql.append(sortArray[i]);
							
							// The sort entry is overwritten in paramBean's array with the
							// attribute id, and the position index is appended for non-common
							// classes and connection dates, matching the attrId+index alias
							// written by analyDimAttr. A REPORT dimension at index 0 with id r1
							// and field a+b, sorted as a+b desc, yields r10 desc.
							if(!Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) || ("2".equals(attrType) && connectFlag) ){//排序字段加序号
								orderBySql.append(index);
							}
							orderBySql.append(" ");
							orderBySql.append(orderArray[i]);
							orderBySql.append(",");
						}
					}
				}
				if(!"tableDet".equalsIgnoreCase(tableType)){//非明细表只分析第一个维度
					break;
				}
			}
			
			// This dimension's code or id becomes the parent checked by the next one, and index
			// counts every dimension, analysed or not, so aliases keep their list position.
			pAttrId = StringTools.isNotEmpty(attrCode) ? attrCode : attrId;
			index+=1;
		}
	}

	/**
	 * Writes every column dimension into the shared builders, numbering aliases from rowSize so
	 * they continue after the row dimensions: with two row dimensions, the first column alias gets
	 * index 2. A null list adds nothing.
	 */
	private static void analyColsDim(
			String sourceType,
			List<DataAttrBean> dimArray,
			StringBuilder selectSql, 
			StringBuilder groupBySql,
			StringBuilder orderBySql,
			Map<String, List<LevelRuleBean>> fdCacheMap,
			TableParamBean paramBean, int rowSize, List<String> dimAttrList, List<String> selAttrList) throws Exception {
		
		if(null != dimArray){
			StringBuilder fdSqlBld = new StringBuilder();
			int index = rowSize;
			for(DataAttrBean dimAttrBean : dimArray){
				analyDimAttr(sourceType, dimAttrBean, fdSqlBld, selectSql, groupBySql, orderBySql, fdCacheMap,paramBean,index,dimAttrList,selAttrList);	
				index+=1;
			}
		}
	}
	
	/**
	 * Writes one table dimension into the select, group-by and order-by builders and the alias
	 * list. A dimension with a band id becomes a case expression over its band rules; otherwise
	 * the text depends on its class and on whether it is a date on a connection. Each contribution
	 * ends with a comma that callers trim.
	 */
	private static void analyDimAttr(
			String sourceType,//数据源类型
			DataAttrBean dimAttrBean, 
			StringBuilder fdSqlBld, 
			StringBuilder selectSql, 
			StringBuilder groupBySql, 
			StringBuilder orderBySql, 
			Map<String, List<LevelRuleBean>> fdCacheMap, 
			TableParamBean paramBean, int index, List<String> dimAttrList, List<String> selAttrList) throws Exception{
		boolean connectFlag = false;
		String dbType = paramBean.getDataType();
		boolean sparkHiveFlag = "spark".equalsIgnoreCase(dbType) || "hive".equalsIgnoreCase(dbType);
		if("5".equals(sourceType) || "7".equals(sourceType)){//连接
			connectFlag = true;
		}
		
		String attrId = dimAttrBean.getAttrId();
		String fdId = dimAttrBean.getFdId();
		String dimOrder = dimAttrBean.getOrderBy();
		String attrType = dimAttrBean.getAttrType();
		String filterType = dimAttrBean.getFilterType();//时间查询过滤类型
		String expression = dimAttrBean.getExpression();//格式
		String dataSchema = dimAttrBean.getDataSchema();
		// fdSqlBld is shared across calls, so it is cleared before a new case expression is
		// written. A band id without rules in fdCacheMap is logged and then thrown as an
		// Exception.
		if(StringTools.isNotEmpty(fdId)){
			fdSqlBld.setLength(0);
			List<LevelRuleBean> ruleList = fdCacheMap.get(fdId);
			if(null == ruleList || ruleList.size() == 0){
				logger.error("分档编码:["+fdId +  "]对应的分档信息不存在！");
				throw new Exception("分档编码:["+fdId +  "]对应的分档信息不存在！");
			}
			fdSqlBld.append("case");
			for(LevelRuleBean ruleBean : ruleList){
				String fdName = ruleBean.getIntervalName();
				String beginType = ruleBean.getBeginType();
				String beginValue = ruleBean.getBeginValue();
				String endType = ruleBean.getEndType();
				String endValue = ruleBean.getEndValue();
				fdSqlBld.append(" when ");
				// Begin type 3 matches values: date filter types compare one date, as a range on
				// connection date columns through getCaseWhenSqlForConnect, and other types test
				// an IN list quoted only for attribute type 3.
				if("3".equals(beginType)){
					if("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)){
						if(connectFlag && "2".equals(attrType)){
							fdSqlBld.append(getCaseWhenSqlForConnect(filterType, dbType, attrId, beginValue,dataSchema));
							
						}else{
							
							if(StringTools.isNotEmpty(dataSchema)){
								fdSqlBld.append(dataSchema+".");
							}
							fdSqlBld.append(attrId);
							
							fdSqlBld.append(" = ");
							fdSqlBld.append("'");
							fdSqlBld.append(beginValue);
							fdSqlBld.append("'");
						}
					}else{
						if(StringTools.isNotEmpty(dataSchema)){
							fdSqlBld.append(dataSchema+".");
						}
						fdSqlBld.append(attrId);
						fdSqlBld.append(" in (");
						String[] valueArray = beginValue.split(",");
						for(int i = 0; i < valueArray.length; i++){
							if(StringTools.isNotEmpty(valueArray[i])){
								if("3".equals(attrType)){
									fdSqlBld.append("'");
								}
								fdSqlBld.append(valueArray[i]);
								if("3".equals(attrType)){
									fdSqlBld.append("'");
								}
								fdSqlBld.append(",");
							}
						}
						fdSqlBld.setLength(fdSqlBld.length() - 1);
						fdSqlBld.append(")");
					}
					
					fdSqlBld.append(" then '").append(fdName).append("' ");
				}else if("2".equals(beginType) || "1".equals(beginType) || "2".equals(endType) || "1".equals(endType)){
					// Begin types 1 and 2 write > and >=, end types 1 and 2 write < and <=, and
					// either bound may be empty. A numeric band with begin 2 at 0, end 1 at 100
					// and name low gives when amt >= 0 and amt < 100 then 'low'.
					boolean beginFlag = false;
					if(StringTools.isNotEmpty(beginValue)){
						beginFlag = true;
						if(StringTools.isNotEmpty(dataSchema)){
							fdSqlBld.append(dataSchema+".");
						}
						fdSqlBld.append(attrId);
						
						if("1".equals(beginType)){
							fdSqlBld.append(" > ");
						}else if("2".equals(beginType)){
							fdSqlBld.append(" >= ");
						}
						// Connection dates are widened: a month or day value becomes a full
						// timestamp through formatByMonth or fomatByDate, which read the begin
						// code 1 or 2 as > or >=.
						if("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)){
							if(connectFlag && "2".equals(attrType)){
								if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
									if("4".equals(filterType)){
										beginValue = formatByMonth(beginType, beginValue);
									}else if("6".equals(filterType)){
										beginValue = fomatByDate(beginType, beginValue);
									}
									fdSqlBld.append("to_date('" + beginValue + "', 'yyyy-mm-dd hh24:mi:ss')");
								}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
									if("4".equals(filterType)){
										beginValue = formatByMonth(beginType, beginValue);
									}else if("6".equals(filterType)){
										beginValue = fomatByDate(beginType, beginValue);
									}
									fdSqlBld.append("'" + beginValue + "'");
								}
							}else{
								fdSqlBld.append("'").append(beginValue).append("'");
							}
						}else{
							if("1".equals(attrType)){
								fdSqlBld.append(beginValue);
							}else{
								fdSqlBld.append("'").append(beginValue).append("'");
							}
						}
					}
					 
					if(StringTools.isNotEmpty(endValue)){
						if(beginFlag){
							fdSqlBld.append(" and ");
						}
						fdSqlBld.append(attrId);
						
						// endType is replaced by its operator text before it is handed to
						// formatByMonth or fomatByDate, which look for < and =.
						if("1".equals(endType)){
							fdSqlBld.append(" < ");
							endType = "<";
						}else if("2".equals(endType)){
							fdSqlBld.append(" <= ");
							endType = "<=";
						}
						if("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)){
							if(connectFlag && "2".equals(attrType)){
								if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
									if("4".equals(filterType)){
										endValue = formatByMonth(endType, endValue);
									}else if("6".equals(filterType)){
										endValue = fomatByDate(endType, endValue);
									}
									fdSqlBld.append("to_date('" + endValue + "', 'yyyy-mm-dd hh24:mi:ss')");
								}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
									if("4".equals(filterType)){
										endValue = formatByMonth(endType, endValue);
									}else if("6".equals(filterType)){
										endValue = fomatByDate(endType, endValue);
									}
									fdSqlBld.append("'" + endValue + "'");
								}
							}else{
								fdSqlBld.append("'").append(endValue).append("'");
							}
						}else{
							if("1".equals(attrType)){
								fdSqlBld.append(endValue);
							}else{
								fdSqlBld.append("'").append(endValue).append("'");
							}
						}
					}
					
					fdSqlBld.append(" then '").append(fdName).append("' ");
			
				}
			}
			
			// Rows that match no band get the label 其它.
			fdSqlBld.append(" else '其它' end");
			
			// Spark/hive groups by the alias, which the outer query can reference; other databases
			// repeat the whole case expression, so the group-by entry is taken before the alias is
			// appended.
			if(sparkHiveFlag){//spark/hive时按别名分组
				groupBySql.append(attrId).append(index).append(",");
			}else{
				groupBySql.append(fdSqlBld).append(",");
			}
			
			// The alias is the attribute id plus the position index, such as amt0.
			fdSqlBld.append(" as ").append(attrId).append(index);
			dimAttrList.add(attrId + index);
			
			selectSql.append(fdSqlBld).append(",");
			
			if(StringTools.isNotEmpty(dimOrder)){
				orderBySql.append(attrId).append(index);
				orderBySql.append(" ").append(dimOrder);
				orderBySql.append(",");
			}
			
		}else{
			// Unbanded: REPORT dimensions are rounded and aliased, FORMAT ones go through
			// PersonalAttrSqlUtil.buildPersonalDimAttr, and PERSONAL rules and connection dates
			// are aliased; group by uses the alias on spark/hive and the expression elsewhere.
			String attrClass = dimAttrBean.getAttrClass();
			if(Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())){
				String[] funArray = DBFactory.getInstance(dbType).getRoundFunc(dimAttrBean.getColumnScale());
				selectSql.append(funArray[0]);
				selectSql.append(dimAttrBean.getFieldName());
				selectSql.append(",").append(funArray[1]);
				selectSql.append(" as " + dimAttrBean.getAttrId()).append(index);
				dimAttrList.add(dimAttrBean.getAttrId() + index);
				if(sparkHiveFlag){
					groupBySql.append(dimAttrBean.getAttrId()+index);
				}else{
					groupBySql.append(funArray[0]);
					groupBySql.append(dimAttrBean.getFieldName());
					groupBySql.append(",").append(funArray[1]);
				}
			}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){
				PersonalAttrSqlUtil.buildPersonalDimAttr(connectFlag, dimAttrBean, dbType, groupBySql , selectSql, index);
				
			}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){
				String rule = dimAttrBean.getAttrRule();
				selectSql.append(rule);
				selectSql.append(" as ");
				selectSql.append(dimAttrBean.getAttrId()).append(index);
				dimAttrList.add(dimAttrBean.getAttrId() + index);
				if(sparkHiveFlag){
					groupBySql.append(dimAttrBean.getAttrId()+index);
				}else{
					groupBySql.append(rule);
				}
			}else if("2".equals(attrType) && connectFlag){
				// Connection date dimensions use the database's date-format function as the
				// expression.
				String formatField = null;
				if(StringTools.isNotEmpty(dataSchema)){
					formatField = dataSchema+"."+dimAttrBean.getAttrId();
				}else{
					formatField = dimAttrBean.getAttrId();
				}
				String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression, formatField);
				selectSql.append(formatFunSql).append(" as ").append(attrId).append(index);
				dimAttrList.add(attrId + index);
				if(sparkHiveFlag){
					groupBySql.append(attrId).append(index);
				}else{
					groupBySql.append(formatFunSql);
				}
			}else{
				
				// Plain dimensions on spark/hive are not selected here: the comma left by the
				// previous column is removed so the one appended below takes its place, and the
				// column reaches the query through groupBySql and selAttrList.
				if(sparkHiveFlag){//spark/hive时维度放在内层查询，去掉多余的逗号
					if(StringTools.isNotEmpty(selectSql.toString())){
						selectSql.setLength(selectSql.length() - 1);
					}
					
				}else{
					if(StringTools.isNotEmpty(dataSchema)){
						selectSql.append(dataSchema+".");
					}
					selectSql.append(dimAttrBean.getAttrId());
				}
				groupBySql.append(dimAttrBean.getAttrId());
				addSelAttrId(dimAttrBean.getAttrId(), selAttrList);
			}
			selectSql.append(",");
			groupBySql.append(",");
			
			if(StringTools.isNotEmpty(dimOrder)){
				if(StringTools.isNotEmpty(dataSchema)){
					orderBySql.append(dataSchema+".");
				}
				orderBySql.append(dimAttrBean.getAttrId());
				orderBySql.append(" ").append(dimOrder);
				orderBySql.append(",");
			}
			
			// If selectSql is nothing but a comma it is cleared, so the inner select does not
			// start with one. Trace: a first plain dimension on spark leaves selectSql empty, the
			// shared append makes it ",", and this check empties it again.
			if(sparkHiveFlag && StringTools.isNotEmpty(selectSql.toString()) && selectSql.length()==1 && selectSql.indexOf(",")==0){
				selectSql.setLength(selectSql.length() - 1);
			}
		}
	}

	/**
	 * Cuts a prefix of sourceAttrId with substring: 10 characters for YYYY-MM-DD, 7 for YYYY-MM
	 * and 4 for YYYY, so create_time with YYYY-MM gives substring(create_time,1,7).
	 */
	public static String customAttrSql(DataAttrBean dataAttrBean,
			String funcId) {
		StringBuilder rule = new StringBuilder();
		rule.append("substring(");
		rule.append(dataAttrBean.getSourceAttrId());
		if("YYYY-MM-DD".equals(dataAttrBean.getAttrRule())){
			rule.append(",1,10)");
		}else if("YYYY-MM".equals(dataAttrBean.getAttrRule())){
			rule.append(",1,7)");
		}else if("YYYY".equals(dataAttrBean.getAttrRule())){
			rule.append(",1,4)");
		}
		// An alias is added only when funcId is empty; callers pass "where" when the expression is
		// used in a condition or a group by.
		if(StringTools.isEmpty(funcId)){
			rule.append(" as ");
			rule.append(dataAttrBean.getAttrId());
		}
		return rule.toString();
	}
	
	/**
	 * Chart counterpart of analyDimAttr over a whole list, numbering aliases from 0. A, B and C
	 * filter types switch the column to attrId_tmp, IN lists quote every type except 1, PERSONAL
	 * rules are parenthesised, and a connection date whose format function returns the bare id is
	 * selected without an alias. It returns the parent-dimension list of the last dimension that
	 * has one, or parDimArray unchanged.
	 */
	private static List<DataAttrBean> getDimAttrSql(String sourceType,List<DataAttrBean> dimArray, ChartParamBean paramBean, List<DataAttrBean> parDimArray, 
			StringBuilder selectSql, StringBuilder groupBySql, StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap, List<String> dimAttrList, List<String> selAttrList) throws Exception {
		StringBuilder fdSqlBld = new StringBuilder();
		
		boolean connectFlag = false;
		String dbType = paramBean.getDataType();
		boolean sparkHiveFlag = "spark".equalsIgnoreCase(dbType) || "hive".equalsIgnoreCase(dbType);
		if("5".equals(sourceType) || "7".equals(sourceType)){//连接或虚表
			connectFlag = true;
		}
		int index = 0;
		
		for(DataAttrBean dimAttrBean : dimArray){
			String fdId = dimAttrBean.getFdId();
			String dimOrder = dimAttrBean.getOrderBy();
			String attrClass = dimAttrBean.getAttrClass();
			String attrType = dimAttrBean.getAttrType();
			String attrId = dimAttrBean.getAttrId();
			String filterType = dimAttrBean.getFilterType();//时间查询类型
			String expression = dimAttrBean.getExpression();//格式
			String dataSchema = dimAttrBean.getDataSchema();
			if(StringTools.isNotEmpty(fdId)){
				fdSqlBld.setLength(0);
				List<LevelRuleBean> ruleList = fdCacheMap.get(fdId);
				if(null == ruleList || ruleList.size() == 0){
					logger.error("分档编码:["+fdId +  "]对应的分档信息不存在！");
					throw new Exception("分档编码:["+fdId +  "]对应的分档信息不存在！");
				}
				boolean isAreaFalg = false;
				// For A, B and C filter types every band condition tests the _tmp column, and
				// trailing runs of those letters are removed from band values, so 12AB becomes 12.
				if("A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType)){
					attrId = attrId +"_tmp";
					isAreaFalg = true;
				}
				
				fdSqlBld.append("case");
				for(LevelRuleBean ruleBean : ruleList){
					String fdName = ruleBean.getIntervalName();
					String beginType = ruleBean.getBeginType();
					String beginValue = ruleBean.getBeginValue();
					String endType = ruleBean.getEndType();
					String endValue = ruleBean.getEndValue();
					fdSqlBld.append(" when ");
					if("3".equals(beginType)){
						if("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)){
							if(connectFlag && "2".equals(attrType)){
								fdSqlBld.append(getCaseWhenSqlForConnect(filterType, dbType, attrId, beginValue,dataSchema));
							}else{
								if(StringTools.isNotEmpty(dataSchema)){
									fdSqlBld.append(dataSchema+".");
								}
								fdSqlBld.append(attrId);
								
								fdSqlBld.append(" = ");
								fdSqlBld.append("'");
								fdSqlBld.append(beginValue);
								fdSqlBld.append("'");
							}
							
						}else{
							if(StringTools.isNotEmpty(dataSchema)){
								fdSqlBld.append(dataSchema+".");
							}
							fdSqlBld.append(attrId);
							fdSqlBld.append(" in (");
							String[] valueArray = beginValue.split(",");
							for(int i = 0; i < valueArray.length; i++){
								if(StringTools.isNotEmpty(valueArray[i])){
									if(!"1".equals(attrType)){
										fdSqlBld.append("'");
									}
									String val = valueArray[i];
									if(isAreaFalg){
										val = val.replaceAll("[ABC]+$", "");
									}
									fdSqlBld.append(val);
									if(!"1".equals(attrType)){
										fdSqlBld.append("'");
									}
									fdSqlBld.append(",");
								}
							}
							fdSqlBld.setLength(fdSqlBld.length() - 1);
							fdSqlBld.append(")");
						}
						
						fdSqlBld.append(" then '").append(fdName).append("' ");
					}else if("2".equals(beginType) || "1".equals(beginType) || "2".equals(endType) || "1".equals(endType)){
						boolean beginFlag = false;
						if(StringTools.isNotEmpty(beginValue)){
							beginFlag = true;
							// Only connection date columns get the schema prefix on range bounds.
							if(connectFlag && "2".equals(attrType) && StringTools.isNotEmpty(dataSchema)){
								fdSqlBld.append(dataSchema+".");
							}
							fdSqlBld.append(attrId);
							
							if("1".equals(beginType)){
								fdSqlBld.append(" > ");
							}else if("2".equals(beginType)){
								fdSqlBld.append(" >= ");
							}
							if("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)){
								if(connectFlag && "2".equals(attrType)){
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										if("4".equals(filterType)){
											beginValue = formatByMonth(beginType, beginValue);
										}else if("6".equals(filterType)){
											beginValue = fomatByDate(beginType, beginValue);
										}
										fdSqlBld.append("to_date('" + beginValue + "', 'yyyy-mm-dd hh24:mi:ss')");
									}else if("mysql".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
										if("4".equals(filterType)){
											beginValue = formatByMonth(beginType, beginValue);
										}else if("6".equals(filterType)){
											beginValue = fomatByDate(beginType, beginValue);
										}
										fdSqlBld.append("'" + beginValue + "'");
									}else if("spark".equalsIgnoreCase(dbType)){
										// Spark band bounds are quoted as stored, without the
										// month or day widening applied for the other databases.
										fdSqlBld.append("'" + beginValue + "'");
									}
								}else{
									fdSqlBld.append("'").append(beginValue).append("'");
								}
							}else{
								if(isAreaFalg){
									beginValue = beginValue.replaceAll("[ABC]+$", "");
								}
								if("1".equals(attrType)){
									fdSqlBld.append(beginValue);
								}else{
									fdSqlBld.append("'").append(beginValue).append("'");
								}
							}
						}
						 
						if(StringTools.isNotEmpty(endValue)){
							if(beginFlag){
								fdSqlBld.append(" and ");
							}
							if(connectFlag && "2".equals(attrType) && StringTools.isNotEmpty(dataSchema)){
								fdSqlBld.append(dataSchema+".");
							}
							fdSqlBld.append(attrId);
							
							if("1".equals(endType)){
								fdSqlBld.append(" < ");
								endType = "<";
							}else if("2".equals(endType)){
								fdSqlBld.append(" <= ");
								endType = "<=";
							}
							if("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)){
								if(connectFlag && "2".equals(attrType)){
									if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
										if("4".equals(filterType)){
											endValue = formatByMonth(endType, endValue);
										}else if("6".equals(filterType)){
											endValue = fomatByDate(endType, endValue);
										}
										fdSqlBld.append("to_date('" + endValue + "', 'yyyy-mm-dd hh24:mi:ss')");
									}else if("mysql".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
										if("4".equals(filterType)){
											endValue = formatByMonth(endType, endValue);
										}else if("6".equals(filterType)){
											endValue = fomatByDate(endType, endValue);
										}
										fdSqlBld.append("'" + endValue + "'");
									}else if("spark".equalsIgnoreCase(dbType)){
										fdSqlBld.append("'" + endValue + "'");
									}
								}else{
									fdSqlBld.append("'").append(endValue).append("'");
								}
							}else{
								if(isAreaFalg){
									endValue = endValue.replaceAll("[ABC]+$", "");
								}
								if("1".equals(attrType)){
									fdSqlBld.append(endValue);
								}else{
									fdSqlBld.append("'").append(endValue).append("'");
								}
							}
						}
						
						fdSqlBld.append(" then '").append(fdName).append("' ");
				
					}
				}
				
				fdSqlBld.append(" else '其它' end ");
				
				if(sparkHiveFlag){//spark/hive时按别名分组
					groupBySql.append(attrId).append(index).append(",");
				}else{
					groupBySql.append(fdSqlBld).append(",");
				}
				
				fdSqlBld.append(" as ").append(attrId).append(index);
				dimAttrList.add(attrId + index);
				
				selectSql.append(fdSqlBld).append(",");
				
				if(StringTools.isNotEmpty(dimOrder)){
					orderBySql.append(attrId).append(index);
					orderBySql.append(" ").append(dimOrder);
					orderBySql.append(",");
				}
				
			}else{
				if(Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())){
					String[] funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(dimAttrBean.getColumnScale());
					selectSql.append(funArray[0]);
					selectSql.append(dimAttrBean.getFieldName());
					selectSql.append(",").append(funArray[1]);
					selectSql.append(" as ").append(attrId).append(index);
					dimAttrList.add(attrId + index);
					if(sparkHiveFlag){
						groupBySql.append(attrId).append(index);
					}else{
						groupBySql.append(funArray[0]);
						groupBySql.append(dimAttrBean.getFieldName());
						groupBySql.append(",").append(funArray[1]);
					}
				}else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){//个性化格式化类型
					PersonalAttrSqlUtil.buildPersonalDimAttr(connectFlag, dimAttrBean, dbType, groupBySql, selectSql, index);
					
				}else if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)){//个性化指标
					String attrRule = dimAttrBean.getAttrRule();
					selectSql.append("(");
					selectSql.append(attrRule);
					selectSql.append(") as ").append(attrId).append(index);
					dimAttrList.add(attrId + index);
					if(sparkHiveFlag){
						groupBySql.append(attrId).append(index);
					}else{
						groupBySql.append("(");
						groupBySql.append(attrRule);
						groupBySql.append(")");
					}
					
				}else if("2".equals(attrType) && connectFlag){//当为连接时,时间类型自动取别名
					String formatField = null;
					if(StringTools.isNotEmpty(dataSchema)){
						formatField = dataSchema+"."+dimAttrBean.getAttrId();
					}else{
						formatField = dimAttrBean.getAttrId();
					}
					String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression, formatField);
					// When the format function returns the bare attribute id, the column is
					// selected without an alias and exposed to the inner query like a plain
					// column.
					if(!formatFunSql.equals(dimAttrBean.getAttrId())){
						selectSql.append(formatFunSql).append(" as ").append(attrId).append(index);
						dimAttrList.add(attrId + index);
						if(sparkHiveFlag){
							groupBySql.append(attrId).append(index);
						}else{
							groupBySql.append(formatFunSql);
						}
					}else{
						selectSql.append(formatFunSql);
						groupBySql.append(formatFunSql);
						addSelAttrId(formatFunSql, selAttrList);
					}
				}else{
					
					if(sparkHiveFlag){//spark/hive时维度放在内层查询，去掉多余的逗号
						if(StringTools.isNotEmpty(selectSql.toString())){
							selectSql.setLength(selectSql.length() - 1);
						}
						
					}else{
						if(StringTools.isNotEmpty(dataSchema)){
							selectSql.append(dataSchema+".");
						}
						selectSql.append(dimAttrBean.getAttrId());
					}
					groupBySql.append(dimAttrBean.getAttrId());
					addSelAttrId(dimAttrBean.getAttrId(), selAttrList);
				}
				selectSql.append(",");
				groupBySql.append(",");
				
				// Dimension ordering: REPORT by field name; spark/hive, PERSONAL, and FORMAT on
				// connections by the indexed alias; anything else by the attribute id, with the
				// schema prefix put first in every case.
				if(StringTools.isNotEmpty(dimOrder)){
					if(StringTools.isNotEmpty(dataSchema)){
						orderBySql.append(dataSchema+".");
					}
					if(Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())){
						orderBySql.append(dimAttrBean.getFieldName());
					}else if(sparkHiveFlag || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass) || (connectFlag && Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass))){
						orderBySql.append(dimAttrBean.getAttrId()+index);
					}else{
						orderBySql.append(dimAttrBean.getAttrId());
					}
					orderBySql.append(" ").append(dimOrder);
					orderBySql.append(",");
				}
				
				if(sparkHiveFlag && StringTools.isNotEmpty(selectSql.toString()) && selectSql.length()==1 && selectSql.indexOf(",")==0){
					selectSql.setLength(selectSql.length() - 1);
				}
			}
			// The last dimension with parent info sets the list that getWhereSql turns into
			// drill-down conditions.
			List<DataAttrBean> parDimList = dimAttrBean.getParentDimInfo();
			if(null != parDimList && parDimList.size() > 0){
				parDimArray = parDimList;
			}
			index++;
		}
		return parDimArray;
	}
	
	 /**
	  * getCaseWhenSqlForConnect:(连接对象时日期分档条件的SQL). <br/> 
	  * 
	  * @param filterType 时间查询类型
	  * @param dbType 数据库类型
	  * @param attrId 属性标识
	  * @param beginValue 开始时间或开始日期值
	  * @param dataSchema 数据模式
	  * @return caseWhenSql
	  */
	private static StringBuilder getCaseWhenSqlForConnect(String filterType, String dbType, String attrId, String beginValue, String dataSchema){
		// Writes the condition for a band that matches one date on a connection, with the value
		// inlined in single quotes. Type 4 treats the value as a year-month and forms a half-open
		// range from value-01 to the date DateUtil.convertDate derives; type 6 uses the day itself
		// as the lower bound; type 7 compares for equality. oracle/postgresql wrap the values in
		// to_date, and db2 appends 00:00:00.
		StringBuilder caseWhenSql = new StringBuilder();
		if("4".equals(filterType)){
			beginValue = beginValue + "-01";
			String nextMonth = DateUtil.convertDate(beginValue, "yyyy-MM-dd", 2, 1);
			if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
				
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" >= to_date('" + beginValue + "','yyyy-mm-dd')");
				caseWhenSql.append(" and ");
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" < to_date('" + nextMonth + "','yyyy-mm-dd')");
				
			}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
				
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" >= '" + beginValue + "'");
				caseWhenSql.append(" and ");
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" < '" + nextMonth + "'");
				
			}else if("db2".equalsIgnoreCase(dbType)){
				
				beginValue = beginValue + " 00:00:00";
				nextMonth = nextMonth + " 00:00:00";
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" >= '" + beginValue + "'");
				caseWhenSql.append(" and ");
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" < '" + nextMonth + "'");
				
			}
		}else if("6".equals(filterType)){
			String tomorrow = DateUtil.convertDate(beginValue, "yyyy-MM-dd", 6, 1);
			if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
				
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" >= to_date('" + beginValue + "','yyyy-mm-dd')");
				caseWhenSql.append(" and ");
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" < to_date('" + tomorrow + "','yyyy-mm-dd')");
				
			}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType)){
				
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" >= '" + beginValue + "'");
				caseWhenSql.append(" and ");
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" < '" + tomorrow + "'");
				
			}else if("db2".equalsIgnoreCase(dbType)){
				
				beginValue = beginValue + " 00:00:00";
				tomorrow = tomorrow + " 00:00:00";
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" >= '" + beginValue + "'");
				caseWhenSql.append(" and ");
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId);
				caseWhenSql.append(" < '" + tomorrow + "'");
				
			}
		}else if("7".equals(filterType)){
			if("oracle".equalsIgnoreCase(dbType) || "postgresql".equalsIgnoreCase(dbType)){
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId).append(" = ");
				caseWhenSql.append("to_date( '" + beginValue + "', 'yyyy-mm-dd hh24:mi:ss')");
			}else if("mysql".equalsIgnoreCase(dbType) || "spark".equalsIgnoreCase(dbType) || "db2".equalsIgnoreCase(dbType)){
				if(StringTools.isNotEmpty(dataSchema)){
					caseWhenSql.append(dataSchema+".");
				}
				caseWhenSql.append(attrId).append(" = '" + beginValue + "'");
			}
		}
		return caseWhenSql;
	}
	
	/**
	 *
	 * getDimAuthoritySql:(获取在多维报表中数据维度权限对应的条件串). <br/> 
	 *
	 * @param allAttr 所有属性
	 * @param whereTextBeanList 贮参值
	 * @param dbType 数据库类型
	 * @return 获取在多维报表中数据维度权限对应的条件串
	 */
	private static String getDimAuthoritySql(List<DataAttrBean> allAttr, List<WhereTextBean> whereTextBeanList, String dbType){
		// Builds the dimension-authority condition: each attribute with a dimId and a non-empty
		// code array adds col in(...), joined by and, and each code loses one trailing A, B or C.
		// Spark writes the codes inline, quoted unless the attribute type is 1; other databases
		// bind each code with a bean typed by the attribute type, after any beans already in the
		// list. dbType must be non-null. Codes 11A and 12 give region in(?,?) binding 11 and 12.
		StringBuilder dimAuthoritySql = new StringBuilder();
		for(DataAttrBean dataAttrBean : allAttr){
			String attrId = dataAttrBean.getAttrId();
			String dimId = dataAttrBean.getDimId();
			String dataSchema = dataAttrBean.getDataSchema();
			String[] dimCodeArray = dataAttrBean.getDimCodeArray();
			String attrType = dataAttrBean.getAttrType();
			if(StringTools.isNotEmpty(dimId) && null != dimCodeArray && dimCodeArray.length > 0){
				if(dimAuthoritySql.length() > 0){
					dimAuthoritySql.append(" and ");
				}
				if(StringTools.isNotEmpty(dataSchema)){
					dimAuthoritySql.append(dataSchema+".");
				}
				dimAuthoritySql.append(attrId).append(" in(");
				for(String dimCode : dimCodeArray){
					if(StringTools.isNotEmpty(dimCode)){
						if(dbType.equalsIgnoreCase("spark")){
							if(!"1".equals(attrType)){
								dimAuthoritySql.append("'");
							}
							dimAuthoritySql.append(dimCode.replaceAll("[ABC]{1}$", ""));
							if(!"1".equals(attrType)){
								dimAuthoritySql.append("'");
							}
							dimAuthoritySql.append(",");
						}else{
							WhereTextBean textBean = new WhereTextBean();
							textBean.setWhereText(dimCode.replaceAll("[ABC]{1}$", ""));
							textBean.setWhereType(attrType);
							whereTextBeanList.add(textBean);
							dimAuthoritySql.append("?");
							dimAuthoritySql.append(",");
						}
					}
				}
				// Removes the comma after the last code.
				dimAuthoritySql.setLength(dimAuthoritySql.length()-1);
				dimAuthoritySql.append(")");
			}
		}
		return dimAuthoritySql.toString();
	}
}
