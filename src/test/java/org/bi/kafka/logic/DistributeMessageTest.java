/*
 * Checks that DistributeMessage.sendDataPacket returns false within ten seconds when the
 * configured Kafka address has no broker behind it. The static server setting is saved before each
 * test and restored after it, so later tests see the original value.
 */
package org.bi.kafka.logic;

import static org.bi.kafka.LocalKafkaBroker.freePort;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.LinkedList;

import org.bi.platform.param.DynamicParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * DistributeMessage with no broker at all (sending through a broker is DBControllerExportTest's path).
 */
public class DistributeMessageTest {

	private String servers;

	@Before
	public void keepSettings() {
		servers = DynamicParam.KAFKA_SERVERS;
	}

	@After
	public void restore() {
		DynamicParam.KAFKA_SERVERS = servers;
	}

	@Test
	public void returnsFalseWithinTheTimeoutWhenNoBrokerListens() throws Exception {
		// The address uses a port from freePort, where the test expects nothing to be listening.
		DynamicParam.KAFKA_SERVERS = "127.0.0.1:" + freePort();
		LinkedList<String> queue = new LinkedList<String>(Collections.singletonList("L1"));

		long start = System.currentTimeMillis();
		assertFalse(DistributeMessage.getInstance().sendDataPacket(queue, 2));
		assertTrue(System.currentTimeMillis() - start < 10000);
	}
}
