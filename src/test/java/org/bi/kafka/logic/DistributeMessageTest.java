package org.bi.kafka.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.bi.kafka.LocalKafkaBroker.freePort;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.bi.kafka.LocalKafkaBroker;
import org.bi.platform.param.DynamicParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kafka.server.KafkaRaftServer;

/**
 * DistributeMessage against an in-process single-node KRaft broker, and with no broker at all.
 */
public class DistributeMessageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String servers;
	private String topic;
	private KafkaRaftServer broker;

	@Before
	public void keepSettings() {
		servers = DynamicParam.KAFKA_SERVERS;
		topic = DynamicParam.KAFKA_TOPIC;
	}

	@After
	public void restore() {
		if (null != broker) {
			broker.shutdown();
			broker.awaitShutdown();
		}
		DynamicParam.KAFKA_SERVERS = servers;
		DynamicParam.KAFKA_TOPIC = topic;
	}

	@Test
	public void sendsEveryQueuedValueToTheTopic() throws Exception {
		int brokerPort = freePort();
		broker = LocalKafkaBroker.start(brokerPort, tmp.newFolder("kafka-logs").getAbsolutePath());
		DynamicParam.KAFKA_SERVERS = "127.0.0.1:" + brokerPort;
		DynamicParam.KAFKA_TOPIC = "bi-download-test";
		LinkedList<String> queue = new LinkedList<String>(Arrays.asList("L1", "L2"));

		assertTrue(DistributeMessage.getInstance().sendDataPacket(queue, 60));

		assertEquals(Arrays.asList("L1", "L2"), consume("bi-download-test", 2));
	}

	@Test
	public void returnsFalseWithinTheTimeoutWhenNoBrokerListens() throws Exception {
		DynamicParam.KAFKA_SERVERS = "127.0.0.1:" + freePort();
		LinkedList<String> queue = new LinkedList<String>(Collections.singletonList("L1"));

		long start = System.currentTimeMillis();
		assertFalse(DistributeMessage.getInstance().sendDataPacket(queue, 2));
		assertTrue(System.currentTimeMillis() - start < 10000);
	}

	private static List<String> consume(String topicName, int count) {
		Properties props = new Properties();
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, DynamicParam.KAFKA_SERVERS);
		props.put(ConsumerConfig.GROUP_ID_CONFIG, "test");
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		List<String> values = new ArrayList<String>();
		try (KafkaConsumer<String, String> consumer = new KafkaConsumer<String, String>(props)) {
			consumer.subscribe(Collections.singletonList(topicName));
			long deadline = System.currentTimeMillis() + 30000;
			while (values.size() < count && System.currentTimeMillis() < deadline) {
				for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(500))) {
					values.add(record.value());
				}
			}
		}
		return values;
	}
}
