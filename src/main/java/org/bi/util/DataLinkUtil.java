/*
 * Builds one select statement over data tables from four lists given through the setters: join
 * relations, selected attributes, attribute types and filter conditions. buildSql registers each
 * table named by a relation or selection in first-seen order and maps attribute ids to tables.
 * joinSql then orders those tables into joins, and whereSql appends the filters. Every table and
 * column name is checked against IDENTIFIER before it goes into the SQL, and filter values are
 * written as quoted literals.
 */
package org.bi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.bi.bace.LinkRelationBean;
import org.bi.bace.LinkWhereBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;

/**
 * 数据连接SQL拼接：由关联关系、过滤条件、关联属性和结果选择属性拼出
 * select 数据id.属性id ... from 数据表 inner join 数据表 on ... where ...。
 * 数据表为企业存储库中的 schema.数据id，列名为属性id。
 */
public class DataLinkUtil {

	private static Logger logger = Logger.getLogger(DataLinkUtil.class);

	/** 字符串类型属性 */
	private static final String ATTR_TYPE_STR = "3";

	/** 表名、列名只允许字母或下划线开头的字母数字下划线 */
	private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");

	/** 过滤条件的比较符，两位的在前 */
	private static final String[] WHERE_OPERATORS = { ">=", "<=", "<>", "!=", ">", "<", "=" };

	//关联属性(属性id、属性类型)
	private List<AttrConfigBean> listAllAttr;
	//过滤条件
	private List<LinkWhereBean> listDataLinkWhere;
	//关联关系
	private List<LinkRelationBean> listRelation;
	//结果选择属性(数据id、属性id)
	private List<AttrConfigBean> listSelect;

	/**
	 * 拼接数据连接SQL（表名不加schema：在企业存储库的连接上执行，按其search_path找到数据表）
	 * @return SQL；没有选择属性或表名、列名不合法时返回空串
	 */
	public String generateDataLinkSql() {
		// A name that fails checkIdentifier throws IllegalArgumentException from deep inside the
		// build. Catching it here turns the whole statement into "" instead of returning a partial
		// one.
		try {
			return buildSql();
		} catch (IllegalArgumentException e) {
			logger.error("数据连接SQL拼接失败:" + e.getMessage());
			return "";
		}
	}

	private String buildSql() {
		// attrDataMap maps an attribute id to its table for whereSql, and attrTypeMap maps it to a
		// type code for join casts. tableSet keeps insertion order, so the first relation's left
		// table, or else the first selected table, heads the from clause.
		Map<String, String> attrDataMap = new HashMap<String, String>();
		Map<String, String> attrTypeMap = new HashMap<String, String>();
		Set<String> tableSet = new LinkedHashSet<String>();

		/** 关联关系：先登记其两侧的表 */
		List<LinkRelationBean> relationList = new ArrayList<LinkRelationBean>();
		if (null != listRelation) {
			for (LinkRelationBean relation : listRelation) {
				checkIdentifier(relation.getLeftDataId());
				checkIdentifier(relation.getLeftAttrId());
				checkIdentifier(relation.getRightDataId());
				checkIdentifier(relation.getRightAttrId());
				tableSet.add(relation.getLeftDataId());
				tableSet.add(relation.getRightDataId());
				// If the same attribute id appears on several tables, the later entry wins, and
				// whereSql qualifies that attribute with the later table.
				attrDataMap.put(relation.getLeftAttrId(), relation.getLeftDataId());
				attrDataMap.put(relation.getRightAttrId(), relation.getRightDataId());
				relationList.add(relation);
			}
		}

		/** 结果选择属性 */
		StringBuilder selectSb = new StringBuilder();
		Set<String> selectedSet = new LinkedHashSet<String>();
		if (null != listSelect) {
			for (AttrConfigBean attrBean : listSelect) {
				checkIdentifier(attrBean.getDataId());
				checkIdentifier(attrBean.getAttrId());
				tableSet.add(attrBean.getDataId());
				attrDataMap.put(attrBean.getAttrId(), attrBean.getDataId());
				putType(attrTypeMap, attrBean);
				// Columns are deduplicated by attribute id ignoring case. A second selection of
				// ATTR1 from another table is therefore dropped, although its table is still
				// joined.
				if (selectedSet.add(attrBean.getAttrId().toUpperCase())) {
					if (selectSb.length() > 0) {
						selectSb.append(", ");
					}
					selectSb.append(attrBean.getDataId()).append(".").append(attrBean.getAttrId());
				}
			}
		}
		// Relations alone produce no statement. This early return also guarantees that tableSet is
		// non-empty when joinSql removes its first entry.
		if (selectedSet.isEmpty()) {
			logger.info("数据连接没有选择结果属性");
			return "";
		}
		// Types from listAllAttr are stored after the selection types and overwrite them for the
		// same attribute id.
		if (null != listAllAttr) {
			for (AttrConfigBean attrBean : listAllAttr) {
				putType(attrTypeMap, attrBean);
			}
		}

		StringBuilder sb = new StringBuilder("select ");
		sb.append(selectSb).append(" from ");
		sb.append(joinSql(new ArrayList<String>(tableSet), relationList, attrTypeMap));

		String whereSql = whereSql(attrDataMap, tableSet);
		if (whereSql.length() > 0) {
			sb.append(" where ").append(whereSql);
		}
		return sb.toString();
	}

