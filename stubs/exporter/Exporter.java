// Stand-in for the offline-export worker outside this code: Kafka request -> zip in the file store ->
// download log done. See the class comment.
package exporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.bi.bace.DBInfoBean;
import org.bi.bace.FastDFSBean;
import org.bi.platform.param.DynamicParam;
import org.bi.platform.service.resmanage.bean.AttrConfigBean;
import org.bi.util.DateUtil;
import org.bi.util.FTPUtil;
import org.bi.util.FastDFSUtil;
import org.bi.util.HDFSUtil;
import org.bi.util.StringTools;

import importer.DataStore;

/**
 * Stands in for the platform's outside export worker (not part of this code). It takes download
 * requests from Kafka (topic kafka.topic; each message is a log id of log_down_file, sent by
 * DBController down-file), writes the data set's used attributes as a CSV file (header = attribute
 * names) into <logId>.zip, puts the zip where download-file looks for it in the file store the
 * settings pick (file.handle.mode 0 HDFS, 1 FTP: <dir>/<companyId>/<logId>.zip, 2 FastDFS: key
 * logId), and moves the log row to file_state 2 (done, progress 100) or 3 (failed).
 * Run: java -cp target/classes:&lt;dependencies&gt; exporter.Exporter
 */
public class Exporter implements Runnable {

	private static Logger logger = LogManager.getLogger(Exporter.class);

	/** 下载文件保留天数 */
	private static final int EXPIRE_DAYS = 7;

	private volatile boolean running = true;

	private volatile KafkaConsumer<String, String> consumer;

	public static void main(String[] args) {
		new Exporter().run();
	}

