/*
 * Creates derived attributes for a data set and stores each one as an attribute row plus a rule
 * row through the MyBatis DAO. getDateAttrList reads the common attributes that can be built on,
 * gathering them across the underlying data ids when the data type is "7". saveDataAttrRule,
 * addAttrInfo and savePersonalAttr each give the new attribute an order id one above the value
 * from queryMaxOrderByDataId and insert the attribute before its rule. savePersonalAttr turns a
 * JSON list of condition/result rules into a SQL CASE expression, using the private helpers to
 * classify tokens, write values and decide whether the column is numeric.
 */
package org.bi.platform.service.dataview.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.platform.service.dataview.bean.AttrRuleBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.resmanage.util.DataConstant;
import org.bi.util.Constant;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;
import org.bi.webbace.util.mybatis.BaseModule;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AttrCustomModule extends BaseModule
{
    private Logger logger = LogManager.getLogger(this.getClass());

    /**
     * Used only by savePersonalAttr to read the connection's database type, which decides whether
     * numeric comparison values get a cast to double.
     */
    @Autowired
    private DataViewModule dataViewModule;

    /**
     * Tokens of a rule's conditionSql that are copied into the SQL as they are; matching is exact
     * and case-sensitive, so "AND" counts as a condition operand.
     */
    private static String[] symbolArray = new String[]{"(",")","and","or"};


    /**
     *
     * @Function: AttrCustomModule::getDateAttrList
     * @Description: 获取属性列表（无分组）
     *
     */
    public List<DataAttrBean> getDateAttrList(String dataId, String dataType)
    {
        // One query bean is reused for every lookup: attrType "2" and the common attribute class
        // stay fixed while only the data id changes.
        DataAttrBean dataAttrBean = new DataAttrBean();
        List<DataAttrBean> dataAttrBeanList = new ArrayList<DataAttrBean>();
        dataAttrBean.setAttrType("2");
        dataAttrBean.setAttrClass(Constant.DATA_ATTR_CLASS_COMMON);
        // Data type "7" spans several data sets, so attributes are gathered from each underlying
        // data id in the order the mapper returns them; that branch always returns a list, while
        // the other returns whatever selectList gives.
        if("7".equals(dataType))
        {
            List<String> viewDataIds = getDAO().selectList("AttrCustomMapper.queryViewDataIds", dataId);
            if(null != viewDataIds && viewDataIds.size() > 0)
            {
                String[] viewDataIdArray = viewDataIds.toArray(new String[viewDataIds.size()]);
                for(String viewDataId : viewDataIdArray)
                {
                    dataAttrBean.setDataId(viewDataId);
                    List<DataAttrBean> dataAttrBeanList1 = getDAO().selectList("DataViewMapper.queryAttrByDataId", dataAttrBean);
                    if(null != dataAttrBeanList1)
                    {
                        dataAttrBeanList.addAll(dataAttrBeanList1);
                    }
                }
            }
        }
        else
        {
            dataAttrBean.setDataId(dataId);
            dataAttrBeanList = getDAO().selectList("DataViewMapper.queryAttrByDataId", dataAttrBean);
        }

        return dataAttrBeanList;
    }


    /**
     *
     * @Function: AttrCustomModule::saveDataAttrRule
     * @Description: 保存日期属性分组
     *
     */
    public JSONObject saveDataAttrRule(String userId, String dataId, String dataType, String attrId, String viewAttrId, String attrName, String groupId, String formatRule)
    {
        DataAttrBean dataAttrBean = new DataAttrBean();
        dataAttrBean.setAttrId(attrId.toUpperCase());
        // The source attribute is looked up by upper-cased id and serves as the template, so every
        // field not overwritten below is carried over from it.
        DataAttrBean dataAttrBean1 = (DataAttrBean) getDAO().selectOne("AttrCustomMapper.queryAttrByAttrId", dataAttrBean);
        dataAttrBean1.setDataId(dataId);
        // Field name depends on the data type: "5" keeps the source column name, "7" takes the
        // view attribute id, and any other type stores the format pattern itself.
        if ("5".equals(dataType))
        {
            //数据库关联不修改字段名
        }
        else if ("7".equals(dataType))
        {
            dataAttrBean1.setFieldName(viewAttrId);
        }
        else
        {
            dataAttrBean1.setFieldName(formatRule);
        }
        // The new id is the attribute prefix plus a timestamp, and diyRelation keeps the source
        // attribute id so the derived attribute still refers to it.
        String newAttrId = Constant.DATA_ATTR_PREFIX + DateUtil.getTimeStamp();
        dataAttrBean1.setDiyRelation(attrId);
        dataAttrBean1.setAttrId(newAttrId);
        dataAttrBean1.setAttrName(attrName);
        dataAttrBean1.setGroupId(groupId);
        dataAttrBean1.setAttrClass(Constant.DATA_ATTR_CLASS_FORMAT);
        // The format is matched ignoring case: "yyyy" gives filter type 5, "yyyy-mm" gives 4, and
        // any other pattern, such as "YYYY-MM-DD", gives 6.
        if(formatRule.equalsIgnoreCase("YYYY"))
        {
            dataAttrBean1.setFilterType("5");
        }
        else if (formatRule.equalsIgnoreCase("YYYY-MM"))
        {
            dataAttrBean1.setFilterType("4");
        }
        else
        {
            dataAttrBean1.setFilterType("6");
        }

        dataAttrBean1.setIsUsed(DataConstant.DATA_USED);
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Order id is one more than the first row returned, so 12 becomes 13; with no row
            // nothing is inserted and resFlag is "false", while an exception gives "fail".
            List<DataAttrBean> attrOrderList = getDAO().selectList("AttrCustomMapper.queryMaxOrderByDataId", dataId);
            if (attrOrderList != null && attrOrderList.size() > 0)
            {
                DataAttrBean attrOrderBean = attrOrderList.get(0);
                dataAttrBean1.setOrderId(attrOrderBean.getOrderId() + 1);
                dataAttrBean1.setAdminId(userId);
                dataAttrBean1.setAdminTime(DateUtil.getDateTime());

                AttrRuleBean attrRuleBean = new AttrRuleBean();
                attrRuleBean.setAttrId(newAttrId);
                attrRuleBean.setDataId(dataId);
                // The rule stores the format and the source attribute id joined by DATA_COMMA,
                // keeping both needed to rebuild the formatted value.
                attrRuleBean.setAttrRule(formatRule+ DataConstant.DATA_COMMA+attrId);

                getDAO().insert("AttrCustomMapper.insertDataAttr", dataAttrBean1);
                getDAO().insert("AttrCustomMapper.insertAttrRule", attrRuleBean);

                jsonObject.put("resFlag", "success");
            }
            else
            {
                jsonObject.put("resFlag", "false");
            }
        }
        catch(Exception e)
        {
            logger.error("error:",e);
            jsonObject.put("resFlag", "fail");
        }

        return jsonObject;
    }
    /**
     * Inserts a numeric attribute described by attrBean, whose data id and column scale the caller
     * sets; the id is fetched before the try block, so a SQLException there reaches the caller
     * instead of becoming a resFlag.
     */
    public JSONObject addAttrInfo(String attrRule,String dbConnectAttrRule, String viewAttrRule, String attrName, String dataType, DataAttrBean attrBean, String userId) throws SQLException
    {
        JSONObject json = new JSONObject();
        String attrId = UniqueCodeUtil.queryAttrId(getDAO());
        String dateTime = DateUtil.getToday("yyyy-MM-dd HH:mm:ss");
        try
        {
            List<DataAttrBean> attrOrderList =  getDAO().selectList("AttrCustomMapper.queryMaxOrderByDataId",attrBean.getDataId());
            if(attrOrderList!=null && attrOrderList.size()>0)
            {
                DataAttrBean attrOrderBean = attrOrderList.get(0);
                attrBean.setAttrId(attrId);
                attrBean.setAttrName(attrName);
                // Import type and column length come from the row holding the highest order id;
                // with length 18 and scale 2 the column type becomes "decimal(18,2)".
                attrBean.setImportType(attrOrderBean.getImportType());
                attrBean.setColumnLength(attrOrderBean.getColumnLength());
                attrBean.setColumnType("decimal("+attrOrderBean.getColumnLength()+","+attrBean.getColumnScale()+")");
                attrBean.setAdminId(userId);
                // Same data-type choice as for the rule row below: "5" takes the database
                // expression, "7" the view expression, anything else the import expression, while
                // diyRelation always keeps attrRule.
                if("5".equals(dataType))
                {
                    attrBean.setFieldName(dbConnectAttrRule);
                }
                else if("7".equals(dataType))
                {
                    //关联视图
                    attrBean.setFieldName(viewAttrRule);
                }
                else
                {
                    attrBean.setFieldName(attrRule);
                }

                attrBean.setDiyRelation(attrRule);
                attrBean.setAdminTime(dateTime);
                attrBean.setIsUsed(DataConstant.DATA_USED);

                attrBean.setOrderId(attrOrderBean.getOrderId() + 1);
                // The attribute row is inserted before its rule row; an exception from either
                // insert is logged and reported as resFlag "fail".
                getDAO().insert("AttrCustomMapper.insertDataAttr", attrBean);

                AttrRuleBean attrRuleBean = new AttrRuleBean();
                attrRuleBean.setAttrId(attrId);
                attrRuleBean.setDataId(attrBean.getDataId());

                if("5".equals(dataType))
                {
                    //数据库关联表
                    attrRuleBean.setAttrRule(dbConnectAttrRule);
                }
                else if("7".equals(dataType))
                {
                    //关联视图
                    attrRuleBean.setAttrRule(viewAttrRule);
                }
                else
                {
                    //导入数据
                   attrRuleBean.setAttrRule(attrRule);
                }


                getDAO().insert("AttrCustomMapper.insertAttrRule", attrRuleBean);


                json.put("resFlag", "success");
            }
            else
            {
                json.put("resFlag", "fail");
            }
        }
        catch(Exception e)
        {
            logger.error("error:",e);
            json.put("resFlag", "fail");
        }

        return json;
    }


    /**
     *
     * @Function: AttrCustomModule::savePersonalAttr
     * @Description: 自定义指标
     *
     */
    public JSONObject savePersonalAttr(String userId,String dataId, String dataType,String attrId, String attrName,
                                       String groupId, String rule)
    {
        JSONObject jsonObject = new JSONObject();
        DataAttrBean dataAttrBean = new DataAttrBean();
        // Whether every result is numeric is decided once, before any SQL is built, because all
        // THEN branches of the CASE must share one type.
        JSONArray ruleJsonArray = JSON.parseArray(rule);
        boolean isAllResultAttrNum = isAllNumber(ruleJsonArray);
        StringBuilder sql = new StringBuilder("case ");//sql的case块
        //获取每个case块的sql
        for(Object object : ruleJsonArray)
        {
            JSONObject ruleJsonObject = (JSONObject)object;
            //获取每条规则条件的逻辑(and|or)
            String conditionSql = ruleJsonObject.getString("conditionSql");
            // Tokens are split on single spaces, so "( a and b )" gives five tokens; a double
            // space yields an empty token, which is not a symbol and so consumes a condition
            // value.
            String[] conditionFactor =  conditionSql.trim().split(" ");
            String conditionVal = ruleJsonObject.getString("conditionVal");//获取每个逻辑组合内的所有条件
            JSONArray conditionValArray = JSON.parseArray(conditionVal);
            //拼接when之后的sql
            sql.append("when ");
            // i indexes conditionValArray and advances once per non-symbol token, so condition
            // values must be listed in the same order as the operands in conditionSql.
            int i = 0;
            for(String factor : conditionFactor)
            {
                if(isSymbolInArray(factor,symbolArray))
                {
                    //拼接逻辑块的括号
                    sql.append(" ").append(factor).append(" ");
                }
                else
                {
                    //每个条件块内拼接条件的sql
                    JSONObject conditionValObj = (JSONObject)conditionValArray.get(i);
                    ++i;

                    String attrType = conditionValObj.getString("attrType");

                    // For imported data the token itself is the column; data type "5" replaces it
                    // with fieldName and "7" with attrDataId.fieldName.
                    if ("5".equals(dataType))//判断是数据库关联的类型
                    {
                        //数据库关联
                        factor = conditionValObj.getString("fieldName");
                    }
                    else if ("7".equals(dataType))
                    {
                        //关联视图
                        factor = conditionValObj.getString("attrDataId")+"."+conditionValObj.getString("fieldName");
                    }

                    //维度转换
                    if("dimId".equals(conditionValObj.getString("conditionOptionValue")))
                    {
                        //维度字段IN
                        String dimIdStr = conditionValObj.getString("conditionRealValue");//返回value值
                        //逐个加单引号（转义其中的单引号）写入，数字类型由数据库按列类型转换
                        String[] dimIdArray = dimIdStr.split(",");
                        dimIdStr = StringTools.arryToStr(dimIdArray);

                        sql.append(factor).append(" in ").append("(").append(dimIdStr).append(")");
                    }
                    else
                    {
                        // Options and labels are comma pairs: the first part is a match or
                        // lower-bound operator, the optional second an upper bound. For example
                        // options "moreEq_2,less", labels "10,20" and attrType "1" on operand f
                        // produce "(f >= 10 and f < 20)".
                        String[] conditionOptionValue = conditionValObj.getString("conditionOptionValue").split(",");
                        String[] conditionLabelValue = conditionValObj.getString("conditionLabelValue").split(",");

                        String preOption = conditionOptionValue[0];
                        String sufOption = conditionOptionValue.length > 1 ? conditionOptionValue[1] : "";
                        // sqlValue writes numeric labels as plain numbers and doubles quotes in
                        // others; a non-numeric label on a numeric attribute throws
                        // NumberFormatException out of this method.
                        String preLabel = sqlValue(conditionLabelValue[0], attrType);
                        String sufLabel = conditionLabelValue.length > 1 ? sqlValue(conditionLabelValue[1], attrType) : "";
                        //构造sql
                        DBInfoBean connectDBInfo = dataViewModule.getConnectDBInfo(dataId,dataType);
                        String dbType = null;
                        if (null != connectDBInfo)
                        {
                            dbType = connectDBInfo.getDbType();
                        }

                        if(StringTools.isNotEmpty(sufOption) && StringTools.isNotEmpty(sufLabel))
                        {
                            sql.append("(");
                        }

                        if(StringTools.isNotEmpty(preOption) && StringTools.isNotEmpty(preLabel))
                        {
                            if(null != dbType && "spark".equals(dbType))
                            {
                                if("1".equals(attrType))
                                {
                                    if("eq_3".equals(preOption) || "more_2".equals(preOption) || "moreEq_2".equals(preOption))
                                    {
                                        preLabel = "cast("+preLabel +" as double)";
                                    }
                                }
                            }

                            // The like forms always put the label inside quotes and percent signs,
                            // whatever the attribute type: like_9 matches anywhere, leftLike_9 a
                            // prefix, rightLike_9 a suffix.
                            if("like_9".equals(preOption))
                            {
                                sql.append(factor).append(" like ").append("'%").append(preLabel).append("%'");
                            }
                            else if("leftLike_9".equals(preOption))
                            {
                                sql.append(factor).append(" like ").append("'").append(preLabel).append("%'");
                            }
                            else if("rightLike_9".equals(preOption))
                            {
                                sql.append(factor).append(" like ").append("'%").append(preLabel).append("'");
                            }
                            else if("eq_3".equals(preOption))
                            {
                                sql.append(factor).append(" = ");
                                // Numeric attributes (attrType "1") are compared unquoted and
                                // every other type as a quoted string; a preOption not listed here
                                // appends nothing.
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                                sql.append(preLabel);
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }

                            }
                            else if ("more_2".equals(preOption))
                            {
                                sql.append(factor).append(" > ");
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                                sql.append(preLabel);
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                            }
                            else if ("moreEq_2".equals(preOption))
                            {
                                sql.append(factor).append(" >= ");
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                                sql.append(preLabel);
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                            }
                        }

                        if(StringTools.isNotEmpty(sufOption) && StringTools.isNotEmpty(sufLabel))
                        {
                            if(null != dbType && "spark".equals(dbType))
                            {
                                if("1".equals(attrType))
                                {
                                    sufLabel = "cast("+sufLabel +" as double)";
                                }
                            }

                            // The and between the bounds is written only when a lower bound was
                            // written, so a suffix alone gives "(f < 20)".
                            if(StringTools.isNotEmpty(preOption) && StringTools.isNotEmpty(preLabel))
                            {
                                sql.append(" and ");
                            }

                            if ("less".equals(sufOption))
                            {
                                sql.append(factor).append(" < ");
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                                sql.append(sufLabel);
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                            }
                            else if ("lessEq".equals(sufOption))
                            {
                                sql.append(factor).append(" <= ");
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                                sql.append(sufLabel);
                                if(!"1".equals(attrType))
                                {
                                    sql.append("'");
                                }
                            }
                            // Closes the parenthesis opened earlier under the same suffix check.
                            sql.append(")");
                        }
                    }
                }
            }

            //获取目标结果属性
            String resultType = ruleJsonObject.getString("resultType");
            // A single rule with an empty result becomes a yes/no flag: the CASE yields '是' when
            // the condition holds and '否' otherwise. The continue skips the column type settings
            // below, and since the array has one element the CASE is closed next.
            if (ruleJsonArray.size() == 1 && Constant.SEARCH_RESULT_NULL.equals(resultType))
            {
                //条件为一个，结果为空值，case转型，例如：时间段筛选查询
                String thenVal = "是";
                String elseVal = "否";
                sql.append(" then ").append("'").append(thenVal).append("'");
                sql.append(" else ").append("'").append(elseVal).append("'");
                continue;
            }
            else if(ruleJsonArray.size()==1 && StringTools.isNotEmpty(ruleJsonObject.getString("dimId")))
            {
                // The dimension id is kept only when there is exactly one rule.
                dataAttrBean.setDimId(ruleJsonObject.getString("dimId"));
            }

            String attrClass = ruleJsonObject.getString("resultAttrClass");
            String thenVal;
            String resultAttrId = ruleJsonObject.getString("resultAttrId");
            // The THEN value depends on the result class: the field name for database-linked or
            // format results, dataId.fieldName for view-linked attribute results, the stored CASE
            // rule of another custom attribute for report-class results, and otherwise
            // resultAttrId as written.
            if(("5".equals(dataType)&& Constant.SEARCH_RESULT_ATTR.equals(attrClass))
                    ||Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass))
            {
                thenVal = ruleJsonObject.getString("resultAttrFieldName");//属性字段名
            }
            else if ("7".equals(dataType) && Constant.SEARCH_RESULT_ATTR.equals(attrClass))
            {
                //视图关联类型
                thenVal = ruleJsonObject.getString("resultAttrDataId")+"."+ ruleJsonObject.getString("resultAttrFieldName");
            }
            else if(Constant.DATA_ATTR_CLASS_REPORT.equals(attrClass))
            {
                //自定义分组类型
                AttrRuleBean attrRuleBean = (AttrRuleBean) getDAO().selectOne("AttrCustomMapper.queryCustomAttrRule", resultAttrId.toUpperCase());
                // The referenced attribute's rule SQL is embedded, nesting its CASE inside this
                // one, so the lookup must find a rule row.
                thenVal = attrRuleBean.getAttrRule();
            }
            else
            {
                thenVal = ruleJsonObject.getString("resultAttrId");//属性id
            }
            // When every result is numeric the column is DECIMAL(32,2) with attrType 1; otherwise
            // it is VARCHAR(1000) with attrType 3 and numeric results are cast so all branches are
            // strings. The flag is fixed for the loop, so each pass writes the same settings.
            if(isAllResultAttrNum)
            {
                sql.append(" then ").append(thenVal).append(" ");
                dataAttrBean.setColumnType("DECIMAL(32,2)");
                dataAttrBean.setColumnLength(32);
                dataAttrBean.setColumnScale(2);
                dataAttrBean.setAttrType("1");
            }
            else
            {
                if(isNumber(ruleJsonObject))
                {
                    sql.append(" then cast(").append(thenVal).append(" as varchar(1000)").append(") ");
                }
                else
                {
                    if (Constant.SEARCH_RESULT_CONSTANT.equals(resultType))
                    {
                        //结果为常量
                        sql.append(" then ").append("'").append(thenVal.replace("'", "''")).append("' ");
                    }
                    else
                    {
                        //其他结果
                        sql.append(" then ").append(thenVal).append(" ");
                    }
                }
                dataAttrBean.setColumnType("VARCHAR(1000)");
                dataAttrBean.setColumnLength(1000);
                dataAttrBean.setColumnScale(0);
                dataAttrBean.setAttrType("3");
            }
        }
        // No ELSE is written except in the yes/no case, so rows matching no WHEN get NULL under
        // standard SQL CASE rules.
        sql.append("end");

        //设置自定义指标Id
        if (StringTools.isEmpty(attrId))
        {
            try
            {
                attrId = UniqueCodeUtil.queryAttrId(getDAO());
            }
            catch (SQLException e)
            {
                logger.error(e.getMessage(), e);
                jsonObject.put("resFlag", "Fail");
                return jsonObject;
            }
        }

        //保存属性以及规则
        List<DataAttrBean> attrOrderList = getDAO().selectList("AttrCustomMapper.queryMaxOrderByDataId", dataId);
        // Without an order row nothing is saved and resFlag is "Fail"; these flags are
        // capitalised, unlike the lowercase ones of the other save methods.
        if (attrOrderList != null && attrOrderList.size() > 0)
        {
            //保存属性
            DataAttrBean attrOrderBean = attrOrderList.get(0);
            dataAttrBean.setOrderId(attrOrderBean.getOrderId() + 1);
            dataAttrBean.setDataId(dataId);
            dataAttrBean.setAttrId(attrId);
            dataAttrBean.setAdminId(userId);
            dataAttrBean.setIsUsed(DataConstant.DATA_USED);
            dataAttrBean.setAttrClass(Constant.DATA_ATTR_CLASS_PERSONAL);
            dataAttrBean.setAdminTime(DateUtil.getDateTime());
            dataAttrBean.setAttrName(attrName);
            dataAttrBean.setGroupId(groupId);
            // diyRelation keeps the raw rule JSON, while the rule row stores the generated CASE
            // SQL.
            dataAttrBean.setDiyRelation(rule);
            getDAO().insert("AttrCustomMapper.insertDataAttr", dataAttrBean);

            //保存属性规则
            AttrRuleBean attrRuleBean = new AttrRuleBean();
            attrRuleBean.setAttrId(attrId);
            attrRuleBean.setAttrRule(sql.toString());
            attrRuleBean.setDataId(dataId);
            getDAO().insert("AttrCustomMapper.insertAttrRule", attrRuleBean);
            jsonObject.put("resFlag", "Success");

        }
        else
        {
            jsonObject.put("resFlag", "Fail");
        }

        return jsonObject;
    }

    /**
     * 条件值写入规则SQL：数字类型按数值写（不是数值时抛出NumberFormatException），其他类型转义单引号
     */
    private static String sqlValue(String value, String attrType)
    {
        // Numeric values are parsed and rewritten in plain notation, so " 1E3 " becomes "1000"; an
        // empty numeric value falls through to quote doubling and comes back unchanged.
        if ("1".equals(attrType) && StringTools.isNotEmpty(value))
        {
            return new BigDecimal(value.trim()).toPlainString();
        }
        return value.replace("'", "''");
    }

    private boolean isSymbolInArray(String symbol, String[] symbolArray)
    {
        // Empty tokens never match, and the loop checks every entry even after a match, which does
        // not change the result.
        boolean flag=false;
        for(String s : symbolArray)
        {
            if(StringTools.isNotEmpty(symbol) && symbol.equals(s))
            {
                flag = true;
            }
        }
        return flag;
    }

    private boolean isAllNumber(JSONArray ruleJsonArray)
    {
        // An empty rule array counts as all numeric, since the loop never clears the flag.
        boolean flag = true;
        for(Object object : ruleJsonArray)
        {
            JSONObject ruleJsonObject = (JSONObject)object;
            if(!isNumber(ruleJsonObject))
            {
                flag = false;
                break;
            }
        }
        return flag;
    }

    /**
     * 结果是否是数字或者数字型常量
     */
    private boolean isNumber(JSONObject ruleJsonObject)
    {
        boolean flag = true;
        // The pattern [0-9]* accepts only unsigned digit strings, so "3.5" or "-1" is not numeric,
        // while an empty string is.
        Pattern pattern = Pattern.compile("[0-9]*");
        String resultType = ruleJsonObject.getString("resultType");
        String resultAttrType = ruleJsonObject.getString("resultAttrType");
        // Constant results are numeric when their text is all digits, attribute results when their
        // attribute type is "1", and any other result type is not numeric.
        if(Constant.SEARCH_RESULT_CONSTANT.equals(resultType))
        {
            //结果为常量
            String resultAttrId = ruleJsonObject.getString("resultAttrId");
            Matcher isConstantNum = pattern.matcher(resultAttrId);
            if (!isConstantNum.matches())
            {
                flag =  false;
            }
        }
        else if(Constant.SEARCH_RESULT_ATTR.equals(resultType))
        {
            if(!"1".equals(resultAttrType))
            {
                flag =  false;
            }
        }
        else
        {
            flag =  false;
        }
        return flag;
    }

}
