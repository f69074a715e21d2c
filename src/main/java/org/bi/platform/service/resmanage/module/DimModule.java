/*
 * Serves the dimension management pages. Mapper-backed queries list dimensions, import data and
 * connection databases, and the build methods turn those lists into flat id/name/pId node arrays.
 * Dimension values come either from an imported data table in the company storage schema or from a
 * user SQL wrapped as a subquery on a chosen database. The SELECT in getDataByDataId, getDataBySql
 * and the two check methods is built from attribute ids like those buildTitleList supplies.
 * saveDimResult writes the chosen values into a per-company cache table dim_<companyId>, using the
 * DDL, insert and delete text from the helper builders, and getDimDataByDimId reads them back in
 * order_value order. Every JDBC method closes its result set, statement and connection in finally,
 * logs close failures, and rethrows query errors wrapped in Exception.
 */
package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.platform.service.resmanage.util.resConstant;
import org.bi.redis.RedisManage;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 维度管理Module
 *
 */
@Service
public class DimModule extends BaseModule {

    /**
     * 查询维度分页列表
     * 
     * @param dimInfo
     * @return
     */
    public List<DimBean> getDimInfoListPage(DimBean dimInfo, int page, int rows) {

        // Uses the same mapper statement as getDimInfoList, limited by PageBounds to one page
        // (page number and rows per page); the enrichment below only touches the beans of this
        // page.
        List<DimBean> dimInfoList = this.getDAO().selectList("DimMapper.getDimInfoList", dimInfo,
            new PageBounds(page, rows));

        // 数据列表不为空查询维度树，展示分类
        if (dimInfoList.size() > 0) {
            // The tree rows are loaded only when the page is non-empty, and each bean is compared
            // with every tree row, so the cost is page size times tree size.
            List<DimBean> dimTreeList = this.getDAO().selectList("DimMapper.getDimTreeDesc", dimInfo);
            for (DimBean dimBean : dimInfoList) {
                for (DimBean treeBean : dimTreeList) {
                    // Each tree row whose dimId equals this bean's parentDimId contributes a name.
                    // The first one fills parentDimName and later ones are put in front with " ->
                    // ", so matches named X then Y give "Y -> X".
                    if (StringTools.isNotEmpty(dimBean.getParentDimId())
                        && dimBean.getParentDimId().equals(treeBean.getDimId())) {
                        if (StringTools.isEmpty(dimBean.getParentDimName())) {
                            dimBean.setParentDimName(treeBean.getDimName());
                        } else {
                            dimBean.setParentDimName(treeBean.getDimName() + " -> " + dimBean.getParentDimName());
                        }
                    }
                }
                // 判断管理列表是否显示操作按钮
                if (dimInfo.isSuperAdmin() || dimInfo.getAdminId().equals(dimBean.getAdminId())) {
                    dimBean.setOperFlag("1");
                } else {
                    dimBean.setOperFlag("0");
                }
            }
        }

        return dimInfoList;
    }

    /**
     * 查询所有维度列表
     * 
     * @param dimInfo
     * @return
     */
    public List<DimBean> getDimInfoList(DimBean dimInfo) {

        // Unpaged and unenriched: no parentDimName or operFlag is set on these beans.
        List<DimBean> dimInfoList = this.getDAO().selectList("DimMapper.getDimInfoList", dimInfo);

        return dimInfoList;
    }

    // 获取该企业下的页面连接库 连接信息列表
    public List<DBInfoBean> getDbInfoList(DBConfigBean dBConfigInfo, String jobId) {
        List<DBInfoBean> resList = null;
        // BI管理员权限，可以查询所有连接库
        if ("A".equals(jobId)) {
            resList = this.getDAO().selectList("DBMapper.queryDMListForSuper", dBConfigInfo);
        } else {
            resList = this.getDAO().selectList("DBMapper.queryDMListForOther", dBConfigInfo);
        }
        return resList;
    }

    /**
     * 查询我的维度树
     * 
     * @param dimInfo
     * @return dimInfoList
     */
    public List<DimBean> getDimInfoTree(DimBean dimInfo) {

        List<DimBean> dimInfoList = this.getDAO().selectList("DimMapper.getDimInfoTree", dimInfo);

        return dimInfoList;
    }

    /**
     * 将List集合数据转为树形结构tree
     * 
     * @param dimInfoList
     * @return
     */
    public JSONArray buildDimInfoTree(List<DimBean> dimInfoList) {
        // Produces a flat array with one node per bean, in list order, and keeps the parent link
        // in pId. No nesting is built here, so the consumer assembles the hierarchy; an empty list
        // gives an empty array.
        JSONArray jsonArray = new JSONArray();
        DimBean dimInfo = new DimBean();
        for (int i = 0; i < dimInfoList.size(); i++) {
            dimInfo = dimInfoList.get(i);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", dimInfo.getDimId());
            jsonObject.put("name", dimInfo.getDimName());
            jsonObject.put("pId", dimInfo.getParentDimId());
            jsonArray.add(jsonObject);
        }
        return jsonArray;
    }

