package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.openapi.bean.ApiTableBean;
import org.bi.platform.service.openapi.bean.ParamInfoBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.bean.TableViewConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.ManageDBUtil;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for deleting and viewing imported data resources. Every public method returns JSON with
 * resFlag "success" or "fail" and, on most paths, a msg for display.
 */
@Service
public class DataModule extends BaseModule
{
    /**
     * 删除关联表性数据
     * 
     * @param dataId  数据ID
     * @return JSONObject  返回json
     */
    @Transactional(rollbackFor = Exception.class)
    public JSONObject delConnectTabelData(String dataId)
    {
        JSONObject json = new JSONObject();
        
        ConnectConfigBean connectConfig = getConnectConfigTable(dataId);
        // Only delete flags change here; no physical table is dropped and no share rows are
        // removed.
        if( connectConfig != null )
        {
            // 更新字段表是否被删除的标志
            getDAO().update("DataMapper.updateConnTableDelFlag", dataId);
            
            // 更新视图表是否被删除的标志
            getDAO().update("DataMapper.updateViewTableDelFlag", dataId);
            
            json.put("resFlag", "success");
            json.put("msg", "数据删除成功！");
            
        }
        else
        {
            json.put("resFlag", "fail");
            json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
        }
        return json;
    }
    
    
    /**
     * 删除视图
     * 
     * @param dataId  数据ID
     * @return JSONObject  返回json
     */
    @Transactional(rollbackFor = Exception.class)
    public JSONObject delTableView(String dataId)
    {
        JSONObject json = new JSONObject();
        
        // 获取视图配置信息
        TableViewConfigBean tableView = getTableView(dataId);
        
        if( tableView != null )
        {
            // 更新表示是否被删除的标志
            getDAO().update("DataMapper.updateTableViewDelFlag", dataId);
            
            // 删除数据对应的共享信息
            getDAO().delete("DataMapper.deleteDataShare", dataId); 
            
            json.put("resFlag", "success");
            json.put("msg", "视图删除成功！");
            
        }
        else
        {
            json.put("resFlag", "fail");
            json.put("msg", "该视图信息可能已被删除,无法查询该视图信息！");
        }
        return json;
    }
    
    
    /**
     * 删除开放API数据
     * 
     * @param companyId  用户所属公司ID
     * @param dataId  数据ID
     * @return  JSONObject   返回json数据
     */
    @Transactional(rollbackFor = Exception.class)
    public JSONObject delOpenApiData(String companyId, String dataId)
    {
        JSONObject json = new JSONObject();
        String importState = null;
        
        // 获取开放API表性配置信息
        ApiTableBean apiTableBean = getOpenApiInfo(dataId);
        
        if( apiTableBean != null )
        {
            importState = apiTableBean.getImportState();
            // Import state "2" means an import is running; deletion is refused and nothing is
            // changed.
            if( "2".equals(importState) )
            {
                // 正在导入，不允许删除
                json.put("resFlag", "fail");
                json.put("msg", "当前数据正在导入,请稍后再试！");
            }
            else
            {
                // The physical table is dropped before any flag is written. If the drop reports
                // false, the delete flag, share rows and used space are left as they were.
                boolean  delFlag = delCompanyTable(companyId, dataId, false);
                if( delFlag )
                {
                    // 更新开放API表示是否被删除的标志
                    getDAO().update("DataMapper.updateOpenApiDelFlag", dataId);
                    
                    // 删除数据对应的共享信息
                    getDAO().delete("DataMapper.deleteDataShare", dataId);
                    
                    json.put("resFlag", "success");
                    json.put("msg", "数据删除成功！");
                    
                    // 更新公司已经使用的空间
                    ManageDBUtil.updateCompanyUsedSpace(companyId, getDAO());
                    
                }
                else
                {
                    json.put("resFlag", "fail");
                    json.put("msg", "数据删除失败！");
                }
                
            }
        }
        else
        {
            json.put("resFlag", "fail");
            json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
        }
        return json;
        
    }
    
    
    /**
     * 删除企业数据库对应的物理表
     * 
     * @param companyId  用户所属公司ID
     * @param dataId  数据ID
     * @param temp  是否删除临时表,true-删除,false-不删除
     * 
     * @return  boolean   返回是否删除成功的标志
     */
    private boolean  delCompanyTable(String companyId, String dataId, Boolean temp)
    {
        boolean   resFlag = false;
        
        // 获取企业数据库信息
        DBInfoBean dbInfo = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
        
        if( temp )
        {
            // 删除数据对应的物理表，随后改为删除临时表
            delTable(dataId, dbInfo);
            // With temp set, the main table is dropped first and its result is ignored; only the
            // drop of the "_TMP" table decides the return value. For example, dataId "D1" drops
            // "d1" and then "d1_tmp".
            dataId = dataId + "_TMP";
        }
        
        // 删除数据对应的物理表
        resFlag = delTable(dataId, dbInfo);
        
        return resFlag;
    }
    
    
    /**
     * 删除物理表
     * 
     * @param tableName  表名称
     * @param dBInfoBean  数据库信息
     * 
     * @return boolean   删除是否成功
     */
    private boolean delTable(String tableName, DBInfoBean dBInfoBean)
    {
        boolean resFlag = false;
        
        // A null database info or an empty table name returns false without opening a connection.
        if (null != dBInfoBean && !StringTools.isEmpty(tableName))
        {
            boolean retVal = false;
            
            StorageDBUtil storageDBUtil = null;
            Connection conn = null;
            Statement stmt = null;
            DBUtil dBUtil = null;
            
            String dbType = null;
            String sql = null;
            try
            {
                dbType = dBInfoBean.getDbType();
                dBUtil = DBFactory.getInstance(dbType);
                
                // 获取连接
                storageDBUtil = StorageDBUtil.getIntance();
                // This connection is opened from the company database info, not through getDAO(),
                // and is closed in the finally block whatever the outcome.
                conn = storageDBUtil.getConnection(dBInfoBean);
                stmt = conn.createStatement();
                
                String owner = dBInfoBean.getDbSchema();
                
                // 表名转为小写
                tableName = tableName.toLowerCase();
                
                // 检查表是否存在
                retVal = dBUtil.isExistTable(owner, tableName, dbType, conn);
                
                if (retVal)
                {
                    // 构造删表的SQL
                    sql = dBUtil.getDropTableSql(owner, tableName);
                    
                    // 执行删表SQL
                    stmt.executeUpdate(sql);
                }
                // A table that does not exist counts as success, so deleting data whose physical
                // table was never created still goes on to set the delete flag.
                resFlag = true;
            }
            catch (Exception e)
            {
                // Any failure in lookup, connect, check or drop is logged and reported as false
                // rather than thrown, so the caller decides whether to touch the delete flags.
                this.logger.error("删除企业数据库表失败:" + e.toString());
                resFlag = false;
            }
            finally
            {
                
                storageDBUtil = null;
                
                // 关闭语句对象
                if (null != stmt)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch (Exception e)
                    {
                        this.logger.error("数据库Statement关闭异常:" + e.toString());
                    }
                    
                    stmt = null;
                }
                
                // 关闭数据库连接
                if (null != conn)
                {
                    try
                    {
                        conn.close();
                    }
                    catch (Exception e)
                    {
                        this.logger.error("数据库Connection关闭异常:" + e.toString());
                    }
                    
                    conn = null;
                }
            }
        }
        
