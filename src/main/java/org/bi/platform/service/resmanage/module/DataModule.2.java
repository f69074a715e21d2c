package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.CaliberBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

@Service
public class DataModule extends BaseModule {

	/**
	 * 获得列、属性信息
	 */
	public List<AttrConfigBean> getColumnInfo(int columnNum, List<String> columnNameList,
			FileConfigBean fileConfigBean, TableConfigBean tableConfigBean, String companyId) {
		// 数据类型
		String attrTypeArr[] = null;
		// 长度
		int attrLengthArr[] = null;
		// 精度
		int attrScaleArr[] = null;
		// 列标题
		String attrTitleArr[] = null;
		// 字段名
		String[] attrFieldArr = null;
		// 属性类型
		String columnTypeArr[] = null;
		// 过滤方式
		String[] attrFilterArr = null;

		if (tableConfigBean == null) {
			attrTypeArr = fileConfigBean.getTypeArr();
			attrLengthArr = fileConfigBean.getLengthArr();
			attrScaleArr = fileConfigBean.getScaleArr();
			attrTitleArr = fileConfigBean.getTitleArr();
			attrFieldArr = fileConfigBean.getFieldArr();
			columnTypeArr = fileConfigBean.getColumnTypeArr();
			attrFilterArr = fileConfigBean.getFilterArr();
		} else {
			attrTypeArr = tableConfigBean.getTypeArr();
			attrLengthArr = tableConfigBean.getLengthArr();
			attrScaleArr = tableConfigBean.getScaleArr();
			attrTitleArr = tableConfigBean.getTitleArr();
			attrFieldArr = tableConfigBean.getFieldArr();
			columnTypeArr = tableConfigBean.getColumnTypeArr();
			attrFilterArr = tableConfigBean.getFilterArr();
		}

		List<AttrConfigBean> attrList = new ArrayList<AttrConfigBean>();
		AttrConfigBean attrConfigBean = null;
		String filterType = null;
		String filterTypeName = null;
		for (int i = 1; i <= columnNum; i++) {
			attrConfigBean = new AttrConfigBean();
			// 顺序号
			attrConfigBean.setOrderId(i);
			// 列号
			attrConfigBean.setColumnLabel(columnNameList.get(i - 1));
			// 属性名
			if (attrTitleArr != null && attrTitleArr.length > 0) {
				attrConfigBean.setAttrName(attrTitleArr[i - 1]);
			} else {
				attrConfigBean.setAttrName("");
			}
			// 组Id
			attrConfigBean.setGroupId("");
			// 数据类型
			attrConfigBean.setAttrType(attrTypeArr[i - 1]);
			attrConfigBean.setOriginAttrType(attrTypeArr[i - 1]);
			// 字段名
			attrConfigBean.setFieldName(attrFieldArr[i - 1]);
			// 字段类型
			attrConfigBean.setColumnType(columnTypeArr[i - 1]);
			attrConfigBean.setOriginColumnType(columnTypeArr[i - 1]);

			// 过滤方式
			filterType = attrFilterArr[i - 1].toString();
			attrConfigBean.setFilterType(filterType);
			attrConfigBean.setOriginFilterType(filterType);
			filterTypeName = getFilterTypeName(filterType, companyId);
			attrConfigBean.setColumnFilterTypeName(filterTypeName);

			// 属性类别,默认为普通
			attrConfigBean.setAttrClass(Constant.DATA_ATTR_CLASS_COMMON);

			// 长度
			attrConfigBean.setColLength(attrLengthArr[i - 1]);
			attrConfigBean.setOriginColLength(attrLengthArr[i - 1]);
			// 精度
			attrConfigBean.setColScale(attrScaleArr[i - 1]);
			attrConfigBean.setOriginColScale(attrScaleArr[i - 1]);

			// 是否删除
			attrConfigBean.setIsUsed(DataConstant.DATA_USED);

			attrList.add(attrConfigBean);
		}

		return attrList;
	}

