/*
 * Answers chart and table report requests by turning a ReportDataBean's JSON selections into a
 * parameter bean, building SQL from it with SqlStatementPlatFormUtils and running that SQL through
 * DBQueryCacheUtil. Both view methods first open a connection to the company's storage database.
 * For dataType "5" or "7" they look up a second source connection and run the query there instead.
 * For "7" they also collect the tables that the selected items come from, so the data module can
 * produce table and join SQL. Each view method assigns the shared sqlSession field from the
 * request before any mapper call, and closes the connections it opened in its finally block.
 */
package org.bi.platform.report.data;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.bi.bace.DBInfoBean;
import org.bi.bace.MapBean;
import org.bi.bace.PagerCacheBean;
import org.bi.bace.ResultBean;
import org.bi.bace.WhereTextBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.report.bean.ReportDataBean;
import org.bi.platform.report.data.iface.ReportData;
import org.bi.platform.report.sql.SqlStatementPlatFormUtils;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.platform.service.dataview.charts.ChartsUitlsFactory;
import org.bi.platform.service.dataview.charts.TableUtils;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.TableViewConfigBean;
import org.bi.platform.service.resmanage.module.DataModule;
import org.bi.util.Constant;
import org.bi.util.DBQueryCacheUtil;
import org.bi.util.StringTools;