        return resFlag;
    }


    /**
     * 查询数据信息
     * 
     * @param companyId  用户所属公司ID
     * @param type  导入方式
     * @param dataId  数据ID
     * 
     * @return JSONObject  返回json数据
     */
    public JSONObject queryViewData(String companyId, String type, String dataId)
    {
        JSONObject json = new JSONObject();
        String importState = null;
        
        if( "1".equals(type) )
        {
            // 文件导入
            FileConfigBean fileConfigBean = (FileConfigBean)getDAO().selectOne("DataMapper.queryFileConfigWithCreateInfo", dataId);
            if( fileConfigBean != null )
            {
                importState = fileConfigBean.getImportState();
                if( "2".equals(importState) )
                {
                    // 正在导入，不允许查询
                    json.put("resFlag", "fail");
                    json.put("msg", "当前数据正在导入,请稍后再试！");
                }
                else
                {
                    // 获取数据字段模型
                    json = getViewDataColModel(dataId);
                    
                    // 后台配置信息
                    json.put("configBean", fileConfigBean);
                    
                    json.put("resFlag", "success");
                }
                
            }
            else
            {
                json.put("resFlag", "fail");
                json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
            }
        }
        else if( "2".equals(type) )
        {
            // 表性导入
            TableConfigBean tableConfigBean = (TableConfigBean)getDAO().selectOne("DataMapper.queryTableConfigWithCreateInfo", dataId);
            
            if( tableConfigBean != null )
            {
                importState = tableConfigBean.getImportState();
                if( "2".equals(importState) )
                {
                    // 正在导入，不允许查询
                    json.put("resFlag", "fail");
                    json.put("msg", "当前数据正在导入,请稍后再试！");
                }
                else
                {
                    // 数据库名称转码
                    String dbId = tableConfigBean.getDbId();
                    String dbName = getDBName(dbId);
                    tableConfigBean.setDbName(dbName);
                    
                    // 获取相应的配置信息的中文描述
                    String splitType =  tableConfigBean.getSplitType();;
                    String updatePeriod =  tableConfigBean.getUpdatePeriod();;
                    String storageType = tableConfigBean.getStorageType();
                    String nextUpdateTime = tableConfigBean.getNextUpdateTime();
                    
                    // For "I" both next update time and storage type show "无". For "S" the storage
                    // type shows "无", but the next update time is replaced only when it equals
                    // DATA_MINUS_ONE; otherwise the stored time is kept.
                    if( "I".equals(updatePeriod)  )
                    {
                        // 立即更新，无存入前处理历史，下次更新时间
                        tableConfigBean.setNextUpdateTime("无");
                        tableConfigBean.setStorageType("无");
                    }
                    else if( "S".equals(updatePeriod) )
                    {
                        // 只更新一次，无存入前处理历史，下次更新时间
                        if( DataConstant.DATA_MINUS_ONE.equals(nextUpdateTime) )
                        {
                            tableConfigBean.setNextUpdateTime("无");
                        }
                        tableConfigBean.setStorageType("无");
                    }
                    else
                    {
                        
                        String storageName = getStorageTypeName(storageType);
                        tableConfigBean.setStorageType(storageName);
                    }
                    
                    String splitName = getSplitTypeName(splitType);
                    tableConfigBean.setSplitType(splitName);
                    
                    String updatePeriodName = getUpdatePeriodName(updatePeriod);
                    tableConfigBean.setUpdatePeriod(updatePeriodName);
                    
                    String splitPostfix = tableConfigBean.getSplitPostfix();
                    if( StringTools.isNotEmpty(splitPostfix) )
                    {
                        // 拼接表的名称
                        String dataTable = tableConfigBean.getDataTable();
                        // Every "$" in the table name is replaced by the postfix; for example,
                        // "t_sale_$" with postfix "01" gives "t_sale_01". An empty postfix leaves
                        // the name unchanged.
                        dataTable = dataTable.replace("$", splitPostfix);
                        tableConfigBean.setDataTable(dataTable);
                    }
                    
                    // 获取数据字段模型
                    json = getViewDataColModel(dataId);
                    
                    // 后台配置信息
                    json.put("configBean", tableConfigBean);
                    
                    json.put("resFlag", "success");
                }
            }
            else
            {
                json.put("resFlag", "fail");
                json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
            }
        }
        else if( "4".equals(type) )
        {
            // 开放API导入
            ApiTableBean apiTableBean = (ApiTableBean)getDAO().selectOne("DataMapper.queryApiWithCreateInfo", dataId);
            if( apiTableBean != null )
            {
                importState = apiTableBean.getImportState();
                if( "2".equals(importState) )
                {
                    // 正在导入，不允许查询
                    json.put("resFlag", "fail");
                    json.put("msg", "当前数据正在导入,请稍后再试！");
                }
                else
                {
                    String serviceApiId = apiTableBean.getServiceApiId();
                    List<ParamInfoBean> paramList = getDAO().selectList("DataMapper.queryApiParams", serviceApiId);
                    
                    ParamInfoBean paramInfo = null;
                    // Builds "name:rule" pairs joined by commas with no trailing comma; for
                    // example, two params give "a:x,b:y". A null or empty list gives "无".
                    StringBuffer paramBuf = new StringBuffer();
                    String paramName = null;
                    String paramRuleData = null;
                    if( paramList != null && paramList.size() > 0 )
                    {
                        for( int i = 0; i < paramList.size(); i++ )
                        {
                            paramInfo = paramList.get(i);
                            paramName = paramInfo.getParamName();
                            paramRuleData = paramInfo.getParamRuleData();
                            
                            paramBuf.append(paramName);
                            paramBuf.append(":");
                            paramBuf.append(paramRuleData);
                            
                            if( i != (paramList.size()-1) )
                            {
                                paramBuf.append(",");
                            }
                        }
                        
                        apiTableBean.setParamStr(paramBuf.toString());
                    }
                    else
                    {
                        apiTableBean.setParamStr("无");
                    }
                    
                    
                    // 获取相应的配置信息的中文描述
                    String updatePeriod =  apiTableBean.getUpdatePeriod();;
                    String storageType = apiTableBean.getStorageType();
                    String nextUpdateTime = apiTableBean.getNextUpdateTime();
                    
                    if( "I".equals(updatePeriod)  )
                    {
                        // 立即更新，无存入前处理历史，下次更新时间
                        apiTableBean.setNextUpdateTime("无");
                        apiTableBean.setStorageType("无");
                    }
                    else if( "S".equals(updatePeriod) )
                    {
                        // 只更新一次，无存入前处理历史，下次更新时间
                        if( DataConstant.DATA_MINUS_ONE.equals(nextUpdateTime) )
                        {
                            apiTableBean.setNextUpdateTime("无");
                        }
                        apiTableBean.setStorageType("无");
                    }
                    else
                    {
                        
                        String storageName = getStorageTypeName(storageType);
                        apiTableBean.setStorageType(storageName);
                    }
                    
                    String updatePeriodName = getUpdatePeriodName(updatePeriod);
                    apiTableBean.setUpdatePeriod(updatePeriodName);
                    
                    // 获取数据字段模型
                    json = getViewDataColModel(dataId);
                    
                    // 后台配置信息
                    json.put("configBean", apiTableBean);
                    
                    json.put("resFlag", "success");
                }
            }
            else
            {
                json.put("resFlag", "fail");
                json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
            }
            
        }
        else if( "5".equals(type) )
        {
            // 关联表性配置相关信息
            ConnectConfigBean connectConfigBean = (ConnectConfigBean)getDAO().selectOne("DataMapper.queryConnectWithCreateInfo", dataId);
            if( null != connectConfigBean )
            {
                // 数据库名称转码
                String dbId = connectConfigBean.getDbId();
                String dbName = getDBName(dbId);
                connectConfigBean.setDbName(dbName);
                
                // 获取相应的配置信息的中文描述
                String tableType = connectConfigBean.getTableType();
                String tableTypeName = getTableTypeName(tableType);
                connectConfigBean.setTableType(tableTypeName);
                
                String tablesStorage = connectConfigBean.getTablesStorage();
                String tablesStorageName = getTablesStorageName(tablesStorage);
                connectConfigBean.setTablesStorage(tablesStorageName);
                
                
                // 获取数据字段模型
                json = getViewDataColModel(dataId);
                
                // 后台配置信息
                json.put("configBean", connectConfigBean);
                json.put("resFlag", "success");
            }
            else
            {
                json.put("resFlag", "fail");
                json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
            }
            
        }
        else if( "7".equals(type) )
        {
            // 视图
            TableViewConfigBean tableView = getTableView(dataId);
            
            // 数据库名称转码
            String dbId = tableView.getDbId();
            String dbName = getDBName(dbId);
            tableView.setDbName(dbName);
            
            // 该数据关联的表名称
            StringBuilder tableName = new StringBuilder();
            
            // 该数据关联的join字段名称
            StringBuilder joinName = new StringBuilder();
            
            TableViewConfigBean nameBean = null;
            List<TableViewConfigBean> tableNameList = getAllViewTableName(dataId);
            for( int i = 0 ; i < tableNameList.size(); i++ )
            {
                nameBean = tableNameList.get(i);
                tableName.append(nameBean.getDataName());
                
                tableName.append(",");
            }
            
            // 去除最后一个逗号
            if( tableName.length() > 0 )
            {
                tableName.setLength(tableName.length() - 1);
            }
            
            // 获取表关联的join字段名称
            List<TableViewConfigBean> joinNameList = getAllViewJoinName(dataId);
            for( int j = 0 ; j < joinNameList.size(); j++ )
            {
                nameBean = joinNameList.get(j);
                joinName.append(nameBean.getAttrFieldId());
                
                joinName.append(",");
            }
            
            // 去除最后一个逗号
            if( joinName.length() > 0 )
            {
                joinName.setLength(joinName.length() - 1);
            }
            
            tableView.setViewTable(tableName.toString());
            tableView.setViewJoin(joinName.toString());
            
            // 获取视图数据字段模型
            json = getTableViewDataColModel(dataId);
            
            // 视图配置信息
            json.put("configBean", tableView);
            
            json.put("resFlag", "success");
        }
        else
        {
            json.put("resFlag", "fail");
            json.put("msg", "查询数据信息失败！");
        }
        
        return json;
    }
    
    
    /**
     * 查询视图中的所有表
     * 
     * @param viewId  数据ID
     * @return List<TableViewConfigBean>  返回关联的表名称
     */
    private  List<TableViewConfigBean> getAllViewTableName(String viewId)
    {
        List<TableViewConfigBean> list = getDAO().selectList("DataMapper.getAllViewTableName", viewId);
        return  list;
    }
    
    
    /**
     * 查询视图中关联表join的字段
     * 
     * @param viewId  数据ID
     * @return List<TableViewConfigBean>  返回关联的表字段信息
     */
    private  List<TableViewConfigBean> getAllViewJoinName(String viewId)
    {
        List<TableViewConfigBean> list = getDAO().selectList("DataMapper.getAllViewJoinName", viewId);
        return  list;
    }
    
    
    /**
     * 获取存入前处理历史名称
     * 
     * @param storageType  存入前处理历史ID
     * @return String  返回存入前处理历史名称
     */
    private String getStorageTypeName(String storageType)
    {
        String storageName = "";
        if( DataConstant.DATA_ONE.equals(storageType) )
        {
            storageName = "存入前删除历史数据";
        }
        else
        {
            storageName = "存入前保留历史数据";
        }
        
       return storageName; 
    }
    
    
    /**
     * 获取分表类型名称
     * 
     * @param tableType  分表类型ID
     * @return String  返回分表类型名称
     */
    private String getTableTypeName(String tableType)
    {
        String tableTypeName = "";
        if( "1".equals(tableType) )
        {
            tableTypeName = "月表";
        }
        else if( "2".equals(tableType) )
        {
            tableTypeName = "日表";
        }
        else
        {
            tableTypeName = "其他";
        }
       return tableTypeName; 
    }
    
    
    /**
     * 获取“表是否分表”类型名称
     *
     * @param tablesStorage TablesStorage
     * @return tablesStorageName
     */
    private String getTablesStorageName(String tablesStorage)
    {
        String tablesStorageName = "";
        if ("1".equals(tablesStorage))
        {
            tablesStorageName = "按地市分表";
        }
        else if ("2".equals(tablesStorage))
        {
            tablesStorageName = "按其它信息分表";
        }
        else if("A".equals(tablesStorage))
        {
            tablesStorageName = "按其它字段分表";
        }
        else
        {
            tablesStorageName = "不是分表";
        }
        return tablesStorageName;
    }
    
    
    /**
     * 获取按某种分表规则类型名称
     * 
     * @param splitType  分表规则
     * @return String  返回分表规则名称
     */
    private String getSplitTypeName(String splitType)
    {
        String splitName = "";
        if( DataConstant.DATA_ZERO.equals(splitType) )
        {
            splitName = "不分表";
        }
        else if( DataConstant.DATA_ONE.equals(splitType) )
        {
            splitName = "按日期";
        }
        else if( DataConstant.DATA_TWO.equals(splitType) )
        {
            splitName = "按数字";
        }
        else if( DataConstant.DATA_THREE.equals(splitType) )
        {
            splitName = "按字母";
        }
        else if( DataConstant.DATA_FOUR.equals(splitType) )
        {
            splitName = "按月份";
        }
        
       return splitName; 
    }
    
    
    /**
     * 获取更新周期名称
     * 
     * @param updatePeriod  更新周期
     * @return String  返回更新周期名称
     */
    private String getUpdatePeriodName(String updatePeriod)
    {
        String updatePeriodName = "";
        if( "I".equals(updatePeriod) )
        {
            updatePeriodName = "立即更新";
        }
        else if( "S".equals(updatePeriod) )
        {
            updatePeriodName = "只更新一次";
        }
        else if( "D".equals(updatePeriod) )
        {
            updatePeriodName = "每日更新";
        }
        else if( "W".equals(updatePeriod) )
        {
            updatePeriodName = "每周更新";
        }
        else if( "M".equals(updatePeriod) )
        {
            updatePeriodName = "每月更新";
        }
        
       return updatePeriodName; 
    }
    
    
    /**
     * 获取数据字段模型
     * 
     * @param dataId  数据ID
     * @return JSONObject  返回json数据
     */
    private JSONObject getViewDataColModel(String dataId)
    {
        JSONObject json = new JSONObject();
        AttrConfigBean attrConfigBean = null;
        JSONObject colModelObject = null;
        JSONArray colModelList = new JSONArray();
        
        // 获取字段信息列表
        List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryUsedAttrConfig", dataId);
        
        int columnNum = attrList.size();
        for( int i = 0; i < columnNum; i++ )
        {
            attrConfigBean = attrList.get(i);
            // Only rows whose isUsed equals DATA_USED become columns; others are skipped.
            if( DataConstant.DATA_USED.equals(attrConfigBean.getIsUsed()) )
            {
                colModelObject = new JSONObject();
                colModelObject.put("label", attrConfigBean.getAttrName());
                // The column name is the attribute ID lower-cased; for example, "CITY_ID" becomes
                // "city_id".
                colModelObject.put("name", attrConfigBean.getAttrId().toLowerCase());
                colModelObject.put("filter", attrConfigBean.getFilterType());
                
                colModelList.add(colModelObject);
            }
        }
        
        json.put("colModelList", colModelList);
        
        return  json;
    }
    
    
    /**
     * 获取视图数据字段模型
     * 
     * @param viewId  数据ID
     * @return JSONObject  返回json数据
     */
    private JSONObject getTableViewDataColModel(String viewId)
    {
        JSONObject json = new JSONObject();
        AttrConfigBean attrConfigBean = null;
        JSONObject colModelObject = null;
        JSONArray colModelList = new JSONArray();
        
        // 获取字段信息列表
        List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryViewAttrConfig", viewId);
        
        int columnNum = attrList.size();
        for( int i = 0; i < columnNum; i++ )
        {
            attrConfigBean = attrList.get(i);
            
            colModelObject = new JSONObject();
            colModelObject.put("label", attrConfigBean.getAttrName());
            colModelObject.put("name", attrConfigBean.getAttrId().toLowerCase());
            colModelObject.put("filter", attrConfigBean.getFilterType());
            
            colModelList.add(colModelObject);
        }
        
        json.put("colModelList", colModelList);
        
        return  json;
    }

}
