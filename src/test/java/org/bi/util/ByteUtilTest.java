/*
 * Tests that ByteUtil.getStrUUI maps equal paths to equal ids and different paths to different
 * ids, and that each id is a valid JSON-style identifier.
 */
package org.bi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilTest {

	/** 表头与数据用同一路径求得的标识必须相同，不同路径不同，且可作JSON字段名 */
	@Test
	public void getStrUUIIsDeterministic() {
		// The second call builds the same text at run time, so the result depends on content, not
		// on string identity.
		String header = ByteUtil.getStrUUI("X#Y#销售额");
		assertEquals(header, ByteUtil.getStrUUI(new StringBuilder("X#Y#").append("销售额").toString()));
		assertNotEquals(header, ByteUtil.getStrUUI("X#Z#销售额"));
		assertTrue(header.matches("[A-Za-z_][A-Za-z0-9_]*"));
	}
}
