/*
 * Turns the JSON configuration of a report view into query parameter beans and builds the nested
 * column headers of a cross table. parseTabJSONStr, parseJSONStr and parseIndicatorJSONStr read
 * dimension, measure, filter, link and click JSON into DataAttrBean lists. Along the way they fill
 * two caller-owned caches in place: dimension code-to-label maps, found in Redis or read over
 * JDBC, and level rules. changeAttrIdByTable and changeAttrIdByChart then rewrite the parsed
 * attribute ids into field names, so they must run after parsing. createTabTitle folds result rows
 * into a tree of column values and walks it recursively to emit one header row per column
 * dimension plus a measure row. Almost every lookup goes through the shared sqlSession field,
 * which starts as null and must be assigned before any querying method is called.
 */
package org.bi.platform.report.data;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.bace.ResultBean;
import org.bi.platform.service.dataview.bean.AttrRuleBean;
import org.bi.platform.service.dataview.bean.ChartParamBean;
import org.bi.platform.service.dataview.bean.DataAttrBean;
import org.bi.platform.service.dataview.bean.LevelRuleBean;
import org.bi.platform.service.dataview.bean.TableParamBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.platform.service.resmanage.bean.DataLinkBean;
import org.bi.redis.RedisManage;
import org.bi.util.ByteUtil;
import org.bi.util.Constant;
import org.bi.util.SqlUtil;
import org.bi.util.StringTools;
import org.bi.webbace.bean.UserSessionBean;

/**
 * 创建表数据表头公共方法
 * @ClassName ReportDataBase
 */
public class ReportDataBase {
	/**
	 * Created from getClass(), so a subclass logs under its own class name, not ReportDataBase.
	 */
	protected Logger logger = LogManager.getLogger(this.getClass());
	/**
	 * MyBatis session used by every mapper lookup in this class; it is null until a subclass or
	 * caller sets it.
	 */
	protected SqlSession sqlSession = null;

	/**
	 * 创建数据表表头
	 * @return
	 */
	protected JSONObject createTabTitle(List<DataAttrBean> rowsData,int colsNum,List<List<ResultBean>> titleList,List<DataAttrBean> attrList, List<DataAttrBean>colsArray,Map<String,Map<String, String>>dimCacheMap,boolean cntFlag) {
		// Tree of column values. Each level is keyed by one column dimension's value, so every
		// root-to-leaf path is one distinct column combination. The values are raw Map because the
		// nesting depth equals colsNum.
		Map<String, Map> rootMap = new HashMap<String, Map>();
		int colSize = colsNum;
		Map<String, Map> currMap = null;
		// With row dimensions present, the column values of each result row are read from index 1
		// to colsNum and index 0 is skipped. Without row dimensions they are read from index 0 to
		// colsNum-1.
		int startNum = 0;
		if(null!=rowsData && rowsData.size()>0) {
			startNum = 1;
		}
		// Each result row adds one path, and rows that repeat an existing combination reuse its
		// nodes. With colsNum 2, rows (East,Pen), (East,Ink) and (West,Pen) give {East:{Pen,Ink},
		// West:{Pen}}.
		for(int i=0;i<titleList.size();i++) {
			List<ResultBean> mapList = titleList.get(i);
			for(int j=startNum;j<(startNum+colsNum);j++) {
				ResultBean rsBean = mapList.get(j);
				String key = rsBean.getColumnValue();
				// The j-th value is paired with column dimension j-startNum, so colsArray must
				// hold exactly colsNum entries in the same order as the result columns.
				DataAttrBean colAttr = colsArray.get(j-startNum);
				String dimId = colAttr.getDimId() ;				
				// If the dimension has a cached code-to-label map with a non-empty label for this
				// code, the label replaces the code. The change is made both in the tree key and
				// in place on the result bean, so the caller's titleList also carries the label
				// afterwards.
				if(StringTools.isNotEmpty(dimId)) {
					Map<String, String> dimMap = dimCacheMap.get(dimId);
					if(null != dimMap) {
						String txtKey = dimMap.get(key);
						if(StringTools.isNotEmpty(txtKey)) {
							key = txtKey;
							rsBean.setColumnValue(key);
						}
					}
				}
				// Every row starts its path again at the root, because currMap still points at the
				// previous row's leaf.
				if(j==startNum) {
					currMap = rootMap;
				}
				// Nodes are HashMaps, so the order of sibling header cells follows HashMap
				// iteration, not the order of the result rows.
				Map<String, Map> childMap = currMap.get(key);
				if(null==childMap) {
					childMap = new HashMap<String, Map>();
					currMap.put(key, childMap);
				}
				currMap = childMap;
			}
		}
		// Slot 0 holds the top header row, slots 1 to colSize-1 the deeper rows written by
		// getColsPan, and slot colSize the measure row. With colSize 0 the array has one slot, and
		// the measure row overwrites slot 0.
		String[] tabTitleArray = new String[colSize+1];
		JSONObject firstCol = createTabTitle(colSize,rowsData,rootMap,"",tabTitleArray,attrList,dimCacheMap,cntFlag);
		// An overflow code from the helper is returned on its own, without a columns entry.
		String messageId = firstCol.getString("MESSAGE_ID");
		JSONObject resObj = new JSONObject();
		resObj.put("MESSAGE_ID", messageId);
		if(!"OK".equals(messageId)) {
			return resObj;
		}
		// The row-dimension column definition is included only when row dimensions exist.
		if(startNum ==1) {
			resObj.put("firstColumn", firstCol);
		}
		// Each slot already holds JSON array text, so the slots are joined as text into an array
		// of arrays and parsed once.
		StringBuilder sbd = new StringBuilder("[");
		for(int i=0;i<tabTitleArray.length;i++) {
			if(i>0) {
				sbd.append(",");
			}
			sbd.append(tabTitleArray[i]);
		}
		sbd.append("]");
		JSONArray titArray = JSON.parseArray(sbd.toString());
		resObj.put("columns", titArray);
		return resObj;
	}
	
	/**
	 * Builds the first header row into slot 0 and the measure row into slot colSize, and delegates
	 * intermediate rows to getColsPan. It returns the column definition for the row-dimension
	 * column, carrying MESSAGE_ID. titleList collects the leaf paths in left-to-right header
	 * order; the measure row is generated from it.
	 */
	private JSONObject createTabTitle(int colSize,List<DataAttrBean> rowsData,Map<String, Map> rootMap,String parentTitle,String[] tabTitleArray,List<DataAttrBean> attrList,Map<String, Map<String,String>> dimCacheMap,boolean cntFlag) {
		int attrSize = attrList.size();
		JSONArray jarray = new JSONArray();
		StringBuffer sbf = new StringBuffer();
		// Row dimension display names are joined with "->" and the trailing arrow is cut off, so
		// rows Region and City give "Region->City". No row dimensions give an empty title.
		for(DataAttrBean attrBean:rowsData) {
			sbf.append(attrBean.getModifyName());
			sbf.append("->");
		}
		if(sbf.length()>2) {
			sbf.setLength(sbf.length()-2);
		}
		JSONObject rowsObj = new JSONObject();
		rowsObj.put("title", sbf.toString());
		// The row-dimension column always uses the fixed field name A0.
		rowsObj.put("field", "A0");
		rowsObj.put("align", "left");
		rowsObj.put("halign", "center");
        rowsObj.put("sortable", true);
		Iterator<Map.Entry<String, Map>> it = rootMap.entrySet().iterator();
		List<String> titleList = new ArrayList<String>();
		while (it.hasNext()) {
            Map.Entry<String, Map> en = it.next();
            String key = en.getKey();
            Map<String, Map> map = en.getValue();
            JSONObject jsob = new JSONObject();
            jsob.put("title", key);
            // With more than one column dimension, a top cell spans the sum of the leaf spans
            // beneath it, computed recursively from row 2. With a single column dimension each top
            // value is already a leaf: it spans one column per measure and is recorded as a leaf
            // title.
            if(colSize>1) {
                int colspan = getColsPan(2, colSize, map, tabTitleArray, attrSize, key,titleList,dimCacheMap,cntFlag);
                jsob.put("colspan", colspan);
            }else {
                jsob.put("colspan", attrSize);
                titleList.add(key);
            }
            jsob.put("rowspan", 1);
            jarray.add(jsob);
		}
		// The grand-total cell reaches down through all colSize header rows and spans one column
		// per measure.
		if(cntFlag) {
		    JSONObject jsob = new JSONObject();
		    jsob.put("title", "合计");
		    jsob.put("rowspan", colSize);
		    jsob.put("colspan",attrSize);
		    jarray.add(jsob);
		}
		// Written only after the loop, because getColsPan fills the deeper slots during the loop
		// and this row needs all the top cells.
		tabTitleArray[0] = jarray.toJSONString();
		// Appended after every other leaf title, so the total measure columns come last, matching
		// the total header cell added at the end of the top row.
		if(cntFlag) {
		    titleList.add("合计");
		}
        JSONArray attrArray = new JSONArray();
        // One cell per leaf title and measure, in attrList order, so the measure row has leaves ×
        // attrSize cells. For example, 4 leaves × 3 measures gives 12.
        for(String title:titleList) {
            for(DataAttrBean attrBean:attrList) {
                JSONObject attrJsob = new JSONObject();
                attrJsob.put("title", attrBean.getModifyName());
                String allTitle = attrBean.getModifyName();
                // When column dimensions exist, the field id is built from the leaf path and the
                // measure name, e.g. "East#Pen#Sales". The combined string goes through
                // ByteUtil.getStrUUI.
                if(colSize>0) {
                    allTitle = title+"#"+attrBean.getModifyName();
                } 
                attrJsob.put("field", ByteUtil.getStrUUI(allTitle));
                attrJsob.put("rowspan", 1);
                attrJsob.put("colspan", 1);
                attrJsob.put("sortable", true);
                attrArray.add(attrJsob);
            }
        }
        // More than 100 measure cells, e.g. 34 leaves × 3 measures = 102, sets
        // COLUMNS_OVERFLOW$100, and the public createTabTitle then returns only that code. The
        // slots are still written.
        if(attrArray.size()>100) {
            rowsObj.put("MESSAGE_ID", "COLUMNS_OVERFLOW$100");
        }else {
            rowsObj.put("MESSAGE_ID", "OK");
        }
        // With colSize 0 this overwrites slot 0, which held the top row.
        tabTitleArray[colSize] = attrArray.toJSONString();
		return rowsObj;
	}
	
