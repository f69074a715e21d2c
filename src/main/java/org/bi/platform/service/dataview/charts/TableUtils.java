/*
 * Turns grouped query results into the row, footer and status JSON for a crosstab grid whose
 * column layout comes from a header JSON. buildDataJson matches each measure cell to a leaf header
 * field by hashing the column-dimension values plus the measure name. It fills one bean array per
 * row-dimension value, then writes the rows out while carrying running subtotals into the header's
 * total columns and into an overall footer; offsetNum supports its scan for total columns.
 * buildTabDetDataJson and buildTabDetPageDataJson emit flat detail rows through addTabData, which
 * swaps a raw code for its dimension text when the cache has one.
 */
package org.bi.platform.service.dataview.charts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.bi.bace.MapBean;
import org.bi.bace.ResultBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.TabDataBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.util.ByteUtil;
import org.bi.util.StringTools;

public class TableUtils {

	/**
	 * Each inner list of dataList is one result row whose columns are, in order: the row dimension
	 * (only when the parameters have row attributes), the column dimensions, then the measures,
	 * where an avg measure takes two columns, sum then count. tabTitle must be a JSON array of
	 * header rows whose last row lists the leaf columns by field.
	 */
	public static JSONObject buildDataJson(List<List<ResultBean>> dataList,TableParamBean paramBean,String tabTitle,Map<String, Map<String, String>> dimCacheMap,boolean dimFlag,boolean cntFlag){
		
		JSONArray jsonArray = (JSONArray) JSONObject.parseArray(tabTitle);
		JSONArray chJsonArray = jsonArray.getJSONArray(jsonArray.size() - 1);
		Map<String,Integer> colsMap = new HashMap<String,Integer>();
		List<DataAttrBean> rowsAttrList = paramBean.getRowsData();
		int startNum = 0;//由于存在rows和无rows两种情况需要区分
		if(null != rowsAttrList && rowsAttrList.size() >0){
			startNum = 1;
		}
		//获取表头和数据ID的对应关系
		for(int k = 0;k < chJsonArray.size();k++ ){
			JSONObject jsob = chJsonArray.getJSONObject(k);
			String attrId = jsob.getString("field");
			// Slot 0 of every row array is kept for the row dimension when one exists, so leaf k
			// lands at k+1; the third leaf field maps to index 3 with rows and to index 2 without.
			colsMap.put(attrId, k+startNum);
		}
		int colsCnt = chJsonArray.size();
		//表头行数
		int rowsCnt = jsonArray.size();
		//各表头行中合计列的序号
		List<List<Integer>> cntList = null;
		//采集总计列信息
		if(cntFlag){
			// Each header row except the leaf row yields the leaf indexes covered by its 合计 cells;
			// a total cell reached at index 4 with colspan 2 adds 4 and 5.
			cntList = new ArrayList<List<Integer>>();
			for(int i=0;i<rowsCnt - 1;i++){
				JSONArray childArray = jsonArray.getJSONArray(i);
				List<Integer> childCntList = new ArrayList<Integer>();
				int colsIndex = startNum;
				for(int j=0;j<childArray.size();j++){
					JSONObject jsob = childArray.getJSONObject(j);
					int colspan = jsob.getIntValue("colspan");
					String title = jsob.getString("title");
					if("合计".equals(title)){
						for(int k = colsIndex;k<colsIndex + colspan;k++){
							childCntList.add(k);
						}
					}
					colsIndex += colspan;
					// Totals recorded for earlier header rows take leaf columns that have no cell
					// at this level, so the running index is pushed past each one lying before it.
					colsIndex += offsetNum(i,colsIndex,cntList);
				}
				cntList.add(childCntList);
			}
		}
		List<DataAttrBean> colsAttrList = paramBean.getColsData();
		List<DataAttrBean> attrList = paramBean.getAttrArray();
		int colsNum = colsAttrList.size();

		StringBuilder titleBuf = new StringBuilder();
		Map<String,TabDataBean[]> dataMap = new LinkedHashMap<String,TabDataBean[]>();

		int attrIndex = 0;
		TabDataBean[] tabArray = null;
		// Without row dimensions all results merge into one row stored under the fixed key AA0.
		if(startNum == 0){
			tabArray = new TabDataBean[colsCnt + startNum];
			dataMap.put("AA0", tabArray);
		}
		for(List<ResultBean> resList : dataList){
			if(startNum == 0){
				attrIndex = 0;
				titleBuf.setLength(0);
			}
			for(int i = 0;i<resList.size();i++){
				ResultBean resBean = resList.get(i);
				String val = resBean.getColumnValue();
				String valTxt = val;
				// The raw row dimension code keys the row array, so result rows sharing a code
				// fill the same grid row; the translated text is shown, while the raw code is kept
				// as dimCode.
				if(startNum==1 && i == 0){
					String attrId = resBean.getColumnName();
					for(DataAttrBean rowAttrBean : rowsAttrList){
						if(attrId.equalsIgnoreCase(rowAttrBean.getAttrId())){
							String dimId = rowAttrBean.getDimId();
							if(StringTools.isNotEmpty(dimId)){
								Map<String,String> dimMap = dimCacheMap.get(dimId);
								if(null != dimMap){
									// A code missing from the map keeps the raw value, as column
									// dims below do.
									String txtVal = dimMap.get(val);
									if(StringTools.isNotEmpty(txtVal)){
										valTxt = txtVal;
									}
								}
							}
							break;
						}
					}
					attrIndex = 0;
					titleBuf.setLength(0);
					tabArray = dataMap.get(val);
					if(null == tabArray){
						tabArray = new TabDataBean[colsCnt + startNum];
						TabDataBean dataBean = new TabDataBean();
						dataBean.setAttrId("A0");
						dataBean.setDimCode(val);
						dataBean.setDimTxt(valTxt);
						tabArray[0] = dataBean;
						dataMap.put(val, tabArray);
					}
				}else if(i < colsNum || (startNum==1 && i == colsNum)){
					if(!dimFlag){
						DataAttrBean attrBean = colsAttrList.get(i-startNum);
						String dimId = attrBean.getDimId();
						if(StringTools.isNotEmpty(dimId)){
							Map<String,String> dimMap = dimCacheMap.get(dimId);
							if(null != dimMap){
								String txtVal = dimMap.get(val);
								if(StringTools.isNotEmpty(txtVal)){
									val = txtVal;
								}
							}
						}
					}
					titleBuf.append(val);
					titleBuf.append("#");
				}else{
					// The prefix length is saved so the buffer can be cut back after this measure,
					// letting the next measure of the same row reuse the same column-dimension
					// prefix.
					int titLength = titleBuf.length();
					TabDataBean dataBean = new TabDataBean();
					DataAttrBean attrBean = attrList.get(attrIndex);
					titleBuf.append(attrBean.getModifyName());
					dataBean.setAttrNum(true);
					if("max".equals(attrBean.getFuncId())){
						dataBean.setFuncFlag(1);//标示函数
						dataBean.setDimTxt(resBean.getColumnValue());
					}else if("min".equals(attrBean.getFuncId())){
						dataBean.setFuncFlag(2);//标示函数
						dataBean.setDimTxt(resBean.getColumnValue());
					}else if("avg".equals(attrBean.getFuncId())){
						dataBean.setSumNum(Double.parseDouble(val));
						resBean = resList.get(i+1);
						i++;
						dataBean.setCntNum(Integer.parseInt(resBean.getColumnValue()));
					}else{
						dataBean.setSumNum(Double.parseDouble(val));
						dataBean.setCntNum(0);
					}
					attrIndex ++;
					// The hash of prefix plus measure name must equal a leaf header field; colsMap
					// then gives the slot in the row array.
					String attrId = ByteUtil.getStrUUI(titleBuf.toString());
					int num = colsMap.get(attrId);
					dataBean.setAttrId(attrId);
					tabArray[num] = dataBean;
					titleBuf.setLength(titLength);
				}
			}
		}	
		JSONObject dataObj = new JSONObject();
		// More than 1000 grid rows returns only the overflow message, with no rows.
		if(dataMap.size() > 1000){
			dataObj.put("MESSAGE_ID", "ROWS_OVERFLOW$1000");
			return dataObj;
		}
		Iterator<Entry<String, TabDataBean[]>> it = dataMap.entrySet().iterator();
		JSONArray jsonary = new JSONArray();
		Map<String,TabDataBean> cntMap = null;
		int cntTypeNum = 0;
		
		int attrNum = attrList.size();
		// rowCntArray holds one running accumulator per total-bearing header row and per measure
		// position.
		TabDataBean[][] rowCntArray = null;
		if(cntFlag){
			cntTypeNum = cntList.size();
			rowCntArray = new TabDataBean[cntTypeNum][attrNum];
			cntMap = new HashMap<String,TabDataBean>();
		}
		// The footer of grand totals is built only when totals are on and no attribute was
		// clicked.
		boolean allCnt = cntFlag && StringTools.isEmpty(paramBean.getClickAttrId());
		while(it.hasNext()){
			Entry<String, TabDataBean[]> entry = it.next();
			TabDataBean[] beanArray = entry.getValue();
			JSONObject jsob = new JSONObject();
			if(!paramBean.isLast()){
				jsob.put("state", "closed");
			}
			for(int i = 0;i<beanArray.length;i++){
				TabDataBean tdbean = beanArray[i];
				if(null != tdbean){
					boolean isAttrNum = tdbean.isAttrNum();
					String attrId = tdbean.getAttrId();
					int funcFlag = tdbean.getFuncFlag();
					if(isAttrNum){
						double sum = tdbean.getSumNum();
						long cnt = tdbean.getCntNum();
						String valTxt = tdbean.getDimTxt();
						if(0 == tdbean.getFuncFlag()){				
							// Sums and averages print as sum divided by count, rounded half up to
							// two places: sum 10 and count 4 give 2.50, and count 0 prints the
							// sum. The max and min functions print their stored text.
							jsob.put(attrId, BigDecimal.valueOf(cnt == 0 ? sum : (sum /cnt)).setScale(2,BigDecimal.ROUND_HALF_UP));
						}else{
							jsob.put(attrId, valTxt);
						}
						if(startNum == 0 && i == 0){
							jsob.put("dimCode", "ATTR0");
						}
						if(allCnt){
							TabDataBean cBean = cntMap.get(attrId);
							if(null == cBean){
								cBean = new TabDataBean();
								cBean.setFuncFlag(funcFlag);
								cntMap.put(attrId, cBean);
							}
							if(1 == funcFlag){
								cBean.autoMaxTxt(valTxt);
							}else if(2 == funcFlag){
								cBean.autoMinTxt(valTxt);
							}else{
								cBean.addCntNum(cnt);
								cBean.addSumNum(sum);
							}						
						}
						// Each measure cell is added to the accumulator of every header level.
						// (i-startNum)%attrNum gives its measure position, since measures repeat
						// in order across column groups: with two measures and a row slot, columns
						// 1, 2 and 3 map to positions 0, 1 and 0.
						if(cntFlag && i > startNum -1){
							for(int x = 0;x < cntTypeNum;x++){
								if(null == rowCntArray[x][(i-startNum)%attrNum]){
									rowCntArray[x][(i-startNum)%attrNum] = new TabDataBean();
									if(1 == funcFlag){
										rowCntArray[x][(i-startNum)%attrNum].setFuncFlag(funcFlag);
										rowCntArray[x][(i-startNum)%attrNum].autoMaxTxt(valTxt);
									}else if(2 == funcFlag){
										rowCntArray[x][(i-startNum)%attrNum].setFuncFlag(funcFlag);
										rowCntArray[x][(i-startNum)%attrNum].autoMinTxt(valTxt);
									}else{
										rowCntArray[x][(i-startNum)%attrNum].addCntNum(cnt);
										rowCntArray[x][(i-startNum)%attrNum].addSumNum(sum);
									}
								}else{
									if(1 == funcFlag){
										rowCntArray[x][(i-startNum)%attrNum].autoMaxTxt(valTxt);
									}else if(2 == funcFlag){
										rowCntArray[x][(i-startNum)%attrNum].autoMinTxt(valTxt);
									}else{
										rowCntArray[x][(i-startNum)%attrNum].addCntNum(cnt);
										rowCntArray[x][(i-startNum)%attrNum].addSumNum(sum);
									}
								}
							}
						}

					}else{
						jsob.put(attrId, tdbean.getDimTxt());	
						// For the row dimension cell, dimCode is prefixed with the clicked code
						// and --- when one exists, so click code 10 and row code 1001 give
						// 10---1001.
						if(startNum==1 && i==0){
							String parentVal = "";
							String parentType = "";
							String clickVal = paramBean.getClickCode();
							String clickType = paramBean.getClickAttrType();
							if(StringTools.isNotEmpty(clickVal)){
								parentVal = clickVal + "---";
							}
							jsob.put("dimCode", parentVal + tdbean.getDimCode());
							jsob.put("clickType", clickType);
						}
					}
				}else{//属性值为null或者空的情况
					// Empty slots include the total columns, which the data never fills; when the
					// slot is a total column for a level, that level's accumulated value is
					// written there and also folded into the footer.
					if(cntFlag){
						for(int k = 0;k<cntTypeNum;k++){
							List<Integer> list = cntList.get(k);
							for(int x = 0;x<list.size();x++){
								int cntCol = list.get(x);
								if(i == cntCol){
									String attrId = chJsonArray.getJSONObject(i-startNum).getString("field");
									if(null != rowCntArray[k][(i-startNum)%attrNum]){
										double sumNum = rowCntArray[k][(i-startNum)%attrNum].getSumNum();	
										long cntNum = rowCntArray[k][(i-startNum)%attrNum].getCntNum();	
										String valTxt = rowCntArray[k][(i-startNum)%attrNum].getDimTxt();
										int funcFlag = rowCntArray[k][(i-startNum)%attrNum].getFuncFlag();					
										if(0 == funcFlag){
											jsob.put(attrId, BigDecimal.valueOf(cntNum == 0 ? sumNum : (sumNum / cntNum)).setScale(2,BigDecimal.ROUND_HALF_UP));
										}else{
											jsob.put(attrId, valTxt);
										}
										if(allCnt){
											TabDataBean cBean = cntMap.get(attrId);
											if(null == cBean){
												cBean = new TabDataBean();
												cBean.setFuncFlag(funcFlag);
												cntMap.put(attrId, cBean);
											}
											if(1 == funcFlag){
												cBean.autoMaxTxt(valTxt);
											}else if(2 == funcFlag){
												cBean.autoMinTxt(valTxt);
											}else{
												cBean.addCntNum(cntNum);
												cBean.addSumNum(sumNum);
											}
										}
									}else{
										jsob.put(attrId, "");
									}
									// After a total is written, the accumulator's sum, count and
									// text are cleared so the next column group starts from zero;
									// the function flag is kept.
									if(null != rowCntArray[k][(i-startNum)%attrNum]){
										rowCntArray[k][(i-startNum)%attrNum].setCntNum(0);
										rowCntArray[k][(i-startNum)%attrNum].setSumNum(0d);
										rowCntArray[k][(i-startNum)%attrNum].setDimTxt(null);
									}
								}
							}						
						}
					}			
				}
			}
			jsonary.add(jsob);	
		}
		dataObj.put("rows", jsonary);
		if(allCnt){
			// The footer is one object labelled 合计 under A0, holding one grand total per attribute
			// in the same form as the row cells.
			JSONArray cjsonary = new JSONArray();
			Iterator<Entry<String, TabDataBean>> cIt = cntMap.entrySet().iterator();
			JSONObject jsob = new JSONObject();
			jsob.put("A0", "合计");
			cjsonary.add(jsob);
			while(cIt.hasNext()){
				Entry<String, TabDataBean> cEntry = cIt.next();
				TabDataBean ctBean = cEntry.getValue();
				String key = cEntry.getKey();
				double sumNum = ctBean.getSumNum();	
				long cntNum = ctBean.getCntNum();	
				int funcFlag = ctBean.getFuncFlag();	
				String valTxt = ctBean.getDimTxt();
				if(0 == funcFlag){
					jsob.put(key, BigDecimal.valueOf(cntNum == 0 ? sumNum : (sumNum / cntNum)).setScale(2,BigDecimal.ROUND_HALF_UP));	
				}else{
					jsob.put(key, valTxt);	
				}
			}
			dataObj.put("footer", cjsonary);
		}
		dataObj.put("MESSAGE_ID", "OK");
		return dataObj;
	}
	
