/*
 * Builds scatter points, one JSON object per row. In each object, group is the "||"-joined
 * dimension label and dimKey holds the raw values of dimensions that have a dimId and isFanyi()
 * true. value is an array holding every attribute of the row, and name holds the matching
 * attribute names. Dimension labels are replaced through dimCacheMap as in ChartsUtils. Graph
 * columns are not read, so the attribute columns follow the dimensions directly.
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

public class ScatterChartsUtils extends ChartsUtils {

    /**
     * @desc 散点图数据拼装方法
     * 
     * @param dataList
     * @param paramBean
     * @param dimCacheMap
     * @return String
     * @throws SQLException
     */
    @Override
    public String buildDataJson(List<List<ResultBean>> dataList,
            ChartParamBean paramBean,
            Map<String, Map<String, String>> dimCacheMap)
            throws SQLException {
        List<DataAttrBean> dimArray = paramBean.getDimArray();
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        JSONArray jsonArray = new JSONArray();
        String tmpDimKey = "";
        String tmpDimInfo = "";
        String dimId = "";
        DataAttrBean dimBean = null;
        String dimTxt = "";
        // A null dataList yields "[]".
        if (null != dataList) {
            for (int k = 0; k < dataList.size(); k++) {
                List<ResultBean> colList = dataList.get(k);
                dimTxt = "";
                tmpDimKey = "";
                // Labels are built as in ChartsUtils: with dims A (dimId set, isFanyi) and B, raw
                // values "01" and "2020", and "01" mapped to "North", group is "North||2020" and
                // dimKey is "01".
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
                //多属性的时候，一列数值表示一个点，value属性应该是个数值
                int attrSize = attrArray.size();
                // valArray and nameArray share indices, so value[i] is the attribute named
                // name[i].
                Object valArray[] = new Object[attrSize];
                String[] nameArray = new String[attrSize];
                for (int i = 0; i < attrSize; i++) {
                    // Attribute i is column i + dimArray.size(); with one dimension, attribute 0
                    // is column 1.
                    ResultBean rsBean = colList.get(i + dimArray.size());
                    String attrTxt = rsBean.getColumnValue();
                    DataAttrBean atBean = attrArray.get(i);
                    // name uses getAttrName rather than the modifyName that the other chart
                    // builders use.
                    String attrName = atBean.getAttrName();
                    nameArray[i] = attrName;
                    // The text stays a string only when the attribute has no funcId and its
                    // attrType is not "1"; otherwise it is converted by
                    // StringTools.convertIntoDouble, with 0D as the default.
                    if ((StringTools.isEmpty(atBean.getFuncId()))
                            && (!("1".equals(atBean.getAttrType())))) {
                        valArray[i] = attrTxt;
                    } else {
                        Double db =
                                StringTools.convertIntoDouble(attrTxt, 0D);
                        valArray[i] = db;
                    }
                }
                JSONObject jsob = new JSONObject();
                jsob.put("group", dimTxt); // 对应于X轴显示的值,用于分组时展现数据
                jsob.put("dimKey", tmpDimKey); // 用于记录原维度值
                jsob.put("value", valArray);
                jsob.put("name", nameArray);
                jsonArray.add(jsob);
            }
        }
        return jsonArray.toString();
    }

}
