/*
 * Builds indicator data: for each row and each attribute it emits {attrName, value, attrPostfix},
 * where attrName is the modifyName and value is the column text, reformatted when the attribute
 * has a format code. formatValue reshapes only text that looks numeric and returns anything else
 * unchanged.
 */
package org.bi.platform.service.dataview.charts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bi.bace.ResultBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.util.StringTools;

public class IndicatorChartsUtils extends ChartsUtils {

    @Override
    public String buildDataJson(List<List<ResultBean>> dataList,
            ChartParamBean paramBean,
            Map<String, Map<String, String>> dimCacheMap)
            throws SQLException {
        List<DataAttrBean> attrArray = paramBean.getAttrArray();
        JSONArray jsonArray = new JSONArray();
        DataAttrBean attrBean = null;
        JSONObject jsob = null;
        ResultBean rsBean = null;
        String attrName = null;
        String attrPostFix = null;
        String attrFormat = null;
        String attrTxt = null;
        List<ResultBean> colList = null;
        // A null or empty dataList yields "[]". Columns are read from index 0 in attrArray order,
        // with no dimension offset.
        if (null != dataList && dataList.size() > 0) {
            for (int k = 0; k < dataList.size(); k++) {
                colList = dataList.get(k);
                for (int i = 0; i < attrArray.size(); i++) {
                    attrBean = attrArray.get(i);
                    jsob = new JSONObject();
                    rsBean = colList.get(i);
                    attrName = attrBean.getModifyName();
                    attrPostFix = attrBean.getAttrPostfix();
                    attrFormat = attrBean.getAttrFormat();
                    attrTxt = rsBean.getColumnValue();
                    if (StringTools.isNotEmpty(attrFormat)) {
                        attrTxt = formatValue(attrTxt, attrFormat);
                    }
                    jsob.put("attrName", attrName);
                    jsob.put("value", attrTxt);
                    jsob.put("attrPostfix", attrPostFix);
                    jsonArray.add(jsob);
                }
            }
        }
        return jsonArray.toString();
    }

    /**
     * Only text made of an optional minus, digits, an optional dot and more digits is formatted.
     * The pattern needs at least two digits, so "1.5" matches but "5" is returned as it is.
     */
    private String formatValue(String attrTxt, String attrFormat) {
        Pattern pattern = Pattern.compile("-?[0-9]+\\.?[0-9]+"); // 判断是否为数字的正则表达式
        Matcher isNum = pattern.matcher(attrTxt);
        if (isNum.matches()) {
            // NumberFormat.getInstance() follows the default locale, so grouping and decimal
            // separators follow it too; an unknown format code leaves the text unchanged.
            DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
            Double Double_attrTxt = Double.valueOf(attrTxt);
            // Code 1: the "###" pattern rounds to a whole number with no grouping, so 1234.56
            // becomes "1235".
            if (attrFormat.equals("1")) {// 整数
                format.applyPattern("###");
                attrTxt = format.format(Double_attrTxt);
            } else if (attrFormat.equals("2")) {// 千分位

                // Code 2 keeps the default grouping and drops decimals: 1234567.89 becomes
                // "1,234,568" in an English locale.
                format.setMaximumFractionDigits(0);
                attrTxt = format.format(Double_attrTxt);
            } else if (attrFormat.equals("3")) {// 百分比
                // The % pattern itself multiplies by 100, so 0.256 becomes "26%".
                format.applyPattern("###%");
                attrTxt = format.format(Double_attrTxt);
            } else if (attrFormat.equals("4")) {// 百分比,取整
                // Code 4 multiplies by hand and appends "%": 0.256 gives 25.6, shown as "26%". The
                // default grouping stays, so 12.5 gives "1,250%".
                format.setMaximumFractionDigits(0);
                Double Double_percent_attrTxt = Double_attrTxt * 100;
                attrTxt = format.format(Double_percent_attrTxt) + "%";
            } else if (attrFormat.equals("5")) {// 百分比，保留4位小数
                // 0.25678 becomes "25.68%".
                format.applyPattern("###0.00%");
                attrTxt = format.format(Double_attrTxt);
            } else if (attrFormat.equals("6")) {// 百分比，保留2位小数
                // 0.25678 times 100 is 25.678, shown with at most two decimals as "25.68%".
                format.setMaximumFractionDigits(2);

                Double Double_percent_attrTxt = Double_attrTxt * 100;
                attrTxt = format.format(Double_percent_attrTxt) + "%";
            }
        }
        return attrTxt;
    }

}
