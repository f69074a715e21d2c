/*
 * Implements the data-source service layer. It creates, edits and connection-tests database
 * configurations, and lists them by the caller's role. It deletes a source in cascade with its
 * data, dimensions, reports and rights, manages per-source user rights, and keeps download-file
 * logs. Every method reaches mapper statements by id through the DAO inherited from BaseModule,
 * and paged queries pass a PageBounds built from page and rows. Role decisions read only the first
 * entry of the session's job id array, where "A" selects the broadest queries, and the write
 * methods roll back on any exception.
 */
package org.bi.platform.service.resmanage.module;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.bi.platform.bean.UserBean;
import org.bi.platform.service.resmanage.bean.DBConfigBean;
import org.bi.platform.service.resmanage.bean.DBRightBean;
import org.bi.platform.service.resmanage.bean.DownFileBean;
import org.bi.platform.service.resmanage.util.DBConfigUtil;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.bean.UserSessionBean;
import org.bi.webbace.util.mybatis.BaseModule;
import org.bi.webbace.util.mybatis.paginator.domain.PageBounds;
import org.bi.webbace.util.mybatis.paginator.support.SQLHelp;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/*
 * 描述 : 数据源相关及维表相关Model
 */

@Service
public class DBModule extends BaseModule {

    /**
     * Codes returned under "retFlag" by editDB. A test request ends with 0, 1 or 2. An add or edit
     * ends with 0, 2, 3 or 4, because a successful connection's 1 is replaced once the name check
     * runs.
     */
    private static int CONNECTION_FAIL = 0;
    private static int CONNECTION_SUCCEED = 1;
    public static int DRIVER_NOT_MATCH = 2;
    public static int DATABASE_SUCCESS = 3;
    public static int DATABASE_NAME_REPEAT = 4;

    /**
     * Values of editDB's type argument. Any type other than these two is handled as an update of
     * the bean as given.
     */
    public static String OPERATION_TEST = "test";
    public static String OPERATION_ADD = "add";

    /**
     * 功能描述 : 可增加、可修改、可测试
     */
    @Transactional(rollbackFor = Exception.class)
    public JSONObject editDB(DBConfigBean dbConfigBean, String type, String userId)
            throws Exception {
        JSONObject jsonObject = new JSONObject();
        // Starts as failure. The driver check runs first and the connection is only tried when it
        // passes, so a driver mismatch yields 2 without opening a connection.
        int resultFlag = CONNECTION_FAIL;

        // 验证驱动是否匹配
        if (!DBConfigUtil.checkDBDriver(dbConfigBean)) {
            resultFlag = DRIVER_NOT_MATCH;
        }
        // 连接测试
        else if (new DBConfigUtil().checkDBConnect(dbConfigBean)) {
            resultFlag = CONNECTION_SUCCEED;
        } else {
            resultFlag = CONNECTION_FAIL;
        }

        // 如果操作类型不是连接测试
        if (!OPERATION_TEST.equals(type) && resultFlag == CONNECTION_SUCCEED) {
            // 判断数据源名是否已存在
            boolean flag = queryDBNameExist(userId, dbConfigBean.getDbName(), dbConfigBean.getDbId());

            // 不重名
            if (flag) {
                // 系统时间
                String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
                // 操作人信息
                dbConfigBean.setAdminId(userId);
                dbConfigBean.setAdminTime(dateTime);

                // 添加
                if (OPERATION_ADD.equals(type)) {
                    // DBID
                    String dbId = UniqueCodeUtil.queryDBId(getDAO());
                    // 创建日期
                    dbConfigBean.setCreateId(userId);
                    // Only new records get a creator, a creation time and a freshly generated id,
                    // and the same timestamp string fills both the admin and creation fields.
                    dbConfigBean.setCreateTime(dateTime);
                    dbConfigBean.setDbId(dbId);
                    getDAO().insert("DBMapper.addDB", dbConfigBean);
                    resultFlag = DATABASE_SUCCESS;
                }
                // 修改
                else {
                    // Any non-test type other than "add" updates using the bean as submitted,
                    // including the dbId it already carries.
                    getDAO().update("DBMapper.updateDB", dbConfigBean);
                    resultFlag = DATABASE_SUCCESS;
                }
            }
            // 数据源名重名
            else {
                // Reached when the name query returns a row, so nothing is written and the caller
                // sees 4.
                resultFlag = DATABASE_NAME_REPEAT;
            }
        }
        // The JSON holds a single key, e.g. a test with a working connection returns
        // {"retFlag":1}.
        jsonObject.put("retFlag", resultFlag);

        return jsonObject;
    }

