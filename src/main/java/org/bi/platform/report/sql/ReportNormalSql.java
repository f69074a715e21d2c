/*
 * Turns chart and table report settings into SQL text. getDataViewSQL and getTabDataSql fill
 * separate select, group by and order by builders. Dimensions go in first, binned into CASE labels
 * when rules exist, and measures follow, with or without aggregates. getWhereSql and
 * getDimAuthoritySql add the filter text and put bind values into the caller's whereList in
 * placeholder order, while Spark literals and indicator conditions are written inline after
 * escaping. For split storage, getTabSuffixByWhere picks table suffixes so the source becomes one
 * renamed table or a union. On Spark or Hive, computed dimensions make the query wrap a subquery.
 */
package org.bi.platform.report.sql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.bace.ResultBean;
import org.bi.bace.WhereTextBean;
import org.bi.db.util.DBFactory;
import org.bi.platform.report.bean.ReportSqlBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.util.Constant;
import org.bi.util.DBQueryCacheUtil;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;

/**
 * Has no fields, so the builders and lists passed between methods carry all state for one call.
 * The logger is inherited; it records the storage query and a bin id that has no rules.
 */
public class ReportNormalSql extends ReportSqlBase{
    
    /**
     * Builds the chart query in this order: storage suffixes, dimension and graph columns,
     * measures, filters, source table, then assembly. The result has the shape select <columns>
     * from <source> [where ...] [group by ...] [order by ...], optionally wrapped as an outer
     * select over a subquery aliased tz1. Bind values for the '?' placeholders are appended to
     * reportSqlBean's whereList as a side effect.
     */
    public String getDataViewSQL(ReportSqlBean reportSqlBean) throws Exception{
        ChartParamBean paramBean = reportSqlBean.getChartParamBean();
        DBInfoBean dbInfoBean = reportSqlBean.getDbInfoBean(); 
        List<WhereTextBean> whereList = reportSqlBean.getWhereList(); 
        Map<String, List<LevelRuleBean>> fdCacheMap = reportSqlBean.getFdCacheMap(); 
        // The connection is used here only to run the storage query in getTabSuffixByWhere.
        Connection dbConn = reportSqlBean.getDbConn();
        // attrList supplies the candidate column ids for the per-table inner select that
        // getInnerSql builds when more than one table suffix is found.
        List<String> attrList = reportSqlBean.getAttrList();
        List<DataAttrBean> filterArray = paramBean.getFilterArray();
        DBInfoBean connectDBInfo = paramBean.getConnectDBInfo();
        String connectTab = paramBean.getConnectTable();
        boolean connectFlag = false;
        String dbType = paramBean.getDataType();
        // Spark and Hive (case-insensitive) change two later steps: the query may be wrapped in a
        // subquery, and measures are ordered by their alias instead of by a repeated aggregate
        // expression.
        boolean sparkHiveFlag = "spark".equalsIgnoreCase(dbType)||("hive".equalsIgnoreCase(dbType));
        // A non-empty connect table switches format-class columns to the database's own date
        // formatting and enables the Spark/Hive wrapping test.
        if (StringTools.isNotEmpty(connectTab)) {
            connectFlag = true;
        }
        String chartType = paramBean.getChartType();
        
        //是否是分库分表的报表
        List<String> tabSuffixList = null;
        
        // Same getter as connectDBInfo above, so both names refer to one bean.
        DBInfoBean conDBBean = paramBean.getConnectDBInfo();
        
        //分库分表
        if (null != conDBBean&&!"0".equals(conDBBean.getTablesStorage())) {
            // Any storage mode other than "0" asks getTabSuffixByWhere for matching suffixes, and
            // so does a null mode, since "0".equals(null) is false. Otherwise tabSuffixList stays
            // null, which later means a single unsplit source.
            tabSuffixList = getTabSuffixByWhere(paramBean.getDateAttrCode(), paramBean.getDateExpression(),
                                                paramBean.getDateFilterType(), connectDBInfo, filterArray, dbConn);
        }
        
        if (null != conDBBean&&"1".equals(conDBBean.getTablesStorage())) {
            
        }
        
        StringBuilder sql = new StringBuilder();
        
        List<DataAttrBean> dimArray = paramBean.getDimArray();//维度
        List<DataAttrBean> graphArray = paramBean.getGraphArray();//X、Y轴
        List<DataAttrBean> parDimArray = null;//父节点列表
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        // allAttr gathers dimension, graph and attribute columns in that order so
        // getDimAuthoritySql can check each for permission codes; it plays no part in the select
        // list.
        List<DataAttrBean> allAttr = new ArrayList<DataAttrBean>();//所有列
        if (null != dimArray&&dimArray.size()>0) {//加入维度列
            allAttr.addAll(dimArray);
        }
        if (null != graphArray&&graphArray.size()>0) {//加入图形列
            allAttr.addAll(graphArray);
        }
        if (null != attrArray&&attrArray.size()>0) {//加入属性列
            allAttr.addAll(attrArray);
        }
        
        // Each builder collects comma-terminated entries; the trailing comma is cut when the
        // pieces are assembled at the end.
        StringBuilder selectSql = new StringBuilder();
        StringBuilder groupBySql = new StringBuilder();
        StringBuilder orderBySql = new StringBuilder();
        
        int muTabNum = 0;
        if (null != tabSuffixList) {
            muTabNum = tabSuffixList.size();
        }
        // The suffix count is written back to paramBean: 0 means no split, 1 a single renamed
        // table, and more a union of tables.
        paramBean.setMuTabNum(muTabNum);
        // isGroupTag turns true once a measure has an aggregate; without one no group by clause is
        // emitted, even though groupBySql has content.
        boolean isGroupTag = false;
        boolean filterFlag = false;
        // dimAttrList receives the alias names given to computed dimension columns (attrId plus
        // position) and, for personal-class plain measures, their attrId.
        List<String> dimAttrList = new ArrayList<String>();
        //分析维度信息
        if (null != dimArray) {
            // Dimensions go first so their columns lead the select list. The call returns the
            // parent-dimension list of the last dimension that has one, or the list passed in.
            parDimArray =  getDimAttrSql(dimArray,paramBean,parDimArray,selectSql,groupBySql,orderBySql,fdCacheMap,dimAttrList);
        }
        
        //分析X、Y轴信息
        if (null != graphArray&&graphArray.size()>0) {
            // Graph (X/Y axis) columns are appended after the dimensions. parDimArray from the
            // first call is kept unless a graph column carries its own parent list. Positions
            // restart at 0 in this call.
            parDimArray = getDimAttrSql(graphArray,paramBean,parDimArray,selectSql,groupBySql,orderBySql,fdCacheMap,dimAttrList);
        }
        
        StringBuilder outSelBuf = new StringBuilder();
        
        boolean inTabFlag = false;
        List<String> selAttrList = null;
        // With a connect table on Spark or Hive, groupBySql differs from selectSql when some
        // dimension is a computed expression with an alias, for example select 'case ... as d0,'
        // versus group 'd0,'. The query is then wrapped so the outer level can group by the alias.
        // Plain columns produce identical text in both builders and need no wrapping.
        if (connectFlag && sparkHiveFlag) {//spark或者hive
            if (!groupBySql.toString().equals(selectSql.toString())) {
                // The outer select starts with the dimension group-by entries (aliases for
                // computed columns). selAttrList is created to collect the raw columns the inner
                // select must expose for measures and indicator filters.
                outSelBuf.append(groupBySql);
                selAttrList = new ArrayList<String>();
                inTabFlag = true;
            }
        }
        
        String asName = "";
        String[] funArray = null;
        String[] roundArray = null;
        //分析属性信息
        for (DataAttrBean attrBean : attrArray) {
            String funcId = attrBean.getFuncId();
            String attrClass = attrBean.getAttrClass();
            asName = "";
            // A function id marks an aggregate measure. filterFlag is reset here so one measure's
            // filter state does not carry into the next.
            if (StringTools.isNotEmpty(funcId)) {//存在聚合函数
                filterFlag = false;
                isGroupTag = true;
                
                List<DataAttrBean> filterList = attrBean.getFilterList();
                
                // Per-measure filters matter only for indicator charts, where they become a CASE
                // condition inside the aggregate.
                if (null!=filterList&&filterList.size()>0) {
                    filterFlag = true;
                }
                
                if ("avg".equalsIgnoreCase(funcId)) {//平均数
                    // Averages are rounded to 2 decimals. getRoundFunc returns a two-part wrapper:
                    // part 0 goes before the aggregate here, and part 1 follows a comma after the
                    // closing parenthesis below.
                    funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(2);
                    outSelBuf.append(funArray[0]);
                }
                
                // The function id is written verbatim as the SQL function name, e.g. sum( or
                // count(.
                outSelBuf.append(funcId).append("(");
                
                if ("avg".equalsIgnoreCase(funcId)) {//平均数
                    
                    if (org.bi.util.Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType)&&filterFlag) {
                        // For an indicator chart the argument becomes case when <filters> then
                        // <value> end. A CASE without ELSE yields NULL for non-matching rows,
                        // which SQL aggregates skip, so only filtered rows count. getIndicatorSQL
                        // also registers the filter columns in selAttrList.
                        String indicatorSQL = getIndicatorSQL(paramBean.getDataType(),
                                                              paramBean.getConnectTable(),attrBean.getFilterList(),selAttrList);
                        
                        if (indicatorSQL.length()>0) {
                            outSelBuf.append("case when ");
                            outSelBuf.append(indicatorSQL);
                            outSelBuf.append(" then ");
                        } else {
                            // An empty condition leaves the argument unwrapped; clearing
                            // filterFlag stops the matching ' end' from being written.
                            filterFlag = false;
                        }
                    }
                                        
                    // Inside avg the report column itself is not rounded, because the whole
                    // average is rounded to 2 decimals. Personal attributes contribute their rule
                    // expression and other classes their attrId.
                    if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {
                        outSelBuf.append(attrBean.getFieldName());
                    } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                        String rule = attrBean.getAttrRule();
                        outSelBuf.append(rule);
                    } else {
                        outSelBuf.append(attrBean.getAttrId());
                    }
                    
                    // Closes the CASE opened above, before the aggregate's own parenthesis, so the
                    // nesting reads avg(case ... end).
                    if (org.bi.util.Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType)&&filterFlag) {
                        outSelBuf.append(" end");
                    }
                    
                } else {
                    
                    // Same indicator wrapping as the avg branch, for every other aggregate
                    // function.
                    if (org.bi.util.Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType)&&filterFlag) {
                        
                        String indicatorSQL = getIndicatorSQL(paramBean.getDataType(),
                                                              paramBean.getConnectTable(),attrBean.getFilterList(),selAttrList);
                        
                        if (indicatorSQL.length()>0) {
                            outSelBuf.append("case when ");
                            outSelBuf.append(indicatorSQL);
                            outSelBuf.append(" then ");
                        } else {
                            filterFlag = false;
                        }
                    }
                    