	/**
	 * Adds the cells under one parent to header row i, stored in slot i-1, and returns how many
	 * measure columns that parent spans. Cells already in the row from earlier parents are kept,
	 * so each row grows left to right across parents. The caller starts at i = 2 because it builds
	 * row 1 itself.
	 */
	private int getColsPan(int i,int colSize,Map<String, Map> map,String[] tabTitleArray,int attrSize,String parentTitle,List<String> titleList,Map<String, Map<String,String>> dimCacheMap,boolean cntFlag) {
		Iterator<Map.Entry<String, Map>> it = map.entrySet().iterator();
		JSONArray jarray = null;
		// The row is parsed from the text written by earlier siblings' calls, and new cells are
		// appended to it.
		if(null!=tabTitleArray[i-1]) {
			jarray = JSONObject.parseArray(tabTitleArray[i-1]);
		}else {
			jarray = new JSONArray();
		}
		int parentColspan = 0;
		while (it.hasNext()) {
            Map.Entry<String, Map> en = it.next();
            String key = en.getKey();
            // The leaf path grows one "#key" per level, e.g. "East" then "East#Pen". This path
            // becomes the measure field's prefix.
            String title = parentTitle+"#"+key;
            Map<String, Map> childMap = en.getValue();
            JSONObject jsob = new JSONObject();
            jsob.put("title", key);
            // Above the last column level the span is the recursive child total. At the last level
            // each value spans one column per measure and its path is recorded as a leaf. Example:
            // colSize 2, attrSize 2, East with Pen and Ink: each child spans 2, so East spans 4.
            if(i<colSize) {
                int colspan = getColsPan(i+1, colSize, childMap, tabTitleArray, attrSize, title,titleList,dimCacheMap,cntFlag);
                parentColspan += colspan;
                jsob.put("colspan", colspan);
            }else {
                jsob.put("colspan", attrSize);
                parentColspan += attrSize;
                titleList.add(title);
            }
            jsob.put("rowspan", 1);
            jarray.add(jsob);
		}
		// A subtotal cell at level i has rowspan colSize-i+1, so it reaches the measure row. With
		// colSize 3 and i 2 it spans 2 rows.
		if(cntFlag) {
		    JSONObject jsob = new JSONObject();
		    jsob.put("title", "合计");
		    jsob.put("rowspan", colSize-i+1);
		    jsob.put("colspan", attrSize);
		    jarray.add(jsob);
		}
		// Written after the loop, so the recursive calls for deeper rows have already finished
		// their own slots.
		tabTitleArray[i-1] = jarray.toJSONString();
		// The subtotal becomes a leaf titled "parent#合计", and its attrSize columns are added to
		// the parent's span. In the East example with totals, East spans 6.
		if(cntFlag) {
		    titleList.add(parentTitle+"#"+"合计");
            parentColspan += attrSize;
		}
        return parentColspan;
	}

	/**
	 * 解析表格json字符串
	 * @param dimAttrJsonStr
	 * @param filterJsonStr
	 * @param chartLinkJsonStr
	 * @param clickJsonStr
	 * @param conn
	 * @param dimSql
	 * @param dimCacheMap
	 * @param fdCacheMap
	 * @return
	 */
	protected TableParamBean parseTabJSONStr(String dataId,String dimAttrJsonStr,String filterJsonStr,String chartLinkJsonStr,String clickJsonStr,Connection conn,String dimSql,Map<String, Map<String, String>> dimCacheMap,Map<String, List<LevelRuleBean>> fdCacheMap,String chartType,String sortStr,String orderStr,String userId) {
		
		// The JSON is read in a fixed order: row dimensions, column dimensions, measures, view
		// filters, link filters, click filters, then sort and order lists. The fanyi and level
		// caches passed in are filled in place and can be reused by the caller across calls.
		JSONObject paramObj = JSON.parseObject(dimAttrJsonStr);
		TableParamBean paramBean = new TableParamBean();
		JSONObject clkObj= null;
		String clickCode = "";
		String clickAttrId ="";
		String clickAttrType ="";
		DataAttrBean clickBean = null;
		// Click information is read only when clickJsonStr is non-empty. Otherwise clickCode,
		// clickAttrId and clickAttrType stay empty strings.
		if(StringTools.isNotEmpty(clickJsonStr)) {
			clkObj= JSON.parseObject(clickJsonStr);
			clickCode = clkObj.getString("clickCode");
			clickAttrId = clkObj.getString("clickAttrId");
			clickAttrType = clkObj.getString("clickAttrType");
			paramBean.setClickCode(clickCode);
			paramBean.setClickAttrId(clickAttrId);
			paramBean.setClickAttrType(clickAttrType);
		}
		List<DataAttrBean> rowArray = new ArrayList<DataAttrBean>();
		paramBean.setRowsData(rowArray);
		JSONArray rowsDimJSONArray = paramObj.getJSONArray("rowsData");      //维度数据json串
		//实现最后表明细数据
		if(null == rowsDimJSONArray ||rowsDimJSONArray.size() == 1 
				|| (StringTools.isNotEmpty(clickAttrId)
						&&clickAttrId.equalsIgnoreCase(rowsDimJSONArray.getJSONObject(rowsDimJSONArray.size()-2).getString("attrId")))) {
			// Marked as last when there is no rowsData array, when it has exactly one entry, or
			// when the clicked attribute is the second-to-last row dimension. With rows [A,B,C], a
			// click on B marks the table as last.
			paramBean.setLast(true);
		}
		// Each entry becomes one DataAttrBean in rowArray, in JSON order. The click handling later
		// relies on this order to match click segments to row levels.
		if(null!=rowsDimJSONArray) {
			for (int i = 0; i < rowsDimJSONArray.size(); i++) {
				JSONObject dimObj = rowsDimJSONArray.getJSONObject(i);		//维度json
				DataAttrBean dimAttrBean = new DataAttrBean();	
				String attrClass = dimObj.getString("attrClass");		//范围类别
				String attrId = dimObj.getString("attrId");  			//范围id					
				String fdId = dimObj.getString("levelId");				//范围规则id
				String orderBy = dimObj.getString("order");				//排序
				String dimId = dimObj.getString("dimId");				//维度标签id
				String attrType = dimObj.getString("attrType");			//范围类别
				String fieldName = dimObj.getString("fieldName");		//范围名称
				String diyRelation = dimObj.getString("diyRelation");	//自定义关系
				int columnScale = dimObj.getIntValue("columnScale");	//范围数值缩放比

				String filterType = dimObj.getString("filterType");
				boolean fanyi =false;
				// A level id takes precedence. Its level rules are loaded into fdCacheMap, and
				// fanyi stays false even when a dimId is also present.
				if(StringTools.isNotEmpty(fdId)) {
					getFDCache(fdId, fdCacheMap);
				}else if(StringTools.isNotEmpty(dimId)) {
					fanyi = dimObj.getBooleanValue("fanyi");
					// Labels are looked up in the caller's map first, then in the first element of
					// a Redis list stored under the dimId, and only then by querying over JDBC.
					if(fanyi && null == dimCacheMap.get(dimId)) {
						List<Map<String, String>> dimListMap =RedisManage.getList(dimId);
						Map<String, String> map = null;
						if(null != dimListMap && dimListMap.size()!=0) {
							map = dimListMap.get(0);
						}else {
							map = getDimCache(dimId, conn, dimSql);
							dimListMap = new ArrayList<Map<String, String>>();
							dimListMap.add(map);
							// A freshly queried map is stored in Redis as a one-element list with
							// an expiry argument of 3600. This happens even when the query
							// returned no rows.
							RedisManage.setex(dimId, 3600, dimListMap);
						}
						dimCacheMap.put(dimId, map);
					}
				}
				String attrName = dimObj.getString("attrName");
				String modifyName = dimObj.getString("modifyName");
				
				/*处理维度关联属性配置的是否翻译信息*/
				dimAttrBean.setFanyi(fanyi);				
				dimAttrBean.setAttrId(attrId);
				dimAttrBean.setFdId(fdId);
				dimAttrBean.setOrderBy(orderBy);
				dimAttrBean.setDimId(dimId);
				dimAttrBean.setAttrName(attrName);
				dimAttrBean.setModifyName(modifyName);
				dimAttrBean.setAttrType(attrType);
				dimAttrBean.setAttrClass(attrClass);
				//范围类别（格式化和个性化）
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
					dimAttrBean = buildCustomAttrBean(dimAttrBean,attrId);  	//格式化规则（日期时间类型） 或者个性规则
				}
				dimAttrBean.setFieldName(fieldName);
				dimAttrBean.setDiyRelation(diyRelation);
				dimAttrBean.setColumnScale(columnScale);
				dimAttrBean.setFilterType(filterType);
				//指标，范围标签，地图 权限控制
                if(StringTools.isNotEmpty(dimId)) {
                    // The dimension codes visible to this user are stored on the bean. A null
                    // result means no dimId was given.
                    String[] dimCodeArray = getDimAuthorityCodeArray(dimId,userId);
                    dimAttrBean.setDimCodeArray(dimCodeArray);
                }
				rowArray.add(dimAttrBean);
			}
		}
		