    /**
     * 功能描述 : 判断数据源是否已存在
     */
    private boolean queryDBNameExist(String userId, String dbName, String dbId) {
        // Returns true when no row comes back, meaning the name may be used, and false as soon as
        // the list is non-empty. The creator id, name and dbId are all handed to the statement in
        // one bean.
        boolean flag = true;
        DBConfigBean dbBean = new DBConfigBean();
        dbBean.setCreateId(userId);
        dbBean.setDbName(dbName);
        dbBean.setDbId(dbId);
        List<DBConfigBean> dbList = getDAO().selectList("DBMapper.queryDBNameExist", dbBean);

        // 数据源存在
        if (dbList != null && dbList.size() > 0)
            flag = false;

        return flag;
    }

    /**
     * 功能描述 : 查询所有数据库列表
     */
    public List<DBConfigBean> queryDBList(UserSessionBean userSessBean) {
        // Only the first job id decides the scope, so the session needs at least one entry; an
        // empty array throws ArrayIndexOutOfBoundsException.
        String[] jobIdArray = userSessBean.getJobIdArray();
        String jobId = jobIdArray[0];
        List<DBConfigBean> resList = null;
        String companyId = userSessBean.getCompanyId();
        String userId = userSessBean.getUserID();
        DBConfigBean dbBean = new DBConfigBean();
        // 管理员
        if ("A".equals(jobId)) {
            // Admins are scoped by company id; every other role is scoped by its own user id.
            dbBean.setCompanyId(companyId);
            resList = getDAO().selectList("DBMapper.queryDBListForSuper", dbBean);
        }
        // 项目经理及数据分析
        else {
            dbBean.setUserID(userId);
            resList = getDAO().selectList("DBMapper.queryDBListForOther", dbBean);
        }
        return resList;
    }

    /**
     * 功能描述 : 查询抽取的数据列表
     */
    public List<DBConfigBean> queryDMList(int page, int rows, DBConfigBean dbConfigBean, UserSessionBean userSessBean) {
        String[] jobIdArray = userSessBean.getJobIdArray();
        String jobId = jobIdArray[0];
        List<DBConfigBean> resList = null;
        // The caller's bean is changed in place: a non-empty name becomes a LIKE pattern, so
        // "sales" turns into "%sales%".
        String dbName = dbConfigBean.getDbName();
        // 数据源名
        if (StringTools.isNotEmpty(dbName)) {
            dbConfigBean.setDbName("%" + dbName + "%");
        }
        String dbType = dbConfigBean.getDbType();
        // 数据源类型
        if (StringTools.isNotEmpty(dbType)) {
            dbConfigBean.setDbType(dbType);
        }
        // 管理员
        if ("A".equals(jobId)) {
            resList = getDAO().selectList("DBMapper.queryDMListForSuper", dbConfigBean, new PageBounds(page, rows));
        }
        // 项目经理及数据分析
        else {
            // Builds a quoted, comma-separated project id list, e.g. projects p1 and p2 give
            // "'p1','p2'". The trailing comma is dropped only when something was appended, and an
            // empty list leaves an empty string.
            StringBuilder sb = new StringBuilder();
            List<String> pmProlist = userSessBean.getPmProjectIdList();// 我参与的项目、我管理的项目
            for (String proId : pmProlist) {
                sb.append("'").append(proId).append("'").append(",");
            }
            if (1 < sb.length()) {
                sb.deleteCharAt(sb.length() - 1);// 删除最后一个逗号
            }
            dbConfigBean.setProIdList(sb.toString());
            resList = getDAO().selectList("DBMapper.queryDMListForOther", dbConfigBean, new PageBounds(page, rows));
        }
        return resList;
    }

