/*
 * Builds SQL fragments for personalized dimensions and attributes by appending to StringBuilders
 * the caller passes in, so nothing is returned. When connectFlag is set, the column text is the
 * dialect's date-format expression built from the bean's field name and rule. Otherwise it is a
 * custom-attribute expression or the source attribute id. The dimension method writes matching
 * text to both the group-by and select builders, so the two clauses stay in step.
 */
package org.bi.platform.report.sql;

import org.bi.db.util.DBFactory;
import org.bi.platform.service.dataview.bean.DataAttrBean;

/**
 * 组织特殊属性形成sql
 */
public class PersonalAttrSqlUtil {


    /**
     * 个性化维度处理
     */
    public static void buildPersonalDimAttr(boolean connectFlag,
                                                     DataAttrBean dimAttrBean,
                                                     String dbType,
                                                     StringBuilder groupBySql,
                                                     StringBuilder selectSql,
                                                     int index) {

        // Spark and Hive group by the generated alias instead of repeating the formatting
        // expression.
        boolean sparkHiveFlag = ("spark".equalsIgnoreCase(dbType) || "hive".equalsIgnoreCase(dbType));

        String rule;
        if(connectFlag) {
            String dataColumn = dimAttrBean.getFieldName();
            String dataFormat = dimAttrBean.getAttrRule();
            rule=DBFactory.getInstance(dbType).getDateFormat(dataColumn,dataFormat);
            // 使用序号作为字段名
            if(sparkHiveFlag){
                groupBySql.append(dimAttrBean.getAttrId())
                        .append(index);
            } else {
                groupBySql.append(rule);
            }
            // The alias is attrId followed by index, for example attrId "d" and index 3 give "...
            // as d3", which is the same text the Spark/Hive branch put in the group by.
            rule += " as " + dimAttrBean.getAttrId()+index;
        } else {
            rule = SqlStatementPlatFormUtils.customAttrSql(dimAttrBean,null);
            // The rule must contain " as ": the group by takes everything before the last
            // occurrence, so "expr as x" contributes "expr".
            groupBySql.append(rule.substring(0, rule.lastIndexOf(" as ")));
        }
        // No separator is appended to either builder here.
        selectSql.append(rule);
    }

    /**
     * 个性化属性处理
     */
    public static void buildPersonalAttr(boolean connectFlag,
                                         DataAttrBean attrBean,
                                         String dbType,
                                         StringBuilder selectSql) {
        String rule;
        if(connectFlag) {
            String dataColumn = attrBean.getFieldName();
            String dataFormat = attrBean.getAttrRule();
            rule=DBFactory.getInstance(dbType).getDateFormat(dataColumn,dataFormat);
        } else {
            // Without a connection, the source attribute id is appended as-is, with no alias.
            rule = attrBean.getSourceAttrId();
        }

        selectSql.append(rule);
    }
}
