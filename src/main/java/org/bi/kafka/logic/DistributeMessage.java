/*
 * Publishes each string in a queue as a Kafka record to the configured topic, using a new producer
 * on every call and a single deadline. sendDataPacket sends all records, flushes, waits on each
 * future with whatever time is left, then closes the producer within the same budget.
 * producerConfig caps every producer wait at that budget. Because the method is synchronized on
 * the singleton, concurrent callers send one batch at a time, and send, timeout and Kafka failures
 * are logged and returned as false.
 */
package org.bi.kafka.logic;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;

/**
 * 向Kafka发送消息（离线下载等任务的通知）：队列中的每个值发到 DynamicParam.KAFKA_TOPIC，
 * 服务器为 DynamicParam.KAFKA_SERVERS。
 */
public class DistributeMessage {

	private static Logger logger = LogManager.getLogger(DistributeMessage.class);

	/**
	 * Eagerly built singleton; the private constructor makes getInstance the only way to reach it.
	 */
	private static final DistributeMessage INSTANCE = new DistributeMessage();

	private DistributeMessage() {
	}

	public static DistributeMessage getInstance() {
		return INSTANCE;
	}

	/**
	 * 发送队列中的消息
	 * @param queue 消息（如下载日志ID）
	 * @param timeoutSeconds 等待服务器确认的最长时间（秒）
	 * @return 全部消息在时限内被服务器确认返回true
	 */
	public synchronized boolean sendDataPacket(LinkedList<String> queue, int timeoutSeconds) {
		// A null or empty queue counts as delivered and opens no connection.
		if (null == queue || queue.isEmpty()) {
			return true;
		}
		// An empty server list is reported as a failure before any producer is created.
		if (null == DynamicParam.KAFKA_SERVERS || DynamicParam.KAFKA_SERVERS.isEmpty()) {
			logger.error("未设置Kafka服务器 kafka.servers");
			return false;
		}
		// Timeouts under one second are raised to one, so 0 or -5 becomes 1000 ms.
		long timeoutMs = Math.max(1, timeoutSeconds) * 1000L;
		// The deadline is fixed before the producer is built, so the waits and the close below all
		// share one budget.
		long deadline = System.currentTimeMillis() + timeoutMs;
		KafkaProducer<String, String> producer = null;
		try {
			producer = new KafkaProducer<String, String>(producerConfig(timeoutMs));
			List<Future<RecordMetadata>> results = new ArrayList<Future<RecordMetadata>>();
			for (String value : queue) {
				Future<RecordMetadata> result = producer.send(new ProducerRecord<String, String>(DynamicParam.KAFKA_TOPIC, value));
				if (result.isDone()) {
					// 取不到服务器信息时立即失败，不再等后面的消息
					result.get();
				}
				// Futures are collected so that every record is confirmed after the flush, not
				// only the ones that finished early.
				results.add(result);
			}
			// flush blocks until each record sent so far completes, so the gets below mostly just
			// read results that are already in.
			producer.flush();
			for (Future<RecordMetadata> result : results) {
				// Once the deadline has passed, remaining is 0, and get throws TimeoutException
				// unless the future is already done.
				long remaining = Math.max(0, deadline - System.currentTimeMillis());
				result.get(remaining, TimeUnit.MILLISECONDS);
			}
			logger.info("Kafka消息已发送：" + DynamicParam.KAFKA_TOPIC + " " + queue);
			return true;
		} catch (ExecutionException | TimeoutException | KafkaException e) {
			logger.error("Kafka消息发送失败：" + DynamicParam.KAFKA_SERVERS + " " + queue, e);
			return false;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up can still see it.
			Thread.currentThread().interrupt();
			logger.error("Kafka消息发送被中断", e);
			return false;
		} finally {
			if (null != producer) {
				// Close waits only for the time left, possibly zero, so a failure near the
				// deadline does not add a long shutdown wait.
				producer.close(Duration.ofMillis(Math.max(0, deadline - System.currentTimeMillis())));
			}
		}
	}

	/** 生产者配置：所有等待都不超过本次时限 */
	private static Properties producerConfig(long timeoutMs) {
		// The producer settings take ints, so the value is capped: 3,000,000 seconds is
		// 3,000,000,000 ms, which becomes Integer.MAX_VALUE instead of wrapping to a negative
		// number.
		int timeout = (int) Math.min(Integer.MAX_VALUE, timeoutMs);
		Properties props = new Properties();
		props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, DynamicParam.KAFKA_SERVERS);
		props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
		// acks all waits for the in-sync replicas to confirm each record, and linger 0 sends
		// without holding records back for batching.
		props.put(ProducerConfig.ACKS_CONFIG, "all");
		props.put(ProducerConfig.LINGER_MS_CONFIG, 0);
		// The max block, request and delivery timeouts all equal the budget, so neither metadata
		// lookups nor retries can outlast it.
		props.put(ProducerConfig.MAX_BLOCK_MS_CONFIG, timeout);
		props.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG, timeout);
		props.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, timeout);
		return props;
	}
}
