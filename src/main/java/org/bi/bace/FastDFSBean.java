/*
 * Holds the connection settings for a FastDFS client: the tracker server list as one String, two
 * timeouts and a charset.
 */
package org.bi.bace;

/**
 * FastDFS连接参数bean
 */
public class FastDFSBean {
	//tracker服务器列表
	private String listTrackerServer;
	//连接超时(秒)
	private int connectTimeout;
	//网络超时(秒)
	private int networkTimeout;
	//字符集
	private String charset;

	public String getListTrackerServer() {
		return listTrackerServer;
	}
	public void setListTrackerServer(String listTrackerServer) {
		this.listTrackerServer = listTrackerServer;
	}
	/**
	 * The timeouts are ints, so an unset bean reports 0 for both; the field comments give the unit
	 * as seconds.
	 */
	public int getConnectTimeout() {
		return connectTimeout;
	}
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	public int getNetworkTimeout() {
		return networkTimeout;
	}
	public void setNetworkTimeout(int networkTimeout) {
		this.networkTimeout = networkTimeout;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
}
