package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.FormatUtil;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

/**
 * 数据结果管理接口
 */
@Service
public class DataModule extends BaseModule {

	/**
	 * 添加自定义列
	 */
	public JSONObject processFunc(String companyId, String dataId, int columnIndex, String funcTxt, JSONArray attrData,
			JSONArray columnData) {
		JSONObject json = new JSONObject();

		JSONObject funcObject = handleFunc(funcTxt, attrData);
		if (DataConstant.DATA_SUCCESS.equals(funcObject.getString("resFlag"))) {
			funcTxt = funcObject.getString("funcTxt");
			int columnLength = funcObject.getIntValue("columnLength");
			String funcName = funcTxt;

			AttrConfigBean attrConfigBean = null;
			StringBuffer fieldNames = new StringBuffer();

			DBInfoBean dbInfoBean = null;
			Connection conn = null;
			Statement stmt = null;
			ResultSet rs = null;
			ResultSetMetaData rsmd = null;
			int rowNum = 0;
			String fieldName = null;
			String columnLabel = null;
			String attrClass = null;
			String attrType = null;
			String originAttrType = null;
			// 存储类型转换后的列名
			StringBuffer names = new StringBuffer();
			// 是否存在需要类型转换的列
			boolean flag = false;
			try {
				dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
				if (dbInfoBean != null) {
					for (int i = 0; i < attrData.size(); i++) {
						attrConfigBean = JSONObject.toJavaObject(attrData.getJSONObject(i), AttrConfigBean.class);
						fieldName = attrConfigBean.getFieldName();
						columnLabel = attrConfigBean.getColumnLabel();
						attrClass = attrConfigBean.getAttrClass();
						attrType = attrConfigBean.getAttrType();
						originAttrType = attrConfigBean.getOriginAttrType();
						if (Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass)) {
							if (("2".equals(originAttrType) && "1".equals(attrType))
									|| ("3".equals(originAttrType) && "1".equals(attrType))) {
								flag = true;
								names.append(fieldName.toUpperCase() + "::NUMERIC");
							} else if (("1".equals(originAttrType) && "2".equals(attrType))
									|| ("1".equals(originAttrType) && "3".equals(attrType))) {
								flag = true;
								names.append(fieldName.toUpperCase() + "::VARCHAR");
							} else {
								names.append(fieldName.toUpperCase());
							}
							names.append(" as ");
							names.append(fieldName.toUpperCase());
							names.append(DataConstant.DATA_COMMA);
						}
						if (i == (columnIndex - 1)) {
							funcTxt = funcTxt.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
							funcTxt = funcTxt.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
							fieldNames.append(funcTxt);
							fieldNames.append(" as ");
							fieldNames.append(columnLabel);
						}
					}

					conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
					stmt = conn.createStatement();
					String sql = null;
					String tableName = dbInfoBean.getDbSchema() + DataConstant.DATA_PERIOD + dataId
							+ "_TMP";
					if (flag) {
						String changeSql = " (select " + names + " row_num from " + tableName + ") as t";
						sql = "select " + fieldNames + " from " + changeSql + " order by row_num asc";
					} else {
						sql = "select " + fieldNames + " from " + tableName + " order by row_num asc";
					}
					rs = stmt.executeQuery(sql);
					rsmd = rs.getMetaData();
					int typeNum = rsmd.getColumnType(1);
					if (typeNum == Types.SMALLINT || typeNum == Types.FLOAT || (typeNum >= Types.NUMERIC && typeNum <= Types.DOUBLE)) {
						json.put("attrType", "1");
						json.put("originAttrType", "1");
						json.put("columnType", "decimal(40,3)");
						json.put("originColumnType", "decimal(40,3)");
						json.put("filterType", "2");
						json.put("originFilterType", "2");
						json.put("colLength", 40);
						json.put("originColLength", 40);
						json.put("colScale", 3);
						json.put("originColScale", 3);
						json.put("columnFilterTypeName", "数值");
					} else {
						json.put("attrType", "3");
						json.put("originAttrType", "3");
						json.put("filterType", "9");
						json.put("originFilterType", "9");
						json.put("columnFilterTypeName", "字符");
						if (columnLength < 4000) {
							json.put("columnType", "varchar(" + columnLength + ")");
							json.put("originColumnType", "varchar(" + columnLength + ")");
							json.put("colLength", columnLength);
							json.put("originColLength", columnLength);
						} else {
							json.put("columnType", "text");
							json.put("originColumnType", "text");
							json.put("colLength", 0);
							json.put("originColLength", 0);
						}
						json.put("colScale", 0);
						json.put("originColScale", 0);
					}

					JSONObject dataObject = null;
					String name = null;
					String value = null;
					while (rs.next()) {
						rowNum++;
						dataObject = columnData.getJSONObject(rowNum - 1);
						name = rsmd.getColumnLabel(1).toUpperCase();
						value = rs.getString(rsmd.getColumnLabel(1));
						if(typeNum == Types.SMALLINT || typeNum == Types.FLOAT || (typeNum >= Types.NUMERIC && typeNum <= Types.DOUBLE)) {
							value = subZeroAndDot(value);
						}
						dataObject.put(name, value);
					}
					json.put("resFlag", "success");
					json.put("fileName", funcName);
					json.put("columnDatas", columnData);
				} else {
					json.put("resFlag", "fail");
				}
			} catch (Exception e) {
				logger.error("error:", e);
				logger.error("函数生成数据异常:" + e.toString());
				json.put("resFlag", "fail");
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
		} else {
			json = funcObject;
		}

		return json;
	}