	public List<AttrConfigBean> getColumnInfoDirect(int columnNum, List<String> columnNameList,
			ConnectConfigBean connectConfigBean, String companyId) {
		// 数据类型
		String attrTypeArr[] = null;
		// 长度
		int attrLengthArr[] = null;
		// 精度
		int attrScaleArr[] = null;
		// 列标题
		String attrTitleArr[] = null;
		// 字段名
		String[] attrFieldArr = null;
		// 属性类型
		String columnTypeArr[] = null;
		// 过滤方式
		String[] attrFilterArr = null;

		attrTypeArr = connectConfigBean.getTypeArr();
		attrLengthArr = connectConfigBean.getLengthArr();
		attrScaleArr = connectConfigBean.getScaleArr();
		attrTitleArr = connectConfigBean.getTitleArr();
		attrFieldArr = connectConfigBean.getFieldArr();
		columnTypeArr = connectConfigBean.getColumnTypeArr();
		attrFilterArr = connectConfigBean.getFilterArr();

		List<AttrConfigBean> attrList = new ArrayList<AttrConfigBean>();
		AttrConfigBean attrConfigBean = null;
		String filterType = null;
		String filterTypeName = null;
		for (int i = 1; i <= columnNum; i++) {
			attrConfigBean = new AttrConfigBean();
			// 顺序号
			attrConfigBean.setOrderId(i);
			// 列号
			attrConfigBean.setColumnLabel(columnNameList.get(i - 1));
			// 属性名
			if (attrTitleArr != null && attrTitleArr.length > 0) {
				attrConfigBean.setAttrName(attrTitleArr[i - 1]);
			} else {
				attrConfigBean.setAttrName("");
			}
			// 组Id
			attrConfigBean.setGroupId("");
			// 数据类型
			attrConfigBean.setAttrType(attrTypeArr[i - 1]);
			attrConfigBean.setOriginAttrType(attrTypeArr[i - 1]);
			// 字段名
			attrConfigBean.setFieldName(attrFieldArr[i - 1]);
			// 字段类型
			attrConfigBean.setColumnType(columnTypeArr[i - 1]);
			attrConfigBean.setOriginColumnType(columnTypeArr[i - 1]);

			// 过滤方式
			filterType = attrFilterArr[i - 1].toString();
			attrConfigBean.setFilterType(filterType);
			attrConfigBean.setOriginFilterType(filterType);
			filterTypeName = getFilterTypeName(filterType, companyId);
			attrConfigBean.setColumnFilterTypeName(filterTypeName);

			// 属性类别,默认为普通
			attrConfigBean.setAttrClass(Constant.DATA_ATTR_CLASS_COMMON);

			// 长度
			attrConfigBean.setColLength(attrLengthArr[i - 1]);
			attrConfigBean.setOriginColLength(attrLengthArr[i - 1]);
			// 精度
			attrConfigBean.setColScale(attrScaleArr[i - 1]);
			attrConfigBean.setOriginColScale(attrScaleArr[i - 1]);

			// 是否删除
			attrConfigBean.setIsUsed(DataConstant.DATA_USED);

			attrList.add(attrConfigBean);
		}

		return attrList;
	}