                    if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {//报表
                        // A report column is rounded to its own column scale before aggregation,
                        // giving func(<part 0>field,<part 1>) with both parts from getRoundFunc.
                        roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
                        
                        outSelBuf.append(roundArray[0]);
                        outSelBuf.append(attrBean.getFieldName());
                        
                        outSelBuf.append(",").append(roundArray[1]);
                    } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                        // Format-class measures get their expression from PersonalAttrSqlUtil,
                        // which appends to outSelBuf and is given connectFlag and dbType.
                        PersonalAttrSqlUtil.buildPersonalAttr(connectFlag, attrBean, dbType, outSelBuf);
                    } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                        String rule = attrBean.getAttrRule();
                        outSelBuf.append(rule);
                        
                    } else {
                        outSelBuf.append(attrBean.getAttrId());
                    }
                    
                    if (org.bi.util.Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType)&&filterFlag) {
                        outSelBuf.append(" end");
                    }

                }
                
                // Closes the aggregate after any CASE has been closed.
                outSelBuf.append(")");
                
                if ("avg".equalsIgnoreCase(funcId)) {//平均数
                    // Second part of the 2-decimal wrapper that was opened before the function
                    // name.
                    funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(2);
                    outSelBuf.append(",").append(funArray[1]);
                }
                
                // The alias joins function id and attribute id without a separator; e.g. funcId
                // sum and attrId m1 give summ1. The order by below reuses this alias.
                asName = funcId+attrBean.getAttrId();
                outSelBuf.append(" as ").append(asName);
                outSelBuf.append(",");
                
                //加入select属性中
                addSelAttrId(attrBean.getAttrId(),selAttrList);
            } else {
                // Non-aggregate report column: rounded to its scale, aliased to attrId, and
                // grouped by the raw fieldName rather than by the alias.
                if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {//报表
                    funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
                    
                    outSelBuf.append(funArray[0]);
                    outSelBuf.append(attrBean.getFieldName());
                    
                    outSelBuf.append(",").append(funArray[1]);
                    
                    asName = attrBean.getAttrId();
                    outSelBuf.append(" as ").append(asName);
                    
                    groupBySql.append(attrBean.getFieldName());
                } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                    String rule = "";
                    // With a connect table, the format rule is applied by the database's date
                    // format function on fieldName and grouped by that expression. Otherwise
                    // customAttrSql gives a substring of the source column, and the grouping uses
                    // the attrId alias.
                    if (connectFlag) {
                        String dataColumn = attrBean.getFieldName();
                        String dataFormat = attrBean.getAttrRule();
                        rule = DBFactory.getInstance(dbType).getDateFormat(dataColumn, dataFormat);
                        groupBySql.append(rule);
                    } else {
                        // Passing "where" as funcId makes customAttrSql leave out its own alias,
                        // so the ' as attrId' below is the only one.
                        rule = customAttrSql(attrBean, "where");
                        groupBySql.append(attrBean.getAttrId());
                    }
                    
                    outSelBuf.append(rule);
                    
                    asName = attrBean.getAttrId();
                    outSelBuf.append(" as ").append(asName);
                } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                    String attrRule = attrBean.getAttrRule();
                    // The personal rule is wrapped in parentheses so an alias can follow any
                    // compound expression. It is grouped by the alias, and its id is recorded in
                    // dimAttrList.
                    outSelBuf.append("(");
                    outSelBuf.append(attrRule);
                    
                    asName = attrBean.getAttrId();
                    outSelBuf.append(") as ").append(asName);
                    
                    dimAttrList.add(attrBean.getAttrId());
                    
                    groupBySql.append(attrBean.getAttrId());
                } else {
                    // Any other class is treated as a raw column name, used for both selecting and
                    // grouping.
                    outSelBuf.append(attrBean.getAttrId());
                    groupBySql.append(attrBean.getAttrId());
                }
                // Both builders get a trailing comma here. The aggregate branch adds its own comma
                // to outSelBuf and nothing to groupBySql.
                outSelBuf.append(",");
                groupBySql.append(",");
            }
            
            // sortDirection turns any non-empty order into desc or asc and returns empty or null
            // unchanged, so an attribute without an order skips this block.
            String attrOrder = sortDirection(attrBean.getOrderBy());
            if (StringTools.isNotEmpty(attrOrder)) {
                // On Spark or Hive, and for plain columns, ordering uses the alias, or attrId when
                // no alias was set.
                if (sparkHiveFlag || StringTools.isEmpty(funcId)) {
                    orderBySql.append(StringTools.isNotEmpty(asName)?asName:attrBean.getAttrId()).append(" ").append(attrOrder);
                } else {
                    // Elsewhere an aggregated measure is ordered by repeating func(expression)
                    // instead of its alias. Report columns use fieldName without rounding, and
                    // format columns rebuild their substring or date format.
                    orderBySql.append(attrBean.getFuncId()).append("(");
                    
                    if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {//报表
                        orderBySql.append(attrBean.getFieldName());
                    } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                        String rule = "";
                        if (connectFlag) {
                            String dataColumn = attrBean.getFieldName();
                            String dataFormat = attrBean.getAttrRule();
                            rule = DBFactory.getInstance(dbType).getDateFormat(dataColumn, dataFormat);
                        } else {
                            // funcId is non-empty in this branch, so customAttrSql leaves out the
                            // alias and the substring can sit inside the aggregate.
                            rule = customAttrSql(attrBean, funcId);
                        }
                        orderBySql.append(rule);
                    } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                        String rule = attrBean.getAttrRule();
                        orderBySql.append(rule);
                        
                    } else {
                        orderBySql.append(attrBean.getAttrId());
                    }
                    
                    orderBySql.append(") ");
                    orderBySql.append(attrOrder);
                }
                orderBySql.append(",");
            }
        }
        
        //数据过滤信息
        String whereSql = getWhereSql(paramBean.getDataType(),paramBean.getConnectTable(),filterArray, whereList, parDimArray);
        
        // Permission conditions are joined after the filter conditions with ' and '. Their bind
        // values follow the filter values in whereList, which matches the order of their '?' in
        // the text.
        String dimAuthoritySql = getDimAuthoritySql(allAttr, whereList,paramBean.getDataType());
        if (StringTools.isNotEmpty(dimAuthoritySql)) {
            if (StringTools.isNotEmpty(whereSql)) {
                whereSql = whereSql+" and "+dimAuthoritySql;
            } else {
                whereSql = dimAuthoritySql;
            }
        }
        
        //数据平台报表分析sql
        String innerSql = "";
        
        // The source is chosen by split count. With a connect table, 1 suffix replaces each '$' in
        // the table name, more suffixes form a union, and 0 uses the name as is. Without a connect
        // table the source is dbSchema.dataId.
        if (StringTools.isNotEmpty(paramBean.getConnectTable())) {//连接上数据库
            if (muTabNum ==1) {
                // replaceAll treats its first argument as a regex, hence the escaped dollar to
                // match a literal '$'. The suffix is used as a replacement string, where '$' and
                // backslash have special meaning.
                innerSql = paramBean.getConnectTable().replaceAll("\\$", tabSuffixList.get(0));
            } else if (muTabNum >1) {
                // For a union, one inner select list is built from the attrList ids found in the
                // select, where or order by text, and it is repeated for each suffix table.
                innerSql = getInnerSql(attrList, selectSql, whereSql, orderBySql);
                
                StringBuilder insb = new StringBuilder();
                for (String tabSuff : tabSuffixList) {
                    // Each table gets its own where clause, because the outer query adds none for
                    // two or more tables. With connect table t_$ and suffixes s1 and s2, the text
                    // becomes (<inner> from t_s1 where ... union all <inner> from t_s2 where ...)
                    // tt1.
                    insb.append(innerSql).append(" from ").append(paramBean.getConnectTable().replaceAll("\\$", tabSuff));
                    
                    if (StringTools.isNotEmpty(whereSql)) {
                        insb.append(" where ").append(whereSql);
                    }
                    insb.append(" union all ");
                }
                // ' union all ' is 11 characters, so this removes the separator left after the
                // last table.
                insb.setLength(insb.length()-11);
                innerSql = "("+insb+") tt1 ";
            } else {
                innerSql = paramBean.getConnectTable();
            }
        } else {
            innerSql = dbInfoBean.getDbSchema()+"."+paramBean.getDataId();
        }
        
        if (inTabFlag) {
            // Wrapped form: select <aliases and measures> from (select <dimension expressions><raw
            // columns> from <source> [where] ) tz1, so the outer group by can refer to inner
            // aliases.
            sql.append("select ").append(outSelBuf.substring(0,outSelBuf.length()-1)).append(" from (");
            sql.append("select ");
            sql.append(selectSql);
            for (String attr : selAttrList) {
                sql.append(attr);
                sql.append(",");
            }
            // Drops the comma after the last raw column, or after the last dimension expression
            // when selAttrList is empty.
            sql.setLength(sql.length()-1);
            sql.append(" from ");
        } else if (StringTools.isNotEmpty(outSelBuf.toString())) {
            // Unwrapped form: dimension entries keep their trailing comma because measures follow;
            // only the measures' last comma is removed.
            sql.append("select ").append(selectSql).append(outSelBuf.substring(0,outSelBuf.length()-1)).append(" from ");
        } else {
            // With no measures the select list is the dimension entries alone, minus their final
            // comma.
            sql.append("select ").append(selectSql.substring(0,selectSql.length()-1)).append(" from ");
        }
        
        sql.append(innerSql);
        
        // With two or more tables the conditions were already placed inside each union branch.
        if (StringTools.isNotEmpty(whereSql)&&muTabNum<2) {
            sql.append(" where ").append(whereSql);
        }
        
        if (inTabFlag) {
            // Closes the subquery; the group by and order by below then apply to the outer select.
            sql.append(" ) tz1 ");
        }
        
        //分组信息
        if (isGroupTag&&groupBySql.length()>0) {
            // Group by is emitted only when some measure is aggregated; with plain columns only,
            // one row per source row comes back.
            sql.append(" group by ").append(groupBySql.substring(0, groupBySql.length()-1));
        }
        
        //排序信息
        if (orderBySql.length()>0) {
            // Order by lists the dimension orders first, from getDimAttrSql, then the measure
            // orders, in the order they were appended.
            sql.append(" order by ").append(orderBySql.substring(0, orderBySql.length()-1));
        }
        
        return sql.toString();
    }

    
    /**
     * 说明：指标条件sql
     *
     * @param dbType
     * @param dataTable
     * @param filterArray
     * @param selAttrList 
     * @return
     */
    private String getIndicatorSQL(String dbType, String dataTable,
                                   List<DataAttrBean> filterArray, List<String> selAttrList) {
        
        // Produces the condition for an indicator measure's case when, with values written inline
        // as SQL literals instead of '?' placeholders. The branches follow getWhereSql, and
        // filters are joined with ' and '. Each filter attribute is added to selAttrList so a
        // wrapped inner select exposes it. Returns an empty string when no filter has a value.
        StringBuilder whereSql = new StringBuilder();
        
        String valText;
        for (DataAttrBean filterBean : filterArray) {
            
            String attrType = filterBean.getAttrType();
            String attrId = filterBean.getAttrId();
            String defFilterType = filterBean.getDefFilterType();
            String filterType = filterBean.getFilterType();
            String filterValue = filterBean.getFilterValue();
            String filterAttrType = filterBean.getFilterAttrType();
            String filterValueType = filterBean.getFilterValueType();
            String expression = filterBean.getExpression();
            
            //加入select属性中
            addSelAttrId(attrId,selAttrList);
            // Values are escaped for the target database before any branch uses them. A null value
            // stays null, and the filter is skipped by the check below.
            filterValue = escapeText(dbType, filterValue);
            
            if (StringTools.isNotEmpty(filterValue)) {
                // A separator is needed only when an earlier filter already wrote a condition.
                if (whereSql.length() > 0) {
                    whereSql.append(" and ");
                }
                
                if ("1".equals(filterType)||"3".equals(filterType)) {//不等于或者等于过滤类型
                    // Date attribute with equality: if the data's date type differs from the
                    // filter's value type, a prefix LIKE on the text is used, so a month value
                    // matches every date-time that begins with it.
                    if ("3".equals(filterType)&&"2".equals(attrType)) {//日期

                        if (null!=filterAttrType&&!filterAttrType.equals(filterValueType)) {//数据日期类型与过滤日期不一致
                            
                            whereSql.append(attrId).append(" like ").append("'"+filterValue+"%'");
                        } else if (StringTools.isNotEmpty(dataTable)){//数据库存在的表
                            

                            // Month filter against a connected table: a half-open range from the
                            // month's first day (value plus -01) up to, but not including, the
                            // value DateUtil.convertDate returns. Oracle and PostgreSQL compare
                            // via to_date, MySQL and Spark via strings, and DB2 via strings
                            // carrying 00:00:00.
                            if ("4".equals(filterValueType)) {//按月
                                
                                String nextMonth = DateUtil.convertDate(filterValue+"-01", "yyyy-MM-dd", 2, 1);
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg 
                                    whereSql.append(attrId).append(" >= ");
                                    whereSql.append("to_date('").append(filterValue+"-01").append("'");
                                    whereSql.append(",'yyyy-mm-dd')");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ");
                                    whereSql.append("to_date('"+nextMonth+"', 'yyyy-mm-dd')");
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)) {//mysql
                                    whereSql.append(attrId).append(" >= '"+filterValue+"-01"+"'");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < '"+nextMonth+"'");
                                } else if ("db2".equalsIgnoreCase(dbType)) {//db2
                                    whereSql.append(attrId).append(" >= '").append(filterValue).append("-01 00:00:00").append("'");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < '").append(nextMonth).append(" 00:00:00").append("'");
                                } 
                            } else if ("6".equals(filterValueType)) {//按日
                                // Day filter: the same half-open pattern, from the day itself to
                                // the day DateUtil.convertDate returns, so times within the day
                                // are included.
                                String tomorrow = DateUtil.convertDate(filterValue,
                                                                       "yyyy-MM-dd", 6, 1);
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                                    whereSql.append(attrId).append(" >= ");
                                    whereSql.append("to_date('"+filterValue+"', 'yyyy-mm-dd')");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ");
                                    whereSql.append("to_date('" + tomorrow +"', 'yyyy-mm-dd')");
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)) {//mysql,spark
                                    whereSql.append(attrId).append(" >= '"+filterValue+"'");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < '" + tomorrow + "'");
                                } else if ("db2".equalsIgnoreCase(dbType)) {//db2
                                    whereSql.append(attrId).append(" >= '").append(filterValue).append(" 00:00:00").append("'");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < '").append(tomorrow).append(" 00:00:00").append("'");
                                }
                            } else if ("7".equals(filterValueType)) {//年月日
                                // Full timestamp value: exact equality, parsed with a 24-hour mask
                                // on Oracle and PostgreSQL.
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                                    whereSql.append(attrId).append(" = ");
                                    whereSql.append("to_date('" + filterValue + "', 'yyyy-mm-dd hh24:mi:ss')");
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {//mysql
                                    whereSql.append(attrId).append(" = ").append("'" + filterValue + "'");
                                }
                            }
                        } else {
                            // Without a connected table the date is compared as plain text.
                            whereSql.append(attrId).append(" = ").append("'"+filterValue+"'");
                        }
                    } else if ("3".equals(filterType)&&"3".equals(attrType)){
                        // Text-type attribute with a date value type: the value is reformatted
                        // with DateUtil.formatDateTime using the attribute's expression, so it
                        // lines up with the stored text.
                        if ("4".equals(filterValueType)||"6".equals(filterValueType)||"7".equals(filterValueType)) {
                            filterValue = DateUtil.formatDateTime(filterValue,expression);
                            whereSql.append(attrId).append(" = ").append("'"+filterValue+"'");
                        } else if ("null".equalsIgnoreCase(filterValue)) {
                            whereSql.append(attrId).append(" is null");
                            
                        } else {
                            whereSql.append(attrId).append(" = ").append("'"+filterValue+"'");
                        }
                    } else if ("3".equals(filterType)&&"1".equals(attrType)&&"spark".equalsIgnoreCase(dbType)) {//spark
                        // Spark numeric equality: numberText leaves a numeric value unquoted and
                        // quotes anything else.
                        whereSql.append(attrId).append(" = ").append(numberText(filterValue));
                    } else {
                        // Remaining equality cases and filter type 1 become an IN list of the
                        // comma-separated values. Empty pieces are skipped, numeric attributes go
                        // through numberText, and other types are quoted. The last comma is
                        // replaced by the closing parenthesis.
                        String[] filterValArray = filterValue.split(",");
                        
                        whereSql.append(attrId).append(" in(");
                        for (String valText1 : filterValArray) {
                            if (StringTools.isNotEmpty(valText1)) {
                                if (!"1".equals(attrType)) {
                                    whereSql.append("'");
                                }
                                whereSql.append("1".equals(attrType)?numberText(valText1):valText1);
                                
                                if (!"1".equals(attrType)) {
                                    whereSql.append("'");
                                }
                                whereSql.append(",");
                            }
                        }
                        whereSql.setLength(whereSql.length() - 1);
                        whereSql.append(")");
                    }
                } else if ("2".equals(filterType)) {//区间
                    // Range filter: each comma-separated part starts with an operator, e.g.
                    // '>=10,<20' gives attr>=10 and attr<20. A two-character prefix <= or >= is
                    // split off first; otherwise the first character is taken as the operator.
                    String[] filterValArray = filterValue.split(",");
                    
                    boolean isAdd = false;
                    for (String filterVal : filterValArray) {
                        if (StringTools.isNotEmpty(filterVal)) {
                            if (isAdd) {
                                whereSql.append(" and ");
                            }
                                        whereSql.append(attrId);
                                        if (filterVal.startsWith("<=")||filterVal.startsWith(">=")) {
                                            valText = filterVal.substring(2);
                                            whereSql.append(filterVal.substring(0, 2)).append("?");
                                        } else {
                                            valText = filterVal.substring(1);
                                            whereSql.append(filterVal.substring(0, 1)).append("?");
                                        }
                                        
                                        // The '?' appended with the operator is removed at once,
                                        // so the inline literal follows the operator directly.
                                        whereSql.setLength(whereSql.length() - 1);
                            if (StringTools.isNotEmpty(dataTable)) {
                                // Date attribute against a connected table: month and day values
                                // are stretched to a full timestamp by formatByMonth or
                                // fomatByDate according to the operator. They are then compared
                                // via to_date on Oracle and PostgreSQL, or as a quoted string
                                // elsewhere.
                                if ("2".equals(attrType)) {
                                    
                                    
                                    if ("4".equals(filterValueType)||"6".equals(filterValueType)||"7".equals(filterValueType)) {
                                        if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {
                                            if ("4".equals(filterValueType)) {
                                                valText = formatByMonth(filterVal, valText);
                                            } else if ("6".equals(filterValueType)) {
                                                valText = fomatByDate(filterVal, valText);
                                            }
                                            whereSql.append("to_date('"+valText+"', 'yyyy-mm-dd hh24:mi:ss')");
                                        } else if ("mysql".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {
                                            if ("4".equals(filterValueType)) {
                                                valText = formatByMonth(filterVal, valText);
                                            } else if ("6".equals(filterValueType)) {
                                                valText = fomatByDate(filterVal, valText);
                                            }
                                            whereSql.append("'"+valText+"'");
                                        } else {
                                            whereSql.append("'"+valText+"'");
                                        }
                                    }
                                } else if ("3".equals(attrType)) {
                                    
                                    if ("4".equals(filterValueType)||"6".equals(filterValueType)||"7".equals(filterValueType)) {
                                        // A text attribute with a date value type is reformatted
                                        // with the attribute's expression before quoting.
                                        valText = DateUtil.formatDateTime(valText,expression);
                                    }
                                    whereSql.append("'"+valText+"'");
                                } else {
                                    // Numeric attributes (type 1) pass through numberText; other
                                    // types are quoted.
                                    if (!"1".equals(attrType)) {
                                        whereSql.append("'");
                                    }
                                    whereSql.append("1".equals(attrType)?numberText(valText):valText);

                                    if (!"1".equals(attrType)) {
                                        whereSql.append("'");
                                    }
                                }
                            } else {
                                // No connected table and mismatched date types: a partial value is
                                // completed by appending the template's characters beyond the
                                // value's length. For a 7-character month, '<' and '>=' add -01
                                // 00:00:00, while '<=' and '>' add -31 23:59:59, placing the bound
                                // at the month's start or end.
                                if ("2".equals(attrType)&&null!=filterAttrType&&!filterAttrType.equals(filterValueType)) {
                                                                        
                                    if (filterVal.indexOf('<')>-1) {
                                        String dataFmt = "2012-01-01 00:00:00";
                                        
                                        if (filterVal.indexOf('=')>-1) {
                                            dataFmt = "2012-01-31 23:59:59";
                                        }
                                        
                                        whereSql.append("'"+valText+dataFmt.substring(valText.length())+"'");
                                    } else if (filterVal.indexOf('>')>-1) {
                                        String dataFmt = "2012-01-31 23:59:59";
                                        
                                        if (filterVal.indexOf('=')>-1) {
                                            dataFmt = "2012-01-01 00:00:00";
                                        }
                                        
                                        whereSql.append("'"+valText+dataFmt.substring(valText.length())+"'");
                                    }
                                } else {
                                    whereSql.append("'"+valText+"'");
                                }
                            }
                            // isAdd makes the later parts join with ' and '.
                            isAdd = true;
                        }
                    }
                } else  if ("4".equals(filterType)||"6".equals(filterType)) {//模糊匹配或者精确匹配
                    
                    // When the filter type equals the attribute's default filter type, the match
                    // is exact; otherwise the value is used as a prefix with a trailing %.
                    if (filterType.equals(defFilterType)) {
                        whereSql.append(attrId).append(" = ").append("'"+filterValue+"'");
                    } else {
                        whereSql.append(attrId).append(" like ").append("'"+filterValue+"%'");
                    }
                    
                } else if ("9".equals(filterType)) {//模糊匹配(相似度)
                    // The value is used as the whole LIKE pattern, so any wildcards must already
                    // be in it.
                    whereSql.append(attrId).append(" like '"+filterValue+"'");
                } else if ("A".equals(filterType)||"B".equals(filterType)||"C".equals(filterType)) {//区域维度
                    // Area filter types A, B and C compare against the companion column
                    // attrId_tmp. One trailing A, B or C is stripped from each value, e.g. X12B
                    // becomes X12.
                    String[] filterValArray = filterValue.split(",");
                    
                    whereSql.append(attrId).append("_tmp in(");
                    for (String valText1 : filterValArray) {
                        if (StringTools.isNotEmpty(valText1)) {
                            whereSql.append("'"+valText1.replaceAll("[ABC]{1}$", "")+"'");
                            whereSql.append(",");
                        }
                    }
                    whereSql.setLength(whereSql.length() - 1);
                    whereSql.append(")");
                }
            }
        }
        
        return whereSql.toString();
    }
    /**
     * 说明：加入select属性中
     *
     * @param attrId
     * @param selAttrList
     */
    private void addSelAttrId(String attrId, List<String> selAttrList) {
        // Does nothing when selAttrList is null, which is the case when the query is not wrapped.
        // Otherwise attrId is added once, keeping first-seen order.
        if (null!=selAttrList&&StringTools.isNotEmpty(attrId)) {
            if (!selAttrList.contains(attrId)) {
                selAttrList.add(attrId);
            }
        }
    }

    /**
     * 说明：sql字符串常量内容转义
     *
     * @param dbType
     * @param value
     * @return
     */
    private String escapeText(String dbType, String value) {
        // Null passes through so callers can test for emptiness afterwards.
        if (null == value) {
            return null;
        }
        // Spark and Hive use backslash escapes: backslashes are doubled first, then a quote
        // becomes backslash-quote, e.g. a'b gives a\'b. Doubling first keeps the added escape from
        // being doubled again.
        if ("spark".equalsIgnoreCase(dbType)||"hive".equalsIgnoreCase(dbType)) {
            return value.replace("\\", "\\\\").replace("'", "\\'");
        }
        // MySQL doubles backslashes and doubles single quotes, e.g. a'b gives a''b.
        if ("mysql".equalsIgnoreCase(dbType)) {
            return value.replace("\\", "\\\\").replace("'", "''");
        }
        // Other databases only double single quotes.
        return value.replace("'", "''");
    }

    /**
     * 说明：数值常量，非数值时按字符串常量处理
     *
     * @param value:已转义的值
     * @return
     */
    private String numberText(String value) {
        // BigDecimal accepts forms such as 12, -3.5 or 1E3 after trimming. A value that parses is
        // returned untrimmed, e.g. ' 7' stays ' 7'; otherwise it is quoted, e.g. abc becomes
        // 'abc'. The value must not be null, since trim is called on it.
        try {
            new BigDecimal(value.trim());
            return value;
        } catch (NumberFormatException e) {
            return "'" + value + "'";
        }
    }

    /**
     * 说明：排序方向
     *
     * @param order
     * @return
     */
    private String sortDirection(String order) {
        // Empty or null input is returned unchanged so callers can test it with isNotEmpty and
        // skip ordering.
        if (StringTools.isEmpty(order)) {
            return order;
        }
        // Only desc yields desc (any case, with surrounding spaces ignored). Every other value,
        // e.g. DESCENDING or up, yields asc, so ORDER BY receives one of two fixed words.
        return "desc".equalsIgnoreCase(order.trim()) ? "desc" : "asc";
    }

    /**
     * 说明：是否为列名
     *
     * @param name
     * @return
     */
    private boolean isColumnName(String name) {
        // An empty or null name is not a column name.
        if (StringTools.isEmpty(name)) {
            return false;
        }
        // Accepts letters, digits, underscore and dot only, so t.col_1 passes while 'col desc' or
        // 'a,b' fails. Character.isLetterOrDigit also admits non-ASCII letters and digits.
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * 
     * 说明：过滤信息分析
     * <p>
     * 无
     * @param dbType：数据库类型
     * @param dataTable：连接的数据表
     * @param filterArray：过滤条件列表
     * @param whereList：where查询条件
     * @param parDimArray:上级维度
     * @return sql语句
     */
    public String getWhereSql(String dbType,String dataTable,List<DataAttrBean> filterArray, List<WhereTextBean> whereList, List<DataAttrBean> parDimArray) {
        
        // Builds the filter condition with '?' placeholders and appends matching WhereTextBean
        // values to whereList in placeholder order. On Spark, numeric equality, IN lists and
        // numeric ranges are written inline instead. Filters without a value are skipped, and
        // parent-dimension conditions come last. Each bean's whereType is the attribute type,
        // except fuzzy and similarity matches, which use 3.
        StringBuilder whereSql = new StringBuilder();
        
        String valText;
        // filterArray is iterated without a null check, so callers must pass a list.
        for (DataAttrBean filterBean : filterArray) {
            
            String attrType = filterBean.getAttrType();
            String attrId = filterBean.getAttrId();
            String defFilterType = filterBean.getDefFilterType();
            String filterType = filterBean.getFilterType();
            String filterValue = filterBean.getFilterValue();
            String filterAttrType = filterBean.getFilterAttrType();
            String filterValueType = filterBean.getFilterValueType();
            String expression = filterBean.getExpression();
            if (StringTools.isNotEmpty(filterValue)) {
                if (whereSql.length() > 0) {
                    whereSql.append(" and ");
                }
                
                if ("1".equals(filterType)||"3".equals(filterType)) {//不等于或者等于过滤类型
                    if ("3".equals(filterType)&&"2".equals(attrType)) {//日期
                        // One bean serves the prefix-LIKE, full-timestamp and no-table paths; the
                        // month and day paths use textBean1 and textBean2 for their two bounds.
                        WhereTextBean textBean = new WhereTextBean();
                        
                        if (null!=filterAttrType&&!filterAttrType.equals(filterValueType)) {//数据日期类型与过滤日期不一致
                            
                            // Mismatched date types: a prefix match, bound as the value plus %.
                            whereSql.append(attrId).append(" like ? ");
                            textBean.setWhereText(filterValue+"%");
                            textBean.setWhereType(attrType);
                            whereList.add(textBean);
                        } else if (StringTools.isNotEmpty(dataTable)){//数据库存在的表
                            
                            WhereTextBean textBean1 = new WhereTextBean();
                            WhereTextBean textBean2 = new WhereTextBean();
                            // Month range with two binds, the month's first day and the value
                            // DateUtil.convertDate derives from it, forming [start, end). DB2
                            // receives both with 00:00:00 appended.
                            if ("4".equals(filterValueType)) {//按月
                                
                                String nextMonth = DateUtil.convertDate(filterValue+"-01", "yyyy-MM-dd", 2, 1);
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                                    whereSql.append(attrId).append(" >= ");
                                    whereSql.append("to_date(?,'yyyy-mm-dd')");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ");
                                    whereSql.append("to_date(?, 'yyyy-mm-dd')");
                                    
                                    textBean1.setWhereText(filterValue+"-01");
                                    textBean2.setWhereText(nextMonth);
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)) {//mysql
                                    whereSql.append(attrId).append(" >= ? ");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ? ");
                                    
                                    textBean1.setWhereText(filterValue+"-01");
                                    textBean2.setWhereText(nextMonth);
                                    
                                } else if ("db2".equalsIgnoreCase(dbType)) {//db2
                                    whereSql.append(attrId).append(" >= ? ");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ? ");
                                    
                                    textBean1.setWhereText(filterValue+"-01 00:00:00");
                                    textBean2.setWhereText(nextMonth+" 00:00:00");
                                } 
                                
                                // The lower bound is added before the upper one, matching the
                                // order of the two '?' in the text.
                                textBean1.setWhereType(attrType);
                                whereList.add(textBean1);
                                
                                textBean2.setWhereType(attrType);
                                whereList.add(textBean2);
                            } else if ("6".equals(filterValueType)) {//按日
                                // Day range with the same two-bind [day, next) pattern; DB2 again
                                // gets 00:00:00 on both.
                                String tomorrow = DateUtil.convertDate(filterValue,
                                                                       "yyyy-MM-dd", 6, 1);
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                                    whereSql.append(attrId).append(" >= ");
                                    whereSql.append("to_date(?, 'yyyy-mm-dd')");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ");
                                    whereSql.append("to_date(?, 'yyyy-mm-dd')");
                                    
                                    textBean1.setWhereText(filterValue);
                                    textBean2.setWhereText(tomorrow);
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)) {//mysql,spark
                                    whereSql.append(attrId).append(" >= ? ");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ? ");
                                    
                                    textBean1.setWhereText(filterValue);
                                    textBean2.setWhereText(tomorrow);
                                } else if ("db2".equalsIgnoreCase(dbType)) {//db2
                                    whereSql.append(attrId).append(" >= ? ");
                                    whereSql.append(" and ");
                                    whereSql.append(attrId).append(" < ? ");
                                    
                                    textBean1.setWhereText(filterValue+" 00:00:00");
                                    textBean2.setWhereText(tomorrow+" 00:00:00");
                                }
                                
                                textBean1.setWhereType(attrType);
                                whereList.add(textBean1);
                                
                                textBean2.setWhereType(attrType);
                                whereList.add(textBean2);
                            } else if ("7".equals(filterValueType)) {//年月日
                                // Full timestamp: one bind, parsed with to_date on Oracle and
                                // PostgreSQL and compared as a string on MySQL, Spark and DB2.
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                                    whereSql.append(attrId).append(" = ");
                                    whereSql.append("to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {//mysql
                                    whereSql.append(attrId).append(" = ? ");
                                }
                                textBean.setWhereText(filterValue);
                                textBean.setWhereType(attrType);
                                whereList.add(textBean);
                            }
                        } else {
                            // No connected table: the date is bound as text for plain equality.
                            whereSql.append(attrId).append(" = ? ");
                            textBean.setWhereText(filterValue);
                            textBean.setWhereType(attrType);
                            whereList.add(textBean);
                        }
                    } else if ("3".equals(filterType)&&"3".equals(attrType)){
                        // A text attribute holding a date: the value is reformatted by the
                        // attribute's expression, then bound.
                        if ("4".equals(filterValueType)||"6".equals(filterValueType)||"7".equals(filterValueType)) {
                            WhereTextBean textBean = new WhereTextBean();
                            whereSql.append(attrId).append(" = ? ");
                            filterValue = DateUtil.formatDateTime(filterValue,expression);
                            textBean.setWhereText(filterValue);
                            textBean.setWhereType(attrType);
                            whereList.add(textBean);
                        } else if ("null".equalsIgnoreCase(filterValue)) {
                            // 'null' in any case becomes IS NULL with no bind value.
                            whereSql.append(attrId).append(" is null");
                            
                        } else {
                            whereSql.append(attrId).append(" = ? ");
                            WhereTextBean textBean = new WhereTextBean();
                            textBean.setWhereText(filterValue);
                            textBean.setWhereType(attrType);
                            whereList.add(textBean);
                        }
                    } else if ("3".equals(filterType)&&"1".equals(attrType)&&"spark".equalsIgnoreCase(dbType)) {//spark
                        // Spark numeric equality is written inline: escaped first, then left
                        // unquoted only if it is numeric.
                        whereSql.append(attrId).append(" = ").append(numberText(escapeText(dbType, filterValue)));
                    } else {
                        // Other equality and type-1 cases become an IN list. Spark writes escaped
                        // literals; other databases write one '?' and one bean per non-empty
                        // value. E.g. 'x,,y' yields in(?,?) with binds x and y.
                        String[] filterValArray = filterValue.split(",");
                        
                        whereSql.append(attrId).append(" in(");
                        for (String valText1 : filterValArray) {
                            if (StringTools.isNotEmpty(valText1)) {
                                if ("spark".equalsIgnoreCase(dbType)) {//spark
                                    if (!"1".equals(attrType)) {
                                        whereSql.append("'");
                                    }
                                    whereSql.append("1".equals(attrType)?numberText(escapeText(dbType, valText1)):escapeText(dbType, valText1));
                                    
                                    if (!"1".equals(attrType)) {
                                        whereSql.append("'");
                                    }
                                } else {
                                    WhereTextBean textBean = new WhereTextBean();
                                    textBean.setWhereText(valText1);
                                    textBean.setWhereType(attrType);
                                    whereList.add(textBean);
                                    whereSql.append("?");
                                }
                                whereSql.append(",");
                            }
                        }
                        whereSql.setLength(whereSql.length() - 1);
                        whereSql.append(")");
                    } 
                } else if ("2".equals(filterType)) {//区间
                    // Range filter: parts like '>=10' and '<20' are split into operator and value,
                    // each operator is followed by one '?', and the parts are joined with ' and '.
                    String[] filterValArray = filterValue.split(",");
                    
                    boolean isAdd = false;
                    for (String filterVal : filterValArray) {
                        if (StringTools.isNotEmpty(filterVal)) {
                            if (isAdd) {
                                whereSql.append(" and ");
                            }
                                        whereSql.append(attrId);
                                        if (filterVal.startsWith("<=")||filterVal.startsWith(">=")) {
                                            valText = filterVal.substring(2);
                                            whereSql.append(filterVal.substring(0, 2)).append("?");
                                        } else {
                                            valText = filterVal.substring(1);
                                            whereSql.append(filterVal.substring(0, 1)).append("?");
                                        }
                                        
                                        // One bean per range part. It is added to whereList at the
                                        // end of the iteration unless its value was written
                                        // inline.
                                        WhereTextBean textBean = new WhereTextBean();
                            if (StringTools.isNotEmpty(dataTable)) {
                                if ("2".equals(attrType)) {
                                    
                                    
                                    if ("4".equals(filterValueType)||"6".equals(filterValueType)||"7".equals(filterValueType)) {
                                        if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {
                                            // Oracle and PostgreSQL replace the bare '?' with
                                            // to_date(?, ...). Month and day values are widened to
                                            // a full timestamp so they fit the mask.
                                            whereSql.setLength(whereSql.length() - 1);
                                            whereSql.append("to_date(?, 'yyyy-mm-dd hh24:mi:ss')");
                                            if ("4".equals(filterValueType)) {
                                                valText = formatByMonth(filterVal, valText);
                                            } else if ("6".equals(filterValueType)) {
                                                valText = fomatByDate(filterVal, valText);
                                            }
                                        } else if ("mysql".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {
                                            // MySQL and DB2 widen month and day values the same
                                            // way but bind them as plain strings.
                                            if ("4".equals(filterValueType)) {
                                                valText = formatByMonth(filterVal, valText);
                                            } else if ("6".equals(filterValueType)) {
                                                valText = fomatByDate(filterVal, valText);
                                            }
                                        }
                                        textBean.setWhereText(valText);
                                    }
                                } else if ("3".equals(attrType)) {
                                    
                                    // A text attribute with a date value type is reformatted by
                                    // the attribute's expression; other value types are bound as
                                    // written.
                                    if ("4".equals(filterValueType)||"6".equals(filterValueType)||"7".equals(filterValueType)) {
                                        valText = DateUtil.formatDateTime(valText,expression);
                                        textBean.setWhereText(valText);
                                    } else {
                                        textBean.setWhereText(valText);
                                    }
                                } else {
                                    
                                    // Spark numeric range values replace the '?' with an inline
                                    // literal, and no bean is added for them below.
                                    if ("1".equals(attrType)&&"spark".equalsIgnoreCase(dbType)) {//spark
                                        whereSql.setLength(whereSql.length() - 1);
                                        whereSql.append(numberText(escapeText(dbType, valText)));
                                    } else {
                                        textBean.setWhereText(valText);
                                    }
                                }
                            } else {
                                // Without a connected table and with mismatched date types, the
                                // partial value is completed from the template tail as in
                                // getIndicatorSQL. E.g. a 7-character month under '<=' becomes the
                                // month plus -31 23:59:59.
                                if ("2".equals(attrType)&&null!=filterAttrType&&!filterAttrType.equals(filterValueType)) {
                                                                        
                                    if (filterVal.indexOf('<')>-1) {
                                        String dataFmt = "2012-01-01 00:00:00";
                                        
                                        if (filterVal.indexOf('=')>-1) {
                                            dataFmt = "2012-01-31 23:59:59";
                                        }
                                        
                                        textBean.setWhereText(valText+dataFmt.substring(valText.length()));
                                    } else if (filterVal.indexOf('>')>-1) {
                                        String dataFmt = "2012-01-31 23:59:59";
                                        
                                        if (filterVal.indexOf('=')>-1) {
                                            dataFmt = "2012-01-01 00:00:00";
                                        }
                                        
                                        textBean.setWhereText(valText+dataFmt.substring(valText.length()));
                                    }
                                } else {
                                    textBean.setWhereText(valText);
                                }
                            }
                            
                                        // This test repeats the Spark numeric case above, so the
                                        // bean is left out exactly when its '?' was replaced
                                        // inline, keeping whereList aligned with the placeholders.
                                        if (StringTools.isNotEmpty(dataTable)&&"1".equals(attrType)&&"spark".equalsIgnoreCase(dbType)) {
                                            isAdd = true;
                                        } else {
                                            textBean.setWhereType(attrType);
                                            whereList.add(textBean);
                                            
                                            isAdd = true;
                                        }
                                    }
                                }
                } else  if ("4".equals(filterType)||"6".equals(filterType)) {//模糊匹配或者精确匹配
                    
                    // The bean is added before its text is set. The list holds the same object, so
                    // the text set below is what gets bound.
                    WhereTextBean textBean = new WhereTextBean();
                    textBean.setWhereType("3");
                    whereList.add(textBean);
                    if (filterType.equals(defFilterType)) {
                        whereSql.append(attrId).append(" = ?");
                        textBean.setWhereText(filterValue);
                    } else {
                        whereSql.append(attrId).append(" like ?");
                        textBean.setWhereText(filterValue+"%");
                    }
                    
                } else if ("9".equals(filterType)) {//模糊匹配(相似度)
                    WhereTextBean textBean = new WhereTextBean();
                    
                    // The value is bound unchanged as the LIKE pattern.
                    whereSql.append(attrId).append(" like ?");
                    textBean.setWhereText(filterValue);
                    textBean.setWhereType("3");
                    whereList.add(textBean);
                    
                } else if ("A".equals(filterType)||"B".equals(filterType)||"C".equals(filterType)) {//区域维度
                    // Area filters bind each value against attrId_tmp with one trailing A, B or C
                    // removed, e.g. 'X1A,Y2C' yields attrId_tmp in(?,?) with X1 and Y2.
                    String[] filterValArray = filterValue.split(",");
                    
                    whereSql.append(attrId).append("_tmp in(");
                    for (String valText1 : filterValArray) {
                        if (StringTools.isNotEmpty(valText1)) {
                            WhereTextBean textBean = new WhereTextBean();
                            textBean.setWhereText(valText1.replaceAll("[ABC]{1}$", ""));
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
        // Parent dimensions returned by getDimAttrSql fix the drill-down path. Each parent with a
        // value adds a condition on its column, or on the substring expression for format-class
        // columns.
        if (null!=parDimArray) {
            for (DataAttrBean parDimInfo : parDimArray) {
                String parAttrId = parDimInfo.getAttrId();
                String parAttrType = parDimInfo.getAttrType();
                String parAttrValue = parDimInfo.getAttrValue();
                if (StringTools.isNotEmpty(parAttrValue)) {
                    if (whereSql.length() > 0) {
                        whereSql.append(" and ");
                    }
                    
                    if (Constant.DATA_ATTR_CLASS_FORMAT.equals(parDimInfo.getAttrClass())) {
                        String rule = customAttrSql(parDimInfo, "where");
                        
                        whereSql.append(rule);
                    } else {
                        whereSql.append(parAttrId);
                    }
                    
                    // Non-numeric parents use LIKE with the value bound as given, so it acts as
                    // equality unless the value holds wildcards.
                    if (!"1".equals(parAttrType)) {
                        whereSql.append(" like ? ");
                    } else {
                        if ("spark".equalsIgnoreCase(dbType)) {//spark
                            // Spark numeric parents are written inline; continue skips the bean,
                            // so whereList gets no entry without a placeholder.
                            whereSql.append(" = "+numberText(escapeText(dbType, parAttrValue)));
                            continue;
                        } else {
                            whereSql.append(" = ? ");
                        }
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
     * 说明：按月转换语句
     *
     * @param filterVal:参数
     * @param valText:值
     */
    private String formatByMonth(String filterVal, String valText) {
        // Bin rules pass their type code here: "1" is mapped to > and "2" to >=, while operator
        // strings such as <= pass through unchanged. The value is a year-month.
        if ("1".equals(filterVal)) {
            filterVal =">";
        } else if ("2".equals(filterVal)) {
            filterVal =">=";
        } else if ("1".equals(filterVal)) {
            filterVal ="<";
        } else if ("2".equals(filterVal)) {
            filterVal =("filterVal");
        }
        // For '<' the bound is the first instant of the month. For '<=' it is the last day from
        // DateUtil.lastDayOfByMonth followed by 23:59:59, so the whole month is included.
        if (filterVal.indexOf('<')>-1) {
            valText = valText + "-01 00:00:00";
            if (filterVal.indexOf('=')>-1) {
                valText = DateUtil.lastDayOfByMonth(valText);
                valText = valText+" 23:59:59";
            }
        } else if (filterVal.indexOf('>') > -1){
            // For '>=' the bound is the first instant of the month. For '>' it is the month's last
            // day at 23:59:59, so the whole month is excluded. A value with neither < nor > comes
            // back unchanged.
            if (filterVal.indexOf('=')>-1) {
                valText = valText + "-01 00:00:00";
            } else {
                valText = DateUtil.lastDayOfByMonth(valText+"-01 00:00:00");
                valText = valText + " 23:59:59";
            }
        }
        return valText;
    }

    /**
     * 说明：按日转换语句
     *
     * @param filterVal:参数
     * @param valText:值
     */
    private String fomatByDate(String filterVal, String valText) {
        // Same code mapping as formatByMonth, for a single day instead of a month.
        if ("1".equals(filterVal)) {
            filterVal = ">";
        } else if ("2".equals(filterVal)) {
            filterVal = ">=";
        } else if ("1".equals(filterVal)) {
            filterVal = "<";
        } else if ("2".equals(filterVal)) {
            filterVal = ("filterVal");
        }
        // '<=' and '>' use the end of the day (23:59:59), while '<' and '>=' use its start
        // (00:00:00). Inclusive bounds therefore keep the whole day and exclusive ones drop it.
        if (filterVal.indexOf('<') > -1) {
            if (filterVal.indexOf('=') > -1) {
                valText = valText + " 23:59:59";
            } else {
                valText = valText + " 00:00:00";
            }
        } else if (filterVal.indexOf('>') > -1) {
            if (filterVal.indexOf('=') > -1) {
                valText = valText + " 00:00:00";
            } else {
                valText = valText + " 23:59:59";
            }
        }
        return valText;
    }
    
    /**
     * 
     * 说明：生成表格数据获取sql
     * <p>
     * 无
     * @param reportSqlBean ：报表sql参数对象
     * @return sql语句
     */
    public String getTabDataSql(ReportSqlBean reportSqlBean)throws Exception{
        
        // Builds the table query: row dimensions chosen by analyRowsDim, then column dimensions,
        // measures, explicit sort columns, filters and permissions. Unlike the chart path, avg
        // measures become separate sum_ and count_ columns, and getWhereSql gets no parent
        // dimensions. Source choice, where placement, wrapping, group by and order by are
        // assembled as in getDataViewSQL.
        TableParamBean paramBean = reportSqlBean.getTableParamBean(); 
        DBInfoBean dbInfoBean = reportSqlBean.getDbInfoBean(); 
        List<WhereTextBean> whereList = reportSqlBean.getWhereList(); 
        Map<String, List<LevelRuleBean>> fdCacheMap = reportSqlBean.getFdCacheMap(); 
        Connection dbConn = reportSqlBean.getDbConn(); 
        List<String> attrList = reportSqlBean.getAttrList(); 
        
        StringBuilder sql = new StringBuilder();
        
        List<DataAttrBean> rowsdimArray = paramBean.getRowsData();//行维度
        List<DataAttrBean> colsdimArray = paramBean.getColsData();//列维度
        List<DataAttrBean> attrArray = paramBean.getAttrArray();//属性
        List<DataAttrBean> allAttr = new ArrayList<DataAttrBean>();//所有列
        List<DataAttrBean> filterArray = paramBean.getFilterArray();
        DBInfoBean connectDBInfo = paramBean.getConnectDBInfo();
        
        // rowSize is the number of row dimensions. Column dimensions start their positions there
        // so their aliases do not collide with row aliases.
        int rowSize = 0;//行数
        if (null != rowsdimArray&&rowsdimArray.size()>0) {//加入行维度
            rowSize = rowsdimArray.size();
            allAttr.addAll(rowsdimArray);
        }
        
        if (null != colsdimArray&&colsdimArray.size()>0) {//加入列维度
            allAttr.addAll(colsdimArray);
        }
        
        if (null != attrArray&&attrArray.size()>0) {
            allAttr.addAll(attrArray);
        }
        
        //分库分表
        List<String> tabSuffixList = null;
        //分库分表
        if (null != connectDBInfo&&!"0".equals(connectDBInfo.getTablesStorage())) {
            // Suffix selection works as in getDataViewSQL, including the case of a null storage
            // mode.
            tabSuffixList = getTabSuffixByWhere(paramBean.getDateAttrCode(), paramBean.getDateExpression(),
                                                paramBean.getDateFilterType(), connectDBInfo, filterArray, dbConn);
        }
        
        // The clicked (linked) attribute id is handed to analyRowsDim, which then selects the row
        // dimension that follows the clicked one.
        String clickAttr = paramBean.getClickAttrId();//联动id
        
        StringBuilder selectSql = new StringBuilder();
        StringBuilder groupBySql = new StringBuilder();
        StringBuilder orderBySql = new StringBuilder();
        List<String> dimAttrList = new ArrayList<String>();
        // Row dimensions are processed before column dimensions, so their entries lead select,
        // group by and order by.
        analyRowsDim(rowsdimArray, selectSql,  groupBySql, orderBySql, fdCacheMap, clickAttr, paramBean,dimAttrList);
        analyColsDim(colsdimArray,selectSql,groupBySql,orderBySql,fdCacheMap,paramBean,rowSize,dimAttrList);
        
        int muTabNum = 0;
        if (null != tabSuffixList) {
            muTabNum = tabSuffixList.size();
        }
        
        boolean connectFlag = false;
        String dbType = paramBean.getDataType();
        
        boolean sparkHiveFlag = "spark".equalsIgnoreCase(dbType)||("hive".equalsIgnoreCase(dbType));
        
        if (StringTools.isNotEmpty(paramBean.getConnectTable())) {
            connectFlag = true;
        }
        boolean isGroupTag = false;
        StringBuilder outSelBuf = new StringBuilder();
        
        boolean inTabFlag = false;
        List<String> selAttrList = null;
        // Same wrapping test as the chart path: computed dimension aliases on Spark or Hive force
        // an outer select over a subquery.
        if (connectFlag && sparkHiveFlag) {
            if (!groupBySql.toString().equals(selectSql.toString())) {
                outSelBuf.append(groupBySql);
                selAttrList = new ArrayList<String>();
                inTabFlag = true;
            }
        }
        
        String asName = "";
        //分析属性信息
        if (null != attrArray) {
            // Unlike the chart path, a null attribute list is tolerated here and adds no measures.
            for (DataAttrBean attrBean : attrArray) {
                String funcId = attrBean.getFuncId();
                String attrClass = attrBean.getAttrClass();
                String rule ="";
                asName = "";
                
                // The substring rule is built up front for format-class columns and used only in
                // the non-aggregate branch.
                if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                    rule = customAttrSql(attrBean, "where");
                }
                
                if (StringTools.isNotEmpty(funcId)) {
                    isGroupTag = true;
                    
                    if ("avg".equalsIgnoreCase(funcId)) {//平均数
                        // avg becomes two columns, sum(<value>) as sum_<attrId> and count(<value>)
                        // as count_<attrId>; e.g. attrId m1 gives sum_m1 and count_m1. Report
                        // columns are rounded to their scale inside both.
                        if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {
                            String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
                            String calcSql = roundArray[0]+attrBean.getFieldName()+","+roundArray[1];
                            outSelBuf.append("sum(");
                            outSelBuf.append(calcSql);
                            outSelBuf.append(") as sum_"+attrBean.getAttrId()+",count(");
                            outSelBuf.append(calcSql);
                            outSelBuf.append(") as count_"+attrBean.getAttrId());
                        } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                            String attrRule = attrBean.getAttrRule();
                            outSelBuf.append("sum(");
                            outSelBuf.append(attrRule);
                            outSelBuf.append(") as sum_"+attrBean.getAttrId()+",count(");
                            outSelBuf.append(attrRule);
                            outSelBuf.append(") as count_"+attrBean.getAttrId());
                        } else {
                            outSelBuf.append("sum(");
                            outSelBuf.append(attrBean.getAttrId());
                            outSelBuf.append(") as sum_"+attrBean.getAttrId()+",count(");
                            outSelBuf.append(attrBean.getAttrId());
                            outSelBuf.append(") as count_"+attrBean.getAttrId());
                        }
                    } else {
                        // Other aggregates wrap the same expression forms as the chart path, with
                        // report columns rounded to their scale.
                        outSelBuf.append(funcId).append("(");
                        if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {
                            String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
                            String calcSql = roundArray[0]+attrBean.getFieldName()+","+roundArray[1];
                            
                            outSelBuf.append(calcSql);
                        } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                            PersonalAttrSqlUtil.buildPersonalAttr(connectFlag, attrBean, dbType, outSelBuf);
                        } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                            String attrRule = attrBean.getAttrRule();
                            outSelBuf.append(attrRule);
                        } else {
                            outSelBuf.append(attrBean.getAttrId());
                        }
                        outSelBuf.append(")");
                    }
                    
                    asName = funcId+attrBean.getAttrId();
                    // avg already named its two columns, so only the other aggregates get the
                    // funcId+attrId alias; the comma is needed in both cases.
                    if (!"avg".equalsIgnoreCase(funcId)) {
                        outSelBuf.append(" as ").append(asName);
                    }
                    outSelBuf.append(",");
                    
                    // Aggregated columns are recorded so that a wrapped inner select exposes them.
                    addSelAttrId(attrBean.getAttrId(),selAttrList);
                } else {
                    // Plain measures are selected under their attrId alias and grouped by that
                    // alias. Report, format and personal columns are also registered in
                    // selAttrList for the wrapped case; raw columns are not.
                    if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {
                        String[] roundArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(attrBean.getColumnScale());
                        String calcSql = roundArray[0]+attrBean.getFieldName()+","+roundArray[1];
                        
                        outSelBuf.append(calcSql);
                        outSelBuf.append(" as "+attrBean.getAttrId()+",");
                        addSelAttrId(attrBean.getAttrId(),selAttrList);
                        groupBySql.append(attrBean.getAttrId());
                        groupBySql.append(",");
                    } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                        outSelBuf.append(rule);
                        outSelBuf.append(" as "+" ").append(attrBean.getAttrId());
                        outSelBuf.append(",");
                        addSelAttrId(attrBean.getAttrId(),selAttrList);
                        groupBySql.append(attrBean.getAttrId());
                        groupBySql.append(",");
                    } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                        String attrRule = attrBean.getAttrRule();
                        outSelBuf.append("(");
                        outSelBuf.append(attrRule);
                        outSelBuf.append(") as "+attrBean.getAttrId()+",");
                        addSelAttrId(attrBean.getAttrId(),selAttrList);
                        groupBySql.append(attrBean.getAttrId());
                        groupBySql.append(",");
                    } else {
                        outSelBuf.append(attrBean.getAttrId());
                        outSelBuf.append(",");
                        groupBySql.append(attrBean.getAttrId());
                        groupBySql.append(",");
                    }
                }
                
                String attrOrder = sortDirection(attrBean.getOrderBy());
                if (StringTools.isNotEmpty(attrOrder)) {
                    // Ordering follows the chart rules: alias on Spark/Hive or for plain columns,
                    // otherwise func(fieldName) for report columns and func(attrId) for the rest.
                    if (sparkHiveFlag || StringTools.isEmpty(funcId)) {
                        orderBySql.append(StringTools.isNotEmpty(asName)?asName:attrBean.getAttrId()).append(" ").append(attrOrder);
                    } else {
                        orderBySql.append(attrBean.getFuncId()).append("(");
                        
                        if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(attrBean.getAttrClass())) {//报表
                            orderBySql.append(attrBean.getFieldName());
                        } else {
                            orderBySql.append(attrBean.getAttrId());
                        }
                        
                        orderBySql.append(") ");
                        orderBySql.append(attrOrder);
                    }
                    orderBySql.append(",");
                }
            }
        }
        
        // Extra sort columns from the request: entries failing isColumnName are skipped, and
        // orderArray must have an entry at each index of sortArray.
        String[] sortArray = paramBean.getSortArray();
        String[] orderArray = paramBean.getOrderArray();
        
        if (null!=sortArray&&null!=orderArray) {
            for (int i = 0;i<sortArray.length;i++) {
                if (!isColumnName(sortArray[i])) {
                    continue;
                }
                orderBySql.append(sortArray[i]);
                orderBySql.append(" ");
                orderBySql.append(sortDirection(orderArray[i]));
                orderBySql.append(",");
            }
        }
        
        //数据过滤信息
        String whereSql = getWhereSql(paramBean.getDataType(),paramBean.getConnectTable(),filterArray, whereList, null);
        
        // Permission conditions and their bind values follow the filter ones, in the same order as
        // their placeholders.
        String dimAuthoritySql = getDimAuthoritySql(allAttr, whereList,paramBean.getDataType());
        if (StringTools.isNotEmpty(dimAuthoritySql)) {
            if (StringTools.isNotEmpty(whereSql)) {
                whereSql = whereSql+" and "+dimAuthoritySql;
            } else {
                whereSql = dimAuthoritySql;
            }
        }
        
        //数据平台报表分析sql
        String innerSql = "";
        
        // Source choice and union building match getDataViewSQL, including the 11-character trim
        // of the last ' union all '.
        if (StringTools.isNotEmpty(paramBean.getConnectTable())) {//连接上数据库
            if (muTabNum ==1) {
                innerSql = paramBean.getConnectTable().replaceAll("\\$", tabSuffixList.get(0));
            } else if (muTabNum >1) {
                innerSql = getInnerSql(attrList, selectSql, whereSql, orderBySql);
                
                StringBuilder insb = new StringBuilder();
                for (String tabSuff : tabSuffixList) {
                    insb.append(innerSql).append(" from ").append(paramBean.getConnectTable().replaceAll("\\$", tabSuff));
                    
                    if (StringTools.isNotEmpty(whereSql)) {
                        insb.append(" where ").append(whereSql);
                    }
                    insb.append(" union all ");
                }
                insb.setLength(insb.length()-11);
                innerSql = "("+insb+") tt1 ";
            } else {
                innerSql = paramBean.getConnectTable();
            }
        } else {
            innerSql = dbInfoBean.getDbSchema()+"."+paramBean.getDataId();
        }
        
        // Assembly matches the chart path: wrapped, with measures, or dimensions only.
        if (inTabFlag) {
            sql.append("select ").append(outSelBuf.substring(0,outSelBuf.length()-1)).append(" from (");
            sql.append("select ");
            sql.append(selectSql);
            for (String attr : selAttrList) {
                sql.append(attr);
                sql.append(",");
            }
            sql.setLength(sql.length()-1);
            sql.append(" from ");
        } else {
            if (StringTools.isNotEmpty(outSelBuf.toString())) {
                sql.append("select ").append(selectSql).append(outSelBuf.substring(0,outSelBuf.length()-1)).append(" from ");
            } else {
                sql.append("select ").append(selectSql.substring(0,selectSql.length()-1)).append(" from ");
            }
            
        }
        
        sql.append(innerSql);
        
        // With two or more tables the where text already sits inside each union branch.
        if (StringTools.isNotEmpty(whereSql)&&muTabNum<2) {
            sql.append(" where ").append(whereSql);
        }
        
        if (inTabFlag) {
            sql.append(" ) tz1 ");
        }
        
        //分组信息
        if (isGroupTag&&groupBySql.length()>0) {
            // Group by appears only when a measure is aggregated.
            sql.append(" group by ").append(groupBySql.substring(0, groupBySql.length()-1));
        }
        
        //排序信息
        if (orderBySql.length()>0) {
            sql.append(" order by ").append(orderBySql.substring(0, orderBySql.length()-1));
        }
        
        return sql.toString();
    }

    /**
     * 说明：生成实体表sql
     *
     * @param attrList
     * @param selectSql
     * @param whereSql
     * @param orderBySql
     * @return
     */
    private String getInnerSql(List<String> attrList,StringBuilder selectSql, String whereSql, StringBuilder orderBySql) {
        
        // Lists each attrList id that a plain substring search finds in the select, where or order
        // by text, skipping ids already in the list being built. Because the check matches
        // substrings, an id contained in a longer name counts as found. E.g. attrList [a1, b2],
        // with only a1 in the select text, gives select a1.
        StringBuilder innersql = new StringBuilder("select ");
        for (String attrId : attrList) {
            if (selectSql.indexOf(attrId)>-1&&innersql.indexOf(attrId)<0) {
                innersql.append(attrId).append(',');
            } else if (whereSql.indexOf(attrId)>-1&&innersql.indexOf(attrId)<0){
                innersql.append(attrId).append(',');
            } else if (orderBySql.indexOf(attrId)>-1&&innersql.indexOf(attrId)<0){
                innersql.append(attrId).append(',');
            }
        }
        // Removes the comma after the last id.
        innersql.setLength(innersql.length()-1);
        return innersql.toString();
    }

    /**
     * 说明：开始和结束时间内的分库分表号
     *
     * @param dateAttrCode
     * @param dateExpression
     * @param dateFilterType
     * @param connectDBInfo
     * @param filterArray
     * @param dbConn
     * @return
     */
    private List<String> getTabSuffixByWhere(String dateAttrCode,String dateExpression,
                                             String dateFilterType, DBInfoBean connectDBInfo,
                                             List<DataAttrBean> filterArray, Connection dbConn) throws SQLException{
        
        // Returns null when no storage info is given, which callers treat as an unsplit source.
        List<String> tabSuffixList = null;
        
        if (null != connectDBInfo) {
            // The storage query yields one row per table: column 0 is the table suffix, and an
            // optional column 1 is the value it is matched against.
            String storageSql = connectDBInfo.getStorageSql();
            logger.info("分表SQL：" + storageSql);
            List<List<ResultBean>> dateList = DBQueryCacheUtil.dataCache(storageSql, null,
                                                              dbConn, 0, 1);
            
            // A filter on the date attribute that has a value decides the suffixes alone, and the
            // method returns at once. An empty date filter, or no filters at all, selects only the
            // first suffix row. If filters exist but none is on the date attribute, the result
            // stays null.
            if (null!=filterArray&&filterArray.size()>0&&null!=dateAttrCode) {
                for (DataAttrBean filterBean : filterArray) {
                    String attrCode = filterBean.getAttrCode();
                    if (dateAttrCode.equals(attrCode)) {//日期列
                        if (StringTools.isNotEmpty(filterBean.getFilterValue())) {//表格过滤日期输入不为空
                            tabSuffixList = getDateList(filterBean, dateList, dateExpression, dateFilterType);
                            
                            return tabSuffixList;
                        } else {
                            tabSuffixList = getDateList(null, dateList, dateExpression, dateFilterType);
                        }
                    }
                }
            } else {
                tabSuffixList = getDateList(null, dateList, dateExpression, dateFilterType);
            }
        }
        
        return tabSuffixList;
    }

    /**
     * 说明：获取过滤日期内的分表
     *
     * @param filterBean
     * @param tabWhereList
     * @return
     */
    private List<String> getDateList(DataAttrBean filterBean,
                                     List<List<ResultBean>> tabWhereList, String dateExpression,
                                     String dateFilterType) {
        
        
        // Returns the suffixes whose rows match the date filter. With no filter, only the first
        // row's suffix is returned; with a date filter type other than 4 or 6, the list is empty.
        List<String> dateList = new ArrayList<String>();
        if (null != filterBean) {
            String filterType = filterBean.getFilterType();
            String filterValue = filterBean.getFilterValue();
            
            if ("4".equals(dateFilterType)||"6".equals(dateFilterType)) {//按月或者按日
                if ("2".equals(filterType)) {//区间
                    
                    // Range value with up to two comma-separated parts, each carrying an operator.
                    // Non-digit characters are stripped from the bounds, so a yyyy-MM-dd part is
                    // compared as yyyyMMdd.
                    String[] valArrays = filterValue.split(",");
                    
                    String startVal = null;
                    String endVal = null;
                    
                    if (StringTools.isNotEmpty(valArrays[0])) {
                        // A first part containing character 62 sets startVal. Without character 61
                        // the start is exclusive, so it moves one day (Calendar.DATE) or one month
                        // (Calendar.MONTH) forward. A first part without character 62 is taken as
                        // the upper bound instead.
                        if (valArrays[0].indexOf(62)>-1) {
                            
                            startVal = valArrays[0].replaceAll("[^0-9]+", "");
                            
                            if (valArrays[0].indexOf(61)<0) {
                                if ("6".equals(dateFilterType)) {//按日
                                    startVal = DateUtil.convertDate(startVal, "yyyyMMdd", Calendar.DATE, 1);
                                } else {
                                    startVal = DateUtil.convertDate(startVal, "yyyyMM", Calendar.MONTH, 1);
                                }
                            }
                        } else {
                            endVal = valArrays[0].replaceAll("[^0-9]+", "");
                            
                            // An exclusive upper bound moves one day or month back, giving an
                            // inclusive range for the numeric comparison below.
                            if (valArrays[0].indexOf(61)<0) {
                                if ("6".equals(dateFilterType)) {//按日
                                    
                                    endVal = DateUtil.convertDate(endVal, "yyyyMMdd", Calendar.DATE, -1);
                                } else {
                                    endVal = DateUtil.convertDate(endVal, "yyyyMM", Calendar.MONTH, -1);
                                }
                            }
                        }
                    }
                    
                    // A second part always sets the upper bound and overrides one taken from the
                    // first part.
                    if (valArrays.length>1&&StringTools.isNotEmpty(valArrays[1])) {
                        endVal = valArrays[1].replaceAll("[^0-9]+", "");
                        if (valArrays[1].indexOf(61)<0) {
                            if ("6".equals(dateFilterType)) {//按日
                                endVal = DateUtil.convertDate(endVal, "yyyyMMdd", Calendar.DATE, -1);
                            } else {
                                endVal = DateUtil.convertDate(endVal, "yyyyMM", Calendar.MONTH, -1);
                            }
                        }
                    }
                    
                    // Each row's compare value (column 1, or the suffix itself) is reduced to
                    // digits and compared numerically. Rows below startVal or above endVal are
                    // skipped, and each suffix is added once.
                    for (List<ResultBean> rsList : tabWhereList) {
                        String tabSuff = rsList.get(0).getColumnValue();
                        
                        String whereVal = tabSuff;
                        if (rsList.size()>1) {
                            whereVal = rsList.get(1).getColumnValue();
                        }
                        whereVal = whereVal.replaceAll("[^0-9]+", "");
                        
                        if ((StringTools.isNotEmpty(startVal)&&Double.parseDouble(whereVal)<Double.parseDouble(startVal))||
                            (StringTools.isNotEmpty(endVal)&&Double.parseDouble(whereVal)>Double.parseDouble(endVal))) {
                            continue;
                        }
                        
                        if (!dateList.contains(tabSuff)) {
                            dateList.add(tabSuff);
                        }
                    }
                } else {
                    
                    // Equality or list filter: each value loses its dashes and, when
                    // dateExpression is set, is passed to DateUtil.formatDate with yyyyMMdd and
                    // dateExpression. It is then matched exactly against the compare column.
                    String[] valArrays = filterValue.split(",");
                    
                    if (StringTools.isNotEmpty(dateExpression)) {
                        for (int i=0;i<valArrays.length;i++) {
                            if (StringTools.isNotEmpty(valArrays[i])) {
                                valArrays[i] = DateUtil.formatDate(valArrays[i].replaceAll("-",
                                                                                           ""),
                                                                   "yyyyMMdd",dateExpression);
                            }
                        }
                    }
                    
                    // For each value, the first row with an equal compare value supplies its
                    // suffix, and a suffix already present is not added again.
                    for (String val : valArrays) {
                        for (List<ResultBean> rsList : tabWhereList) {
                           
                            String tabSuff = rsList.get(0).getColumnValue();
                            String whereVal = tabSuff;
                            if (rsList.size()>1) {
                                whereVal = rsList.get(1).getColumnValue();
                            }
                            
                            if (whereVal.equals(val)) {
                                if (!dateList.contains(tabSuff)) {
                                    dateList.add(tabSuff);
                                }
                                
                                break;
                            }
                        }
                    }
                    
                }
            }
        } else {
            // No filter: the loop exits after the first row, so the result holds one suffix, or
            // none if the storage query returned no rows.
            for (List<ResultBean> rsList : tabWhereList) {
                String tabSuff = rsList.get(0).getColumnValue();
                dateList.add(tabSuff);
                break;
            }
        }
        return dateList;
    }


    /**
     * 
     * 说明：分析行维度信息
     * <p>
     * 无
     * @param dimArray：维度列表
     * @param selectSql ：sql语句中的select部分拼接语句
     * @param groupBySql：sql语句中的groupBy部分拼接语句
     * @param orderBySql：sql语句中的orderBy部分拼接语句
     * @param fdCacheMap：分档信息
     * @param parentArrtId:父节点id
     * @param paramBean：表格查询参数
     * @throws Exception
     */

    private void analyRowsDim(List<DataAttrBean> dimArray,StringBuilder selectSql,
                                 StringBuilder groupBySql,
                                 StringBuilder orderBySql,
                                 Map<String, List<LevelRuleBean>> fdCacheMap,
                                 String parentArrtId,TableParamBean paramBean,
                                 List<String> dimAttrList) throws Exception{
        
        
        
        // One builder is reused for each binned dimension; analyDimAttr clears it before building
        // each CASE.
        StringBuilder fdSqlBld = new StringBuilder();
        String pAttrId = "";
        // The chart type decides how many row dimensions are taken: for tableDet the loop
        // continues, and for any other type it stops after the first dimension selected.
        String tableType = paramBean.getChartType();
        
        int index = 0;
        //分析维度信息
        for (DataAttrBean dimAttrBean : dimArray) {
            String attrId = dimAttrBean.getAttrId();
            String attrCode = dimAttrBean.getAttrCode();
            
            // A dimension is selected when no attribute was clicked, or when the previous
            // dimension's code (or id, if the code is empty) equals the clicked id, ignoring case.
            // E.g. with codes d1, d2, d3 and d1 clicked, d1 is passed over, d2 is selected, and
            // the loop stops there.
            if (StringTools.isEmpty(parentArrtId)||pAttrId.equalsIgnoreCase(parentArrtId)) {//联动
                analyDimAttr(dimAttrBean, fdSqlBld, selectSql, groupBySql,
                             orderBySql, fdCacheMap,paramBean,index,dimAttrList);
                
                
                if ("tableDet".equalsIgnoreCase(tableType)) {
                    
                } else {
                    break;
                }
            }
            // pAttrId is updated after the check, so it names the dimension just before the next
            // one.
            pAttrId = StringTools.isNotEmpty(attrCode)?attrCode:attrId;
            // index counts each dimension, selected or not, so an alias suffix reflects the
            // dimension's position in the list.
            index++;
        }
        
    }
    
    
           
    /**
     * 
     * 说明：分析列维度信息
     * <p>
     * 无
     * @param dimArray：维度列表
     * @param selectSql ：sql语句中的select部分拼接语句
     * @param groupBySql：sql语句中的groupBy部分拼接语句
     * @param orderBySql：sql语句中的orderBy部分拼接语句
     * @param fdCacheMap：分档信息
     * @param paramBean：表格查询参数
     * @throws Exception
     */
    private void analyColsDim(List<DataAttrBean> dimArray,StringBuilder selectSql,
                                 StringBuilder groupBySql,
                                 StringBuilder orderBySql,
                                 Map<String, List<LevelRuleBean>> fdCacheMap,
                                 TableParamBean paramBean,
                                 int rowSize,List<String> dimAttrList) throws Exception{
        
        
        // A null list adds nothing. Column positions continue from rowSize, e.g. with two row
        // dimensions the first column dimension gets index 2.
        if (null!=dimArray) {
            StringBuilder fdSqlBld = new StringBuilder();
            
            int index = rowSize;
            //分析维度信息
            for (DataAttrBean dimAttrBean : dimArray) {
                analyDimAttr(dimAttrBean, fdSqlBld, selectSql, groupBySql,
                             orderBySql, fdCacheMap,paramBean,index ,dimAttrList);
                index++;
            }
        }
    }

    /**
     * 说明：分析维度属性
     *
     * @param dimAttrBean:维度对象
     * @param fdSqlBld:维度sql
     * @param selectSql:select语句
     * @param groupBySql:分组语句
     * @param orderBySql:排序语句
     * @param fdCacheMap:分档信息
     * @param paramBean:参数信息
     */
    private void analyDimAttr(DataAttrBean dimAttrBean,
                              StringBuilder fdSqlBld, StringBuilder selectSql, StringBuilder groupBySql,
                              StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap,
                              TableParamBean paramBean,int index , List<String> dimAttrList) throws Exception{
        
        // Adds one dimension to the select, group by and order by builders. A bin id makes it a
        // CASE expression; otherwise it is a rounded, formatted, personal, date-formatted or raw
        // column. Computed columns are aliased attrId plus index and recorded in dimAttrList.
        boolean connectFlag = false;
        String dbType = paramBean.getDataType();
        //是否连接数据库表
        if (StringTools.isNotEmpty(paramBean.getConnectTable())) {
            connectFlag = true;
        }
        
        String attrId = dimAttrBean.getAttrId();
        
        String fdId = dimAttrBean.getFdId();//分档id
        String dimOrder = sortDirection(dimAttrBean.getOrderBy());//排序
        String attrType = dimAttrBean.getAttrType();
        String filterType = dimAttrBean.getFilterType();
        String expression = dimAttrBean.getExpression();
        
        // Binned dimension: the rules from fdCacheMap become case when <rule> then '<interval
        // name>' ... else <fixed label> end, aliased attrId plus index. A bin id without rules
        // raises an exception that names the id.
        if (StringTools.isNotEmpty(fdId)) {
            fdSqlBld.setLength(0);
            String intervalName=null ,beginType,beginValue,endType,endValue;
            List<LevelRuleBean> ruleList = fdCacheMap.get(fdId);
            if (null == ruleList || ruleList.size() == 0) {
                logger.error("分档编码:["+fdId+"]对应的分档信息不存在！");
                throw new Exception("分档编码:["+fdId+"]对应的分档信息不存在！");
            }
            fdSqlBld.append("case");
            for (LevelRuleBean ruleBean : ruleList) {
                intervalName = ruleBean.getIntervalName();
                beginType = ruleBean.getBeginType();
                beginValue = ruleBean.getBeginValue();
                endType = ruleBean.getEndType();
                endValue = ruleBean.getEndValue();
                fdSqlBld.append(" when ");
                // Rule type 3 is a value list. Outside month, day and timestamp filter types it
                // becomes attrId in(...), quoting values only for attribute type 3. For those date
                // types, a connected date column gets a range from getCaseWhenSqlForConnect and
                // anything else a quoted equality.
                if ("3".equals(beginType)) {
                    if (!"4".equals(filterType)&&!"6".equals(filterType)&&!"7".equals(filterType)) {//年月日
                        fdSqlBld.append(attrId);
                        fdSqlBld.append(" in (");
                                
                        String[] valueArray = beginValue.split(",");
                        for (int i = 0; i < valueArray.length;i++) {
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
                        
                        // Replaces the last comma with the closing parenthesis.
                        fdSqlBld.setLength(fdSqlBld.length() -1);
                        fdSqlBld.append(")");
                    } else {
                        if (connectFlag&&"2".equals(attrType)) {
                            fdSqlBld.append(getCaseWhenSqlForConnect(filterType, dbType, attrId, beginValue));
                        } else {
                            fdSqlBld.append(attrId);
                            fdSqlBld.append(" = ");
                            fdSqlBld.append("'");
                            fdSqlBld.append(beginValue);
                            fdSqlBld.append("'");
                        }
                        
                    }
                } else if ("2".equals(beginType)||"1".equals(beginType)||
                           "2".equals(endType)||"1".equals(endType)){
                    
                    // Range rule: begin type 1 gives >, 2 gives >=, end type 1 gives <, and 2
                    // gives <=. Either bound may be empty, and both are joined with ' and ' when
                    // present. E.g. begin 2/10 and end 1/20 give attrId >= 10 and attrId < 20 for
                    // a numeric column.
                    boolean beginFlag = false;
                    if (StringTools.isNotEmpty(beginValue)) {
                        beginFlag = true;
                        fdSqlBld.append(attrId);
                        if ("1".equals(beginType)) {
                            fdSqlBld.append(" > ");
                        } else if ("2".equals(beginType)) {
                            fdSqlBld.append(" >= ");
                        }
                        if (!"4".equals(filterType)&&!"6".equals(filterType)&&!"7".equals(filterType)) {//年月日
                            if ("1".equals(attrType)) {
                                fdSqlBld.append(beginValue);
                            } else {
                                fdSqlBld.append("'").append(beginValue).append("'");
                            }
                        } else {
                            // Connected date columns with month or day filter types widen the
                            // bound to a full timestamp. The begin type code is passed as is,
                            // because formatByMonth and fomatByDate map 1 and 2 to > and >=.
                            if (connectFlag&&"2".equals(attrType)) {
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {
                                    if ("4".equals(filterType)) {
                                        beginValue = formatByMonth(beginType, beginValue);
                                    } else if ("6".equals(filterType)) {
                                        beginValue = fomatByDate(beginType, beginValue);
                                    }
                                    fdSqlBld.append("to_date('"+beginValue+"', 'yyyy-mm-dd hh24:mi:ss')");
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {
                                    if ("4".equals(filterType)) {
                                        beginValue = formatByMonth(beginType, beginValue);
                                    } else if ("6".equals(filterType)) {
                                        beginValue = fomatByDate(beginType, beginValue);
                                    }
                                    fdSqlBld.append("'"+beginValue+"'");
                                }
                            } else {
                                fdSqlBld.append("'").append(beginValue).append("'");
                            }
                        }
                    }
                    
                    if (StringTools.isNotEmpty(endValue)) {
                        if (beginFlag) {
                            fdSqlBld.append(" and ");
                        }
                        
                        fdSqlBld.append(attrId);
                        if ("1".equals(endType)) {
                            fdSqlBld.append(" < ");
                            // The end type is rewritten to its operator text, so formatByMonth and
                            // fomatByDate treat it as an upper bound instead of mapping the code
                            // to a lower one.
                            endType = "<";
                        } else if ("2".equals(endType)) {
                            fdSqlBld.append(" <= ");
                            endType = "<=";
                        }
                        if (!"4".equals(filterType)&&!"6".equals(filterType)&&!"7".equals(filterType)) {//年月日
                            if ("1".equals(attrType)) {
                                fdSqlBld.append(endValue);
                            } else {
                                fdSqlBld.append("'").append(endValue).append("'");
                            }
                        } else {
                            if (connectFlag&&"2".equals(attrType)) {
                                if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {
                                    if ("4".equals(filterType)) {
                                        endValue = formatByMonth(endType, endValue);
                                    } else if ("6".equals(filterType)) {
                                        endValue = fomatByDate(endType, endValue);
                                    }
                                    fdSqlBld.append("to_date('"+endValue+"', 'yyyy-mm-dd hh24:mi:ss')");
                                } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {
                                    if ("4".equals(filterType)) {
                                        endValue = formatByMonth(endType, endValue);
                                    } else if ("6".equals(filterType)) {
                                        endValue = fomatByDate(endType, endValue);
                                    }
                                    fdSqlBld.append("'"+endValue+"'");
                                }
                            } else {
                                fdSqlBld.append("'").append(endValue).append("'");
                            }
                        }
                    }
                } else {
                    continue;
                }
                // Each matched rule yields its interval name as a string label.
                fdSqlBld.append(" then '").append(intervalName).append("' ");
            }
            // Rows matching no rule fall to the fixed ELSE label.
            fdSqlBld.append(" else '其它' end");
            fdSqlBld.append(" as ").append(attrId).append(index);
            // Group by and order by refer to the alias rather than repeating the CASE text.
            dimAttrList.add(attrId+index);
            
            selectSql.append(fdSqlBld).append(",");
            groupBySql.append(attrId).append(index).append(",");
            
            if (StringTools.isNotEmpty(dimOrder)) {
                orderBySql.append(attrId).append(index);
                orderBySql.append(" ").append(dimOrder);
                orderBySql.append(",");
            }
        } else {
            
            String attrClass = dimAttrBean.getAttrClass();
            // Report columns are rounded to their column scale, aliased attrId plus index, and
            // grouped by that alias.
            if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())) {//报表
                String[] funArray = DBFactory.getInstance(dbType).getRoundFunc(dimAttrBean.getColumnScale());
                selectSql.append(funArray[0]);
                selectSql.append(dimAttrBean.getFieldName());
                selectSql.append(",").append(funArray[1]);
                selectSql.append(" as "+dimAttrBean.getAttrId()).append(index);
                dimAttrList.add(dimAttrBean.getAttrId()+index);
                groupBySql.append(dimAttrBean.getAttrId()+index);
            } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
                // Format-class dimensions are written into both builders by PersonalAttrSqlUtil,
                // which receives the index for the alias.
                PersonalAttrSqlUtil.buildPersonalDimAttr(connectFlag, dimAttrBean, dbType, groupBySql, selectSql,index);
            } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                String rule = dimAttrBean.getAttrRule();
                selectSql.append(rule);
                selectSql.append(" as ");
                selectSql.append(dimAttrBean.getAttrId()).append(index);
                dimAttrList.add(dimAttrBean.getAttrId()+index);
                groupBySql.append(dimAttrBean.getAttrId()+index);
            } else if ("2".equals(attrType)&&connectFlag) {//日期
                String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression,
                                                                                     dimAttrBean.getAttrId());
                selectSql.append(formatFunSql).append(" as ").append(attrId).append(index);
                dimAttrList.add(attrId+index);
                groupBySql.append(attrId).append(index);
            } else {
                // Raw columns keep their own name in select and group by, without an index suffix.
                selectSql.append(dimAttrBean.getAttrId());
                groupBySql.append(dimAttrBean.getAttrId());
            }
            selectSql.append(",");
            groupBySql.append(",");
            
            // Non-binned dimensions are ordered by their plain attrId, not by the indexed alias.
            if (StringTools.isNotEmpty(dimOrder)) {
                orderBySql.append(dimAttrBean.getAttrId());
                orderBySql.append(" ").append(dimOrder);
                orderBySql.append(",");
                
            }
        }
    }
    
    /**
     * 说明：自定义属性sql
     *
     * @param dataAttrBean:属性对象
     */
    public String customAttrSql(DataAttrBean dataAttrBean, String funcId) {
        // Builds substring(<source column>,1,N), keeping the leading characters of a formatted
        // date: N is 10 for YYYY-MM-DD, 7 for YYYY-MM and 4 for YYYY. An alias ' as attrId' is
        // added only when funcId is empty; callers in this class pass "where" or an aggregate id
        // to get the bare expression.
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
     * 说明：获取图形维度sql
     *
     * @param dimArray:维度对象列表
     * @param paramBean:参数对象
     * @param selectSql:select拼接语句
     * @param groupBySql:groupby拼接语句
     * @param orderBySql:orderby拼接语句
     * @param fdCacheMap:分档信息
     * @param dimAttrList 
     */
    private List<DataAttrBean> getDimAttrSql(List<DataAttrBean> dimArray,
                                             ChartParamBean paramBean, List<DataAttrBean> parDimArray,
                                             StringBuilder selectSql, StringBuilder groupBySql,
                                             StringBuilder orderBySql, Map<String, List<LevelRuleBean>> fdCacheMap,
                                             List<String> dimAttrList) throws Exception{
        
        // Chart counterpart of analyDimAttr for a whole list: each dimension is added to the three
        // builders in list order, binned ones as CASE expressions. Returns the parent-dimension
        // list of the last dimension that has a non-empty one, or parDimArray unchanged.
        StringBuilder fdSqlBld = new StringBuilder();
        
        boolean connectFlag = false;
        String dbType = paramBean.getDataType();
        if (StringTools.isNotEmpty(paramBean.getConnectTable())) {
            connectFlag = true;
        }

        
        int index = 0;
        for (DataAttrBean dimAttrBean : dimArray) {
            String fdId = dimAttrBean.getFdId();
            String dimOrder = sortDirection(dimAttrBean.getOrderBy());
            String attrClass = dimAttrBean.getAttrClass();
            String attrType = dimAttrBean.getAttrType();
            String attrId = dimAttrBean.getAttrId();
            String filterType = dimAttrBean.getFilterType();
            String expression = dimAttrBean.getExpression();
            
            if (StringTools.isNotEmpty(fdId)) {
                fdSqlBld.setLength(0);
                String intervalName,beginType,beginValue,endType,endValue;
                List<LevelRuleBean> ruleList = fdCacheMap.get(fdId);
                if (null == ruleList || ruleList.size() == 0) {
                    logger.error("分档编码:["+fdId+"]对应的分档信息不存在！");
                    throw new Exception("分档编码:["+fdId+"]对应的分档信息不存在！");
                }
                boolean isAreaFalg = false;
                
                // Area filter types A, B and C switch to the companion column attrId_tmp, matching
                // getWhereSql. Trailing A, B or C letters are stripped from bin values, e.g. X12AB
                // becomes X12.
                if ("A".equals(filterType)||"B".equals(filterType)||"C".equals(filterType)) {
                    attrId = attrId+"_tmp";
                    isAreaFalg = true;
                }
                
                fdSqlBld.append("case");
                for (LevelRuleBean ruleBean : ruleList) {
                    intervalName = ruleBean.getIntervalName();
                    beginType = ruleBean.getBeginType();
                    beginValue = ruleBean.getBeginValue();
                    endType = ruleBean.getEndType();
                    endValue = ruleBean.getEndValue();
                    fdSqlBld.append(" when ");
                    if ("3".equals(beginType)) {
                        if (!"4".equals(filterType)&&!"6".equals(filterType)&&!"7".equals(filterType)) {//年月日
                            fdSqlBld.append(attrId);
                            fdSqlBld.append(" in (");
                                    
                            String[] valueArray = beginValue.split(",");
                            for (int i = 0; i < valueArray.length;i++) {
                                if (StringTools.isNotEmpty(valueArray[i])) {
                                    
                                    
                                    // Quoting here depends on the attribute not being numeric
                                    // (type 1), unlike analyDimAttr, which quotes only type 3.
                                    if (!"1".equals(attrType)) {
                                        fdSqlBld.append("'");
                                    }
                                    
                                    String val = valueArray[i];
                                    
                                    if (isAreaFalg) {
                                        val = val.replaceAll("[ABC]+$", "");
                                    }
                                    
                                    fdSqlBld.append(val);
    
                                    if (!"1".equals(attrType)) {
                                        fdSqlBld.append("'");
                                    }
                                    fdSqlBld.append(",");
                                }
                            }
                            
                            fdSqlBld.setLength(fdSqlBld.length() -1);
                            fdSqlBld.append(")");
                        } else {
                            if (connectFlag&&"2".equals(attrType)) {
                                fdSqlBld.append(getCaseWhenSqlForConnect(filterType, dbType, attrId, beginValue));
                            } else {
                                fdSqlBld.append(attrId);
                                fdSqlBld.append(" = ");
                                fdSqlBld.append("'");
                                fdSqlBld.append(beginValue);
                                fdSqlBld.append("'");
                            }
                            
                        }
                    } else if ("2".equals(beginType)||"1".equals(beginType)||
                               "2".equals(endType)||"1".equals(endType)){
                        
                        boolean beginFlag = false;
                        if (StringTools.isNotEmpty(beginValue)) {
                            beginFlag = true;
                            fdSqlBld.append(attrId);
                            if ("1".equals(beginType)) {
                                fdSqlBld.append(" > ");
                            } else if ("2".equals(beginType)) {
                                fdSqlBld.append(" >= ");
                            }
                            if (!"4".equals(filterType)&&!"6".equals(filterType)&&!"7".equals(filterType)) {//年月日
                                
                                if (isAreaFalg) {
                                    beginValue = beginValue.replaceAll("[ABC]+$", "");
                                }
                                
                                if ("1".equals(attrType)) {
                                    fdSqlBld.append(beginValue);
                                } else {
                                    fdSqlBld.append("'").append(beginValue).append("'");
                                }
                            } else {
                                // On Spark the date bound is quoted as written, without widening
                                // it to a full timestamp.
                                if (connectFlag&&"2".equals(attrType)) {
                                    if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {
                                        if ("4".equals(filterType)) {
                                            beginValue = formatByMonth(beginType, beginValue);
                                        } else if ("6".equals(filterType)) {
                                            beginValue = fomatByDate(beginType, beginValue);
                                        }
                                        fdSqlBld.append("to_date('"+beginValue+"', 'yyyy-mm-dd hh24:mi:ss')");
                                    } else if ("mysql".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {
                                        if ("4".equals(filterType)) {
                                            beginValue = formatByMonth(beginType, beginValue);
                                        } else if ("6".equals(filterType)) {
                                            beginValue = fomatByDate(beginType, beginValue);
                                        }
                                        fdSqlBld.append("'"+beginValue+"'");
                                    } else if ("spark".equalsIgnoreCase(dbType)) {//spark
                                        fdSqlBld.append("'"+beginValue+"'");
                                    }
                                } else {
                                    fdSqlBld.append("'").append(beginValue).append("'");
                                }
                            }
                        }
                        
                        if (StringTools.isNotEmpty(endValue)) {
                            if (beginFlag) {
                                fdSqlBld.append(" and ");
                            }
                            
                            fdSqlBld.append(attrId);
                            if ("1".equals(endType)) {
                                fdSqlBld.append(" < ");
                                endType = "<";
                            } else if ("2".equals(endType)) {
                                fdSqlBld.append(" <= ");
                                endType = "<=";
                            }
                            if (!"4".equals(filterType)&&!"6".equals(filterType)&&!"7".equals(filterType)) {//年月日
                                if (isAreaFalg) {
                                    endValue = endValue.replaceAll("[ABC]+$", "");
                                }
                                
                                if ("1".equals(attrType)) {
                                    fdSqlBld.append(endValue);
                                } else {
                                    fdSqlBld.append("'").append(endValue).append("'");
                                }
                                
                            } else {
                                if (connectFlag&&"2".equals(attrType)) {
                                    if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {
                                        if ("4".equals(filterType)) {
                                            endValue = formatByMonth(endType, endValue);
                                        } else if ("6".equals(filterType)) {
                                            endValue = fomatByDate(endType, endValue);
                                        }
                                        fdSqlBld.append("to_date('"+endValue+"', 'yyyy-mm-dd hh24:mi:ss')");
                                    } else if ("mysql".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {
                                        if ("4".equals(filterType)) {
                                            endValue = formatByMonth(endType, endValue);
                                        } else if ("6".equals(filterType)) {
                                            endValue = fomatByDate(endType, endValue);
                                        }
                                        fdSqlBld.append("'"+endValue+"'");
                                    } else if ("spark".equalsIgnoreCase(dbType)) {//spark
                                        fdSqlBld.append("'"+endValue+"'");
                                    }
                                } else {
                                    fdSqlBld.append("'").append(endValue).append("'");
                                }
                            }
                        }
                    } else {
                        continue;
                    }
                    fdSqlBld.append(" then '").append(intervalName).append("' ");
                }
                // The alias uses attrId after any _tmp suffix, e.g. attrId r with an area filter
                // at index 0 gives r_tmp0.
                fdSqlBld.append(" else '其它' end ");
                fdSqlBld.append(" as ").append(attrId).append(index);
                dimAttrList.add(attrId+index);
                
                selectSql.append(fdSqlBld).append(",");
                groupBySql.append(attrId).append(index).append(",");
                
                if (StringTools.isNotEmpty(dimOrder)) {
                    orderBySql.append(attrId).append(index);
                    orderBySql.append(" ").append(dimOrder);
                    orderBySql.append(",");
                }
            } else {
                
                //报表
                if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())) {//报表
                    // Report columns are rounded to their column scale, aliased attrId plus index,
                    // and grouped by that alias.
                    String[] funArray = DBFactory.getInstance(paramBean.getDataType()).getRoundFunc(dimAttrBean.getColumnScale());
                    selectSql.append(funArray[0]);
                    selectSql.append(dimAttrBean.getFieldName());
                    selectSql.append(",").append(funArray[1]);
                    selectSql.append(" as ").append(attrId).append(index);
                    dimAttrList.add(attrId+index);
                    groupBySql.append(attrId).append(index);
                } else if (Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {//格式化
                    PersonalAttrSqlUtil.buildPersonalDimAttr(connectFlag, dimAttrBean, dbType, groupBySql, selectSql,index);
                } else if (Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {//自定义
                    String attrRule = dimAttrBean.getAttrRule();
                    selectSql.append("(");
                    selectSql.append(attrRule);
                    selectSql.append(") as ").append(attrId).append(index);
                    dimAttrList.add(attrId+index);
                    groupBySql.append(attrId).append(index);
                } else if ("2".equals(attrType)&&connectFlag) {
                    String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression,
                                                                                         dimAttrBean.getAttrId());
                    // When the database function returns the column name itself, no formatting is
                    // applied, and the raw column is selected and grouped without an alias.
                    if (!formatFunSql.equals(dimAttrBean.getAttrId())) {
                        selectSql.append(formatFunSql).append(" as ").append(attrId).append(index);
                        dimAttrList.add(attrId+index);
                        groupBySql.append(attrId).append(index);
                    } else {
                        selectSql.append(formatFunSql);
                        groupBySql.append(formatFunSql);
                    }
                } else {
                    selectSql.append(dimAttrBean.getAttrId());
                    groupBySql.append(dimAttrBean.getAttrId());
                }
                selectSql.append(",");
                groupBySql.append(",");
                
                if (StringTools.isNotEmpty(dimOrder)) {
                    //报表
                    if (org.bi.util.Constant.DATA_ATTR_CLASS_REPORT.equals(dimAttrBean.getAttrClass())) {//报表
                        orderBySql.append(dimAttrBean.getFieldName());
                    } else {
                        orderBySql.append(dimAttrBean.getAttrId());
                    }
                    orderBySql.append(" ").append(dimOrder);
                    orderBySql.append(",");
                }
            }
            
            // A later dimension with parents replaces an earlier list, so the last one wins.
            List<DataAttrBean> parDimList = dimAttrBean.getParentDimInfo();
            if (null != parDimList&&parDimList.size()>0) {
                parDimArray = parDimList;
            }
            index++;
        }
        
        return parDimArray;
    }

    /**
     * 说明：多库查询，日期条件格式转化
     *
     * @param filterType：
     * @param dbType：
     * @param attrId：
     * @param beginValue
     * @return
     */
    private StringBuilder getCaseWhenSqlForConnect(String filterType,String dbType,String attrId,String beginValue) {
        
        // Builds a date condition for a bin rule on a connected table; the text depends on the
        // filter type (4 month, 6 day, 7 exact) and on the database.
        StringBuilder caseWhenSql = new StringBuilder();
        
        if ("4".equals(filterType)) {//按月
            // The month gains -01 so it parses as a day. The condition is then [first day, value
            // from DateUtil.convertDate), e.g. on MySQL attrId >= '<month>-01' and attrId <
            // '<end>'.
            beginValue = beginValue+"-01";
            String nextMonth = DateUtil.convertDate(beginValue, "yyyy-MM-dd", 2, 1);
            if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                caseWhenSql.append(attrId);
                caseWhenSql.append(" >= to_date('"+beginValue+"','yyyy-mm-dd')");
                caseWhenSql.append(" and ");
                caseWhenSql.append(attrId);
                caseWhenSql.append(" < to_date('"+nextMonth+"','yyyy-mm-dd')");
            } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)) {//mysql
                caseWhenSql.append(attrId);
                caseWhenSql.append(" >= '"+beginValue+"'");
                caseWhenSql.append(" and ");
                caseWhenSql.append(attrId);
                caseWhenSql.append(" < '"+nextMonth+"'");
            } else if ("db2".equalsIgnoreCase(dbType)) {//db2
                // DB2 compares these as timestamp strings, so both bounds get 00:00:00.
                beginValue = beginValue+" 00:00:00";
                nextMonth = nextMonth + " 00:00:00";
                caseWhenSql.append(attrId);
                caseWhenSql.append(" >= '"+beginValue+"'");
                caseWhenSql.append(" and ");
                caseWhenSql.append(attrId);
                caseWhenSql.append(" < '"+nextMonth+"'");
            }
        } else if ("6".equals(filterType)) {
            // Day rule: [day, the day DateUtil.convertDate returns), covering each time within the
            // day.
            String tomorrow = DateUtil.convertDate(beginValue, "yyyy-MM-dd", 6, 1);
            if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                caseWhenSql.append(attrId);
                caseWhenSql.append(" >= to_date('"+beginValue+"','yyyy-mm-dd')");
                caseWhenSql.append(" and ");
                caseWhenSql.append(attrId);
                caseWhenSql.append(" < to_date('"+tomorrow+"','yyyy-mm-dd')");
            } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)) {//mysql,spark
                caseWhenSql.append(attrId);
                caseWhenSql.append(" >= '"+beginValue+"'");
                caseWhenSql.append(" and ");
                caseWhenSql.append(attrId);
                caseWhenSql.append(" < '"+tomorrow+"'");
            } else if ("db2".equalsIgnoreCase(dbType)) {//db2
                beginValue = beginValue+" 00:00:00";
                tomorrow = tomorrow + " 00:00:00";
                caseWhenSql.append(attrId);
                caseWhenSql.append(" >= '"+beginValue+"'");
                caseWhenSql.append(" and ");
                caseWhenSql.append(attrId);
                caseWhenSql.append(" < '"+tomorrow+"'");
            }
        } else if ("7".equals(filterType)) {
            // Exact match, parsed with a 24-hour time mask on Oracle and PostgreSQL.
            if ("oracle".equalsIgnoreCase(dbType)||"postgresql".equalsIgnoreCase(dbType)) {//oracle，pg
                caseWhenSql.append(attrId).append(" = ");
                caseWhenSql.append("to_date( '"+beginValue+"', 'yyyy-mm-dd hh24:mi:ss')");
            } else if ("mysql".equalsIgnoreCase(dbType)||"spark".equalsIgnoreCase(dbType)||"db2".equalsIgnoreCase(dbType)) {//mysql,spark
                caseWhenSql.append(attrId).append(" = '"+beginValue+"'");
            }
        }
        
        return caseWhenSql;
    }


    /**
     * 说明：维度权限sql
     *
     * @param allAttr
     * @param whereTextBeanList
     * @param dbType 
     * @return  
     */
    private String getDimAuthoritySql(List<DataAttrBean> allAttr,
                                      List<WhereTextBean> whereTextBeanList, String dbType) {
        // For each column with a dimension id and a non-empty code list, adds attrId in(...)
        // restricted to those codes, joined with ' and '. Spark gets escaped inline literals, left
        // unquoted when numeric; other databases get one '?' per code and a bean in
        // whereTextBeanList. One trailing A, B or C is removed from each code, e.g. X12C becomes
        // X12.
        StringBuilder dimAuthoritySql = new StringBuilder();
        for (DataAttrBean dataAttrBean : allAttr) {
            String attrId = dataAttrBean.getAttrId();
            String dimId = dataAttrBean.getDimId();
            String[] dimCodeArray = dataAttrBean.getDimCodeArray();
            String attrType = dataAttrBean.getAttrType();
            
            if (StringTools.isNotEmpty(dimId) && null!=dimCodeArray&&dimCodeArray.length>0) {
                if (dimAuthoritySql.length()>0) {
                    dimAuthoritySql.append(" and ");
                }
                dimAuthoritySql.append(attrId).append(" in(");
                
                for (String dimCode : dimCodeArray) {
                    if (StringTools.isNotEmpty(dimCode)) {
                        // dbType is dereferenced here, so it must not be null when a column has
                        // permission codes.
                        if (dbType.equalsIgnoreCase("spark")) {
                            if (!"1".equals(attrType)) {//spark
                                dimAuthoritySql.append("'");
                            }
                            String dimText = escapeText(dbType, dimCode.replaceAll("[ABC]{1}$", ""));
                            dimAuthoritySql.append("1".equals(attrType)?numberText(dimText):dimText);

                            if (!"1".equals(attrType)) {//spark
                                dimAuthoritySql.append("'");
                            }
                            dimAuthoritySql.append(",");
                        } else {
                            WhereTextBean textBean = new WhereTextBean();
                            textBean.setWhereText(dimCode.replaceAll("[ABC]{1}$", ""));
                            textBean.setWhereType(attrType);
                            whereTextBeanList.add(textBean);
                            
                            dimAuthoritySql.append("?");
                            dimAuthoritySql.append(",");
                        }
                    }
                }
                // Replaces the final comma with the closing parenthesis.
                dimAuthoritySql.setLength(dimAuthoritySql.length()-1);
                dimAuthoritySql.append(")");
            }
        }
        return dimAuthoritySql.toString();
    }
    
}