public class ReportDataNormal extends ReportDataBase implements ReportData {
    /**
     * @Description: 获取关联表<br>
     * @param viewAttrList：所有指标维度list
     *            allArray：选择的指标list
     *            dataSchemaList:获取的关联表ID
     * @return 关联表ID列表
     */
    private List<String> getDataSchemaList(List<DataAttrBean> viewAttrList, List<DataAttrBean> allArray,
            List<String> dataSchemaList) {
        DataAttrBean bean = null;
        String dataSchema = null;
        String attrClass = null;
        String diyRelation = null;
        List<DataAttrBean> parList = null;
        List<DataAttrBean> filterList = null;
        DataAttrBean viewBean = null;
        String attrId = null;
        String dataId = null;
        // dataSchemaList is both the accumulator and the result: it is appended to in place and
        // the same list is returned, so the recursive calls below add to the caller's list. The
        // contains() checks keep each table ID once, in first-seen order.
        for (int i = 0; i < allArray.size(); i++) {
            bean = allArray.get(i);
            attrClass = bean.getAttrClass();
            // Common and custom attributes carry their own table ID in dataSchema; an empty one
            // adds nothing.
            if (Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) || Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
                dataSchema = bean.getDataSchema();
                if (StringTools.isNotEmpty(dataSchema)
                        && !dataSchemaList.contains(dataSchema)) {
                    dataSchemaList.add(dataSchema);
                }
            } else {
                // Other attributes name the attributes they are built from in diyRelation; every
                // view attribute whose attrId occurs anywhere in that text contributes its dataId.
                // Example: diyRelation "A1/A2", with view attribute A1 in table T1 and A2 in table
                // T2, adds T1 then T2 unless they are already listed.
                diyRelation = bean.getDiyRelation();
                if (StringTools.isNotEmpty(diyRelation)) {
                    for (int j = 0; j < viewAttrList.size(); j++) {
                        viewBean = viewAttrList.get(j);
                        attrId = viewBean.getAttrId();
                        if (diyRelation.indexOf(attrId) > -1) {
                            dataId = viewBean.getDataId();
                            if (StringTools.isNotEmpty(dataId)
                                    && !dataSchemaList.contains(dataId)) {
                                dataSchemaList.add(dataId);
                            }
                        }
                    }
                }
            }
            // Parent dimensions and nested filters can need further tables, so they are walked
            // recursively with the same list; recursion stops at beans whose lists are null or
            // empty.
            parList = bean.getParentDimInfo();
            if (null != parList && parList.size() > 0) {
                dataSchemaList = getDataSchemaList(viewAttrList, parList,
                        dataSchemaList);
            }
            filterList = bean.getFilterList();
            if (null != filterList && filterList.size() > 0) {
                dataSchemaList = getDataSchemaList(viewAttrList, filterList,
                        dataSchemaList);
            }
        }
        return dataSchemaList;
    }

    /**
     * @Description: 获取图表使用的关联表<br>
     * @param sqlSession：数据库会话
     *            dataId：数据ID
     *            paramBean：图表参数
     * @return 关联表ID列表
     */
    private List<String> getJoinTableListByChart(SqlSession sqlSession,
            String dataId, ChartParamBean paramBean) {
        // 获取选择的指标
        List<String> joinTableList = new ArrayList<String>();
        // Dimensions, graph items, attributes and filters are merged into one list; each getter
        // must return a non-null list because addAll throws on null.
        List<DataAttrBean> allArray = new ArrayList<DataAttrBean>();
        List<DataAttrBean> dimArray = paramBean.getDimArray();
        allArray.addAll(dimArray);
        List<DataAttrBean> graphArray = paramBean.getGraphArray();
        allArray.addAll(graphArray);
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        allArray.addAll(attrArray);
        List<DataAttrBean> filterArray = paramBean.getFilterArray();
        allArray.addAll(filterArray);
        List<String> dataSchemaList = new ArrayList<String>();
        // 获取所有指标维度
        List<DataAttrBean> viewAttrList = sqlSession.selectList(
                "DataViewMapper.getAllViewAttr", dataId);
        // The full attribute list of the view is passed along so that derived attributes can be
        // resolved to the tables of the attributes they reference.
        joinTableList = getDataSchemaList(viewAttrList, allArray,
                dataSchemaList);
        return joinTableList;
    }

    /**
     * @Description: 获取指定ID的可以获取数据库信息<br>
     * @return DBInfoBean 连接信息
     */
    private DBInfoBean getConnectDBInfo(SqlSession sqlSession, String dataId,
            String type) {
        // Returns null when dataId is empty or type is neither "5" nor "7"; "5" reads the
        // connection by data ID, while "7" reads it through the view mapper statement. A null
        // result makes viewChartData run its query on the company connection.
        DBInfoBean dbInfo = null;
        if (StringTools.isNotEmpty(dataId)) {
            if ("5".equals(type)) {
                dbInfo = sqlSession.selectOne("DataViewMapper.getConnectDBInfo",
                        dataId);
            } else if ("7".equals(type)) {
                dbInfo = sqlSession.selectOne(
                        "DataViewMapper.getViewConnectDBInfo",
                        dataId);
            }
        }
        return dbInfo;
    }

    /**
     * @Description: 图表展示数据查询<br>
     */
    @Override
    public String viewChartData(ReportDataBean reportDataBean) {
        // 转换参数
        String dataJson = null;
        DataModule dataModule = reportDataBean.getDataModule();
        String dataId = reportDataBean.getDataId();
        String chartType = reportDataBean.getChartType();
        String dimAttrJsonStr = reportDataBean.getDimAttrJsonStr();
        String filterJsonStr = reportDataBean.getFilterJsonStr();
        String chartLinkJsonStr = reportDataBean.getChartLinkJsonStr();
        String companyId = reportDataBean.getCompanyId();
        String userId = reportDataBean.getUserId();
        String dataType = reportDataBean.getDataType();
        // The request's session is stored in the field so that every mapper call and helper in
        // this request uses it.
        sqlSession = reportDataBean.getSqlSession();
        logger.info("dimAttrJsonStr:" + dimAttrJsonStr);
        logger.info("filterJsonStr:" + filterJsonStr);
        logger.info("chartLinkJsonStr:" + chartLinkJsonStr);
        // Both caches are filled while the JSON is parsed and read again when the SQL and the
        // chart JSON are built, so the same instances must reach each step.
        Map<String, Map<String, String>> dimCacheMap = new HashMap<String, Map<String, String>>();
        Map<String, List<LevelRuleBean>> fdCacheMap = new HashMap<String, List<LevelRuleBean>>();

        Connection conn = null;
        Connection dbConn = null;
        try {

            StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
            DBInfoBean dbInfoBean = storageDBUtil.queryCompanyDbInfo(
                    sqlSession, companyId);
            // The company connection is always opened: the dimension SQL runs on it during
            // parsing, and the main query runs on it when no source connection exists.
            conn = storageDBUtil.getConnection(dbInfoBean);
            dbInfoBean.setCompanyId(companyId);
            // 需要使用的SQL逻辑
            String dimSql = SqlStatementPlatFormUtils.getDimSql(dbInfoBean,
                    companyId);

            ChartParamBean paramBean = parseJSONStr(
                    dataId, dimAttrJsonStr, filterJsonStr, chartLinkJsonStr,
                    conn, dimSql, dimCacheMap, fdCacheMap, userId, chartType);
            paramBean.setDataId(dataId);
            paramBean.setChartType(chartType);
            // The data type starts as the company database type and is replaced below by the
            // source database type when a source exists, so the SQL is generated for the database
            // that will execute it.
            paramBean.setDataType(dbInfoBean.getDbType());
            // When the data has a date attribute, its field name, expression and filter type go
            // onto the bean; without one, these stay unset.
            AttrConfigBean dateAttrBean = sqlSession.selectOne(
                    "DataViewMapper.selectDateAttrCode",
                    dataId);
            if (null != dateAttrBean) {
                paramBean.setDateAttrCode(dateAttrBean.getFieldName());
                paramBean.setDateExpression(dateAttrBean.getExpression());
                paramBean.setDateFilterType(dateAttrBean.getFilterType());
            }
            // 查询指标code时使用的字段

            DBInfoBean connectDBInfo = null; // dataType=5/7时的连接信息
            List<String> attrList = sqlSession.selectList("DataViewMapper.selectAttrByDataId",
                    dataId);
            String tableSql = ""; // 表拼接SQL
            String joinSql = ""; // 关联SQL
            // 多源数据的SQL处理
            if ("5".equals(dataType) || "7".equals(dataType)) {
                // If no connection info is found, dbConn stays null and the rest of this block is
                // skipped.
                connectDBInfo = getConnectDBInfo(sqlSession, dataId, dataType);
                // 将使用attrId都转换为字段名称
                if (null != connectDBInfo) {
                    paramBean.setDataType(connectDBInfo.getDbType());
                    // changeAttrIdByChart rewrites the bean's attribute IDs into field names. It
                    // runs after the source database type has been set on the bean.
                    paramBean = changeAttrIdByChart(paramBean, dataType);
                    paramBean.setConnectDBInfo(connectDBInfo);
                    dbConn = storageDBUtil.getConnection(connectDBInfo);
                    if ("5".equals(dataType)) {
                        paramBean.setConnectTable(connectDBInfo.getDataTable());
                    } else if ("7".equals(dataType)) {
                        // For "7", the tables the selected items actually use are collected,
                        // joined into a comma-separated ID list, and looked up to get their table
                        // configs for the module.
                        List<String> joinTableList = getJoinTableListByChart(
                                sqlSession, dataId, paramBean);
                        // 查询所有关联表
                        String joinTableIds = StringTools.listToStr(
                                joinTableList, ",");
                        TableViewConfigBean tableView = new TableViewConfigBean();
                        tableView.setJoinTableIds(joinTableIds);
                        List<TableViewConfigBean> dataIdList = sqlSession
                                .selectList("DataViewMapper.getJoinTableListForView",
                                        tableView);
                            // 根据需要查询的表获取表的SQL
                            tableSql = dataModule.getTableSql(dataIdList);
                        // Join SQL is built whenever the lookup returns any count other than one
                        // table; with exactly one table, tableSql alone describes the source and
                        // joinSql stays empty.
                        if (dataIdList.size() != 1) {
                                // 获取关联的表连接信息
                                joinSql = dataModule.getJoinSql(dataIdList,
                                        dataId);
                        }
                        paramBean.setTableSql(tableSql);
                        paramBean.setJoinSql(joinSql);
                    }
                }
            }
            List<WhereTextBean> whereList = new ArrayList<>();
            // The same whereList instance is handed to the SQL builder and then, with the SQL, to
            // the query helper, so both steps see one list.
            String sql = SqlStatementPlatFormUtils.getDataViewSQL(dataType,
                    paramBean, dbInfoBean, whereList, fdCacheMap, dbConn,
                    attrList);
            logger.info("sql:" + sql);
            int muTabNum = paramBean.getMuTabNum();
            List<List<ResultBean>> dataList = null;
            // The query runs on the source connection when one was found, otherwise on the company
            // connection, with DynamicParam.MAX_CHART_DATA_NUM as the limit argument.
            if (null != connectDBInfo) {
                dataList = DBQueryCacheUtil.dataCache(sql, whereList,
                        dbConn, DynamicParam.MAX_CHART_DATA_NUM, muTabNum);
            } else {
                dataList = DBQueryCacheUtil.dataCache(sql, whereList,
                        conn, DynamicParam.MAX_CHART_DATA_NUM, muTabNum);
            }
            // The chart type picks the builder that turns the row lists into the returned JSON
            // string, decoding dimension values through dimCacheMap.
            dataJson = ChartsUitlsFactory.build(paramBean.getChartType())
                    .buildDataJson(dataList, paramBean, dimCacheMap);

        } catch (Exception e) {
            // On any exception the error is logged and dataJson stays null, so the caller gets
            // null rather than partial JSON.
            logger.error("error:", e);
        } finally {
            // The two connections are closed separately, and a failure closing the first is
            // swallowed so that the second is still closed.
            if (null != conn) {
                try {
                    conn.close();
                } catch (SQLException e) {
                }
            }
            if (null != dbConn) {
                try {
                    dbConn.close();
                } catch (SQLException e) {
                }
            }
        }
        return dataJson;
    }

    /**
     * @Description: 表格展示数据查询<br>
     * @param reportDataBean
     * @return
     */
    @Override
    public JSONObject viewTableData(ReportDataBean reportDataBean) {
        String dataType = reportDataBean.getDataType();
        String dimAttrJsonStr = reportDataBean.getDimAttrJsonStr();
        String filterJsonStr = reportDataBean.getFilterJsonStr();
        String chartLinkJsonStr = reportDataBean.getChartLinkJsonStr();
        String clickJsonStr = reportDataBean.getClickJsonStr();
        String sortStr = reportDataBean.getSortStr();
        String orderStr = reportDataBean.getOrderStr();
        String dataId = reportDataBean.getDataId();
        String userId = reportDataBean.getUserId();
        String companyId = reportDataBean.getCompanyId();
        String chartType = reportDataBean.getChartType();
        sqlSession = reportDataBean.getSqlSession();
        String page = reportDataBean.getPage();
        String rows = reportDataBean.getRows();
        String tabTitle = reportDataBean.getTabTitle();
        DataModule dataMoulde = reportDataBean.getDataModule();
        logger.info("dimAttrJsonStr:" + dimAttrJsonStr);
        logger.info("filterJsonStr:" + filterJsonStr);
        logger.info("chartLinkJsonStr:" + chartLinkJsonStr);
        logger.info("clickJsonStr:" + clickJsonStr);
        logger.info("sortStr:" + sortStr);
        logger.info("orderStr:" + orderStr);
        Map<String, Map<String, String>> dimCacheMap = new HashMap<String, Map<String, String>>();
        Map<String, List<LevelRuleBean>> fdCacheMap = new HashMap<String, List<LevelRuleBean>>();
        // 分析参数
        Connection conn = null;
        Connection dbConn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        // resObject is the single response; the error paths clear it and leave only RES_TYPE set
        // to the failing message ID.
        JSONObject resObject = new JSONObject();
        try {
            StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
            // 获取数据库连接
            DBInfoBean dbInfoBean = storageDBUtil.queryCompanyDbInfo(
                    sqlSession, companyId);
            conn = storageDBUtil.getConnection(dbInfoBean);
            dbInfoBean.setCompanyId(companyId);
            // 需要使用的SQL逻辑
            String dimSql = SqlStatementPlatFormUtils.getDimSql(dbInfoBean,
                    companyId);
            TableParamBean paramBean = parseTabJSONStr(
                    dataId, dimAttrJsonStr, filterJsonStr, chartLinkJsonStr,
                    clickJsonStr, conn, dimSql, dimCacheMap, fdCacheMap,
                    chartType, sortStr, orderStr, userId);
            paramBean.setDataId(dataId);
            paramBean.setChartType(chartType);
            paramBean.setDataType(dbInfoBean.getDbType());
            AttrConfigBean dateAttrBean = sqlSession.selectOne(
                    "DataViewMapper.selectDateAttrCode",
                    dataId);
            if (null != dateAttrBean) {
                paramBean.setDateAttrCode(dateAttrBean.getFieldName());
                paramBean.setDateExpression(dateAttrBean.getExpression());
                paramBean.setDateFilterType(dateAttrBean.getFilterType());
            }
            // 数据库连接信息
            DBInfoBean connectDBInfo = null; // dataType=5/7时的连接信息

            List<String> attrList = sqlSession.selectList("DataViewMapper.selectAttrByDataId",
                    dataId);
            String tableSql = ""; // 表拼接SQL
            String joinSql = ""; // 关联SQL
            // 多源数据的SQL处理
            if ("5".equals(dataType) || "7".equals(dataType)) {
                // Unlike the chart path, the connect table is set for both "5" and "7", while the
                // connection info is attached to the bean only for "5".
                connectDBInfo = getConnectDBInfo(dataId, dataType);
                if (null != connectDBInfo) {
                    paramBean.setConnectTable(connectDBInfo.getDataTable());
                    paramBean.setDataType(connectDBInfo.getDbType());
                    // changeAttrIdByTable rewrites attribute IDs into field names after the source
                    // database type has been set.
                    paramBean = changeAttrIdByTable(paramBean, dataType);
                    dbConn = storageDBUtil.getConnection(connectDBInfo);
                    if ("5".equals(dataType)) {
                        paramBean.setConnectDBInfo(connectDBInfo);
                    } else if ("7".equals(dataType)) {
                        List<String> joinTableList = getJoinTableListByTable(
                                dataId, paramBean);
                        // 查询所有关联表
                        String joinTableIds = StringTools.listToStr(
                                joinTableList, ",");
                        TableViewConfigBean tableView = new TableViewConfigBean();
                        tableView.setJoinTableIds(joinTableIds);
                        List<TableViewConfigBean> dataIdList = sqlSession
                                .selectList("DataViewMapper.getJoinTableListForView",tableView);
                            // 根据需要查询的表获取表的SQL
                            tableSql = dataMoulde.getTableSql(dataIdList);
                        if (dataIdList.size() != 1) {
                                // 获取关联的表连接信息
                                joinSql = dataMoulde.getJoinSql(dataIdList,
                                        dataId);
                        }
                        paramBean.setTableSql(tableSql);
                        paramBean.setJoinSql(joinSql);
                    }
                }
            }

            // 获取查询SQL
            if (null != page) {
                // Paging is switched on only when a page is given; rows and page are converted
                // with 10 and 1 passed as defaults. Example: page "3" and rows "20" ask for the
                // third page of 20 rows.
                paramBean.setPager(true);
                paramBean.setRows(StringTools.convertIntoInt(rows, 10));
                paramBean.setPage(StringTools.convertIntoInt(page, 1));
            }
            List<WhereTextBean> whereList = new ArrayList<>();
            String sql = SqlStatementPlatFormUtils.getTabData(
                    dataType, paramBean, dbInfoBean, whereList,
                    fdCacheMap, dbConn, attrList);
            int muTabNum = paramBean.getMuTabNum();
            logger.info("sql:" + sql);
            logger.info(paramBean.getChartType());
            // 1.tableDet 明细表格查询
            if ("tableDet".equalsIgnoreCase(paramBean.getChartType())) {
                // Detail tables return early: paged requests get one page plus a total count, and
                // unpaged requests get the whole result.
                if (paramBean.isPager()) {
                    PagerCacheBean pageBean = new PagerCacheBean();
                    if (null != connectDBInfo) {
                        // The database type comes from the connection the query runs on, so the
                        // paging query matches that database.
                        pageBean = DBQueryCacheUtil.pagerCache(sql,
                                paramBean.getPage(), paramBean.getRows(),
                                connectDBInfo.getDbType(),
                                dbConn, whereList);
                    } else {
                        pageBean = DBQueryCacheUtil.pagerCache(sql,
                                paramBean.getPage(), paramBean.getRows(),
                                dbInfoBean.getDbType(), conn, whereList);
                    }
                    List<List<MapBean>> mapList = pageBean.getDataList();
                    JSONObject resobj = TableUtils.buildTabDetPageDataJson(
                            mapList, paramBean.getRowsData(),
                            dimCacheMap);
                    // total carries the pager's full row count, letting the client compute how
                    // many pages exist.
                    resobj.put("total", pageBean.getCntNum());
                    return resobj;
                }
                // Without paging, the full result is fetched with 0 as the limit argument.
                List<List<ResultBean>> dataList = new ArrayList<>();
                if (null != connectDBInfo) {
                    dataList = DBQueryCacheUtil.dataCache(sql, whereList,
                            dbConn, 0, muTabNum);
                } else {
                    dataList = DBQueryCacheUtil.dataCache(sql, whereList,
                            conn, 0, muTabNum);
                }

                // Unpaged detail results above 1000 rows are refused with the ROWS_OVERFLOW$1000
                // marker instead of data, unless rows is "infinite". Example: 1001 rows with rows
                // null returns the marker, while 1000 rows returns data. Paged requests have
                // already returned, so only requests without a page reach this check.
                if (!"infinite".equals(rows) && dataList.size() > 1000) {
                    JSONObject resobj = new JSONObject();
                    resobj.put("RES_TYPE", "ROWS_OVERFLOW$1000");
                    return resobj;
                }
                JSONObject resobj = TableUtils.buildTabDetDataJson(dataList,
                        paramBean.getRowsData(), dimCacheMap);
                return resobj;
            }
            // 2.tableNor 普通表格查询
            String messageId = "";
            // Normal tables and count tables share this path; cntFlag tells the title and data
            // builders which one is being built.
            List<List<ResultBean>> dataList = new ArrayList<>();
            if (null != connectDBInfo) {
                dataList = DBQueryCacheUtil.dataCache(sql, whereList, dbConn,
                        0, muTabNum);
            } else {
                dataList = DBQueryCacheUtil.dataCache(sql, whereList, conn, 0,
                        muTabNum);
            }
            boolean cntFlag = "tableCnt".equalsIgnoreCase(paramBean.getChartType());
            boolean dimFlag = false; // 是否动态表头

            // 动态表头1.生成表头
            if (StringTools.isEmpty(tabTitle)) {
                // With no title supplied, a header is built from the row dimensions, column
                // dimensions and attributes over the fetched rows. The header object then becomes
                // the response, and its columns array, serialized, serves as tabTitle for the data
                // step.
                int colsNum = paramBean.getColsData().size();
                JSONObject titObj = createTabTitle(paramBean.getRowsData(),
                        colsNum,
                        dataList, paramBean.getAttrArray(),
                        paramBean.getColsData(), dimCacheMap,
                        cntFlag);
                messageId = titObj.getString("MESSAGE_ID");
                // Any MESSAGE_ID other than OK stops the request here and returns only RES_TYPE.
                if (!"OK".equals(messageId)) {
                    resObject.clear();
                    resObject.put("RES_TYPE", messageId);
                    return resObject;
                }
                JSONArray titArray = titObj.getJSONArray("columns");
                resObject = titObj;
                tabTitle = titArray.toJSONString();
                dimFlag = true;
            }

            // 3.生成数据集
            JSONObject dataJson = TableUtils.buildDataJson(dataList, paramBean,
                    tabTitle, dimCacheMap, dimFlag, cntFlag);
            messageId = dataJson.getString("MESSAGE_ID");
            if (!"OK".equals(messageId)) {
                resObject.clear();
                resObject.put("RES_TYPE", messageId);
                return resObject;
            }
            // With a generated header, the data sits under "data" beside the columns; with a
            // supplied title, the data object alone is the response.
            if(dimFlag){
                resObject.put("data", dataJson);
            }else{
                resObject = dataJson;
            }
            // Only "OK" can reach this line, because every other message ID returned earlier.
            resObject.put("RES_TYPE", messageId);

        } catch (Exception e) {
            // Any failure is logged and leaves the caller an empty object, as ReportDataCache
            // does, so a header without data is never returned as if it were a real answer.
            logger.error("error:", e);
            resObject.clear();
        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (null != st) {
                try {
                    st.close();
                } catch (SQLException e) {
                }
            }
            // A failure closing the company connection prints a stack trace, while failures
            // closing the other resources are ignored; every close is still attempted.
            if (null != conn) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (null != dbConn) {
                try {
                    dbConn.close();
                } catch (SQLException e) {
                }
            }
        }
        return resObject;
    }

    /**
     * @Description: 获取表格使用的关联表<br>
     * @param dataId：数据ID
     *            paramBean：表格参数
     * @return 关联表ID列表
     */
    private List<String> getJoinTableListByTable(String dataId,
            TableParamBean paramBean) {
        // 获取选择的指标
        List<String> joinTableList = new ArrayList<String>();
        // The tables are collected as in the chart version, but from the row dimensions, column
        // dimensions, attributes and filters; each list must be non-null for addAll.
        List<DataAttrBean> allArray = new ArrayList<DataAttrBean>();
        List<DataAttrBean> rowsData = paramBean.getRowsData();
        allArray.addAll(rowsData);
        List<DataAttrBean> colsData = paramBean.getColsData();
        allArray.addAll(colsData);
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        allArray.addAll(attrArray);
        List<DataAttrBean> filterArray = paramBean.getFilterArray();
        allArray.addAll(filterArray);
        List<String> dataSchemaList = new ArrayList<String>();
        // 获取所有指标维度
        List<DataAttrBean> viewAttrList = sqlSession.selectList("DataViewMapper.getAllViewAttr",dataId);
        joinTableList = getDataSchemaList(viewAttrList, allArray,
                dataSchemaList);
        return joinTableList;
    }
}