	/**
	 * 获得列数据
	 */
	public JSONObject getColumnData(String companyId, String tableName, List<AttrConfigBean> attrList, String dataId,
			String opType) {
		JSONObject json = new JSONObject();

		DBInfoBean dbInfoBean = null;
		AttrConfigBean attrConfigBean = null;
		String fieldName = null;
		String attrClass = null;
		StringBuffer fieldNames = new StringBuffer();

		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSetMetaData rsmd = null;
		int columnCount = 0;
		JSONArray resArr = new JSONArray();
		JSONObject resObject = null;
		try {
			dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
			if (dbInfoBean != null) {
				for (int i = 0; i < attrList.size(); i++) {
					attrConfigBean = attrList.get(i);
					fieldName = attrConfigBean.getFieldName();
					attrClass = attrConfigBean.getAttrClass();
					if (StringTools.isNotEmpty(fieldName)) {
						// 判断是否需要去除指标标记
						if (Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
							fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
							fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
						}

						if (fieldNames.length() > 0) {
							fieldNames.append(DataConstant.DATA_COMMA);
						}
						fieldNames.append(fieldName);
						fieldNames.append(" as ");
						fieldNames.append(attrConfigBean.getColumnLabel());
					}
				}
				conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
				stmt = conn.createStatement();
				String sql = "select " + fieldNames + " from " + tableName + " order by row_num asc";
				logger.info("jdoesql =" + sql);
				rs = stmt.executeQuery(sql);
				rsmd = rs.getMetaData();
				columnCount = rsmd.getColumnCount();

				String name = null;
				String value = null;
				while (rs.next()) {
					resObject = new JSONObject();
					for (int i = 1; i <= columnCount; i++) {
						name = rsmd.getColumnLabel(i).toUpperCase();
						value = rs.getString(rsmd.getColumnLabel(i));
						if (StringTools.isNotEmpty(value)) {
							value = xmlEncode(value);
						}
						resObject.put(name, value);
					}
					resArr.add(resObject);
				}
			}

			// 数据表格数据编辑，附加时，对数据进行过滤
			if (DataConstant.DATA_EDIT.equals(opType) || DataConstant.DATA_APPEND.equals(opType)) {
				resArr = changeColumnDataByFilter(attrList, resArr, companyId, dataId);
			} else {
				// 更改日期项
				resArr = changeColumnDataByTime(attrList, resArr);
			}

			json.put("resFlag", "success");
			json.put("resArr", resArr);
		} catch (Exception e) {
			json.put("resFlag", "fail");
			e.printStackTrace();
			logger.error("error:", e);
			logger.error("获取列数据异常:" + e.toString());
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

		return json;
	}

	/**
	 * 转义尖括号
	 */
	private String xmlEncode(String value) {
		value = value.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
		return value;
	}

	/**
	 * 更改日期类型
	 * 
	 * @param attrList
	 * @param columnDataList
	 * @return
	 */
	private JSONArray changeColumnDataByTime(List<AttrConfigBean> attrList, JSONArray columnDataList) {

		AttrConfigBean attrConfigBean = null;
		int columnNum = attrList.size();

		String filterType = null;
		String columnLabel = null;

		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = attrList.get(i);
			filterType = attrConfigBean.getFilterType();
			columnLabel = attrConfigBean.getColumnLabel();

			// 过滤方式为时间
			if ("2".equals(filterType) || "4".equals(filterType) || "6".equals(filterType)
					|| "7".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType)) {
				columnDataList = changeCommonFilter(filterType, columnLabel, columnDataList);
			}
		}

