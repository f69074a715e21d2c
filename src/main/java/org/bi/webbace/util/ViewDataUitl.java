/*
 * Builds flat id/pId node lists for report filter trees as JSON, from two sources: area rows read
 * through MybatisDao, and dimension values read with plain JDBC from the company's storage
 * database. Both paths collect nodes in an insertion-ordered map keyed by node id and fetch the
 * user's authority values for the filter. Both then pass the nodes and values to putTree, which
 * trims the nodes to the granted ones and their ancestors and writes retFlag, total and rows. Any
 * exception instead yields retFlag false with zero rows.
 */
package org.bi.webbace.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.db.StorageDBUtil;
import org.bi.db.util.DBUtil;
import org.bi.webbace.bean.TreeParmaBean;
import org.bi.webbace.util.mybatis.MybatisDao;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 报表过滤控件的树数据：区域（省份/地市/区县）树和维度值树，按用户的维度权限裁剪。
 * <p>
 * 返回 {retFlag, filterType[, dimId], total, rows:[{id, pId, name, value[, nocheck]}]}（zTree 简单数据格式）：
 * value 为过滤值。区域的过滤值为名称加级别后缀（A 省份、B 地市、C 区县，如 "北京市A"），
 * 报表 SQL 去掉后缀后比较；维度的过滤值为维度值编码 code_value。
 * nocheck 的节点只用于显示层级（区域中高于属性级别的节点，或只因下级有权限才显示的节点）。
 */
public class ViewDataUitl {

	private static final Logger logger = LogManager.getLogger(ViewDataUitl.class);

	/** 区域级别：省份、地市、区县 */
	private static final String AREA_PROVINCE = "A";
	private static final String AREA_CITY = "B";
	private static final String AREA_COUNTY = "C";

	/** 节点编号中上下级之间的分隔符 */
	private static final String ID_SEPARATOR = "|";

	/**
	 * 区域树：filterType 为 A 时只有省份，B 到地市，C 到区县；只有属性级别的节点可选。
	 * 用户在维度 A/B/C 上配置过权限时，只显示有权限的区域（及其下级、上级）。
	 */
	public static JSONObject getAreaData(TreeParmaBean paramBean) {
		String filterType = paramBean.getFilterType();
		JSONObject result = new JSONObject();
		result.put("filterType", filterType);
		try {
			// A gives depth 1, B gives 2 and C gives 3; any other filter type gives 1.
			int depth = areaDepth(filterType);
			Map<String, Object> param = new HashMap<String, Object>();
			param.put("areaLevel", filterType);
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> areaList = MybatisDao.getDAO().selectList("ViewDataMapper.queryAreaList", param);

			// LinkedHashMap keeps first-seen order, so rows come out in query order. Keying by id
			// merges the province and city parts repeated across many rows into one node each.
			Map<String, TreeNode> nodeMap = new LinkedHashMap<String, TreeNode>();
			for (Map<String, Object> area : areaList) {
				String[] names = { toText(area.get("province")), toText(area.get("city")), toText(area.get("county")) };
				String parentId = null;
				for (int level = 0; level < depth; level++) {
					// A blank level ends the chain, so a row with a province but no city adds only
					// the province node.
					if (names[level].isEmpty()) {
						break;
					}
					String value = names[level] + levelCode(level);
					// Ids chain the values of all levels: province "X" with city "Y" gives ids
					// "XA" and "XA|YB". Two cities with the same name under different provinces
					// therefore stay distinct.
					String id = null == parentId ? value : parentId + ID_SEPARATOR + value;
					if (!nodeMap.containsKey(id)) {
						// Only nodes of the deepest requested level are checkable; higher levels
						// only show structure. The code field holds the bare name, so a grant
						// given as a plain name also matches.
						nodeMap.put(id, new TreeNode(id, parentId, names[level], value, names[level], level == depth - 1));
					}
					parentId = id;
				}
			}
			// 区域权限值为过滤值（名称加级别后缀）或名称
			Set<String> grantCodes = new HashSet<String>(queryAuthorityCodes(paramBean.getUserId(), filterType));
			putTree(result, nodeMap, grantCodes);
		} catch (Exception e) {
			logger.error("area tree " + filterType + " can't be built", e);
			putError(result);
		}
		return result;
	}