	/**
	 * 从第一张表开始，逐个接入与已接入表有关联的表(同一对表的多个关联用 and 连接)；
	 * 与已接入表都没有关联的表按出现顺序 cross join
	 */
	private String joinSql(List<String> tableList, List<LinkRelationBean> relationList,
			Map<String, String> attrTypeMap) {
		List<String> joinedList = new ArrayList<String>();
		List<String> waitList = new ArrayList<String>(tableList);
		List<LinkRelationBean> restList = new ArrayList<LinkRelationBean>(relationList);
		StringBuilder sb = new StringBuilder();

		String first = waitList.remove(0);
		joinedList.add(first);
		sb.append(first);
		while (!waitList.isEmpty()) {
			String next = null;
			// Picks the first unused relation that links a joined table to one not yet joined, so
			// each inner join has at least one on condition.
			for (LinkRelationBean relation : restList) {
				if (joinedList.contains(relation.getLeftDataId())
						&& !joinedList.contains(relation.getRightDataId())) {
					next = relation.getRightDataId();
					break;
				}
				if (joinedList.contains(relation.getRightDataId())
						&& !joinedList.contains(relation.getLeftDataId())) {
					next = relation.getLeftDataId();
					break;
				}
			}
			// When no remaining relation reaches a waiting table, the first waiting table is
			// attached with cross join. The search then starts again, because that table may
			// connect the rest.
			if (null == next) {
				next = waitList.get(0);
				sb.append(" cross join ").append(next);
				waitList.remove(next);
				joinedList.add(next);
				continue;
			}
			waitList.remove(next);
			joinedList.add(next);
			StringBuilder onSb = new StringBuilder();
			// Walking backwards lets remove(i) skip no entry, and inserting at the front restores
			// relation order. With r0 A-B, r1 B-C, r2 A-B and A joined, joining B gives "r0 and
			// r2" and leaves r1 for C. A relation closing a cycle joins the on clause of its later
			// table.
			for (int i = restList.size() - 1; i >= 0; i--) {
				LinkRelationBean relation = restList.get(i);
				String left = relation.getLeftDataId();
				String right = relation.getRightDataId();
				boolean linked = (next.equals(left) && joinedList.contains(right))
						|| (next.equals(right) && joinedList.contains(left));
				if (linked) {
					if (onSb.length() > 0) {
						onSb.insert(0, " and ");
					}
					onSb.insert(0, getAttrTypeStr(relation, attrTypeMap));
					restList.remove(i);
				}
			}
			sb.append(" inner join ").append(next).append(" on ").append(onSb);
		}
		return sb.toString();
	}

