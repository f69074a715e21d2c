package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DacpParamBean;
import org.bi.platform.service.resmanage.bean.DataLinkBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataModule extends BaseModule {

	/**
	 * 查询表DACP数据
	 * 
	 * @param stmt
	 * @param dbType
	 * @param schemaName
	 * @param tableName
	 * @param tableConfigBean
	 * @return
	 */
	private TableConfigBean queryEditDacpTableInfo(Statement stmt, String dbType, String schemaName, String tableName,
			TableConfigBean tableConfigBean) {
		try {
			int columnNum = 0;
			// These five lists run in parallel with one entry per attribute. Missing values are
			// stored as empty strings so that index i refers to the same column in every list.
			List<String> commentsList = new ArrayList<String>();// 批量添加的数据注释
			List<String> dataTypeList = new ArrayList<String>();// 批量添加的列数据类型
			List<String> dataLengthList = new ArrayList<String>();// 批量添加的列长度
			List<String> columnScaleList = new ArrayList<String>();// 批量添加的小数位数
			List<String> columnNameList = new ArrayList<String>();// 批量添加的列名称
			// 查询该数据的非自定义属性
			List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryNotCustomAttrConfig",
					tableConfigBean.getDataId());
			AttrConfigBean attrConfigBean = null;
			String attrName = null;// 属性中文字段含义
			String columnType = null;// 字段含义类型
			Integer colLength = 0;// 字段含义长度
			Integer colScale = 0;// 字段含义精度
			String fieldName = null;// 字段名称
			columnNum = attrList.size();
			for (int i = 0; i < columnNum; i++) {
				attrConfigBean = attrList.get(i);
				// 查询列数据注释
				attrName = attrConfigBean.getAttrClass();
				if (StringTools.isNotEmpty(attrName)) {
					commentsList.add(attrName.trim());
				} else {
					commentsList.add("");
				}
				// 查询列数据类型
				columnType = attrConfigBean.getColumnType();
				// Strips a length suffix so only the bare type name is kept, e.g. "VARCHAR(32)"
				// becomes "varchar". A '(' at position 0 is left in place.
				if (columnType.indexOf('(') > 0) {
					columnType = columnType.substring(0, columnType.indexOf('('));
				}
				dataTypeList.add(columnType.trim().toLowerCase());
				// 查询列数据类型长度
				colLength = attrConfigBean.getColLength();
				if (colLength != null) {
					dataLengthList.add(colLength + "");
				} else {
					dataLengthList.add("");
				}
				// 查询列数据类型精度
				colScale = attrConfigBean.getColScale();
				if (colScale != null) {
					columnScaleList.add(colScale + "");
				} else {
					columnScaleList.add("");
				}
				// 查询列名
				fieldName = attrConfigBean.getFieldName();
				if (StringTools.isNotEmpty(fieldName)) {
					columnNameList.add(fieldName.trim());
				} else {
					columnNameList.add("");
				}
			}
			// Past 500 columns the lists are built but never attached, and the bean comes back
			// with checkFlag false.
			if (columnNum > 500) {
				tableConfigBean.setCheckFlag(false);
				tableConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
			} else {
				// 查询表配置表中的数据
				tableConfigBean = queryUserConfigData(stmt, dbType, schemaName, tableName, tableConfigBean);
				if (tableConfigBean.isCheckFlag()) {
					// 包括表的所有属性配置信息、表配置信息
					tableConfigBean.setCheckFlag(true);
					tableConfigBean.setCommentsList(commentsList);
					tableConfigBean.setDataTypeList(dataTypeList);
					tableConfigBean.setDataLengthList(dataLengthList);
					tableConfigBean.setColumnScaleList(columnScaleList);
					tableConfigBean.setColumnNameList(columnNameList);
				}
			}
		} catch (Exception e) {
			// Any failure is turned into checkFlag false with an error message, so this method
			// never throws.
			logger.error("DACP修改时读取指标配置表信息或查询前10条数据失败！" + e.toString());
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("DACP修改时读取指标配置表信息或查询前10条数据失败!");
		}
		return tableConfigBean;
	}

	/**
	 * 保存表DACP的数据
	 * 
	 * @param tableConfigBean
	 * @param attrData
	 * @param userId
	 * @param companyId
	 * @throws SQLException
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveDacpTableInfo(TableConfigBean tableConfigBean, String attrData, String userId, String companyId)
			throws SQLException {
		// 查询公司的数据场景对应的DB_ID
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
		String dataTable = tableConfigBean.getDataTable();
		// A table name containing the %city% placeholder after its first character is saved as one
		// table per city; any other name is saved as a single table.
		if (dataTable.indexOf("%city%") > 0) {// 在多城市情况下
			this.saveDacpCityTableInfo(tableConfigBean, attrData, userId, companyId, dbInfoBean.getDbId());
		} else {
			String dataId = tableConfigBean.getDataId();
			String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
			tableConfigBean.setDataId(dataId);
			tableConfigBean.setImportState(DataConstant.DATA_ZERO);
			String storageType = tableConfigBean.getStorageType();
			if (StringTools.isEmpty(storageType)) {
				tableConfigBean.setStorageType(DataConstant.DATA_ONE);
			}
			tableConfigBean.setStorageSpace(0);// 初始为0
			tableConfigBean.setStorageDBId(dbInfoBean.getDbId());
			if (StringTools.isEmpty(tableConfigBean.getClassifyId())) {
				tableConfigBean.setClassifyId(null);
			}
			tableConfigBean.setLastUpdateTime(dateTime);
			tableConfigBean.setDelFlag(DataConstant.DATA_ZERO);
			tableConfigBean.setModifyFlag(DataConstant.DATA_ZERO);
			tableConfigBean.setCreateId(userId);
			tableConfigBean.setCreateTime(dateTime);
			tableConfigBean.setAdminId(userId);
			tableConfigBean.setAdminTime(dateTime);
			// The table row and its attribute rows share one transaction, so a failure while
			// adding attributes also rolls back this insert.
			getDAO().insert("DataMapper.addTableConfigByDacp", tableConfigBean);
			// 再添加数据属性信息
			JSONArray jsonArray = JSONArray.parseArray(attrData);
			this.addAttrInfo(dataId, jsonArray, userId, dateTime, "6");
		}
	}

	/**
	 * 查询CITY参数添加表信息
	 * 
	 * @param tableConfigBean
	 * @param attrData
	 * @param userId
	 * @param companyId
	 * @param storageDbId
	 * @throws SQLException
	 */
	public void saveDacpCityTableInfo(TableConfigBean tableConfigBean, String attrData, String userId, String companyId,
			String storageDbId) throws SQLException {
		String dataTable = tableConfigBean.getDataTable();
		String dataName = tableConfigBean.getDataName();
		String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
		String storageType = tableConfigBean.getStorageType();

		String splitType = tableConfigBean.getSplitType();
		String updatePeriod = tableConfigBean.getUpdatePeriod();
		String tableDesc = tableConfigBean.getTableDesc();
		String nextUpdateTime = tableConfigBean.getNextUpdateTime();
		String classifyId = tableConfigBean.getClassifyId();
		String dbId = tableConfigBean.getDbId();
		String dataId = null;
		List<TableConfigBean> tableList = new ArrayList<TableConfigBean>();
		// 查询CITY参数
		List<DacpParamBean> dacpParamList = queryDacpParam("CITY");
		DacpParamBean dacpParam = null;
		String paramKey = null;
		String paramValue = null;
		List<String> dataIdList = null;
		int paramCount = 0;
		TableConfigBean resultBean = null;
		// With no CITY parameters, no table or attribute rows are written and no error is raised.
		if (dacpParamList != null && dacpParamList.size() > 0) {
			paramCount = dacpParamList.size();
			// 按参数个数生成数据ID
			dataIdList = UniqueCodeUtil.queryDataIdList(getDAO(), paramCount);
			for (int i = 0; i < dacpParamList.size(); i++) {
				resultBean = new TableConfigBean();
				dacpParam = dacpParamList.get(i);
				paramKey = dacpParam.getParamKey();
				paramValue = dacpParam.getParamValue();
				// Each city row takes the parameter key in the table name and the parameter value
				// in the display name. For example, "t_%city%_d" with key "01" and value "X" gives
				// table "t_01_d" and name dataName + "_X".
				resultBean.setDataTable(dataTable.replace("%city%", paramKey));
				resultBean.setDataName(dataName + "_" + paramValue);
				dataId = dataIdList.get(i);
				resultBean.setDataId(dataId);
				resultBean.setDbId(dbId);
				resultBean.setSplitType(splitType);
				resultBean.setUpdatePeriod(updatePeriod);
				resultBean.setTableDesc(tableDesc);
				resultBean.setNextUpdateTime(nextUpdateTime);
				resultBean.setImportState(DataConstant.DATA_ZERO);
				if (StringTools.isEmpty(storageType)) {
					resultBean.setStorageType(DataConstant.DATA_ONE);
				} else {
					resultBean.setStorageType(storageType);
				}
				resultBean.setStorageSpace(0);// 初始为0
				resultBean.setStorageDBId(storageDbId);
				if (StringTools.isEmpty(classifyId)) {
					resultBean.setClassifyId(null);
				} else {
					resultBean.setClassifyId(classifyId);
				}
				resultBean.setLastUpdateTime(dateTime);
				resultBean.setDelFlag(DataConstant.DATA_ZERO);
				resultBean.setModifyFlag(DataConstant.DATA_ZERO);
				resultBean.setCreateId(userId);
				resultBean.setCreateTime(dateTime);
				resultBean.setAdminId(userId);
				resultBean.setAdminTime(dateTime);
				tableList.add(resultBean);
			}
			if (tableList != null && tableList.size() > 0) {
				// 导入表配置信息
				TableConfigBean configBean = new TableConfigBean();
				configBean.setInsertList(tableList);
				// All city rows are inserted in one batch first. The same parsed attribute array
				// is then added under every generated data ID.
				getDAO().insert("DataMapper.insertTableCofig", configBean);
				// 再添加数据属性信息
				JSONArray jsonArray = JSONArray.parseArray(attrData);
				for (int j = 0; j < paramCount; j++) {
					this.addAttrInfo(dataIdList.get(j), jsonArray, userId, dateTime, "6");
				}
			}
		}
	}
	
	/**
	 * 查询出所有的DataId
	 */
	public Map<String, String> getAllDataIdMap(UserSessionBean userSessionBean) {
		// 将所有的dataId放入map中，用于判断dataId是否存在
		Map<String, String> dataIdMap = new HashMap<String, String>();
		// 查询当前用户所创建的数据Id
		// 根据用户ID查询其所属的数据信息
		List<FileConfigBean> fileList = this.queryFileDataList(userSessionBean, null, true);
		List<TableConfigBean> tableList = this.queryTableDataList(userSessionBean, null, true);
		List<DataLinkBean> dataLinkBeanList = this.getDataLinkBeanList(userSessionBean, null, true);
		// Keys and values are the same ID. A duplicate across files, tables and data links is kept
		// once, and the first occurrence wins.
		for (int i = 0; i < fileList.size(); i++) {
			FileConfigBean tempFileBean = fileList.get(i);
			String fileDataId = tempFileBean.getDataId();
			if(!dataIdMap.containsKey(fileDataId)) {
				dataIdMap.put(fileDataId, fileDataId);
			}
		}
		for (int j = 0; j < tableList.size(); j++) {
			TableConfigBean tempTableBean = tableList.get(j);
			String tableDataId = tempTableBean.getDataId();
			if(!dataIdMap.containsKey(tableDataId)) {
				dataIdMap.put(tableDataId, tableDataId);
			}
		}
		for (int k = 0; k < dataLinkBeanList.size(); k++) {
			DataLinkBean dataLinkBean = dataLinkBeanList.get(k);
			String dataLinkDataId = dataLinkBean.getDataId();
			if(!dataIdMap.containsKey(dataLinkDataId)) {
				dataIdMap.put(dataLinkDataId, dataLinkDataId);
			}
		}
		return dataIdMap;
	}
	
	/**
	 * 添加单数据库信息
	 * @param userName
	 * @param dbName
	 * @return
	 * @throws Exception
	 */
	@Transactional(rollbackFor = Exception.class)
	public DBConfigBean addSingleDBInfo(String userName, String dbName) throws Exception {
		
		// 查询是否已经添加过相同的数据库
		DBConfigBean dbConfigBean = this.querySingleDBExist(userName, dbName);
		// An existing record for this user and database name is returned as is, without calling
		// DACP.
		if (null == dbConfigBean) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("userName", userName);
			params.put("dbName", dbName);
	
			logger.info("DACP_DB_URL_SINGLE=" + DynamicParam.DACP_DB_URL_SINGLE);
			// 得到数据库信息结果
			String result = this.getDacpData(DynamicParam.DACP_DB_URL_SINGLE + "?", params);
			logger.info("SINGLE_DB=" + result);
	
			if (StringTools.isNotEmpty(result)) {
				JSONObject resultObj = JSONObject.parseObject(result);
				logger.info("status=" + resultObj.getIntValue("status"));
				// 为0表示提交成功
				if (resultObj.getIntValue("status") == 0) {
					String dbArrayStr = resultObj.getString("content");
					logger.info("dbArrayStr" + dbArrayStr);
					if (StringTools.isNotEmpty(dbArrayStr)) { 
						JSONArray dbArray = JSONArray.parseArray(dbArrayStr);
						// Only the first database in the returned content array is used.
						JSONObject dbObj = dbArray.getJSONObject(0);
						dbConfigBean = new DBConfigBean();
						dbConfigBean.setDbName(dbObj.getString("dbName"));
						dbConfigBean.setDbDriver(dbObj.getString("driverClassName"));
						dbConfigBean.setDbUser(dbObj.getString("userName"));
						// The password is stored in decrypted form.
						dbConfigBean.setDbPassword(this.getDecryptedValue(dbObj.getString("password")));
						// 将hive转换为spark
						String dbType = dbObj.getString("alias");
						// Hive sources are recorded with type "spark", which is the type
						// getSingleDataTableInfo checks when deriving the schema.
						if ("hive".equalsIgnoreCase(dbType)) {
							dbConfigBean.setDbType("spark");
						} else {
							dbConfigBean.setDbType(dbType);
						}
						
						dbConfigBean.setDbUrl(dbObj.getString("url"));
						dbConfigBean.setDbDesc(dbObj.getString("dbName"));
	
						// 保存数据库信息
						String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
	
						String dbId = UniqueCodeUtil.queryDBId(getDAO());
	
						dbConfigBean.setAdminId(userName);
						dbConfigBean.setAdminTime(dateTime);
						dbConfigBean.setCreateId(userName);
						dbConfigBean.setCreateTime(dateTime);
						dbConfigBean.setInterfaceFlag("2");
						dbConfigBean.setDbId(dbId);
						dbConfigBean.setDbAlias(null);
						dbConfigBean.setDbSchema(null);
						dbConfigBean.setDbSpace(null);
						logger.info("dbConfigBean=" + dbConfigBean.toString());
						logger.info("PASS begin");
						getDAO().insert("DBMapper.addDB", dbConfigBean);
						logger.info("PASS end");
						logger.info("PASS dbId：" + dbId);
					}
				}
			}
		}
		return dbConfigBean;
	}
	
	/**
	 * 从DACP获取指定数据表的中文名和schema
	 * @param userName
	 * @param dbName
	 * @param dataName
	 * @param dbConfigBean
	 * @return
	 * @throws Exception
	 */
	public Map<String, String> getSingleDataTableInfo(String userName, String dbName, String dataName, DBConfigBean dbConfigBean) throws Exception {
		HashMap<String, String> resultMap = new HashMap<String, String>();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userName", userName);
		params.put("dbName", dbName);
		params.put("dataName", dataName);

		logger.info("DACP_TABLE_URLSINGLE=" + DynamicParam.DACP_TABLE_URL_SINGLE);
		// 请求得到数据表结果
		String result = this.getDacpData(DynamicParam.DACP_TABLE_URL_SINGLE + "?", params);
		logger.info("SINGLE_TABLE=" + result);

		// On an empty reply or a non-zero status the map is returned empty.
		if (StringTools.isNotEmpty(result)) {
			JSONObject resultObj = JSONObject.parseObject(result);
			logger.info("status=" + resultObj.getIntValue("status"));
			// 为0表示提交成功
			if (resultObj.getIntValue("status") == 0) {
				String tableArrayStr = resultObj.getString("content");
				if (StringTools.isNotEmpty(tableArrayStr)) {
					JSONArray tableArray = JSONArray.parseArray(tableArrayStr);
					// Only the first table in the content array is read.
					JSONObject tableObj = tableArray.getJSONObject(0);
					
					logger.info("PASS dataCnName" + tableObj.getString("dataCnName"));
					logger.info("PASS schemaName" + tableObj.getString("schemaName"));
					
					resultMap.put("dataCnName", tableObj.getString("dataCnName"));
					
					String dbType = dbConfigBean.getDbType();
					if ("spark".equalsIgnoreCase(dbType)) {
						// spark取URL中第一段最后一个'/'之后的部分作为schema
						String dbUrl = dbConfigBean.getDbUrl();
						String[] strList = dbUrl.split(";");
						String dataBase = null;
						String schemaName = null;
						if (null != strList && strList.length > 0) {
							dataBase = strList[0];
							schemaName = dataBase.substring(dataBase.lastIndexOf('/') + 1, dataBase.length());
						}
						resultMap.put("schemaName", schemaName);
					} else {
						resultMap.put("schemaName", tableObj.getString("schemaName"));
					}
				}
			}
		}
		return resultMap;
	}
	
	/**
	 * 查询对应的数据库
	 * @param userName
	 * @param dbName
	 * @return
	 */
	private DBConfigBean querySingleDBExist(String userName, String dbName) {
		// Null here tells addSingleDBInfo to fetch and insert a new database record.
		DBConfigBean resBean = null;
		DBConfigBean dbBean = new DBConfigBean();
		dbBean.setCreateId(userName);
		dbBean.setDbName(dbName);
		// Matches on creator and database name. If several rows match, the first one is returned.
		// If none match, the result is null.
		List<DBConfigBean> dbList = this.getDAO().selectList("DataMapper.querySingleDBExist", dbBean);
		if(null != dbList && dbList.size() > 0) {
			resBean = dbList.get(0);
		}
		return resBean;
	}
}
