/*
 * Builds gauge data from the first result row only, emitting one {name, value} object per
 * attribute, where name is the attribute's modifyName and value its raw column text.
 */
package org.bi.platform.service.dataview.charts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.bi.bace.ResultBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;

public class GaugeChartsUtils extends ChartsUtils {

    /**
     * 抽象转换字符串函数
     * 
     * @param dataList
     * @param paramBean
     * @param dimCacheMap
     * @return
     * @throws SQLException
     */
    @Override
    public String buildDataJson(List<List<ResultBean>> dataList,
            ChartParamBean paramBean,
            Map<String, Map<String, String>> dimCacheMap)
            throws SQLException {
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        JSONArray jsonArray = new JSONArray();
        String attrTxt = "";
        String name = "";
        ResultBean rsBean = null;
        DataAttrBean attrBean = null;
        List<ResultBean> colList = null;
        // A null or empty dataList yields "[]"; rows after the first are ignored.
        if (null != dataList) {
            // 仅使用第一行数据
            if (dataList.size() > 0) {
                colList = dataList.get(0);
                for (int i = 0; i < attrArray.size(); i++) {

                    attrBean = attrArray.get(i);
                    // Columns are read from index 0 with no dimension or graph offset, so the row
                    // must hold the attribute columns first and in attrArray order; a shorter row
                    // throws IndexOutOfBoundsException.
                    rsBean = colList.get(i);
                    attrTxt = rsBean.getColumnValue();
                    name = attrBean.getModifyName();
                    JSONObject jsob = new JSONObject();
                    jsob.put("name", name);
                    jsob.put("value", attrTxt);
                    jsonArray.add(jsob);
                }
            }
        }
        return jsonArray.toString();
    }

}
