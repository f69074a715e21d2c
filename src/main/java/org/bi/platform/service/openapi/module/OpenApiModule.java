/*
 * Registers, lists and removes open-API definitions through named mapper statements on the
 * inherited DAO. Saving writes a base row, then a table row that points at the company's storage
 * database (created when missing), then batched parameter and result rows parsed from the bean's
 * JSON strings, all in one transaction. Invalidation deletes those rows and the physical table
 * named by the data id, unless an import is running, then recomputes the company's used space.
 */
package org.bi.platform.service.openapi.module;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bi.bace.ApiBaseInfoBean;
import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.openapi.bean.ApiTableBean;
import org.bi.platform.service.openapi.bean.ParamInfoBean;
import org.bi.platform.service.openapi.bean.ResultInfoBean;
import org.bi.platform.service.resmanage.bean.ClassifyBean;
import org.bi.util.DateUtil;
import org.bi.util.ManageDBUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OpenApiModule extends BaseModule{

	/**
	 * Returns the classify rows selected for one company id by the named mapper statement.
	 */
	public List<ClassifyBean> queryBusinessTypeInfo(String companyId){
		return  getDAO().selectList("OpenApiMapper.queryBusinessTypeInfo",companyId);
	}
	
	/**
	 * 查询所有已有openApi信息
	 * @return
	 */
	public List<ApiBaseInfoBean> queryOpenApiList() {
		
		// No filter argument is passed, so every row the statement selects is returned.
		List<ApiBaseInfoBean> listApiBase = getDAO().selectList("OpenApiMapper.queryApiInfo");
		
		return listApiBase;
	}
	
	/**
	 * Rolls back on any Exception, including the checked SQLException, so a failure after the
	 * first insert also undoes the base row.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveOpenApiTable(
		String userId,
		String companyId, 
		ApiBaseInfoBean apiBaseInfo, 
		String tableName, 
		String updateType,
		String updateTime,
		String storageType,
		String classifyId,
		String tableDesc) throws SQLException {

		// One generated id links the base, table, parameter and result rows, and it is written
		// into the caller's bean, which therefore holds the new id after return.
		String apiId = UniqueCodeUtil.getApiId();
		String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
		apiBaseInfo.setServiceApiId(apiId);
		apiBaseInfo.setAdminId(userId);
		apiBaseInfo.setAdminTime(dateTime);
		logger.info("saveOpenApiTable-apiBaseInfo:" + apiBaseInfo.toString());

		getDAO().insert("OpenApiMapper.saveApiBaseInfo", apiBaseInfo);
		
		ApiTableBean apiTableBean = new ApiTableBean();
		apiTableBean.setServiceApiId(apiId);
		// The data id is also the name of the physical table that delTable later drops, in lower
		// case.
		String dataId = UniqueCodeUtil.queryDataId(getDAO());
		apiTableBean.setDataId(dataId);
		apiTableBean.setUpdatePeriod(updateType);
		apiTableBean.setNextUpdateTime(updateTime);
		apiTableBean.setTableDesc(tableDesc);
		// New tables start in import state "0"; setOpenApiInvalid refuses to delete while the
		// state is "2".
		apiTableBean.setImportState("0");
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
		// The lookup is repeated only when the company had no storage database and createCompanyDB
		// reports success.
		if (null == dbInfoBean && StorageDBUtil.getIntance().createCompanyDB(companyId, userId, this.getDAO())) {
			dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
		}
		apiTableBean.setStorageDbId(dbInfoBean.getDbId());
		apiTableBean.setStorageType(storageType);
		apiTableBean.setClassifyId(classifyId);
		apiTableBean.setLastUpdateTime(dateTime);
		apiTableBean.setDelFlag("0");
		apiTableBean.setCreateId(userId);
		apiTableBean.setCreateTime(dateTime);
		apiTableBean.setAdminId(userId);
		apiTableBean.setAdminTime(dateTime);
		apiTableBean.setDataTable(tableName);
		apiTableBean.setHitCount(0);
		getDAO().insert("OpenApiMapper.saveApiTableInfo", apiTableBean);
		
		// When parsing the parameter JSON yields null, no parameter insert is made.
		List<ParamInfoBean> paramInfoList = JSONObject.parseArray(apiBaseInfo.getParamInfoStr(),ParamInfoBean.class);
		List<ParamInfoBean> paramInsertList = new ArrayList<ParamInfoBean>();
		ParamInfoBean paramInfo = null;
		if (paramInfoList != null) {
			for (int i = 0; i < paramInfoList.size(); i++) {
				paramInfo = paramInfoList.get(i);
				paramInfo.setApiId(apiId);
				paramInsertList.add(paramInfo);
			}
			// All parameter rows go to the database in a single insert, carried as the list of an
			// otherwise empty bean.
			ParamInfoBean param = new ParamInfoBean();
			param.setInsertList(paramInsertList);
			getDAO().insert("OpenApiMapper.saveParamInfo", param);
		}
		
		List<ResultInfoBean> resultInfoList = JSONObject.parseArray(apiBaseInfo.getResultInfoStr(),ResultInfoBean.class);
		List<ResultInfoBean> resultInsertList = new ArrayList<ResultInfoBean>();
		ResultInfoBean resultInfo = null;
		String resultType = null;
		int resultLength = 0;
		String columnType = null;
		if(resultInfoList!=null){
			for(int i=0;i<resultInfoList.size();i++){
				resultInfo = resultInfoList.get(i);
				resultType = resultInfo.getResultType();
				resultLength = resultInfo.getResultLength();
				resultInfo.setApiId(apiId);
				// Types map case-insensitively and the mapped SQL type replaces resultType in the
				// stored row: "string" with length 50 gives VARCHAR(50), "decimal" with length 12
				// gives DECIMAL(12, 4), "integer" gives INTEGER, "date" gives VARCHAR(32), and any
				// other value is stored unchanged.
				columnType = resultType;
				if("string".equalsIgnoreCase(resultType)){
					columnType = "VARCHAR("+resultLength+")";
				}else if("integer".equalsIgnoreCase(resultType)){
					columnType = "INTEGER";
				}else if("decimal".equalsIgnoreCase(resultType)){
					columnType = "DECIMAL("+resultLength+", 4)";
				}else if("date".equalsIgnoreCase(resultType)){
					columnType = "VARCHAR(32)";
				}
				resultInfo.setResultType(columnType);
				resultInsertList.add(resultInfo);
			}
			ResultInfoBean result = new ResultInfoBean();
			result.setInsertList(resultInsertList);
			getDAO().insert("OpenApiMapper.saveResultInfo", result);
		}
		
	}
	
	@Transactional(rollbackFor = Exception.class)
	public JSONObject setOpenApiInvalid(String serviceApiId, String companyId) {
		
		JSONObject json = new JSONObject();
		ApiTableBean apiTableBean = (ApiTableBean) getDAO().selectOne("OpenApiMapper.queryApiTableInfo", serviceApiId);
		if(apiTableBean!=null){
			String dataId = apiTableBean.getDataId();
			String importState = apiTableBean.getImportState();
			// While import state is "2" nothing is deleted and a fail result is returned.
			if("2".equals(importState)){
				json.put("resFlag", "fail");
				json.put("msg", "当前OpenApi数据正在导入,请稍后再试！");
			}else{
				// Metadata rows are deleted first, then the physical table in the company
				// database.
				getDAO().delete("OpenApiMapper.delApiTableInfo", serviceApiId);
				getDAO().delete("OpenApiMapper.delApiBaseInfo", serviceApiId);
				getDAO().delete("OpenApiMapper.delParamInfo", serviceApiId);
				getDAO().delete("OpenApiMapper.delResultInfo", serviceApiId);
				delCompanyTable(companyId, dataId);
				json.put("resFlag", "success");
				json.put("msg", "设置OpenApi失效成功！");
				// Used space is recomputed after the table drop, so it reflects the removed data.
				ManageDBUtil.updateCompanyUsedSpace(companyId, this.getDAO());
			}
		}else{
			json.put("resFlag", "fail");
			json.put("msg", "该OpenApi信息可能已被删除,无法查询该OpenApi信息！");
		}
		return json;
		
	}
	
	/**
	 * Finds the company's storage database and hands it to delTable; a null lookup makes delTable
	 * return false.
	 */
	private boolean delCompanyTable(String companyId,String dataId){
		boolean flag = false;
		DBInfoBean dbInfo = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
		flag = delTable(dataId, dbInfo);
		return flag;
	}
	
	private boolean delTable(String dataId,DBInfoBean dBInfoBean){
		boolean resFlag = false;
		// Returns false without opening a connection when the database info is null or the data id
		// is empty.
		if(null == dBInfoBean || StringTools.isEmpty(dataId)){
			return resFlag;
		}
		
		boolean retVal = false;	
		StorageDBUtil storageDBUtil = null;
		Connection conn = null;
		Statement stmt = null;
		DBUtil dBUtil = null;
		String dbType  = null;
		String sql = null;
		try {
			dbType = dBInfoBean.getDbType();
			dBUtil = DBFactory.getInstance(dbType);
			storageDBUtil = StorageDBUtil.getIntance();
			conn = storageDBUtil.getConnection(dBInfoBean);
			stmt = conn.createStatement();
			//判断表是否存在，存在就删除
			String owner = dBInfoBean.getDbSchema();
			String tableName = dataId;
			// The table name is lower-cased before both the existence check and the drop.
			tableName = tableName.toLowerCase();
			// The drop runs only when the table exists, with SQL built by the DBUtil chosen for
			// this database type; a missing table still counts as success.
			retVal = dBUtil.isExistTable(owner, tableName, dbType, conn);
			if (retVal) {
				sql = dBUtil.getDropTableSql(owner, tableName);
				stmt.executeUpdate(sql);
			}
			resFlag = true;
		} catch (Exception e) {
			logger.error("删除企业数据库表失败:"+e.toString());
			resFlag = false;
		} finally {
			storageDBUtil = null;
			// The statement is closed before its connection, and close errors are only logged.
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.error("数据库Statement关闭异常:" + e.toString());
				}
				stmt = null;
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.error("数据库Connection关闭异常:" + e.toString());
				}
				conn = null;
			}
		}
		return resFlag;
	}

}
