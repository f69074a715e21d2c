/*
 * Writes one cache-definition row per chart container of a report through the ReportCacheMapper
 * statements, inside the caller's SqlSession. When editing, saveReportCache first reads the
 * report's existing rows into a map keyed by container id, then deletes them, then re-inserts each
 * incoming definition. A container that already had a table name keeps it, and keeps its old cache
 * state only when isSameDefinition finds the data set, chart type and panel settings unchanged.
 * The read has to come before the delete, because the old rows are the only source of reused names
 * and states.
 */
package org.bi.platform.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.report.bean.ReportCacheBean;
import org.bi.util.DateUtil;
import org.bi.util.StringTools;
import org.bi.util.UniqueCodeUtil;

/**
 * 报表缓存定义。
 * 保存报表时，为每个图表容器记录一行缓存定义（数据集、图表类型、数据面板配置）并分配缓存表名
 * （DataViewMapper.selectReportTableNameById 按容器 id 读取）。
 * 缓存表本身（公司存储库中的 schema.缓存表名，列为 属性_DIM、属性_SUM、属性_COUNT 等）由外部程序
 * 按定义生成和刷新：新定义或定义有变化时 cache_state 为 "0"（待生成），外部程序生成后置为 "1"。
 */
public class ReportCache {

	/**
	 * Per-instance logger, used only for the skip messages in saveReportCache.
	 */
	private Logger logger = LogManager.getLogger(getClass());

	/** 缓存状态：待生成（外部程序生成后置为 "1"） */
	private static final String CACHE_STATE_PENDING = "0";

	/** 缓存表名前缀 */
	private static final String TABLE_PREFIX = "rc_";

	/**
	 * 保存报表的缓存定义
	 * 
	 * @param sqlSession 元数据库会话（调用方事务内）
	 * @param cacheList 每个图表容器一条定义
	 * @param isAdd 是否新增报表；修改时先删除该报表原有的定义
	 * @param reportId 报表id
	 */
	public void saveReportCache(SqlSession sqlSession, List<ReportCacheBean> cacheList, boolean isAdd,
			String reportId) {
		// 原有定义：容器未变时沿用缓存表名与状态，定义变化时沿用表名、重新待生成
		Map<String, Map<String, Object>> oldMap = new HashMap<String, Map<String, Object>>();
		// Only an edit has prior rows; for a new report the map stays empty, so every container
		// gets a fresh table name.
		if (!isAdd) {
			List<Map<String, Object>> oldList = sqlSession.selectList("ReportCacheMapper.queryReportCacheByReportId",
					reportId);
			// If the old rows repeat a container id, the later row overwrites the earlier one in
			// the map.
			for (Map<String, Object> oldRow : oldList) {
				oldMap.put((String) oldRow.get("containerId"), oldRow);
			}
			// Deleting after the read makes the inserts below a full replacement: containers
			// missing from cacheList lose their rows, and their old table names are not used
			// again.
			sqlSession.delete("ReportCacheMapper.deleteReportCacheByReportId", reportId);
		}

		// One timestamp is taken for the whole batch, so every inserted row carries the same
		// adminTime.
		String adminTime = DateUtil.getDateTime();
		// Set.add returns false on a repeat, so with containers A, B, A only the first A and B are
		// written.
		Set<String> savedSet = new HashSet<String>();
		for (ReportCacheBean cacheBean : cacheList) {
			String containerId = cacheBean.getContainerId();
			if (StringTools.isEmpty(containerId)) {
				logger.info("报表[" + reportId + "]的图表没有容器id，不记录缓存定义");
				continue;
			}
			if (!savedSet.add(containerId)) {
				logger.info("报表[" + reportId + "]的容器id重复:" + containerId + "，只记录第一个");
				continue;
			}
			JSONObject attrObj = cacheBean.getJsonObjectAttr();
			// Stored as text so that isSameDefinition can parse it back and compare it on a later
			// save; a null panel is stored as null.
			String attrText = null == attrObj ? null : attrObj.toJSONString();

			String reportTableName = null;
			String cacheState = CACHE_STATE_PENDING;
			Map<String, Object> oldRow = oldMap.get(containerId);
			// An old row with an empty table name is treated like a new container and gets a fresh
			// name.
			if (null != oldRow && StringTools.isNotEmpty((String) oldRow.get("reportTableName"))) {
				reportTableName = (String) oldRow.get("reportTableName");
				// An unchanged definition keeps the old state; any change keeps the table name but
				// leaves the state at pending.
				if (isSameDefinition(oldRow, cacheBean, attrObj)) {
					cacheState = (String) oldRow.get("cacheState");
				}
			} else {
				// The new name is the prefix followed by a random UUID from UniqueCodeUtil.
				reportTableName = TABLE_PREFIX + UniqueCodeUtil.getRandomUUID();
			}

			Map<String, Object> param = new HashMap<String, Object>();
			param.put("reportId", reportId);
			param.put("containerId", containerId);
			param.put("dataId", cacheBean.getDataId());
			param.put("chartType", cacheBean.getChartType());
			param.put("jsonObjectAttr", attrText);
			param.put("reportTableName", reportTableName);
			param.put("cacheState", cacheState);
			param.put("adminTime", adminTime);
			sqlSession.insert("ReportCacheMapper.insertReportCache", param);
		}
	}

	/**
	 * 缓存定义（数据集、图表类型、数据面板）是否未变
	 */
	private boolean isSameDefinition(Map<String, Object> oldRow, ReportCacheBean cacheBean, JSONObject attrObj) {
		// dataId and chartType are compared first, with two nulls counting as equal.
		if (!equalsText((String) oldRow.get("dataId"), cacheBean.getDataId())
				|| !equalsText((String) oldRow.get("chartType"), cacheBean.getChartType())) {
			return false;
		}
		String oldAttrText = (String) oldRow.get("jsonObjectAttr");
		// If either side has no panel settings, they match only when both are null.
		if (null == oldAttrText || null == attrObj) {
			return null == oldAttrText && null == attrObj;
		}
		// The stored text is parsed back into a JSONObject and compared with JSONObject equality,
		// so the comparison is by content, not by exact text.
		return attrObj.equals(JSON.parseObject(oldAttrText));
	}

	/**
	 * Null-safe string equality: two nulls are equal, while null against any string is not.
	 */
	private boolean equalsText(String a, String b) {
		return null == a ? null == b : a.equals(b);
	}

}
