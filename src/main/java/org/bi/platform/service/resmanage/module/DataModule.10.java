package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.SQLException;
import java.util.List;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.FormatUtil;
import org.bi.util.ManageDBUtil;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Edits and deletes file and table data configurations. Each public method reports its outcome in
 * JSON as resFlag and msg.
 */
@Service
public class DataModule extends BaseModule {

	private String getCommonFilterValue(String filterType, String str) {
		
		// Date filter types 4, 6 and 7 are reformatted only when judgeTimeField accepts the value.
		// Other values, and unknown filter types, are returned unchanged.
		if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
			if (DateUtil.judgeTimeField(str) > 0) {
				str = DateUtil.getFormatStrTime(str);
				if ("4".equals(filterType)) {
					str = DateUtil.formatDateTime(str, "yyyy-MM");
				} else if ("6".equals(filterType)) {
					str = DateUtil.formatDateTime(str, "yyyy-MM-dd");
				} else if ("7".equals(filterType)) {
					str = DateUtil.formatDateTime(str, "yyyy-MM-dd HH:mm:ss");
				}
			}
		} else if ("2".equals(filterType)) {
			str = subZeroAndDot(str);
		} else if ("A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType)) {
			str = FormatUtil.changeAddress(filterType, str);
		}
		
		return str;
	}

	private String subZeroAndDot(String s) {
		
    	// Runs only when DataConstant.DATA_PERIOD occurs after the first character, so an integer
    	// such as 100 keeps its zeros. Once the check passes, 12.500 becomes 12.5 and 12.000
    	// becomes 12.
    	if (s.indexOf(DataConstant.DATA_PERIOD) > 0) { 
    		s = s.replaceAll("0+?$", "");// 去掉多余的0 
    		s = s.replaceAll("[.]$", "");// 如最后一位是.则去掉 
    	}
		return s;
	}

	private String getAttrIds(List<AttrConfigBean> list) {
		
		String attrId = null;
		String columnName = null;
		AttrConfigBean attrConfigBean = null;
		int columnNum = list.size();
		// Aliases are taken by position, so the name list must have at least list.size() entries.
		// An empty list gives an empty string.
		List<String> columnNameList = ColumnUtil.getColumnNameList(columnNum);
		StringBuffer attrIds = new StringBuffer();
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = list.get(i);
			attrId = attrConfigBean.getAttrId();
			attrIds.append(attrId);
				
			columnName = columnNameList.get(i);
			attrIds.append(" as ");
			attrIds.append(columnName);
			if (i != columnNum-1) {
				attrIds.append(DataConstant.DATA_COMMA);
			}
		}
		
		return attrIds.toString();
	}
	
	private String getTempFieldName(String dataId, List<AttrConfigBean> attrList) {
		
		AttrConfigBean attrConfigBean = null;
		List<AttrConfigBean> list = getDAO().selectList("DataMapper.queryNotCustomAttrConfig", dataId);
		int listSize = list.size();
		String fieldName = null;
		String attrId = null;
		String[] idArr = new String[listSize];
		String[] fieldNameArr = new String[listSize];
		for (int i = 0; i < listSize; i++) {
			attrConfigBean = list.get(i);
			attrId = attrConfigBean.getAttrId();
			fieldName = attrConfigBean.getFieldName();
			idArr[i] = attrId;
			fieldNameArr[i] = fieldName;
		}
		
		int columnNum = attrList.size();
		List<String> columnNameList = ColumnUtil.getColumnNameList(columnNum);
		StringBuffer fieldNames = new StringBuffer();
		String attrClass = null;
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = attrList.get(i);
			fieldName = attrConfigBean.getFieldName();
			attrId = attrConfigBean.getAttrId();
			attrClass = attrConfigBean.getAttrClass();
			
			// Custom attributes have their left and right markers removed before aliasing. These
			// constants act as regex patterns in replaceAll.
			if (Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
				fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
				fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
			}
			
			fieldNames.append(fieldName);
			fieldNames.append(" as ");
			fieldNames.append(columnNameList.get(i));
			if (i != columnNum-1) {
				fieldNames.append(DataConstant.DATA_COMMA);
			}
		}
		
		return fieldNames.toString();
	}

	private String changeFieldNameByIdToName(String fieldName, 
			String[] attrIdArr, String[] fieldNameArr, int listSize) {
		
		for (int i = 0; i < listSize; i++) {
			// An empty id is skipped because replaceAll with an empty pattern matches between
			// every character and would insert the wrapped name throughout the text. Ids are regex
			// patterns and run in array order, so an id contained in a later one rewrites part of
			// it first.
			if (StringTools.isNotEmpty(attrIdArr[i])) {
				fieldName = fieldName.replaceAll(attrIdArr[i], 
						DataConstant.DATA_FILENAME_REPLACEALL_LEFT + fieldNameArr[i]
								+ DataConstant.DATA_FILENAME_REPLACEALL_RIGHT);
			}
		}
		
		return fieldName;
	}
	
	private String changeFieldNameToFuncLabel(String fieldName, 
			String[] attrIdArr, String[] columnLabelArr, int listSize) {
		
		for (int i = 0; i < listSize; i++) {
			// Same rule as changeFieldNameByIdToName: empty ids are skipped and ids are regex
			// patterns. The id is replaced by DATA_REPLACEALL_REFERENCE followed by the column
			// label.
			if (StringTools.isNotEmpty(attrIdArr[i])) {
				fieldName = fieldName.replaceAll(attrIdArr[i], 
						DataConstant.DATA_REPLACEALL_REFERENCE + columnLabelArr[i]);
			}
		}
		
		return fieldName;
	}
	
	private String changeFieldNameByNameToId(String fieldName, 
			String[] fieldNameArr, String[] attrIdArr, int listSize) {
		
		for (int i = 0; i < listSize; i++) {
			// The reverse of changeFieldNameByIdToName: wrapped names go back to ids, then any
			// leftover single markers are stripped so none reach the stored expression.
			if (StringTools.isNotEmpty(fieldNameArr[i])) {
				fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT 
						+ fieldNameArr[i] 
						+ DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, attrIdArr[i]);
			}
		}
		//去掉剩余的单独的左右引号符
		fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
		fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
		
		return fieldName;
	}
	
	@Transactional(rollbackFor = Exception.class)
	public JSONObject saveEditFileData(FileConfigBean fileConfigBean, String attrData, String userId, String companyId) 
			throws SQLException {
		
		JSONObject json = new JSONObject();
		String dataId = fileConfigBean.getDataId();
		String importStateType = fileConfigBean.getImportStateType();
		String fileSuffix = fileConfigBean.getFileSuffix();
		FileConfigBean fileBean = getFileInfo(dataId);
		String importState = null;
		if (fileBean != null) {
			importState = fileBean.getImportState();
			// State 2 means an import is running, and editing is refused until it ends.
			if ("2".equals(importState)) {
				json.put("resFlag", "fail");
				json.put("msg", "当前数据正在导入,请稍后再试！");
			} else {
				logger.info("数据编码:" + dataId + ",modType:" + fileConfigBean.getModType());
				String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
				fileConfigBean.setAdminId(userId);
				fileConfigBean.setAdminTime(dateTime);
				// Import state is reset to DATA_ONE when the type is DATA_ONE or DATA_FOUR, or the
				// stored state is 7. Otherwise the stored state is written back unchanged.
				if (DataConstant.DATA_ONE.equals(importStateType) || "7".equals(importState)
						|| DataConstant.DATA_FOUR.equals(importStateType)) {
					if (DataConstant.DATA_FOUR.equals(importStateType)) {
						// A DATA_FOUR change is refused once the data is referenced. Returning
						// here writes nothing, because only the bean has been changed so far.
						boolean useFlag = queryUseData(dataId);
						if (useFlag) {
							json.put("resFlag", "fail");
							json.put("msg", "您切换了指标类型，由于该数据已经被使用到数据连接或者制作报表中了，故无法保存数据！");
							return json;
						}
					}
					fileConfigBean.setImportState(DataConstant.DATA_ONE);
				} else {
					fileConfigBean.setImportState(importState);
				}

				// An empty classify id is normalised to null before the update.
				if (StringTools.isEmpty(fileConfigBean.getClassifyId())) {
					fileConfigBean.setClassifyId(null);
				}
				// A blank suffix keeps the stored one.
				if (StringTools.isEmpty(fileSuffix)) {
					fileConfigBean.setFileSuffix(fileBean.getFileSuffix());
				}
				// The config update comes before editAttrInfo. Under rollbackFor = Exception, a
				// failure while editing attributes also undoes this update.
				getDAO().update("DataMapper.updateFileConfig", fileConfigBean);
				JSONArray jsonArray = JSONArray.parseArray(attrData);
				editAttrInfo(dataId, jsonArray, userId, dateTime, "1");
				json.put("resFlag", "success");
				json.put("msg", "修改保存数据成功！");
			}
		} else {
			json.put("resFlag", "fail");
			json.put("msg", "该文件信息可能已被删除,无法修改该文件信息！");
		}
		
		return json;
	}

	public boolean queryUseData(String dataId) {
		
		List<FileConfigBean> list = getDAO().selectList("DataMapper.queryUseDataByDataId", dataId);
		// A null or empty result counts as unused.
		if (list != null && list.size() > 0) {
			return true;
		}
		
		return false;
	}

	@Transactional(rollbackFor = Exception.class)
	public JSONObject saveEditTableDataDirect(ConnectConfigBean connectConfigBean, String attrData, String userId) 
			throws SQLException {
		
		JSONObject json = new JSONObject();
		String dataId = connectConfigBean.getDataId();
		ConnectConfigBean tableBean = getTableInfoDirect(dataId);
		if (tableBean != null) {
			String classifyId = connectConfigBean.getClassifyId();
			if (StringTools.isEmpty(classifyId)) {
				connectConfigBean.setClassifyId(tableBean.getClassifyId());
			}
			String tableType = connectConfigBean.getTableType();
			if (StringTools.isEmpty(tableType)) {
				connectConfigBean.setTableType(tableBean.getTableType());
			}
			String tablesStorage = connectConfigBean.getTablesStorage();
			if (StringTools.isEmpty(tablesStorage)) {
				connectConfigBean.setTablesStorage(tableBean.getTablesStorage());
			}
			String storageField = connectConfigBean.getStorageField();
			if (StringTools.isEmpty(storageField)) {
				connectConfigBean.setStorageField(tableBean.getStorageField());
			}
			String storageSql = connectConfigBean.getStorageSql();
			if (StringTools.isEmpty(storageSql)) {
				connectConfigBean.setStorageSql(tableBean.getStorageSql());
			}
			String tableTime = connectConfigBean.getTableTime();
			if (StringTools.isEmpty(tableTime)) {
				connectConfigBean.setTableTime(tableBean.getTableTime());
			}
			String EtlDbId = connectConfigBean.getEtlDbId();
			if (StringTools.isEmpty(EtlDbId)) {
				connectConfigBean.setEtlDbId(tableBean.getEtlDbId());
			}
			String tableTimeSql = connectConfigBean.getTableTimeSql();
			if (StringTools.isEmpty(tableTimeSql)) {
				connectConfigBean.setTableTimeSql(tableBean.getTableTimeSql());
			}
			String delFlag = connectConfigBean.getDelFlag();
			if (StringTools.isEmpty(delFlag)) {
				connectConfigBean.setDelFlag(tableBean.getDelFlag());
			}
			// Alias and creator fields always come from the stored row, so the caller cannot
			// change them. The other fields only fill blanks, so a partial form does not clear
			// stored values.
			connectConfigBean.setTableAlias(tableBean.getTableAlias());
			connectConfigBean.setCreateId(tableBean.getCreateId());
			connectConfigBean.setCreateTime(tableBean.getCreateTime());
			String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
			connectConfigBean.setAdminId(userId);
			connectConfigBean.setAdminTime(dateTime);
			connectConfigBean.setModifyFlag(DataConstant.DATA_ONE);
			getDAO().update("DataMapper.updateConnectTableConfig", connectConfigBean);
			JSONArray jsonArray = JSONArray.parseArray(attrData);
			String importType = "2";
			editAttrInfoDirect(dataId, jsonArray, userId, dateTime, importType);
			json.put("resFlag", "success");
			json.put("msg", "修改保存数据成功！");
		} else {
			json.put("resFlag", "fail");
			json.put("msg", "该数据信息可能已被删除,无法修改该数据信息！");
		}
		
		return json;
	}
	
	@Transactional(rollbackFor = Exception.class)
	public JSONObject saveEditTableData(TableConfigBean tableConfigBean, String attrData, String userId) 
			throws SQLException {
		
		JSONObject json = new JSONObject();
		String dataId = tableConfigBean.getDataId();
		String importStateType = tableConfigBean.getImportStateType();
		TableConfigBean tableBean = getTableInfo(dataId);
		String importState = null;
		if (tableBean != null) {
			importState = tableBean.getImportState();
			if ("2".equals(importState)) {
				json.put("resFlag", "fail");
				json.put("msg", "当前数据正在导入,请稍后再试！");
			} else {
				tableConfigBean.setImportState(importState);
				String updatePeriod = tableConfigBean.getUpdatePeriod();
				String storageType = tableConfigBean.getStorageType();
				if (StringTools.isEmpty(storageType)) {
					tableConfigBean.setStorageType(tableBean.getStorageType());
				}
				if ("I".equals(updatePeriod)) {
					tableConfigBean.setImportState(DataConstant.DATA_ZERO);
					tableConfigBean.setNextUpdateTime("-1");
				}
				String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
				tableConfigBean.setAdminId(userId);
				tableConfigBean.setAdminTime(dateTime);
				if (DataConstant.DATA_ONE.equals(importStateType) || "7".equals(importState)
						|| DataConstant.DATA_FOUR.equals(importStateType)) {
					if (DataConstant.DATA_FOUR.equals(importStateType)) {
						boolean useFlag = queryUseData(dataId);
						if (useFlag) {
							json.put("resFlag", "fail");
							json.put("msg", "您切换了指标类型，由于该数据已经被使用到数据连接或者制作报表中了，故无法保存数据！");
							return json;
						}
					}
					tableConfigBean.setImportState(DataConstant.DATA_ONE);
				} else {
					tableConfigBean.setImportState(importState);
				}

				if (StringTools.isEmpty(tableConfigBean.getClassifyId())) {
					tableConfigBean.setClassifyId(null);
				}
				getDAO().update("DataMapper.updateTableConfig", tableConfigBean);
				JSONArray jsonArray = JSONArray.parseArray(attrData);
				String importType = "2";
				String interfaceFlag = tableBean.getInterfaceFlag();
				// Rows whose interfaceFlag is DATA_ONE pass import type 6 to editAttrInfo instead
				// of 2.
				if (DataConstant.DATA_ONE.equals(interfaceFlag)) {
					importType = "6";
				}
				editAttrInfo(dataId, jsonArray, userId, dateTime, importType);
				json.put("resFlag", "success");
				json.put("msg", "修改保存数据成功！");
			}
		} else {
			json.put("resFlag", "fail");
			json.put("msg", "该数据信息可能已被删除,无法修改该数据信息！");
		}
		
		return json;
	}
	
	@Transactional(rollbackFor = Exception.class)
	public JSONObject reGenerate(String dataId) {

		JSONObject json = new JSONObject();
		String importState = null;
		TableConfigBean tableConfigBean = getTableInfo(dataId);
		if (tableConfigBean != null) {
			importState = tableConfigBean.getImportState();
			if ("2".equals(importState)) {
				json.put("resFlag", "fail");
				json.put("msg", "当前数据正在导入,请稍后再试！");
			} else {
				String dataBaseName = getDBName(tableConfigBean.getDbId());
				// An empty database name means the source was removed, and regeneration is
				// refused.
				if (StringTools.isEmpty(dataBaseName)) {
					json.put("resFlag", "fail");
					json.put("msg", "重新生成设置失败，数据库源已被删除！");
				} else {
					getDAO().update("DataMapper.updateReGenerate", dataId);
					json.put("resFlag", "success");
					json.put("msg", "数据重新生成设置成功！");
				}
			}
		} else {
			json.put("resFlag", "fail");
			json.put("msg", "无该导入数据库表信息！");
		}

		return json;
	}
	
	@Transactional(rollbackFor = Exception.class)
	public JSONObject delFileData(String companyId, String dataId) {
		
		JSONObject json = new JSONObject();
		String importState = null;
		FileConfigBean fileConfigBean = getFileInfo(dataId);
		if (fileConfigBean != null) {
			importState = fileConfigBean.getImportState();
			if ("2".equals(importState)) {
				json.put("resFlag", "fail");
				json.put("msg", "当前数据正在导入,请稍后再试！");
			} else {
				// State 9 drops the generated data table; any other state drops the temporary
				// table.
				if ("9".equals(fileConfigBean.getImportState())) {
					delCompanyTable(companyId, dataId, false);//删除生成的数据表
				} else {
					delCompanyTable(companyId, dataId, true);//删除临时表
				}
				getDAO().update("DataMapper.updateFileDelFlag", dataId);
				getDAO().delete("DataMapper.deleteDataShare", dataId);//删除分享表信息
				json.put("resFlag", "success");
				json.put("msg", "数据删除成功！");
				// Runs after the tables are dropped so the recalculated space reflects the
				// deletion.
				ManageDBUtil.updateCompanyUsedSpace(companyId, getDAO());//更新企业空间大小
			}
		} else {
			json.put("resFlag", "fail");
			json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
		}
		
		return json;
	}
	
	@Transactional(rollbackFor = Exception.class)
	public JSONObject delTabelData(String companyId, String dataId) {
		
		JSONObject json = new JSONObject();
		String importState = null;
		TableConfigBean tableConfigBean = getTableInfo(dataId);
		if (tableConfigBean != null) {
			importState = tableConfigBean.getImportState();
			if ("2".equals(importState)) {
				json.put("resFlag", "fail");
				json.put("msg", "当前数据正在导入,请稍后再试！");
			} else {
				boolean delFlag = false;
				if ("9".equals(tableConfigBean.getImportState())) {
					delFlag = delCompanyTable(companyId, dataId, false);//删除生成的数据表
				} else {
					delFlag = delCompanyTable(companyId, dataId, true);//删除临时表
				}

				// The row is only marked deleted and its shares removed when delCompanyTable
				// reports success. Otherwise the record stays as it was.
				if (delFlag) {
					getDAO().update("DataMapper.updateTableDelFlag", dataId);
					getDAO().delete("DataMapper.deleteDataShare", dataId);//删除分享表信息
					json.put("resFlag", "success");
					json.put("msg", "数据删除成功！");
					ManageDBUtil.updateCompanyUsedSpace(companyId, getDAO());//更新企业空间大小
				} else {
					json.put("resFlag", "fail");
					json.put("msg", "数据删除失败！");
				}
			}
		} else {
			json.put("resFlag", "fail");
			json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
		}
		
		return json;
	}

}
