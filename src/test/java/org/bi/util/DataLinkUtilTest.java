/*
 * Tests DataLinkUtil.generateDataLinkSql on two datasets that are joined by a single relation. One
 * test checks the full SQL: the selected columns, an inner join that casts the numeric side, and
 * the where clauses with quoting. The other test shows that a non-identifier column name yields an
 * empty string instead of SQL.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.bi.bace.LinkRelationBean;
import org.bi.bace.LinkWhereBean;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.junit.Test;

/**
 * DataLinkUtil.generateDataLinkSql：两个数据集按一个关联连接并过滤
 */
public class DataLinkUtilTest {

	private static AttrConfigBean attr(String dataId, String attrId, String attrType) {
		AttrConfigBean bean = new AttrConfigBean();
		bean.setDataId(dataId);
		bean.setAttrId(attrId);
		bean.setAttrType(attrType);
		return bean;
	}

	private static LinkWhereBean where(String attrId, String whereValue) {
		LinkWhereBean bean = new LinkWhereBean();
		bean.setAttrId(attrId);
		bean.setWhereValue(whereValue);
		return bean;
	}

	/**
	 * Left join column type "1" and right type "3" differ, so the join needs a cast. The selected
	 * columns and filters cover one column from each dataset, and the right join column is a
	 * parameter so that a bad name can be injected.
	 */
	private static DataLinkUtil twoSetLink(String rightAttrId) {
		LinkRelationBean relation = new LinkRelationBean();
		relation.setLeftDataId("D000000001");
		relation.setLeftAttrId("A000000001");
		relation.setLeftAttrType("1");
		relation.setRightDataId("D000000002");
		relation.setRightAttrId(rightAttrId);
		relation.setRightAttrType("3");
		DataLinkUtil util = new DataLinkUtil();
		util.setListRelation(Collections.singletonList(relation));
		// The attribute list holds only the two join columns, and their data ids are left null.
		util.setListAllAttr(Arrays.asList(attr(null, "A000000001", "1"), attr(null, rightAttrId, "3")));
		util.setListSelect(Arrays.asList(attr("D000000001", "A000000002", "3"), attr("D000000002", "A000000004", "1")));
		util.setListDataLinkWhere(Arrays.asList(where("A000000002", ">=100"), where("A000000004", "x'y")));
		return util;
	}

	/** 类型不同的关联列把数值一侧转成varchar；过滤条件按比较符拼接、无比较符按等于、单引号转义 */
	@Test
	public void joinsOnRelationAndFiltersBothSets() {
		// The type-1 join column is cast to varchar. ">=100" keeps its operator and quotes the
		// value, while "x'y" has no operator, so it becomes = 'x''y' with the quote doubled.
		assertEquals("select D000000001.A000000002, D000000002.A000000004"
				+ " from D000000001"
				+ " inner join D000000002"
				+ " on cast(D000000001.A000000001 as varchar) = D000000002.A000000003"
				+ " where D000000001.A000000002 >= '100' and D000000002.A000000004 = 'x''y'",
				twoSetLink("A000000003").generateDataLinkSql());
	}

	/** 表名、列名不是标识符时不拼SQL，返回空串(调用方按空SQL报错) */
	@Test
	public void rejectsNonIdentifierColumn() {
		// "A1 or 1=1" is not an identifier, so no SQL is built and "" comes back.
		assertEquals("", twoSetLink("A1 or 1=1").generateDataLinkSql());
	}
}
