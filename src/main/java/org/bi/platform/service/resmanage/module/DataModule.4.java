package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataModule extends BaseModule {

	/**
	 * 查询维度名称
	 * @param companyId 企业编码
	 * @param dimId 维度编码
	 * @param keyArr 待查询维度数据
	 * @return 返回维度名称数组
	 */
	private JSONArray queryDimName(String companyId, String dimId, String[] keyArr) {
		JSONArray jsonArray = new JSONArray();
		JSONObject json = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Any failure is only logged, and the caller gets an empty or partly filled array instead
		// of an exception.
		try {
			DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
			// With no storage database found for the company, the result is an empty array.
			if (dbInfoBean != null) {
				conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
				StringBuffer sqlBuf = new StringBuffer("select code_value,label_value from bi.dim_");
				sqlBuf.append(companyId);
				sqlBuf.append(" where dim_id = ?  and  code_value in (");
				// Adds one placeholder per key, so three keys give "?,?,?".
				for(int i=0;i<keyArr.length;i++){
					if(i>0){
						sqlBuf.append(",");
					}
					sqlBuf.append("?");
				}
				sqlBuf.append(")");
				stmt = conn.prepareStatement(sqlBuf.toString());
				stmt.setString(1, dimId);
				// Parameter 1 is dimId, so the keys start at index 2: with three keys they take
				// indexes 2, 3 and 4, matching the placeholders built above.
				for(int i=0;i<keyArr.length;i++){
					stmt.setString(i+2, keyArr[i]);
				}
				rs = stmt.executeQuery();
				while (rs.next()) {
					json = new JSONObject();
					json.put("key", rs.getString("code_value"));
					json.put("value", rs.getString("label_value"));
					jsonArray.add(json);
				}
			}
		} catch (Exception e) {
			logger.error("error:",e);
			logger.error("维度切换查询维度失败:" + e.toString());
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception e) {
					logger.error("数据库Statement关闭异常:" + e.toString());
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception e) {
					logger.error("数据库Connection关闭异常:" + e.toString());
				}
			}
		}
		return jsonArray;
	}

	/**
	 * 给属性添加通用字段信息
	 * @param attrData 字段配置信息
	 * @return 返回通用字段的属性列表
	 */
	public List<AttrConfigBean> setCommonField(String attrData) {
		JSONArray jsonArray = JSONArray.parseArray(attrData);
		List<AttrConfigBean> attrList = new ArrayList<AttrConfigBean>();
		//公共字段绑定
		AttrConfigBean attrConfigBean = null;
		String attrClass = null;
		String groupId = null;
		String groupName = null;
		String fieldName = null;
		for (int i = 0; i < jsonArray.size(); i++) {
			attrConfigBean = (AttrConfigBean) JSONObject.toJavaObject(jsonArray.getJSONObject(i),
					AttrConfigBean.class);
			//按数据制定分组处理
			groupId = attrConfigBean.getGroupId();
			// The group name is looked up only when a group id is given.
			if (StringTools.isNotEmpty(groupId)) {
				groupName = getGroupNameByID(groupId);
				attrConfigBean.setGroupName(groupName);
			}
			//处理自定义字段名称
			attrClass = attrConfigBean.getAttrClass();
			// Only custom attributes have the configured markers stripped from the field name,
			// which must not be null; the constants are used as regular expressions.
			if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
				fieldName = attrConfigBean.getFieldName();
				fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
				fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
				attrConfigBean.setFieldName(fieldName);
			}
			attrList.add(attrConfigBean);
		}
		return attrList;
	}

	/**
	 * 保存文件信息
	 * @param fileConfigBean 文件配置类
	 * @param attrData 属性配置集合
	 * @param userId 用户ID
	 * @param companyId 企业编码
	 * @throws SQLException 
	 */
	@Transactional(rollbackFor=Exception.class)
	public void saveFileInfo(FileConfigBean fileConfigBean,String attrData, String userId,
			String companyId) throws SQLException {
		logger.info("开始保存数据:");
		String dataId = fileConfigBean.getDataId();
		logger.info("数据编码:" + dataId + ",modType:" + fileConfigBean.getModType());
		// One timestamp is shared by the update, create and admin times and by the attribute rows.
		String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
		fileConfigBean.setDataId(dataId);
		fileConfigBean.setImportState("1");
		fileConfigBean.setStorageSpace(0);
		// The company must have a storage database; a null result fails on the next line and rolls
		// back.
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
		fileConfigBean.setStorageDBId(dbInfoBean.getDbId());
		// An empty classify id is stored as null rather than as an empty string.
		if (StringTools.isEmpty(fileConfigBean.getClassifyId())) {
			fileConfigBean.setClassifyId(null);
		}
		fileConfigBean.setLastUpdateTime(dateTime);
		fileConfigBean.setDelFlag("0");
		fileConfigBean.setCreateId(userId);
		fileConfigBean.setCreateTime(dateTime);
		fileConfigBean.setAdminId(userId);
		fileConfigBean.setAdminTime(dateTime);
		getDAO().insert("DataMapper.addFileConfig", fileConfigBean);
		JSONArray jsonArray = JSONArray.parseArray(attrData);
		addAttrInfo(dataId, jsonArray, userId, dateTime, "1");
	}
	
	/**
	 * 获取取数字段
	 * @param companyId 企业编码
	 * @param dataId 数据编码
	 * @param attrData 属性配置
	 * @param columnData 字段数据
	 * @return 返回取数字段
	 */
	public JSONObject getLastColumn(String companyId, String dataId, JSONArray attrData, JSONArray columnData) {
		JSONObject json = new JSONObject();
		AttrConfigBean attrConfigBean = null;
		String columnLabel = null;
		String filterType = null;
		String fieldName = null;
		String isUsed = null;
		String[] keyArr = null;
		for (int i = 0; i < attrData.size(); i++) {
			attrConfigBean = (AttrConfigBean) JSONObject.toJavaObject(
					attrData.getJSONObject(i), AttrConfigBean.class);
			isUsed = attrConfigBean.getIsUsed();
			columnLabel = attrConfigBean.getColumnLabel();
			//判断该属性是否为需要
			if (DataConstant.DATA_USED.equals(isUsed)) {
				//判断是否为维度，如果为维度就进行切换
				filterType = attrConfigBean.getFilterType();
				// These filter types are kept as they are; every other type, including a null one,
				// is switched through the dimension lookup.
				if (!"2".equals(filterType) && !"4".equals(filterType)
						&& !"6".equals(filterType) && !"7".equals(filterType)
						&& !"9".equals(filterType) && !"A".equals(filterType)
						&& !"B".equals(filterType) && !"C".equals(filterType)) {
					fieldName = attrConfigBean.getFieldName();
					keyArr = queryChangeDimData(fieldName, dataId, companyId);
					columnData = changeDim(columnLabel, columnData, companyId, filterType, keyArr);
				}
			} else {
				// Attributes not marked as used have their column removed from every row.
				columnData = removeNotUsedData(columnLabel,columnData);
			}
		}
		json.put("resFlag", "success");
		json.put("columnData", columnData);
		return json;
	}

	/**
	 * 删除不需要的字段数据
	 * @param columnName  字段名称
	 * @param columnData 字段数据
	 * @return 返回剔除不需要的字段后的数据
	 */
	private JSONArray removeNotUsedData(String columnName, JSONArray columnData) {
		// Changes the rows in place and returns the same array.
		JSONObject dataObject = null;
    	for (int j = 0; j < columnData.size(); j++) {
    		dataObject = columnData.getJSONObject(j);
    		dataObject.remove(columnName);
    	}
		return columnData;
	}

	
	/**
	 * 创建临时表保存数据库表数据
	 * @param companyId 企业编码
     * @param userId 用户Id
	 * @param tableConfigBean 表配置对象
	 * @param opType 操作类型
	 * @return 返回表配置对象信息，以及校验结果
	 */
	public TableConfigBean creatFromTable(String companyId, String userId, TableConfigBean tableConfigBean, String opType) {
		DBConfigBean dbInfo = null;
		String dataTable = tableConfigBean.getDataTable();
		// The name must have the form schema.table; without a period it is rejected before any
		// connection is opened.
		if (dataTable.indexOf(DataConstant.DATA_PERIOD) < 0) {
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称缺少模式名！");
			return tableConfigBean;
		}
		if(this.isIllegalTableName(dataTable)){
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称存在非法字符！");
			return tableConfigBean;
		}
		//读取用户配置库
		List<DBConfigBean> dbList = getDAO().selectList("DBMapper.getDBInfo", tableConfigBean.getDbId());
		if (null != dbList && dbList.size()>0) {
			// Only the first configured source for the db id is used.
			dbInfo = dbList.get(0);
			String dbType = dbInfo.getDbType();
			//解析表名，将用户名与表名进行切割
			String[] tableArr = dataTable.split(DataConstant.DATA_SPLIT_PERIOD);
			// Only the first two parts are used, so anything after a second period is ignored.
			String schemaName = tableArr[0];
			String tableName = tableArr[1];
			Connection conn = null;
			Statement stmt = null;
			Connection dbConn = null;
			Statement dbStmt = null;
			try {
				DBConfigUtil dbutil = new DBConfigUtil();
				conn = dbutil.getConnection(dbInfo);
				if (null != conn) {
					stmt = conn.createStatement();
					String splitType = tableConfigBean.getSplitType();
					// splitType must parse as an integer; a null or non-numeric value throws here,
					// is caught below and ends with checkFlag false.
					if(Integer.parseInt(splitType)>0){ //如果该表为分表
						DBInfoBean dBInfoBean = new DBInfoBean();
						dBInfoBean.setDbDriver(dbInfo.getDbDriver());
						dBInfoBean.setDbUrl(dbInfo.getDbUrl());
						dBInfoBean.setDbUser(dbInfo.getDbUser());
						dBInfoBean.setDbPassword(dbInfo.getDbPassword());
						DBUtil dbUtil = DBFactory.getInstance(dbType);
						String maxValue = dbUtil.getMaxTableSplit(schemaName, tableName, "$", dBInfoBean, splitType);
						if(StringTools.isNotEmpty(maxValue)){
							// For split tables the "$" in the table name is replaced by the
							// highest existing split value, so the newest split is read; with no
							// value found the name keeps its "$".
							tableName = tableName.replace("$", maxValue);
						}
					}
					//查询表的字段属性
					tableConfigBean = queryUserConfigTableInfo(stmt, dbType, schemaName, tableName, tableConfigBean);
					if (tableConfigBean.isCheckFlag()) {
						//获取企业数据库配置
						DBInfoBean dbInfoBean = this.getCompanyDBInfoBean(companyId, userId);
						String dataId = tableConfigBean.getDataId();
						//创建临时表保存配置数据
						if (dbInfoBean != null) {
							dbConn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
							dbStmt = dbConn.createStatement();
							// A new data id is generated only when the bean does not already carry
							// one, so re-imports keep their id.
							if(StringTools.isEmpty(dataId)){
								dataId = UniqueCodeUtil.queryDataId(getDAO());
							}
							tableConfigBean.setDataId(dataId);
							// The temporary table is named after the data id and lives in the
							// company's storage schema.
							String dbTableName = dataId + "_TMP";
							logger.info("dbTableName=" + dbTableName);
							String dbSchemaName = dbInfoBean.getDbSchema();
							logger.info("dbSchemaName=" + dbSchemaName);
							tableConfigBean.setTableName(dbSchemaName + DataConstant.DATA_PERIOD + dbTableName);
							logger.info("tableName"+dbSchemaName + DataConstant.DATA_PERIOD + dbTableName);
							tableConfigBean = createTmpTableByTable(tableConfigBean);
							tableConfigBean = createTmpTableFormTabel(dbStmt, dbSchemaName, dbTableName, tableConfigBean);
						} else {
							logger.error("没有查询到企业数据库！");
							tableConfigBean.setCheckFlag(false);
						}
					}
				} else {
					logger.error("数据库连接获取失败！");
					tableConfigBean.setCheckFlag(false);
				}
			} catch (Exception e) {
				logger.error("error:",e);
				logger.error("导入数据库表异常:" + e.toString());
				tableConfigBean.setCheckFlag(false);
			} finally {
				if (null != stmt) {
					try {
						stmt.close();
					} catch (Exception e) {
						logger.error("数据库Statement关闭异常:" + e.toString());
					}
				}
				if (null != conn) {
					try {
						conn.close();
					} catch (Exception e) {
						logger.error("数据库Connection关闭异常:" + e.toString());
					}
				}
				if (null != dbStmt) {
					try {
						dbStmt.close();
					} catch (Exception e) {
						logger.error("数据库Statement关闭异常:" + e.toString());
					}
				}
				if (null != dbConn) {
					try {
						dbConn.close();
					} catch (Exception e) {
						logger.error("数据库Connection关闭异常:" + e.toString());
					}
				}
			}
		} else {
			logger.error("获取用户配置数据库源失败！");
			tableConfigBean.setCheckFlag(false);
		}
		return tableConfigBean;
	}

}
