package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

/**
 * 资源管理配置调用接口
 *
 */
@Service
public class DataModule extends BaseModule {


	/**
	 * 根据DB取数接口配置信息创建资源
	 */
	public ConnectConfigBean creatFromTableDirect(String companyId,
			String userId, ConnectConfigBean connectConfigBean, String opType,boolean interfaceTag) {
		DBConfigBean dbInfo = null;
		String dataTable = connectConfigBean.getDataTable();
		if(dataTable.indexOf(DataConstant.DATA_PERIOD)<0) {
			connectConfigBean.setCheckFlag(false);
			connectConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称缺少模式名！");
			return connectConfigBean;
		}else{
			if(isIllegalTableName(dataTable)){
				connectConfigBean.setCheckFlag(false);
				connectConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称存在非法字符！");
				return connectConfigBean;
			}
		}
		List<DBConfigBean> dbList = this.getDAO().selectList("DBMapper.getDBInfo", connectConfigBean.getDbId());
		logger.error("dbList="+dbList);
		if(null!=dbList&&dbList.size()>0) {
			dbInfo = dbList.get(0);
			String dbType = dbInfo.getDbType();

			String[] tableArr = dataTable.split(DataConstant.DATA_SPLIT_PERIOD);
			String schemaName = tableArr[0];
			String tableName = tableArr[1];
			HashMap<String,String> dacpParams=new HashMap<String,String>();
			dacpParams.put("userName", userId);
			dacpParams.put("dbName", dbInfo.getDbName());
			dacpParams.put("dataname", tableName);
			Connection conn = null;
			Statement stmt = null;
			Connection dbConn = null;
			Statement dbStmt = null;
			try {
				conn = new DBConfigUtil().getConnection(dbInfo);
				logger.error("conn="+conn);
				if(null!=conn){
					stmt = conn.createStatement();
					String tables_storage = connectConfigBean.getTablesStorage();//分表存储（"0":无分表）
					String storage_sql = connectConfigBean.getStorageSql();//分表字段关联SQL
						if(!"0".equals(tables_storage)){
							DBInfoBean dBInfoBean = new DBInfoBean();
							dBInfoBean.setDbDriver(dbInfo.getDbDriver());
							dBInfoBean.setDbUrl(dbInfo.getDbUrl());
							dBInfoBean.setDbUser(dbInfo.getDbUser());
							dBInfoBean.setDbPassword(dbInfo.getDbPassword());
							DBFactory.getInstance(dbType);
							List storageList = DBUtil.excuteSqlToArray(dBInfoBean, storage_sql);
							
							if(null==storageList||storageList.size()<1) {
								connectConfigBean.setErrInfo("您输入的分表字段关联SQL有误，无法查询出需要的数据！");
								connectConfigBean.setCheckFlag(false);
								return connectConfigBean;
							}else {
								String[] rowArray = (String[])storageList.get(0);
								if(null!=rowArray&&rowArray.length>0) {
									tableName = tableName.replace("$", rowArray[0]);
									if(isIllegalTableName(tableName)){
										connectConfigBean.setCheckFlag(false);
										connectConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称存在非法字符！");
										return connectConfigBean;
									}
								}
							}
							
							
						}
					 if(interfaceTag) {//DACP接口
						 connectConfigBean = queryDacpConfigTableInfoByDirect(dacpParams,stmt, dbType,schemaName, tableName,connectConfigBean);
					 }else {//用户配置DB数据源
						 connectConfigBean = queryUserConfigTableInfoDirect(stmt, dbType,schemaName, tableName,connectConfigBean);
					 }
					 if("A".equals(tables_storage)){
					 	List tableFieldList = connectConfigBean.getColumnNameList();
						 boolean isExist = false;
						 for (int i = 0; i < tableFieldList.size(); i++) {
							 String tableField = tableFieldList.get(i).toString();
							 if(connectConfigBean.getStorageField().equalsIgnoreCase(tableField)){
							 	isExist = true;
							 }
						 }
						 if(!isExist){
							 connectConfigBean.setErrInfo("您输入的分表存储字段【"+connectConfigBean.getStorageField()+"】在数据表中不存在！");
							 connectConfigBean.setCheckFlag(false);
							 return connectConfigBean;
						 }
					 }

					 String dataId = connectConfigBean.getDataId();
						if(StringTools.isEmpty(dataId)) {
							//生成数据资源id
							dataId = UniqueCodeUtil.queryDataId(getDAO());
						}
						connectConfigBean.setDataId(dataId);
						 connectConfigBean = createTmpTableByTableDirect(connectConfigBean);
				}else{
					connectConfigBean.setCheckFlag(false);

				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("error:",e);
				connectConfigBean.setCheckFlag(false);
			}finally {
				if(null!=stmt){
					try{stmt.close();}catch(Exception e){logger.error("数据库Statement关闭异常:" + e.toString());}
				}
				if(null!=conn){
					try{conn.close();}catch(Exception e){logger.error("数据库Connection关闭异常:" + e.toString());}
				}
				if(null!=dbStmt){
					try{dbStmt.close();}catch(Exception e){logger.error("数据库Statement关闭异常:" + e.toString());}
				}
				if(null!=dbConn){
					try{dbConn.close();}catch(Exception e){logger.error("数据库Connection关闭异常:" + e.toString());}
				}
			}
		} else {
			logger.error("获取用户配置数据库源失败！");
			connectConfigBean.setCheckFlag(false);
		}
		return connectConfigBean;
	}


	private ConnectConfigBean queryDacpConfigTableInfoByDirect(
			HashMap<String, String> params,Statement stmt, String dbType, String schemaName, String tableName,
			ConnectConfigBean connectConfigBean) {
		try {
			int i = 0;
			int columnNum = 0;// 列数
			List<String> commentsList = new ArrayList<String>();
			List<String> dataTypeList = new ArrayList<String>();
			List<String> dataLengthList = new ArrayList<String>();
			List<String> columnScaleList = new ArrayList<String>();
			List<String> columnNameList = new ArrayList<String>();
            // 获取DACP数据字段
            String columnStr=this.getDacpData(DynamicParam.DACP_FIELD_URL+"getFieldByUserDbDataName?", params);
            
            logger.info("DACP字段接口:"+columnStr);
            JSONObject resultObj=null;
            JSONArray columnArr=new JSONArray();
			if(StringTools.isNotEmpty(columnStr)) {
				resultObj = JSONObject.parseObject(columnStr);//解析第一层数据status和content
				if(0==(resultObj.getIntValue("status"))){
					String 	content  =resultObj.getString("content");
					if(StringTools.isNotEmpty(content)){
						columnArr=JSONArray.parseArray(content);
					}else{
						connectConfigBean.setCheckFlag(false);
						connectConfigBean.setErrInfo("DACP字段接口字段内容为空，请确认DACP字段接口content!");
						logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！"); 
					} 
				}else{
					connectConfigBean.setCheckFlag(false);
					connectConfigBean.setErrInfo("DACP字段接口返回失败，请确认DACP字段接口status!");
					logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！"); 

				}
			}else{
				connectConfigBean.setCheckFlag(false);
				connectConfigBean.setErrInfo("DACP字段接口返回值为空，请确认DACP字段接口!");
				logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！"); 

			}
		   
		    
			columnNum = columnArr.size();
			JSONObject colObj=null;
			if (columnNum > 0) {
				for (i=0;i<columnNum;i++) {
					//comments赋值
					colObj=columnArr.getJSONObject(i);
					if(StringTools.isNotEmpty(colObj.getString("colcnname"))){
						commentsList.add(colObj.getString("colcnname").trim());
					}else{
						commentsList.add("");
					}

					//column_name赋值
					if(StringTools.isNotEmpty(colObj.getString("colname"))){
						columnNameList.add(colObj.getString("colname").trim());
					}else{
						columnNameList.add("");
					}
					//data_type赋值、data_length赋值、column_scale赋值
					if("spark".equalsIgnoreCase(dbType)){
						String dataTypeFull=colObj.getString("datatype").trim().toLowerCase();
						String dataType=null;
						String dataLength=null;
						String dataScale=null;
						int index=dataTypeFull.indexOf("(");
						int tindex=-1;
						dataLength="0";
				        dataScale="0";
						if(-1<index){
					       dataType=dataTypeFull.substring(0, index);
					       index=dataTypeFull.indexOf(",");
					       if(-1<index){//有精度
					    	   tindex=dataTypeFull.indexOf("(");
					    	   if(-1<tindex){
					              dataLength=dataTypeFull.substring(tindex+1,index);
					    	   }
					    	   tindex=dataTypeFull.indexOf(")");
					    	   if(-1<tindex){
					    		   dataScale=dataTypeFull.substring(index+1,tindex); 
					    	   }
					       }else{
					    	   tindex=dataTypeFull.indexOf("(");
					    	   index=dataTypeFull.indexOf(")");  
					    	   dataLength=dataTypeFull.substring(tindex+1,index);
					       }
					    }else{
						   if("string".equalsIgnoreCase(dataTypeFull)){
							   dataType="VARCHAR";
							   dataLength="1000";
						   }else {
							   dataType=dataTypeFull;
						   }
					    }
					    dataTypeList.add(dataType);
						dataLengthList.add(dataLength);
						columnScaleList.add(dataScale);
					
					}else{
						dataTypeList.add(colObj.getString("datatype").trim().toLowerCase());
						if(colObj.getInteger("length")!=null){
							dataLengthList.add(colObj.getInteger("length")+"");
						}else{
							dataLengthList.add("");
						}
						if(colObj.getInteger("precision_val")!=null){
							columnScaleList.add(colObj.getInteger("precision_val")+"");
						}else{
							columnScaleList.add("");
						}
					}
				}
				
				if (columnNum > 500) {
					connectConfigBean.setCheckFlag(false);
					connectConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
				}else {
					connectConfigBean.setCheckFlag(true);
					connectConfigBean.setCommentsList(commentsList);
					connectConfigBean.setDataTypeList(dataTypeList);
					connectConfigBean.setDataLengthList(dataLengthList);
					connectConfigBean.setColumnScaleList(columnScaleList);
					connectConfigBean.setColumnNameList(columnNameList);
					connectConfigBean.setColumnNum(columnNum);
			    }
			}else {
				connectConfigBean.setCheckFlag(false);
				connectConfigBean.setErrInfo("没有解析出DACP字段接口中的字段信息!");
			}

		} catch (Exception e) {
			logger.error("DACP字段接口解析异常或数据库表查询失败！" + e.toString());
			connectConfigBean.setCheckFlag(false);
			connectConfigBean.setErrInfo("DACP字段接口解析异常或数据库表查询失败!");
		}

		return connectConfigBean;
	}

	private TableConfigBean queryUserConfigTableInfo(Statement stmt, String dbType,
			String schemaName, String tableName,TableConfigBean tableConfigBean) {
		try{
			int columnNum = 0;// 列数
			List<String> commentsList = new ArrayList<String>();
			List<String> dataTypeList = new ArrayList<String>();
			List<String> dataLengthList = new ArrayList<String>();
			List<String> columnScaleList = new ArrayList<String>();
			List<String> columnNameList = new ArrayList<String>();
			String tableSql = this.getTablefieldSql(dbType, schemaName, tableName);
			ResultSet rs = stmt.executeQuery(tableSql);
			if(rs.next()){
				do {
					columnNum++;
					//comments赋值
					if(StringTools.isNotEmpty(rs.getString("comments"))){
						commentsList.add(rs.getString("comments").trim());
					}else{
						commentsList.add("");
					}

					//data_type赋值
					dataTypeList.add(rs.getString("data_type").trim().toLowerCase());

					//data_length赋值
					if(StringTools.isNotEmpty(rs.getString("data_length"))){
						dataLengthList.add(rs.getString("data_length").trim());
					}else{
						dataLengthList.add("");
					}

					//column_scale赋值
					if(StringTools.isNotEmpty(rs.getString("column_scale"))){
						columnScaleList.add(rs.getString("column_scale").trim());
					}else{
						columnScaleList.add("");
					}

					//column_name赋值
					if(StringTools.isNotEmpty(rs.getString("column_name"))){
						columnNameList.add(rs.getString("column_name").trim());
					}else{
						columnNameList.add("");
					}
				} while (rs.next());

				if (columnNum > 500) {
					tableConfigBean.setCheckFlag(false);
					tableConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
				}else {
					tableConfigBean = queryUserConfigData(stmt, dbType, schemaName, tableName, tableConfigBean);
					if(tableConfigBean.isCheckFlag()){
						tableConfigBean.setCheckFlag(true);
						tableConfigBean.setCommentsList(commentsList);
						tableConfigBean.setDataTypeList(dataTypeList);
						tableConfigBean.setDataLengthList(dataLengthList);
						tableConfigBean.setColumnScaleList(columnScaleList);
						tableConfigBean.setColumnNameList(columnNameList);
					}
				}
			}else {
				tableConfigBean.setCheckFlag(false);
				tableConfigBean.setErrInfo("没有该数据库表信息,请确认!");
			}
		}catch (Exception e) {
			logger.error("error:",e);
			logger.error("数据库表查询失败！" + e.toString());
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表查询失败!");
		}
		return tableConfigBean;
	}





}
