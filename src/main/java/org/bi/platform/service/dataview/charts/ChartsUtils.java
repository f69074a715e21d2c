/*
 * Turns query rows into a JSON array string of chart points, one object per row and per attribute.
 * Each row's columns are read by position: dimension columns first, then graph columns, then
 * attribute columns, so the ChartParamBean lists must match the query's column order. A dimension
 * or graph value whose bean has a dimId and isFanyi() true is replaced with its dimCacheMap text
 * when that text is non-empty. Subclasses override buildDataJson to lay out the same rows for
 * other chart kinds.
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
import org.bi.util.StringTools;

public class ChartsUtils {

    /**
     * 抽象转换字符串函数
     * 
     * @param dataList
     * @param paramBean
     * @param dimCacheMap
     * @return
     * @throws SQLException
     */
    public String buildDataJson(List<List<ResultBean>> dataList,
            ChartParamBean paramBean,
            Map<String, Map<String, String>> dimCacheMap)
            throws SQLException {
        List<DataAttrBean> dimArray = paramBean.getDimArray();
        List<DataAttrBean> graphArray = paramBean.getGraphArray();
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        JSONArray jsonArray = new JSONArray();
        String tmpDimKey = "";
        String tmpDimInfo = "";
        String dimId = "";
        DataAttrBean dimBean = null;
        String dimTxt = "";
        // A null dataList yields "[]", and so does an empty one.
        if (null != dataList) {
            for (int k = 0; k < dataList.size(); k++) {
                List<ResultBean> colList = dataList.get(k);
                dimTxt = "";
                tmpDimKey = "";
                // dimTxt joins every dimension's shown value with "||", while tmpDimKey joins only
                // the raw values of dimensions that have a dimId and isFanyi() true. Example: dims
                // A (dimId set, isFanyi) and B (no dimId), row values "01" and "2020", with A's
                // cache mapping "01" to "North": name is "North||2020" and dimKey is "01".
                for (int i = 0; i < dimArray.size(); i++) {
                    if (i != 0) {
                        dimTxt += "||";
                    }
                    ResultBean rsBean = colList.get(i);
                    tmpDimInfo = rsBean.getColumnValue();
                    dimBean = dimArray.get(i);
                    dimId = dimBean.getDimId();
                    if ((StringTools.isNotEmpty(dimId)) && (dimBean.isFanyi())) {
                        if (!StringTools.isEmpty(tmpDimKey)) {
                            tmpDimKey += "||";
                        }
                        tmpDimKey += tmpDimInfo;
                        // dimCacheMap must be non-null once such a dimension is met; a missing
                        // per-dimension map or an empty lookup result keeps the raw value.
                        Map<String, String> dimMap = dimCacheMap.get(dimId);
                        if (null != dimMap) {
                            String dimTmpTxt = dimMap.get(tmpDimInfo);
                            if (StringTools.isNotEmpty(dimTmpTxt)) {
                                tmpDimInfo = dimTmpTxt;
                            }
                        }
                    }
                    dimTxt += tmpDimInfo;
                }
                int grapSize = 0;
                StringBuffer attrBuf = new StringBuffer();
                // Graph columns sit right after the dimension columns. Their values, replaced
                // where mapped, are joined with "||" into one label that every attribute of the
                // row shares, and grapSize shifts the attribute column offset.
                if (null != graphArray && graphArray.size() > 0) {
                    grapSize = graphArray.size();
                    for (int z = 0; z < graphArray.size(); z++) {
                        DataAttrBean grapDimBean = graphArray.get(z);
                        String grapDimId = grapDimBean.getDimId();
                        ResultBean grapBean =
                                colList.get(z + dimArray.size());
                        String attrName = grapBean.getColumnValue();
                        if ((StringTools.isNotEmpty(grapDimId))
                                && (grapDimBean.isFanyi())) {
                            Map<String, String> grapDimMap = dimCacheMap
                                    .get(grapDimId);
                            if (null != grapDimMap) {
                                String dimTmpTxt = grapDimMap.get(attrName);
                                if (StringTools.isNotEmpty(dimTmpTxt)) {
                                    attrName = dimTmpTxt;
                                }
                            }
                        }
                        if (z > 0) {
                            attrBuf.append("||");
                        }
                        attrBuf.append(attrName);
                    }
                }
                for (int i = 0; i < attrArray.size(); i++) {
                    String attrTxt = "";
                    String attrName = "";
                    DataAttrBean attrBean = attrArray.get(i);
                    JSONObject jsob = new JSONObject();
                    // Attribute i reads column i + dimArray.size() + grapSize; with 2 dimensions
                    // and 1 graph column, attribute 0 is column 3.
                    ResultBean rsBean =
                            colList.get(i + dimArray.size() + grapSize);
                    attrTxt = rsBean.getColumnValue();
                    // With graph columns, every attribute of a row is grouped under the joined
                    // graph label; otherwise each attribute is grouped under its own modifyName.
                    if (grapSize > 0) {
                        attrName = attrBuf.toString();
                    } else {
                        attrName = attrBean.getModifyName();
                    }
                    jsob.put("name", dimTxt); // 用于分组时展现数据
                    jsob.put("dimKey", tmpDimKey); // 用于记录原维度值
                    jsob.put("group", attrName);
                    jsob.put("value", attrTxt);
                    jsonArray.add(jsob);
                }
            }
        }
        return jsonArray.toString();
    }
}
