/*
 * Builds heatmap cells from query rows, taking the first dimension as the x axis and the second as
 * the y axis. Dimension and graph labels are built and replaced through dimCacheMap the same way
 * as in ChartsUtils, then each distinct x and y label gets an index in order of first appearance.
 * Each attribute of a row becomes a cell whose value is [xIndex, yIndex, number]. After all rows,
 * every x/y pair that has no cell is added with value 0, so the grid is complete.
 */
package org.bi.platform.service.dataview.charts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bi.bace.ResultBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.util.StringTools;

public class HeatmapChartsUtils extends ChartsUtils {

    /**
     * 热力图数据拼装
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
        List<DataAttrBean> dimArray = paramBean.getDimArray();
        List<DataAttrBean> graphArray = paramBean.getGraphArray();
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        JSONArray jsonArray = new JSONArray();
        String tmpDimKey = "";
        String tmpDimInfo = "";
        String xName = "";
        String yName = "";
        String dimId = "";
        DataAttrBean dimBean = null;
        String dimTxt = "";
        if (null != dataList) {
            // xDimList and yDimList hold the distinct axis labels in first-seen order, and their
            // positions are the cell coordinates; subIdx records the name of every cell built from
            // a row, for the padding pass.
            List<String> xDimList = new ArrayList<String>();
            List<String> yDimList = new ArrayList<String>();
            List<String> subIdx = new ArrayList<String>();
            String groupName = "";
            for (int k = 0; k < dataList.size(); k++) {
                List<ResultBean> colList = dataList.get(k);
                dimTxt = "";
                tmpDimKey = "";
                // dimList holds the shown value of each dimension in dimArray order; the axis
                // labels are taken from its first two entries.
                List<String> dimList = new ArrayList<String>();
                List<String> dimKeyList = new ArrayList<String>();
                for (int i = 0; i < dimArray.size(); i++) {
                    if (i != 0) {
                        dimTxt += "||";
                    }
                    ResultBean rsBean = colList.get(i);
                    tmpDimInfo = rsBean.getColumnValue();
                    dimBean = dimArray.get(i);
                    dimId = dimBean.getDimId();
                    // Untranslated dimensions add their raw value to dimList, while translated
                    // ones add the dimCacheMap lookup result, or the raw value when there is none.
                    if ((StringTools.isNotEmpty(dimId)) && (dimBean.isFanyi())) {
                        if (!StringTools.isEmpty(tmpDimKey)) {
                            tmpDimKey += "||";
                        }
                        tmpDimKey += tmpDimInfo;
                        dimKeyList.add(tmpDimInfo);
                        Map<String, String> dimMap = dimCacheMap.get(dimId);
                        if (null != dimMap) {
                            String dimTmpTxt = dimMap.get(tmpDimInfo);
                            if (StringTools.isNotEmpty(dimTmpTxt)) {
                                tmpDimInfo = dimTmpTxt;
                            }
                        }
                        dimList.add(tmpDimInfo);
                    } else {
                        dimList.add(tmpDimInfo);
                    }
                    dimTxt += tmpDimInfo;
                }
                int grapSize = 0;
                StringBuffer attrBuf = new StringBuffer();
                // Graph columns follow the dimensions and are joined with "||" into one group
                // label, exactly as in ChartsUtils.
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
                // At least two dimensions are required; with fewer, dimList.get(1) throws
                // IndexOutOfBoundsException. Labels are the replaced values, so two raw codes
                // mapped to the same text share one axis slot.
                xName = dimList.get(0);
                yName = dimList.get(1);
                // The contains checks keep each list distinct, so a label's index never changes
                // once it is assigned. Example: rows (A,X), (B,X), (A,Y) give the x list [A,B] and
                // the y list [X,Y], and the third row's cell sits at [0,1].
                if (!xDimList.contains(xName)) {
                    xDimList.add(xName);
                }
                if (!yDimList.contains(yName)) {
                    yDimList.add(yName);
                }
                for (int i = 0; i < attrArray.size(); i++) {
                    String attrTxt = "";
                    String attrName = "";
                    DataAttrBean attrBean = attrArray.get(i);
                    JSONObject jsob = new JSONObject();
                    ResultBean rsBean =
                            colList.get(i + dimArray.size() + grapSize);
                    attrTxt = rsBean.getColumnValue();
                    if (grapSize > 0) {
                        attrName = attrBuf.toString();
                    } else {
                        attrName = attrBean.getModifyName();
                    }
                    // groupName ends up as the last cell's group and is reused for every padding
                    // cell.
                    groupName = attrName;
                    jsob.put("name", dimTxt); // 用于分组时展现数据
                    jsob.put("xname", dimList.get(0));
                    jsob.put("yname", dimList.get(1));
                    jsob.put("group", attrName);
                    // attrTxt must parse as a double; null or non-numeric text makes
                    // Double.valueOf throw. curValue carries the number alone, while value holds
                    // the [x, y, number] triple.
                    jsob.put("curValue", Double.valueOf(attrTxt));
                    List<Double> valueList = new ArrayList<>();
                    valueList.add(Double.valueOf(xDimList.indexOf(xName)));
                    valueList.add(Double.valueOf(yDimList.indexOf(yName)));
                    valueList.add(Double.valueOf(attrTxt));
                    jsob.put("value", valueList);
                    jsonArray.add(jsob);
                    // subIdx stores the whole "||"-joined name, so the padding check matches its
                    // x||y form only when there are exactly two dimensions.
                    subIdx.add(dimTxt);
                }
            }

            //补全缺失数据
            for (int i = 0; i < xDimList.size(); i++) {
                for (int j = 0; j < yDimList.size(); j++) {
                    String dimName = xDimList.get(i) + "||" + yDimList.get(j);
                    if (!subIdx.contains(dimName)) {
                        JSONObject jsob = new JSONObject();
                        jsob.put("name", dimName);
                        jsob.put("xname", xDimList.get(i));
                        jsob.put("yname", yDimList.get(j));
                        jsob.put("group", groupName);
                        List<Double> valueList = new ArrayList<>();
                        valueList.add(Double.valueOf(i));
                        valueList.add(Double.valueOf(j));
                        valueList.add(Double.valueOf(0));
                        jsob.put("value", valueList);
                        jsonArray.add(jsob);
                    }
                }
            }
        }
        return jsonArray.toString();
    }
}
