package org.bi.platform.service.resmanage.module;

import java.sql.Connection;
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
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

@Service
public class DataModule extends BaseModule {
	/**
	 * 对修改字段 更新自定义列     
	 */
	private void editCustomColumn(String dataId,List<String> nowIdList,List<String> nowNameList){
		String nowIds = StringTools.listToStr(nowIdList, DataConstant.DATA_COMMA);
		AttrConfigBean attrConfigBean = new AttrConfigBean();
		attrConfigBean.setDataId(dataId);
		attrConfigBean.setAttrIds(nowIds);
		//查询在原表中的 但是修改不存在的字段
		List<AttrConfigBean> list = this.getDAO().selectList("DataMapper.queryUsedAttrByAttrIds", attrConfigBean);
		if(list!=null&&list.size()>0){
			AttrConfigBean attrBean = null;
			String attrId = null;
			for(int i = 0;i <list.size(); i++){
				attrBean = list.get(i);
				attrId = attrBean.getAttrId();
				//设置 这些字段不用
				this.getDAO().update("DataMapper.updateFieldNotUsed", attrId);
			}
		}
		if(nowIdList!=null&&nowIdList.size()>0){
			//查询 原有的字段配置信息 除去自定义字段 用以匹配fieldname
			List<String> notCustomIdList = new ArrayList<String>();
			List<String> notCustomNameList = new ArrayList<String>();
			List<AttrConfigBean> attrList = this.getDAO().selectList("DataMapper.queryNotCustomAttrConfig", dataId);
			AttrConfigBean bean = null;
			AttrConfigBean attrBean = null;
			for(int i=0;i<attrList.size();i++){
				attrBean = attrList.get(i);
				notCustomIdList.add(attrBean.getAttrId());
				notCustomNameList.add(attrBean.getFieldName());
			}
			String[] notCustomIdArr = this.listToStringArr(notCustomIdList);
			String[] notCustomNameArr = this.listToStringArr(notCustomNameList);
			String fieldName = null;
			for(int i=0;i<nowIdList.size();i++){
				fieldName = this.changeFieldNameByNameToId(nowNameList.get(i),
						notCustomNameArr, notCustomIdArr, notCustomIdList.size());
				bean = new AttrConfigBean();
				bean.setAttrId(nowIdList.get(i));
				bean.setFieldName(fieldName);
				this.getDAO().update("DataMapper.updateField", bean);
			}
		}
	}
	private String[] listToStringArr(List<String> list){
		int size = list.size();
		String[] arr = new String[size];
		for(int i=0;i<size;i++){
			arr[i] = list.get(i);
		}
		return arr;
	}
	/**
	 * 检查上传修改文件列信息是否与原有数据结构一致
	 * 包括列数、类型和长度等
	 * @param fileConfigBean
	 * @param dataId
	 * @param companyId
	 * @return
	 */
	public FileConfigBean checkEditFile(FileConfigBean fileConfigBean,String dataId,String companyId){
		StringBuffer errInfo = new StringBuffer();
		int errNum = 0;
		int columnNum = fileConfigBean.getColumnNum();
		String[] typeArr = fileConfigBean.getTypeArr(); 
    	int[] lengthArr = fileConfigBean.getLengthArr();
    	int[] scaleArr = fileConfigBean.getScaleArr();
		List<AttrConfigBean> attrList = this.getDAO().selectList("DataMapper.queryNotCustomAttrConfig", dataId);
		int attrSize = attrList.size();
		if((columnNum == attrSize)){//字段个数一致时,则检查 字段类型、长度等信息
			String curType = null;
			String type = null;
			int curLength = 0;
			int length = 0;
			int curScale = 0;
			int scale = 0;
			for(int i = 0;i<attrSize;i++){
				curType = typeArr[i];
				type = attrList.get(i).getAttrType();
				if(!(curType.equals(type))){
					if(!("1".equals(curType)&&"3".equals(type))&&
							!("2".equals(curType)&&"3".equals(type))&&
							!("2".equals(curType)&&"1".equals(type))){
						errNum ++;
						errInfo.append("当前修改文件第"+(i+1)+"列类型为"+
								getTypeName(curType)+"!");
						errInfo.append("原文件类型为"+getTypeName(type)+"!");
						break;
					}
				}
				curLength = lengthArr[i];
				length = attrList.get(i).getColLength();
				if(curLength > length){
					errNum ++;
					errInfo.append("当前修改文件第"+(i+1)+"列长度为"+
							curLength+"!");
					errInfo.append("原文件长度为"+length+"!");
					break;
				}
				curScale = scaleArr[i];
				scale = attrList.get(i).getColScale();
				if(curScale > scale){
					errNum ++;
					errInfo.append("当前修改文件第"+(i+1)+"列数据精度为"+
							curScale+"!");
					errInfo.append("原文件精度为"+scale+"!");
					break;
				}
			}
		}else{
			errNum ++;
			errInfo.append("当前修改文件实际存在").append(columnNum).append("列数据!");
			errInfo.append("按原文件格式应该有").
			append(attrSize).append("列数据!");
		}
		if(errNum==0){
			fileConfigBean.setCheckFlag(true);
		}else{
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo(errInfo.toString());
		}
		
		return fileConfigBean;
	}
	private String getTypeName(String value){
		String name = null;
		if ("2".equals(value)) {
			name = "日期型";
		} else if ("1".equals(value)) {
			name = "数值型";
		} else {
			name = "字符型";
		}
		return name;
	}
	/**
	 * 获取过滤类型的名称
	 * 
	 * @param value
	 * @param companyId
	 * @return
	 */
	private String getFilterTypeName(String value, String companyId) {
		String name = null;
		if ("2".equals(value)) {
			name = "数值";
		} else if ("4".equals(value)) {
			name = "月份";
		} else if ("6".equals(value)) {
			name = "日期";
		} else if ("7".equals(value)) {
			name = "时间";
		} else if ("9".equals(value)) {
			name = "字符";
		} else if ("A".equals(value)) {
			name = "省份";
		} else if ("B".equals(value)) {
			name = "地市";
		} else if ("C".equals(value)) {
			name = "区县";
		} else {
			name = queryDimNameByID(value, companyId);
		}
		return name;
	}

