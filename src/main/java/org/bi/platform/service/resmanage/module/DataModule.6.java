package org.bi.platform.service.resmanage.module;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.ConnectConfigBean;
import org.bi.platform.service.resmanage.bean.TableConfigBean;
import org.bi.platform.service.resmanage.bean.TableViewConfigBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.StringTools;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.stereotype.Service;

@Service
public class DataModule extends BaseModule {

    /**
     * 获取数据表基础数据
     * @param dataId
     * @return
     */
    public ConnectConfigBean getConnectConfigTable(String dataId) {
        ConnectConfigBean connectConfigBean=(ConnectConfigBean)getDAO().selectOne("DataMapper.getConnectConfig", dataId);
        return connectConfigBean;
    }

    public TableViewConfigBean getTableView(String dataId){
        TableViewConfigBean tableView=(TableViewConfigBean)getDAO().selectOne("DataMapper.getTableView", dataId);
        return tableView;
    }

    /**
     * 获取数据表属性
     * @param dataId
     * @return List<AttrConfigBean>
     */
    public List<AttrConfigBean> getConnectAttr(String dataId){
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
                    if("spark".equalsIgnoreCase(dbType)){
                        data_length="";
                        column_scale="";
                        column_name=rs.getString(1).trim();
                        for(AttrConfigBean tfieldBean:fieldList){
                            if(column_name.equalsIgnoreCase(tfieldBean.getFieldName())){
                                columnExistFlag=1;
                                break;
                            }
                        }

                        if(1==columnExistFlag){
                            columnExistFlag=0;
                            continue;
                        }else{
                            data_type_full=rs.getString(2).trim();
                            logger.info("data_type_full"+data_type_full);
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
                            if(StringTools.isNotEmpty(column_memo)){
                                commentsList.add(column_memo);
                            }else{
                                commentsList.add(column_name);
                            }
                            columnNameList.add(column_name);
                            dataTypeList.add(data_type);
                            dataLengthList.add(data_length);
                            columnScaleList.add(column_scale);
                        }
                    }else{
                        //字段的注释
                        if(StringTools.isNotEmpty(rs.getString("comments"))){
                            commentsList.add(rs.getString("comments").trim());
                        }else{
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
        int columnNum=0;
        int colCount=0;
        String columnName=null;
        String valuesStr=null;
        StringBuffer valuesBuf=new StringBuffer();
        try{
            String querySql="select * from "+schemaName+DataConstant.DATA_PERIOD+tableName;
            querySql=getQueryTableData(dbType,querySql);
            ResultSet rs=stmt.executeQuery(querySql);
            ResultSetMetaData rsmd=rs.getMetaData();
            colCount=rsmd.getColumnCount();

            for (int i = 1; i <= colCount; i++) {
                columnName=rsmd.getColumnName(i).toLowerCase();
                if("biselfcolumn".equals(columnName)){
                    columnNum++;
                }
            }
            int lineNum=0;
            String value=null;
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

            if(StringTools.isNotEmpty(valuesBuf.toString())){
                valuesStr=valuesBuf.substring(0,valuesBuf.length()-1);
                tableConfigBean.setValuesStr(valuesStr);
            }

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
                type=getTableAttrType(dataType);
                logger.info("type="+type);

                dataLength=dataLengthList.get(i);
                logger.info("dataLength="+dataLength);
                columnScale=columnScaleList.get(i);
                logger.info("columnScale="+columnScale);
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
                    typeArr[i]="2";
                    filterArr[i]="6";
                    str="timestamp";
                    columnTypeArr[i]=str;
                    lengthArr[i]=25;
                    scaleArr[i]=0;
                }else{ //字符类型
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
                    length=Integer.parseInt(dataLength)+10;
                    str="varchar("+length+")";
                    columnTypeArr[i]=str;
                    createSqlBuf.append(str);
                    lengthArr[i]=length;
                    scaleArr[i]=0;
                }
            }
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
            String dropSql="drop table if exists "
                    +dbSchemaName+"."+dbTableName;
            logger.info("dropSql="+dropSql);
            stmt.execute(dropSql);

            String createSql=tableConfigBean.getCreateSql();
            String dataId=tableConfigBean.getDataId();
            String valuesStr=tableConfigBean.getValuesStr();

            createSql=createSql+",row_num integer";
            String sql="create table "+dbSchemaName+"."+dbTableName+"("+createSql+")";
            logger.info("开始为"+dataId+"创建临时表！sql="+sql);
            stmt.execute(sql);
            logger.info(dataId+"临时表创建成功！");

            //创建临时表注释
            logger.info("开始为"+dataId+"临时表创建注释！");
            boolean commentsFlag=createComments(stmt,dbSchemaName,dbTableName,tableConfigBean);
            if(commentsFlag){
                logger.info(dataId+"临时表注释创建成功！");

                if(StringTools.isNotEmpty(valuesStr)){
                    //取出字段名
                    String[] columnNameArr=listToStringArr(tableConfigBean.getColumnNameList());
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

}
