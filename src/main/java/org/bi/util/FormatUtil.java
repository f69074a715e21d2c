/*
 * Normalizes region names by type code. Provinces become their full official name, cities get "市"
 * appended when they lack an administrative suffix, and counties are returned with only whitespace
 * removed. A static block fills two ordered maps from one table: short name to full name, and
 * two-digit division code prefix to short name. provinceName resolves codes, full names, suffixed
 * names and unique short-name prefixes against those maps.
 */
package org.bi.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 格式规范化：区域名称（省/市/区县）
 */
public class FormatUtil {

	/** 区域类型：省 */
	public static final String AREA_PROVINCE = "A";
	/** 区域类型：市 */
	public static final String AREA_CITY = "B";
	/** 区域类型：区县 */
	public static final String AREA_COUNTY = "C";

	/** 省级行政区：简称 → 全称（GB/T 2260） */
	private static final Map<String, String> PROVINCES = new LinkedHashMap<String, String>();
	/** 省级行政区划代码前两位 → 简称 */
	private static final Map<String, String> PROVINCE_CODES = new LinkedHashMap<String, String>();

	/** 省级名称后缀（长的在前） */
	private static final String[] PROVINCE_SUFFIXES = { "维吾尔自治区", "壮族自治区", "回族自治区", "特别行政区", "自治区", "省", "市" };
	/** 地级名称后缀（单独的"州"不算：广州、杭州等需补"市"） */
	private static final String[] CITY_SUFFIXES = { "市", "地区", "自治州", "盟" };

	static {
		addProvince("11", "北京", "北京市");
		addProvince("12", "天津", "天津市");
		addProvince("13", "河北", "河北省");
		addProvince("14", "山西", "山西省");
		addProvince("15", "内蒙古", "内蒙古自治区");
		addProvince("21", "辽宁", "辽宁省");
		addProvince("22", "吉林", "吉林省");
		addProvince("23", "黑龙江", "黑龙江省");
		addProvince("31", "上海", "上海市");
		addProvince("32", "江苏", "江苏省");
		addProvince("33", "浙江", "浙江省");
		addProvince("34", "安徽", "安徽省");
		addProvince("35", "福建", "福建省");
		addProvince("36", "江西", "江西省");
		addProvince("37", "山东", "山东省");
		addProvince("41", "河南", "河南省");
		addProvince("42", "湖北", "湖北省");
		addProvince("43", "湖南", "湖南省");
		addProvince("44", "广东", "广东省");
		addProvince("45", "广西", "广西壮族自治区");
		addProvince("46", "海南", "海南省");
		addProvince("50", "重庆", "重庆市");
		addProvince("51", "四川", "四川省");
		addProvince("52", "贵州", "贵州省");
		addProvince("53", "云南", "云南省");
		addProvince("54", "西藏", "西藏自治区");
		addProvince("61", "陕西", "陕西省");
		addProvince("62", "甘肃", "甘肃省");
		addProvince("63", "青海", "青海省");
		addProvince("64", "宁夏", "宁夏回族自治区");
		addProvince("65", "新疆", "新疆维吾尔自治区");
		addProvince("71", "台湾", "台湾省");
		addProvince("81", "香港", "香港特别行政区");
		addProvince("82", "澳门", "澳门特别行政区");
	}

	private FormatUtil() {
	}

	/**
	 * Adds each province to both maps at once, so every code resolves to a short name that
	 * PROVINCES knows.
	 */
	private static void addProvince(String code, String shortName, String fullName) {
		PROVINCES.put(shortName, fullName);
		PROVINCE_CODES.put(code, shortName);
	}

	/**
	 * 区域名称规范化（去掉空白）：
	 * A 省：简称、全称、带后缀的名称、省级行政区划代码（2位或6位）都转为全称，如 广东/广东省/44/440000 → 广东省，
	 * 内蒙 → 内蒙古自治区；不能识别时原样返回；
	 * B 市：没有行政后缀（市/地区/自治州/盟）时补"市"，如 广州 → 广州市；
	 * C 区县：保持原名（县级后缀无法从名称推断）。
	 * 其他类型原样返回
	 */
	public static String changeAddress(String type, String value) {
		if (null == value) {
			return null;
		}
		// Removes ASCII whitespace and the ideographic space anywhere in the string; for example,
		// "广 东" becomes "广东".
		String name = value.replaceAll("[\\s\\u3000]+", "");
		if (name.isEmpty()) {
			// Input made only of whitespace comes back unchanged rather than as an empty string.
			return value;
		}
		if (AREA_PROVINCE.equals(type)) {
			String province = provinceName(name);
			// An unrecognized province returns the whitespace-stripped name, not the raw value.
			return null == province ? name : province;
		} else if (AREA_CITY.equals(type)) {
			// Numeric values are left as they are. Otherwise, for example, "广州" becomes "广州市",
			// while a name already ending in 自治州 is left alone.
			if (endsWithAny(name, CITY_SUFFIXES) || isNumeric(name)) {
				return name;
			}
			return name + "市";
		} else if (AREA_COUNTY.equals(type)) {
			return name;
		}
		// An unknown type returns the original value with its whitespace intact, unlike the
		// branches above.
		return value;
	}

	/**
	 * 识别省级名称，不能识别返回 null
	 */
	private static String provinceName(String name) {
		if (isNumeric(name)) {
			// Only 2- or 6-digit codes are tried, and a 6-digit code must end in 0000 to be a
			// province. For example, 44 and 440000 both give 广东省, while 440100 gives null.
			if (name.length() == 2 || name.length() == 6) {
				String shortName = PROVINCE_CODES.get(name.substring(0, 2));
				if (null != shortName && (name.length() == 2 || name.endsWith("0000"))) {
					return PROVINCES.get(shortName);
				}
			}
			return null;
		}
		if (PROVINCES.containsValue(name)) {
			return name;
		}
		String core = name;
		for (String suffix : PROVINCE_SUFFIXES) {
			// Only the first matching suffix is stripped, and the longest suffixes come first. The
			// length test keeps a name that is nothing but a suffix from becoming empty. For
			// example, "广西自治区" becomes 广西 and then 广西壮族自治区.
			if (core.length() > suffix.length() && core.endsWith(suffix)) {
				core = core.substring(0, core.length() - suffix.length());
				break;
			}
		}
		if (PROVINCES.containsKey(core)) {
			return PROVINCES.get(core);
		}
		// 不完整的简称，如 内蒙、黑龙：唯一匹配时采用
		if (core.length() >= 2) {
			String found = null;
			for (String shortName : PROVINCES.keySet()) {
				if (shortName.startsWith(core)) {
					if (null != found) {
						return null;
					}
					found = shortName;
				}
			}
			if (null != found) {
				return PROVINCES.get(found);
			}
		}
		return null;
	}

	private static boolean endsWithAny(String name, String[] suffixes) {
		for (String suffix : suffixes) {
			if (name.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNumeric(String name) {
		return name.matches("\\d+");
	}
}