	/**
	 * 根据维度ID查询维度名称
	 * 
	 * @param id
	 *            主键ID
	 * @return 维度名称
	 */
	private String queryDimNameByID(String id, String companyId) {
		String name = null;
		DimBean dim = new DimBean();
		dim.setCompanyId(companyId);
		dim.setDimId(id);
		DimBean dimBean = (DimBean) this.getDAO().selectOne(
				"DataMapper.queryDimNameByID", dim);
		if (dimBean != null) {
			name = dimBean.getDimName();
		}
		return name;
	}
	/**
	 * 获取需要关联的表中的前十条数据    不存在该表返回null
	 * @param dataId
	 * @param attrIds
	 * @param conn
	 * @param stmt
	 * @param schemaName
	 * @param columnNum
	 * @return
	 */
	private String getTableData(String dataId,String attrIds,Connection conn,
			Statement stmt,String schemaName,int columnNum){
		DBUtil dBUtil = DBFactory.getInstance("postgresql");
		//判断该表是否存在
		boolean flag = dBUtil.isExistTable(schemaName, dataId.toUpperCase(),
				"postgresql", conn);
		if(!flag){
			return null;
		}
		String querySql = "select "+attrIds+" from "
				+schemaName+DataConstant.DATA_PERIOD+
				dataId.toUpperCase()+" order by row_num asc limit 10";
		ResultSet rs = null;
		StringBuffer valuesStr = new StringBuffer();
		String value = null;
		try {
			rs = stmt.executeQuery(querySql);
			int lineNum = 0;
			while(rs.next()){
				lineNum ++;
				valuesStr.append("(");
				for(int i = 1;i<=columnNum;i++){
					value = rs.getString(i);
					if(StringTools.isEmpty(value)){
						valuesStr.append("null");
					}else{
						valuesStr.append("'");
						value = escapeSingleQuotes(value);
						valuesStr.append(value);
						valuesStr.append("'");
					}
					valuesStr.append(DataConstant.DATA_COMMA);
				}
				valuesStr.append(lineNum);
				valuesStr.append(("),"));
			}
		} catch (SQLException e) {
			logger.error("导入数据库表获取源数据库数据失败:"+e.toString());
		}
		if(StringTools.isNotEmpty(valuesStr.toString())){
			return valuesStr.substring(0,valuesStr.length()-1);
		}
		return null;
	}
	/**
	 * 创建文件 修改时 临时表数据
	 * @param companyId
	 * @param dataId
	 * @param userId
	 * @param importState
	 * @return
	 */
	private boolean createFileTmpTable(String companyId,
			String dataId,String userId,String importState){
		boolean flag = true;
		DBInfoBean dbInfoBean = this.getCompanyDBInfoBean(companyId, userId);
		Connection conn = null;
		Statement stmt = null;
		try{
			if(dbInfoBean!=null){
				conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
				stmt = conn.createStatement();
				String tableName = dataId+"_TMP";
				String schemaName = dbInfoBean.getDbSchema();
				String dbType = dbInfoBean.getDbType();
				DBUtil dBUtil = DBFactory.getInstance(dbType);
				//导入状态为7且临时表已存在时不再创建
				if("7".equals(importState)){
					flag = dBUtil.isExistTable(schemaName,tableName,dbType,conn);
					if(flag){
						return flag;
					}
				}
				//查询所有维护的字段信息
				List<AttrConfigBean> attrList = this.getDAO().selectList("DataMapper.queryEditAttrForTmpTable",
						dataId);
				int columnNum = attrList.size();
				String[] columnNameArr = ColumnUtil.getSqlColumnNameByNum(columnNum);
				AttrConfigBean attrConfigBean = null;
				String originId = null;
				String attrId = null;
				String columnType = null;
				StringBuffer attrIds = new StringBuffer();
				StringBuffer createSql = new StringBuffer();
				for(int i =0;i<columnNum;i++){
					attrConfigBean = attrList.get(i);
					attrId = attrConfigBean.getAttrId();
					columnType = attrConfigBean.getColumnType();
					originId = attrConfigBean.getOriginId();
					if(StringTools.isNotEmpty(originId)){//先加上_TMP
						attrId = attrId+"_TMP";
						columnType = attrConfigBean.getOriginColumnType();
					}
					attrIds.append(attrId);
					createSql.append(columnNameArr[i]);
					createSql.append(" ");
					createSql.append(columnType);
					
					if(i != columnNum-1){
						attrIds.append(DataConstant.DATA_COMMA);
						createSql.append(DataConstant.DATA_COMMA);
					}
				}
				tableName = schemaName + DataConstant.DATA_PERIOD + tableName;
				//查询原表前10 条数据
				String valuesStr = this.getTableData(dataId, attrIds.toString(), conn, stmt, schemaName, columnNum);
				//删除已有临时表
				String dropSql = "drop table if exists "+tableName;
				stmt.execute(dropSql);
				//创建临时表
				String columnNames = ColumnUtil.getSqlColumnName(columnNum);
				createSql.append(",row_num integer");
				String	sql = "create table " + tableName + "(" + createSql+")";
				stmt.execute(sql);
				columnNames = columnNames +",row_num";
				if(StringTools.isNotEmpty(valuesStr)){//若不为空 则设置原表前十条数据
					String insertSql = "insert into "+tableName+"("+columnNames+") values "+valuesStr;
					stmt.execute(insertSql);
				}
				flag = true;
			}else{
				flag = false;
			}
		}catch (Exception e) {
			logger.error("数据修改时创建临时表异常:"+e.toString());
			flag = false;
		}finally{
			if(null!=stmt){
				try{
					stmt.close();
				}catch (Exception e) {
					logger.error("数据库Statement关闭异常:"+e.toString());
				}
			}
			if(null!=conn){
				try{
					conn.close();
				}catch(Exception e){
					logger.error("数据库Connection关闭异常:"+e.toString());
				}
			}
		}
		return flag;
	}
	/**
	 * 创建 字段编辑时 临时表数据
	 * @param companyId
	 * @param dataId
	 * @param userId
	 * @param importState
	 * @return
	 */
	private boolean createTableTmpTable(String companyId,
			String dataId,String userId,String importState){
		boolean flag = true;
		DBInfoBean dbInfoBean = this.getCompanyDBInfoBean(companyId, userId);
		Connection conn = null;
		Statement stmt = null;
		try{
			if(dbInfoBean!=null){
				conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
				stmt = conn.createStatement();
				String tableName = dataId+"_TMP";
				String schemaName = dbInfoBean.getDbSchema();
				String dbType = dbInfoBean.getDbType();
				DBUtil dBUtil = DBFactory.getInstance(dbType);
				//导入状态为7且临时表已存在时不再创建
				if("7".equals(importState)){
					flag = dBUtil.isExistTable(schemaName,tableName,dbType,conn);
					if(flag){
						return flag;
					}
				}
				//查询所有维护的字段信息
				List<AttrConfigBean> attrList = this.getDAO().selectList("DataMapper.queryEditAttrForTmpTable",
						dataId);
				int columnNum = attrList.size();
				AttrConfigBean attrConfigBean = null;
				String attrId = null;
				String originId = null;
				String columnType = null;
				StringBuffer attrIds = new StringBuffer();
				StringBuffer createSql = new StringBuffer();
				String fieldName = null;
				StringBuffer columnNameBuffer = new StringBuffer();
				for(int i =0;i<columnNum;i++){
					attrConfigBean = attrList.get(i);
					attrId = attrConfigBean.getAttrId();
					originId = attrConfigBean.getOriginId();
					columnType = attrConfigBean.getColumnType();
					fieldName = attrConfigBean.getFieldName();
					if(StringTools.isNotEmpty(originId)){//先加上_TMP
						attrId = attrId+"_TMP";
						columnType = attrConfigBean.getOriginColumnType();
					}
					attrIds.append(attrId);
					createSql.append(fieldName);
					columnNameBuffer.append(fieldName);
					createSql.append(" ");
					createSql.append(columnType);
					
					if(i != columnNum-1){
						attrIds.append(DataConstant.DATA_COMMA);
						createSql.append(DataConstant.DATA_COMMA);
						columnNameBuffer.append(DataConstant.DATA_COMMA);
					}
				}
				tableName = schemaName + DataConstant.DATA_PERIOD + tableName;
				//查询原表前10 条数据
				String valuesStr = this.getTableData(dataId, attrIds.toString(), conn, stmt, schemaName,
						columnNum);
				//删除已有临时表
				String dropSql = "drop table if exists "+tableName;
				logger.info("dropSql:"+dropSql);
				stmt.execute(dropSql);
				//创建临时表
				String columnNames = columnNameBuffer.toString();
				createSql.append(",row_num integer");
				String	sql = "create table " + tableName + "(" + createSql+")";
				logger.info("createSql:"+sql);
				stmt.execute(sql);
				columnNames = columnNames +",row_num";
				if(StringTools.isNotEmpty(valuesStr)){//若不为空 则设置原表前十条数据
					String insertSql = "insert into "+tableName+"("+columnNames+") values "+valuesStr;
					logger.info("insertSql:"+insertSql);
					stmt.execute(insertSql);
				}
				flag = true;
			}else{
				flag = false;
			}
		}catch (Exception e) {
			logger.error("数据修改时创建临时表异常:"+e);
			flag = false;
		}finally{
			if(null!=stmt){
				try{
					stmt.close();
				}catch (Exception e) {
					logger.error("数据库Statement关闭异常:"+e);
				}
			}
			if(null!=conn){
				try{
					conn.close();
				}catch(Exception e){
					logger.error("数据库Connection关闭异常:"+e);
				}
			}
		}
		return flag;
	}
}