    /**
     * 功能描述 : 查询单条连接
     */
    public List<DBConfigBean> querySingleDB(String dbId) {
        List<DBConfigBean> dbList = getDAO().selectList("DBMapper.getDBInfo", dbId);
        return dbList;
    }

    /**
     * 功能描述 : 删除数据链接
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteDB(String dbId, String interfaceFlag) {
        // The data ids are read before any deletion, because the non-"2" branch and the report
        // cleanup below both loop over them.
        List<String> dataIds = getDAO().selectList("DBMapper.getDataIds", dbId);

        // 删除抽取数据、更新连接配置标志，用dataId去查
        // 数据配置
        if ("2".equals(interfaceFlag)) {
            // Interface flag "2" clears the connect configuration, views and dimensions by the
            // source id. Any other value clears the import table and removes dimensions one data
            // id at a time.
            getDAO().update("DBMapper.updateConfigConnectTable", dbId);
            getDAO().update("TableViewMapper.deleteViewInfo", dbId);//数据配置删除视图级联
            getDAO().delete("DBMapper.deleteDimByDbId", dbId);
        } else {
            getDAO().update("DBMapper.deleteConfigImportTable", dbId);
            for (String dataId : dataIds) {
                getDAO().delete("DBMapper.deleteDimByDataId", dataId);
            }
        }

        // 清空报表
        for (String dataId : dataIds) {
            // Navigation entries are deleted and reports updated for every data id whatever the
            // flag. After that, the source row itself and all its rights are removed.
            getDAO().delete("DBMapper.deleteNaviByDataId", dataId);
            getDAO().update("DBMapper.deleteReportByDataId", dataId);
        }

        // 删除连接配置信息
        getDAO().delete("DBMapper.deleteDB", dbId);
        // 清空数据源的权限
        getDAO().delete("DBMapper.deleteDBRight", dbId);
    }

    /**
     * 功能描述 : 加载用户信息
     */
    public List<UserBean> queryUserList(UserBean userBean, int page, int rows) throws Exception {
        // 姓名
        String userName = userBean.getUserName();
        // 用户姓名
        if (StringTools.isNotEmpty(userName)) {
            // userName is rewritten on the passed bean into a "%...%" pattern before the paged
            // query.
            userBean.setUserName("%" + userName + "%");
        }
        // 选中的用户ID
        String userIds = userBean.getUserIds();
        // 有过滤条件的人员ID
        if (StringTools.isNotEmpty(userIds)) {
            // The comma-separated selection is split and re-joined through StringTools.arryToStr,
            // replacing userIds on the bean with that joined form.
            String[] userIdArr = userIds.split(",");
            userBean.setUserIds(StringTools.arryToStr(userIdArr));
        }

        List<UserBean> userlist = getDAO().selectList("DBMapper.queryUserList", userBean, new PageBounds(page, rows));

        return userlist;
    }

    /**
     * 功能描述 : 查询获得查看或查看、编辑数据源权限的人员
     */
    public List<UserBean> queryRightUserList(String companyId, String dbId, int page, int rows) {
        // Bundles the source id and company id into one DBRightBean so the single paged statement
        // receives both.
        DBRightBean dbRightBean = new DBRightBean();
        dbRightBean.setDbId(dbId);
        dbRightBean.setCompanyId(companyId);
        List<UserBean> userlist = getDAO().selectList("DBMapper.queryRightUserList", dbRightBean,
                new PageBounds(page, rows));
        return userlist;
    }