    /**
     * 查询数据
     * 
     * @param dimInfo
     * @return dataInfoList
     */
    public List<DimBean> getImportDataList(DimBean dimInfo) {

        String jobId = dimInfo.getJobId();
        List<DimBean> dataInfoList = new ArrayList<DimBean>();

        // 职务为部门管理员或员工查询个人数据权限
        if ("A".equals(jobId)) {
            dataInfoList = this.getDAO().selectList("DimMapper.companyImportDataList", dimInfo);
        } else {
            dataInfoList = this.getDAO().selectList("DimMapper.personImportDataList", dimInfo);
        }

        return dataInfoList;
    }

    /**
     * 查询数据列表，将文件|数据库放在父节点，数据表放在子节点
     * 
     * @param importDataList
     * @return jsonArray
     */
    public JSONArray buildImportDataTree(List<DimBean> importDataList) {
        JSONArray jsonArray = new JSONArray();
        // Holds the three group nodes keyed by import type code "1", "2" and "3". An entry is
        // removed once emitted, so each group appears at most once.
        Map<String, JSONObject> importTypeMap = new HashMap<String, JSONObject>();

        // 文件导入数据
        JSONObject jsonObject_file = new JSONObject();
        jsonObject_file.put("id", resConstant.DATA_IMPORT_TYPE_FILE);
        jsonObject_file.put("name", "文件导入");
        jsonObject_file.put("nocheck", true);
        importTypeMap.put("1", jsonObject_file);

        // 数据表导入
        JSONObject jsonObject_table = new JSONObject();
        jsonObject_table.put("id", resConstant.DATA_IMPORT_TYPE_TABLE);
        jsonObject_table.put("name", "数据表导入");
        jsonObject_table.put("nocheck", true);
        importTypeMap.put("2", jsonObject_table);

        // 数据连接
        JSONObject jsonObject_dataLink = new JSONObject();
        jsonObject_dataLink.put("id", resConstant.DATA_IMPORT_TYPE_DATALINK);
        jsonObject_dataLink.put("name", "数据连接");
        jsonObject_dataLink.put("nocheck", true);
        importTypeMap.put("3", jsonObject_dataLink);

        DimBean importData = new DimBean();
        for (int i = 0; i < importDataList.size(); i++) {
            importData = importDataList.get(i);
            String importType = importData.getImportType();
            // A group node is emitted right before the first data row of its type, so groups
            // appear in the order their types first occur. Rows with a type outside "1" to "3" get
            // no group node, and types with no rows get none either. For example, types 2, 1, 2
            // give: group 2, row, group 1, row, row.
            if (importTypeMap.containsKey(importType)) {
                jsonArray.add(importTypeMap.get(importType));
                importTypeMap.remove(importType);
            }

            JSONObject importDataJson = new JSONObject();
            importDataJson.put("id", importData.getDataId());
            importDataJson.put("name", importData.getDataName());
            // The child's pId is the import type code read from the row.
            importDataJson.put("pId", importType);
            importDataJson.put("lastUpdateTime", importData.getLastUpdateTime());
            jsonArray.add(importDataJson);
        }

        return jsonArray;
    }

    /**
     * 查询数据字段列表
     * 
     * @param dataId
     * @return
     */
    public List<DataAttrBean> getDataAttrByDataId(String dataId) {

        // getDimInfoByDimId uses this list to turn attribute ids into display names.
        List<DataAttrBean> dataAttrList = this.getDAO().selectList("DimMapper.getDataAttrByDataId", dataId);

        return dataAttrList;

    }

    // 根据数据id获取需要根据字段创建维度的各个维度值，要求至少为1个，最多为3个属性
    public List<List<String>> getDataByDataId(DimBean dimInfo, String companyId,
        List<DataAttrBean> dataAttrList) throws Exception {

        // Returns one list per result row, holding the attribute values in dataAttrList order,
        // padded to three entries when exactly two attributes are given.
        List<List<String>> dataList = new ArrayList<List<String>>();
        logger.info(
            "EnterMethod getDataByDataId(),param:dimInfo[" + dimInfo + "],companyId[" + companyId + "],dataAttrList[" + dataAttrList + "]");
        if (null == dimInfo) {
            logger.error("对象dimInfo为空，请核查！");
        }
        String dataId = dimInfo.getDataId();
        if (StringTools.isEmpty(dimInfo.getDataId())) {
            logger.error("参数dataId为空，请核查！");
        }
        if (null == dataAttrList || dataAttrList.isEmpty()) {
            logger.error("展示结果字段信息dataAttrList为空，请核查！");
        }

        // 根据企业ID获取存储数据库信息
        DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);