	/**
	 * 接收下载请求直到 stop()
	 */
	@Override
	public void run() {
		Properties props = new Properties();
		props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, DynamicParam.KAFKA_SERVERS);
		props.put(ConsumerConfig.GROUP_ID_CONFIG, DynamicParam.get("exporter.group.id", "bi-exporter"));
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
		try (KafkaConsumer<String, String> kafka = new KafkaConsumer<String, String>(props)) {
			consumer = kafka;
			kafka.subscribe(Collections.singletonList(DynamicParam.KAFKA_TOPIC));
			while (running) {
				for (ConsumerRecord<String, String> record : kafka.poll(Duration.ofMillis(500))) {
					handle(record.value());
				}
			}
		} catch (WakeupException e) {
			logger.info("exporter stopped");
		}
	}

	public void stop() {
		running = false;
		if (null != consumer) {
			consumer.wakeup();
		}
	}

	/**
	 * 处理一个下载请求，成功返回true
	 */
	public boolean handle(String logId) {
		File dir = null;
		try (Connection meta = DataStore.openMeta()) {
			String dataId;
			String fileName;
			String companyId;
			try (PreparedStatement ps = meta.prepareStatement("select l.data_id, l.file_name, u.company_id"
					+ " from log_down_file l left join user_info u on u.user_id = l.admin_id"
					+ " where l.log_id = ? and l.file_state = '1' and l.del_flag = '0'")) {
				ps.setString(1, logId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						logger.info("no waiting download request " + logId);
						return false;
					}
					dataId = rs.getString(1);
					fileName = StringTools.isEmpty(rs.getString(2)) ? dataId : rs.getString(2);
					companyId = rs.getString(3);
				}
			}
			try {
				dir = Files.createTempDirectory("bi-export").toFile();
				File zip = new File(dir, logId + ".zip");
				int rows = writeZip(meta, dataId, companyId, fileName + ".csv", zip);
				DataStore.update(meta, "update log_down_file set file_progress = 50 where log_id = ?", logId);
				store(zip, companyId, logId);
				DataStore.update(meta, "update log_down_file set file_state = '2', file_progress = 100, expire_date = ?,"
						+ " log_desc = ? where log_id = ?", DateUtil.convertDate(DateUtil.getDateTime(),
						"yyyy-MM-dd HH:mm:ss", java.util.Calendar.DATE, EXPIRE_DAYS), rows + " rows", logId);
				return true;
			} catch (Exception e) {
				logger.error("export " + logId + " failed", e);
				String msg = String.valueOf(e.getMessage());
				DataStore.update(meta, "update log_down_file set file_state = '3', log_desc = ? where log_id = ?",
						msg.length() > 500 ? msg.substring(0, 500) : msg, logId);
				return false;
			}
		} catch (SQLException e) {
			logger.error("export " + logId + " failed", e);
			return false;
		} finally {
			deleteDir(dir);
		}
	}

	/**
	 * 把数据写成CSV放入zip，返回行数：存储库中的数据（文件、数据库表、开放接口、数据连接）或直连表
	 */
	private int writeZip(Connection meta, String dataId, String companyId, String entryName, File zip)
			throws SQLException, IOException {
		String type = DataStore.queryString(meta, "select t from ("
				+ " select '1' as t from config_import_file where data_id = ? and del_flag = '0'"
				+ " union all select '2' from config_import_table where data_id = ? and del_flag = '0'"
				+ " union all select '4' from api_table where data_id = ? and del_flag = '0'"
				+ " union all select '3' from config_data_link where data_id = ? and del_flag = '0'"
				+ " union all select '5' from config_connect_table where data_id = ? and del_flag = '0') x limit 1",
				dataId, dataId, dataId, dataId, dataId);
		if (null == type) {
			throw new SQLException("no data set " + dataId);
		}
		List<String> columns = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		DBInfoBean db;
		String table;
		if ("3".equals(type)) {
			try (PreparedStatement ps = meta.prepareStatement("select a.attr_id, a.attr_name from config_link_select s"
					+ " join config_attr a on a.attr_id = s.attr_id where s.data_id = ? order by s.select_no")) {
				ps.setString(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						columns.add(rs.getString(1));
						titles.add(rs.getString(2));
					}
				}
			}
		} else {
			for (AttrConfigBean attr : DataStore.attrs(meta, dataId, true)) {
				columns.add("5".equals(type) ? attr.getFieldName() : attr.getAttrId());
				titles.add(StringTools.isEmpty(attr.getAttrName()) ? attr.getFieldName() : attr.getAttrName());
			}
		}
		if ("5".equals(type)) {
			db = new DBInfoBean();
			try (PreparedStatement ps = meta.prepareStatement("select d.db_type, d.db_driver, d.db_url, d.db_user,"
					+ " d.db_password, c.data_table from config_connect_table c join config_db d on d.db_id = c.db_id"
					+ " where c.data_id = ?")) {
				ps.setString(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next()) {
						throw new SQLException("the database of " + dataId + " is gone");
					}
					db.setDbType(rs.getString(1));
					db.setDbDriver(rs.getString(2));
					db.setDbUrl(rs.getString(3));
					db.setDbUser(rs.getString(4));
					db.setDbPassword(rs.getString(5));
					table = rs.getString(6);
				}
			}
		} else {
			db = DataStore.storage(meta, null, companyId);
			if (null == db) {
				throw new SQLException("no storage database for company " + companyId);
			}
			table = db.getDbSchema() + "." + dataId;
		}
		if (columns.isEmpty()) {
			throw new SQLException("data set " + dataId + " has no attributes");
		}
		String order = "5".equals(type) ? "" : ("2".equals(type) ? " order by record_num desc, row_num" : " order by row_num");
		int rows = 0;
		try (Connection conn = DataStore.open(db); Statement stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery("select " + String.join(", ", columns) + " from " + table + order);
				ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry(entryName));
			Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
			writer.write('\uFEFF');
			writeLine(writer, titles);
			List<String> values = new ArrayList<String>();
			while (rs.next()) {
				values.clear();
				for (int i = 1; i <= columns.size(); i++) {
					values.add(rs.getString(i));
				}
				writeLine(writer, values);
				rows++;
			}
			writer.flush();
			out.closeEntry();
		}
		return rows;
	}

	/** CSV一行：含逗号、引号、换行的值加引号 */
	private static void writeLine(Writer writer, List<String> values) throws IOException {
		for (int i = 0; i < values.size(); i++) {
			String v = null == values.get(i) ? "" : values.get(i);
			if (v.contains(",") || v.contains("\"") || v.contains("\n") || v.contains("\r")) {
				v = "\"" + v.replace("\"", "\"\"") + "\"";
			}
			writer.write(i > 0 ? "," + v : v);
		}
		writer.write("\r\n");
	}

	/**
	 * 按文件存储方式放入文件服务器，位置与 download-file 取文件的一致
	 */
	private void store(File zip, String companyId, String logId) throws IOException {
		boolean retVal;
		if (1 == DynamicParam.FILE_HANDLE_MODE) {
			FTPUtil ftp = new FTPUtil();
			retVal = ftp.login(DynamicParam.FTP_SERVER_IP, DynamicParam.FTP_SERVER_PORT, DynamicParam.FTP_SERVER_USER,
					DynamicParam.FTP_SERVER_PASSWORD);
			if (retVal) {
				retVal = ftp.uploadFile(zip.getAbsolutePath(),
						DynamicParam.FTP_DIR + File.separator + companyId + File.separator + logId + ".zip");
				ftp.close();
			}
		} else if (2 == DynamicParam.FILE_HANDLE_MODE) {
			FastDFSBean bean = new FastDFSBean();
			bean.setListTrackerServer(DynamicParam.FASTDFS_TRACKER_SERVER);
			bean.setConnectTimeout(DynamicParam.FASTDFS_CONNECT_TIMEOUT);
			bean.setNetworkTimeout(DynamicParam.FASTDFS_NETWORK_TIMEOUT);
			bean.setCharset(DynamicParam.FASTDFS_CHARSET);
			FastDFSUtil fastDFS = new FastDFSUtil();
			retVal = fastDFS.login(bean) && fastDFS.uploadFile(zip.getAbsolutePath(), logId);
			fastDFS.close();
		} else {
			String dir = DynamicParam.HDFS_DIR + File.separator + companyId;
			retVal = (HDFSUtil.exists(dir) || HDFSUtil.mkdir(dir)) && HDFSUtil.uploadFile(false, true, zip.getAbsolutePath(), dir);
		}
		if (!retVal) {
			throw new IOException("can't put " + zip.getName() + " into the file store");
		}
	}

	private static void deleteDir(File dir) {
		if (null == dir) {
			return;
		}
		File[] files = dir.listFiles();
		if (null != files) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}
}
