/*
 * Flattens each result row into treemap entries, one per measure, reading columns by position:
 * dimension values first, then graph dimensions, then one column per measure. Each entry carries
 * the joined dimension text as its name, the measure value, and a path that prefixes the name with
 * either the joined graph-dimension values or the measure's display name.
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

public class TreemapChartsUtils extends ChartsUtils {

	/**
	 * Returns the entries as a JSON array string, which is empty when dataList is null.
	 */
	@Override
	public String buildDataJson(List<List<ResultBean>> dataList,
			ChartParamBean paramBean, Map<String,Map<String,String>> dimCacheMap) throws SQLException {
		List<DataAttrBean> dimArray = paramBean.getDimArray();
		List<DataAttrBean> graphArray = paramBean.getGraphArray();
		List<DataAttrBean> attrArray = paramBean.getAttrArray();
		JSONArray jsonArray = new JSONArray();
		if(null != dataList){
			//遍历数据
			for (int k = 0; k < dataList.size(); k++) {			
				List<ResultBean> colList = dataList.get(k);
				//维度值
				String dimTxt = "";
				String tmpDimKey = "";
				//遍历每行维数据
				for(int i=0;i<dimArray.size();i++){
					// Dimension values are joined with ||, each translated where a dimension id,
					// isFanyi and non-empty cached text allow it; untranslated codes 01 and 02
					// give 01||02.
					if(i!=0){
						dimTxt += "||";
					}
					ResultBean rsBean = colList.get(i);
					String tmpDimInfo = rsBean.getColumnValue();						
					DataAttrBean dimBean = dimArray.get(i);
					String dimId = dimBean.getDimId();
					//根据维表信息获取维表的真实结果
					if(StringTools.isNotEmpty(dimId) && dimBean.isFanyi()){
						if(!StringTools.isEmpty(tmpDimKey)){
							tmpDimKey += "||";
						}
						tmpDimKey += tmpDimInfo;
						//维表数据Map
						Map<String,String> dimMap = dimCacheMap.get(dimId);
						if(null != dimMap){
							String dimTmpTxt = dimMap.get(tmpDimInfo);
							if(StringTools.isNotEmpty(dimTmpTxt)){
								tmpDimInfo = dimTmpTxt;
							}
						}
					}
					dimTxt += tmpDimInfo;						
				}
				//增加对graph支持
				int grapSize = 0;
				StringBuffer attrBuf = new StringBuffer();
				if(null != graphArray && graphArray.size() >0){
					grapSize = graphArray.size();
					for(int z = 0;z < graphArray.size();z++){
						DataAttrBean grapDimBean = graphArray.get(z);
						String grapDimId = grapDimBean.getDimId();
						ResultBean grapBean = colList.get(z + dimArray.size());
						String attrName = grapBean.getColumnValue();
						//根据维表信息获取维表的真实结果
						if(StringTools.isNotEmpty(grapDimId) && grapDimBean.isFanyi()){
							Map<String,String> grapDimMap = dimCacheMap.get(grapDimId);
							if(null != grapDimMap){
								String dimTmpTxt = grapDimMap.get(attrName);
								if(StringTools.isNotEmpty(dimTmpTxt)){
									attrName = dimTmpTxt;
								}
							}
						}
						if(z>0){
							attrBuf.append("||");
						}
						attrBuf.append(attrName);
					}
				}	
				//组装JSON
				for(int i=0;i<attrArray.size();i++){
					String attrTxt = "";					
					String attrName = "";
					DataAttrBean attrBean = attrArray.get(i);					
					JSONObject jsob = new JSONObject();
					ResultBean rsBean = colList.get(i + dimArray.size() + grapSize);
					attrTxt = rsBean.getColumnValue();
					// With graph dimensions every measure of the row shares the graph label in its
					// path, so graph text X and name A||B give X/A||B; otherwise the measure's
					// display name takes the place of X.
					if(grapSize>0){
						attrName = attrBuf.toString();
					}else{
						attrName = attrBean.getModifyName();
					}
					//矩形树图数据格式
					jsob.put("name", dimTxt);
					jsob.put("value", attrTxt);
					jsob.put("path", attrName + "/" + dimTxt);
					jsonArray.add(jsob);
				}
					
			}
		}
		return jsonArray.toString();
	}

}
