/*
 * Static access to one shared Redis pool for string values, and for lists of string maps stored as
 * JSON. The pool is built lazily from DynamicParam settings on first use. Each operation borrows a
 * connection and returns it through try-with-resources, and any error becomes a log line. On
 * failure, reads give null and writes are skipped after logging. List values go through fastjson
 * in both directions.
 */
package org.bi.redis;

import java.util.List;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.platform.param.DynamicParam;
import org.bi.util.StringTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * Redis缓存（验证码、上传的图片、维度数据）；Redis出错时记日志，读取返回null
 */
public class RedisManage {

	private static Logger logger = LogManager.getLogger(RedisManage.class);

	/** 连接池，首次使用时建立 */
	private static JedisPool jedisPool;

	private RedisManage() {
	}

	/**
	 * Synchronized so that concurrent first calls build only one pool. A non-numeric redis.port
	 * throws NumberFormatException here, which the callers' catch blocks log. The field then stays
	 * null, so the next call tries again. An empty password is passed to the pool as null.
	 */
	private static synchronized JedisPool getPool() {
		if (null == jedisPool) {
			String host = DynamicParam.get("redis.host", "127.0.0.1");
			int port = Integer.parseInt(DynamicParam.get("redis.port", String.valueOf(Protocol.DEFAULT_PORT)));
			String password = DynamicParam.get("redis.password", "");
			jedisPool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT,
					StringTools.isEmpty(password) ? null : password);
		}
		return jedisPool;
	}

	/**
	 * 取值，不存在时返回null
	 */
	public static String get(String key) {
		try (Jedis jedis = getPool().getResource()) {
			return jedis.get(key);
		} catch (Exception e) {
			logger.error("读取Redis[" + key + "]出错：" + e.toString());
			return null;
		}
	}

	/**
	 * 存值，seconds秒后失效
	 */
	public static void setex(String key, int seconds, String value) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.setex(key, (long) seconds, value);
		} catch (Exception e) {
			logger.error("写入Redis[" + key + "]出错：" + e.toString());
		}
	}

	/**
	 * 列表以JSON存储，seconds秒后失效
	 */
	public static void setex(String key, int seconds, List<Map<String, String>> value) {
		setex(key, seconds, JSON.toJSONString(value));
	}

	/**
	 * 取JSON存储的列表，不存在或出错时返回null
	 */
	public static List<Map<String, String>> getList(String key) {
		// Null here means either a missing key or a Redis error logged by get; both cases yield
		// null to the caller.
		String json = get(key);
		if (null == json) {
			return null;
		}
		try {
			return JSON.parseObject(json, new TypeReference<List<Map<String, String>>>() {
			});
		} catch (Exception e) {
			logger.error("Redis[" + key + "]中的值不是列表：" + e.toString());
			return null;
		}
	}

	/**
	 * 删除
	 */
	public static void del(String key) {
		try (Jedis jedis = getPool().getResource()) {
			jedis.del(key);
		} catch (Exception e) {
			logger.error("删除Redis[" + key + "]出错：" + e.toString());
		}
	}
}