	/**
	 * 列字段类型切换
	 */
	public JSONObject fileChangeType(JSONObject changeData, JSONArray columnData, String companyId) {
		JSONObject json = new JSONObject();
		JSONObject dataObject = null;
		String value = null;
		boolean flag = true;
		int length = changeData.getIntValue("colLength");
		int scale = changeData.getIntValue("colScale");
		String dataType = changeData.getString("selectValue");
		String columnName = changeData.getString("columnLabel");
		String dataId = changeData.getString("dataId");
		String fieldName = changeData.getString("fieldName");
		String[] keyArr = null;

		keyArr = queryChangeDimData(fieldName, dataId, companyId);
		for (int i = 0; i < columnData.size(); i++) {
			dataObject = columnData.getJSONObject(i);
			value = keyArr[i];
			if (StringTools.isNotEmpty(value)) {
				if ("2".equals(dataType)) {
					boolean res = Pattern.matches("^-?\\d*(\\.)?\\d*$", value);
					if (!res) {
						flag = false;
						break;
					} else {
						dataObject.put(columnName, value);
					}
				} else if ("4".equals(dataType)) {
					int resFlag = DateUtil.judgeTimeField(value);
					if (resFlag <= 0) {
						flag = false;
						break;
					} else {
						value = DateUtil.getFormatStrTime(value);
						value = value.substring(0, 7);
						dataObject.put(columnName, value);
					}
				} else if ("6".equals(dataType)) {
					int resFlag = DateUtil.judgeTimeField(value);
					if (resFlag <= 0) {
						flag = false;
						break;
					} else {
						value = DateUtil.getFormatStrTime(value);
						value = value.substring(0, 10);
						dataObject.put(columnName, value);
					}
				} else if ("7".equals(dataType)) {
					int resFlag = DateUtil.judgeTimeField(value);
					if (resFlag <= 0) {
						flag = false;
						break;
					} else {
						value = DateUtil.getFormatStrTime(value);
						value = value.substring(0, 19);
						dataObject.put(columnName, value);
					}
				} else if ("9".equals(dataType)) {
					dataObject.put(columnName, value);
				} else if ("A".equals(dataType) || "B".equals(dataType) || "C".equals(dataType)) {
					value = FormatUtil.changeAddress(dataType, value);
					dataObject.put(columnName, value);
				}
			}
		}
		if (flag) {
			json.put("resFlag", "success");
			if ("2".equals(dataType)) {
				json.put("attrType", "1");
				json.put("colLength", length);
				json.put("colScale", scale);
				json.put("columnType", "decimal(" + length + "," + scale + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			} else if ("4".equals(dataType) || "6".equals(dataType) || "7".equals(dataType)) {
				json.put("attrType", "2");
				if (length < 25) {
					length = 25;
				}
				json.put("colLength", length);
				json.put("colScale", scale);
				json.put("columnType", "varchar(" + length + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			} else {
				json.put("attrType", "3");
				json.put("colLength", length + scale);
				json.put("colScale", scale);
				json.put("columnType", "varchar(" + (length + scale) + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			}
			json.put("columnDatas", columnData);
		} else {
			json.put("resFlag", "fail");
		}

		return json;
	}

	/**
	 * 维度列字段类型切换
	 */
	public JSONObject tableChangeType(JSONObject changeData, JSONArray columnData, String companyId) {
		JSONObject json = new JSONObject();
		JSONObject dataObject = null;
		String value = null;
		boolean flag = true;
		int length = changeData.getIntValue("colLength");
		int scale = changeData.getIntValue("colScale");
		String dataType = changeData.getString("selectValue");
		String columnName = changeData.getString("columnLabel");
		String dataId = changeData.getString("dataId");
		String fieldName = changeData.getString("fieldName");
		String[] keyArr = queryChangeDimData(fieldName, dataId, companyId);

		for (int i = 0; i < columnData.size(); i++) {
			dataObject = columnData.getJSONObject(i);
			value = keyArr[i];
			if (StringTools.isNotEmpty(value)) {
				if ("2".equals(dataType)) {
					boolean res = Pattern.matches("^-?\\d*(\\.)?\\d*$", value);
					if (res) {
						dataObject.put(columnName, value);
					}
				} else if ("4".equals(dataType)) {
					int resFlag = DateUtil.judgeTimeField(value);
					if (resFlag > 0) {
						value = DateUtil.getFormatStrTime(value);
						value = value.substring(0, 7);
						dataObject.put(columnName, value);
					}
				} else if ("6".equals(dataType)) {
					int resFlag = DateUtil.judgeTimeField(value);
					if (resFlag > 0) {
						value = DateUtil.getFormatStrTime(value);
						value = value.substring(0, 10);
						dataObject.put(columnName, value);
					}
				} else if ("7".equals(dataType)) {
					int resFlag = DateUtil.judgeTimeField(value);
					if (resFlag <= 0) {
						flag = false;
						break;
					} else {
						value = DateUtil.getFormatStrTime(value);
						value = value.substring(0, 19);
						dataObject.put(columnName, value);
					}
				} else if ("9".equals(dataType)) {
					dataObject.put(columnName, value);
				} else if ("A".equals(dataType) || "B".equals(dataType) || "C".equals(dataType)) {
					value = FormatUtil.changeAddress(dataType, value);
					dataObject.put(columnName, value);
				}
			}
		}

		if (flag) {
			if ("2".equals(dataType)) {
				json.put("attrType", "1");
				json.put("colLength", length);
				json.put("colScale", scale);
				json.put("columnType", "decimal(" + length + ", " + scale + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			} else if ("4".equals(dataType) || "6".equals(dataType) || "7".equals(dataType)) {
				json.put("attrType", "2");
				if (length < 25) {
					length = 25;
				}
				json.put("colLength", length);
				json.put("colScale", scale);
				json.put("columnType", "varchar(" + length + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			} else {
				json.put("attrType", "3");
				json.put("colLength", length + scale);
				json.put("colScale", scale);
				json.put("columnType", "varchar(" + (length + scale) + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			}
			json.put("resFlag", "success");
			json.put("columnDatas", columnData);
		} else {
			json.put("resFlag", "fail");
		}

		return json;
	}

	/**
	 * 维度列切换
	 */
	public JSONObject dimChange(JSONObject changeData, JSONArray columnData, String companyId) {

		JSONObject jsonObject = new JSONObject();
		String dimId = changeData.getString("selectValue");
		String columnName = changeData.getString("columnLabel");
		String dataId = changeData.getString("dataId");
		String fieldName = changeData.getString("fieldName");
		String[] keyArr = queryChangeDimData(fieldName, dataId, companyId);

		columnData = changeDim(columnName, columnData, companyId, dimId, keyArr);

		jsonObject.put("resFlag", "success");
		jsonObject.put("columnData", columnData);

		return jsonObject;
	}

	/**
	 * 
	 * 查询将要切换维度的列数据key
	 * 
	 * @param fieldName
	 * @param dataId
	 * @param companyId
	 * @return
	 */
	private String[] queryChangeDimData(String fieldName, String dataId, String companyId) {
		String[] keyArr = null;
		List<String> list = new ArrayList<String>();

		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			stmt = conn.createStatement();
			fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
			fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
			String querySql = "select " + fieldName + " as t from " + dbInfoBean.getDbSchema() + DataConstant.DATA_PERIOD
					+ dataId + "_TMP" + " order by row_num asc";
			rs = stmt.executeQuery(querySql);
			String value = null;
			while (rs.next()) {
				value = rs.getString(1);
				if (StringTools.isNotEmpty(value)) {
					value = subZeroAndDot(value);
				} else {
					value = "";
				}
				list.add(value);
			}
			keyArr = listToStringArr(list);
		} catch (Exception e) {
			logger.error("error:", e);
			logger.error("维度切换时根据fieldName查询该列数据失败:" + e.toString());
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
		return keyArr;
	}

	private JSONArray changeDim(String columnName, JSONArray columnData, String companyId, String dimId,
			String[] keyArr) {
		JSONObject dataObject = null;
		String key = null;

		JSONArray dimNameArr = null;
		JSONObject dimObject = null;
		String dimKey = null;
		String dimValue = null;
		if (keyArr != null && keyArr.length > 0) {
			dimNameArr = queryDimName(companyId, dimId, keyArr);
			if (dimNameArr.size() > 0) {
				for (int i = 0; i < columnData.size(); i++) {
					dataObject = columnData.getJSONObject(i);
					key = keyArr[i];
					for (int j = 0; j < dimNameArr.size(); j++) {
						dimObject = dimNameArr.getJSONObject(j);
						dimKey = dimObject.getString("key");
						dimValue = dimObject.getString("value");
						if (dimKey.equals(key)) {
							dataObject.put(columnName, dimValue);
							break;
						} else {
							dataObject.put(columnName, keyArr[i]);
						}
					}
				}
			} else {
				for (int i = 0; i < columnData.size(); i++) {
					dataObject = columnData.getJSONObject(i);
					key = keyArr[i];
					dataObject.put(columnName, keyArr[i]);
				}
			}
		}
		return columnData;
	}

}