    /**
     * 功能描述 : 保存用户权限
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveUserRight(DBRightBean dbRightBean, String userId) {
        DBRightBean rightBean = null;
        DBRightBean dbright = new DBRightBean();
        List<DBRightBean> insertList = new ArrayList<DBRightBean>();
        String userIds = dbRightBean.getUserIds();
        // Rights are replaced, not merged: the delete below removes every right of this source,
        // and when userIds is empty nothing is inserted, leaving the source with none.
        String dbId = dbRightBean.getDbId();
        // 清空用户权限
        getDAO().delete("DBMapper.deleteDBRight", dbId);
        if (StringTools.isNotEmpty(userIds)) {
            String[] userIdArr = userIds.split(",");
            // One timestamp is shared by all new rows. Each user id becomes a row holding the
            // source id and the acting admin, and all rows go in as one batch insert.
            String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");

            for (int i = 0; i < userIdArr.length; i++) {
                rightBean = new DBRightBean();
                rightBean.setDbId(dbId);
                rightBean.setUserId(userIdArr[i]);
                rightBean.setAdminId(userId);
                rightBean.setAdminTime(dateTime);

                insertList.add(rightBean);
            }
            // 插入（批量）
            dbright.setInsertList(insertList);
            getDAO().insert("DBMapper.addDBRight", dbright);
        }
    }

    /**
     * 功能描述 : 保存下载日志
     */
    @Transactional(rollbackFor = Exception.class)
    public String insertDownFileLog(DownFileBean downFileBean) {
        // Returns the constant "1"; a failing insert surfaces as an exception and rolls back
        // instead.
        getDAO().insert("DBMapper.insertDownFileLog", downFileBean);
        return "1";
    }

    public List<DownFileBean> ajaxQueryLog(DownFileBean downFileBean) {
        // The SQL is printed and then the query runs. Only the first row is logged; an empty or
        // null result is logged with the requested log id.
        SQLHelp.printSql(getDAO(), "DBMapper.ajaxQueryLog", downFileBean);
        List<DownFileBean> downFilelist = getDAO().selectList("DBMapper.ajaxQueryLog", downFileBean);

        if (null == downFilelist || downFilelist.isEmpty()) {
            logger.info("logid:" + downFileBean.getLogId() + ",is null:");
        } else {
            DownFileBean tDownFileBean = downFilelist.get(0);
            logger.info("tDownFileBean.toString():" + tDownFileBean.toString());
        }

        return downFilelist;
    }

    /**
     * 功能描述 : 保存下载日志
     */
    @Transactional(rollbackFor = Exception.class)
    public String modifyDownloadoffLine(DownFileBean downFileBean) {
        // Runs the modifyDownloadoffLine statement through the DAO's insert call and returns the
        // constant "1".
        getDAO().insert("DBMapper.modifyDownloadoffLine", downFileBean);
        return "1";
    }

    /**
     * 功能描述 : 查询下载文件列表
     */
    public List<DownFileBean> queryDownFileList(int page, int rows, UserSessionBean userSessionBean,
                                                DownFileBean downFileBean) {
        // Role "A" gets the full paged list, and roles "B" and "C" are filtered by their own user
        // id set as adminID. Any other role gets null.
        String jobId = userSessionBean.getJobIdArray()[0];
        List<DownFileBean> dataList = null;

        // 管理员
        if ("A".equals(jobId)) {
            dataList = getDAO().selectList("DBMapper.queryDownFileList", downFileBean, new PageBounds(page, rows));
        }
        // 项目经理或者数据分析进入
        else if ("B".equals(jobId) || "C".equals(jobId)) {
            downFileBean.setAdminID(userSessionBean.getUserID());
            dataList = getDAO().selectList("DBMapper.queryDownFileListForSharePage", downFileBean,
                    new PageBounds(page, rows));
        }

        return dataList;
    }

    /**
     * 功能描述 : 根绝ID删除下载文件
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteDownFile(String logId) {
        // Deletion is logical: the statement updates a delete flag for the given log id.
        getDAO().update("DBMapper.updateDelFlag", logId);
    }

    /**
     * 功能描述 : 逻辑删除下载文件，集合删除
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteDownfileList(String[] logIdArray) {
        // A null or empty array returns without touching the database.
        if (null == logIdArray || logIdArray.length < 1)
            return;
        String logIdStr = StringTools.arryToStr(logIdArray);
        // The first and last characters of the joined string are cut off. The remainder goes
        // through the bean's logId field to one bulk flag update.
        logIdStr = logIdStr.substring(1, logIdStr.length() - 1);

        DownFileBean downFileBean = new DownFileBean();
        downFileBean.setLogId(logIdStr);
        SQLHelp.printSql(getDAO(), "DBMapper.updateDelFlagList", downFileBean);
        getDAO().update("DBMapper.updateDelFlagList", downFileBean);
    }

}