		List<DataAttrBean> colsArray = new ArrayList<DataAttrBean>();
		paramBean.setColsData(colsArray);
		// Column dimensions are parsed like row dimensions, including the same level and label
		// cache lookups, but no filterType is read for them.
		JSONArray colsDimJSONArray = paramObj.getJSONArray("colsData");
		if(null!=colsDimJSONArray) {
			int colsSize = colsDimJSONArray.size();
			for(int i=0;i<colsSize;i++) {
				JSONObject dimObj = colsDimJSONArray.getJSONObject(i);
				DataAttrBean dimAttrBean = new DataAttrBean();
				
				String attrClass = dimObj.getString("attrClass");
				String attrId = dimObj.getString("attrId");
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
					dimAttrBean = buildCustomAttrBean(dimAttrBean,attrId);
				}
				
				String fdId = dimObj.getString("levelId");
				String orderBy = dimObj.getString("order");
				String dimId = dimObj.getString("dimId");
				String attrType = dimObj.getString("attrType");
				
				boolean fanyi =false;
				// Same precedence as for rows: a level id suppresses the fanyi label lookup.
				if(StringTools.isNotEmpty(fdId)) {
					getFDCache(fdId, fdCacheMap);
				}else if(StringTools.isNotEmpty(dimId)) {
					fanyi = dimObj.getBooleanValue("fanyi");
					if(fanyi && null == dimCacheMap.get(dimId)) {
						List<Map<String, String>> dimListMap =RedisManage.getList(dimId);
						Map<String, String> map = null;
						if(null != dimListMap&& dimListMap.size()!=0) {
							map =dimListMap.get(0);
						}else {
							map = getDimCache(dimId, conn, dimSql);
							dimListMap = new ArrayList<Map<String, String>>();
							dimListMap.add(map);
							RedisManage.setex(dimId, 3600, dimListMap);
						}
						dimCacheMap.put(dimId, map);
					}
				}
				String attrName = dimObj.getString("attrName");
				String modifyName = dimObj.getString("modifyName");
				String fieldName = dimObj.getString("fieldName");
				String diyRelation = dimObj.getString("diyRelation");
				
				int columnScale = dimObj.getIntValue("columnScale");
				
				/*处理维度关联属性配置的是否翻译信息*/
				dimAttrBean.setFanyi(fanyi);
				
				dimAttrBean.setAttrId(attrId);
				dimAttrBean.setFdId(fdId);
				dimAttrBean.setOrderBy(orderBy);
				dimAttrBean.setDimId(dimId);
				dimAttrBean.setAttrName(attrName);
				dimAttrBean.setModifyName(modifyName);
				dimAttrBean.setAttrType(attrType);
				dimAttrBean.setAttrClass(attrClass);
				dimAttrBean.setFieldName(fieldName);
				dimAttrBean.setDiyRelation(diyRelation);
				dimAttrBean.setColumnScale(columnScale);
				//范围自由配置 权限
                if(StringTools.isNotEmpty(dimId)) {
                    String[] dimCodeArray = getDimAuthorityCodeArray(dimId,userId);
                    dimAttrBean.setDimCodeArray(dimCodeArray);
                }
				colsArray.add(dimAttrBean);
			}
		}
		List<DataAttrBean> attrArray = new ArrayList<DataAttrBean>();
		paramBean.setAttrArray(attrArray);
		// Each measure entry is mapped one-to-one onto a DataAttrBean, in JSON order.
		JSONArray attrJSONArray = paramObj.getJSONArray("attrData");	//指标json数据
		if(null!=attrJSONArray&& attrJSONArray.size()> 0 ) {
			for(int i=0;i<attrJSONArray.size();i++) {
				JSONObject attrObj = attrJSONArray.getJSONObject(i);
				DataAttrBean attrBean = new DataAttrBean();
				
				String attrClass = attrObj.getString("attrClass");
				String attrId = attrObj.getString("attrId");
				
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
					attrBean = buildCustomAttrBean(attrBean,attrId);
				}
				
				String funcId = attrObj.getString("funcName");
				String orderBy = attrObj.getString("order");
				String attrName = attrObj.getString("attrName");
				String modifyName = attrObj.getString("modifyName");
				String fieldName = attrObj.getString("fieldName");
				String diyRelation = attrObj.getString("diyRelation");
				String dimId = attrObj.getString("dimId");
				int columnScale = attrObj.getIntValue("columnScale");
				attrBean.setAttrId(attrId);
				attrBean.setFuncId(funcId);
				attrBean.setOrderBy(orderBy);
				attrBean.setAttrName(attrName);
				attrBean.setModifyName(modifyName);
				attrBean.setAttrClass(attrClass);
				attrBean.setFieldName(fieldName);
				attrBean.setDiyRelation(diyRelation);
				attrBean.setDimId(dimId);
				attrBean.setColumnScale(columnScale);
				//指标，范围标签，地图 权限控制
                if(StringTools.isNotEmpty(dimId)) {
                    String[] dimCodeArray = getDimAuthorityCodeArray(dimId,userId);
                    attrBean.setDimCodeArray(dimCodeArray);
                }
				attrArray.add(attrBean);
			}
		}else {
			// When no measure is configured, a count measure is synthesized unless the chart type
			// is tableDet. It is based on the first row dimension, or on the first column
			// dimension when there are no rows, and copies that dimension's id, class, field and
			// scale.
			if(!"tableDet".equalsIgnoreCase(chartType)) {
				DataAttrBean attrBean = new DataAttrBean();
				DataAttrBean daBean = null;
				if(rowArray.size()>0) {
					daBean = rowArray.get(0);
				}else {
					daBean = colsArray.get(0);
				}
				attrBean.setAttrId(daBean.getAttrId());		//指标id
				attrBean.setFuncId("count");	//默认计算个数
				attrBean.setAttrName("计算个数");	//指标名称
				attrBean.setModifyName("计算个数");
				attrBean.setAttrClass(daBean.getAttrClass());
				attrBean.setFieldName(daBean.getFieldName());
				attrBean.setColumnScale(daBean.getColumnScale());
				// The custom rule is applied only after attrClass has been copied, because
				// buildCustomAttrBean reads the class from the bean.
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrBean.getAttrClass()) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrBean.getAttrClass())) {
					attrBean = buildCustomAttrBean(attrBean,attrBean.getAttrId());
				}
				attrArray.add(attrBean);
			}
		}
		//过滤条件处理
		List<DataAttrBean> filterArray = new ArrayList<DataAttrBean>();
		paramBean.setFilterArray(filterArray);
		// filterJsonStr is an array of view filter objects. Any filter not addressed to this view
		// is skipped in the loop below.
		JSONArray filterJSONArray = JSON.parseArray(filterJsonStr);
		if(null != filterJSONArray) {
			for (int i = 0; i < filterJSONArray.size(); i++) {
				JSONObject filterObj = filterJSONArray.getJSONObject(i);
				//过滤器数据
				DataAttrBean filterBean = new DataAttrBean();
				String attrId = null;
				/*属性id数组（联动中)，如果不是则直接取attrId属性*/
				filterBean.setFilterKind(1);
				JSONArray attrArr = filterObj.getJSONArray("attrArr");
				// A filter that spans several views carries the parallel arrays dataArr and
				// attrArr. The attribute at the index where dataArr equals this dataId is used.
				// With dataArr [v1,v2], attrArr [a1,a2] and dataId v2, the attribute is a2; if
				// dataId is not listed, the filter is dropped.
				if(attrArr!=null && attrArr.size()>0){
					//获取视图id数组,并判断该数组是否包含当前视图dataId
					JSONArray dataArr = filterObj.getJSONArray("dataArr");
					int j=0;
					boolean falg=false;
					for(j=0;j<dataArr.size();j++){
						if(dataArr.getString(j).equals(dataId)){
							falg=true;
							break;
						}
					}
					if(!falg){
						continue;
					}
					// After a match, j is the index where the loop broke.
					attrId = attrArr.getString(j);
				}else{
					//当前dataId所对应的属性id
					attrId = filterObj.getString("attrId");
				}
				
				String attrType = filterObj.getString("attrType");	//范围数据类型
				String filterSelectValue = filterObj.getString("filterSelectValue");
				String filterValueType = filterObj.getString("filterValueType");
				String filterAttrClass = filterObj.getString("attrClass");
				String filterType = "";
				// The filter type is taken from filterSelectValue: the text before the first
				// comma, or the whole string when there is no comma or it is at index 0, with
				// every non-digit removed. "op3,x" yields "3". An empty result falls back to the
				// filterType key.
				if(null != filterSelectValue && filterSelectValue.length()>0) {
					int index = filterSelectValue.indexOf(",");
					filterType = filterSelectValue.substring(0, (index>0?index:filterSelectValue.length())).replaceAll("[\\D]+", "");
				}
				if(StringTools.isEmpty(filterType)) {
					filterType = filterObj.getString("filterType");	//范围过滤范围
				}
				//如果是时间类型，单独表示类型
				if("2".equals(attrType)){
					filterBean.setFilterAttrType(filterObj.getString("filterType"));
				}
				String defFilterType = filterObj.getString("defFilterType");	//范围过滤范围初始值
				String filterValue = filterObj.getString("filterValue");	//过滤值 	
				try {
					// Values longer than two characters go through a UTF-8 URL encode and decode
					// round trip. If either step throws, the raw JSON value is kept.
					if(StringTools.isNotEmpty(filterValue) && filterValue.length()>2){
						filterValue = URLEncoder.encode(filterValue,"UTF-8");
						filterValue = URLDecoder.decode(filterValue, "UTF-8");
					}
				} catch (Exception e) {
					filterValue = filterObj.getString("filterValue");
				}
				
				filterBean.setAttrId(attrId);
				filterBean.setAttrType(attrType);
				filterBean.setFilterType(filterType);
				filterBean.setDefFilterType(defFilterType);
				filterBean.setFilterValue(filterValue);
				filterBean.setFilterValueType(filterValueType);
				filterBean.setAttrClass(filterAttrClass);
				filterArray.add(filterBean);
			}
		}
		//联动
		JSONObject chartLinkJSONObject = JSON.parseObject(chartLinkJsonStr);
		
		// Link filters are appended after the view filters. A missing or empty link string parses
		// to null and is skipped.
		if(null!=chartLinkJSONObject) {
			addChartLinkInfo(dataId, chartLinkJSONObject, filterArray);
		}
		
		//表格侧点击
		if(null != clickCode) {
			// clickCode holds one value per row level, separated by "---", and clickAttrType holds
			// one type per level, separated by "@". Segment i is bound to rowArray entry i.
			// "East---Pen" with "1@1" adds two equality filters, one per level, and empty segments
			// add none.
			String[] ckColdArray = clickCode.split("---");
			String[] ckTypeArray = clickAttrType.split("@");
			for(int i=0;i<ckColdArray.length;i++) {
				// Click filters use filter type "3", like link filters, and take their value type
				// from the row dimension's filterType.
				if(StringTools.isNotEmpty(ckColdArray[i]) && StringTools.isNotEmpty(ckTypeArray[i])) {
					clickBean = new DataAttrBean();
					clickBean.setAttrId(rowArray.get(i).getAttrId());
					clickBean.setFilterValue(ckColdArray[i]);
					clickBean.setAttrType(ckTypeArray[i]);
					clickBean.setFilterType("3");
					clickBean.setAttrClass(rowArray.get(i).getAttrClass());
					clickBean.setFilterValueType(rowArray.get(i).getFilterType());
					filterArray.add(clickBean);
				}
			}
		}
		if(StringTools.isNotEmpty(sortStr)) {
			// Sort entries are attribute ids at this point. changeAttrIdByTable later turns them
			// into field names.
			String[] sortArray = sortStr.split(",");
			paramBean.setSortArray(sortArray);
		}
		if(StringTools.isNotEmpty(orderStr)) {
			String[] orderArray = orderStr.split(",");
			paramBean.setOrderArray(orderArray);
		}
		return paramBean;
	}
	
	/**
	 * 将属性id转变为字段名
	 * @param paramBean
	 * @param dataType
	 * @return
	 */
	protected TableParamBean changeAttrIdByTable(TableParamBean paramBean,String dataType ) {
		// Field names are looked up by the bean's dataId, so setDataId must have been called. The
		// lists are changed in place: changeArray returns the same list it was given, so the
		// reassignments only keep the code readable. The sort array is the exception: it is
		// rebuilt and must be set back on the bean.
		String dataId = paramBean.getDataId();
		Map<String, AttrConfigBean>  map = queryAttrIdAndAttrFieldName(dataId);
		List<DataAttrBean> rowsData = paramBean.getRowsData();
		// dataType "7" also copies the owning data id into each bean's dataSchema.
		rowsData = changeArray(map, rowsData,dataType);
		
		List<DataAttrBean> colsData = paramBean.getColsData();
		colsData = changeArray(map, colsData,dataType);
		
		List<DataAttrBean> attrArray = paramBean.getAttrArray();
		attrArray = changeArray(map,attrArray,dataType);
		
		List<DataAttrBean> filterArray = paramBean.getFilterArray();
		filterArray = changeArray(map, filterArray,dataType);
		
		String[] sortArray = paramBean.getSortArray();
		// The sort ids are replaced by field names, or by the rule expression for personal
		// attributes, through the variant that uses the shared session.
		paramBean.setSortArray(changeArray(map,sortArray));
		
		return paramBean;
	}
	
	 /**
	  * 查询属性id对应的字段值（包括表达式）
	  * @param dataId
	  * @return
	  */
	 protected Map<String, AttrConfigBean> queryAttrIdAndAttrFieldName(String dataId) {
		 // Maps attribute id to its configuration for one data view. The callers look up
		 // upper-cased ids, so matches depend on the stored ids being upper case.
		 Map<String, AttrConfigBean> map = new HashMap<String,AttrConfigBean>();
		 List<AttrConfigBean> attrList = sqlSession.selectList("DataViewMapper.queryAttrIdAndAttrFieldName", dataId);
		 AttrConfigBean attrConfigBean = null;
		 String attrId = null;
		 if(null != attrList && attrList.size() > 0) {
			 for(int i = 0; i < attrList.size(); i++) {
				 attrConfigBean = attrList.get(i);
				 attrId = attrConfigBean.getAttrId();
				 // If an id appears twice in the results, the later row replaces the earlier one.
				 map.put(attrId, attrConfigBean);
			 }
		 }
		 return map;
	 }
	 
	 
	 /**
	  * 指标图数据配置json串解析
	  * @param dataId
	  * @param dimAttrJsonStr
	  * @param filterJsonStr
	  * @param chartLinkJsonStr
	  * @param conn
	  * @param dimSql
	  * @param dimCacheMap
	  * @param fdCacheMap
	  * @return
	  */
	 protected List<ChartParamBean> parseIndicatorJSONStr(String dataId,String dimAttrJsonStr,String filterJsonStr,String chartLinkJsonStr,Connection conn,String dimSql,Map<String, Map<String, String>> dimCacheMap,Map<String, List<LevelRuleBean>> fdCacheMap) {
		 // Builds one ChartParamBean per entry of indiData. Each bean holds a single measure and
		 // its own filters, and every view-level filter is then appended to each bean. An empty or
		 // missing indiData yields an empty list.
		 List<ChartParamBean> chartParamBeans = new ArrayList<ChartParamBean>();
		 
		 JSONObject paramObj = JSON.parseObject(dimAttrJsonStr);
		 // indiData is read from the same configuration object that the other parsers use.
		 JSONArray attrJSONArray = paramObj.getJSONArray("indiData");
		 
		 if(null != attrJSONArray) {
			for (int i = 0; i < attrJSONArray.size(); i++) {
				ChartParamBean paramBean = new ChartParamBean();	
				 //指标数据项
				List<DataAttrBean> attrArray = new ArrayList<DataAttrBean>();
				paramBean.setAttrArray(attrArray);
				
				//过滤数据项
				List<DataAttrBean> filterArray = new ArrayList<DataAttrBean>();
				paramBean.setFilterArray(filterArray);
				 
				JSONObject attrObj = attrJSONArray.getJSONObject(i);
				DataAttrBean attrBean = new DataAttrBean();
				
				String attrId = attrObj.getString("attrId");
				String funcId = attrObj.getString("funcName");
				String attrName = attrObj.getString("attrName");
				String attrClass = attrObj.getString("attrClass");
				String fieldName = attrObj.getString("fieldName");
				int columnScale = attrObj.getIntValue("columnScale");
				String modifyName = attrObj.getString("modifyName");
				String attrType = attrObj.getString("attrType");
				String attrPostfix = attrObj.getString("attrPostfix");
				String attrFormat = attrObj.getString("attrFormat");
				attrBean.setAttrId(attrId);
				attrBean.setFuncId(funcId);
				attrBean.setAttrName(attrName);
				attrBean.setModifyName(modifyName);
				attrBean.setAttrType(attrType);
				attrBean.setAttrClass(attrClass);
				attrBean.setAttrPostfix(attrPostfix);
				attrBean.setAttrFormat(attrFormat);
				
				// Only the format class gets a custom rule here; personal attributes keep their
				// plain field.
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
					attrBean = buildCustomAttrBean(attrBean,attrId);
				}
				// A field expression containing "/" after its first character is passed through
				// SqlUtil.verbDivisorZero before it is stored.
				if(fieldName.indexOf("/")>0) {
					fieldName = SqlUtil.verbDivisorZero(fieldName);
				}
				attrBean.setFieldName(fieldName);
				attrBean.setColumnScale(columnScale);
				attrArray.add(attrBean);
				
				//指标过滤器
				JSONArray filterJSONArray = attrObj.getJSONArray("filterContent");
				// Per-indicator filters keep the raw filterType key, without the filterSelectValue
				// derivation used for view filters.
				if(filterJSONArray != null){
					for (int j = 0; j < filterJSONArray.size(); j++) {
						JSONObject filterObj = filterJSONArray.getJSONObject(j);
						DataAttrBean filterBean = new DataAttrBean();
						String filterAttrId = filterObj.getString("attrId");
						String filterAttrType = filterObj.getString("attrType");
						String filterValue = filterObj.getString("filterValue");
						String filterValueType = filterObj.getString("filterValueType");
						String filterType = filterObj.getString("filterType");
						try {
							if(StringTools.isNotEmpty(filterValue) && filterValue.length()>2){
								filterValue = URLEncoder.encode(filterValue,"UTF-8");
								filterValue = URLDecoder.decode(filterValue, "UTF-8");
							}
						} catch (Exception e) {
							filterValue = filterObj.getString("filterValue");
						}
						if(StringTools.isEmpty(filterType)){
							filterType = filterObj.getString("filterType");
						}
						//如果是时间类型，单独表示类型
						if("2".equals(filterAttrType)){
							filterBean.setFilterAttrType(filterObj.getString("filterType"));
						}
						
						filterBean.setAttrId(filterAttrId);
						filterBean.setAttrType(filterAttrType);
						filterBean.setFilterType(filterType);
						filterBean.setFilterValue(filterValue);
						filterBean.setFilterValueType(filterValueType);
						filterArray.add(filterBean);
					}
				}

				chartParamBeans.add(paramBean);
			}
		 }
		 
		 //视图级 过滤器条件处理
		for(int k=0;k<chartParamBeans.size();k++){
			List<DataAttrBean> filterArray = chartParamBeans.get(k).getFilterArray();
			
			// The dataArr/attrArr matching and the filterSelectValue derivation below work as in
			// parseTabJSONStr.
			JSONArray filterJSONArray = JSON.parseArray(filterJsonStr);
			if(null != filterJSONArray) {
				for (int i = 0; i < filterJSONArray.size(); i++) {
					JSONObject filterObj = filterJSONArray.getJSONObject(i);
					//过滤器数据
					DataAttrBean filterBean = new DataAttrBean();
					String attrId = null;
					/*属性id数组（联动中)，如果不是则直接取attrId属性*/
					JSONArray attrArr = filterObj.getJSONArray("attrArr");
					if(attrArr!=null && attrArr.size()>0){
						//获取视图id数组,并判断该数组是否包含当前视图dataId
						JSONArray dataArr = filterObj.getJSONArray("dataArr");
						int j=0;
						boolean falg=false;
						for(j=0;j<dataArr.size();j++){
							if(dataArr.getString(j).equals(dataId)){
								falg=true;
								break;
							}
						}
						if(!falg){
							continue;
						}
						attrId = attrArr.getString(j);
					}else{
						//当前dataId所对应的属性id
						attrId = filterObj.getString("attrId");
					}
					String attrType = filterObj.getString("attrType");	//范围数据类型
					String defFilterType = filterObj.getString("defFilterType");	//范围过滤范围初始值
					String filterValue = filterObj.getString("filterValue");	//过滤值 
					String filterSelectValue = filterObj.getString("filterSelectValue");
					String filterValueType = filterObj.getString("filterValueType");
					String filterType = "";
					try {
						if(StringTools.isNotEmpty(filterValue) && filterValue.length()>2){
							filterValue = URLEncoder.encode(filterValue,"UTF-8");
							filterValue = URLDecoder.decode(filterValue, "UTF-8");
						}
					} catch (Exception e) {
						filterValue = filterObj.getString("filterValue");
					}
					if(null != filterSelectValue && filterSelectValue.length()>0) {
						int index = filterSelectValue.indexOf(",");
						filterType = filterSelectValue.substring(0, index>0?index:filterSelectValue.length()).replaceAll("[\\D]+", "");
					}
					if(StringTools.isEmpty(filterType)){
						filterType = filterObj.getString("filterType");
					}
					//如果是时间类型，单独表示类型
					if("2".equals(attrType)){
						filterBean.setFilterAttrType(filterObj.getString("filterType"));
					}
					
					filterBean.setAttrId(attrId);
					filterBean.setAttrType(attrType);
					filterBean.setFilterType(filterType);
					filterBean.setDefFilterType(defFilterType);
					filterBean.setFilterValue(filterValue);
					filterBean.setFilterValueType(filterValueType);
					filterArray.add(filterBean);
				}
			}
		}
		 return chartParamBeans;
	 }
	 /**
	  * 解析json字符串
	  * @param dimAttrJsonStr
	  * @param filterJsonStr
	  * @param chartLinkJsonStr
	  * @param conn
	  * @return
	  */
	 protected ChartParamBean parseJSONStr(String dataId,String dimAttrJsonStr,String filterJsonStr,String chartLinkJsonStr,Connection conn,String dimSql,Map<String, Map<String, String>> dimCacheMap,Map<String, List<LevelRuleBean>> fdCacheMap,String userId,String chartType) {
		// Reads plain chart configuration. Dimensions and the secondary graph dimensions go
		// through parseDimInfo, measures are read inline, and then come view filters and link
		// filters. No click filters are read here.
		JSONObject paramObj = JSON.parseObject(dimAttrJsonStr);
		ChartParamBean paramBean = new ChartParamBean();

		JSONArray dimJSONArray = paramObj.getJSONArray("dimData");
		// Both calls share the same caches, so a dimension already loaded for dimData is not
		// fetched again for graphData.
		List<DataAttrBean> dimArray = parseDimInfo(dimCacheMap, fdCacheMap, null, conn, dimSql, dimJSONArray,userId);
		paramBean.setDimArray(dimArray);
		
		JSONArray graphJSONArray = paramObj.getJSONArray("graphData");
		List<DataAttrBean> graphArray = parseDimInfo(dimCacheMap, fdCacheMap, null, conn, dimSql, graphJSONArray,userId);
		paramBean.setGraphArray(graphArray);
		
		List<DataAttrBean> attrArray = new ArrayList<DataAttrBean>();
		paramBean.setAttrArray(attrArray);
		
		JSONArray attrJSONArray = paramObj.getJSONArray("attrData");
		if(null != attrJSONArray) {
			for (int i = 0; i < attrJSONArray.size(); i++) {
				JSONObject attrObj = attrJSONArray.getJSONObject(i);
				DataAttrBean attrBean = new DataAttrBean();
				String attrId = attrObj.getString("attrId");
				String funcId = attrObj.getString("funcName");
				String orderBy = attrObj.getString("order");
				String attrName = attrObj.getString("attrName");
				String attrClass = attrObj.getString("attrClass");
				String fieldName = attrObj.getString("fieldName");
				String dimId = attrObj.getString("dimId");
				int columnScale = attrObj.getIntValue("columnScale");
				String modifyName = attrObj.getString("modifyName");
				String attrType = attrObj.getString("attrType");
				attrBean.setAttrId(attrId);
				attrBean.setFuncId(funcId);
				attrBean.setOrderBy(orderBy);
				attrBean.setAttrName(attrName);
				attrBean.setModifyName(modifyName);
				attrBean.setAttrType(attrType);
				attrBean.setAttrClass(attrClass);
				attrBean.setDimId(dimId);
				//指标重屏
				if(Constant.ECHARTS_TYPE_INDICATOR.equalsIgnoreCase(chartType)) {
					String attrPostfix = attrObj.getString("attrPostfix");
					String attrFormat = attrObj.getString("attrFormat");
					/*处理指标关联重屏筛选器*/
					JSONArray filterContentArr = attrObj.getJSONArray("filterContent");
					List<DataAttrBean> filterList = getIndicatorFilter(filterContentArr);	
					
					attrBean.setAttrPostfix(attrPostfix);
					attrBean.setAttrFormat(attrFormat);
					attrBean.setFilterList(filterList);
				}
				
				
				// This runs after setAttrClass, because buildCustomAttrBean decides between the
				// personal and format parsing from the bean's class.
				if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
					attrBean = buildCustomAttrBean(attrBean,attrId);
				}
				
				// Same "/" handling as for indicator measures.
				if(fieldName.indexOf("/")>0) {
					fieldName = SqlUtil.verbDivisorZero(fieldName);
				}
				attrBean.setFieldName(fieldName);
				//指标    标签维度 权限
                if(StringTools.isNotEmpty(dimId)) {
                    String[] dimCodeArray = getDimAuthorityCodeArray(dimId,userId);
                    attrBean.setDimCodeArray(dimCodeArray);
                }
				attrBean.setColumnScale(columnScale);
				attrArray.add(attrBean);
			}
		}
		//过滤条件处理
		List<DataAttrBean> filterArray = new ArrayList<DataAttrBean>();
		paramBean.setFilterArray(filterArray);
		
		// The view filters are matched to this view as in parseTabJSONStr. Decoding differs: no
		// encode step is applied, and only value type "7" is decoded.
		JSONArray filterJSONArray = JSON.parseArray(filterJsonStr);
		if(null != filterJSONArray) {
			for (int i = 0; i < filterJSONArray.size(); i++) {
				JSONObject filterObj = filterJSONArray.getJSONObject(i);
				//过滤器数据
				DataAttrBean filterBean = new DataAttrBean();
				// Kind 1 distinguishes view filters from same-view link filters, which get 0.
				filterBean.setFilterKind(1);
				String attrId = null;
				/*属性id数组（联动中)，如果不是则直接取attrId属性*/
				JSONArray attrArr = filterObj.getJSONArray("attrArr");
				if(attrArr!=null && attrArr.size()>0){
					//获取视图id数组,并判断该数组是否包含当前视图dataId
					JSONArray dataArr = filterObj.getJSONArray("dataArr");
					int j=0;
					boolean falg=false;
					for(j=0;j<dataArr.size();j++){
						if(dataArr.getString(j).equals(dataId)){
							falg=true;
							break;
						}
					}
					if(!falg){
						continue;
					}
					attrId = attrArr.getString(j);
				}else{
					//当前dataId所对应的属性id
					attrId = filterObj.getString("attrId");
				}
				
				String attrType = filterObj.getString("attrType");	//范围数据类型
				String defFilterType = filterObj.getString("defFilterType");	//范围过滤范围初始值
				String filterValue = filterObj.getString("filterValue");	//过滤值 
				String filterSelectValue = filterObj.getString("filterSelectValue");
				String filterValueType = filterObj.getString("filterValueType");
				String filterAttrClass = filterObj.getString("attrClass");
				String filterType = "";
				try {
					// Only filter values of type "7" longer than two characters are URL-decoded,
					// e.g. "a%20b" becomes "a b". If decoding throws, the raw value is kept.
					if(StringTools.isNotEmpty(filterValue) && filterValue.length()>2 && "7".equals(filterValueType)){
						filterValue = URLDecoder.decode(filterValue, "UTF-8");
					}
				} catch (Exception e) {
					filterValue = filterObj.getString("filterValue");
				}
				
				
				// Same filterSelectValue digit extraction as in the table parser.
				if(null != filterSelectValue && filterSelectValue.length()>0) {
					int index = filterSelectValue.indexOf(",");
					filterType = filterSelectValue.substring(0, (index>0?index:filterSelectValue.length())).replaceAll("[\\D]+", "");
				}
				if(StringTools.isEmpty(filterType)){
					filterType = filterObj.getString("filterType");
				}
				
				//如果是时间类型，单独表示类型
				if("2".equals(attrType)){
					filterBean.setFilterAttrType(filterObj.getString("filterType"));
				}
				
				filterBean.setAttrId(attrId);
				filterBean.setAttrType(attrType);
				filterBean.setFilterType(filterType);
				filterBean.setDefFilterType(defFilterType);
				filterBean.setFilterValue(filterValue);
				filterBean.setFilterValueType(filterValueType);
				filterBean.setAttrClass(filterAttrClass);
				filterArray.add(filterBean);
			}
		}
		//联动
		JSONObject chartLinkJSONObject = JSON.parseObject(chartLinkJsonStr);
		// Link filters are appended after the view filters, so filters from the view filter list
		// come first in filterArray.
		if(null!=chartLinkJSONObject) {
			addChartLinkInfo(dataId, chartLinkJSONObject, filterArray);
		}
		
		return paramBean;
		
	}
	 
	  /**
	   * 添加联动信息
	   * @param dataId
	   * @param chartLinkJSONObject
	   * @param filterArray
	   */
	  private void addChartLinkInfo(String dataId,JSONObject chartLinkJSONObject,List<DataAttrBean> filterArray) {
		  // chartLinkJSONObject carries parallel arrays indexed alike: filterType, attrType,
		  // attrClass, attrValue, plus attrId or dimId. Each index becomes one filter with filter
		  // type "3" appended to filterArray.
		  DataAttrBean linkBean = null;
		  String sDataId = chartLinkJSONObject.getString("dataId");
		  JSONArray filterTypeArr = chartLinkJSONObject.getJSONArray("filterType");
		  JSONArray attrTypeArr = chartLinkJSONObject.getJSONArray("attrType");
		  JSONArray attrClassArr = chartLinkJSONObject.getJSONArray("attrClass");
		  JSONArray attrVlaueArr = chartLinkJSONObject.getJSONArray("attrValue");
		  String attrId = null;
		  String attrClass = null;
		  String attrType = null;
		  String attrVlaue = null;
		  String filterType = null;

		  // When the link comes from this same view, its attribute ids are used as they are.
		  // Otherwise each dimension id is mapped to this view's attribute for that dimension.
		  if(dataId.equals(sDataId)) {
			    JSONArray attrIdArr = chartLinkJSONObject.getJSONArray("attrId");
				if(attrIdArr!=null && attrIdArr.size()>0){
					for(int i=0;i<attrIdArr.size();i++) {
						attrId = attrIdArr.getString(i);
					    attrClass = attrClassArr.getString(i);
					    attrType = attrTypeArr.getString(i);
						attrVlaue = attrVlaueArr.getString(i);
						filterType = filterTypeArr.getString(i);
						
						// A format attribute's rule has the form "pattern,sourceId" and is turned
						// into a substring expression. "YYYY-MM,c1" becomes "substring(c1,1,7)",
						// and the date-only and year patterns take 10 and 4 characters.
						if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass)) {
							AttrRuleBean attrRuleBean = sqlSession.selectOne("AttrCustomMapper.queryCustomAttrRule", attrId.toUpperCase());
							if(attrRuleBean != null) {
					    		String[] attrAndRule = attrRuleBean.getAttrRule().split(",");
					    		String attrRule = attrAndRule[0];
					    		String sourceAttrId = attrAndRule[1];
					    		StringBuilder rule = new StringBuilder("substring(");
					    		if("YYYY-MM-DD".equals(attrRule)){
					    			rule.append(sourceAttrId).append(",1,10)");
					    		}else if("YYYY-MM".equals(attrRule)){
					    			rule.append(sourceAttrId).append(",1,7)");
						    	}else if("YYYY".equals(attrRule)){
					    			rule.append(sourceAttrId).append(",1,4)");
						    	}
						    	attrId =  rule.toString();
					    	}
						}
						// Same-view link filters get kind 0, unlike view filters, which get 1.
						linkBean = new DataAttrBean();
						linkBean.setAttrId(attrId);
						linkBean.setAttrType(attrType);
						linkBean.setFilterType("3");
						linkBean.setDefFilterType(null);
						linkBean.setFilterValue(attrVlaue);
						linkBean.setFilterValueType(filterType);
						linkBean.setAttrClass(attrClass);
						linkBean.setFilterKind(0);
						filterArray.add(linkBean);
					}
				}
				    
		  }else {
		        // Each dimension id is resolved against this view with
		        // DataViewMapper.queryCurAttrConfig. Empty ids, and dimensions this view has no
		        // attribute for, add no filter.
		        JSONArray dimIdArr = chartLinkJSONObject.getJSONArray("dimId");
			    String dimId = null;
				if(dimIdArr!=null && dimIdArr.size()>0){
					AttrConfigBean attrBean = null;
					List<AttrConfigBean> attrList = null;
					for(int j=0;j<dimIdArr.size();j++) {
						dimId = dimIdArr.getString(j);
						if(StringTools.isNotEmpty(dimId)) {
							attrType = attrTypeArr.getString(j);
						    attrClass = attrClassArr.getString(j);
						    attrVlaue = attrVlaueArr.getString(j);
							filterType = filterTypeArr.getString(j);
							attrBean = new AttrConfigBean();
							attrBean.setDataId(dataId);
							attrBean.setDimId(dimId);
							//拖拽模式，表级拖拽属性可重复，以第一条为准
							attrList = sqlSession.selectList("DataViewMapper.queryCurAttrConfig",attrBean);
							// Filters added here do not set a filter kind.
							if(attrList!=null&& attrList.size()>0) {
								attrId = attrList.get(0).getAttrId();
								linkBean = new DataAttrBean();
								linkBean.setAttrId(attrId);
								linkBean.setAttrType(attrType);
								linkBean.setFilterType("3");
								linkBean.setDefFilterType(null);
								linkBean.setFilterValue(attrVlaue);
								linkBean.setFilterValueType(filterType);
								linkBean.setAttrClass(attrClass);
								filterArray.add(linkBean);
							}
						}
					}
				}
		  }
	  }
	  /**
	   * 解析维度信息json串（可以为普通、叠金条形图json数据）
	   * @param dimCacheMap
	   * @param fdCacheMap
	   * @param parDimArray
	   * @param conn
	   * @param dimSql
	   * @param dimJSONArray
	   * @param userId
	   * @return
	   */
	  private List<DataAttrBean> parseDimInfo(Map<String, Map<String, String>> dimCacheMap,Map<String, List<LevelRuleBean>> fdCacheMap,List<DataAttrBean> parDimArray,Connection conn,String dimSql,JSONArray dimJSONArray,String userId){
		  // Builds one DataAttrBean per dimension entry, in order. parDimArray carries parent or
		  // inner dimension info into the first bean of a recursive call. A null array yields an
		  // empty list.
		  List<DataAttrBean> dimArray = new ArrayList<DataAttrBean>();
		  if(null!=dimJSONArray) {
				for (int i = 0; i < dimJSONArray.size(); i++) {
					JSONObject dimObj = dimJSONArray.getJSONObject(i);
					// The parent list is created lazily for each entry and reset to null after
					// each bean, so consecutive dimensions never share a list.
					if(null==parDimArray) {
						parDimArray = new ArrayList<DataAttrBean>();
					}
					/*叠金条形图维度信息*/
					if("complex".equalsIgnoreCase(dimObj.getString("dimType"))){
						// For a "complex" entry, its parentDimInfo is collected first. Then
						// dimList is parsed recursively and that result is returned at once as the
						// whole result, so the collected parents go to the first inner dimension.
						JSONArray parDimJSONArray = dimObj.getJSONArray("parentDimInfo");
						setParDimArray(parDimArray,parDimJSONArray);
						JSONArray complexDimArray = dimObj.getJSONArray("dimList");
						return parseDimInfo(dimCacheMap, fdCacheMap, parDimArray, conn, dimSql, complexDimArray,userId);
					}
					
					DataAttrBean dimAttrBean = new DataAttrBean();	
					String attrClass = dimObj.getString("attrClass");
					String attrId = dimObj.getString("attrId");
					String fdId = dimObj.getString("levelId");
					String orderBy = dimObj.getString("order");
					String dimId = dimObj.getString("dimId");
					String attrType = dimObj.getString("attrType");
					String filterType = dimObj.getString("filterType");
					String fieldName = dimObj.getString("fieldName");
					int columnScale = dimObj.getIntValue("columnScale");
					
					boolean fanyi = false;
					if(StringTools.isNotEmpty(fdId)) {
						getFDCache(fdId, fdCacheMap);
					}else if(StringTools.isNotEmpty(dimId) && dimObj.containsKey("fanyi")) {
						// fanyi is read only when the key is present, and the label map is loaded
						// through the caller's map, then Redis, then JDBC, as in the table parser.
						fanyi = dimObj.getBoolean("fanyi");
						if(fanyi && null == dimCacheMap.get(dimId)) {
							List<Map<String, String>> dimListMap = RedisManage.getList(dimId);
							Map<String, String> map = null;
							if(null != dimListMap && dimListMap.size()!=0) {
								map =dimListMap.get(0);
							}else {
								map = getDimCache(dimId, conn, dimSql);
								dimListMap = new ArrayList<>();
								dimListMap.add(map);
								RedisManage.setex(dimId, 3600, dimListMap);
							}
							dimCacheMap.put(dimId, map);
						}
					}
					String attrName = dimObj.getString("attrName");
					String modifyName = dimObj.getString("modifyName");
					
					// The dimension's own parentDimInfo is added after any parents inherited from
					// a complex entry, so inherited ones come first.
					JSONArray parDimJSONArray = dimObj.getJSONArray("parentDimInfo");
					setParDimArray(parDimArray,parDimJSONArray);
					dimAttrBean.setFanyi(fanyi);	
					dimAttrBean.setAttrId(attrId);
					dimAttrBean.setFdId(fdId);
					dimAttrBean.setOrderBy(orderBy);
					dimAttrBean.setDimId(dimId);
					dimAttrBean.setAttrName(attrName);
					dimAttrBean.setModifyName(modifyName);
					dimAttrBean.setAttrType(attrType);
					dimAttrBean.setFilterType(filterType);
					dimAttrBean.setAttrClass(attrClass);	//范围类别
					if(Constant.DATA_ATTR_CLASS_FORMAT.equals(attrClass) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
						dimAttrBean = buildCustomAttrBean(dimAttrBean,attrId);   //格式化规则和个性规则
					}
					if(fieldName.indexOf("/")>0) {
						fieldName = SqlUtil.verbDivisorZero(fieldName);
					}
					dimAttrBean.setFieldName(fieldName);
					dimAttrBean.setColumnScale(columnScale);
					// The bean keeps a reference to this list, and the next entry starts a new
					// one.
					dimAttrBean.setParentDimInfo(parDimArray);
					//指标图   标签维度 权限
                    if(StringTools.isNotEmpty(dimId)) {
                        String[] dimCodeArray = getDimAuthorityCodeArray(dimId,userId);
                        dimAttrBean.setDimCodeArray(dimCodeArray);
                    }
					dimAttrBean.setColumnScale(columnScale);
					dimArray.add(dimAttrBean);
					// Without this reset, the next dimension would append its parents to the list
					// already attached to this bean.
					parDimArray = null;
				}
			}
		  return dimArray;
	  }
	  
	/**
	 * 维度缓存初始化
	 * @return
	 */
	private Map<String, String> getDimCache(String dimId, Connection conn, String dimSql) {
		// Builds a code-to-label map for one dimension over the caller's connection, which is left
		// open. dimSql must be a SELECT without a WHERE clause that returns code_value and
		// label_value columns. Duplicate codes keep the last label.
		Map<String, String> dimMap = new HashMap<String, String>();
		StringBuilder sql = new StringBuilder(dimSql);
		// The dimension id is bound as a parameter, not concatenated into the SQL.
		sql.append(" where dim_id=?");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			stmt.setString(1, dimId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				String paramCode = rs.getString("code_value");
				String paramLabel = rs.getString("label_value");
				dimMap.put(paramCode, paramLabel);
			}
		} catch (SQLException e) {
			// On failure the error is logged and whatever was read so far is returned, possibly an
			// empty map, and the caller caches it.
			logger.error("error:", e);
		} finally{
			if(null != rs){
				try {
					rs.close();
				} catch (SQLException e) {}
			}
			if(null != stmt){
				try {
					stmt.close();
				} catch (SQLException e) {}
			}
		}
		return dimMap;
	}
	/**
	 * 获取范围规则缓存
	 * @param fdId
	 * @param fdCacheMap
	 */
	   private void getFDCache(String fdId, Map<String, List<LevelRuleBean>> fdCacheMap) {
			// The rule JSON for a level id is loaded and parsed only on the first request for that
			// id; later calls with the same cache map return at once. Results are stored only in
			// the map, nothing is returned.
			if(null == fdCacheMap.get(fdId)) {
				// The stored rule is JSON with a "rule" array of interval objects.
				String jsonRule = (String) sqlSession.selectOne("DataViewMapper.selectLevelRule", fdId);
				JSONObject ruleObj = JSON.parseObject(jsonRule);
				JSONArray ruleArray = ruleObj.getJSONArray("rule");
				List<LevelRuleBean> levelList = new ArrayList<LevelRuleBean>();
				for(int i=0;i<ruleArray.size();i++) {
					JSONObject jsob = ruleArray.getJSONObject(i);
					//范围规则项
					LevelRuleBean ruleBean = new LevelRuleBean(); 
					ruleBean.setLevelId(fdId);
					// A missing intervalId reads as 0 through getIntValue and is stored as the
					// string "0".
					int intervalId = jsob.getIntValue("intervalId");
					String intervalName = jsob.getString("intervalName");
					String beginType = jsob.getString("beginType");
					String beginValue = jsob.getString("beginValue");
					String endType = jsob.getString("endType");
					String endValue = jsob.getString("endValue");
					ruleBean.setIntervalId(intervalId+"");
					ruleBean.setIntervalName(intervalName);
					ruleBean.setBeginType(beginType);
					ruleBean.setBeginValue(beginValue);
					ruleBean.setEndType(endType);
					ruleBean.setEndValue(endValue);
					levelList.add(ruleBean);
				}
				fdCacheMap.put(fdId, levelList);
			}	
	   }
	   /**
	    * 保存维度上级或内层维度信息
	    * @param parDimArray
	    * @param parDimJSONArray
	    */
		private void setParDimArray(List<DataAttrBean> parDimArray,JSONArray parDimJSONArray) {
			// Appends one bean per entry of parDimJSONArray to the given list, which must be
			// non-null when entries exist. Format and personal parents get their custom rule the
			// same way dimensions do.
			if(null != parDimJSONArray) {
				for(int j=0;j<parDimJSONArray.size();j++) {
					JSONObject parDimObj = parDimJSONArray.getJSONObject(j);
					DataAttrBean parentDimInfo = new DataAttrBean();
					//上级或内层维度属性id
					String parAttrId = parDimObj.getString("attrId");
					//上级或内层维度属性名称
					String parAttrName = parDimObj.getString("attrName");
					//上级或内层维度属性类型
					String parAttrType = parDimObj.getString("attrType");
					//范围类别
					String parFilterType = parDimObj.getString("filterType");
					//上级或内层维度指标值
					String parAttrValue = parDimObj.getString("attrValue");
					//范围类别
					String parAttrClass = parDimObj.getString("attrClass");
					parentDimInfo.setAttrId(parAttrId);
					parentDimInfo.setAttrName(parAttrName);
					parentDimInfo.setAttrType(parAttrType);
					parentDimInfo.setFilterType(parFilterType);
					parentDimInfo.setAttrValue(parAttrValue);
					parentDimInfo.setAttrClass(parAttrClass);
					//上级或内层维度属性若格式化或个性化
					if(Constant.DATA_ATTR_CLASS_FORMAT.equals(parAttrClass) || Constant.DATA_ATTR_CLASS_PERSONAL.equals(parAttrClass)) {
						parentDimInfo = buildCustomAttrBean(parentDimInfo,parAttrId);
					}
					// Entries are appended in JSON order after anything already in the list.
					parDimArray.add(parentDimInfo);
				}
			}
		}
		
		/**
		 * 处理格式化属性和个性化属性
		 * @param dataAttrBean
		 * @param attrId
		 * @return
		 */
		public DataAttrBean buildCustomAttrBean(DataAttrBean dataAttrBean,String attrId) {
			// Looks up the custom rule by the upper-cased attribute id and stores it on the given
			// bean, which is also returned. The branch depends on the bean's own attrClass, so the
			// class must be set before calling.
			AttrRuleBean attrRuleBean = sqlSession.selectOne("AttrCustomMapper.queryCustomAttrRule", attrId.toUpperCase());
			String attrRule = "";
			// A personal attribute uses the whole stored rule as its expression.
			if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(dataAttrBean.getAttrClass())) {
	    		attrRule = attrRuleBean.getAttrRule();
			} else {
				// Any other class expects "pattern,sourceId". "YYYY,c1" gives rule "YYYY" and
				// source attribute "c1".
				String[] attrAndRule = attrRuleBean.getAttrRule().split(",");
	    		attrRule = attrAndRule[0];
			    //来源属性id
	    		String sourceAttrId = attrAndRule[1];
				dataAttrBean.setSourceAttrId(sourceAttrId);
			}
    		dataAttrBean.setAttrRule(attrRule);
	    	
			return dataAttrBean;
		}
		/*处理指标关联重屏筛选器*/
		private List<DataAttrBean> getIndicatorFilter(JSONArray filterContentArr){
			// Builds the filters attached to one indicator measure. It uses the same
			// value-type-"7" decoding and filterSelectValue digit extraction as parseJSONStr. A
			// null or empty array yields an empty list.
			List<DataAttrBean> filterList = new ArrayList<DataAttrBean>();
			JSONObject filterObj = null;
			String attrId = null;
			String attrType = null;
			String defFilterType = null;
			String filterValue = null;
			String filterSelectValue = null;
			String filterValueType = null;
			String filterAttrClass = null;
			String filterType = null;
			DataAttrBean filterBean  = null;
			if(null != filterContentArr && filterContentArr.size()>0) {
				for(int i=0;i<filterContentArr.size();i++) {
					filterBean = new DataAttrBean();
					filterObj = filterContentArr.getJSONObject(i);
					attrId = filterObj.getString("attrId");
					attrType = filterObj.getString("attrType");
					defFilterType = filterObj.getString("defFilterType");
					filterValue = filterObj.getString("filterValue");
					filterSelectValue = filterObj.getString("filterSelectValue");
					filterValueType = filterObj.getString("filterValueType");
					filterAttrClass = filterObj.getString("attrClass");
					// Reset on every pass because the variable lives outside the loop. Without the
					// reset, a type derived for an earlier filter would hide the fallback to the
					// filterType key for a later one.
					filterType = null;
					try {
						// Only type "7" values longer than two characters are decoded, and the raw
						// value is kept on failure.
						if(StringTools.isNotEmpty(filterValue) && filterValue.length()>2 && "7".equals(filterValueType)){
							filterValue = URLDecoder.decode(filterValue, "UTF-8");
						}
					} catch (Exception e) {
						filterValue = filterObj.getString("filterValue");
					}
					if(null != filterSelectValue && filterSelectValue.length()>0) {
						int index = filterSelectValue.indexOf(",");
						filterType = filterSelectValue.substring(0, (index>0?index:filterSelectValue.length())).replaceAll("[\\D]+", "");
					}
					if(StringTools.isEmpty(filterType)){
						filterType = filterObj.getString("filterType");
					}
					//如果是时间类型，单独表示类型
					if("2".equals(attrType)){
						filterBean.setFilterAttrType(filterObj.getString("filterType"));
					}
					filterBean.setAttrId(attrId);
					filterBean.setAttrType(attrType);
					filterBean.setFilterType(filterType);
					filterBean.setDefFilterType(defFilterType);
					filterBean.setFilterValue(filterValue);
					filterBean.setFilterValueType(filterValueType);
					filterBean.setAttrClass(filterAttrClass);
					filterList.add(filterBean);
				}
			}
			return filterList;
		}
	  
		/**
		 * 获取数据库链接信息 
		 * @param dataId
		 * @param type
		 * @return
		 */
		public DBInfoBean getConnectDBInfo(String dataId,String type) {
			// Returns null for an empty dataId and for any type other than "5" or "7". The two
			// types read connection details through different mapper statements.
			DBInfoBean dbInfo = null;
			if(StringTools.isNotEmpty(dataId)) {
				// Type "5" uses getConnectDBInfo, and type "7" uses getViewConnectDBInfo.
				if("5".equals(type)) {
					dbInfo = (DBInfoBean) sqlSession.selectOne("DataViewMapper.getConnectDBInfo", dataId);	
				}else if("7".equals(type)) {
					dbInfo = (DBInfoBean) sqlSession.selectOne("DataViewMapper.getViewConnectDBInfo", dataId);	
				}
			}
			
			return dbInfo;
		}
		
		/**
		 * 将sorArray属性id转换为字段名
		 * @param map
		 * @param array
		 * @return
		 */
		private String[] changeArray(Map<String, AttrConfigBean> map,String[] array) {			
			// Converts sort attribute ids into what the query can sort by. A null array gives
			// null, and otherwise the result has the same length and order.
			String[] newArray = null;
			if(null != array) {
				newArray  = new String[array.length];
				for(int i=0;i<array.length;i++) {
					String attrId = array[i];
					// Ids are upper-cased before the lookup, so the configuration map is expected
					// to use upper-case keys.
					AttrConfigBean tempAttrInfo = map.get(attrId.toUpperCase());
					String attrClass = tempAttrInfo.getAttrClass();
					//个性化 范围
					if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
						// A personal attribute sorts by its rule expression, loaded by the
						// upper-cased id. All other classes sort by the configured field name.
						AttrRuleBean attrRuleBean = sqlSession.selectOne("AttrCustomMapper.queryCustomAttrRule", attrId.toUpperCase());
			    		String attrRule = attrRuleBean.getAttrRule();
			    		newArray[i] = attrRule;
					} else {
						newArray[i] = tempAttrInfo.getFieldName();
					}	
				}
			}
			return newArray;
		}
		 /**
		  * 将属性id变为字段名
		  * @param paramBean
		  * @param dataType
		  * @return
		  */
		 protected ChartParamBean changeAttrIdByChart(ChartParamBean paramBean,String dataType) {
			// The chart counterpart of changeAttrIdByTable. The dimension, graph, measure and
			// filter lists are rewritten in place using the field map for the bean's dataId.
			String dataId = paramBean.getDataId();
			Map<String, AttrConfigBean> fieldMap = queryAttrIdAndAttrFieldName(dataId);
			List<DataAttrBean> dimArray = paramBean.getDimArray();
			// The returned list is the same object, so paramBean already holds the converted
			// beans.
			dimArray = changeArray(fieldMap, dimArray,dataType);
			List<DataAttrBean> graphArray = paramBean.getGraphArray();
			graphArray = changeArray(fieldMap, graphArray,dataType);
			List<DataAttrBean> attrArray = paramBean.getAttrArray();
			attrArray = changeArray(fieldMap, attrArray,dataType);
			List<DataAttrBean> filterArray = paramBean.getFilterArray();
			filterArray = changeArray(fieldMap, filterArray,dataType);
			return paramBean;
		 }

		/**
		 * 将属性id变为字段名
		 * @param map
		 * @param array
		 * @param dataType
		 * @return
		 */
		private List<DataAttrBean> changeArray(Map<String, AttrConfigBean> map,List<DataAttrBean> array,String dataType) {
		    // Rewrites each common or custom attribute bean in place and returns the same list.
		    // attrId becomes the field name, the original id moves to attrCode, and the configured
		    // expression is copied. For example, an id with field "t.amount" ends with attrId
		    // "t.amount" and attrCode holding the id.
		    DataAttrBean dataAttrBean = null;
		    String dataId = null;
		    String attrId = null;
            AttrConfigBean attrConfigBean = null;
            String fieldName = null;
            String expression = null;
            List<DataAttrBean> parList = null;
            List<DataAttrBean> filterList = null;
            DataAttrBean parAttrBean = null;
            DataAttrBean filterBean = null;
            String attrClass = null;
            if(null!=array && array.size()>0) {
                for(int i=0; i<array.size(); i++) {
                    dataAttrBean = array.get(i);
                    attrClass = dataAttrBean.getAttrClass();
                    // Format and personal beans are skipped entirely, including their parent
                    // dimensions and filter lists. They keep the rule set by buildCustomAttrBean.
                    if(Constant.DATA_ATTR_CLASS_COMMON.equals(attrClass) || Constant.DATA_ATTR_CLASS_CUSTOM.equals(attrClass)){
                        attrId = dataAttrBean.getAttrId();
                        attrConfigBean = map.get(attrId.toUpperCase());
                        fieldName = attrConfigBean.getFieldName();
                        //表达式
                        expression = attrConfigBean.getExpression();
                        // The original id is saved first in the local attrId, so setAttrCode still
                        // receives it after attrId is overwritten.
                        dataAttrBean.setAttrId(fieldName);
                        dataAttrBean.setAttrCode(attrId);
                        dataAttrBean.setExpression(expression);
                        //大屏步骤
                        if("7".equals(dataType)){
                            // For dataType "7", each bean records which data view its field
                            // belongs to.
                            dataId = attrConfigBean.getDataId();
                            dataAttrBean.setDataSchema(dataId);
                        }
                        
                        //维度中的上级或内层维度
                        parList = dataAttrBean.getParentDimInfo();
                        // Parent or inner dimensions of a converted bean are rewritten the same
                        // way, by their own upper-cased ids.
                        if(null != parList && parList.size() > 0) {
                            for(int j=0; j<parList.size(); j++) {
                                parAttrBean = parList.get(j);
                                attrId = parAttrBean.getAttrId();
                                attrConfigBean = map.get(attrId.toUpperCase());
                                fieldName = attrConfigBean.getFieldName();
                                //表达式
                                expression = attrConfigBean.getExpression();
                                parAttrBean.setAttrId(fieldName);
                                parAttrBean.setAttrCode(attrId);
                                parAttrBean.setExpression(expression);
                                //大屏步骤
                                if("7".equals(dataType)){
                                    dataId = attrConfigBean.getDataId();
                                    parAttrBean.setDataSchema(dataId);
                                } 
                            }
                        }
                    
                        
                        //范围关联重屏指标过滤器
                        filterList = dataAttrBean.getFilterList();
                        // Per-measure indicator filters are converted too, so their attrId also
                        // becomes a field name.
                        if(null != filterList && filterList.size() > 0) {
                            for(int k=0; k<filterList.size(); k++) {
                                filterBean = filterList.get(k);
                                attrId = filterBean.getAttrId();
                                attrConfigBean = map.get(attrId.toUpperCase());
                                fieldName = attrConfigBean.getFieldName();
                                //表达式
                                expression = attrConfigBean.getExpression();
                                filterBean.setAttrId(fieldName);
                                filterBean.setAttrCode(attrId);
                                filterBean.setExpression(expression);
                                //大屏步骤
                                if("7".equals(dataType)){
                                    dataId = attrConfigBean.getDataId();
                                    filterBean.setDataSchema(dataId);
                                } 
                            }
                        }
                    }
                    
                }
            }
            return array;
		}
		 /**
         * 获取数据视图列表数据
         * @param userSessionBean
         * @param dataName
         * @return
         */
        private List<DataLinkBean> getDataLinkBeanListForShare(UserSessionBean userSessionBean, String dataName){
            // Returns the data views of the session user that match dataName. The name is wrapped
            // in "%" for a LIKE match, and an empty name is passed as an empty string.
            List<DataLinkBean> dataLinkBeanList = null;
            DataLinkBean dataLinkBean = new DataLinkBean();
            // For example, "sales" becomes "%sales%".
            dataLinkBean.setDataName(StringTools.isEmpty(dataName) ? "" : "%"+dataName+"%");
            dataLinkBean.setCreateId(userSessionBean.getUserID());
            dataLinkBeanList = sqlSession.selectList("DataLinkMapper.queryDataLinkListForShare", dataLinkBean);
            return dataLinkBeanList;
        }
        
        /**
         * Same conversion as the other String[] changeArray, but it queries through the session
         * passed in rather than the shared field.
         */
        private String[] changeArray(SqlSession sqlSession, Map<String, AttrConfigBean> map,String[] array) {           
            String[] newArray = null;
            if(null != array) {
                newArray  = new String[array.length];
                for(int i=0;i<array.length;i++) {
                    String attrId = array[i];
                    AttrConfigBean tempAttrInfo = map.get(attrId.toUpperCase());
                    String attrClass = tempAttrInfo.getAttrClass();
                    //个性化 范围
                    if(Constant.DATA_ATTR_CLASS_PERSONAL.equals(attrClass)) {
                        AttrRuleBean attrRuleBean = sqlSession.selectOne("AttrCustomMapper.queryCustomAttrRule", attrId.toUpperCase());
                        String attrRule = attrRuleBean.getAttrRule();
                        newArray[i] = attrRule;
                    } else {
                        newArray[i] = tempAttrInfo.getFieldName();
                    }   
                }
            }
            return newArray;
        }
        
    /**
     *  根据维度id获取当前登录用户，维度权限
     * */
    public String[] getDimAuthorityCodeArray(String dimId,String userId) {
        // Returns the dimension codes the user may see for one dimension. It returns null when no
        // dimId is given and an empty array when the query finds no codes.
        String[] dimCodeArray = null;
        if(StringTools.isNotEmpty(dimId)) {
            Map<String,String> paramMap = new HashMap<String,String>();
            paramMap.put("userId", userId);
            paramMap.put("dimId", dimId);
            // userId and dimId are passed together as one parameter map.
            List<String> dimCodes =  sqlSession.selectList("AuthorityMapper.queryDimCodes",paramMap);
            // The array is sized from the list, so its length equals the number of codes returned.
            dimCodeArray =	dimCodes.toArray(new String[dimCodes.size()]);
        }
		return dimCodeArray;
    }
}