	/**
	 * 关联条件：两侧属性类型不同时，非字符串一侧转换为varchar
	 */
	private String getAttrTypeStr(LinkRelationBean relation, Map<String, String> attrTypeMap) {
		String leftType = typeOf(relation.getLeftAttrType(), relation.getLeftAttrId(), attrTypeMap);
		String rightType = typeOf(relation.getRightAttrType(), relation.getRightAttrId(), attrTypeMap);
		String leftCol = relation.getLeftDataId() + "." + relation.getLeftAttrId();
		String rightCol = relation.getRightDataId() + "." + relation.getRightAttrId();
		// A cast happens only when both types are known and differ, and only on the non-string
		// side. With left type "3" and right type "2" the condition is A.x = cast(B.y as varchar).
		// When neither side is "3", both sides are cast.
		if (null != leftType && null != rightType && !leftType.equals(rightType)) {
			if (!ATTR_TYPE_STR.equals(leftType)) {
				leftCol = "cast(" + leftCol + " as varchar)";
			}
			if (!ATTR_TYPE_STR.equals(rightType)) {
				rightCol = "cast(" + rightCol + " as varchar)";
			}
		}
		return leftCol + " = " + rightCol;
	}

	/**
	 * 过滤条件，多个用 and 连接；值如 >=100、<a、=x，没有比较符时按等于
	 */
	private String whereSql(Map<String, String> attrDataMap, Set<String> tableSet) {
		StringBuilder sb = new StringBuilder();
		if (null == listDataLinkWhere) {
			return "";
		}
		for (LinkWhereBean whereBean : listDataLinkWhere) {
			String attrId = whereBean.getAttrId();
			String whereValue = whereBean.getWhereValue();
			if (StringTools.isEmpty(attrId) || StringTools.isEmpty(whereValue)) {
				continue;
			}
			// Only the attribute id is checked here. The bean's own data id is used only when it
			// is already in tableSet, whose names all passed checkIdentifier; otherwise the column
			// is written unqualified.
			checkIdentifier(attrId);
			String dataId = attrDataMap.get(attrId);
			if (null == dataId && tableSet.contains(whereBean.getDataId())) {
				dataId = whereBean.getDataId();
			}
			if (sb.length() > 0) {
				sb.append(" and ");
			}
			if (null != dataId) {
				sb.append(dataId).append(".");
			}
			sb.append(attrId).append(" ").append(sectionWhereSql(whereValue.trim()));
		}
		return sb.toString();
	}

	/**
	 * 比较符 + 单引号括起的值(值中的单引号转义)
	 */
	private String sectionWhereSql(String whereValue) {
		String operator = "=";
		String value = whereValue;
		// Two-character operators are tried first, so ">=100" is read as >= '100' and not as >
		// '=100'. Text with no operator, such as x, gives = 'x', and doubling quotes turns a'b
		// into 'a''b'.
		for (String op : WHERE_OPERATORS) {
			if (whereValue.startsWith(op)) {
				operator = op;
				value = whereValue.substring(op.length()).trim();
				break;
			}
		}
		return operator + " '" + value.replace("'", "''") + "'";
	}

	private String typeOf(String attrType, String attrId, Map<String, String> attrTypeMap) {
		if (StringTools.isNotEmpty(attrType)) {
			return attrType;
		}
		return attrTypeMap.get(attrId);
	}

	private void putType(Map<String, String> attrTypeMap, AttrConfigBean attrBean) {
		if (StringTools.isNotEmpty(attrBean.getAttrId()) && StringTools.isNotEmpty(attrBean.getAttrType())) {
			attrTypeMap.put(attrBean.getAttrId(), attrBean.getAttrType());
		}
	}

	/**
	 * Schema-qualified or quoted names contain characters outside the pattern and are rejected, as
	 * are null and empty names.
	 */
	private void checkIdentifier(String name) {
		if (null == name || !IDENTIFIER.matcher(name).matches()) {
			throw new IllegalArgumentException("不合法的表名或列名:" + name);
		}
	}

	public void setListAllAttr(List<AttrConfigBean> listAllAttr) {
		this.listAllAttr = listAllAttr;
	}
	public void setListDataLinkWhere(List<LinkWhereBean> listDataLinkWhere) {
		this.listDataLinkWhere = listDataLinkWhere;
	}
	public void setListRelation(List<LinkRelationBean> listRelation) {
		this.listRelation = listRelation;
	}
	public void setListSelect(List<AttrConfigBean> listSelect) {
		this.listSelect = listSelect;
	}
}
