/*
 * Manages a company's imported data resources. Uploaded files and source database tables are
 * staged in the company's storage database as <dataId>_TMP tables. They are previewed as JSON rows
 * keyed by generated column labels, and reshaped by retyping, derived expressions and dimension
 * mapping before the resource row and its attribute rows are saved in one transaction. Attribute
 * lists, label lists and row arrays are matched by position throughout. Edit methods rebuild the
 * staging table from the generated data, delete methods drop physical tables before flagging rows,
 * and view methods page tables under the user's dimension codes.
 */
package org.bi.platform.service.resmanage.module;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.dataview.module.DataViewModule;
import org.bi.platform.service.overview.bean.SysGlobalBean;
import org.bi.platform.service.resmanage.bean.FileConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.util.ColumnUtil;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.platform.service.resmanage.util.FileUplodadUtil;
import org.bi.platform.service.resmanage.util.UploadUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import com.alibaba.fastjson.JSONArray;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.CaliberBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.util.Constant;
import java.sql.Types;
import java.util.regex.Pattern;
import org.bi.util.DateUtil;
import org.bi.util.FormatUtil;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.bi.db.util.DBFactory;
import org.bi.db.util.DBUtil;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.springframework.transaction.annotation.Transactional;
import java.util.HashMap;
import org.bi.platform.service.resmanage.bean.TableViewConfigBean;
import java.util.regex.Matcher;
import org.bi.platform.service.resmanage.bean.AttrConfigOriginBean;
import org.bi.webbace.util.mybatis.MybatisDao;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.bi.platform.service.openapi.bean.ApiTableBean;
import org.bi.platform.service.resmanage.bean.ClassifyBean;
import org.bi.util.ManageDBUtil;
import org.bi.platform.service.openapi.bean.ParamInfoBean;
import org.bi.platform.bean.UserBean;
import org.bi.platform.service.resmanage.bean.AreaBean;
import org.bi.platform.service.resmanage.bean.DataLinkBean;
import org.bi.platform.service.resmanage.bean.DataShare;
import org.bi.platform.service.resmanage.bean.GroupConfigBean;
import org.bi.webbace.bean.RestUserBean;
import org.bi.webbace.util.restful.RestfulUtil;
import com.alibaba.fastjson.util.Base64;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import org.bi.platform.service.resmanage.bean.DacpParamBean;
import java.util.Map;

/**
 * Spring service bean. DAO calls go through getDAO() from BaseModule. Staging and preview work
 * opens JDBC connections to the company storage database or to a user-configured source database,
 * and the method that opens such a connection closes it in its finally block.
 */
@Service
public class DataModule extends BaseModule {
	/** dataViewModule */
	@Autowired
	private DataViewModule dataViewModule;

	/**
	 * Used only by queryUserList, which hands it to RestfulUtil.getStaffByProject to list the
	 * staff of the project that owns a resource.
	 */
	@Autowired
	private RestTemplate template;

