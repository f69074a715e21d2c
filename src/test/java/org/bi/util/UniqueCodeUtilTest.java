/*
 * Runs under the Spring JUnit runner with the web context from spring-context.xml, so
 * MybatisDao.getDAO() reaches the configured database. It checks the id formats that
 * UniqueCodeUtil's queries return.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;

import org.bi.webbace.util.mybatis.MybatisDao;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * Id formats the callers rest on: data ids are table and file names, attribute ids fixed-width column
 * names, navigation ids exactly 6 characters, UUIDs path-safe.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@WebAppConfiguration
@ContextConfiguration("classpath:spring-context.xml")
public class UniqueCodeUtilTest {

	@Test
	public void idsFromTheDatabaseHaveTheirFormats() throws Exception {
		MybatisDao dao = MybatisDao.getDAO();
		// The id is passed as the assertion message, so a failure shows the offending value.
		String dataId = UniqueCodeUtil.queryDataId(dao);
		assertTrue(dataId, dataId.matches("[A-Z][A-Z0-9_]*"));
		// A second call must give a different id, so each query issues a new one.
		assertNotEquals(dataId, UniqueCodeUtil.queryDataId(dao));

		List<String> attrIds = UniqueCodeUtil.queryAttrIdList(dao, 3);
		// A set of size 3 means the three ids from one batch are all distinct.
		assertEquals(3, new HashSet<String>(attrIds).size());
		// A single id sets the expected width that every batch id must share.
		String attrId = UniqueCodeUtil.queryAttrId(dao);
		for (String id : attrIds) {
			assertEquals(attrId.length(), id.length());
			assertTrue(id, id.matches("[A-Z][A-Z0-9]*"));
		}
		assertEquals(6, UniqueCodeUtil.queryNaviId(dao).length());
		// Only letters and digits are accepted, so separators such as hyphens must be absent.
		assertTrue(UniqueCodeUtil.getRandomUUID().matches("[0-9a-zA-Z]+"));
	}
}