	/**
	 * Counts the totals recorded for header rows 1 to index-1 that lie left of colsIndex; rows 0
	 * and 1 get no shift, and totals from row 0 are never counted.
	 */
	private static int offsetNum(int index,int colsIndex,List<List<Integer>> cntList){
		int offsetNum = 0;
		if(index < 2){
			return offsetNum;
		}
		for(int i = index - 1;i > 0 ;i--){
			List<Integer> parentList = cntList.get(i);
			for(int k = 0;k < parentList.size();k++){
				if(colsIndex > parentList.get(k)){
					offsetNum++;
				}
			}	
		}
		return offsetNum;
	}
	
	/**
	 * Values in each row of mapList are matched to rowsData by position, so each row needs at
	 * least that many values; one JSON object per row goes under rows, and rows is empty when
	 * mapList is null.
	 */
	public static JSONObject buildTabDetPageDataJson(List<List<MapBean>> mapList,
			List<DataAttrBean> rowsData, Map<String, Map<String, String>> dimCacheMap) {
		JSONObject jsob = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		if(null != mapList){
			for (int k = 0; k < mapList.size(); k++) {
				List<MapBean> colList = mapList.get(k);
				String dimTxt = "";
				JSONObject rowObj = new JSONObject();
				for (int i = 0; i < rowsData.size(); i++) {
					// 获取每个属性值
					MapBean mapBean = colList.get(i);
					dimTxt = mapBean.getMapValue();
					addTabData(dimTxt, rowsData, i, dimCacheMap, rowObj);
				}
				jsonArray.add(rowObj);
			}
		}
		jsob.put("rows", jsonArray);
		return jsob;
	}

