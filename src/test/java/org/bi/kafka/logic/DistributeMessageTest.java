package org.bi.kafka.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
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
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.bi.platform.param.DynamicParam;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kafka.server.KafkaConfig;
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
		startBroker(brokerPort, freePort());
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

	private void startBroker(int brokerPort, int controllerPort) throws Exception {
		String logDir = tmp.newFolder("kafka-logs").getAbsolutePath();
		Properties props = new Properties();
		props.put("process.roles", "broker,controller");
		props.put("node.id", "1");
		props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
		props.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
		props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
		props.put("controller.listener.names", "CONTROLLER");
		props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
		props.put("log.dirs", logDir);
		props.put("num.partitions", "1");
		props.put("offsets.topic.replication.factor", "1");
		props.put("transaction.state.log.replication.factor", "1");
		props.put("transaction.state.log.min.isr", "1");
		props.put("group.initial.rebalance.delay.ms", "0");
		KafkaConfig config = new KafkaConfig(props);
		new Formatter()
				.setPrintStream(new PrintStream(new OutputStream() {
					@Override
					public void write(int b) {
					}
				}))
				.setClusterId(Uuid.randomUuid().toString())
				.setNodeId(1)
				.setDirectories(Collections.singletonList(logDir))
				.setMetadataLogDirectory(logDir)
				.setControllerListenerName("CONTROLLER")
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION)
				.run();
		broker = new KafkaRaftServer(config, Time.SYSTEM);
		broker.startup();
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

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