        // 拼接查询维度数据SQL
        StringBuffer sql = new StringBuffer();
        String sqlStr = "";
        sql.append("SELECT ");
        StringBuffer selectSql = new StringBuffer();
        int dataListSize = dataAttrList.size();
        // Attribute ids are joined with commas and reused verbatim for the GROUP BY list; for
        // example, ids c1,c2 give SELECT c1,c2 FROM schema.dataId GROUP BY c1,c2.
        for (int i = 0; i < dataListSize; i++) {
            DataAttrBean attrTitleInfo = dataAttrList.get(i);
            selectSql.append(attrTitleInfo.getAttrId());
            if (i < dataListSize - 1) {
                selectSql.append(",");
            }
        }
        sql.append(selectSql);
        sql.append(" FROM " + dbInfoBean.getDbSchema() + "." + dataId);

        // 配置维度值，要进行分组处理，有序展示限制200行
        if (StringTools.isNotEmpty(dimInfo.getDimId())) {
            // Grouping on every selected column makes each row a distinct value combination; the
            // optional ORDER BY uses the dimension's order attribute as given.
            sql.append(" GROUP BY " + selectSql);
            if (StringTools.isNotEmpty(dimInfo.getDimOrderAttr())) {
                sql.append(" ORDER BY " + dimInfo.getDimOrderAttr());
            }
            sqlStr = sql.toString();
        } else {
            // Without a dimId the statement goes, ungrouped and unsorted, to the dialect chosen by
            // the storage database type, together with the value 200.
            sqlStr = DBFactory.getInstance(dbInfoBean.getDbType()).getTopSql(sql.toString(), 200);
        }
        logger.info("查询的导入数据SQL为 ：" + sqlStr);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {

            // 创建数据库连接
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlStr);
            while (rs.next()) {
                List<String> colAttrList = new ArrayList<String>();
                for (int j = 0; j < dataAttrList.size(); j++) {
                    // With a dimId set, at most the first three attribute values are read per row;
                    // without one, every selected attribute is read.
                    if (StringTools.isNotEmpty(dimInfo.getDimId()) && j >= 3) {
                        break;
                    }
                    DataAttrBean attrTitleInfo = dataAttrList.get(j);
                    String attrId = attrTitleInfo.getAttrId();
                    String attrValue = rs.getString(attrId);
                    colAttrList.add(attrValue);
                }
                // Checks the attribute count, not the row size. For two attributes [code, name]
                // the row becomes [code, name, STRING_BLANK], giving the three positions that
                // insertDimDataSql reads with get(0) to get(2).
                if (2 == dataListSize) {
                    colAttrList.add(resConstant.STRING_BLANK);
                }
                dataList.add(colAttrList);
            }
        } catch (Exception e) {
            logger.error("error:", e);
            // Any failure, including an attribute id that getString cannot find, surfaces as a
            // wrapped Exception after logging; the finally block still closes all three resources.
            throw new Exception(e);
        } finally {
            // Resources are closed in reverse order of opening, and each close has its own try, so
            // one failing close does not skip the others.
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
        return dataList;
    }

    // 根据sql获取需要根据字段创建维度的各个维度值，要求至少为1个，最多为3个属性
    public List<List<String>> getDataBySql(DimBean dimInfo, String companyId, List<DataAttrBean> dataAttrList)
        throws Exception {

        List<List<String>> dataList = new ArrayList<List<String>>();
        logger.info(
            "EnterMethod getDataBySql(),param:dimInfo[" + dimInfo + "],companyId[" + companyId + "],dataAttrList[" + dataAttrList + "]");
        if (null == dimInfo) {
            logger.error("对象dimInfo为空，请核查！");
        }
        String dbId = dimInfo.getDbId();
        if (StringTools.isEmpty(dbId)) {
            logger.error("参数dbId为空，请核查！");
        }
        if (null == dataAttrList || dataAttrList.isEmpty()) {
            logger.error("展示结果字段信息dataAttrList为空，请核查！");
        }

        // 根据数据库ID获取数据库信息
        DBInfoBean dbInfoBean = (DBInfoBean) this.getDAO().selectOne("DimMapper.getDbInfoByDbId", dbId);

        // 拼接查询维度数据SQL
        StringBuffer sql = new StringBuffer();
        String sqlStr = "";
        sql.append("SELECT ");
        StringBuffer selectSql = new StringBuffer();
        int dataListSize = dataAttrList.size();
        for (int i = 0; i < dataListSize; i++) {
            DataAttrBean attrTitleInfo = dataAttrList.get(i);
            selectSql.append(attrTitleInfo.getAttrId());
            if (i < dataListSize - 1) {
                selectSql.append(",");
            }
        }
        sql.append(selectSql);
        // The user SQL is wrapped as a derived table aliased t, so the attribute ids must be
        // column names of that query's result.
        sql.append(" FROM ( " + dimInfo.getDimSql() + " ) t ");
        if (StringTools.isNotEmpty(dimInfo.getDimId())) {
            sql.append(" GROUP BY " + selectSql);
            if (StringTools.isNotEmpty(dimInfo.getDimOrderAttr())) {
                sql.append(" ORDER BY " + dimInfo.getDimOrderAttr());
            }
            sqlStr = sql.toString();
        } else {
            sqlStr = DBFactory.getInstance(dbInfoBean.getDbType()).getTopSql(sql.toString(), 200);
        }
        logger.info("查询的导入数据SQL为 ：" + sqlStr);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {

            // 创建数据库连接
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlStr);
            while (rs.next()) {
                List<String> colAttrList = new ArrayList<String>();
                for (int j = 0; j < dataAttrList.size(); j++) {
                    // Unlike getDataByDataId, this method applies the three-column cap whether or
                    // not dimId is set.
                    if (j < 3) {
                        DataAttrBean attrTitleInfo = dataAttrList.get(j);
                        String attrId = attrTitleInfo.getAttrId();
                        String attrValue = rs.getString(attrId);
                        colAttrList.add(attrValue);
                    } else {
                        break;
                    }
                }
                if (2 == dataListSize) {
                    colAttrList.add(resConstant.STRING_BLANK);
                }
                dataList.add(colAttrList);
            }
        } catch (Exception e) {
            logger.error("error:", e);

            throw new Exception(e);
        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
        return dataList;
    }

    // 根据相关属性构建列表头部信息
    public List<DataAttrBean> buildTitleList(DimBean dimInfo) {

        // Returns two or three titles whose attrId values are the column names to select: the code
        // column (held in dimId), the label column (held in dimName) and, if set, the parent code
        // column. The check methods read columns 1 to 3 in this order, and insertDimDataSql reads
        // row positions 0 to 2 the same way.
        List<DataAttrBean> titleList = new ArrayList<DataAttrBean>();
        String dimId = dimInfo.getDimId();
        String dimName = dimInfo.getDimName();
        String parentCodeAttr = dimInfo.getParentCodeAttr();
        dimInfo.getDimOrderAttr();
        if (StringTools.isEmpty(dimId)) {
            logger.error("参数dataId为空，请核查！");
        }
        if (StringTools.isEmpty(dimName)) {
            logger.error("参数dimName为空，请核查！");
        }

        // 添加默认必填字段
        DataAttrBean dimIdInfo = new DataAttrBean();
        dimIdInfo.setAttrId(dimId);
        titleList.add(dimIdInfo);
        DataAttrBean dimNameInfo = new DataAttrBean();
        dimNameInfo.setAttrId(dimName);
        titleList.add(dimNameInfo);

        // 添加默认选填字段
        if (StringTools.isNotEmpty(parentCodeAttr)) {
            DataAttrBean parentCodeAttrInfo = new DataAttrBean();
            parentCodeAttrInfo.setAttrId(parentCodeAttr);
            titleList.add(parentCodeAttrInfo);
        }

        return titleList;
    }

    /**
     * 保存修改 维度 数据
     * 
     * @param dimInfo
     * @param tableData
     * @param userSessBean
     * @throws Exception
     */
    @Transactional(rollbackFor = {RuntimeException.class, Exception.class})
    public void saveDimResult(DimBean dimInfo, String tableData, UserSessionBean userSessBean)
        throws Exception {
        String companyId = userSessBean.getCompanyId();
        String userId = userSessBean.getUserID();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // 维度id为空，新增记录维度维度基本信息，否则修改基本信息
            String dimId = dimInfo.getDimId();
            if (StringTools.isEmpty(dimId)) {
                dimId = UniqueCodeUtil.queryDimId(this.getDAO());
                dimInfo.setDimId(dimId);
                this.getDAO().insert("DimMapper.insertDimBasicInfo", dimInfo);
            } else {
                this.getDAO().update("DimMapper.updateDimBasicInfo", dimInfo);
                // 删除缓存维度数据
                RedisManage.del(dimId);
            }

            // 解析tableData到List, List的一级为 一行数据，List的二级元素为 每一行数据的属性值数组
            List<List> allData = JSON.parseArray(tableData, List.class);

            // 根据公司ID查询企业存储数据库信息，创建数据库连接
            DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
            // Creates the company storage database on first use and queries it again, so
            // dbInfoBean is expected to be set from here on.
            if (null == dbInfoBean) {
                StorageDBUtil.getIntance().createCompanyDB(companyId, userId, this.getDAO());
                dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
            }
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            // The method returns normally here, so the exception-based rollback rule does not
            // apply: the basic-info insert or update above stays, and no values are written.
            if (null == conn) {
                logger.error("创建数据库连接失败");
                return;
            }

            // 维度缓存表不存在则创建，再删除该维度已有的缓存数据
            boolean isTableExist = DBConfigUtil.isexistTable(conn, dbInfoBean.getDbSchema(),
                "dim_" + companyId);
            stmt = conn.createStatement();
            // The cache table is named dim_<companyId> in the storage schema and is created with
            // createDimCacheSql's columns on first save.
            if (!isTableExist) {
                String createSql = createDimCacheSql(dbInfoBean.getDbSchema(), companyId);
                stmt.executeUpdate(createSql);
            }
            // dimId has been set in both branches above. For an edited dimension this delete
            // clears its previous values, so the insert replaces them instead of adding to them;
            // for a new dimension it matches no rows.
            if (StringTools.isNotEmpty(dimId)) {
                String deleteSql = deleteDimCacheSql(dbInfoBean.getDbSchema(), dimId, companyId);
                PreparedStatement deleteStmt = conn.prepareStatement(deleteSql);
                try {
                    // deleteDimCacheSql leaves dim_id as a placeholder, so the id is bound here as
                    // parameter 1.
                    deleteStmt.setString(1, dimId);
                    deleteStmt.executeUpdate();
                } finally {
                    deleteStmt.close();
                }
            }

            // 插入数据
            String insertSql = insertDimDataSql(dimInfo, dbInfoBean.getDbSchema(), allData, companyId);
            // insertDimDataSql returns null when no row has a code value; in that case the
            // dimension ends up with no cached values.
            if (null != insertSql) {
                stmt.executeUpdate(insertSql);
            }
            // Per JDBC, switching a connection from manual commit to auto-commit commits the
            // pending delete and insert; on a connection already in auto-commit mode it changes
            // nothing.
            conn.setAutoCommit(true);

        } catch (Exception e) {
            logger.error("error:", e);

            // Rethrowing as a checked Exception triggers the declared rollback rule for this
            // method's mapper work.
            throw new Exception(e);
        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
    }

    /**
     * 删除维度 缓存结果
     * 
     * @param dimId
     * @param companyId
     * @throws Exception
     */
    @Transactional(rollbackFor = {RuntimeException.class, Exception.class})
    public void delDimResult(String dimId, String companyId) throws Exception {
        // Removes the mapper records first, then the cached values. A failure in the cache delete,
        // for example when dim_<companyId> was never created, is rethrown and falls under the
        // declared rollback rule.
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            // 删除基础信息
            this.getDAO().delete("DimMapper.deleteDimBasicInfo", dimId);
            // 删除 维度岗位划分授权信息
            this.getDAO().delete("DimMapper.deleteDimAuthority", dimId);

            // 根据公司ID查询企业存储数据库信息，创建数据库连接
            DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
            // The company storage database must already exist here; it is not created on demand as
            // it is in saveDimResult.
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            String deleteSql = deleteDimCacheSql(dbInfoBean.getDbSchema(), dimId, companyId);
            stmt = conn.prepareStatement(deleteSql);
            stmt.setString(1, dimId);
            stmt.execute();

        } catch (Exception e) {
            logger.error("error:", e);
            throw new Exception(e);
        } finally {
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
    }

    // 创建维度值缓存表
    public String createDimCacheSql(String schema, String companyId) {
        // Column widths match the limits checkDimValue enforces: 100 for code and parent code, 200
        // for label. order_value holds the 1-based row position written by insertDimDataSql, and
        // create_time is text.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE ");
        sb.append(schema).append(".dim_").append(companyId);
        sb.append(" ( dim_id varchar(40),");
        sb.append(" code_value varchar(100),");
        sb.append(" label_value varchar(200),");
        sb.append(" order_value integer,");
        sb.append(" parent_code_value varchar(100),");
        sb.append(" create_time varchar(25))");
        return sb.toString();
    }

    // 向维度值缓存表插入数据
    public String insertDimDataSql(DimBean dimInfo, String schema, List<List> allData,
        String companyId) {

        // Builds one multi-row INSERT. Each row with a non-empty first value becomes a VALUES
        // tuple (dimId, code, label, order, parent code, createTime), with the values inlined as
        // quoted literals.
        StringBuffer sb = new StringBuffer();
        sb.append("INSERT INTO ");
        sb.append(schema).append(".dim_" + companyId);
        sb.append(" (dim_id,");
        sb.append(" code_value,");
        sb.append(" label_value,");
        sb.append(" order_value,");
        sb.append(" parent_code_value,");
        sb.append(" create_time) ");
        sb.append(" VALUES ");

        String dimIdValue = dimInfo.getDimId();
        // Single quotes are doubled so an embedded quote stays inside its literal; for example,
        // O'Neil becomes 'O''Neil'. The same is done for each text value below.
        if (null != dimIdValue && dimIdValue.indexOf("'") > -1) {
            dimIdValue = dimIdValue.replaceAll("'", "''");
        }
        String createTimeValue = dimInfo.getCreateTime();
        if (null != createTimeValue && createTimeValue.indexOf("'") > -1) {
            createTimeValue = createTimeValue.replaceAll("'", "''");
        }

        for (int i = 0; i < allData.size(); i++) {
            // order comes from the row index, not from the number of tuples written, so skipped
            // rows leave gaps: codes A, empty, C get orders 1 and 3.
            int order = i + 1;

            // 将每一个List转为String
            List rowData = allData.get(i);
            // Each kept row needs at least three elements, since positions 0, 1 and 2 are read
            // unconditionally; getDataByDataId pads two-attribute rows for this reason.
            String dimAttr = (String) rowData.get(0);
            if (StringTools.isNotEmpty(dimAttr)) {
                if (dimAttr.indexOf("'") > -1) {
                    dimAttr = dimAttr.replaceAll("'", "''");
                }
                String dimName = (String) rowData.get(1);
                // Empty label and parent values are replaced by STRING_BLANK before escaping, so
                // neither is written as null.
                if (StringTools.isEmpty(dimName)) {
                    dimName = resConstant.STRING_BLANK;
                }
                if (dimName.indexOf("'") > -1) {
                    dimName = dimName.replaceAll("'", "''");
                }
                // ASCII commas in the label are replaced by full-width commas.
                if (dimName.indexOf(",") > -1) {
                    dimName = dimName.replaceAll(",", "，");
                }
                String parentCode = (String) rowData.get(2);
                if (StringTools.isEmpty(parentCode)) {
                    parentCode = resConstant.STRING_BLANK;
                }
                if (parentCode.indexOf("'") > -1) {
                    parentCode = parentCode.replaceAll("'", "''");
                }
                sb.append("(");
                sb.append("'").append(dimIdValue).append("',");
                sb.append("'").append(dimAttr).append("',");
                sb.append("'").append(dimName).append("',");
                sb.append(order).append(",");
                sb.append("'").append(parentCode).append("',");
                sb.append("'").append(createTimeValue).append("'");
                sb.append("),");
            }
        }
        String sql = sb.toString();
        // A trailing comma exists only if at least one tuple was appended; otherwise the text ends
        // after VALUES and null is returned. When present, the last comma is cut off.
        if (!sql.endsWith(",")) {
            return null;
        }
        sql = sql.substring(0, sql.length() - 1);
        return sql;
    }

    // 删除维度值缓存结果
    public String deleteDimCacheSql(String schema, String dimId, String companyId) {
        // The dimId argument does not appear in the text. dim_id is a ? placeholder, so callers
        // must bind the id as parameter 1 on a PreparedStatement.
        StringBuffer sb = new StringBuffer();
        sb.append("DELETE FROM ");
        sb.append(schema).append(".dim_").append(companyId);
        sb.append(" WHERE ");
        sb.append(" dim_id=?");
        return sb.toString();
    }

    // 根据ID信息查询基本配置信息
    public DimBean getDimInfoByDimId(String dimId) throws Exception {
        // Adds display fields according to creation type. For the data-table type it adds the data
        // name and the attribute names of the code, label, parent and order columns; for the SQL
        // type it adds the database name. Other types return the basic row unchanged.
        DimBean dimInfo = (DimBean) this.getDAO().selectOne("DimMapper.getDimInfoByDimId", dimId);

        // 创建类型为 数据表定义
        if (resConstant.DIM_CAEATE_TYPE_DATA.equals(dimInfo.getCreateType())) {
            DimBean dataInfo = (DimBean) this.getDAO().selectOne("DimMapper.getImportDataByDataId",
                dimInfo.getDataId());
            // A missing data row is thrown as an Exception instead of leaving dataName empty.
            if (null == dataInfo) {
                String errorMsg = "根据数据ID获取数据信息失败，维度编码：" + dimInfo.getDataId();
                logger.error(errorMsg);
                throw new Exception(errorMsg);
            }
            dimInfo.setDataName(dataInfo.getDataName());

            List<DataAttrBean> attrList = this.getDataAttrByDataId(dimInfo.getDataId());
            // Maps attribute id to attribute name. An attribute column the data no longer has
            // yields a null display name instead of an error.
            Map<String, String> attrMap = new HashMap<String, String>();
            for (int i = 0; i < attrList.size(); i++) {
                DataAttrBean tempInfo = attrList.get(i);
                attrMap.put(tempInfo.getAttrId(), tempInfo.getAttrName());
            }
            dimInfo.setDimCodeName(attrMap.get(dimInfo.getDimCodeAttr()));
            dimInfo.setDimLabelName(attrMap.get(dimInfo.getDimLabelAttr()));
            dimInfo.setParentCodeName(attrMap.get(dimInfo.getParentCodeAttr()));
            dimInfo.setDimOrderName(attrMap.get(dimInfo.getDimOrderAttr()));

        } else if (resConstant.DIM_CAEATE_TYPE_SQL.equals(dimInfo.getCreateType())) {

            // 创建类型为 SQL定义
            DBInfoBean dbInfo = (DBInfoBean) this.getDAO().selectOne("DimMapper.getDbInfoByDbId",
                dimInfo.getDbId());
            dimInfo.setDbName(dbInfo.getDbName());
        }

        return dimInfo;
    }

    // 获取 维度相关数据，包括 维度值编码、维度值名称、上级编码
    public List<List<String>> getDimDataByDimId(String dimId, String companyId) throws Exception {

        List<List<String>> dataList = new ArrayList<List<String>>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

            // 根据公司ID查询企业存储数据库信息，创建数据库连接
            DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
            // Reads the cache table written by saveDimResult. Each row becomes [code, label,
            // parent code] in order_value order, which is the order the rows had when saved.
            String dataSql = dimDataSql(dimId, dbInfoBean.getDbSchema(), companyId);
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            stmt = conn.prepareStatement(dataSql);
            stmt.setString(1, dimId);
            rs = stmt.executeQuery();
            while (rs.next()) {
                List<String> rowList = new ArrayList<String>();
                rowList.add(rs.getString(1));
                rowList.add(rs.getString(2));
                rowList.add(rs.getString(3));
                dataList.add(rowList);
            }
        } catch (Exception e) {
            logger.error("error:", e);
            throw new Exception(e);
        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
        return dataList;
    }

    // 查询维度相关数据
    public String dimDataSql(String dimId, String schema, String companyId) {
        // The column order here fixes the positions getDimDataByDimId reads with getString(1) to
        // getString(3); dim_id is left as a placeholder.
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT code_value,label_value,parent_code_value ");
        sb.append("FROM ");
        sb.append(schema).append(".dim_").append(companyId);
        sb.append(" WHERE ");
        sb.append("dim_id=? ");
        sb.append("ORDER BY order_value");
        return sb.toString();
    }

    // 根据数据属性的名称信息，结果列表列宽度信息
    public List<Integer> getTitleLength(List<DataAttrBean> dataAttrList) {
        // Each width is 10 per character of the attribute name plus 60; for example, a
        // four-character name gives 100.
        int count = 0;
        List<Integer> lenSizeList = new ArrayList<Integer>();
        for (int i = 0; i < dataAttrList.size(); i++) {
            DataAttrBean attrInfo = dataAttrList.get(i);
            String attrName = attrInfo.getAttrName();
            int oldLength = attrName.length();
            int titleLength = oldLength * 10 + 60;
            count += titleLength;
            lenSizeList.add(titleLength);
        }

        // 若列总宽度小于720，则按比例放大各列宽度
        if (count > 0 && count < 720) {
            // The ratio is rounded half-up to two decimals before scaling, and each product is
            // truncated by the int cast. Three 3-character names give 90 each and a count of 270;
            // the ratio 2.666... becomes 2.67, so each column gets 240 (sum 720). Totals of 720 or
            // more, and an empty list, are returned unscaled.
            double multi = 720 / (count * 1.0);
            BigDecimal big = new BigDecimal(multi);
            multi = big.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            // 根据比例修改每列的长度信息
            for (int j = 0; j < lenSizeList.size(); j++) {
                int lenSize = lenSizeList.get(j);
                lenSize = (int) (lenSize * multi);
                lenSizeList.set(j, lenSize);
            }
        }

        return lenSizeList;

    }

    /**
     * 查询各种数据名称，根据维度ID
     * 
     * @param dimId
     * @return dataList
     */
    public List<DimBean> getDataNameByDimId(String dimId) throws Exception {

        List<DimBean> dataList = this.getDAO().selectList("DimMapper.getDataNameByDimId", dimId);

        return dataList;
    }

    // 根据企业ID获取存储数据库信息，校验数据
    public String checkDataImport(DimBean dimInfo, String companyId,
        List<DataAttrBean> dataAttrList) throws Exception {

        // msg starts as null and is returned as null when the query gives no rows. When rows exist
        // and all pass, it is the empty string from checkDimValue; otherwise it is the first error
        // message.
        String msg = null;
        logger.info(
            "EnterMethod checkDataImport(),param:dimInfo[" + dimInfo + "],companyId[" + companyId + "],dataAttrList[" + dataAttrList + "]");
        if (null == dimInfo) {
            logger.error("对象dimInfo为空，请核查！");
        }
        String dataId = dimInfo.getDataId();
        if (StringTools.isEmpty(dimInfo.getDataId())) {
            logger.error("参数dataId为空，请核查！");
        }
        if (null == dataAttrList || dataAttrList.isEmpty()) {
            logger.error("展示结果字段信息dataAttrList为空，请核查！");
        }

        DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        StringBuffer selectSql = new StringBuffer();
        int dataListSize = dataAttrList.size();
        for (int i = 0; i < dataListSize; i++) {
            DataAttrBean attrTitleInfo = dataAttrList.get(i);
            selectSql.append(attrTitleInfo.getAttrId());
            if (i < dataListSize - 1) {
                selectSql.append(",");
            }
        }
        sql.append(selectSql);
        // Reads every row of the table with no grouping and no row limit, so every stored row is
        // validated, not only the 200 that getDataByDataId shows without a dimId.
        sql.append(" FROM " + dbInfoBean.getDbSchema() + "." + dataId);
        logger.info("校验查询的数据SQL为 ：" + sql.toString());

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {

            // 创建数据库连接
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql.toString());
            // i is the 1-based row number used in messages; the loop stops at the first row that
            // fails.
            int i = 1;
            while (rs.next()) {
                DimBean checkInfo = new DimBean();
                // Columns are read by position, so the attribute order decides which column is
                // checked as code, label and parent. A parent is read only when more than two
                // attributes are selected.
                checkInfo.setDimId(rs.getString(1));
                checkInfo.setDimName(rs.getString(2));
                if (dataListSize > 2) {
                    checkInfo.setParentDimId(rs.getString(3));
                }
                msg = checkDimValue(checkInfo, i);
                if (StringTools.isNotEmpty(msg)) {
                    break;
                }
                i++;
            }
            return msg;
        } catch (Exception e) {
            logger.error("error:", e);
            throw new Exception(e);
        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
    }

    // 通过SQL配置，校验数据
    public String checkConfigSql(DimBean dimInfo, String companyId,
        List<DataAttrBean> dataAttrList) throws Exception {

        String msg = null;
        logger.info(
            "EnterMethod checkConfigSql(),param:dimInfo[" + dimInfo + "],companyId[" + companyId + "],dataAttrList[" + dataAttrList + "]");
        if (null == dimInfo) {
            logger.error("对象dimInfo为空，请核查！");
        }
        String dbId = dimInfo.getDbId();
        if (StringTools.isEmpty(dbId)) {
            logger.error("参数dbId为空，请核查！");
        }
        if (null == dataAttrList || dataAttrList.isEmpty()) {
            logger.error("展示结果字段信息dataAttrList为空，请核查！");
        }
        // Runs the same checks as checkDataImport, but the rows come from the user SQL run as
        // derived table t on the database picked by dbId.
        DBInfoBean dbInfoBean = (DBInfoBean) this.getDAO().selectOne("DimMapper.getDbInfoByDbId", dbId);

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT ");
        int dataListSize = dataAttrList.size();
        for (int i = 0; i < dataListSize; i++) {
            DataAttrBean attrTitleInfo = dataAttrList.get(i);
            sql.append(attrTitleInfo.getAttrId());
            if (i < dataListSize - 1) {
                sql.append(",");
            }
        }
        sql.append(" FROM ( " + dimInfo.getDimSql() + " ) t ");
        logger.info("查询数据的SQL为 ：" + sql.toString());

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {

            // 创建数据库连接
            conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql.toString());
            int i = 1;
            while (rs.next()) {
                DimBean checkInfo = new DimBean();
                checkInfo.setDimId(rs.getString(1));
                checkInfo.setDimName(rs.getString(2));
                if (dataListSize > 2) {
                    checkInfo.setParentDimId(rs.getString(3));
                }
                msg = checkDimValue(checkInfo, i);
                if (StringTools.isNotEmpty(msg)) {
                    break;
                }
                i++;
            }
            return msg;
        } catch (Exception e) {
            logger.error("error:", e);
            throw new Exception(e);
        } finally {
            if (null != rs) {
                try {
                    rs.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != stmt) {
                try {
                    stmt.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
            if (null != conn) {
                try {
                    conn.close();
                } catch (Exception e) {
                    logger.error("error:", e);
                }
            }
        }
    }

    // 校验维度值信息
    public String checkDimValue(DimBean dimInfo, int line) {
        // Reports only the first failing check, in the order code, label, parent code, with the
        // 1-based line number, and returns the empty string when all pass. The limits 100, 200 and
        // 100 match the widths of code_value, label_value and parent_code_value in the cache
        // table.
        String msg = "";
        String parentDimValue = dimInfo.getParentDimId();
        if (StringTools.length(dimInfo.getDimId(), 3) > 100) {
            msg = "第" + line + "行，【维度值】字段超过长度" + 100;
        } else if (StringTools.length(dimInfo.getDimName(), 3) > 200) {
            msg = "第" + line + "行，【维度名称】字段超过长度" + 200;
        } else if (StringTools.isNotEmpty(parentDimValue)) {
            if (StringTools.length(parentDimValue, 3) > 100) {
                msg = "第" + line + "行，【上级维度值】字段超过长度" + 100;
            }
        }
        return msg;
    }
}
