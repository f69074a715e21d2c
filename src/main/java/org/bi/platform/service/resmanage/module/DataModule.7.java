package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.AttrConfigOriginBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.MybatisDao;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataModule extends BaseModule {

	/**
	 * With rollbackFor Exception, a checked SQLException also rolls back, so the table row and its
	 * field rows are saved together or not at all.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveTableInfo(TableConfigBean tableConfigBean, String attrData, String userId, String companyId)
			throws SQLException {
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
		/*********************************************************************/
		// 添加表主体信息
		// 1.配置表主体信息
		String dataId = tableConfigBean.getDataId();
		// One 24-hour timestamp is shared by the table row and all of its field rows.
		String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
		tableConfigBean.setDataId(dataId);
		tableConfigBean.setImportState(DataConstant.DATA_ZERO);
		// 存储方式为空时设置默认值
		String storageType = tableConfigBean.getStorageType();
		if (StringTools.isEmpty(storageType)) {
			tableConfigBean.setStorageType(DataConstant.DATA_ONE);
		}
		tableConfigBean.setStorageSpace(0);
		tableConfigBean.setStorageDBId(dbInfoBean.getDbId());
		// An empty classification id is stored as null rather than as an empty string.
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
		this.getDAO().insert("DataMapper.addTableConfig", tableConfigBean);
		/*********************************************************************/
		// 添加字段信息
		JSONArray jsonArray = JSONArray.parseArray(attrData);
		// Fields of imported tables get import type "2". The direct-connection path uses "5".
		addAttrInfo(dataId, jsonArray, userId, dateTime, "2");
	}

	/**
	 * Rolls back on checked exceptions as well, so the connection table row and its field rows are
	 * saved together.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveTableInfoDirect(ConnectConfigBean connectConfigBean, String opType,
			String attrData, String userId, String companyId) throws SQLException {
		/*********************************************************************/
		// 添加表主体信息
		// 1.配置表主体信息
		String dataId = connectConfigBean.getDataId();
		// A data id supplied by the caller is kept. A new one is generated only when it is empty.
		if(StringTools.isEmpty(dataId)){
			dataId = UniqueCodeUtil.queryDataId(this.getDAO());
		}
		connectConfigBean.setDataId(dataId);
		if (StringTools.isEmpty(connectConfigBean.getClassifyId())) {
			connectConfigBean.setClassifyId(null);
		}
		String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");// 主要这个时间格式，HH表示24小时
		Object maxNum = this.getDAO().selectOne("DataMapper.queryMaxTableAliasNum", null);
		if(maxNum == null){
			maxNum = 0;
		} else {
			// The stored maximum is parsed as a float, raised by one and rounded, so "7" or "7.0"
			// gives 8 and the alias "t8". With no existing alias the result is "t0".
			maxNum = Math.round(Float.parseFloat(maxNum.toString())+1);
		}
		String table_alias = "t"+maxNum;
		connectConfigBean.setTableAlias(table_alias);
		connectConfigBean.setHitCount(0);
		connectConfigBean.setDelFlag(DataConstant.DATA_ZERO);
		connectConfigBean.setModifyFlag(DataConstant.DATA_ZERO);
		connectConfigBean.setCreateId(userId);
		connectConfigBean.setCreateTime(dateTime);
		connectConfigBean.setAdminId(userId);
		connectConfigBean.setAdminTime(dateTime);
		this.getDAO().insert("DataMapper.addConnectTableConfig", connectConfigBean);
		/*********************************************************************/
		// 2.添加字段信息
		JSONArray jsonArray = JSONArray.parseArray(attrData);
		addAttrInfoDirect(dataId, jsonArray, userId, dateTime, "5");
	}

	private DBInfoBean getCompanyDBInfoBean(String companyId, String userId) {
		// Creates the company database on first use and reads its info back. Returns null when the
		// database is missing and cannot be created.
		boolean createFlag = false;
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
		if (dbInfoBean == null) {
			createFlag = StorageDBUtil.getIntance().createCompanyDB(companyId, userId, this.getDAO());
			if (createFlag) {
				dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
			}
		}
		return dbInfoBean;
	}

	private String getTablefieldSql(String dbType, String schemaName, String tableName){
		DBUtil dbUtil = DBFactory.getInstance(dbType);
		String queryFieldSql = null;
		queryFieldSql = dbUtil.getQueryFieldSql(schemaName, tableName);
		return queryFieldSql;
	}
	
	private String getQueryTableData(String dbType, String sql){
		DBUtil dbUtil = DBFactory.getInstance(dbType);
		String queryTableDataSql = dbUtil.getPageSql(sql, 1, 10);
		return queryTableDataSql;
	}

	/**
	 * A null or empty name counts as legal. The name is trimmed first, so only inner spaces are
	 * rejected: "a b" and "a--b" are illegal, "a-b" is legal.
	 */
	private boolean isIllegalTableName(String tableName) {
		boolean isIllegal = false;
		if (StringTools.isNotEmpty(tableName)) {
			String regexp = "[ ',;]+|(--)+"; // 不能有空格、单引号、逗号、分号、连续减号
			Pattern p = Pattern.compile(regexp);
			Matcher m = p.matcher(tableName.trim());
			// 包含为true，不包含为false
			isIllegal = m.find();
		}
		return isIllegal;
	}

	private boolean createComments(Statement stmt, String schemaName, String tableName,
			TableConfigBean tableConfigBean) {
		int columnNum = tableConfigBean.getColumnNum();
		StringBuffer strSql = new StringBuffer();
		String[] fieldNameArr = tableConfigBean.getFieldArr();
		String[] titleArr = tableConfigBean.getTitleArr();
		try {
			// Every schema, table and column name is checked before any SQL is built, so one bad
			// name means no comment is written at all.
			if (isIllegalIdentifier(schemaName) || isIllegalIdentifier(tableName)) {
				logger.error("导入数据库表添加注释异常:表名不合法");
				return false;
			}
			// fieldNameArr and titleArr must hold at least columnNum entries. A shorter array
			// throws inside the try, and the method returns false.
			for (int i = 0; i < columnNum; i++) {
				if (isIllegalIdentifier(fieldNameArr[i])) {
					logger.error("导入数据库表添加注释异常:字段名不合法");
					return false;
				}
			}

			for (int i = 0; i < columnNum; i++) {
				strSql.append("comment on column ");
				strSql.append(schemaName);
				strSql.append(".");
				strSql.append(tableName);
				strSql.append(".");
				strSql.append(fieldNameArr[i]);
				strSql.append(" is '");
				// 注释内容中的单引号需转义
				strSql.append(titleArr[i] == null ? null : titleArr[i].replace("'", "''"));
				strSql.append("';");
			}
			// All comment statements are joined with semicolons into one string and sent in a
			// single execute call.
			stmt.execute(strSql.toString());
			return true;
		} catch (Exception e) {
			logger.error("导入数据库表添加注释异常:" + e.toString());
			return false;
		}
	}

	// 名称中不能有空格、单引号、逗号、分号、连续减号及块注释起始符
	private boolean isIllegalIdentifier(String name) {
		return name != null && (isIllegalTableName(name) || name.contains("/*"));
	}

	// 返回字段类型分类：1数字，2时间，3其他
	private String getTableAttrType(String fieldType) {
		// Matching ignores case and numeric types are checked first, so a type that is also in the
		// date list returns "1". A null type matches nothing and returns "3".
		String[] numberTypeArray = { "INTEGER", "NUMBER", "NUMERIC", "LONG", "DECIMAL", "FLOAT", "SMALLINT", "REAL", "BIGINT",
				"DEC", "DOUBLE", "D", "F", "I", "INT4", "INT8", "INT16", "INT2", "INT","DOUBLE PRECISION", "SERIAL", "BIGSERIAL", "TINYINT", "SMALLINT", "BIGINT", "MEDIUMINT" };// 数字数据类型
		String[] dateTypeArray = Constant.dateTypeArray;// 时间数据类型
		for (int i = 0; i < numberTypeArray.length; i++) {
			if (numberTypeArray[i].equalsIgnoreCase(fieldType)) {
				return "1";
			}
		}
		for (int i = 0; i < dateTypeArray.length; i++) {
			if (dateTypeArray[i].equalsIgnoreCase(fieldType)) {
				return "2";
			}
		}
		return "3";
	}

	private void addAttrInfo(String dataId, JSONArray jsonArray, String userId, String dateTime,
			String importType) throws SQLException {
		AttrConfigBean attrConfigBean = null;
		AttrConfigOriginBean attrConfigOriginBean = null;
		AttrConfigBean attrBean = new AttrConfigBean();
		AttrConfigOriginBean attrOriginBean = new AttrConfigOriginBean();
		String attrId = null;
		String filterType = null;
		String attrClass = null;
		String fieldName = null;
		List<AttrConfigBean> insertList = new ArrayList<AttrConfigBean>();
		List<AttrConfigOriginBean> originInsertList = new ArrayList<AttrConfigOriginBean>();
		List<String> notCustomIdList = new ArrayList<String>();
		List<String> notCustomNameList = new ArrayList<String>();
		List<String> customIdList = new ArrayList<String>();
		List<String> customNameList = new ArrayList<String>();
		boolean customFlag = false;

		// 导入基本属性
		String originColumnType = null;
		int originColLength = 0;
		int originColScale = 0;
		int columnNum = jsonArray.size();
		List<String> idList = new ArrayList<String>();
		// One id is fetched per JSON element in a single call. The loop reads idList by index, so
		// it must hold at least columnNum ids.
		idList  = UniqueCodeUtil.queryAttrIdList(this.getDAO(),columnNum);
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = (AttrConfigBean) JSONObject.toJavaObject(jsonArray.getJSONObject(i), AttrConfigBean.class);

			attrId = idList.get(i);
			attrConfigBean.setDataId(dataId);
			attrConfigBean.setImportType(importType);
			attrConfigBean.setAttrId(attrId);

			filterType = attrConfigBean.getFilterType();
			// The raw value stays in filterType, so the origin check below sees it as sent. A null
			// filterType ends up as filter type 1 with a null dimension id.
			if ("2".equals(filterType) || "4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)
					|| "9".equals(filterType) || "A".equals(filterType) || "B".equals(filterType)
					|| "C".equals(filterType)) {
				attrConfigBean.setFilterType(filterType);
				attrConfigBean.setDimId("");
			} else {
				// 其他取值视为维度id，过滤类型置为1
				attrConfigBean.setFilterType("1");
				attrConfigBean.setDimId(filterType);
			}
			attrConfigBean.setAdminId(userId);
			attrConfigBean.setAdminTime(dateTime);
			// The bean is queued by reference and inserted only after the loop, so the column type
			// rewritten further down (varchar(25) or the original type) is what reaches the table.
			insertList.add(attrConfigBean);

			// 根据是否自定义字段进行操作
			attrClass = attrConfigBean.getAttrClass();
			fieldName = attrConfigBean.getFieldName();
			if (Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
				// 自定义字段
				customFlag = true;
				customIdList.add(attrId);
				customNameList.add(fieldName);
			} else {
				// 非自定义字段
				notCustomIdList.add(attrId);
				notCustomNameList.add(fieldName);
			}

			// 存入原值表
			if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType)) {
				// The original type, length and scale are read before the bean's column type is
				// overwritten below, so the origin row keeps the values from before the change.
				originColumnType = attrConfigBean.getOriginColumnType();
				originColLength = attrConfigBean.getOriginColLength();
				originColScale = attrConfigBean.getOriginColScale();
				// 插入字段原值
				attrConfigOriginBean = new AttrConfigOriginBean();
				attrConfigOriginBean.setDataId(dataId);
				attrConfigOriginBean.setAttrId(attrId);
				attrConfigOriginBean.setColumnType(originColumnType);
				attrConfigOriginBean.setColLength(originColLength);
				attrConfigOriginBean.setColScale(originColScale);
				attrConfigOriginBean.setChangeFlag(DataConstant.DATA_ONE);
				attrConfigOriginBean.setFormatFlag(DataConstant.DATA_ONE);
				attrConfigOriginBean.setAdminId(userId);
				attrConfigOriginBean.setAdminTime(dateTime);
				originInsertList.add(attrConfigOriginBean);
				// 4、6、7类型字段改为varchar(25)，A、B、C类型保留原字段类型
				if (!("A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType))) {
					attrConfigBean.setColumnType("varchar(25)");
					attrConfigBean.setColLength(25);
					attrConfigBean.setColScale(0);
				} else {
					attrConfigBean.setColumnType(originColumnType);
					attrConfigBean.setColLength(originColLength);
					attrConfigBean.setColScale(originColScale);
				}

			}
		}
		attrBean.setInsertList(insertList);
		attrOriginBean.setInsertList(originInsertList);
		this.getDAO().insert("DataMapper.addAllAttrConfig", attrBean);
		// The origin batch insert is skipped when no field has filter type 4, 6, 7, A, B or C.
		if (originInsertList != null && originInsertList.size() > 0) {
			this.getDAO().insert("DataMapper.addAllAttrConfigOrigin", attrOriginBean);
		}
		// This runs after addAllAttrConfig because it updates rows by attribute id, and those rows
		// must already exist.
		if (customFlag) {
			// 有自定义字段时，将其中引用的字段名替换为字段id
			changeColumnField(notCustomIdList, notCustomNameList, customIdList, customNameList);
		}
	}

	/**
	 * Direct-connection fields are inserted as sent, with no filter type mapping, no origin rows
	 * and no custom field handling.
	 */
	private void addAttrInfoDirect(String dataId, JSONArray jsonArray, String userId, String dateTime,
			String importType) throws SQLException {
		AttrConfigBean attrConfigBean = null;
		AttrConfigBean attrBean = new AttrConfigBean();
		String attrId = null;
		List<AttrConfigBean> insertList = new ArrayList<AttrConfigBean>();

		// 导入基本属性
		int columnNum = jsonArray.size();
		List<String> idList = new ArrayList<String>();
		idList = UniqueCodeUtil.queryAttrIdList(this.getDAO(), columnNum);
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = (AttrConfigBean) JSONObject.toJavaObject(jsonArray.getJSONObject(i), AttrConfigBean.class);

			attrId = idList.get(i);
			attrConfigBean.setDataId(dataId);
			attrConfigBean.setImportType(importType);
			attrConfigBean.setAttrId(attrId);
			attrConfigBean.setAdminId(userId);
			attrConfigBean.setAdminTime(dateTime);
			insertList.add(attrConfigBean);
		}
		attrBean.setInsertList(insertList);
		SQLHelp.printSql(MybatisDao.getDAO(), "DataMapper.addAllAttrConfig", attrBean);
		this.getDAO().insert("DataMapper.addAllAttrConfig", attrBean);
	}

	private void changeColumnField(List<String> notCustomIdList, List<String> notCustomNameList,
			List<String> customIdList, List<String> customNameList) {
		// The name and id lists are parallel: the i-th name belongs to the i-th id. The custom
		// lists follow the same rule.
		String[] attrIdArr = listToStringArr(notCustomIdList);
		String[] fieldNameArr = listToStringArr(notCustomNameList);
		int listSize = attrIdArr.length;
		int size = customIdList.size();
		String fieldName = null;
		String attrId = null;
		AttrConfigBean attrBean = null;
		for (int i = 0; i < size; i++) {
			attrBean = new AttrConfigBean();
			attrId = customIdList.get(i);
			fieldName = customNameList.get(i);
			fieldName = changeFieldNameByNameToId(fieldName, fieldNameArr, attrIdArr, listSize);
			attrBean.setAttrId(attrId);
			attrBean.setFieldName(fieldName);
			this.getDAO().delete("DataMapper.updateField", attrBean);
		}
	}

	private void editAttrInfo(String dataId, JSONArray jsonArray, String userId, String dateTime,
			String importType) throws SQLException {
		AttrConfigBean attrConfigBean = null;
		AttrConfigOriginBean attrConfigOriginBean = null;
		String attrId = null;
		String filterType = null;
		String originFilterType = null;

		String attrClass = null;

		// 导入基本属性
		int columnNum = jsonArray.size();
		List<String> nowIdList = new ArrayList<String>();
		List<String> nowNameList = new ArrayList<String>();
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = (AttrConfigBean) JSONObject.toJavaObject(jsonArray.getJSONObject(i), AttrConfigBean.class);

			filterType = attrConfigBean.getFilterType();

			originFilterType = attrConfigBean.getOriginFilterType();
			if ("2".equals(filterType) || "4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)
					|| "9".equals(filterType) || "A".equals(filterType) || "B".equals(filterType)
					|| "C".equals(filterType)) {
				attrConfigBean.setFilterType(filterType);
				attrConfigBean.setDimId("");
			} else {
				// 其他取值视为维度id，过滤类型置为1
				attrConfigBean.setFilterType("1");
				attrConfigBean.setDimId(filterType);
			}

			attrConfigBean.setAdminId(userId);
			attrConfigBean.setAdminTime(dateTime);

			/*****************************************************************/
			// 恢复原值，存入或更新原值表
			attrId = attrConfigBean.getAttrId();
			// A field that has an attribute id already exists and is updated. One without an id is
			// new and gets a fresh id below.
			if (StringTools.isNotEmpty(attrId)) {
				attrConfigBean.setDataId(dataId);
				attrConfigOriginBean = (AttrConfigOriginBean) this.getDAO().selectOne("DataMapper.queryAttrOriginByAttrId",
						attrConfigBean);
				if (attrConfigOriginBean != null) {
					// 如果原始数据不是指标，先根据当前修改后的filterType设置字段类型，然后更新原值到原值表
					if (!("4".equals(originFilterType) || "6".equals(originFilterType) || "7".equals(originFilterType)
							|| "A".equals(originFilterType) || "B".equals(originFilterType)
							|| "C".equals(originFilterType))) {
						// a)现在是指标；
						if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)
								|| "A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType)) {
							// 更新现有原值表
							attrConfigOriginBean.setChangeFlag(DataConstant.DATA_ONE);
							attrConfigOriginBean.setFormatFlag(DataConstant.DATA_ONE);
							attrConfigOriginBean.setAdminId(userId);
							attrConfigOriginBean.setAdminTime(dateTime);
							// 4、6、7类型字段改为varchar(25)，A、B、C类型不修改字段类型
							if (!("A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType))) {
								attrConfigBean.setColumnType("varchar(25)");
								attrConfigBean.setColLength(25);
								attrConfigBean.setColScale(0);
							}
						}
					} else {
						// b)原始数据是指标
						if (!("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)
								|| "A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType))) {
							// 现在是非指标，恢复原字段类型
							attrConfigOriginBean.setChangeFlag(DataConstant.DATA_ONE);
							attrConfigOriginBean.setFormatFlag(DataConstant.DATA_ZERO);
							attrConfigOriginBean.setAdminId(userId);
							attrConfigOriginBean.setAdminTime(dateTime);
							attrConfigBean.setColumnType(attrConfigOriginBean.getColumnType());
							attrConfigBean.setColLength(attrConfigOriginBean.getColLength());
							attrConfigBean.setColScale(attrConfigOriginBean.getColScale());
						} else if (("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)
								|| "A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType))) {
							// 现在仍是指标
							attrConfigOriginBean.setChangeFlag(DataConstant.DATA_ONE);
							attrConfigOriginBean.setFormatFlag(DataConstant.DATA_ONE);
							attrConfigOriginBean.setAdminId(userId);
							attrConfigOriginBean.setAdminTime(dateTime);
						}
						// 注意：最后都要进行一次原值表的数据更新
					}
					this.getDAO().update("DataMapper.updateAttrOrigin", attrConfigOriginBean);
				} else {
					// 如果原始数据是非指标，现在改为指标，插入新数据
					if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)
							|| "A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType)) {
						// 4、6、7类型字段改为varchar(25)，A、B、C类型不修改字段类型
						if (!("A".equals(filterType) || "B".equals(filterType) || "C".equals(filterType))) {
							attrConfigBean.setColumnType("varchar(25)");
							attrConfigBean.setColLength(25);
							attrConfigBean.setColScale(0);
						}
						// 插入新原始值表
						addAttrConfigOrigin(attrConfigBean);
					}
					// 如果原始数据没有，现在也没有变为指标，什么也不做
				}
				this.getDAO().update("DataMapper.updateAttrConfig", attrConfigBean);
			} else {
				// 新增字段
				attrId = UniqueCodeUtil.queryAttrId(this.getDAO());
				attrConfigBean.setAttrId(attrId);
				attrConfigBean.setDataId(dataId);
				attrConfigBean.setImportType(importType);
				this.getDAO().insert("DataMapper.addAttrConfig", attrConfigBean);
				// 如果新字段是指标，则需要，1)修改字段类型，varchar(25), 2)创建原始值字段
				if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
					attrConfigBean.setColumnType("varchar(25)");
					attrConfigBean.setColLength(25);
					attrConfigBean.setColScale(0);
					addAttrConfigOrigin(attrConfigBean);
				}
			}

			/*****************************************************************/
			// 根据是否自定义字段进行操作
			attrClass = attrConfigBean.getAttrClass();

			// Only custom fields are collected. editCustomColumn is still called when the lists
			// are empty.
			if (Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
				nowIdList.add(attrConfigBean.getAttrId());
				nowNameList.add(attrConfigBean.getFieldName());
			}
		}
		// 修改表里自定义字段
		editCustomColumn(dataId, nowIdList, nowNameList);
	}

	/**
	 * 编辑直连表字段
	 */
	private void editAttrInfoDirect(String dataId, JSONArray jsonArray, String userId, String dateTime,
			String importType) throws SQLException {
		AttrConfigBean attrConfigBean = null;

		// 导入基本属性
		int columnNum = jsonArray.size();
		// Each element is written back as sent, with only the admin fields refreshed. No ids are
		// generated and no origin rows are touched.
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = (AttrConfigBean) JSONObject.toJavaObject(jsonArray.getJSONObject(i), AttrConfigBean.class);
			attrConfigBean.setAdminId(userId);
			attrConfigBean.setAdminTime(dateTime);
			this.getDAO().update("DataMapper.updateAttrConfig", attrConfigBean);
		}
	}

	/**
	 * User and time come from the bean's admin fields, so the caller must set them before this is
	 * called, as editAttrInfo does.
	 */
	private void addAttrConfigOrigin(AttrConfigBean attrConfigBean) {
		String dataId = attrConfigBean.getDataId();
		String attrId = attrConfigBean.getAttrId();
		String userId = attrConfigBean.getAdminId();
		String dateTime = attrConfigBean.getAdminTime();
		String originColumnType = attrConfigBean.getOriginColumnType();
		int originColLength = attrConfigBean.getOriginColLength();
		int originColScale = attrConfigBean.getOriginColScale();

		AttrConfigOriginBean attrConfigOriginBean = new AttrConfigOriginBean();
		attrConfigOriginBean.setDataId(dataId);
		attrConfigOriginBean.setAttrId(attrId);
		attrConfigOriginBean.setColumnType(originColumnType);
		attrConfigOriginBean.setColLength(originColLength);
		attrConfigOriginBean.setColScale(originColScale);
		attrConfigOriginBean.setChangeFlag(DataConstant.DATA_ONE);
		attrConfigOriginBean.setFormatFlag(DataConstant.DATA_ONE);
		attrConfigOriginBean.setAdminId(userId);
		attrConfigOriginBean.setAdminTime(dateTime);
		this.getDAO().insert("DataMapper.addAttrConfigOrigin", attrConfigOriginBean);
	}

}