	/**
	 * Translation happens only when the attribute has a dimension id, isFanyi is set and the cache
	 * holds non-empty text for the code. The value is keyed by attrCode, or by attrId when
	 * attrCode is empty.
	 */
	private static void addTabData(String dimTxt,
			List<DataAttrBean> rowsData, int i,
			Map<String, Map<String, String>> dimCacheMap, JSONObject rowObj) {
		DataAttrBean dimBean = rowsData.get(i);
		String dimId = dimBean.getDimId();
		String attrCode = dimBean.getAttrCode();
		if(StringTools.isNotEmpty(dimId) && dimBean.isFanyi()){
			Map<String,String> dimMap = dimCacheMap.get(dimId);
			if(null != dimMap){
				String dimTmpTxt = dimMap.get(dimTxt);
				if(StringTools.isNotEmpty(dimTmpTxt)){
					dimTxt = dimTmpTxt;
				}
			}
		}
		rowObj.put(StringTools.isNotEmpty(attrCode) ? attrCode : dimBean.getAttrId(), dimTxt);
	}

	/**
	 * Builds rows the same way as buildTabDetPageDataJson, but reads the column values from result
	 * beans.
	 */
	public static JSONObject buildTabDetDataJson(List<List<ResultBean>> dataList, List<DataAttrBean> rowsData, Map<String, Map<String, String>> dimCacheMap) {
		JSONObject jsob = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		if(null != dataList){
			for (int k = 0; k < dataList.size(); k++) {
				List<ResultBean> colList = dataList.get(k);
				String dimTxt = "";
				JSONObject rowObj = new JSONObject();
				for (int i = 0; i < rowsData.size(); i++) {
					// 获取每个属性值
					ResultBean resBean = colList.get(i);
					dimTxt = resBean.getColumnValue();
					addTabData(dimTxt, rowsData, i, dimCacheMap, rowObj);
				}
				jsonArray.add(rowObj);
			}
		}
		jsob.put("rows", jsonArray);
		return jsob;
	}
}
