/*
 * Assembles one select statement over a data table from a list of attribute beans. Each bean's
 * attribute class decides how its column expression is written. While the columns are written, a
 * where clause is built up from each bean's permitted dimension codes. Dialect-specific pieces
 * come from DBFactory, keyed by dbType. getDimSql is a separate helper that selects code and label
 * columns from a dim_ table.
 */
package org.bi.platform.report.sql;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.db.util.DBFactory;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.util.Constant;
import org.bi.util.StringTools;

public class ReportSqlBase {
    /**
     * The logger is named after the runtime class, so subclasses log under their own name.
     */
    protected Logger logger=LogManager.getLogger(this.getClass());


    /**
     *  获取报表数据视图sql
     * @param attrList 报表所需的指标列表
     * @param dbInfoBean 数据表信息
     * @return 查询sql
     */
    public static String getPreDataSrcViewSql(List<DataAttrBean> attrList, DBInfoBean dbInfoBean, String dataId, String dataType, String dataTable, String dbType){
        StringBuilder sbf = new StringBuilder();
        // Starting with "1=1" lets every filter be appended as " and ..." without tracking whether
        // it is the first one.
        StringBuilder dimCondition=new StringBuilder(" where 1=1");
        sbf.append("select ");
        for (int i = 0; i < attrList.size(); i++) {
            DataAttrBean attrBean = attrList.get(i);
            String attrId=null;
            String attrClass = attrBean.getAttrClass();
            //对于动态建模报表，取表字段名
            if(StringTools.isNotEmpty(dataType) && "5".equals(dataType) &&
                    (Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) || Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass))){
                // For dataType "5", common and custom attributes use the physical field name as
                // both column and alias; all other cases use attrId.
                attrId=attrBean.getFieldName();
            }else{
                attrId=attrBean.getAttrId();//此字段别名
            }
            String attrRule = attrBean.getAttrRule(); //字段规则
            int columnScale=attrBean.getColumnScale();
            String attrType=attrBean.getAttrType();//字段类型
            //公用属性
            if (Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass)) {
                // A common attribute of type "2" in a dataType "5" report is turned into a string
                // by the dialect's date function and re-aliased.
                if ("2".equals(attrType) && "5".equals(dataType)) {
                    String expression = attrBean.getExpression();
                    //时间类型字段要转换成字符串
                    String formatFunSql = DBFactory.getInstance(dbType).getFormatDateFun(expression, attrId);
                    sbf.append(formatFunSql);
                    sbf.append(" as ");
                    sbf.append(attrId);
                } else {
                    sbf.append(attrId);
                }
                sbf.append(",");
            } else if (Constant.DATA_ATTR_CLASS_REPORT.equals(attrClass)) {//报表属性
                //度量字段按字段精度取整
                sbf.append("ROUND(");
                // Only the text between the first and second "/" is treated as the denominator.
                // For example, "sum(a)/(sum(b))" gives "(sum(b))", which is stripped to "sum(b)"
                // and produces "CASE WHEN sum(b) =0 THEN 0 ELSE sum(a)/(sum(b)) END".
                String[] division = attrRule.split("/");
                if(division.length>1){//有分子分母的度量字段设置
                    String denominator = division[1];
                    if(denominator.startsWith("(") && denominator.endsWith(")")){//括号形式的分母
                        denominator = denominator.substring(1,denominator.length()-1);
                    }
                    sbf.append(" CASE WHEN ")
                            .append(denominator)
                            .append(" =0 THEN 0 ELSE ")
                            .append(attrRule)
                            .append(" END ");
                }else{
                    sbf.append(attrRule);
                }
                sbf.append(",");
                // The field's scale becomes ROUND's second argument, so a scale of 2 keeps two
                // decimals and the default of 0 rounds to a whole number.
                sbf.append(columnScale);
                sbf.append(")");
                sbf.append(" as ");
                sbf.append(attrId);
                sbf.append(",");
            }else if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)){
                // A format-class rule has the form "format,column"; outside dataType "5", the text
                // after the comma is read as the column, so the rule needs one.
                String[] dataRule=attrRule.split(",");
                String dataFormat=dataRule[0];
                //对于动态建模报表，取表字段名
                if(StringTools.isNotEmpty(dataType) && "5".equals(dataType)){
                    String dataColumn=attrBean.getFieldName();
                    sbf.append(DBFactory.getInstance(dbType).getDateFormat(dataColumn,dataFormat));
                }else{
                    String dataColumn=dataRule[1];
                    // Produces to_char(to_date(column,'YYYY-MM-DD'),'format'), so the column text
                    // is parsed as a year-month-day date before it is reformatted.
                    sbf.append("to_char(to_date(");
                    sbf.append(dataColumn);
                    sbf.append(",'YYYY-MM-DD'),'");
                    sbf.append(dataFormat);
                    sbf.append("')");
                }
                sbf.append(" as ");
                sbf.append(attrId);
                sbf.append(",");
            } else {
                // Any other class writes its rule verbatim, aliased to attrId.
                sbf.append(attrRule);
                sbf.append(" as ");
                sbf.append(attrId);
                sbf.append(",");
            }
            //这里拼接维度级别报表维度过滤的相应的sql,只统计该报表下的维度编码下的数据
            String dimId = attrBean.getDimId();
            String[] dimCodeArray = attrBean.getDimCodeArray();
            // A filter is added only when both a dimension id and at least one code are present.
            if(StringTools.isNotEmpty(dimId) && null != dimCodeArray && dimCodeArray.length>0){
                //拼接sql
                dimCondition.append(" and ").append(attrId).append(" in(");
                //spark环境下，去掉维度码末尾的A/B/C后缀
                if (dbType.equalsIgnoreCase("spark") && "1".equals(attrType)) {
                    for (String dimCode : dimCodeArray) {
                        // Removes at most one trailing A, B or C, so "1101A" becomes "1101"; codes
                        // are written unquoted.
                        dimCondition.append(dimCode.replaceAll("[ABC]{1}$",""));
                        dimCondition.append(",");
                    }
                    // Drops the comma after the last code; the loop has run at least once because
                    // the array is non-empty.
                    dimCondition.setLength(dimCondition.length()-1);
                } else {
                    String dimCodeStr = StringTools.arryToStr(dimCodeArray);
                    dimCondition.append(dimCodeStr);
                }
                dimCondition.append(")");
            }
        }
        // Every column branch above ends with a comma, so this removes the last one.
        sbf.setLength(sbf.length()-1);
        sbf.append(" from ");
        // An explicit table name takes precedence; otherwise the source is schema.dataId.
        if(StringTools.isNotEmpty(dataTable)){
            sbf.append(dataTable);
        }else{
            sbf.append(dbInfoBean.getDbSchema());
            sbf.append(".").append(dataId);
        }
        sbf.append(dimCondition);
        return sbf.toString();
    }

    /**
     * 获取维度数据
     * @param dbInfoBean 数据库连接信息
     * @param companyId 维度id
     * @return 查询sql
     */
    public String getDimSql(DBInfoBean dbInfoBean, String companyId){
        // With schema "rpt" and companyId "c1", this gives "select code_value,label_value from
        // rpt.dim_c1 ".
        StringBuffer dimSql = new StringBuffer("select code_value,label_value from ")
                .append(dbInfoBean.getDbSchema())
                .append(".dim_")
                .append(companyId)
                .append(" ");
        return dimSql.toString();
    }
}