	/**
	 * queryFileDataList
	 * 
	 * @param userSessionBean
	 *            userSessionBean
	 * @param dataName
	 *            dataName
	 * @param succcessFlag
	 *            succcessFlag
	 * @return List<FileConfigBean>
	 */
	public List<FileConfigBean> queryFileDataList(UserSessionBean userSessionBean, String dataName,
			boolean succcessFlag) {
		// Only the first entry of the session's job id array picks the query branch. An empty
		// array throws ArrayIndexOutOfBoundsException here.
		String jobId = userSessionBean.getJobIdArray()[0];
		List<FileConfigBean> dataList = null;
		FileConfigBean fileConfigBean = new FileConfigBean();
		fileConfigBean.setCompanyId(userSessionBean.getCompanyId());
		// A non-empty name becomes a LIKE pattern, so 'sale' gives '%sale%'. An empty name is
		// passed on as the empty string.
		fileConfigBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		// succcessFlag adds import state 9 to the filter. getAllDataJObj and getAllDataIdMap both
		// call this method with true.
		if (succcessFlag) {
			fileConfigBean.setImportState("9");
		}
		// Job id A lists the company's files with no creator filter. A job id other than A, B or C
		// matches no branch, and the method returns null.
		if ("A".equals(jobId)) {
			dataList = getDAO().selectList("DataMapper.queryFileDataList", fileConfigBean);
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			// B and C see only the files they created. The files shared with them are then
			// appended from a second query, so the list holds own files first and shared files
			// after.
			fileConfigBean.setCreateId(userSessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryFileDataList", fileConfigBean);
			// 追加共享给当前用户的文件
			List<FileConfigBean> tmpList = getSharedFileList(userSessionBean, dataName);
			dataList.addAll(tmpList);
		}
		return dataList;
	}


	/**
	 * 通过分页获取文件列表
	 *
	 * @param userSessionBean
	 * @param configBean
	 * @return
	 */
	public JSONObject queryFileDataListByPageNum(UserSessionBean userSessionBean, FileConfigBean configBean) {
		JSONObject jsonObject = new JSONObject();
		String jobId = userSessionBean.getJobIdArray()[0];
		List<FileConfigBean> dataList = null;
		configBean.setCompanyId(userSessionBean.getCompanyId());
		// pageFileNum must be a decimal integer. A null or non-numeric value throws
		// NumberFormatException to the caller, and the parsed page number goes to PageBounds as
		// given.
		int page = Integer.parseInt(configBean.getPageFileNum());
		// The bean's name is replaced by its LIKE pattern, so the caller's bean is changed in
		// place.
		configBean.setDataName(StringTools.isEmpty(configBean.getDataName()) ? "" : "%" + configBean.getDataName() + "%");
		if ("A".equals(jobId)) {
			// Pages are fixed at nine rows by PageBounds(page, 9).
			dataList = getDAO().selectList("DataMapper.queryFileDataList", configBean, new PageBounds(page, 9));
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			// B and C are limited to their own id and use a separate paged statement,
			// queryFileDataListForSharePage, instead of the second query that queryFileDataList
			// appends. Other job ids leave pageList null.
			configBean.setCreateId(userSessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryFileDataListForSharePage", configBean, new PageBounds(page, 9));
		}
		jsonObject.put("pageList", dataList);
		return jsonObject;
	}

	/**
	 * getSharedFileList
	 * 
	 * @param userSessionBean
	 *            userSessionBean
	 * @param dataName
	 *            dataName
	 * @return List<FileConfigBean>
	 */
	private List<FileConfigBean> getSharedFileList(UserSessionBean userSessionBean, String dataName) {
		// Filters by the current user id and the same %name% pattern as the caller. No company id
		// is set on this bean.
		FileConfigBean fileConfigBean = new FileConfigBean();
		fileConfigBean.setCreateId(userSessionBean.getUserID());
		fileConfigBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		List<FileConfigBean> dataList = getDAO().selectList("DataMapper.queryFileDataListForShare", fileConfigBean);
		return dataList;
	}


	/**
	 * 通过分页获取表列表
	 *
	 * @param userSessionBean
	 * @param configBean
	 * @return
	 */
	public JSONObject queryTableDataListByPageNum(UserSessionBean userSessionBean, TableConfigBean configBean) {
		JSONObject jsonObject = new JSONObject();
		String jobId = userSessionBean.getJobIdArray()[0];
		List<TableConfigBean> dataList = null;
		// pageTableNum follows the same rule as pageFileNum: it must parse as an integer, or
		// NumberFormatException is thrown.
		int page = Integer.parseInt(configBean.getPageTableNum());
		configBean.setDataName(StringTools.isEmpty(configBean.getDataName()) ? "" : "%" + configBean.getDataName() + "%");
		configBean.setCompanyId(userSessionBean.getCompanyId());
		if ("A".equals(jobId)) {
			// Job id A reads the whole company's tables, nine rows per page.
			dataList = getDAO().selectList("DataMapper.queryTableDataList", configBean, new PageBounds(page, 9));
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			configBean.setCreateId(userSessionBean.getUserID());
			// B and C read through queryTableDataListForSharePage, keyed by their own user id,
			// with the same nine-row paging. Other job ids get a null pageList.
			dataList = getDAO().selectList("DataMapper.queryTableDataListForSharePage", configBean, new PageBounds(page, 9));
		}
		jsonObject.put("pageList", dataList);
		return jsonObject;
	}

	/**
	 * Lists table resources by job id in the same way as queryFileDataList, but through the
	 * ForSuper and ForUser report statements, with no second query appended.
	 */
	public List<TableConfigBean> queryTableDataList(UserSessionBean sessionBean, String dataName,
			boolean succcessFlag) {
		String jobId = sessionBean.getJobIdArray()[0];

		List<TableConfigBean> dataList = null;
		TableConfigBean tableConfigBean = new TableConfigBean();
		tableConfigBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		tableConfigBean.setCompanyId(sessionBean.getCompanyId());
		// The filter text is built with its quotes, '9','A', and set only when succcessFlag is
		// true. States 9 and A both count as successful table imports here.
		String importStates = "'9',".concat("'A'");
		if (succcessFlag) {
			tableConfigBean.setImportState(importStates);
		}
		// A job id other than A, B or C leaves dataList null, and null is returned.
		if ("A".equals(jobId)) {
			dataList = getDAO().selectList("DataMapper.queryReportTableDataListForSuper", tableConfigBean);
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			tableConfigBean.setCreateId(sessionBean.getUserID());
			dataList = getDAO().selectList("DataMapper.queryReportTableDataListForUser", tableConfigBean);
		}
		return dataList;
	}


	/**
	 * Reads the global settings row for the session's company through SysGlobalMapper.getMsgInfo.
	 */
	public SysGlobalBean getMsgInfo(UserSessionBean userSessBean){
		SysGlobalBean sysGlobalBean = (SysGlobalBean) getDAO().selectOne("SysGlobalMapper.getMsgInfo", userSessBean.getCompanyId());
		return sysGlobalBean;
	}
	
	/**
	 * getSharedTableList
	 * @param userSessionBean userSessionBean 
	 * @param dataName dataName
	 * @return List<TableConfigBean>
	 */
	private List<TableConfigBean> getSharedTableList(UserSessionBean userSessionBean, String dataName) {
		// Matches the given user id and the %name% pattern against shared tables, with no company
		// filter.
		TableConfigBean configBean = new TableConfigBean();
		configBean.setCreateId(userSessionBean.getUserID());
		configBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName + "%");
		List<TableConfigBean> dataList = getDAO().selectList("DataMapper.queryTableDataListForShare", configBean);
		return dataList;
	}
	
	/**
	 * 文件上传
	 * @param opType opType
	 * @param file file
	 * @param fileConfigBean fileConfigBean
	 * @return JSONObject
	 */
	public JSONObject uploadFile(String opType, MultipartFile file, FileConfigBean fileConfigBean) {
		// The JSON holds resFlag success, fail or checkFail. On success it also carries
		// fileConfigBean, and on failure a msg.
		JSONObject json = new JSONObject();
		// Files are staged in the directory from fileConfigBean.getFilePath(), which is created
		// when missing. If it still cannot be written, opening the output stream below throws and
		// the catch reports fail.
		String tmpFilePath = fileConfigBean.getFilePath();
		File tempFolder = new File(tmpFilePath);
		if (!tempFolder.exists()) {
			tempFolder.mkdirs();
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			String companyId = fileConfigBean.getCompanyId();
			//获取文件id，没有则生成
			String dataId = fileConfigBean.getDataId();
			// An upload without a data id gets a new one, written back into the bean so the
			// checked bean returned to the caller carries it. Edits and appends arrive with their
			// existing id.
			if (StringTools.isEmpty(dataId)) {
				dataId = UniqueCodeUtil.queryDataId(getDAO());
				fileConfigBean.setDataId(dataId);
			}
			//获取文件后缀名
			String fileSuffix = fileConfigBean.getFileSuffix();
			// The staged name is the data id, DataConstant.DATA_PERIOD and the client's suffix,
			// for example id D100 with suffix csv.
			String tempFileName = dataId + DataConstant.DATA_PERIOD + fileSuffix;
			// The suffix comes from the client, so the full name is checked to have no directory
			// part before it is joined to the folder. A rejected name throws IOException, which
			// the catch reports as fail.
			if (!isPlainFileName(tempFileName)) {
				throw new IOException("文件名不合法：" + tempFileName);
			}
			//根据路径创建临时文件
			File tempFile = new File(tempFolder + DataConstant.DATA_BACKSLASH + tempFileName);
			// The staged file's path is the folder's text, DataConstant.DATA_BACKSLASH and the
			// staged name.
			logger.info("临时文件具体目录：" + tempFile.getAbsolutePath());
			// A leftover file with the same name is deleted before writing starts.
			if (tempFile.exists()) {
				tempFile.delete();
			}
			os = new FileOutputStream(tempFile);
			is = file.getInputStream();
			// Copies the upload in 1 KB chunks. count is the number of bytes the last read
			// returned, so a short final read writes only those bytes; 2500 bytes are written as
			// 1024, 1024 and 452.
			byte [] data = new byte[1024];
			int count = 0;
			
			//本地创建临时文件
			while ((count = is.read(data)) != -1) {
				os.write(data, 0, count);
			}
			
			// The output is flushed before checkFile reads the staged file back from disk, so the
			// checker sees every byte.
			os.flush();
			is.close();
			// 校验文件
			FileConfigBean fileBean = checkFile(tempFile, fileConfigBean);
			//修改或追加时，再与原文件进行校验
			if(null != fileBean && fileBean.isCheckFlag() && (DataConstant.DATA_EDIT.equals(opType) || DataConstant.DATA_APPEND.equals(opType))){
				// Edits and appends must also fit the saved layout. checkEditFile compares column
				// count, types, lengths and scales with the stored attributes of this data id.
				fileBean = checkEditFile(fileBean, dataId, companyId);
			}
			if (null != fileBean && fileBean.isCheckFlag()) {
				// 按文件处理模式上传文件
				JSONObject fileReturn = new JSONObject();
				// DynamicParam.FILE_HANDLE_MODE chooses the store: 1 for FTP, 0 for HDFS and 2 for
				// FastDFS, as the log messages name them. FTP and HDFS uploads are keyed by
				// company id, FastDFS by data id.
				if (1 == DynamicParam.FILE_HANDLE_MODE) {
					logger.info("开始进入文件上传,文件上传模式为Ftp!");
					//上传文件到ftp服务器
					fileReturn = UploadUtil.uploadFileToFtp(tempFile.getAbsolutePath(), companyId);
				} else if (0 == DynamicParam.FILE_HANDLE_MODE) {
					logger.info("开始进入文件上传,文件上传模式为Hdfs!");
					// 上传文件到HDFS服务器
					fileReturn = UploadUtil.uploadFileToHdfs(tempFile.getAbsolutePath(), companyId);
				} else if (2 == DynamicParam.FILE_HANDLE_MODE) {
                    logger.info("开始进入文件上传,文件上传模式为FastDFS!");
                    // 上传文件到FastDFS服务器
                    fileReturn = UploadUtil.uploadFileToFastDFS(tempFile.getAbsolutePath(), dataId);
				}
				// retVal true gives resFlag success and returns the checked bean. Any other result
				// from the store gives fail with an upload message.
				if (fileReturn.getBoolean("retVal")) {
					logger.info("文件上传成功!");
					json.put("resFlag", "success");
					json.put("fileConfigBean", fileBean);
				} else {
					json.put("resFlag", "fail");
					json.put("msg", "文件上传服务器失败！");
				}
				
			} else {
				// A failed check returns checkFail rather than fail. The message is the checker's
				// errInfo, or a generic text when checkFile returned null.
				json.put("resFlag", "checkFail");
				json.put("msg", fileBean == null ? "文件校验失败！" : fileBean.getErrInfo());
			}
			// The staged copy is deleted once the upload or the check has finished.
			logger.info("开始删除临时文件:");
			File delFile = new File(tempFile.getAbsolutePath());
			delFile.delete();
			logger.info("删除本地临时文件结束！");
		} catch(Exception e) {
			
			// Any exception in the steps above, a rejected file name included, is logged and
			// reported as fail with a generic message.
			json.put("resFlag", "fail");
			json.put("msg", "文件上传出错！");
			logger.error("文件上传出错：", e);
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					logger.error("文件输入流关闭异常：", e);
				}
			}
			if (null != os) {
				try {
					os.close();
				} catch (IOException e) {
					logger.error("文件输出流关闭异常：", e);
				}
			}
		}
		return json;
	}
	
	/**
	 * 判断是否为不含目录的文件名
	 * @param name name
	 * @return boolean
	 */
	private static boolean isPlainFileName(String name) {
		// Also requires the name to equal new File(name).getName(). For example, 'D1.csv' passes,
		// while 'a/b.csv', 'a\b.csv', '.' and '..' are rejected.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
				&& name.equals(new File(name).getName())
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * 校验文件
	 * @param userFile userFile
	 * @param fileConfigBean fileConfigBean
	 * @return FileConfigBean
	 */
	public FileConfigBean checkFile(File userFile, FileConfigBean fileConfigBean) {
		// The suffix test ignores case, so TXT and txt both use the text checker. Any other
		// suffix, an empty one included, goes to the Excel checker.
		String fileSuffix = fileConfigBean.getFileSuffix();
		if ("txt".equalsIgnoreCase(fileSuffix)) {
			//校验文本文件txt
			fileConfigBean = FileUplodadUtil.checkTxtFile(userFile, fileConfigBean);
		} else if ("csv".equalsIgnoreCase(fileSuffix)) {
			//校验文本文件csv
			fileConfigBean = FileUplodadUtil.checkCsvFile(userFile, fileConfigBean);
		} else {
			//其余后缀按excel文件校验
			fileConfigBean = FileUplodadUtil.checkXlsFile(userFile, fileConfigBean);
		}
		return fileConfigBean;

	}
	
	/**
	 * 复制文件数据到存储数据库临时表
	 * @param companyId companyId
	 * @param userId userId
	 * @param fileConfigBean fileConfigBean
	 * @return FileConfigBean
	 */
	public FileConfigBean copyFromFile(String companyId, String userId, FileConfigBean fileConfigBean) {
		// getCompanyDBInfoBean creates the company storage database when none exists, so a
		// company's first import also provisions its storage.
		DBInfoBean dbInfoBean = getCompanyDBInfoBean(companyId, userId);
		if (null != dbInfoBean) {
			fileConfigBean = createTmpTableByFile(fileConfigBean, dbInfoBean);
		} else {
			// With no storage database, the bean comes back with checkFlag false and a message,
			// and no table is touched.
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo("该企业没有存储数据库或存储数据库创建失败！");
		}
		return fileConfigBean;
	}
	
	/**
	 * 导入文件数据到临时表中
	 * @param fileConfigBean fileConfigBean
	 * @param dbInfoBean dbInfoBean
	 * @return fileConfigBean
	 */
	private FileConfigBean createTmpTableByFile(FileConfigBean fileConfigBean, DBInfoBean dbInfoBean) {
		//存储数据库连接
		Connection conn = null;
		Statement stmt = null;
		try {
			String dataId = fileConfigBean.getDataId();
			// The staging table is the storage schema, DataConstant.DATA_PERIOD and <dataId>_TMP,
			// so schema s1 and id D100 give s1.D100_TMP joined by that separator. processFunc and
			// queryChangeDimData rebuild the same name.
			String tableName = dataId + "_TMP";
			String schemaName = dbInfoBean.getDbSchema();
			tableName = schemaName + DataConstant.DATA_PERIOD + tableName;
			// A connection failure here falls into the catch and comes back as checkFlag false
			// with a generic message.
			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			stmt = conn.createStatement();
			//获取字段个数
			int columnNum = fileConfigBean.getTypeArr().length;
			// The column count is taken from the checker's type array, which holds one entry per
			// file column.
			fileConfigBean.setColumnNum(columnNum);
			//获取字段名在sql中的字符串
			String columnNames = ColumnUtil.getSqlColumnName(columnNum);
			// getSqlColumnName returns the generated column names as one DATA_COMMA-joined string.
			// Splitting it gives fieldArr, with one name per column in file order.
			fileConfigBean.setColumnNames(columnNames);
			//获取字段数组
			String[] columnNameArr = columnNames.split(DataConstant.DATA_COMMA); 
			fileConfigBean.setFieldArr(columnNameArr);
			fileConfigBean.setDataId(dataId);
			fileConfigBean.setTableName(tableName);
			// Records which storage database holds the staged rows. The order of the next two
			// steps matters: getCreateSqlByFile needs columnNum and fieldArr set above, and
			// createTmpTableFormFile needs the createSql it produces.
			fileConfigBean.setStorageDBId(dbInfoBean.getDbId());
			//生成创建表的Sql
			fileConfigBean = getCreateSqlByFile(fileConfigBean);
			//创建临时表并插入数据
			fileConfigBean = createTmpTableFormFile(stmt, fileConfigBean);
		} catch(Exception e) {
			logger.error("error:", e);
			logger.error("文件导入数据临时表创建失败:" + e.toString());
			logger.error("error:", e);
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo("文件导入失败！");
			
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (Exception sex) {
					logger.error("数据库Statement关闭异常:" + sex.toString());
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (Exception sex) {
					logger.error("数据库Connection关闭异常:" + sex.toString());
				}
			}
		}
		return fileConfigBean; 
		
		
	}
	
	
	/**
	 * 获取文件数据库类型创建sql语句
	 * @param fileConfigBean fileConfigBean
	 * @return fileConfigBean
	 */
	private FileConfigBean getCreateSqlByFile(FileConfigBean fileConfigBean) {
		// Builds the CREATE TABLE column list from parallel arrays indexed by column. fieldArr,
		// typeArr, lengthArr and scaleArr must each hold at least columnNum entries.
		int columnNum = fileConfigBean.getColumnNum();
		String[] columnNameArr = fileConfigBean.getFieldArr();
		String[] typeArr = fileConfigBean.getTypeArr();
		int[] lengthArr = fileConfigBean.getLengthArr();
		int[] scaleArr = fileConfigBean.getScaleArr();
		String[] columnTypeArr = new String[columnNum];
		StringBuffer createSqlBuf = new StringBuffer();
		String columnType = null;
		for (int i = 0; i < columnNum; i++) {
			createSqlBuf.append(columnNameArr[i]);
			createSqlBuf.append(" ");
			// Type code 1 becomes decimal(length,scale), and every other code becomes
			// varchar(length). Length 10 and scale 2 give decimal(10,2), and length 20 on a text
			// column gives varchar(20).
			if("1".equals(typeArr[i])){
				columnType = "decimal(" + lengthArr[i] + DataConstant.DATA_COMMA + scaleArr[i] + ")";
			} else {
				columnType = "varchar(" + lengthArr[i] + ")";
			}
			createSqlBuf.append(columnType);
			// The same type strings are kept in columnTypeArr so that getColumnInfo can show each
			// column's type.
			columnTypeArr[i] = columnType;
			// No separator follows the last column, so createTmpTableFormFile can append ',row_num
			// integer'.
			if (i != columnNum -1) {
				createSqlBuf.append(DataConstant.DATA_COMMA);
			}
		}
		fileConfigBean.setCreateSql(createSqlBuf.toString());
		fileConfigBean.setColumnTypeArr(columnTypeArr);
		return fileConfigBean;
	}
	
	
	/**
	 * 在存储数据库创建临时表并插入数据
	 * @param stmt stmt
	 * @param fileConfigBean fileConfigBean
	 * @return fileConfigBean
	 */
	private FileConfigBean createTmpTableFormFile(Statement stmt, FileConfigBean fileConfigBean) {
		try {
			String createSql = fileConfigBean.getCreateSql();
			String valuesStr = fileConfigBean.getValuesStr();
			String tableName = fileConfigBean.getTableName();
			String dataId = fileConfigBean.getDataId();
			//删除已有的表
			String dropSql = "drop table if exists " + tableName;
			// Dropping first lets the same data id be staged again. A new upload replaces the
			// previous staging table instead of failing on an existing name.
			stmt.execute(dropSql);
			// 创建表
			String columnNames = fileConfigBean.getColumnNames();
			// row_num is the last column, so each tuple in valuesStr must end with its row number.
			// Every preview query orders by it.
			createSql = createSql + ",row_num integer";
			String sql = "create table " + tableName + "(" + createSql + ")";
			logger.info("开始为" + dataId + "创建临时表!");
			stmt.execute(sql);
			logger.info(dataId + "临时表创建成功！");
			// 导入数据
			columnNames = columnNames + ",row_num";
			// All rows go into one INSERT ... VALUES statement built from the checker's valuesStr,
			// so the statement grows with the file.
			String insertSql = "insert into " + tableName + "(" + columnNames + ") values " + valuesStr;
			logger.info("开始为" + dataId + "临时表插入数据！");
			stmt.execute(insertSql);
			logger.info(dataId + "临时表数据插入成功！");
			// checkFlag becomes true only after both the create and the insert succeed. A failure
			// in either sets it false with a generic message.
			fileConfigBean.setCheckFlag(true);
		} catch (Exception e) {
			logger.error("error:", e);
			logger.error("文件导入数据临时表创建失败:" + e.toString());
			
			fileConfigBean.setCheckFlag(false);
			fileConfigBean.setErrInfo("文件导入失败！");
		}
		return fileConfigBean;
	}
	

	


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

		// File imports pass a null tableConfigBean and read the arrays from fileConfigBean. Table
		// imports read them from tableConfigBean. The arrays and columnNameList must hold at least
		// columnNum entries.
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
		// Order ids start at 1, and index i - 1 reads the arrays, so the first column gets order 1
		// and columnNameList.get(0) as its label.
		for (int i = 1; i <= columnNum; i++) {
			attrConfigBean = new AttrConfigBean();
			// 顺序号
			attrConfigBean.setOrderId(i);
			// 列号
			attrConfigBean.setColumnLabel(columnNameList.get(i - 1));
			// 属性名
			if (attrTitleArr != null && attrTitleArr.length > 0) {
				// Titles are optional. A null or empty title array gives every attribute an empty
				// name; otherwise titles are taken by position.
				attrConfigBean.setAttrName(attrTitleArr[i - 1]);
			} else {
				attrConfigBean.setAttrName("");
			}
			// 组Id
			attrConfigBean.setGroupId("");
			// 数据类型
			attrConfigBean.setAttrType(attrTypeArr[i - 1]);
			// Each value is also copied into its origin field. processFunc later compares attrType
			// with originAttrType to decide whether a column needs a cast.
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
			// Common codes get fixed labels. Any other value is treated as a dimension id and
			// costs one DAO lookup for its name.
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
	 * Builds the attributes the same way as getColumnInfo, reading the arrays from a
	 * direct-connection bean. The arrays and columnNameList must hold at least columnNum entries.
	 */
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
		// Returns resFlag and, on success, resArr: one JSON object per staging row, keyed by the
		// upper-cased column label.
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
			// The storage database is looked up without being created. When none exists, no query
			// runs and resArr stays empty, but the filter step still runs and success is reported.
			dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
			if (dbInfoBean != null) {
				for (int i = 0; i < attrList.size(); i++) {
					attrConfigBean = attrList.get(i);
					fieldName = attrConfigBean.getFieldName();
					attrClass = attrConfigBean.getAttrClass();
					// Attributes with an empty field name add nothing to the SELECT list and
					// produce no key in the rows.
					if (StringTools.isNotEmpty(fieldName)) {
						// 判断是否需要去除指标标记
						if (Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)) {
							// A custom attribute's field name is an expression wrapped in markers.
							// The markers are removed as regular expressions so the bare
							// expression is selected.
							fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
							fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
						}

						if (fieldNames.length() > 0) {
							fieldNames.append(DataConstant.DATA_COMMA);
						}
						// Each entry reads '<field> as <label>', for example 'C1 as A', so result
						// columns are named after the labels.
						fieldNames.append(fieldName);
						fieldNames.append(" as ");
						fieldNames.append(attrConfigBean.getColumnLabel());
					}
				}
				conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
				stmt = conn.createStatement();
				// tableName is used exactly as the caller passes it. Rows come back in row_num
				// order, which the preview rows keep.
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
						// Keys are upper-cased labels. Non-empty values have their angle brackets
						// escaped before they are stored.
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
				// Edits and appends apply the common filters and the dimension labels. Other
				// operations only reformat columns whose code is 2, 4, 6, 7, A, B or C.
				resArr = changeColumnDataByFilter(attrList, resArr, companyId, dataId);
			} else {
				// 更改日期项
				resArr = changeColumnDataByTime(attrList, resArr);
			}

			json.put("resFlag", "success");
			json.put("resArr", resArr);
		} catch (Exception e) {
			// Any exception gives resFlag fail with no resArr.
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
		// Escapes angle brackets only, so '<b>' becomes '&lt;b&gt;'.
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

		// Walks the attributes in order and rewrites the matching columns of the rows in place.
		for (int i = 0; i < columnNum; i++) {
			attrConfigBean = attrList.get(i);
			filterType = attrConfigBean.getFilterType();
			columnLabel = attrConfigBean.getColumnLabel();

			// 过滤方式为时间
			if ("2".equals(filterType) || "4".equals(filterType) || "6".equals(filterType)
					|| "7".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType)) {
				// Besides the date codes 4, 6 and 7, the numeric code 2 and the area codes A, B
				// and C are reformatted here. Code 9 and dimension columns are left as read.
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

		// A non-empty dimName becomes a %name% LIKE pattern; an empty one leaves the name unset.
		// proIdList goes to the mapper as given.
		DimBean dim = new DimBean();
		dim.setProIdList(proIdList);
		if (StringTools.isNotEmpty(dimName)) {
			dim.setDimName("%" + dimName + "%");
		}
		List<DimBean> dataList = getDAO().selectList("DataMapper.queryDim", dim);
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;

		// Each dimension becomes an object {name, value}, with the dimension id as value. No match
		// gives an empty array.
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

		// Uses the same filter as getDimData over queryTableDim, and returns the beans instead of
		// JSON.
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
		// A non-empty caliberName becomes a %name% pattern. Project ids go to the mapper as given.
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
		// Returns resFlag success with the rewritten funcTxt and a columnLength. It returns fail
		// when a text column is referenced, and filterFail with msg when a dimension column is
		// referenced.
		JSONObject json = new JSONObject();
		// 列号
		String columnLabel = null;
		// attrData holds every attribute of the resource as JSON, in column order. Each pass of
		// the loop converts one of them to AttrConfigBean.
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

		// columnLength starts at the expression length and grows by length plus scale for each
		// substituted column, and 25 is added on return. A 5-character expression using one
		// decimal(10,2) column gives 5 + 12 + 25 = 42.
		int columnLength = funcTxt.length();

		// 引用了文本列或维度列时为false
		boolean flag = true;
		// 此标识在上一个标识为FALSE时使用
		boolean filterFlag = false;

		int length = 0;
		int hasIndex = -1;
		// reg matches a '$' followed by exactly two capital letters and nothing else, which is a
		// three-character reference to a two-letter label.
		String reg = "\\$[A-Z][A-Z]$";

		for (int i = 0; i < columnNum; i++) {

			attrConfigBean = JSONObject.toJavaObject(attrData.getJSONObject(i), AttrConfigBean.class);
			// length is read again on each pass, because earlier replacements change the text.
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
				// Custom attributes are wrapped in parentheses so their expression keeps its
				// precedence inside the new one; a+b used in '*2' becomes (a+b)*2. An empty custom
				// field becomes an empty string.
				if (StringTools.isEmpty(fieldName)) {
					fieldName = "";
				} else {
					fieldName = "(" + fieldName + ")";
				}
			}

			// colName is DataConstant.DATA_COLUMN_REFERENCE followed by the label. Only its first
			// occurrence chooses the branch below, but replace() then rewrites every occurrence in
			// the text.
			colName = DataConstant.DATA_COLUMN_REFERENCE + columnLabel;

			hasIndex = funcTxt.indexOf(colName);
			if (hasIndex > -1) {
				// When three characters fit, they tell a two-letter reference from a one-letter
				// one. If they match reg, the reference is two letters and is replaced only when
				// those letters are this label; otherwise this one-letter reference is replaced.
				if (hasIndex + 3 <= length) {
					longColName = funcTxt.substring(hasIndex, hasIndex + 3);
					if (longColName.matches(reg)) {
						if (columnLabel.equals(funcTxt.substring(hasIndex + 1, hasIndex + 3))) {
							// Referencing a text column stops the scan, and resFlag becomes fail
							// with no message.
							if (DataConstant.DATA_COLUMN_TYPE_TEXT.equalsIgnoreCase(columnType)) {
								flag = false;
								break;
							}
							// A column switched to a dimension stops the scan with filterFail and
							// a message naming the column. filterType must not be null here.
							if (filterType.startsWith("DIM")) {
								flag = false;
								filterFlag = true;
								json.put("msg", "您输入的函数中引用列" + columnLabel + "已切换成维度,维度不可以参加运算,请重新输入函数！");
								break;
							}

							// The reference is replaced by the field name between the left and
							// right identifier markers. processFunc strips the markers again
							// before it runs the SQL.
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

		// flag stays true only when no text or dimension column was referenced. filterFlag tells
		// the dimension case apart, so that case can carry its message.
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



/**
 * 数据结果管理接口
 */

	/**
	 * 添加自定义列
	 */
	public JSONObject processFunc(String companyId, String dataId, int columnIndex, String funcTxt, JSONArray attrData,
			JSONArray columnData) {
		// Returns the derived column's attribute description, the expression under fileName and
		// columnData filled with the new values. If handleFunc fails, its JSON is returned as it
		// is.
		JSONObject json = new JSONObject();

		// handleFunc checks and rewrites the expression first. The database is touched only when
		// that succeeds.
		JSONObject funcObject = handleFunc(funcTxt, attrData);
		if (DataConstant.DATA_SUCCESS.equals(funcObject.getString("resFlag"))) {
			funcTxt = funcObject.getString("funcTxt");
			// This length already includes the 25 that handleFunc added.
			int columnLength = funcObject.getIntValue("columnLength");
			// funcName keeps the expression with its markers, and is returned under fileName.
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
					// One pass over attrData builds the typed inner SELECT over the common columns
					// and also picks the expression for the target column.
					for (int i = 0; i < attrData.size(); i++) {
						attrConfigBean = JSONObject.toJavaObject(attrData.getJSONObject(i), AttrConfigBean.class);
						fieldName = attrConfigBean.getFieldName();
						columnLabel = attrConfigBean.getColumnLabel();
						attrClass = attrConfigBean.getAttrClass();
						attrType = attrConfigBean.getAttrType();
						originAttrType = attrConfigBean.getOriginAttrType();
						// Only common attributes go into the inner SELECT list; custom ones are
						// left out.
						if (Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass)) {
							// A column switched between numeric (1) and date or text (2 or 3) is
							// cast with the '::' syntax so the expression sees its new type. A
							// text column C3 retyped as numeric becomes C3::NUMERIC as C3.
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
							// Every entry ends with a comma, so ' row_num' can follow the list
							// directly in changeSql.
							names.append(DataConstant.DATA_COMMA);
						}
						// columnIndex is 1-based. Only the target column's expression goes into
						// fieldNames, so the query returns a single column aliased to its label.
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
					// This is the staging table name that createTmpTableByFile created: schema,
					// DataConstant.DATA_PERIOD and <dataId>_TMP.
					String tableName = dbInfoBean.getDbSchema() + DataConstant.DATA_PERIOD + dataId
							+ "_TMP";
					// When any cast is needed, the expression runs over a derived table t that
					// applies the casts; otherwise it runs on the staging table directly. Both
					// forms order by row_num.
					if (flag) {
						String changeSql = " (select " + names + " row_num from " + tableName + ") as t";
						sql = "select " + fieldNames + " from " + changeSql + " order by row_num asc";
					} else {
						sql = "select " + fieldNames + " from " + tableName + " order by row_num asc";
					}
					rs = stmt.executeQuery(sql);
					rsmd = rs.getMetaData();
					// The JDBC type of the single result column decides how the new attribute is
					// described.
					int typeNum = rsmd.getColumnType(1);
					// In java.sql.Types the range NUMERIC (2) to DOUBLE (8) covers NUMERIC,
					// DECIMAL, INTEGER, SMALLINT, FLOAT, REAL and DOUBLE. Such a result is
					// described as a numeric decimal(40,3) attribute with filter 2.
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
						// Text results use varchar(columnLength) below 4000, so 42 gives
						// varchar(42). From 4000 on they use the text type with length 0.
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
					// Result rows and columnData objects are matched by position, both in row_num
					// order. columnData must hold at least as many objects as the query returns
					// rows.
					while (rs.next()) {
						rowNum++;
						dataObject = columnData.getJSONObject(rowNum - 1);
						// The value is stored under the upper-cased label of the target column,
						// next to the row's other cells.
						name = rsmd.getColumnLabel(1).toUpperCase();
						value = rs.getString(rsmd.getColumnLabel(1));
						if(typeNum == Types.SMALLINT || typeNum == Types.FLOAT || (typeNum >= Types.NUMERIC && typeNum <= Types.DOUBLE)) {
							// Numeric values lose trailing zeros after the point, so 12.500
							// becomes 12.5.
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
		// Returns resFlag, the new attribute description and columnDatas, with the column's cells
		// rewritten for the selected filter code.
		JSONObject json = new JSONObject();
		JSONObject dataObject = null;
		String value = null;
		boolean flag = true;
		// changeData describes the edited column: the requested length and scale, the selected
		// code, the label, the data id and the field name.
		int length = changeData.getIntValue("colLength");
		int scale = changeData.getIntValue("colScale");
		String dataType = changeData.getString("selectValue");
		String columnName = changeData.getString("columnLabel");
		String dataId = changeData.getString("dataId");
		String fieldName = changeData.getString("fieldName");
		String[] keyArr = null;

		// Values are read again from the staging table rather than from the displayed rows, so
		// repeated switches convert from the staged values.
		keyArr = queryChangeDimData(fieldName, dataId, companyId);
		if (keyArr == null) {
			json.put("resFlag", "fail");
			return json;
		}
		// keyArr and columnData are matched by index, so keyArr must be at least as long as
		// columnData.
		for (int i = 0; i < columnData.size(); i++) {
			dataObject = columnData.getJSONObject(i);
			value = keyArr[i];
			// Empty source values are skipped, and those cells keep their current content.
			if (StringTools.isNotEmpty(value)) {
				if ("2".equals(dataType)) {
					// The pattern accepts an optional minus, digits and at most one point, so
					// -12.5 and .5 pass and 1,000 fails. The first failure stops the loop with
					// resFlag fail.
					boolean res = Pattern.matches("^-?\\d*(\\.)?\\d*$", value);
					if (!res) {
						flag = false;
						break;
					} else {
						dataObject.put(columnName, value);
					}
				} else if ("4".equals(dataType)) {
					// Date codes keep a prefix of the normalised value: 7 characters for 4, 10 for
					// 6 and 19 for 7. A value that judgeTimeField does not accept stops the loop
					// with fail.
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
					// Code 9 keeps the raw value. A, B and C format it through
					// FormatUtil.changeAddress with that code.
					dataObject.put(columnName, value);
				} else if ("A".equals(dataType) || "B".equals(dataType) || "C".equals(dataType)) {
					value = FormatUtil.changeAddress(dataType, value);
					dataObject.put(columnName, value);
				}
			}
		}
		if (flag) {
			json.put("resFlag", "success");
			// Code 2 describes the column as decimal(length,scale) with attrType 1.
			if ("2".equals(dataType)) {
				json.put("attrType", "1");
				json.put("colLength", length);
				json.put("colScale", scale);
				json.put("columnType", "decimal(" + length + "," + scale + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			} else if ("4".equals(dataType) || "6".equals(dataType) || "7".equals(dataType)) {
				json.put("attrType", "2");
				// Date codes are stored as text of at least 25 characters, so a smaller requested
				// length is raised to 25; attrType is 2.
				if (length < 25) {
					length = 25;
				}
				json.put("colLength", length);
				json.put("colScale", scale);
				json.put("columnType", "varchar(" + length + ")");
				json.put("columnFilterTypeName", getFilterTypeName(dataType, companyId));
			} else {
				// Other codes become text sized length plus scale, so length 10 and scale 2 give
				// varchar(12).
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
		// Converts like fileChangeType, except that values failing the numeric, month or date
		// checks are skipped and keep their cells. Only code 7 still stops on the first bad value.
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
		// Source values come from the staging table, as in fileChangeType; null means that query
		// failed.
		String[] keyArr = queryChangeDimData(fieldName, dataId, companyId);
		if (keyArr == null) {
			json.put("resFlag", "fail");
			return json;
		}

		for (int i = 0; i < columnData.size(); i++) {
			dataObject = columnData.getJSONObject(i);
			value = keyArr[i];
			if (StringTools.isNotEmpty(value)) {
				// A value that does not fit the numeric pattern is skipped, so that cell keeps its
				// current content.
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
					// Code 7 stops on the first value judgeTimeField rejects and reports fail.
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
				// The decimal description here has a space after the comma, as in decimal(10, 2).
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

		// selectValue is the dimension id, and changeDim relabels the column from the staging
		// values. If the staging query fails, keyArr is null, columnData comes back unchanged and
		// success is still reported.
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

		// The storage database is looked up without being created.
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			stmt = conn.createStatement();
			// Markers are removed so a custom column's expression can be selected under the alias
			// t.
			fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_LEFT, "");
			fieldName = fieldName.replaceAll(DataConstant.DATA_FILENAME_REPLACEALL_RIGHT, "");
			// Reads one column of the staging table in row_num order, which is the order of the
			// preview rows.
			String querySql = "select " + fieldName + " as t from " + dbInfoBean.getDbSchema() + DataConstant.DATA_PERIOD
					+ dataId + "_TMP" + " order by row_num asc";
			rs = stmt.executeQuery(querySql);
			String value = null;
			while (rs.next()) {
				value = rs.getString(1);
				// Non-empty values pass through subZeroAndDot, so 3.0 becomes 3. Null and empty
				// values become empty strings, which keeps one entry per row.
				if (StringTools.isNotEmpty(value)) {
					value = subZeroAndDot(value);
				} else {
					value = "";
				}
				list.add(value);
			}
			// keyArr stays null on any failure. fileChangeType and tableChangeType then report
			// fail, and changeDim leaves the rows unchanged.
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

	/**
	 * Rewrites one column of the rows in place, replacing each key with its dimension label where
	 * the dimension table has one.
	 */
	private JSONArray changeDim(String columnName, JSONArray columnData, String companyId, String dimId,
			String[] keyArr) {
		JSONObject dataObject = null;
		String key = null;

		JSONArray dimNameArr = null;
		JSONObject dimObject = null;
		String dimKey = null;
		String dimValue = null;
		// A null or empty keyArr returns columnData unchanged.
		if (keyArr != null && keyArr.length > 0) {
			// All keys go into one IN query, and the returned pairs are then scanned for each row.
			dimNameArr = queryDimName(companyId, dimId, keyArr);
			if (dimNameArr.size() > 0) {
				// keyArr must hold at least columnData.size() entries, because rows and keys are
				// matched by index.
				for (int i = 0; i < columnData.size(); i++) {
					dataObject = columnData.getJSONObject(i);
					key = keyArr[i];
					// A miss writes the raw key, and the first matching pair overwrites it and
					// stops the scan. With the pair (01, X), key 01 shows X and key 02 shows 02.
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
				// When no label at all was found, the raw keys are written back into the column.
				for (int i = 0; i < columnData.size(); i++) {
					dataObject = columnData.getJSONObject(i);
					key = keyArr[i];
					dataObject.put(columnName, keyArr[i]);
				}
			}
		}
		return columnData;
	}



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
				// The dimension table is named per company as bi.dim_<companyId>. The company id
				// is joined into the SQL text, while the dimension id and the keys are bound as
				// parameters.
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
				// Each row becomes {key: code_value, value: label_value}, the shape changeDim
				// reads.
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
		// Turns the client's attribute JSON into beans, filling in group names and stripping
		// custom markers. Nothing is written to the database here.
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
		// A new file row starts with import state 1, storage space 0 and delete flag 0.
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
		// The config row is inserted before the attributes. If addAttrInfo throws, the transaction
		// undoes this insert as well.
		getDAO().insert("DataMapper.addFileConfig", fileConfigBean);
		JSONArray jsonArray = JSONArray.parseArray(attrData);
		// File attributes are stored with import type 1.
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
		// Walks the attributes in order. A used dimension column is reloaded from the staging
		// table and relabelled, so its keys come from the staged values rather than the client's
		// rows.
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
					// Each dimension column costs one staging query and one dimension query.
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
		// The user's source database is looked up by the bean's db id. With none found, the bean
		// fails without a message.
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
				// Connects to the user's source database. The company storage connection is opened
				// later, and both are closed in the finally block.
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
					// queryUserConfigTableInfo filled the metadata lists and valuesStr with sample
					// rows, or set checkFlag false and errInfo.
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
							// createTmpTableByTable maps source types to staging types and builds
							// createSql. createTmpTableFormTabel then drops, creates, comments and
							// fills the staging table.
							tableConfigBean = createTmpTableByTable(tableConfigBean);
							tableConfigBean = createTmpTableFormTabel(dbStmt, dbSchemaName, dbTableName, tableConfigBean);
						} else {
							// Without a storage database, the bean fails without a message.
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


/**
 * 资源管理配置调用接口
 *
 */


	/**
	 * 根据DB取数接口配置信息创建资源
	 */
	public ConnectConfigBean creatFromTableDirect(String companyId,
			String userId, ConnectConfigBean connectConfigBean, String opType,boolean interfaceTag) {
		DBConfigBean dbInfo = null;
		String dataTable = connectConfigBean.getDataTable();
		// A schema prefix is required, and illegal characters are refused before any database is
		// touched, as in creatFromTable.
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
			// dacpParams carries the user id, the source database name and the bare table name for
			// the DACP field lookup.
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
					// tables_storage '0' means no split. Any other value, null included, runs
					// storage_sql on the source database and puts the first cell of its first row
					// in place of '$'.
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
							
							// If storage_sql returns no rows, the method stops with a message and
							// checkFlag false.
							if(null==storageList||storageList.size()<1) {
								connectConfigBean.setErrInfo("您输入的分表字段关联SQL有误，无法查询出需要的数据！");
								connectConfigBean.setCheckFlag(false);
								return connectConfigBean;
							}else {
								String[] rowArray = (String[])storageList.get(0);
								if(null!=rowArray&&rowArray.length>0) {
									// t_$ with first cell 01 becomes t_01. The new name is checked
									// again because part of it came from the query.
									tableName = tableName.replace("$", rowArray[0]);
									if(isIllegalTableName(tableName)){
										connectConfigBean.setCheckFlag(false);
										connectConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称存在非法字符！");
										return connectConfigBean;
									}
								}
							}
							
							
						}
					 // interfaceTag true reads the field metadata from the DACP service; false
					 // reads it from the source database catalog.
					 if(interfaceTag) {//DACP接口
						 connectConfigBean = queryDacpConfigTableInfoByDirect(dacpParams,stmt, dbType,schemaName, tableName,connectConfigBean);
					 }else {//用户配置DB数据源
						 connectConfigBean = queryUserConfigTableInfoDirect(stmt, dbType,schemaName, tableName,connectConfigBean);
					 }
					 // For storage mode A, the configured storage field must be one of the table's
					 // columns, compared ignoring case. getStorageField must not be null here.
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

					 // A data id is generated only when none is set. No staging table is created
					 // on this path; only the type arrays are built.
					 String dataId = connectConfigBean.getDataId();
						if(StringTools.isEmpty(dataId)) {
							//生成数据资源id
							dataId = UniqueCodeUtil.queryDataId(getDAO());
						}
						connectConfigBean.setDataId(dataId);
						 // createTmpTableByTableDirect does not set checkFlag, so the flag from
						 // the metadata step is the one returned unless an exception changes it.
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


	/**
	 * Reads a direct connection's column metadata from the DACP field service into the bean's
	 * parallel lists, or sets checkFlag false with errInfo.
	 */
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
			// getDacpData returns an empty string when the call fails, which takes the empty-reply
			// branch.
			if(StringTools.isNotEmpty(columnStr)) {
				resultObj = JSONObject.parseObject(columnStr);//解析第一层数据status和content
				// status 0 means success, and content is a JSON array of fields. A bad status or
				// empty content sets an error but continues with an empty array, and the 'no
				// fields' error below then replaces errInfo.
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
					// colcnname gives the title and colname the field name. A missing value is
					// stored as an empty string so that the lists stay aligned.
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
						// decimal(10,2) gives type decimal, length 10 from between '(' and ',',
						// and scale 2 from between ',' and ')'. varchar(50) gives varchar, 50 and
						// scale 0.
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
						   // A bare 'string' becomes VARCHAR with length 1000. Other bare types
						   // keep their name, with length and scale '0'.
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
						// Other databases send datatype, length and precision_val separately.
						// Missing numbers become empty strings, which createTmpTableByTableDirect
						// replaces with defaults for numeric columns.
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
				
				// More than 500 columns is refused. Otherwise the lists and the count are stored
				// and checkFlag is set true.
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

	/**
	 * Reads source column metadata through the dialect's catalog query, then samples the table's
	 * rows with queryUserConfigData.
	 */
	private TableConfigBean queryUserConfigTableInfo(Statement stmt, String dbType,
			String schemaName, String tableName,TableConfigBean tableConfigBean) {
		try{
			int columnNum = 0;// 列数
			List<String> commentsList = new ArrayList<String>();
			List<String> dataTypeList = new ArrayList<String>();
			List<String> dataLengthList = new ArrayList<String>();
			List<String> columnScaleList = new ArrayList<String>();
			List<String> columnNameList = new ArrayList<String>();
			// The catalog query's result must have the columns comments, data_type, data_length,
			// column_scale and column_name, which are read by name below.
			String tableSql = this.getTablefieldSql(dbType, schemaName, tableName);
			ResultSet rs = stmt.executeQuery(tableSql);
			// An empty catalog result is reported as a missing table.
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

				// The 500-column limit is checked before any rows are read.
				if (columnNum > 500) {
					tableConfigBean.setCheckFlag(false);
					tableConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
				}else {
					// Rows are sampled first. The metadata lists are attached only when sampling
					// succeeds, so a failed sample leaves checkFlag false and no lists.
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







    /**
     * 获取数据表基础数据
     * @param dataId
     * @return
     */
    public ConnectConfigBean getConnectConfigTable(String dataId) {
        // Loads the direct-connection config row for the data id. getTableInfoDirect and
        // queryUserList use the same statement.
        ConnectConfigBean connectConfigBean=(ConnectConfigBean)getDAO().selectOne("DataMapper.getConnectConfig", dataId);
        return connectConfigBean;
    }

    public TableViewConfigBean getTableView(String dataId){
        // Loads the view config row for the data id.
        TableViewConfigBean tableView=(TableViewConfigBean)getDAO().selectOne("DataMapper.getTableView", dataId);
        return tableView;
    }

    /**
     * 获取数据表属性
     * @param dataId
     * @return List<AttrConfigBean>
     */
    public List<AttrConfigBean> getConnectAttr(String dataId){
        // Renumbers the attributes 1..n in list order and uses the number as the label, so the
        // third gets order 3 and label '3'. An empty attribute name falls back to the field name.
        List<AttrConfigBean> attrList=getDAO().selectList("DataMapper.getConnectAttr", dataId);
        int num=0;
        for(AttrConfigBean attr:attrList){
            num++;
            attr.setOrderId(num);
            attr.setColumnLabel(String.valueOf(num));
            if(!StringTools.isNotEmpty(attr.getAttrName())){
                attr.setAttrName(attr.getFieldName());
            }
        }
        return attrList;
    }

    /**
     * 查询用户配置的数据库表的基础信息
     * @param stmt
     * @param dbType
     * @param schemaName
     * @param tableName
     * @param connectConfigBean
     * @return
     */
    private ConnectConfigBean queryUserConfigTableInfoDirect(Statement stmt,String dbType,String schemaName,String tableName,
                                                       ConnectConfigBean connectConfigBean){
        try{
            int columnNum=0;
            List<String> commentsList=new ArrayList<String>();
            List<String>  dataTypeList=new ArrayList<String>();
            List<String>  dataLengthList=new ArrayList<String>();
            List<String>  columnScaleList=new ArrayList<String>();
            List<String>  columnNameList=new ArrayList<String>();
            // Uses the same dialect catalog query as queryUserConfigTableInfo. No rows are sampled
            // on this path.
            String tableSql=getTablefieldSql(dbType,schemaName,tableName);
            ResultSet rs=stmt.executeQuery(tableSql);
            List<AttrConfigBean> fieldList=new ArrayList<AttrConfigBean>();
            String column_name=null;
            String data_type_full=null;
            String data_type=null;
            String column_memo=null;
            String data_length=null;
            String column_scale=null;
            int index=-1;
            int tindex=-1;
            int columnExistFlag=0;
            if(rs.next()){
                do{
                    columnNum++;
                    // For spark, the catalog rows are read by position: column name, full type
                    // text, comment.
                    if("spark".equalsIgnoreCase(dbType)){
                        data_length="";
                        column_scale="";
                        column_name=rs.getString(1).trim();
                        // A name already seen, compared ignoring case, is skipped and not counted,
                        // so each name is listed once.
                        for(AttrConfigBean tfieldBean:fieldList){
                            if(column_name.equalsIgnoreCase(tfieldBean.getFieldName())){
                                columnExistFlag=1;
                                break;
                            }
                        }

                        if(1==columnExistFlag){
                            columnExistFlag=0;
                            columnNum--;
                            continue;
                        }else{
                            data_type_full=rs.getString(2).trim();
                            logger.info("data_type_full"+data_type_full);
                            // Type text is parsed as in queryDacpConfigTableInfoByDirect, but a
                            // missing length or scale stays an empty string instead of '0'.
                            index=data_type_full.indexOf("(");
                            if(-1<index){ //类型比较长，有长度
                                data_type=data_type_full.substring(0,index);
                                index=data_type_full.indexOf(",");
                                if(-1<index){ //decimal 类型
                                    tindex=data_type_full.indexOf("(");
                                    if(-1<tindex){
                                        data_length=data_type_full.substring(tindex+1,index);
                                    }
                                    tindex=data_type_full.indexOf(")");
                                    if(-1<tindex){
                                        column_scale=data_type_full.substring(index+1,tindex);
                                    }
                                }else{ //VARCHAR 或者CHAR 类型
                                    tindex=data_type_full.indexOf("(");
                                    index=data_type_full.indexOf(")");
                                    data_length=data_type_full.substring(tindex+1,index);
                                }
                            }else{ //类型比较短，没有长度
                                if("string".equalsIgnoreCase(data_type_full)){
                                    data_type="VARCHAR";
                                    data_length="1000";
                                }else{
                                    data_type=data_type_full;
                                }
                            }
                            column_memo=rs.getString(3);
                            // Without a comment, the column name is used as the title.
                            if(StringTools.isNotEmpty(column_memo)){
                                commentsList.add(column_memo);
                            }else{
                                commentsList.add(column_name);
                            }
                            columnNameList.add(column_name);
                            AttrConfigBean existBean=new AttrConfigBean();
                            existBean.setFieldName(column_name);
                            fieldList.add(existBean);
                            dataTypeList.add(data_type);
                            dataLengthList.add(data_length);
                            columnScaleList.add(column_scale);
                        }
                    }else{
                        //字段的注释
                        if(StringTools.isNotEmpty(rs.getString("comments"))){
                            commentsList.add(rs.getString("comments").trim());
                        }else{
                            // Other databases also fall back to the column name as title, where
                            // queryUserConfigTableInfo stores an empty title.
                            commentsList.add(rs.getString("column_name").trim());
                        }
                        //字段类型
                        dataTypeList.add(rs.getString("data_type").trim().toLowerCase());
                        //字段长度
                        if(StringTools.isNotEmpty(rs.getString("data_length"))){
                            dataLengthList.add(rs.getString("data_length").trim());
                        }else{
                            dataLengthList.add("");
                        }
                        //字段精度
                        if(StringTools.isNotEmpty(rs.getString("column_scale"))){
                            columnScaleList.add(rs.getString("column_scale").trim());
                        }else{
                            columnScaleList.add("");
                        }
                        //字段名
                        if(StringTools.isNotEmpty(rs.getString("column_name"))){
                            columnNameList.add(rs.getString("column_name").trim());
                        }else{
                            columnNameList.add("");
                        }
                    }
                } while(rs.next());
                // More than 500 columns is refused with checkFlag false.
                if(columnNum>500){
                    connectConfigBean.setCheckFlag(false);
                    connectConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
                }else{
                    connectConfigBean.setCheckFlag(true);
                    connectConfigBean.setColumnNum(columnNum);
                    connectConfigBean.setCommentsList(commentsList);
                    connectConfigBean.setDataTypeList(dataTypeList);
                    connectConfigBean.setDataLengthList(dataLengthList);
                    connectConfigBean.setColumnScaleList(columnScaleList);
                    connectConfigBean.setColumnNameList(columnNameList);
                }
            }else{
                connectConfigBean.setCheckFlag(false);
                connectConfigBean.setErrInfo("没有该数据库表信息,请确认!");
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error("error:", e);
            logger.error("数据库表查询失败！"+e.toString());
            connectConfigBean.setCheckFlag(false);
            connectConfigBean.setErrInfo("数据库表查询失败!");
        }
        return connectConfigBean;
    }

    /**
     * 根据用户配置的表信息查询所有的数据
     * @param stmt
     * @param dbType
     * @param schemaName
     * @param tableName
     * @param tableConfigBean
     * @return
     */
    private TableConfigBean queryUserConfigData(Statement stmt,String dbType,String schemaName,String tableName,
                                                   TableConfigBean tableConfigBean){
        // Copies up to ten source rows into valuesStr for the staging insert, and sets the column
        // count without biselfcolumn columns.
        int columnNum=0;
        int colCount=0;
        String columnName=null;
        String valuesStr=null;
        StringBuffer valuesBuf=new StringBuffer();
        try{
            // getQueryTableData wraps the SELECT in the dialect's paging for page 1 with 10 rows,
            // so only a sample is copied.
            String querySql="select * from "+schemaName+DataConstant.DATA_PERIOD+tableName;
            querySql=getQueryTableData(dbType,querySql);
            ResultSet rs=stmt.executeQuery(querySql);
            ResultSetMetaData rsmd=rs.getMetaData();
            colCount=rsmd.getColumnCount();

            // Columns named biselfcolumn, ignoring case, are counted here and left out of both the
            // copied values and the column count.
            for (int i = 1; i <= colCount; i++) {
                columnName=rsmd.getColumnName(i).toLowerCase();
                if("biselfcolumn".equals(columnName)){
                    columnNum++;
                }
            }
            int lineNum=0;
            String value=null;
            // Each row becomes a tuple of trimmed, quoted values, with nulls and empty strings as
            // null and the 1-based row number last for row_num. it's followed by an empty cell
            // gives ('it''s',null,1).
            while(rs.next()){
                lineNum++;
                valuesBuf.append("(");
                for (int i = 1; i <= colCount; i++) {
                    columnName=rsmd.getColumnName(i).toLowerCase();
                    if(!"biselfcolumn".equals(columnName)){
                        value=rs.getString(i);
                        if(StringTools.isEmpty(value)){
                            valuesBuf.append("null");
                        }else{
                            value=value.trim();
                            valuesBuf.append("'");
                            value=escapeSingleQuotes(value);
                            valuesBuf.append(value);
                            valuesBuf.append("'");
                        }
                        valuesBuf.append(DataConstant.DATA_COMMA);
                    }
                }
                //行号作为 row_num 列的值
                valuesBuf.append(lineNum);
                valuesBuf.append("),");
            }

            // The trailing comma after the last tuple is removed. With no rows, valuesStr is not
            // set and the later insert is skipped.
            if(StringTools.isNotEmpty(valuesBuf.toString())){
                valuesStr=valuesBuf.substring(0,valuesBuf.length()-1);
                tableConfigBean.setValuesStr(valuesStr);
            }

            // The column count excludes biselfcolumn columns, and createTmpTableByTable sizes its
            // arrays with it.
            tableConfigBean.setColumnNum(colCount-columnNum);
            tableConfigBean.setCheckFlag(true);
        }catch(Exception e){
            tableConfigBean.setCheckFlag(false);
            logger.error("导入数据库表时获取用户配置数据库表数据失败:"+e.toString());
        }
        return tableConfigBean;
    }

    /**
     * 对单引号处理
     * @param value
     * @return
     */
    private String escapeSingleQuotes(String value){
        // Doubles single quotes for use inside SQL literals, so it's becomes it''s.
        if(value.indexOf("'")>-1){
            value=value.replaceAll("'", "''");
        }
        return value;
    }

    /**
     * 根据数据库表构建临时表信息
     * @param connectConfigBean
     * @return
     */
    private ConnectConfigBean createTmpTableByTableDirect(ConnectConfigBean connectConfigBean){
        // Derives per-column arrays of type code, title, storage type, field name, filter, length
        // and scale. The metadata lists must hold at least columnNum entries.
        int columnNum=connectConfigBean.getColumnNum();
        List<String> commentsList=connectConfigBean.getCommentsList();
        List<String>  dataTypeList=connectConfigBean.getDataTypeList();
        List<String>  dataLengthList=connectConfigBean.getDataLengthList();
        List<String>  columnScaleList=connectConfigBean.getColumnScaleList();
        logger.info(dataLengthList.size()+"--"+dataTypeList.size());
        List<String>  columnNameList=connectConfigBean.getColumnNameList();

        String[] typeArr=new String[columnNum];
        String[] titleArr=new String[columnNum];
        String[] columnTypeArr=new String[columnNum];
        String[] fieldArr=new String[columnNum];
        String[] filterArr=new String[columnNum];
        int[] lengthArr=new int[columnNum];
        int[] scaleArr=new int[columnNum];

        String type=null;
        String str=null;
        int length=0;
        String dataType=null;
        String fieldName=null;
        String titleName=null;
        String dataLength=null;
        String columnScale=null;
        for(int i=0;i<columnNum;i++){
            fieldName=columnNameList.get(i);
            titleName=commentsList.get(i);
            titleArr[i]=titleName;
            fieldArr[i]=fieldName;
            dataType=dataTypeList.get(i);
            logger.info("dataType1="+dataType);
            columnTypeArr[i]=dataTypeList.get(i);
            // json, jsonb, text, xml, money and clob map to the text type with type code 3, filter
            // 9, and length and scale 0.
            if("json".equalsIgnoreCase(dataType)||"jsonb".equalsIgnoreCase(dataType)
                    ||"text".equalsIgnoreCase(dataType)||"xml".equalsIgnoreCase(dataType)||
                    "money".equalsIgnoreCase(dataType) ||"clob".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="text";
                columnTypeArr[i]=str;
                lengthArr[i]=0;
                scaleArr[i]=0;
            }else if("boolean".equalsIgnoreCase(dataType)){
                // boolean, interval and time get fixed varchar sizes of 10, 12 and 8, all as text
                // with filter 9.
                typeArr[i]="3";
                filterArr[i]="9";
                str="varchar(10)";
                columnTypeArr[i]=str;
                lengthArr[i]=10;
                scaleArr[i]=0;
            }else if("interval".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="varchar(12)";
                columnTypeArr[i]=str;
                lengthArr[i]=12;
                scaleArr[i]=0;
            }else if("time".equalsIgnoreCase(dataType)||"time without time zone".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="varchar(8)";
                columnTypeArr[i]=str;
                lengthArr[i]=8;
                scaleArr[i]=0;
            }else{
                logger.info("dataType2="+dataType);
                // Other types are classified by getTableAttrType as 1 numeric, 2 date or 3 other.
                type=getTableAttrType(dataType);
                logger.info("type="+type);

                dataLength=dataLengthList.get(i);
                logger.info("dataLength="+dataLength);
                columnScale=columnScaleList.get(i);
                logger.info("columnScale="+columnScale);
                // A numeric column with no length gets 25, one with no scale gets 3, and a length
                // under 25 is raised to 25. Length 10 and scale 2 give decimal(25,2).
                if("1".equals(type)){//数字类型
                    typeArr[i]="1";
                    filterArr[i]="2";
                    if(StringTools.isEmpty(dataLength)){
                        dataLength="25";
                    }
                    if(StringTools.isEmpty(columnScale)){
                        columnScale="3";
                    }
                    if(Integer.parseInt(dataLength)<25){
                        dataLength="25";
                    }
                    str="decimal("+dataLength+","+columnScale+")";
                    columnTypeArr[i]=str;
                    lengthArr[i]=Integer.parseInt(dataLength);
                    scaleArr[i]=Integer.parseInt(columnScale);
                }else if("2".equals(type)){//日期类型
                    // Date columns map to timestamp with filter 6 and a nominal length of 25.
                    typeArr[i]="2";
                    filterArr[i]="6";
                    str="timestamp";
                    columnTypeArr[i]=str;
                    lengthArr[i]=25;
                    scaleArr[i]=0;
                }else{ //字符类型
                    // Text columns become varchar(1000) on this path, whatever the source length.
                    typeArr[i]="3";
                    filterArr[i]="9";
                    length=1000;
                    str="varchar("+length+")";
                    columnTypeArr[i]=str;
                    lengthArr[i]=length;
                    scaleArr[i]=0;
                }
            }
        }

        connectConfigBean.setTypeArr(typeArr);
        connectConfigBean.setTitleArr(titleArr);
        connectConfigBean.setColumnTypeArr(columnTypeArr);
        connectConfigBean.setFieldArr(fieldArr);
        connectConfigBean.setFilterArr(filterArr);
        connectConfigBean.setLengthArr(lengthArr);
        connectConfigBean.setScaleArr(scaleArr);
        return connectConfigBean;
    }

    /**
     * 根据数据库表构建临时表信息
     * @param tableConfigBean
     * @return
     */
    private TableConfigBean createTmpTableByTable(TableConfigBean tableConfigBean){
        // Maps types the same way as createTmpTableByTableDirect, but also builds createSql and
        // sizes text columns from the source length.
        int columnNum=tableConfigBean.getColumnNum();
        List<String> commentsList=tableConfigBean.getCommentsList();
        List<String>  dataTypeList=tableConfigBean.getDataTypeList();
        List<String>  dataLengthList=tableConfigBean.getDataLengthList();
        List<String>  columnScaleList=tableConfigBean.getColumnScaleList();
        List<String>  columnNameList=tableConfigBean.getColumnNameList();
        String[] typeArr=new String[columnNum];
        String[] titleArr=new String[columnNum];
        String[] columnTypeArr=new String[columnNum];
        String[] fieldArr=new String[columnNum];
        String[] filterArr=new String[columnNum];
        int[] lengthArr=new int[columnNum];
        int[] scaleArr=new int[columnNum];

        StringBuffer createSqlBuf=new StringBuffer();
        String type=null;
        String str=null;
        int length=0;
        String dataType=null;
        String fieldName=null;
        String titleName=null;
        String dataLength=null;
        String columnScale=null;
        for(int i=0;i<columnNum;i++){
            fieldName=columnNameList.get(i);
            titleName=commentsList.get(i);
            titleArr[i]=titleName;
            fieldArr[i]=fieldName;
            // Staging columns keep the source column names, so createComments and the insert refer
            // to them directly.
            createSqlBuf.append(fieldName);
            createSqlBuf.append(" ");
            dataType=dataTypeList.get(i);

            if("json".equalsIgnoreCase(dataType)||"jsonb".equalsIgnoreCase(dataType)
                    ||"text".equalsIgnoreCase(dataType)||"xml".equalsIgnoreCase(dataType)||
                    "money".equalsIgnoreCase(dataType) ||"clob".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="text";
                columnTypeArr[i]=str;
                createSqlBuf.append(str);
                lengthArr[i]=0;
                scaleArr[i]=0;
            }else if("boolean".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="varchar(10)";
                columnTypeArr[i]=str;
                createSqlBuf.append(str);
                lengthArr[i]=10;
                scaleArr[i]=0;
            }else if("interval".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="varchar(12)";
                columnTypeArr[i]=str;
                createSqlBuf.append(str);
                lengthArr[i]=12;
                scaleArr[i]=0;
            }else if("time".equalsIgnoreCase(dataType)||"time without time zone".equalsIgnoreCase(dataType)){
                typeArr[i]="3";
                filterArr[i]="9";
                str="varchar(8)";
                columnTypeArr[i]=str;
                createSqlBuf.append(str);
                lengthArr[i]=8;
                scaleArr[i]=0;
            }else{

                type=getTableAttrType(dataType);

                dataLength=dataLengthList.get(i);

                columnScale=columnScaleList.get(i);

                if("1".equals(type)){//数字类型
                    typeArr[i]="1";
                    filterArr[i]="2";
                    if(StringTools.isEmpty(dataLength)){
                        dataLength="25";
                    }
                    if(StringTools.isEmpty(columnScale)){
                        columnScale="3";
                    }
                    if(Integer.parseInt(dataLength)<25){
                        dataLength="25";
                    }
                    str="decimal("+dataLength+","+columnScale+")";
                    columnTypeArr[i]=str;
                    createSqlBuf.append(str);
                    lengthArr[i]=Integer.parseInt(dataLength);
                    scaleArr[i]=Integer.parseInt(columnScale);
                }else if("2".equals(type)){//日期类型
                    typeArr[i]="2";
                    filterArr[i]="6";
                    str="timestamp";
                    columnTypeArr[i]=str;
                    createSqlBuf.append(str);
                    lengthArr[i]=25;
                    scaleArr[i]=0;
                }else{ //字符类型
                    typeArr[i]="3";
                    filterArr[i]="9";
                    // A text column with no length gets 1000, and 10 is added to the length, so
                    // varchar(40) becomes varchar(50). A non-numeric length throws
                    // NumberFormatException.
                    if(StringTools.isEmpty(dataLength)){
                        dataLength="1000";
                    }
                    length=Integer.parseInt(dataLength)+10;
                    str="varchar("+length+")";
                    columnTypeArr[i]=str;
                    createSqlBuf.append(str);
                    lengthArr[i]=length;
                    scaleArr[i]=0;
                }
            }
            // No separator follows the last column, so ',row_num integer' can be appended.
            if(i!=(columnNum-1)){
                createSqlBuf.append(DataConstant.DATA_COMMA);
            }
        }

        //将字段类型信息放入tableConfigBean
        tableConfigBean.setCreateSql(createSqlBuf.toString());
        tableConfigBean.setTypeArr(typeArr);
        tableConfigBean.setTitleArr(titleArr);
        tableConfigBean.setColumnTypeArr(columnTypeArr);
        tableConfigBean.setFieldArr(fieldArr);
        tableConfigBean.setFilterArr(filterArr);
        tableConfigBean.setLengthArr(lengthArr);
        tableConfigBean.setScaleArr(scaleArr);

        return tableConfigBean;
    }

    /**
     * 按照用户的配置导入数据到临时表
     * @param stmt
     * @param dbSchemaName
     * @param dbTableName
     * @param tableConfigBean
     * @return
     */
    private TableConfigBean createTmpTableFormTabel(Statement stmt,String dbSchemaName,String dbTableName,
                                                              TableConfigBean tableConfigBean){
        try{
            // Dropping first lets the same data id be imported again, replacing the previous
            // staging table.
            String dropSql="drop table if exists "
                    +dbSchemaName+"."+dbTableName;
            logger.info("dropSql="+dropSql);
            stmt.execute(dropSql);

            String createSql=tableConfigBean.getCreateSql();
            String dataId=tableConfigBean.getDataId();
            String valuesStr=tableConfigBean.getValuesStr();

            // row_num is the last column, and each tuple from queryUserConfigData ends with its
            // row number.
            createSql=createSql+",row_num integer";
            String sql="create table "+dbSchemaName+"."+dbTableName+"("+createSql+")";
            logger.info("开始为"+dataId+"创建临时表！sql="+sql);
            stmt.execute(sql);
            logger.info(dataId+"临时表创建成功！");

            //创建临时表注释
            logger.info("开始为"+dataId+"临时表创建注释！");
            // Comments are written before any data. If they fail, the table stays empty and
            // checkFlag becomes false.
            boolean commentsFlag=createComments(stmt,dbSchemaName,dbTableName,tableConfigBean);
            if(commentsFlag){
                logger.info(dataId+"临时表注释创建成功！");

                if(StringTools.isNotEmpty(valuesStr)){
                    //取出字段名
                    String[] columnNameArr=listToStringArr(tableConfigBean.getColumnNameList());
                    // Insert columns come from columnNameList in order, with row_num appended last
                    // to match the tuples.
                    StringBuffer columnNamesBuffer=new StringBuffer();
                    for(int i=0;i<columnNameArr.length;i++) {
                        columnNamesBuffer.append(columnNameArr[i]);
                        if(i!=(columnNameArr.length-1)){
                            columnNamesBuffer.append(DataConstant.DATA_COMMA);
                        }
                    }
                    String columnNames=columnNamesBuffer.toString();
                    columnNames=columnNames+",row_num";
                    String insertSql = "insert into " + dbSchemaName + DataConstant.DATA_PERIOD
                            + dbTableName + "(" + columnNames
                            + ") values " + valuesStr;
                    logger.info("开始为"+dataId+"临时表插入数据！insertSql="+insertSql);
                    stmt.execute(insertSql);
                    logger.info(dataId+"临时表数据！");
                }
                tableConfigBean.setCheckFlag(true);
            }else{
                logger.info(dataId+"临时表注释创建失败！");
                tableConfigBean.setCheckFlag(false);
            }
        }catch(Exception e){
            tableConfigBean.setCheckFlag(false);
            logger.error("error:", e);
            logger.error("导入数据库表时创建临时表失败"+e.toString());
        }
        return tableConfigBean;
    }



	/**
	 * With rollbackFor Exception, a checked SQLException also rolls back, so the table row and its
	 * field rows are saved together or not at all.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveTableInfo(TableConfigBean tableConfigBean, String attrData, String userId, String companyId)
			throws SQLException {
		// The company must already have a storage database. A null result throws at getDbId below
		// and rolls the transaction back.
		DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(this.getDAO(), companyId);
		/*********************************************************************/
		// 添加表主体信息
		// 1.配置表主体信息
		String dataId = tableConfigBean.getDataId();
		// One 24-hour timestamp is shared by the table row and all of its field rows.
		String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
		tableConfigBean.setDataId(dataId);
		// A new table row starts with import state, delete flag and modify flag all set to
		// DataConstant.DATA_ZERO, and storage space 0.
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
		// A new connection starts with a hit count of 0.
		connectConfigBean.setHitCount(0);
		connectConfigBean.setDelFlag(DataConstant.DATA_ZERO);
		connectConfigBean.setModifyFlag(DataConstant.DATA_ZERO);
		connectConfigBean.setCreateId(userId);
		connectConfigBean.setCreateTime(dateTime);
		connectConfigBean.setAdminId(userId);
		connectConfigBean.setAdminTime(dateTime);
		// The connection row goes in before its fields, so a failed field insert rolls it back as
		// well.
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
		// DBFactory picks the dialect by dbType, and the dialect builds the column catalog query
		// for the schema and table.
		DBUtil dbUtil = DBFactory.getInstance(dbType);
		String queryFieldSql = null;
		queryFieldSql = dbUtil.getQueryFieldSql(schemaName, tableName);
		return queryFieldSql;
	}
	
	private String getQueryTableData(String dbType, String sql){
		DBUtil dbUtil = DBFactory.getInstance(dbType);
		// Wraps sql in the dialect's paging for page 1 with 10 rows.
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
			// The trimmed name is searched anywhere, so 'sch.t;x' is illegal while ' sch.t ' is
			// legal.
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
				// Builds one statement per column, such as comment on column s.D1_TMP.C1 is
				// 'Sales'. The statements are separated by semicolons.
				strSql.append("comment on column ");
				strSql.append(schemaName);
				strSql.append(".");
				strSql.append(tableName);
				strSql.append(".");
				strSql.append(fieldNameArr[i]);
				strSql.append(" is '");
				// 注释内容中的单引号需转义
				strSql.append(titleArr[i] == null ? null : titleArr[i].replace("'", "''"));
				// A null title is appended by StringBuffer as the text null, so that column's
				// comment reads 'null'.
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

	/**
	 * Inserts a new resource's attributes in one batch, adds origin rows for date and area
	 * columns, then rewrites custom expressions to attribute ids.
	 */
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
			// Each attribute gets the data id, the import type and the id at its position in
			// idList.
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
				// Ids and field names are collected in parallel lists, custom and common kept
				// apart, for changeColumnField.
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
			// Wrapped field names in the custom expression become the referenced attributes' ids,
			// so a marked C1 becomes the attribute id of C1.
			fieldName = changeFieldNameByNameToId(fieldName, fieldNameArr, attrIdArr, listSize);
			attrBean.setAttrId(attrId);
			attrBean.setFieldName(fieldName);
			// The rewritten expression is stored through the updateField statement, which is run
			// via the DAO's delete method.
			this.getDAO().delete("DataMapper.updateField", attrBean);
		}
	}

	/**
	 * Applies edited attributes one at a time. Existing ones are updated, with their origin rows
	 * kept in step with date and area changes; new ones are inserted; custom expressions are
	 * rebuilt at the end.
	 */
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
			// Common codes are kept. Any other value is stored as a dimension id with filter type
			// 1, as in addAttrInfo.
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
				// Looks up the stored origin row for this attribute and data id.
				attrConfigOriginBean = (AttrConfigOriginBean) this.getDAO().selectOne("DataMapper.queryAttrOriginByAttrId",
						attrConfigBean);
				// originFilterType is the filter the client loaded, set from the stored filter by
				// queryColumnInfoByDataId. It decides whether the column was a date or area column
				// before this edit.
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
				// The attribute row is updated after its origin handling, so the column type
				// chosen above is the one saved.
				this.getDAO().update("DataMapper.updateAttrConfig", attrConfigBean);
			} else {
				// 新增字段
				attrId = UniqueCodeUtil.queryAttrId(this.getDAO());
				// New fields get a fresh id and are inserted one at a time. Only codes 4, 6 and 7
				// get varchar(25) and an origin row here, not A, B or C.
				attrConfigBean.setAttrId(attrId);
				attrConfigBean.setDataId(dataId);
				attrConfigBean.setImportType(importType);
				// 如果新字段是指标，则需要，1)修改字段类型，varchar(25), 2)创建原始值字段
				if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
					attrConfigBean.setColumnType("varchar(25)");
					attrConfigBean.setColLength(25);
					attrConfigBean.setColScale(0);
				}
				this.getDAO().insert("DataMapper.addAttrConfig", attrConfigBean);
				if ("4".equals(filterType) || "6".equals(filterType) || "7".equals(filterType)) {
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


	/**
	 * 对修改字段 更新自定义列     
	 */
	private void editCustomColumn(String dataId,List<String> nowIdList,List<String> nowNameList){
		// nowIds is the comma-joined list of the custom attribute ids kept in this edit.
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
		// Custom expressions are resolved again against the current common fields: wrapped names
		// become attribute ids, as in changeColumnField.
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
		// Copies the list into an array of the same size and order. An empty list gives an empty
		// array.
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
		// Sets checkFlag and, on failure, an errInfo naming the first mismatch found.
		StringBuffer errInfo = new StringBuffer();
		int errNum = 0;
		int columnNum = fileConfigBean.getColumnNum();
		String[] typeArr = fileConfigBean.getTypeArr(); 
    	int[] lengthArr = fileConfigBean.getLengthArr();
    	int[] scaleArr = fileConfigBean.getScaleArr();
		// Compares with the stored non-custom attributes in stored order. The file's columns are
		// matched by position.
		List<AttrConfigBean> attrList = this.getDAO().selectList("DataMapper.queryNotCustomAttrConfig", dataId);
		int attrSize = attrList.size();
		// A different column count fails at once, and errInfo reports both counts.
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
				// Some type changes are allowed: a file numeric (1) or date (2) column over stored
				// text (3), and a file date column over stored numeric. A file 2 over stored 1
				// passes; a file 3 over stored 1 fails.
				if(!(curType.equals(type))){
					if(!("1".equals(curType)&&"3".equals(type))&&
							!("2".equals(curType)&&"3".equals(type))&&
							!("2".equals(curType)&&"1".equals(type))){
						// The first problem found stops the scan, so errInfo names one column.
						errNum ++;
						errInfo.append("当前修改文件第"+(i+1)+"列类型为"+
								getTypeName(curType)+"!");
						errInfo.append("原文件类型为"+getTypeName(type)+"!");
						break;
					}
				}
				curLength = lengthArr[i];
				length = attrList.get(i).getColLength();
				// Lengths and scales may shrink but not grow, so a stored length of 20 accepts 15
				// and rejects 25.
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
	/**
	 * 2 gives the date label and 1 the numeric label. Anything else, null included, gives the text
	 * label.
	 */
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
			// Any other value is taken as a dimension id and looked up for the company. An id with
			// no row gives null.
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
		// Looks up the dimension name by id and company. Returns null when no row matches.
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
		// The postgresql dialect checks that the generated table exists, named by the upper-cased
		// data id in the storage schema. A missing table returns null.
		DBUtil dBUtil = DBFactory.getInstance("postgresql");
		//判断该表是否存在
		boolean flag = dBUtil.isExistTable(schemaName, dataId.toUpperCase(),
				"postgresql", conn);
		if(!flag){
			return null;
		}
		// attrIds is the caller's select list, where attributes with an origin row read their
		// <attrId>_TMP column. At most ten rows are taken, in row_num order.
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
				// Each tuple has columnNum quoted values plus the row number, like
				// queryUserConfigData, but here the values are not trimmed.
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
			// A query failure is logged. Tuples built before it are still returned.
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
		// Rebuilds a file's staging table from the generated table so it can be edited. Returns
		// false when the storage database is missing or a step fails.
		boolean flag = true;
		// May create the company storage database on first use.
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
					// State 7 reuses an existing staging table and returns at once. For other
					// states, or when the table is missing, it is rebuilt.
					flag = dBUtil.isExistTable(schemaName,tableName,dbType,conn);
					if(flag){
						return flag;
					}
				}
				//查询所有维护的字段信息
				List<AttrConfigBean> attrList = this.getDAO().selectList("DataMapper.queryEditAttrForTmpTable",
						dataId);
				int columnNum = attrList.size();
				// File staging columns get generated names, one per attribute in order.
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
					// Attributes with an origin row are read from their <attrId>_TMP column and
					// staged with the original column type.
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
				// Up to ten rows of the generated table were fetched above. The old staging table
				// is dropped, and the new one is created with row_num last and filled only when
				// rows were found.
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
		// Works like createFileTmpTable, except that staging columns keep the attributes' field
		// names instead of generated names.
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


	/**
	 * 根据dataId主键,查询文件数据的配置信息,字段信息等,返回相应的JSON结果.
	 * 备注:如果数据不存在或正在导入,返回错误标志、错误信息.
	 * @param proIdList  项目ID
	 * @param companyId  企业ID
	 * @param dataId   数据ID
	 * @param userId   用户ID
	 * @return  查询文件配置信息,字段信息等结果
	 */
	public JSONObject getFileEditData(String proIdList, String companyId,String dataId,String userId ){
		
		// Returns the edit view JSON, or resFlag fail with a message when the file is missing, is
		// being imported or cannot be read.
		JSONObject json = new JSONObject();
		String importState=null;
		
		boolean flag=true;
		FileConfigBean fileConfigBean=getFileInfo(dataId);
		if(fileConfigBean!=null) {
			
			importState=fileConfigBean.getImportState();
			// State 2 refuses editing.
			if("2".equals(importState)){
				json.put("resFlag", "fail");
				json.put("msg", "\u5f53\u524d\u6570\u636e\u6b63\u5728\u5bfc\u5165,\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
			}else{
				//导入状态为9或7时创建临时表
				if("9".equals(importState)||"7".equals(importState)){
					// States 9 and 7 rebuild or reuse the staging table before the preview is
					// read.
					flag=createFileTmpTable(companyId, dataId, userId, importState);
				}
				
				if(flag){
					// temp true reads all staging rows along with the attribute settings.
					json=queryColumnInfoAndData(companyId, dataId, true);
					if (DataConstant.DATA_SUCCESS.equals(json.get("resFlag"))) {
						JSONArray dimList=getDimData(proIdList,null);
						List<AttrConfigBean> attrList=(List<AttrConfigBean>)json.get("attrDatas");
						// The footer text leaves out field names (type '').
						JSONArray footerDataList = getFooterData(attrList,"");
						List<ClassifyBean> classifyList=queryClassifyList(proIdList);
						json.put("footerDatas", footerDataList);
						json.put("dimDatas", dimList);
						json.put("fileConfigBean", fileConfigBean);
						json.put("resFlag", "success");
						json.put("reUpload","success");
						json.put("classifyList", classifyList);
						
						// For state 7 the uploaded file must still be in the file store. If it is
						// not, reUpload becomes fail.
						if("7".equals(importState)){
							flag=UploadUtil.isFileExists( DynamicParam.FILE_HANDLE_MODE,companyId,dataId,fileConfigBean.getFileSuffix());
							
							if(!flag){//文件不存在
								json.put("reUpload","fail");
							}
						}
					}else{
						json.put("resFlag", "fail");
						json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
					}
					
				}else{
					json.put("resFlag", "fail");
					json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
				}
			}
		}else{
			json.put("resFlag", "fail");
			json.put("msg", "\u8be5\u6570\u636e\u4fe1\u606f\u53ef\u80fd\u5df2\u88ab\u5220\u9664,\u65e0\u6cd5\u67e5\u8be2\u8be5\u6570\u636e\u4fe1\u606f\uff01");
		}
		return json;
	}


	/**
	 * 根据数据ID,查询文件配置信息.
	 * @param dataId  数据ID
	 * @return 文件配置信息
	 */
	private FileConfigBean getFileInfo(String dataId) {
		FileConfigBean fileConfigBean=(FileConfigBean)this.getDAO().selectOne("DataMapper.queryFileConfig", dataId);
		return fileConfigBean;
	}
	
	
	/**
	 * 根据数据ID,查询连接配置信息.
	 * @param dataId  数据ID
	 * @return 连接配置信息
	 */
	private ConnectConfigBean getTableInfoDirect(String dataId) {
		ConnectConfigBean connectConfigBean=(ConnectConfigBean)this.getDAO().selectOne("DataMapper.getConnectConfig", dataId);
		return connectConfigBean;
	}
	
	
	/**
	 * 根据数据ID,查询数据表配置信息.
	 * @param dataId  数据ID
	 * @return 数据表配置信息
	 */
	private TableConfigBean getTableInfo(String dataId) {
		TableConfigBean tableConfigBean=(TableConfigBean)this.getDAO().selectOne("DataMapper.queryTableConfig", dataId);
		return tableConfigBean;
	}
	
	
	/**
	 * 根据数据ID,查询开放接口信息.
	 * @param dataId  数据ID
	 * @return 开放接口信息
	 */
	private ApiTableBean getOpenApiInfo(String dataId) {
		ApiTableBean apiTableBean=(ApiTableBean)this.getDAO().selectOne("DataMapper.getOpenApiInfo", dataId);
		return apiTableBean;
	}
	
	
	/**
	 * 根据dataId主键,查询数据表基本信息,连接表信息,字段信息等,返回相应的JSON结果.
	 * 备注:如果数据不存在,或源数据库被删除,返回错误标志、错误信息.
	 * @param proIdList  项目ID
	 * @param companyId  企业ID
	 * @param dataId   数据ID
	 * @param userId   用户ID
	 * @return  查询数据表基本信息,连接表信息,字段信息等结果
	 */
	public JSONObject getTableEditData(String proIdList, String companyId,String dataId,String userId ){
		
		// Follows the same flow as getFileEditData for table imports, and also checks that the
		// source database still exists.
		JSONObject json = new JSONObject();
		String importState=null;
		
		boolean flag=true;

		TableConfigBean tableConfigBean=getTableInfo(dataId);
		if(tableConfigBean!=null) {
			
			importState=tableConfigBean.getImportState();
			if("2".equals(importState)){
				json.put("resFlag", "fail");
				json.put("msg", "\u5f53\u524d\u6570\u636e\u6b63\u5728\u5bfc\u5165,\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01");
			}else{
				String dbId=tableConfigBean.getDbId();
				// The source database row must still exist; otherwise editing is refused.
				DBConfigBean dbConfigBean=(DBConfigBean)this.getDAO().selectOne("DBMapper.getDBInfo", dbId);
				if(dbConfigBean!=null){
					// States 9, 7 and A rebuild or reuse the staging table.
					if("9".equals(importState)||"7".equals(importState)
							||"A".equals(importState)){
						flag=createTableTmpTable(companyId, dataId, userId, importState);
					}
					
					if(flag){
						json=queryColumnInfoAndData(companyId, dataId, true);
						if (DataConstant.DATA_SUCCESS.equals(json.get("resFlag"))) {
							JSONArray dimList=getDimData(proIdList,null);
							List<AttrConfigBean> attrList=(List<AttrConfigBean>)json.get("attrDatas");
							// The footer text includes field names (type '2').
							JSONArray footerDataList = getFooterData(attrList,"2");
							List<ClassifyBean> classifyList=queryClassifyList(proIdList);
							json.put("footerDatas", footerDataList);
							json.put("dimDatas", dimList);
							json.put("dbName", dbConfigBean.getDbName());
							json.put("tableConfigBean", tableConfigBean);
							json.put("resFlag", "success");
							json.put("classifyList", classifyList);
						}else{
							json.put("resFlag", "fail");
							json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
						}
						
					}else{
						json.put("resFlag", "fail");
						json.put("msg", "\u6570\u636e\u83b7\u53d6\u5931\u8d25\uff01");
					}
				}else{
					json.put("resFlag", "fail");
					json.put("msg", "\u6e90\u6570\u636e\u5e93\u5df2\u88ab\u5220\u9664\uff0c\u65e0\u6cd5\u4fee\u6539\u6570\u636e\uff01");
				}
			}
		}else{
			json.put("resFlag", "fail");
			json.put("msg", "\u8be5\u6570\u636e\u4fe1\u606f\u53ef\u80fd\u5df2\u88ab\u5220\u9664,\u65e0\u6cd5\u67e5\u8be2\u8be5\u6570\u636e\u4fe1\u606f\uff01");
		}
		return json;
	}
	
	
	/**
	 * 通过数据ID获取字段配置,可用上传文件的表头名称作为字段描述
	 * @param dataId 文件或表ID
	 * @param companyId 企业ID
	 * @param changeTitleType 为1时使用上传文件的表头名称
	 * @param fileConfigBean 文件配置信息
	 * @return 字段配置List<AttrConfigBean>
	 */
	public List<AttrConfigBean> queryColumnInfoByFile(String dataId,String companyId,String changeTitleType,FileConfigBean fileConfigBean){
		
		// Works like queryColumnInfoByDataId, with optional replacement of the common attributes'
		// names by the uploaded file's titles.
		List<AttrConfigBean> resList=new ArrayList<AttrConfigBean>();
		List<AttrConfigBean> attrList=this.getDAO().selectList("DataMapper.queryAllAttrConfig", dataId);
		int columnNum=attrList.size();
		AttrConfigBean attrConfigBean=null;
		String fieldName=null;
		String funcLabel=null;
		String attrId=null;
		String attrClass=null;
		String[] idArr=new String[columnNum];
		String[] fieldNameArr=new String[columnNum];
		String[] titleArr=null;
		
		List<String> titleList=new ArrayList<String>();
		// With changeTitleType DATA_ONE, the titles replace the common attributes' names in order,
		// and custom attributes take no title. The title array must hold at least as many entries
		// as there are common attributes.
		if(DataConstant.DATA_ONE.equals(changeTitleType)){

			titleArr=fileConfigBean.getTitleArr();

			for(int i=0;i<titleArr.length;i++){
				titleList.add(titleArr[i]);
			}
		}
		
		for(int i=0;i<columnNum;i++){
			attrConfigBean=attrList.get(i);
			attrId=attrConfigBean.getAttrId();
			fieldName=attrConfigBean.getFieldName();
			attrClass=attrConfigBean.getAttrClass();
			
			// idArr keeps every id by position, and fieldNameArr holds an empty name for each
			// custom attribute.
			idArr[i]=attrId;
			
			if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
				fieldNameArr[i]="";
			}else{
				fieldNameArr[i]=fieldName;
				
				// Each common attribute takes the next title from the front of titleList.
				if(DataConstant.DATA_ONE.equals(changeTitleType)){
					attrConfigBean.setAttrName(titleList.get(0));
					titleList.remove(0);
				}
			}
		}
		// Labels are generated by position, so the i-th attribute gets the i-th label.
		List<String> columnNameList=ColumnUtil.getColumnNameList(columnNum);
		String[]  nameArr=listToStringArr(columnNameList);
		
		String filterType=null;
		String dimId=null;
		String attrType=null;
		String columnFilterTypeName=null;
		String columnType=null;
		
		for(int i=0;i<columnNum;i++){
			attrConfigBean=attrList.get(i);
			attrConfigBean.setColumnLabel(columnNameList.get(i));

			filterType=attrConfigBean.getFilterType();
			dimId=attrConfigBean.getDimId();
			attrClass=attrConfigBean.getAttrClass();

			// Non-common filters are replaced by the stored dimension id, so the filter field
			// carries the dimension id.
			if(!("2".equals(filterType)||"4".equals(filterType)
					||"6".equals(filterType)||"7".equals(filterType)
					||"9".equals(filterType)||"A".equals(filterType)
					||"B".equals(filterType)||"C".equals(filterType))){//不是通用过滤器
				attrConfigBean.setFilterType(dimId);
				
			}else{
				attrConfigBean.setFilterType(filterType);
			}
			

			filterType=attrConfigBean.getFilterType();
			columnFilterTypeName=getFilterTypeName(filterType, companyId);
			// When no label is found, for example a dimension id with no name row, the filter
			// falls back by column type: decimal gives 2 and anything else gives 9.
			if(StringTools.isEmpty(columnFilterTypeName)){
				columnType=attrConfigBean.getColumnType();
				if(columnType.startsWith("decimal")){
					attrConfigBean.setFilterType("2");
					attrConfigBean.setColumnFilterTypeName("\u6570\u503c");
				}else{
					attrConfigBean.setFilterType("9");
					attrConfigBean.setColumnFilterTypeName("\u5b57\u7b26");
				}
			}else{
				attrConfigBean.setColumnFilterTypeName(columnFilterTypeName);
			}
			
			attrType=attrConfigBean.getAttrType();
			attrConfigBean.setOriginAttrType(attrType);
			
			if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){//自定义列
				
				fieldName=attrConfigBean.getFieldName();
				
				// The stored custom expression holds attribute ids. funcLabel rewrites them into
				// label references for display, and fieldName rewrites them into wrapped field
				// names for editing.
				funcLabel=changeFieldNameToFuncLabel(fieldName, idArr, nameArr, columnNum);
				attrConfigBean.setFuncLabel(funcLabel);
				
				fieldName=changeFieldNameByIdToName(fieldName,idArr,fieldNameArr,columnNum);
				attrConfigBean.setFieldName(fieldName);
				
			}
			
			// Origin fields are reset to the stored values, so later edits compare against them.
			attrConfigBean.setOriginFilterType(filterType);
			attrConfigBean.setOriginColumnType(attrConfigBean.getColumnType());
			attrConfigBean.setOriginColLength(attrConfigBean.getColLength());
			attrConfigBean.setOriginColScale(attrConfigBean.getColScale());
			
			resList.add(attrConfigBean);
		}
		
		return resList;
	}
	
	
	/**
	 * 通过数据ID获取字段配置
	 * @param dataId 文件或表ID
	 * @param companyId 企业ID
	 * @return 字段配置List<AttrConfigBean>
	 */
	public List<AttrConfigBean> queryColumnInfoByDataId(String dataId,String companyId){
			// Loads every attribute of the data id in stored order and prepares it for display:
			// labels, filter codes and names, custom expressions and origin fields.
			List<AttrConfigBean> resList=new ArrayList<AttrConfigBean>();
			List<AttrConfigBean> attrList=this.getDAO().selectList("DataMapper.queryAllAttrConfig", dataId);
			int columnNum=attrList.size();
			AttrConfigBean attrConfigBean=null;
			String fieldName=null;
			String funcLabel=null;
			String attrId=null;
			String attrClass=null;
			String[] idArr=new String[columnNum];
			String[] fieldNameArr=new String[columnNum];
			for(int i=0;i<columnNum;i++){
				attrConfigBean=attrList.get(i);
				attrId=attrConfigBean.getAttrId();
				fieldName=attrConfigBean.getFieldName();
				attrClass=attrConfigBean.getAttrClass();
				
				idArr[i]=attrId;
				
				if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
					fieldNameArr[i]="";
				}else{
					fieldNameArr[i]=fieldName;
				}
			}
			List<String> columnNameList=ColumnUtil.getColumnNameList(columnNum);
			String[]  nameArr=listToStringArr(columnNameList);
			
			String filterType=null;
			String dimId=null;
			String attrType=null;
			String columnFilterTypeName=null;
			String columnType=null;
			
			for(int i=0;i<columnNum;i++){
				attrConfigBean=attrList.get(i);
				attrConfigBean.setColumnLabel(columnNameList.get(i));

				filterType=attrConfigBean.getFilterType();
				dimId=attrConfigBean.getDimId();
				attrClass=attrConfigBean.getAttrClass();

				if(!("2".equals(filterType)||"4".equals(filterType)
						||"6".equals(filterType)||"7".equals(filterType)
						||"9".equals(filterType)||"A".equals(filterType)
						||"B".equals(filterType)||"C".equals(filterType))){//不是通用过滤器
					attrConfigBean.setFilterType(dimId);
					
				}else{
					attrConfigBean.setFilterType(filterType);
				}
				

				filterType=attrConfigBean.getFilterType();
				columnFilterTypeName=getFilterTypeName(filterType, companyId);
				if(StringTools.isEmpty(columnFilterTypeName)){
					columnType=attrConfigBean.getColumnType();
					if(columnType.startsWith("decimal")){
						attrConfigBean.setFilterType("2");
						attrConfigBean.setColumnFilterTypeName("\u6570\u503c");
					}else{
						attrConfigBean.setFilterType("9");
						attrConfigBean.setColumnFilterTypeName("\u5b57\u7b26");
					}
				}else{
					attrConfigBean.setColumnFilterTypeName(columnFilterTypeName);
				}
				
				attrType=attrConfigBean.getAttrType();
				attrConfigBean.setOriginAttrType(attrType);
				
				if(Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){//自定义列
					
					fieldName=attrConfigBean.getFieldName();
					
					funcLabel=changeFieldNameToFuncLabel(fieldName, idArr, nameArr, columnNum);
					attrConfigBean.setFuncLabel(funcLabel);
					
					fieldName=changeFieldNameByIdToName(fieldName,idArr,fieldNameArr,columnNum);
					attrConfigBean.setFieldName(fieldName);
					
				}
				
				attrConfigBean.setOriginFilterType(filterType);
				attrConfigBean.setOriginColumnType(attrConfigBean.getColumnType());
				attrConfigBean.setOriginColLength(attrConfigBean.getColLength());
				attrConfigBean.setOriginColScale(attrConfigBean.getColScale());
				
				resList.add(attrConfigBean);
			}
			
			return resList;
	}
	
	
	
	/**
	 * 通过字段配置获取格式化的字段描述信息<br>
	 * 当type=2时，附加字段名称
	 * @param attrList 字段配置信息
	 * @param type 为2时描述信息中包含字段名称
	 * @return 字段描述信息列表
	 */
	public JSONArray getFooterData(List<AttrConfigBean> attrList,String type){
		// Builds one {name, desc} entry per attribute, where name is the column label.
		JSONArray footerDataList = new JSONArray();
		JSONObject footerDataObject = null;
		
		StringBuffer strBuf=new StringBuffer();
		
		AttrConfigBean attrConfigBean = null;
		
		String columnLabel = null;
		String attrName = null;
		String feildName = null;
		
		int columnNum=attrList.size();
		for (int i = 0; i < columnNum; i++) {
			strBuf=new StringBuffer();
			footerDataObject = new JSONObject();
			attrConfigBean = attrList.get(i);
			
			columnLabel = attrConfigBean.getColumnLabel();
			attrName = attrConfigBean.getAttrName();
			feildName = attrConfigBean.getFieldName();
			
			// With type '2', desc starts with the field name and a <br>. A non-empty description
			// follows.
			if("2".equals(type)){
				strBuf.append("\u540d\u79f0: "+feildName+"<br>");
			}
			if (StringTools.isNotEmpty(attrName)) {
				strBuf.append("\u63cf\u8ff0: "+attrName);
			}
			
			footerDataObject.put("name", columnLabel);
			footerDataObject.put("desc", strBuf.toString());

		
			footerDataList.add(footerDataObject);
		}

		return footerDataList;
	}
	
	
	/**
	 * 查询文件或数据表的 列信息和列数据信息
	 * @param companyId 企业ID
	 * @param dataId 文件或表ID
	 * @param temp true:查询临时表全部数据，false:查询正式表前十行数据
	 * @return 列信息和列数据信息
	 */
	public JSONObject queryColumnInfoAndData(String companyId,String dataId,boolean temp){
			
		// Returns columnNum, attrDatas and columnDatas with resFlag success, or resFlag fail.
		JSONObject json=new JSONObject();
		List<AttrConfigBean> attrList=queryColumnInfoByDataId(dataId,companyId);
		
		//数据ID在字段配置中不存在时,不查询对应的数据表
		if(attrList==null||attrList.isEmpty()){
			json.put("resFlag", "fail");
			logger.error("查询列信息和列数据信息失败:未找到字段配置信息");
			return json;
		}
		
		int columnNum=attrList.size();
		List<String> columnNameList=ColumnUtil.getColumnNameList(columnNum);

		// The storage database is looked up without being created.
		DBInfoBean dbInfoBean=StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
		Connection conn=null;
		Statement stmt=null;
		ResultSet rs=null;
				
		String querySql=null;
				
		JSONObject columnDataObject=null;
		JSONArray columnDataList=new JSONArray();
		
		try{

			conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
			stmt = conn.createStatement();
			String fieldNames=null;
			// temp true reads all staging rows in row_num order. false reads ten rows of the
			// generated table by attribute id, without ORDER BY.
			if(temp){
				fieldNames=getTempFieldName(dataId,attrList);//临时表字段名称
				querySql="select "+fieldNames.toString()+" from "+dbInfoBean.getDbSchema()+DataConstant.DATA_PERIOD+dataId+"_TMP"+" order by row_num asc";
			}else{
				fieldNames=getAttrIds(attrList);
				querySql="select "+fieldNames+" from "+dbInfoBean.getDbSchema()+DataConstant.DATA_PERIOD+dataId+" limit 10";
			}

			rs=stmt.executeQuery(querySql);
			String name=null;
			String value=null;
			while(rs.next()){
				columnDataObject=new JSONObject();
				// Values are read by position, so the select list must have columnNum columns in
				// attribute order. Keys are the generated labels.
				for(int i=1;i<=columnNum;i++){
					name=columnNameList.get(i-1);
					value=rs.getString(i);
					if(StringTools.isNotEmpty(value)){
						value=xmlEncode(value);
					}
					columnDataObject.put(name, value);
				}
				columnDataList.add(columnDataObject);
			}

			// Common codes are reformatted, and dimension columns are relabelled from the staging
			// table.
			columnDataList=changeColumnDataByFilter(attrList,columnDataList,companyId,dataId);

			json.put("resFlag", "success");
			json.put("columnNum", columnNum);
			json.put("attrDatas", attrList);
			json.put("columnDatas", columnDataList);

		}catch(Exception e){
			json.put("resFlag", "fail");
			logger.error("查询列信息和列数据信息失败:"+e.toString());
		}finally{
			if(null!=stmt){
				try{
					stmt.close();
				}catch(Exception e){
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

		return json;
	}

	
	/**
	 * 根据字段的过滤器转换字段值（使用名称代替ID）
	 * @param attrList 字段配置信息
	 * @param columnDataList 列数据
	 * @param companyId 企业ID
	 * @param dataId 数据ID
	 * @return 转换后的列数据
	 */
	private JSONArray changeColumnDataByFilter(List<AttrConfigBean> attrList,JSONArray columnDataList,String companyId,String dataId){
		AttrConfigBean attrConfigBean=null;
		
		int columnNum=attrList.size();
		
		String filterType=null;
		String fieldName=null;
		String columnLabel=null;
		String[] keyArr=null;
		
		for(int i=0;i<columnNum;i++){
			
			attrConfigBean=attrList.get(i);

			filterType=attrConfigBean.getFilterType();
			
			columnLabel=attrConfigBean.getColumnLabel();
			
			// Common codes are reformatted in place. Any other code is a dimension id, and that
			// column's keys are reloaded from the staging table and relabelled.
			if("2".equals(filterType)||"4".equals(filterType)
					||"6".equals(filterType)||"7".equals(filterType)
					||"9".equals(filterType)||"A".equals(filterType)
					||"B".equals(filterType)||"C".equals(filterType)){
				columnDataList=changeCommonFilter(filterType,columnLabel,columnDataList);
			}else{
				fieldName=attrConfigBean.getFieldName();
				keyArr=queryChangeDimData(fieldName,dataId,companyId);
				columnDataList=changeDim(columnLabel, columnDataList,companyId, filterType, keyArr);
			}

		}
		
		return columnDataList;
		
	}
	
	
	/**
	 * 转换通用过滤中的字段值
	 * @param filterType 过滤器ID
	 * @param columnLabel 列标签
	 * @param columnDataList 列数据
	 * @return 转换后的列数据
	 */
	private JSONArray changeCommonFilter(String filterType,String columnLabel,JSONArray columnDataList){
		// Rewrites one column in place. Empty cells are left as they are.
		JSONObject dataObject=null;
		
		String value=null;
		for(int i=0;i<columnDataList.size();i++){
			dataObject=columnDataList.getJSONObject(i);
			value=dataObject.getString(columnLabel);
			if(StringTools.isNotEmpty(value)){
				value=getCommonFilterValue(filterType,value);
				dataObject.put(columnLabel, value);
			}
		}
		
		return columnDataList;
	}


/**
 * Edits and deletes file and table data configurations. Each public method reports its outcome in
 * JSON as resFlag and msg.
 */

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
			
			// Each entry reads '<field> as <label>', for example 'C1 as A', in attribute order.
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
		// The stored row supplies the current import state and the fallback suffix.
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
				// File attributes keep import type 1.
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
		// The stored row fills each blank field below.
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
			// modifyFlag is set to DataConstant.DATA_ONE on every save through this method.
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
				// The stored import state is the starting point for the rules below.
				tableConfigBean.setImportState(importState);
				String updatePeriod = tableConfigBean.getUpdatePeriod();
				String storageType = tableConfigBean.getStorageType();
				if (StringTools.isEmpty(storageType)) {
					tableConfigBean.setStorageType(tableBean.getStorageType());
				}
				// An 'I' update period sets the next update time to '-1'.
				if ("I".equals(updatePeriod)) {
					tableConfigBean.setImportState(DataConstant.DATA_ZERO);
					tableConfigBean.setNextUpdateTime("-1");
				}
				String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
				tableConfigBean.setAdminId(userId);
				tableConfigBean.setAdminTime(dateTime);
				// Same rule as saveEditFileData: DATA_ONE or DATA_FOUR, or a stored state of 7,
				// set import state DATA_ONE. A DATA_FOUR change is refused once the data is in
				// use.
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
				// The table row is updated before its attributes, and a failure in editAttrInfo
				// rolls both back.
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
		// Only table imports can be regenerated, and not while an import is running.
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
					// Marks the row through the updateReGenerate statement, keyed by data id.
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
				// The delete flag and the share rows are written after the drop.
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


/**
 * Service for deleting and viewing imported data resources. Every public method returns JSON with
 * resFlag "success" or "fail" and, on most paths, a msg for display.
 */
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
        
        // Only the view's delete flag and its share rows change; no table is dropped.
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
        
        // type picks the resource kind: 1 file, 2 table, 4 open API, 5 direct connection, 7 view.
        // Any other value fails.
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
                    
                    // getViewDataColModel returned a new object, so configBean and resFlag are put
                    // on that one.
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
                    // The db id is shown by name. A deleted source gives null.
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
                        
                        // Other update periods translate the storage code into its label.
                        String storageName = getStorageTypeName(storageType);
                        tableConfigBean.setStorageType(storageName);
                    }
                    
                    // The bean's code fields are overwritten with display text.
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
                    // The parameters of the underlying service API are listed as name:rule pairs.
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
            // Direct connections have no import state, so they are shown without the state check.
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
            if( tableView == null )
            {
                json.put("resFlag", "fail");
                json.put("msg", "该数据信息可能已被删除,无法查询该数据信息！");
                return json;
            }
            
            // 数据库名称转码
            String dbId = tableView.getDbId();
            String dbName = getDBName(dbId);
            tableView.setDbName(dbName);
            
            // 该数据关联的表名称
            StringBuilder tableName = new StringBuilder();
            
            // 该数据关联的join字段名称
            StringBuilder joinName = new StringBuilder();
            
            TableViewConfigBean nameBean = null;
            // Table names are comma-joined, so tables a and b give 'a,b'. Join field ids are
            // joined the same way.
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
        // DataConstant.DATA_ONE gives the delete-before-store label. Any other value, null
        // included, gives the keep-history label.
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
        // 1 gives the monthly label, 2 the daily label, and anything else 'other'.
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
        // 1 is a city split, 2 an other-information split and A an other-field split. Anything
        // else is reported as not split.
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
        // Unknown codes give an empty string.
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
        // Unknown codes give an empty string.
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


	/**
	 * queryColumnDataList: 数据生成后查看列表<br/>
	 *
	 */
	@SuppressWarnings("unchecked")
	public JSONObject queryColumnDataList(String companyId , String userId , String type , String dataId,
			String zsCount, int page, int rows){
		JSONObject json = new JSONObject();
		List<HashMap<String,String>> resultHashMapList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> hashMapError = new HashMap<String,String>();
		int i;
		String querySql 	= null;
		// Attributes come in stored order. Only used ones add columns and dimension filters.
		List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryUsedAttrConfig", dataId);
		int columnNum = attrList.size();
		AttrConfigBean attrConfigBean = null;
		StringBuffer fieldNames = new StringBuffer();
		String attrId 	 = null;
		String filterType = null;
		String dimId	= null;
		String fieldName = null;
		String attrType  = null;
		String expression = null;
        DBInfoBean connectDBInfo = null;
        // Direct connections (type 5) read the source table named in the connection config. Other
        // types read the generated table in the storage database.
        if("5".equals(type)){
            connectDBInfo = getConnectDBInfo(dataId, "5");
       }
        // Starts with ' where 1=1' so each restriction can be appended as ' and ...'.
        StringBuilder dimCondition = new StringBuilder(" where 1=1");
		for(i = 0 ; i < columnNum ; i++){
			attrConfigBean =  attrList.get(i);
			if(DataConstant.DATA_USED.equals(attrConfigBean.getIsUsed())){
			    String currDimId = attrConfigBean.getDimId();
	            // An attribute bound to a dimension is limited to the codes the user may see. A
	            // null or empty code array adds no restriction.
	            if(StringTools.isNotEmpty(currDimId)){
	                String[] dimCodeArray = dataViewModule.getDimAuthorityCodeArray(currDimId, userId);
	                if(null != dimCodeArray && dimCodeArray.length > 0){
	                    String currAttrId = attrConfigBean.getAttrId();
	                    String dbType = "";
                        // Direct connections filter on the source field name, and generated tables
                        // on the attribute id column.
                        if("5".equals(type)){
                            currAttrId = attrConfigBean.getFieldName();
                            dbType =connectDBInfo.getDbType();
                        }
	                    dimCondition.append(" and ").append(currAttrId).append(" in(");
	                                	                
	                    // For spark numeric columns, each code is written bare after one trailing
	                    // A, B or C is removed, so 571A and 572 give in(571,572). Otherwise
	                    // StringTools.arryToStr builds the list.
	                    if(dbType.equalsIgnoreCase("spark")&&"1".equals(attrConfigBean.getAttrType())){
	                        for(String dimCode : dimCodeArray){
	                            dimCondition.append(dimCode.replaceAll("[ABC]{1}$",""));
	                            dimCondition.append(",");
	                        }
                            // setLength drops the last comma.
                            dimCondition.setLength(dimCondition.length() -1);

	                    }else{
	                        String dimCodeStr = StringTools.arryToStr(dimCodeArray);
	                        dimCondition.append(dimCodeStr);
	                    }	                    
	                    dimCondition.append(")");
	                }
	            }
			    attrId = attrConfigBean.getAttrId();
				fieldName = attrConfigBean.getFieldName();
				// Type 5 selects source fields aliased to attribute ids, wrapping date attributes
				// (attrType 2) in the dialect's date format function with the attribute's
				// expression. Other types select the attribute id columns.
				if("5".equals(type)){
					attrType = attrConfigBean.getAttrType();
					if("2".equals(attrType)){
						expression = attrConfigBean.getExpression();
						fieldNames.append(DBFactory.getInstance(connectDBInfo.getDbType()).getFormatDateFun(expression, fieldName));
					}else{
						fieldNames.append(fieldName);
					}			
					fieldNames.append(" as ");
					fieldNames.append(attrId);
				}else{
					fieldNames.append(attrId);
				}
				if( i != ( columnNum -1 ) ){
					fieldNames.append(DataConstant.DATA_COMMA);
				}
				// Labels become lower-cased attribute ids, matching the lower-cased result labels
				// read below.
				attrConfigBean.setColumnLabel( attrId.toLowerCase() );
				//对于一些特殊过滤类型设置过滤类型
				filterType = attrConfigBean.getFilterType();
				dimId = attrConfigBean.getDimId();
				// Non-common codes are replaced by the dimension id for changeViewDataByFilter.
				if("2".equals(filterType) || "4".equals(filterType)
						|| "6".equals(filterType) || "7".equals(filterType)
						|| "9".equals(filterType) || "A".equals(filterType)
						|| "B".equals(filterType) || "C".equals(filterType) ){
					attrConfigBean.setFilterType(filterType);
				}else{
					attrConfigBean.setFilterType(dimId);
				}
			}
		}
		

        DBInfoBean dbInfoBean = StorageDBUtil.getIntance().queryCompanyDbInfo(getDAO(), companyId);
        Connection conn 		= null;
        Statement  stmt 		= null;
        ResultSet  rs 			= null;
        JSONObject  columnDataObject 	= null;
        JSONArray columnDataList =  new JSONArray();
        DBUtil dBUtil = null;
        boolean retVal = true;
        try{
        	if("5".equals(type)){
                conn = StorageDBUtil.getIntance().getConnection(connectDBInfo);

        	}else{

                conn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
                dBUtil = DBFactory.getInstance("postgresql");
                // The generated table must exist. A missing table gives rows with jqGridError
                // true.
                retVal = dBUtil.isExistTable(dbInfoBean.getDbSchema(), dataId, "postgresql",conn);   
                
        	}
            stmt =  conn.createStatement();
            if(retVal){
            
            // Files order by row_num, and other generated tables by record_num descending, then
            // row_num. Direct connections have no ORDER BY.
            if("1".equals(type)) {
            		querySql = "select "+ fieldNames.toString() +" from "+
							dbInfoBean.getDbSchema() + "." + dataId + dimCondition.toString() + 
							" order by row_num";
            	}else if("5".equals(type)){
	        		querySql = "select "+ fieldNames.toString() +" from "+ 
	        					connectDBInfo.getDataTable() + dimCondition.toString() ;
	        	}else{
	        		querySql = "select "+ fieldNames.toString() +" from "+
							dbInfoBean.getDbSchema() + "." + dataId + dimCondition.toString() + 
							" order by record_num desc, row_num";
	        	}
        	StringBuilder cntSql = new StringBuilder();
			// Only type 5 counts rows here. Other types keep the zsCount the caller passed.
			if("5".equals(type)){
				cntSql.append("select count(*) from (").append(querySql).append(") t");
            	rs = stmt.executeQuery(cntSql.toString());
    			while (rs.next()) {
    				zsCount = rs.getString(1);
    			}
			}
    		json.put("total", zsCount);
    		json.put("pagesize", rows);
    		json.put("page", page);
    		// totalPages rounds up, so 25 rows at 10 per page give 3. convertIntoInt is given 1 as
    		// its fallback argument.
    		int cntNumInt = StringTools.convertIntoInt(zsCount,1);
    		int totalPages = cntNumInt/rows;
    		if(cntNumInt%rows != 0){
    			totalPages = totalPages + 1;
    		}
    		json.put("totalPages", totalPages);   		
    		if("5".equals(type)){
    			// The dialect pages the query: the connection's database for type 5 and the
    			// storage database otherwise.
    			querySql = DBFactory.getInstance(connectDBInfo.getDbType()).getPageSql(querySql, page, rows);
    		}else{
    			querySql = DBFactory.getInstance(dbInfoBean.getDbType()).getPageSql(querySql, page, rows);
    		}
            logger.info("**********sql*********"+querySql);
        	rs = stmt.executeQuery(querySql);

			String name				= null;
			String value            = null;
			ResultSetMetaData rsmd  = rs.getMetaData();
			while( rs.next() ){
				columnDataObject = new JSONObject();
				// Columns are read by position up to the attribute count. Type 5 skips a column
				// labelled biselfcolumn.
				for( i = 1 ; i<= columnNum ; i++){
					name = rsmd.getColumnLabel(i).toLowerCase();
					if("5".equals(type) && "biselfcolumn".equals(name)){
						continue;
					}
					value = rs.getString(i);
					if(StringTools.isNotEmpty(value)){
						value = xmlEncode(value);
						int colType = rsmd.getColumnType(i);
						// Numeric columns lose trailing zeros after the point, as in processFunc.
						if(colType == Types.SMALLINT || colType == Types.FLOAT || (colType >= Types.NUMERIC && colType <= Types.DOUBLE)){
							value = subZeroAndDot(value);
						}
					}
					columnDataObject.put(name,value);
				}
				columnDataList.add(columnDataObject);
			}
			// An empty page returns rows as a single {jqGridError: noData} entry. Exceptions
			// return jqGridError true.
			if(columnDataList.size() > 0) {
				columnDataList = changeViewDataByFilter(attrList,columnDataList,companyId);
				json.put("rows", columnDataList);
			}else{
        		hashMapError.put("jqGridError", "noData");
            	resultHashMapList.add(hashMapError);
            	json.put("rows", resultHashMapList);
        	}
            
            }else{
            		hashMapError.put("jqGridError", "true");
                	resultHashMapList.add(hashMapError);
                	json.put("rows", resultHashMapList);
            }
        	
        }catch(Exception e){
        	hashMapError.put("jqGridError", "true");
        	resultHashMapList.add(hashMapError);
        	json.put("rows", resultHashMapList);
        	logger.error("数据生成后查看列表获取失败:"+e.toString());
        }finally{
        	if(null != stmt){
        		try{
        			stmt.close();
        		}catch(Exception e){
        			logger.error("数据库Statement关闭异常:"+ e.toString());
        		}
        	}
        	if(null != conn){
        		try{
        			conn.close();
        		}catch(Exception e){
        			logger.error("数据库Connection关闭异常:" + e.toString());
        		}
        	}
        }
		return json;
	}
	/**
	 * queryTableViewColumnDataList: 数据服务查看列表<br/>
	 *
	 */
	@SuppressWarnings("unchecked")
	public JSONObject queryTableViewColumnDataList(String companyId ,String userId, String type, String viewId,
			String zsCount, int page, int rows){
		JSONObject json = new JSONObject();
		List<HashMap<String,String>> resultHashMapList = new ArrayList<HashMap<String,String>>();
		HashMap<String,String> hashMapError = new HashMap<String,String>();
		int i;
		String querySql 	= null;
		List<AttrConfigBean> attrList = getDAO().selectList("DataMapper.queryViewAttrConfig", viewId);
		int columnNum = attrList.size();
		AttrConfigBean attrConfigBean = null;
		StringBuffer fieldNames = new StringBuffer();
		String dataId	= null;
		String attrId 	 = null;
		String filterType = null;
		String dimId	= null;
		String fieldName = null;
		String attrType  = null;
		String expression = null;		
		
        // The view's database comes from the view connection lookup, and all of its tables are
        // read over that one connection.
        DBInfoBean connectDBInfo = getConnectDBInfo(viewId, "7");
        // Unlike in queryColumnDataList, this starts empty; ' where' is added later only when it
        // is needed.
        StringBuilder dimCondition = new StringBuilder();
		for(i = 0 ; i < columnNum ; i++){
			attrConfigBean =  attrList.get(i);
            String currDimId = attrConfigBean.getDimId();
            if(StringTools.isNotEmpty(currDimId)){
                String[] dimCodeArray = dataViewModule.getDimAuthorityCodeArray(currDimId, userId);
                if(null != dimCodeArray && dimCodeArray.length > 0){
                    String currAttrId = attrConfigBean.getAttrId();
                    String dbType = "";
                    if("5".equals(type)){
                        currAttrId = attrConfigBean.getFieldName();
                        dbType =connectDBInfo.getDbType();
                    }
                    dimCondition.append(" and ").append(currAttrId).append(" in(");
                                                    
                    if(dbType.equalsIgnoreCase("spark")&&"1".equals(attrConfigBean.getAttrType())){
                        for(String dimCode : dimCodeArray){
                            dimCondition.append(dimCode.replaceAll("[ABC]{1}$",""));
                            dimCondition.append(",");
                        }
                        dimCondition.setLength(dimCondition.length() -1);

                    }else{
                        String dimCodeStr = StringTools.arryToStr(dimCodeArray);
                        dimCondition.append(dimCodeStr);
                    }                       
                    dimCondition.append(")");
                }
            }
            dataId = attrConfigBean.getDataId();
			attrId = attrConfigBean.getAttrId();
			// Fields are qualified by their data id, which getTableSql uses as each table's alias,
			// as in D1.amount as A1.
			fieldName = dataId + "." + attrConfigBean.getFieldName();
			attrType = attrConfigBean.getAttrType();
			if("2".equals(attrType)){
				expression = attrConfigBean.getExpression();
				fieldNames.append(DBFactory.getInstance(connectDBInfo.getDbType()).getFormatDateFun(expression, fieldName));
			}else{
				fieldNames.append(fieldName);
			}
			fieldNames.append(" as ");
			fieldNames.append(attrId);
			if( i != ( columnNum - 1 ) ){
				fieldNames.append(DataConstant.DATA_COMMA);
			}
			attrConfigBean.setColumnLabel( attrId.toLowerCase() );
			//对于一些特殊过滤类型设置过滤类型
			filterType = attrConfigBean.getFilterType();
			dimId = attrConfigBean.getDimId();
			if("2".equals(filterType) || "4".equals(filterType)
					|| "6".equals(filterType) || "7".equals(filterType)
					|| "9".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType) ){
				attrConfigBean.setFilterType(filterType);
			}else{
				attrConfigBean.setFilterType(dimId);
			}
		}

		// Each view table appears once in FROM. Join conditions are added only when there is more
		// than one table.
		List<TableViewConfigBean> dataIdList = getDAO().selectList("DataMapper.queryViewDataId", viewId);
		String tableSql = getTableSql(dataIdList);
		String joinSql = "";
		if(dataIdList.size() != 1){
			joinSql = getJoinSql(dataIdList,viewId);
		}
        Connection conn 		= null;
        Statement  stmt 		= null;
        ResultSet  rs 			= null;
        JSONObject  columnDataObject 	= null;
        JSONArray columnDataList =  new JSONArray();
        try{
            conn = StorageDBUtil.getIntance().getConnection(connectDBInfo);

            stmt =  conn.createStatement();
        	querySql = "select "+ fieldNames.toString() +" from "+tableSql;
			// The joins follow WHERE directly, and the dimension restrictions, which start with '
			// and ', come after them.
			if(joinSql.length()>0){
				querySql = querySql + " where ";
				querySql = querySql + joinSql;
				if(dimCondition.length()>0){
					querySql = querySql + dimCondition;
				}
			}else{
			    if(dimCondition.length()>0){
			        querySql = querySql + " where 1=1" + dimCondition;
			    }
			}
        	StringBuilder cntSql = new StringBuilder();
			// The count query runs for every view request.
			cntSql.append("select count(*) from (").append(querySql).append(") t");
        	rs = stmt.executeQuery(cntSql.toString());
			while (rs.next()) {
				zsCount = rs.getString(1);
			}
    		json.put("total", zsCount);
    		json.put("pagesize", rows);
    		json.put("page", page);
    		int cntNumInt = StringTools.convertIntoInt(zsCount,1);
    		int totalPages = cntNumInt/rows;
    		if(cntNumInt%rows != 0){
    			totalPages = totalPages + 1;
    		}
    		json.put("totalPages", totalPages);   		
			querySql = DBFactory.getInstance(connectDBInfo.getDbType()).getPageSql(querySql, page, rows);
        	rs = stmt.executeQuery(querySql);

			String name				= null;
			String value            = null;
			ResultSetMetaData rsmd  = rs.getMetaData();
			while( rs.next() ){
				columnDataObject = new JSONObject();
				for( i = 1 ; i<= columnNum ; i++){
					name = rsmd.getColumnLabel(i).toLowerCase();
					if("5".equals(type) && "biselfcolumn".equals(name)){
						continue;
					}
					value = rs.getString(i);
					if(StringTools.isNotEmpty(value)){
						value = xmlEncode(value);
						int colType = rsmd.getColumnType(i);
						if(colType == Types.SMALLINT || colType == Types.FLOAT || (colType >= Types.NUMERIC && colType <= Types.DOUBLE)){
							value = subZeroAndDot(value);
						}
					}
					columnDataObject.put(name,value);
				}
				columnDataList.add(columnDataObject);
			}
			if(columnDataList.size() > 0){
				columnDataList = changeViewDataByFilter(attrList,columnDataList,companyId);
				json.put("rows", columnDataList);
			}else{
				hashMapError.put("jqGridError", "noData");
		        resultHashMapList.add(hashMapError);
				json.put("rows", resultHashMapList);
			}
            
        }catch(Exception e){
        	hashMapError.put("jqGridError", "true");
        	resultHashMapList.add(hashMapError);
        	json.put("rows", resultHashMapList);
        	logger.error("数据生成后查看列表获取失败:"+e.toString());
        }finally{
        	if(null != stmt){
        		try{
        			stmt.close();
        		}catch(Exception e){
        			logger.error("数据库Statement关闭异常:"+ e.toString());
        		}
        	}
        	if(null != conn){
        		try{
        			conn.close();
        		}catch(Exception e){
        			logger.error("数据库Connection关闭异常:" + e.toString());
        		}
        	}
        }
		return json;
	}

	/**
	 * Type 5 reads a connection's database and type 7 a view's. Other types, or an empty id, give
	 * null.
	 */
	private DBInfoBean getConnectDBInfo(String dataId,String type){
    	DBInfoBean dbInfo = null;
    	if(StringTools.isNotEmpty(dataId)){
			if("5".equals(type)){
	    		dbInfo = (DBInfoBean) getDAO().selectOne("DataViewMapper.getConnectDBInfo", dataId);
			}else if("7".equals(type)){
				dbInfo = (DBInfoBean) getDAO().selectOne("DataViewMapper.getViewConnectDBInfo", dataId);
			}
    	}
    	return dbInfo;
    }
    /**
     * Joins '<dataTable> <dataId>' entries with commas, so s.a as D1 and s.b as D2 give 's.a
     * D1,s.b D2'.
     */
    public String getTableSql(List<TableViewConfigBean> dataIdList){
    	StringBuilder tableSql = new StringBuilder();
    	TableViewConfigBean tableView = null;
		int j = 0;
		for(j=0;j<dataIdList.size();j++){
			tableView = dataIdList.get(j);
			tableSql.append(tableView.getDataTable());
			tableSql.append(" ");
			tableSql.append(tableView.getDataId());
			tableSql.append(",");
		}
		// An empty list would make setLength(-1) throw, so at least one table must be passed.
		tableSql.setLength(tableSql.length()-1);
		return  tableSql.toString();
    }
    /**
     * For each join field, chains equalities across the view tables in order. With tables D1, D2,
     * D3 and field f it gives 'D1.f = D2.f and D2.f = D3.f'. Several join fields are joined with '
     * and '.
     */
    public String getJoinSql(List<TableViewConfigBean> dataIdList,String viewId){
    	StringBuilder joinSql = new StringBuilder();
    	List<TableViewConfigBean> joinList = getDAO().selectList("DataMapper.queryViewJoinList", viewId);
    	int j = 0;
    	int k = 0;
    	TableViewConfigBean tableView = null;
    	TableViewConfigBean joinView = null;
    	String attrFieldId = null;
    	String joinDataId = null;
    	for(k=0;k<joinList.size();k++){
    		if(k != 0){
    			joinSql.append(" and ");
    		}
    		joinView = joinList.get(k);
    		attrFieldId = joinView.getAttrFieldId();
    		for(j=0;j<dataIdList.size();j++){
    			tableView = dataIdList.get(j);
    			joinDataId = tableView.getDataId();
    			if(j!=0&&j%2==0){
    				joinSql.append(" = ");
    			}
    			if(j%2==0){
    				joinSql.append(joinDataId+"."+attrFieldId);
    				if(j>0&&j!=dataIdList.size()-1){
    					joinSql.append(" and ");
    					joinSql.append(joinDataId+"."+attrFieldId);
    				}
    			}else{
    				joinSql.append(" = ");
    				joinSql.append(joinDataId+"."+attrFieldId);
    				if(j!=dataIdList.size()-1){
    					joinSql.append(" and ");
    					joinSql.append(joinDataId+"."+attrFieldId);
    				}
    			}
    		}
    	}
    	return joinSql.toString();
    }
	/**
	 * changeViewDataByFilter: 针对不同的过滤类型对数据进行转换<br/>
	 *
	 */
	@SuppressWarnings("unchecked")
	private JSONArray changeViewDataByFilter(List<AttrConfigBean> attrList,
			JSONArray columnDataList,String companyId) {
		// Among the common codes only 2 changes values here, by trimming zeros. Dimension columns
		// collect their keys from the rows themselves and go through changeDim.
		AttrConfigBean attrConfigBean = null;
		int i;
		int columnNum = attrList.size();
		String filterType = null;
		String columnLabel = null;
		String[] keyArr = null;
		int j ;
		JSONObject dataObject = null;
		String str = null;
		for(i = 0 ; i < columnNum ; i++){
			attrConfigBean = attrList.get(i);
			filterType = attrConfigBean.getFilterType();
			columnLabel = attrConfigBean.getColumnLabel();
			if("2".equals(filterType)     || "4".equals(filterType)
					|| "6".equals(filterType) || "7".equals(filterType)
					|| "9".equals(filterType) || "A".equals(filterType)
					|| "B".equals(filterType) || "C".equals(filterType) ){
				if("2".equals(filterType)){
					for(j = 0; j < columnDataList.size(); j++ ){
						dataObject = columnDataList.getJSONObject(j);
						str = dataObject.getString(columnLabel);
						if(StringTools.isNotEmpty(str)){
							str = subZeroAndDot(str);
						}
						dataObject.put(columnLabel,str);
					}
				}
			}else{
				keyArr = new String[columnDataList.size()];
				for( j = 0 ; j < columnDataList.size() ; j++){
					dataObject = columnDataList.getJSONObject(j);
					keyArr[j] = dataObject.getString(columnLabel);		
				}
				columnDataList = changeDim(columnLabel,columnDataList,companyId,filterType,keyArr);
			}
		}
		return columnDataList;
	}
	

/**
 * 数据管理
 */


	/**
	 * 获取项目经理项目下的组
	 * 
	 * @return
	 */
	public List<GroupConfigBean> queryGroup(String groupName, String proIdList) {
		// An empty name lists the projects' groups. Otherwise queryGroupName gets the name as
		// given, without % wrapping.
		List<GroupConfigBean> dataList = null;
		GroupConfigBean groupConfigBean = new GroupConfigBean();
		groupConfigBean.setProIdList(proIdList);
		if (StringTools.isEmpty(groupName)) {
			dataList = this.getDAO().selectList("DataMapper.queryGroup",
					groupConfigBean);

		} else {
			groupConfigBean.setGroupName(groupName);
			dataList = this.getDAO().selectList("DataMapper.queryGroupName",
					groupConfigBean);
		}

		return dataList;
	}

	/**
	 * 获取数据组名称
	 * 
	 * @return
	 */
	private String getGroupNameByID(String groupId) {
		// The first match wins. No id, or no match, gives an empty string.
		String groupName = "";
		if (StringTools.isNotEmpty(groupId)) {
			List<GroupConfigBean> dataList = this.getDAO().selectList(
					"DataMapper.queryGroupNameByID", groupId);
			if (null != dataList && dataList.size() > 0) {
				GroupConfigBean groupConfigBean = dataList.get(0);
				groupName = groupConfigBean.getGroupName();
			}
		}
		return groupName;
	}

	public String getDBName(String dbId) {
		// Returns null when the db id has no row.
		String dbName = null;
		DBConfigBean dbConfigBean = this.getDAO().selectOne(
				"DBMapper.getDBInfo", dbId);
		if (null != dbConfigBean) {
			dbName = dbConfigBean.getDbName();
		}
		return dbName;
	}

	/**
	 * 查询数据连接信息
	 * 
	 * @param userSessionBean
	 * @param dataName
	 * @param succcessFlag
	 * @return
	 */
	public List<DataLinkBean> getDataLinkBeanList(
			UserSessionBean userSessionBean, String dataName,
			boolean succcessFlag) {
		// Same job-id rule as queryFileDataList: A sees the company, B and C their own links plus
		// shared ones, and other ids get null. succcessFlag filters on run state 9.
		List<DataLinkBean> dataLinkBeanList = null;
		DataLinkBean dataLinkBean = new DataLinkBean();
		String jobId = userSessionBean.getJobIdArray()[0];
		dataLinkBean
				.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName
						+ "%");
		dataLinkBean.setCompanyId(userSessionBean.getCompanyId());
		if (succcessFlag) {
			dataLinkBean.setRunState("9");
		}
		if ("A".equals(jobId)) {
			dataLinkBeanList = this.getDAO().selectList(
					"DataLinkMapper.queryDataLinkList", dataLinkBean);
		} else if ("B".equals(jobId) || "C".equals(jobId)) {
			dataLinkBean.setCreateId(userSessionBean.getUserID());
			dataLinkBeanList = this.getDAO().selectList(
					"DataLinkMapper.queryDataLinkList", dataLinkBean);
			List<DataLinkBean> tmpList = getDataLinkBeanListForShare(
					userSessionBean, dataName);
			dataLinkBeanList.addAll(tmpList);
		}
		return dataLinkBeanList;

	}

	/**
	 * 查询授权的连接数据
	 * 
	 * @param userSessionBean
	 * @param dataName
	 * @return
	 */
	private List<DataLinkBean> getDataLinkBeanListForShare(
			UserSessionBean userSessionBean, String dataName) {
		// Shared links are matched by the user id and the name pattern only.
		List<DataLinkBean> dataLinkBeanList = null;
		DataLinkBean dataLinkBean = new DataLinkBean();
		dataLinkBean
				.setDataName(StringTools.isEmpty(dataName) ? "" : "%" + dataName
						+ "%");
		dataLinkBean.setCreateId(userSessionBean.getUserID());
		dataLinkBeanList = this.getDAO().selectList(
				"DataLinkMapper.queryDataLinkListForShare", dataLinkBean);
		return dataLinkBeanList;
	}

	/**
	 * 封装所有数据
	 * 
	 * @return
	 */
	public JSONObject getAllDataJObj(UserSessionBean userSessionBean,
			String dataName) {

		// Combines files, tables and links, each listed with succcessFlag true.
		JSONObject jsonObject = new JSONObject();
		List<FileConfigBean> fileList = queryFileDataList(userSessionBean,
				dataName, true);
		List<TableConfigBean> tableList = queryTableDataList(userSessionBean,
				dataName, true);
		List<DataLinkBean> dataLinkBeanList = this.getDataLinkBeanList(
				userSessionBean, dataName, true);
		jsonObject.put("importList", fileList);
		jsonObject.put("dbList", tableList);
		jsonObject.put("linkList", dataLinkBeanList);
		return jsonObject;
	}

	/**
	 * 轮询 启动、导入状态
	 * 
	 * @param fileConfigBean
	 * @return
	 */
	public JSONObject ajaxQueryDataState(FileConfigBean fileConfigBean) {
		// dataType 1 reads a file's import state and 2 a table's. Any other value reads a link
		// task's state.
		JSONObject jsonObject = new JSONObject();
		String dataType = null;
		if ("1".equals(fileConfigBean.getDataType())) {
			dataType = this.getDAO().selectOne(
					"DataMapper.queryFileImportState", fileConfigBean);
		} else if ("2".equals(fileConfigBean.getDataType())) {
			dataType = this.getDAO().selectOne(
					"DataMapper.queryTableImportState", fileConfigBean);
			
		} else {
			SQLHelp.printSql(this.getDAO(), "DataMapper.queryLinkTaskState", fileConfigBean);
			dataType = this.getDAO().selectOne(
					"DataMapper.queryLinkTaskState", fileConfigBean);
		}
		jsonObject.put("dataType", dataType);
		return jsonObject;
	}

	// 公共方法 start
	/**
	 * 共享数据时，查询用户列表
	 * 
	 * @param userBean
	 * @param dataId
	 * @param page
	 * @param rows
	 * @return
	 */
	public List<UserBean> queryUserList(UserBean userBean, String dataId, int page, int rows) throws Exception{
		ConnectConfigBean configBean = this.getDAO().selectOne("DataMapper.getConnectConfig", dataId);
		
		// A resource tied to a project lists that project's staff from the REST service and
		// filters them in memory. Other resources query users from the database with paging.
		if(null != configBean && StringTools.isNotEmpty(configBean.getProId())) {
			List<RestUserBean> userlist = RestfulUtil.getStaffByProject(template, configBean.getProId());
			return queryInList(userBean, userlist);
		}
		
		String userName = userBean.getUserName();
		// A non-empty user name becomes a %name% pattern.
		if (StringTools.isNotEmpty(userName)) {
			userBean.setUserName("%" + userName + "%");
		}
		String userIds = userBean.getUserIds();
		// 得到共享用户已有数据权限的userIds 才能截取如：'2202','B8203'
		if (StringTools.isNotEmpty(userIds)) {
			String[] userIdArr = userIds.split(DataConstant.DATA_COMMA);
			userBean.setUserIds(StringTools.arryToStr(userIdArr));
		}
		List<UserBean> userlist = this.getDAO().selectList(
				"DataMapper.queryUserList", userBean, new PageBounds(page, rows));
		return userlist;
	}
	
	private List<UserBean> queryInList(UserBean userBean, List<RestUserBean> userlist){
		String userName = userBean.getUserName();
		String userId = userBean.getUserID();
		// 是否需要模糊查询
		boolean nameFlag = StringTools.isNotEmpty(userName);
		String userIds = userBean.getUserIds();
		// 如：'2202','B8203'
		String[] userIdArr = null;
		if (StringTools.isNotEmpty(userIds)) {
			userIdArr = userIds.split(DataConstant.DATA_COMMA);
		}
		
		
		List<UserBean> resList = new ArrayList<UserBean>();
		for (int i = 0; i < userlist.size(); i++) {
			RestUserBean restUserBean = userlist.get(i);
			String resName = restUserBean.getUserName();
			String resId = restUserBean.getUserID();
			
			// The name filter is a case-sensitive substring test.
			if(nameFlag && resName.indexOf(userName) < 0){
				continue;
			}
			
			// The self check and the exclusion list apply only when userIds was given. An id equal
			// to any listed entry is skipped.
			if(null != userIdArr){
				boolean isFind = false;
				//不显示自己
				if(resId.equals(userId)){
					continue;
				}
				
				// 过滤掉已经有访问权限的人员
				for (String tId : userIdArr) {
					if (resId.equals(tId)) {
						isFind = true;
						break;
					}
				}

				if (isFind) {
					continue;
				}
			}
			
			UserBean resUserBean = new UserBean();
			resUserBean.setUserID(resId);
			resUserBean.setUserName(resName);
			resUserBean.setDepName("--");
			resList.add(resUserBean);
		}
		
		return resList;
	}

	/**
	 * 查询已经有数据权限的人员
	 * 
	 * @param dataId
	 * @param rows
	 * @param page
	 * @return
	 */
	public List<UserBean> queryRightUserList(String companyId, String dataId,
			int page, int rows) {
		// Returns the users already holding a share of the data id, paged.
		DataShare dataShare = new DataShare();
		dataShare.setDataId(dataId);
		dataShare.setCompanyId(companyId);
		List<UserBean> userlist = this.getDAO().selectList(
				"DataMapper.queryShareUserList", dataShare,
				new PageBounds(page, rows));
		return userlist;
	}

	/**
	 * 数据授权保存
	 * 
	 * @param dataShare
	 */
	@Transactional(rollbackFor = Exception.class)
	public void saveUserRight(DataShare dataShare, String userId) {
		DataShare shareBean = null;
		DataShare share = new DataShare();
		List<DataShare> insertList = new ArrayList<DataShare>();
		String userIds = dataShare.getUserIds();
		String dataId = dataShare.getDataId();
		// Shares are replaced, not merged. All share rows of the data id are deleted, then one row
		// per listed user is inserted in one batch; an empty userIds leaves none.
		this.getDAO().delete("DataMapper.deleteDataShare", dataId);
		if (StringTools.isNotEmpty(userIds)) {
			String[] userIdArr = userIds.split(DataConstant.DATA_COMMA);
			String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
			for (int i = 0; i < userIdArr.length; i++) {
				shareBean = new DataShare();
				shareBean.setDataId(dataId);
				shareBean.setUserId(userIdArr[i]);
				shareBean.setAdminId(userId);
				shareBean.setAdminTime(dateTime);
				insertList.add(shareBean);
			}
			share.setInsertList(insertList);
			this.getDAO().insert("DataMapper.addDataShare", share);
		}
	}

	// 公共方法 end
	
	// 用户自助查数查询模块 start
	
	/**
	 *  异步查询省份
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONArray queryProvince() {
		// Each province is returned with its name as both code and label.
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;
		AreaBean area = null;
		AreaBean areaBean = new AreaBean();
		String name = null;

		List<AreaBean> list = (List<AreaBean>) this.getDAO().selectList(
				"DataMapper.queryProvince", areaBean);
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				area = list.get(i);
				name = area.getProvince();
				jsonObject = new JSONObject();
				jsonObject.put("code", name);
				jsonObject.put("label", name);
				jsonArray.add(jsonObject);
			}
		}
		return jsonArray;
	}

	/**
	 * 异步查询城市
	 * @param upperValue
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public JSONArray queryCity(String upperValue) {
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObject = null;
		AreaBean area = null;
		AreaBean areaBean = new AreaBean();
		String name = null;

		// An empty upperValue leaves the province unset. Null entries in the result are skipped.
		if (StringTools.isNotEmpty(upperValue)) {
			areaBean.setProvince(upperValue);
		}

		List<AreaBean> list = (List<AreaBean>) this.getDAO().selectList(
				"DataMapper.queryCity", areaBean);
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				area = list.get(i);
				if (null != area) {
					name = area.getCity();
					jsonObject = new JSONObject();
					jsonObject.put("code", name);
					jsonObject.put("label", name);
					jsonArray.add(jsonObject);
				}
			}
		}

		return jsonArray;
	}

	/**
	 * 查询[所有数据]菜单数据
	 * 
	 * @param serviceConditionArr
	 * @param sourceConditionArr
	 * @param updateConditionArr
	 * @param orderType
	 * @param userSessionBean
	 * @return
	 */
	public List<FileConfigBean> queryDataList(String dataName,
			JSONArray serviceConditionArr, JSONArray sourceConditionArr,
			JSONArray updateConditionArr, String orderType,
			UserSessionBean userSessionBean, int pageNum, int pageSize) {
		String companyId = userSessionBean.getCompanyId();
		String userId = userSessionBean.getUserID();
		String jobId = userSessionBean.getJobIdArray()[0];
		List<FileConfigBean> dataList = null;
		FileConfigBean fileConfigBean = new FileConfigBean();
		fileConfigBean.setCompanyId(companyId);
		// 数据名称模糊查询
		fileConfigBean
				.setDataName(StringTools.isEmpty(dataName) ? "" : "%"
						+ dataName + "%");

		// 服务归类条件
		if (null != serviceConditionArr && serviceConditionArr.size() > 0) {
			// Classification ids other than '0' are quoted with quoteLiteral and comma-joined, so
			// ['0','12','13'] gives '12','13'.
			StringBuffer classifyBuf = new StringBuffer();
			String classify = null;
			for (int i = 0; i < serviceConditionArr.size(); i++) {
				classify = serviceConditionArr.getString(i);
				if (!"0".equals(classify)) {
					if (classifyBuf.length() > 0) {
						classifyBuf.append(",");
					}
					classifyBuf.append(quoteLiteral(classify));
				}
			}
			fileConfigBean.setClassifyIds(classifyBuf.toString());
		}
		// 数据来源条件
		if (null != sourceConditionArr && sourceConditionArr.size() > 0) {
			// The first entry is the union reference: a source equal to it gets an empty union
			// flag, and the others get '1'. ['2','4'] gives dbUnion '' and apiUnion '1', and '0'
			// turns every source and union on.
			String union = sourceConditionArr.getString(0);
			String source = null;
			for (int i = 0; i < sourceConditionArr.size(); i++) {
				source = sourceConditionArr.getString(i);
				if ("0".equals(source)) {
					fileConfigBean.setFileSource("1");
					fileConfigBean.setDbSource("1");
					fileConfigBean.setDbUnion("1");
					fileConfigBean.setApiSource("1");
					fileConfigBean.setApiUnion("1");
					fileConfigBean.setLinkSource("1");
					fileConfigBean.setLinkUnion("1");
				} else if ("1".equals(source)) {
					fileConfigBean.setFileSource("1");
				} else if ("2".equals(source)) {
					fileConfigBean.setDbSource("1");
					if (union.equals(source)) {
						fileConfigBean.setDbUnion("");
					} else {
						fileConfigBean.setDbUnion("1");
					}

				} else if ("4".equals(source)) {
					fileConfigBean.setApiSource("1");
					if (union.equals(source)) {
						fileConfigBean.setApiUnion("");
					} else {
						fileConfigBean.setApiUnion("1");
					}
				} else if ("3".equals(source)) {
					fileConfigBean.setLinkSource("1");
					if (union.equals(source)) {
						fileConfigBean.setLinkUnion("");
					} else {
						fileConfigBean.setLinkUnion("1");
					}
				}
			}
		} else {
			// With no source conditions, every source and union is turned on.
			fileConfigBean.setFileSource("1");
			fileConfigBean.setDbSource("1");
			fileConfigBean.setDbUnion("1");
			fileConfigBean.setApiSource("1");
			fileConfigBean.setApiUnion("1");
			fileConfigBean.setLinkSource("1");
			fileConfigBean.setLinkUnion("1");
		}
		// 更新方式条件
		if (null != updateConditionArr && updateConditionArr.size() > 0) {
			StringBuffer updateBuf = new StringBuffer();
			String update = null;
			for (int i = 0; i < updateConditionArr.size(); i++) {
				update = updateConditionArr.getString(i);
				if (!"0".equals(update)) {
					if (updateBuf.length() > 0) {
						updateBuf.append(",");
					}
					// "1" 同时对应 I 和 S 两种方式
					if ("1".equals(update)) {
						updateBuf.append("'").append("I").append("'");
						updateBuf.append(",");
						updateBuf.append("'").append("S").append("'");
					} else {
						updateBuf.append(quoteLiteral(update));
					}
				}
			}
			fileConfigBean.setUpdataIds(updateBuf.toString());
		}
		// 自定义排序方式
		if (StringTools.isEmpty(orderType)) {
			// Ordering defaults to createTime.
			orderType = "createTime";
		}
		fileConfigBean.setOrderType(orderType);

		if ("A".equals(jobId)) {
			SQLHelp.printSql(this.getDAO(), "DataMapper.queryDataListForSuper", fileConfigBean);
			dataList = this.getDAO().selectList(
					"DataMapper.queryDataListForSuper", fileConfigBean,
					new PageBounds(pageNum, pageSize));
		}
		else if ("B".equals(jobId) || "C".equals(jobId)) {
			fileConfigBean.setCreateId(userId);
			StringBuilder sb = new StringBuilder();
			List<String> pmProlist = userSessionBean.getPmProjectIdList();
			// Project ids are quoted and comma-joined. The trailing comma is removed only when at
			// least one id was added.
			for (String proId : pmProlist) {
				sb.append("'").append(proId).append("'").append(",");
			}
			if (1 < sb.length()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			fileConfigBean.setProIdList(sb.toString());
			SQLHelp.printSql(this.getDAO(), "DataMapper.queryDataListForUser", fileConfigBean);
			dataList = this.getDAO().selectList(
					"DataMapper.queryDataListForUser", fileConfigBean,
					new PageBounds(pageNum, pageSize));
		}
		return dataList;
	}

	/**
	 * 将值转为SQL字符串字面量（转义引号和反斜杠）
	 */
	private static String quoteLiteral(String value) {
		// String.valueOf turns null into the text null before quoting. Backslashes and single
		// quotes are doubled, so a'b becomes 'a''b'.
		String text = String.valueOf(value);
		return "'" + text.replace("\\", "\\\\").replace("'", "''") + "'";
	}

	/**
	 * 获取所有的数据分类
	 * 
	 * @return
	 */
	public List<ClassifyBean> queryClassifyList(String proIdList) {
		ClassifyBean classifyBean = new ClassifyBean();
		classifyBean.setProIdList(proIdList);
		List<ClassifyBean> classifyList = this.getDAO().selectList(
				"DataMapper.queryClassifyList", classifyBean);
		return classifyList;
	}

	/**
	 * 设置热度自增
	 */
	public void setHitCount(String type, String dataId) {
		// Types 1 to 5 and 7 each update their own hit count. Any other type updates nothing.
		if ("1".equals(type)) {
			// 文件导入数据热度值+1
			this.getDAO().update("DataMapper.updateFileHit", dataId);
		} else if ("2".equals(type)) {
			// 表数据热度值+1
			this.getDAO().update("DataMapper.updateTableHit", dataId);
		} else if ("4".equals(type)) {
			// openApi数据热度值+1
			this.getDAO().update("DataMapper.updateOpenApiHit", dataId);
		} else if ("3".equals(type)) {
			// 连接数据热度值+1
			this.getDAO().update("DataMapper.updateLinkHit", dataId);
		} else if ("5".equals(type)) {
			// 数据库连接数据热度值+1
			this.getDAO().update("DataMapper.updateConnectDBHit", dataId);
		} else if ("7".equals(type)) {
			this.getDAO().update("DataMapper.updateTableViewHit", dataId);
		}
	}

	/**
	 * 获取数据连接数据库
	 * 
	 * @param userSessionBean
	 * @return
	 */
	public List<DBConfigBean> getUserDB(UserSessionBean userSessionBean, String interfaceFlag) {
		String[] jobIdArray = userSessionBean.getJobIdArray();
		String jobId = jobIdArray[0];
		List<DBConfigBean> resList = null;
		String companyId = userSessionBean.getCompanyId();
		String userId = userSessionBean.getUserID();
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessionBean.getPmProjectIdList();
		// Project ids from the session are quoted and comma-joined for the mapper.
		for (String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if (1 < sb.length()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		DBConfigBean dbBean = new DBConfigBean();
		dbBean.setProIdList(sb.toString());
		// Only the DACP and connect flags are passed through; anything else uses the common flag.
		if(StringTools.isNotEmpty(interfaceFlag) && Constant.INTERFACE_FLAG_DACP.equals(interfaceFlag)){
			dbBean.setInterfaceFlag(Constant.INTERFACE_FLAG_DACP);
		}else if(StringTools.isNotEmpty(interfaceFlag) && Constant.INTERFACE_FLAG_CONNECT.equals(interfaceFlag)){
			dbBean.setInterfaceFlag(Constant.INTERFACE_FLAG_CONNECT);
		}else{
			dbBean.setInterfaceFlag(Constant.INTERFACE_FLAG_COMMON);
		}

		// Job id A sees the company's databases. Every other job id is filtered by user.
		if ("A".equals(jobId)) {
			dbBean.setCompanyId(companyId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForSuper",
					dbBean);
		} else {
			dbBean.setUserID(userId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForOther",
					dbBean);
		}

		return resList;
	}
	
	/**
	 * Uses the same filter as getUserDB, with no interface flag and an optional db id.
	 */
	public List<DBConfigBean> getEtlDB(UserSessionBean userSessionBean,String etlDbId){
		String[] jobIdArray = userSessionBean.getJobIdArray();
		String jobId = jobIdArray[0];
		List<DBConfigBean> resList = null;
		String companyId = userSessionBean.getCompanyId();
		String userId = userSessionBean.getUserID();
		StringBuilder sb = new StringBuilder();
		List<String> pmProlist = userSessionBean.getPmProjectIdList();
		for (String proId : pmProlist) {
			sb.append("'").append(proId).append("'").append(",");
		}
		if (1 < sb.length()) {
			sb.deleteCharAt(sb.length() - 1);
		}
		DBConfigBean dbBean = new DBConfigBean();
		dbBean.setProIdList(sb.toString());
		if (StringTools.isNotEmpty(etlDbId)) {
			dbBean.setDbId(etlDbId);
		}
		dbBean.setInterfaceFlag(null);

		if ("A".equals(jobId)) {
			dbBean.setCompanyId(companyId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForSuper",
					dbBean);
		} else {
			dbBean.setUserID(userId);
			resList = this.getDAO().selectList("DBMapper.queryDBListForOther",
					dbBean);
		}
		return resList;
	}

	/**
	 * 在指定数据库上执行SQL，返回第一行第一列的值，失败时返回"error"
	 * 
	 * @param dbConfig
	 * @param sql
	 */
	public String excuteTableTimeSqlForDB(DBConfigBean dbConfig, String sql) {
		String tableTime = null;
		Connection conn = null;
		Statement stmt = null;
		try {
			conn = new DBConfigUtil().getConnection(dbConfig);
			if (null != conn) {
				stmt = conn.createStatement();
				// Only the first cell of the first row is read. No row leaves null, and 'error'
				// marks a connection or query failure.
				ResultSet result = stmt.executeQuery(sql);
				if (result.next()) {
					Object colunmValue = result.getObject(1);
					tableTime = colunmValue.toString();
				}
			} else {
				logger.error("数据库连接失败!");
				tableTime = "error";
			}

		} catch (Exception e) {
			logger.error(e.toString());
			tableTime = "error";
		} finally {
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException e) {
				}
			}
			if (null != conn) {
				try {
					conn.close();
				} catch (SQLException e) {
				}
			}
		}
		return tableTime;
	}

	/**
	 * 不够字段的用m补齐
	 * 
	 * @param key
	 * @param minLen
	 * @return
	 */
	public String fillChar(String key, int minLen) {
		// Keys shorter than 8 characters, null included, get the built-in default. Longer keys
		// under minLen are padded with 'm', so 'abcdefgh' with minLen 10 gives 'abcdefghmm'.
		if (null == key || key.length() < 8) {
			return "PLACEHOLDER_KEY0";// 返回默认密钥
		}

		int leng = key.length();
		if (leng < minLen) {
			for (int i = leng; i < minLen; i++) {
				key = key + "m";
			}
			return key;
		}

		return key;
	}



	/**
	 * 解密加密信息，得到解密值（失败时返回空字符串）
	 *  
	 * @param encryptedPassword
	 * @return
	 */
	public String getDecryptedValue(String encryptedPassword){
		String decryptedValue="";
		try{
		 	// Decrypts a Base64 DES value in ECB mode with PKCS5 padding, keyed by fillChar's
		 	// result. The plain text is decoded with the platform charset, and any failure returns
		 	// an empty string.
		 	DESKeySpec dks = new DESKeySpec(fillChar("",8).getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, securekey, new SecureRandom());
			byte[] decordedValue = Base64.decodeFast(encryptedPassword);
			byte[] decValue = cipher.doFinal(decordedValue);
			decryptedValue = new String(decValue);
		}catch(Exception e){
			e.printStackTrace();
			logger.error("error:", e);
		}
		return decryptedValue;
	}
	
	/**
	 * 调用dacp接口获取相关信息
	 * 
	 * @param urlStr
	 * @param params
	 * @return
	 */
	public String getDacpData(String urlStr, HashMap<String,String> params){
		StringBuilder paramStr=new StringBuilder();
		InputStream ins = null;
		StringBuilder result = new StringBuilder(); 
		InputStreamReader reader=null;
		try {
			int i=0;
			// Parameters are joined as key=value pairs with '&', in HashMap iteration order.
			for(String key:params.keySet()){
				if(i==0){
					paramStr.append(key+"="+params.get(key));
				}else{
					paramStr.append("&"+key+"="+params.get(key));
				}
				i++;
			}
			urlStr = urlStr+paramStr.toString();
			logger.info("dacpUrl="+urlStr);
            URL url = new URL(urlStr);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();  
            
            urlConn.setRequestProperty("accept", "*/*");  
            urlConn.setRequestMethod("GET");  
            urlConn.setUseCaches(false);
            // A 10-second connect timeout is set.
            urlConn.setConnectTimeout(10000);
            urlConn.connect();  
            ins = urlConn.getInputStream();
            // The body is read as UTF-8 in 1024-character chunks.
            reader = new InputStreamReader(ins, "UTF-8");
			char[] buf = new char[1024];
			int length = 0;
			while ((length = reader.read(buf)) != (-1)) {
				result.append(new String(buf, 0, length));
			}
			ins.close();
            //关闭连接
            urlConn.disconnect();
            logger.info("result2="+result);
        }catch(Exception e){
        	// Errors are logged, and the text read so far is returned, so an unreachable service
        	// gives an empty string.
        	logger.info(e);
        	logger.error("dacp请求获取数据库表异常：",e);
        }finally{
			if(reader!=null){
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					logger.error("error:", e);
				}
			}
			if (null != ins){  
	        	try {
					ins.close();
				} catch (IOException e) {
					logger.error("文件输入流关闭异常：",e);
				}
        	} 
		}
        return result.toString();
	}

	/**
	 * 采集配置数据
	 * 如果校验表名称不合法，跳出方法，给tableConfigBean对象赋相应参数值
	 * 根据表的数据库id查询数据库配置并连接数据库
	 * 按操作类型获取字段信息，校验通过后生成配置数据及临时表
	 * 
	 * @param companyId
	 * @param userId
	 * @param tableConfigBean
	 * @param opType
	 * @return
	 */
	 public TableConfigBean creatDacpTable(String companyId, String userId, TableConfigBean tableConfigBean, String opType) {
		DBConfigBean dbInfo = null;
		
		//表名称格式检验
		String dataTable = tableConfigBean.getDataTable();
		// A schema prefix is required and illegal characters are refused, as in creatFromTable.
		if(dataTable.indexOf(DataConstant.DATA_PERIOD)<0){
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称缺少模式名！");
    		return tableConfigBean;
		}
		//表名称合法性检验
		if(isIllegalTableName(dataTable)){
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("数据库表名称检验失败,数据库表名称存在非法字符！");
    		return tableConfigBean;
		}
		List<DBConfigBean> dbList= getDAO().selectList("DBMapper.getDBInfo",tableConfigBean.getDbId());
		if(null !=dbList&&dbList.size()>0){
			dbInfo = dbList.get(0);
			String dbType = dbInfo.getDbType();
			String[] tableArr = dataTable.split(DataConstant.DATA_SPLIT_PERIOD);
			String schemaName = tableArr[0];
			String tableName = tableArr[1];	
			//DACP接口参数
			HashMap<String,String> dacpParams = new HashMap<String,String>();
			// These DACP lookup parameters are the user id, the source database name and the bare
			// table name.
			dacpParams.put("userName", userId);
			dacpParams.put("dbName", dbInfo.getDbName());
			dacpParams.put("dataname", tableName);
			Connection conn=null;
			Statement stmt = null;
			Connection dbConn=null;
			Statement dbStmt = null;
			try {
				conn = new DBConfigUtil().getConnection(dbInfo);
				if(null!=conn){
					stmt = conn.createStatement();
					//替换表名称
					String splitType = tableConfigBean.getSplitType();
					// replaceTableName turns the literal date and CITY markers into placeholders,
					// and dataTable is saved in that templated form.
					tableName = replaceTableName(splitType, tableName);
					tableConfigBean.setDataTable(schemaName+DataConstant.DATA_PERIOD+tableName);
					//是否分表处理
					if(Integer.parseInt(splitType)>0){
						DBInfoBean dBInfoBean = new DBInfoBean();
						dBInfoBean.setDbDriver(dbInfo.getDbDriver());
						dBInfoBean.setDbUrl(dbInfo.getDbUrl());
						dBInfoBean.setDbUser(dbInfo.getDbUser());
						dBInfoBean.setDbPassword(dbInfo.getDbPassword());
						//获取最大分表后缀
						DBUtil dbUtil = DBFactory.getInstance(dbType);
						// A %city% placeholder after the first character is filled with the first
						// CITY parameter key for the lookup.
						if (tableName.indexOf("%city%") > 0) {
							List<DacpParamBean> dacpParamList = queryDacpParam("CITY");
							if(dacpParamList!=null && dacpParamList.size()>0){
								tableName = tableName.replace("%city%",dacpParamList.get(0).getParamKey());
							}
							else{
								logger.error("存在地市标记，但是在config_dacp_param表中没有查询到参数编码");
							}
						}
						String maxValue = dbUtil.getMaxTableSplit(schemaName, tableName, "$", dBInfoBean, splitType);
						if(StringTools.isNotEmpty(maxValue)){
							tableName = tableName.replace("$", maxValue);
						}else{
							logger.error("没有找到最大分表标记！");
						}
					}		
					// Add reads field metadata from DACP, and edit rebuilds it from the stored
					// attributes. Any other opType skips both, and checkFlag keeps its value.
					if(DataConstant.DATA_ADD.equals(opType)){
						//获取相关字段信息
						tableConfigBean = queryDacpConfigTableInfo(dacpParams, stmt, dbType, schemaName, tableName, tableConfigBean);
					}else if(DataConstant.DATA_EDIT.equals(opType)){
						//获取当前数据字段配置信息及相关字段信息
						tableConfigBean = queryEditDacpTableInfo(stmt, dbType, schemaName, tableName, tableConfigBean);
					}
					if(tableConfigBean.isCheckFlag()){
						DBInfoBean dbInfoBean = getCompanyDBInfoBean(companyId, userId);
						String dataId = tableConfigBean.getDataId();
						if(dbInfoBean!=null){
							dbConn = StorageDBUtil.getIntance().getConnection(dbInfoBean);
							dbStmt = dbConn.createStatement();
							//生成data_id
							if(StringTools.isEmpty(dataId)){
								dataId = UniqueCodeUtil.queryDataId(getDAO());
							}
							tableConfigBean.setDataId(dataId);
							// The staging table is <dataId>_TMP in the storage schema, named as in
							// creatFromTable.
							String dbTableName = dataId+"_TMP";
							String dbSchemaName = dbInfoBean.getDbSchema();
							tableConfigBean.setTableName(dbSchemaName+DataConstant.DATA_PERIOD+dbTableName);
							//在平台库生成配置数据表
							tableConfigBean = createTmpTableByTable(tableConfigBean);
							//在企业库生成临时表
							tableConfigBean = createTmpTableFormTabel(dbStmt, dbSchemaName, dbTableName, tableConfigBean);
						}else{
							logger.error("没有查询到企业数据库！");
							tableConfigBean.setCheckFlag(false);
						}
					}
				}else{
					logger.error("数据库连接失败！");
					tableConfigBean.setCheckFlag(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("error:", e);
				logger.error("导入数据库表异常:"+e.toString());
				tableConfigBean.setCheckFlag(false);
			} finally {
				if (null != stmt) {
					try{
						stmt.close();
					} catch (Exception e) {
						logger.error("数据库Statement关闭异常:"+e.toString());
					}
				}
				if (null != conn) {
					try {
						conn.close();
					} catch (Exception e) {
						logger.error("数据库Connection关闭异常:"+e.toString());
					}
				}
				if (null != dbStmt) {
					try{
						dbStmt.close();
					} catch (Exception e) {
						logger.error("数据库Statement关闭异常:"+e.toString());
					}
				}
				if (null != dbConn) {
					try {
						dbConn.close();
					} catch (Exception e) {
						logger.error("数据库Connection关闭异常:"+e.toString());
					}
				}
			}	
		}else{
			logger.error("获取用户配置数据库源失败！");
			tableConfigBean.setCheckFlag(false);
		}
		return tableConfigBean;
	}
	
	private String replaceTableName(String splitType, String tableName){
		int nameLength = tableName.length();
		//替换表名称
		if ("1".equals(splitType)) {
			// Split type 1: a CITY directly before the last eight characters becomes %city%, and
			// YYYYMMDD becomes '$'. T_CITYYYYYMMDD gives T_%city%$.
			if (nameLength >= 12 && "CITY".equals(tableName.substring(nameLength - 12, nameLength - 8))) {
				tableName = tableName.replace("CITY", "%city%");
			}
			tableName = tableName.replace("YYYYMMDD", "$");
		} else if ("4".equals(splitType)) {
			// Split type 4 does the same with a CITY directly before the last six characters, and
			// YYYYMM.
			if (nameLength >= 10 && "CITY".equals(tableName.substring(nameLength - 10, nameLength - 6))) {
				tableName = tableName.replace("CITY", "%city%");
			}
			tableName = tableName.replace("YYYYMM", "$");
		} else if ("0".equals(splitType)){
			// No split: a name ending in CITY, with CITY after its first character, gets %city%.
			if (tableName.lastIndexOf("CITY") > 0 && nameLength >= 4 && "CITY".equals(tableName.substring(nameLength - 4, nameLength))) {
				tableName = tableName.replace("CITY", "%city%");
			}
		}
		return tableName;
	}
	
	/**
     * 获取dacp参数
     * @return
     */
    private List<DacpParamBean> queryDacpParam(String paramId){
    	// An empty id returns null without a query.
    	if (StringTools.isEmpty(paramId)) {
    		return null;
    	}
    	List<DacpParamBean> parmaList= getDAO().selectList("DataMapper.queryDacpParam", paramId);
		return parmaList;
    }
	
	/**
	 * 根据数据表在dacp中查询字段信息
	 * 如果没有查询到DACP中对应表的字段信息，就给TableConfigBean设置校验失败及错误信息
	 * 解析DACP中查询的字段信息,装配参数
	 * 如果字段数量大于500列,设置校验失败及错误信息
	 * 
	 * @param params
	 * @param stmt
	 * @param dbType
	 * @param schemaName
	 * @param tableName
	 * @param tableConfigBean
	 * @return
	 */
	private TableConfigBean queryDacpConfigTableInfo(HashMap<String,String> params, Statement stmt, String dbType, String schemaName, 
			String tableName, TableConfigBean tableConfigBean) {
		// Table-import version of queryDacpConfigTableInfoByDirect: DACP supplies the metadata,
		// then queryUserConfigData samples the source rows.
		try {
			int columnNum = 0;
			//注释List
			List<String> commentsList = new ArrayList<String>();
			//字段类型List
			List<String> dataTypeList = new ArrayList<String>();
			//字段长度List
			List<String> dataLengthList = new ArrayList<String>();
			//字段精度List
			List<String> columnScaleList = new ArrayList<String>();
			//字段名称List
			List<String> columnNameList = new ArrayList<String>();
			//获取相关字段信息
        	String columnStr = getDacpData(DynamicParam.DACP_FIELD_URL+"getFieldByUserDbDataName?", params);
        	logger.info("DACP字段接口:"+columnStr);
        	JSONObject resultObj = null;
        	JSONArray columnArr = new JSONArray();
        	if(StringTools.isNotEmpty(columnStr)){
        		resultObj = JSONObject.parseObject(columnStr);
        		// status 0 with content is success. Other replies set errInfo and continue with an
        		// empty array, whose 'no fields' error below replaces it.
        		if(0==resultObj.getIntValue("status")){
        			String content = resultObj.getString("content");
        			if(StringTools.isNotEmpty(content)){
        				columnArr = JSONArray.parseArray(content);
        			}
        			else{
        				tableConfigBean.setCheckFlag(false);
        				tableConfigBean.setErrInfo("DACP字段接口字段内容为空，请确认DACP字段接口content!");
        				logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！");
        			}
        		}
        		else{
        			tableConfigBean.setCheckFlag(false);
    				tableConfigBean.setErrInfo("DACP字段接口返回失败，请确认DACP字段接口status!");
        			logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！");
        		}
        	}
        	else{
        		tableConfigBean.setCheckFlag(false);
				tableConfigBean.setErrInfo("DACP字段接口返回值为空，请确认DACP字段接口!");
        		logger.error("DACP字段接口字段内容为空，请确认DACP字段接口content！");
        	}
        	columnNum = columnArr.size();
        	JSONObject colObj = null;
        	if(columnNum>0){
        		for(int i=0;i<columnNum;i++){
        			colObj = columnArr.getJSONObject(i);
        			if(StringTools.isNotEmpty(colObj.getString("colcnname"))){
        				commentsList.add(colObj.getString("colcnname").trim());
        			}else{
        				commentsList.add("");
        			}
        			//获取字段类型
        			dataTypeList.add(colObj.getString("datatype").trim().toLowerCase());
        			//字段长度
        			if(colObj.getInteger("length")!=null){
        				dataLengthList.add(colObj.getInteger("length")+"");
        			}else{
        				dataLengthList.add("");
        			}
        			//字段精度
        			if(colObj.getInteger("precision_val")!=null){
        				columnScaleList.add(colObj.getInteger("precision_val")+"");
        			}else{
        				columnScaleList.add("");
        			}
        			//字段名称
        			if(StringTools.isNotEmpty(colObj.getString("colname"))){
                		columnNameList.add(colObj.getString("colname").trim());
        			}else{
        				columnNameList.add("");
        			}
        		}
        		
				if (columnNum > 500) {
					tableConfigBean.setCheckFlag(false);
					tableConfigBean.setErrInfo("该数据库表列数超过最大控制列数500列!");
				} else {
					// 获取用户自定义的字段信息
					tableConfigBean = queryUserConfigData(stmt, dbType, schemaName, tableName, tableConfigBean);
					// Rows are sampled only at 500 columns or fewer, and the lists are attached
					// only when sampling succeeds.
					if (tableConfigBean.isCheckFlag()) {
						tableConfigBean.setCheckFlag(true);
						tableConfigBean.setCommentsList(commentsList);
						
						tableConfigBean.setDataTypeList(dataTypeList);
						tableConfigBean.setDataLengthList(dataLengthList);
						tableConfigBean.setColumnScaleList(columnScaleList);
						tableConfigBean.setColumnNameList(columnNameList);
					}
				}
			} else {
				tableConfigBean.setCheckFlag(false);
				tableConfigBean.setErrInfo("没有解析出DACP字段接口中的字段信息!");
			}
		} catch (Exception e) {
			logger.error("DACP字段接口解析异常或数据库表查询失败！"+e.toString());
			tableConfigBean.setCheckFlag(false);
			tableConfigBean.setErrInfo("DACP字段接口解析异常或数据库表查询失败!");
			
		}
		return tableConfigBean;
	}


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
			// Metadata comes from the stored non-custom attributes rather than from DACP, so an
			// edit keeps the configured titles and types.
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
				attrName = attrConfigBean.getAttrName();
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
			// DACP tables store their attributes with import type 6.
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
		// One timestamp is shared by every city row and its attributes.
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
			// One data id per CITY parameter is allocated in a single call, so dataIdList must
			// hold paramCount ids.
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
	
						// A new db id is allocated. Alias, schema and space stay null, and
						// interface flag '2' is set.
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
						// The schema is the part of the URL's first ';' segment after its last
						// '/', so a segment ending in '/dw' gives 'dw'.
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