		return columnDataList;

	}

	/**
	 * 维度
	 * 
	 * @param proIdList
	 * @param dimName
	 * @return
	 */
	public JSONArray getDimData(String proIdList, String dimName) {

		DimBean dim = new DimBean();
		dim.setProIdList(proIdList);
		if (StringTools.isNotEmpty(dimName)) {
			dim.setDimName("%" + dimName + "%");
		}
		List<DimBean> dataList = getDAO().selectList("DataMapper.queryDim", dim);
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;

		for (DimBean dimBean : dataList) {
			jsonObject = new JSONObject();
			jsonObject.put("name", dimBean.getDimName());
			jsonObject.put("value", dimBean.getDimId());
			jsonArray.add(jsonObject);
		}

		return jsonArray;
	}

	/**
	 * 维度
	 * 
	 * @param proIdList
	 * @param dimName
	 * @return
	 */
	public List<DimBean> getTableDimData(String proIdList, String dimName) {

		DimBean dim = new DimBean();
		dim.setProIdList(proIdList);
		if (StringTools.isNotEmpty(dimName)) {
			dim.setDimName("%" + dimName + "%");
		}
		List<DimBean> dataList = getDAO().selectList("DataMapper.queryTableDim", dim);
		return dataList;
	}

	/**
	 * 查询指标口径
	 * 
	 * @param proIdList
	 *            项目id列表
	 * @param caliberName
	 *            口径名称
	 * @return
	 */
	public List<CaliberBean> getAttrCaliberData(String proIdList, String caliberName) {
		CaliberBean caliberbean = new CaliberBean();
		if (StringTools.isNotEmpty(caliberName)) {
			caliberbean.setCaliberName("%" + caliberName + "%");
		}
		caliberbean.setProIdList(proIdList);
		List<CaliberBean> dataList = getDAO().selectList("DataMapper.queryAttrCaliber", caliberbean);
		return dataList;
	}

	/**
	 * 处理函数
	 * 
	 * @param funcTxt
	 * @param attrData
	 * @return
	 */
	private JSONObject handleFunc(String funcTxt, JSONArray attrData) {
		JSONObject json = new JSONObject();
		// 列号
		String columnLabel = null;
		int columnNum = attrData.size();
		AttrConfigBean attrConfigBean = null;
		String colName = null;
		String longColName = null;
		String attrClass = null;
		String fieldName = null;
		String columnType = null;
		String filterType = null;
		// 长度
		int colLength = 0;
		// 精度
		int colScale = 0;

		int columnLength = funcTxt.length();

		// 引用了文本列或维度列时为false
		boolean flag = true;
		// 此标识在上一个标识为FALSE时使用
		boolean filterFlag = false;

		int length = 0;
		int hasIndex = -1;
		String reg = "\\$[A-Z][A-Z]$";

		for (int i = 0; i < columnNum; i++) {

			attrConfigBean = JSONObject.toJavaObject(attrData.getJSONObject(i), AttrConfigBean.class);
			length = funcTxt.length();
			columnLabel = attrConfigBean.getColumnLabel();
			attrClass = attrConfigBean.getAttrClass();
			fieldName = attrConfigBean.getFieldName();
			columnType = attrConfigBean.getColumnType();
			colLength = attrConfigBean.getColLength();
			colScale = attrConfigBean.getColScale();
			filterType = attrConfigBean.getFilterType();

			// 如果为自定义属性，则加入括号
			if (Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
				if (StringTools.isEmpty(fieldName)) {
					fieldName = "";
				} else {
					fieldName = "(" + fieldName + ")";
				}
			}

			colName = DataConstant.DATA_COLUMN_REFERENCE + columnLabel;

			hasIndex = funcTxt.indexOf(colName);
			if (hasIndex > -1) {
				if (hasIndex + 3 <= length) {
					longColName = funcTxt.substring(hasIndex, hasIndex + 3);
					if (longColName.matches(reg)) {
						if (columnLabel.equals(funcTxt.substring(hasIndex + 1, hasIndex + 3))) {
							if (DataConstant.DATA_COLUMN_TYPE_TEXT.equalsIgnoreCase(columnType)) {
								flag = false;
								break;
							}
							if (filterType.startsWith("DIM")) {
								flag = false;
								filterFlag = true;
								json.put("msg", "您输入的函数中引用列" + columnLabel + "已切换成维度,维度不可以参加运算,请重新输入函数！");
								break;
							}

							funcTxt = funcTxt.replace(longColName, DataConstant.DATA_FILENAME_LEFT_IDENTIFICATION
									+ fieldName + DataConstant.DATA_FILENAME_RIGHT_IDENTIFICATION);
							columnLength += colLength + colScale;
						}
					} else {
						if (DataConstant.DATA_COLUMN_TYPE_TEXT.equalsIgnoreCase(columnType)) {
							flag = false;
							break;
						}
						if (filterType.startsWith("DIM")) {
							flag = false;
							filterFlag = true;
							json.put("msg", "您输入的函数中引用列" + columnLabel + "已切换成维度,维度不可以参加运算,请重新输入函数！");
							break;
						}

						funcTxt = funcTxt.replace(colName, DataConstant.DATA_FILENAME_LEFT_IDENTIFICATION + fieldName
								+ DataConstant.DATA_FILENAME_RIGHT_IDENTIFICATION);
						columnLength += colLength + colScale;
					}
				} else if (hasIndex + 2 == length) {
					if (DataConstant.DATA_COLUMN_TYPE_TEXT.equalsIgnoreCase(columnType)) {
						flag = false;
						break;
					}
					if (filterType.startsWith("DIM")) {
						flag = false;
						filterFlag = true;
						json.put("msg", "您输入的函数中引用列" + columnLabel + "已切换成维度,维度不可以参加运算,请重新输入函数！");
						break;
					}

					funcTxt = funcTxt.replace(colName, DataConstant.DATA_FILENAME_LEFT_IDENTIFICATION + fieldName
							+ DataConstant.DATA_FILENAME_RIGHT_IDENTIFICATION);
					columnLength += colLength + colScale;
				}
			}
		}

		if (flag) {
			json.put("resFlag", "success");
			json.put("funcTxt", funcTxt);
			json.put("columnLength", columnLength + 25);
		} else {
			if (filterFlag) {
				json.put("resFlag", "filterFail");
			} else {
				json.put("resFlag", "fail");
			}
		}

		return json;
	}


}
