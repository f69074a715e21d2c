package org.bi.platform.service.resmanage.bean;

/**
 * One row of the area lookup (province and city names). An empty bean asks for the provinces; a
 * bean with a province asks for that province's cities.
 */
public class AreaBean {
	//省份名称
	private String province;
	//城市名称
	private String city;

	public String getProvince() {
		return province;
	}
	public void setProvince(String province) {
		this.province = province;
	}
	public String getCity() {
		return city;
	}
	public void setCity(String city) {
		this.city = city;
	}
	@Override
	public String toString() {
		return "AreaBean [province=" + province + ", city=" + city + "]";
	}
}
