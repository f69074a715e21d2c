package org.bi.kafka;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.bi.platform.param.DynamicParam;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

/**
 * A single-node KRaft Kafka broker in this process, on 127.0.0.1: the broker of the offline-export test
 * (DBControllerExportTest), and, run as a program, the broker for the offline export by hand (README):
 * it listens on the port of the setting kafka.servers.
 */
public class LocalKafkaBroker {

	public static void main(String[] args) throws Exception {
		String servers = DynamicParam.KAFKA_SERVERS;
		int port = Integer.parseInt(servers.substring(servers.lastIndexOf(':') + 1));
		start(port, Files.createTempDirectory("kafka-logs").toString());
		System.out.println("Kafka broker on 127.0.0.1:" + port);
	}

	/** Formats the log folder and starts the broker; the caller shuts it down. */
	public static KafkaRaftServer start(int brokerPort, String logDir) throws Exception {
		int controllerPort = freePort();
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
		new Formatter().setPrintStream(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
			}
		})).setClusterId(Uuid.randomUuid().toString()).setNodeId(1).setDirectories(Collections.singletonList(logDir))
				.setMetadataLogDirectory(logDir).setControllerListenerName("CONTROLLER")
				.setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
		KafkaRaftServer broker = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
		broker.startup();
		return broker;
	}

	public static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
