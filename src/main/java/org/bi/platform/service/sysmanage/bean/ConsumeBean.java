/*
 * Mutable record of one company purchase: which service, how much of it, what it cost and when.
 * Fields are read and written only through plain accessors.
 */
package org.bi.platform.service.sysmanage.bean;

/**
 * 企业消费记录bean。serviceId为FW10001时是存储服务，orderNum单位为MB；其他服务orderNum为人数。
 */
public class ConsumeBean {
	//企业id
	private String companyId;
	//服务id
	private String serviceId;
	//服务名称
	private String serviceName;
	//订购数量
	private int orderNum;
	//消费金额，单位分
	private int consumeMoney;
	//消费时间
	private String consumeTime;

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public String getServiceId() {
		return serviceId;
	}
	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	public String getServiceName() {
		return serviceName;
	}
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	public int getOrderNum() {
		return orderNum;
	}
	/**
	 * The unit of this count depends on serviceId, so compare two records' quantities only when
	 * their services match.
	 */
	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}
	public int getConsumeMoney() {
		return consumeMoney;
	}
	/**
	 * Amounts are whole cents in an int, so fractions of a cent cannot be held.
	 */
	public void setConsumeMoney(int consumeMoney) {
		this.consumeMoney = consumeMoney;
	}
	public String getConsumeTime() {
		return consumeTime;
	}
	public void setConsumeTime(String consumeTime) {
		this.consumeTime = consumeTime;
	}
}