	/**
	 * 维度值树：维度编码取 dimId，未给时取 filterType（过滤类型不是固定编码时即为维度编码），
	 * 维度值取自企业存储库的 dim_<企业编码> 表，按上级编码组成树、按 order_value 排序。
	 * 用户在该维度上配置过权限时，只显示有权限的值（及其下级、上级）。
	 */
	public static JSONObject getTreeData(TreeParmaBean paramBean) {
		String dimId = paramBean.getDimId();
		// A blank dimId falls back to the filter type.
		if (null == dimId || dimId.trim().isEmpty()) {
			dimId = paramBean.getFilterType();
		}
		String companyId = paramBean.getCompanyId();
		JSONObject result = new JSONObject();
		result.put("filterType", paramBean.getFilterType());
		result.put("dimId", dimId);
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Map<String, TreeNode> nodeMap = new LinkedHashMap<String, TreeNode>();
			StorageDBUtil storageDBUtil = StorageDBUtil.getIntance();
			DBInfoBean dbInfoBean = storageDBUtil.queryCompanyDbInfo(MybatisDao.getDAO(), companyId);
			// With no company database or no dimension, the map stays empty; the authority query
			// still runs and the result is retFlag true with total 0.
			if (null == dbInfoBean) {
				logger.info("找不到企业ID[" + companyId + "]的存储数据库信息");
			} else if (null != dimId && !dimId.isEmpty()) {
				conn = storageDBUtil.getConnection(dbInfoBean);
				// The table name is built from the schema and the company id; for example, company
				// "c1" reads <schema>.dim_c1, and dim_id is bound as the parameter.
				String sql = "select code_value, label_value, parent_code_value from " + dbInfoBean.getDbSchema()
						+ ".dim_" + companyId + " where dim_id=? order by order_value";
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, dimId);
				rs = stmt.executeQuery();
				while (rs.next()) {
					String code = toText(rs.getString("code_value"));
					// Rows arrive ordered by order_value, and the first row for each code wins;
					// blank codes and later duplicates are skipped.
					if (code.isEmpty() || nodeMap.containsKey(code)) {
						continue;
					}
					String parentCode = toText(rs.getString("parent_code_value"));
					String label = rs.getString("label_value");
					// Every dimension value is checkable. A blank parent code becomes null, which
					// makes the node top-level, and a missing label shows the code instead.
					nodeMap.put(code, new TreeNode(code, parentCode.isEmpty() ? null : parentCode,
							null == label ? code : label, code, code, true));
				}
			}
			// 维度权限值可能带 A/B/C 后缀（报表 SQL 比较时去掉），两种都比较
			Set<String> grantCodes = new HashSet<String>();
			for (String authCode : queryAuthorityCodes(paramBean.getUserId(), dimId)) {
				if (null != authCode) {
					grantCodes.add(authCode);
					// For example, grant "110A" adds both "110A" and "110"; the pattern strips at
					// most one trailing upper-case A, B or C.
					grantCodes.add(authCode.replaceAll("[ABC]$", ""));
				}
			}
			putTree(result, nodeMap, grantCodes);
		} catch (Exception e) {
			logger.error("dim tree " + dimId + " of company " + companyId + " can't be built", e);
			putError(result);
		} finally {
			// Reached on every path, including when no company database was found and rs, stmt and
			// conn are still null.
			DBUtil.close(rs, stmt, conn);
		}
		return result;
	}

	/**
	 * 区域级别对应的树深度：A 1 层、B 2 层、C 3 层
	 */
	private static int areaDepth(String filterType) {
		if (AREA_COUNTY.equals(filterType)) {
			return 3;
		}
		if (AREA_CITY.equals(filterType)) {
			return 2;
		}
		return 1;
	}

	private static String levelCode(int level) {
		return level == 0 ? AREA_PROVINCE : (level == 1 ? AREA_CITY : AREA_COUNTY);
	}

	/**
	 * 用户在维度上的权限值，空表示不限制
	 */
	@SuppressWarnings("unchecked")
	private static List<String> queryAuthorityCodes(String userId, String dimId) {
		// A missing user or dimension returns an empty list, which putTree reads as no
		// restriction.
		if (null == userId || null == dimId || dimId.isEmpty()) {
			return new ArrayList<String>();
		}
		Map<String, String> param = new HashMap<String, String>();
		param.put("userId", userId);
		param.put("dimId", dimId);
		return MybatisDao.getDAO().selectList("ViewDataMapper.queryUserDimCodes", param);
	}

	/**
	 * 按权限裁剪节点并写入结果。
	 * 有权限值时：节点或其任一上级有权限则保留（可选），只因下级有权限而保留的上级节点不可选，其余去掉。
	 *
	 * @param grantCodes 用户的权限值（与节点的过滤值或原编码比较），空表示不限制
	 */
	private static void putTree(JSONObject result, Map<String, TreeNode> nodeMap, Set<String> grantCodes) {
		Set<String> keepIds = new HashSet<String>();
		Set<String> grantedIds = new HashSet<String>();
		// With a null or empty grant set, every node is shown, and only its own checkable flag
		// decides nocheck.
		boolean restricted = null != grantCodes && !grantCodes.isEmpty();
		if (restricted) {
			for (TreeNode node : nodeMap.values()) {
				// A node counts as granted when it or any ancestor matches, so granting a province
				// lets all of its cities be chosen.
				if (isGranted(node, nodeMap, grantCodes)) {
					grantedIds.add(node.id);
					// 节点及其上级保留（上级用于显示层级）
					TreeNode n = node;
					// keepIds.add returns false for an id already kept; that ends the upward walk
					// early, because that id's ancestors were kept with it. The walk also ends at
					// a parent id not in the map.
					while (null != n && keepIds.add(n.id)) {
						n = null == n.pId ? null : nodeMap.get(n.pId);
					}
				}
			}
		}
		JSONArray rows = new JSONArray();
		for (TreeNode node : nodeMap.values()) {
			if (restricted && !keepIds.contains(node.id)) {
				continue;
			}
			JSONObject json = new JSONObject();
			json.put("id", node.id);
			json.put("pId", node.pId);
			json.put("name", node.name);
			json.put("value", node.value);
			// Example with filter type B and a grant of city "YB" under "XA": "XA" is kept with
			// nocheck, "XA|YB" stays checkable, and all other provinces are dropped.
			if (!node.checkable || (restricted && !grantedIds.contains(node.id))) {
				json.put("nocheck", true);
			}
			rows.add(json);
		}
		result.put("retFlag", true);
		result.put("total", rows.size());
		result.put("rows", rows);
	}

	/**
	 * 节点自身或任一上级在权限值中（按过滤值或原编码比较）
	 */
	private static boolean isGranted(TreeNode node, Map<String, TreeNode> nodeMap, Set<String> codes) {
		// The visited set ends the walk if parent codes form a loop, such as two dimension values
		// naming each other as parent.
		Set<String> visited = new HashSet<String>();
		for (TreeNode n = node; null != n && visited.add(n.id); n = null == n.pId ? null : nodeMap.get(n.pId)) {
			if (codes.contains(n.value) || codes.contains(n.code)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The error result carries the same keys as a success, so callers can read total and rows the
	 * same way.
	 */
	private static void putError(JSONObject result) {
		result.put("retFlag", false);
		result.put("total", 0);
		result.put("rows", new JSONArray());
	}

	/**
	 * Null becomes "" and other values are trimmed, so blank checks can use isEmpty.
	 */
	private static String toText(Object value) {
		return null == value ? "" : value.toString().trim();
	}

	/**
	 * 树节点
	 */
	private static class TreeNode {
		/** 节点编号（树内唯一） */
		final String id;
		/** 上级节点编号，顶层为 null */
		final String pId;
		/** 显示名称 */
		final String name;
		/** 过滤值 */
		final String value;
		/** 原编码（区域名称 / 维度值编码） */
		final String code;
		/** 是否可选 */
		final boolean checkable;

		TreeNode(String id, String pId, String name, String value, String code, boolean checkable) {
			this.id = id;
			this.pId = pId;
			this.name = name;
			this.value = value;
			this.code = code;
			this.checkable = checkable;
		}
	}
}
