/*
 * Checks the data-rights module directly, through injected beans. It covers granting users
 * dimension value codes, listing those grants, splitting a dimension's values into chosen and
 * free, replacing and deleting grants, and the pickers for dimensions and users. Before each test,
 * two dimensions are saved through DimModule, one with four coded values and one with two, and
 * their generated ids are kept in fields. rights builds the AuthorityBean that the calls take.
 * codes reads stored codes straight through the AuthorityMapper.queryDimCodes statement, and
 * labels turns value beans into comparable text.
 */
package org.bi.platform.service.resmanage.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bi.platform.bean.UserBean;
import org.bi.platform.service.resmanage.ResmanageTestSupport;
import org.bi.platform.service.resmanage.bean.AuthorityBean;
import org.bi.platform.service.resmanage.bean.DimBean;
import org.bi.webbace.bean.UserSessionBean;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 按维度值给用户配置数据权限，并读回（配置列表、已选/未选维度值、报表取数用的权限值）
 */
public class AuthorityModuleTest extends ResmanageTestSupport {

	@Autowired
	private AuthorityModule authorityModule;

	@Autowired
	private DimModule dimModule;

	/**
	 * Set again by prepareDims before every test, so each test works on dimensions it saved
	 * itself.
	 */
	private String cityDimId;

	private String levelDimId;

	@Before
	public void prepareDims() throws Exception {
		cityDimId = saveDim("城市" + suffix, "[[\"01\",\"北京\",\"\"],[\"02\",\"上海\",\"\"],[\"03\",\"广州\",\"\"],[\"04\",\"深圳\",\"\"]]");
		levelDimId = saveDim("等级" + suffix, "[[\"A\",\"一级\",\"\"],[\"B\",\"二级\",\"\"]]");
	}

	/**
	 * tableData is a JSON array of [code, name, empty third field] rows. saveDimResult fills the
	 * generated id into dim, which is read back after the call.
	 */
	private String saveDim(String name, String tableData) throws Exception {
		UserSessionBean admin = new UserSessionBean();
		admin.setUserID(ADMIN_ID);
		admin.setCompanyId(COMPANY_ID);
		DimBean dim = new DimBean();
		dim.setDimName(name);
		dim.setCreateType("1");
		dim.setCreateId(ADMIN_ID);
		dim.setCreateTime("2024-05-01 10:00:00");
		dim.setAdminId(ADMIN_ID);
		dim.setAdminTime("2024-05-01 10:00:00");
		dimModule.saveDimResult(dim, tableData, admin);
		return dim.getDimId();
	}

	/**
	 * userIds and codes are comma-separated lists; null leaves a field unset for calls that do not
	 * need it.
	 */
	private AuthorityBean rights(String userIds, String dimId, String codes) {
		AuthorityBean bean = new AuthorityBean();
		bean.setCompanyId(COMPANY_ID);
		bean.setUserIds(userIds);
		bean.setDimId(dimId);
		bean.setDimValueCodes(codes);
		bean.setAdminId(ADMIN_ID);
		return bean;
	}

	/**
	 * Stored codes for one user and one dimension; an empty list means nothing is stored for that
	 * pair.
	 */
	private List<String> codes(String userId, String dimId) {
		Map<String, String> param = new HashMap<String, String>();
		param.put("userId", userId);
		param.put("dimId", dimId);
		return dao.selectList("AuthorityMapper.queryDimCodes", param);
	}

	/**
	 * Turns value beans into code=name strings so lists can be compared as text.
	 */
	private List<String> labels(List<DimBean> values) {
		List<String> labels = new ArrayList<String>();
		for (DimBean value : values) {
			labels.add(value.getDimCodeAttr() + "=" + value.getDimCodeName());
		}
		return labels;
	}

	@Test
	public void grantedValuesAreListedByNameAndEnforcedPerUser() throws Exception {
		// Codes are given as 03,01, yet the later reads return them in code order.
		authorityModule.saveUserDimInfo(rights(USER1_ID + "," + USER2_ID, cityDimId, "03,01"));

		// the configured (user, dimension) pairs, each with its value names
		AuthorityBean filter = new AuthorityBean();
		filter.setCompanyId(COMPANY_ID);
		List<AuthorityBean> list = authorityModule.queryAuthorityList(1, 10, filter);
		// One row for each user and dimension pair: two users on one dimension give two rows.
		assertEquals(2, list.size());
		for (AuthorityBean row : list) {
			assertEquals(cityDimId, row.getDimId());
			assertEquals("城市" + suffix, row.getDimName());
			// Value names are joined with a full-width comma, in code order.
			assertEquals("北京，广州", row.getDimValueNames());
		}
		assertEquals(Arrays.asList("张三", "李四").contains(list.get(0).getUserName()), true);

		// the values chosen on the dimension, and the page of those still free
		AuthorityBean onDim = rights(null, cityDimId, null);
		// The chosen values come back sorted by code.
		assertEquals(Arrays.asList("01=北京", "03=广州"), labels(authorityModule.querySelectedDimValueList(onDim)));
		onDim.setDimValueCodes("01,03");
		// With 01 and 03 excluded, two values remain free. Page 2 with one row per page holds only
		// 04, and totalPages is 2 / 1 = 2.
		JSONObject free = authorityModule.queryUnselDimValueList(2, 1, onDim);
		assertEquals(2, free.getIntValue("total"));
		assertEquals(2, free.getIntValue("totalPages"));
		assertEquals("[\"04=深圳\"]", JSON.toJSONString(labels(free.getJSONArray("rows").toJavaList(DimBean.class))));

		// what the report side reads for a user; a dimension without rights does not restrict
		assertEquals(Arrays.asList("01", "03"), codes(USER1_ID, cityDimId));
		// A dimension without a grant reads as an empty list, and so does a user who was never
		// granted anything.
		assertTrue(codes(USER1_ID, levelDimId).isEmpty());
		assertTrue(codes(ADMIN_ID, cityDimId).isEmpty());
	}

	@Test
	public void rightsAreReplacedAndDeletedAndPickersOfferTheRest() throws Exception {
		authorityModule.saveUserDimInfo(rights(USER1_ID + "," + USER2_ID, cityDimId, "01,03"));
		// saving again for one user replaces only that user's values
		authorityModule.saveUserDimInfo(rights(USER1_ID, cityDimId, "02"));
		// Saving again replaced USER1_ID's values with 02 only, while USER2_ID keeps 01 and 03.
		assertEquals(Arrays.asList("02"), codes(USER1_ID, cityDimId));
		assertEquals(Arrays.asList("01", "03"), codes(USER2_ID, cityDimId));

		// dimensions the user has no rights on yet; dimensions by chosen ids
		AuthorityBean forUser1 = rights(USER1_ID, null, null);
		// USER1_ID now has rights only on the city dimension, so only the level dimension is
		// unconfigured.
		List<DimBean> unconfigured = authorityModule.getUnconfigDimList(forUser1);
		assertEquals(1, unconfigured.size());
		assertEquals(levelDimId, unconfigured.get(0).getDimId());
		DimBean chosen = new DimBean();
		// setDimId takes a comma-joined list of ids here.
		chosen.setDimId(cityDimId + "," + levelDimId);
		assertEquals(2, authorityModule.getDimList(chosen).size());

		// the user picker leaves out users already chosen
		UserBean picker = new UserBean();
		picker.setCompanyId(COMPANY_ID);
		// setUserIds names the users to leave out; the other users come back with ADMIN_ID before
		// USER2_ID.
		picker.setUserIds(USER1_ID);
		List<String> offered = new ArrayList<String>();
		for (UserBean user : authorityModule.queryUserList(1, 10, picker)) {
			offered.add(user.getUserID());
		}
		assertEquals(Arrays.asList(ADMIN_ID, USER2_ID), offered);
		UserBean one = new UserBean();
		one.setUserID(USER2_ID);
		assertEquals("李四", authorityModule.queryUserInfo(one).getUserName());

		// Deleting both users' grants on the city dimension removes three value rows: 02 for one
		// user plus 01 and 03 for the other.
		assertEquals(3, authorityModule.deleteAuthorityInfo(rights(USER1_ID + "," + USER2_ID, cityDimId, null)));
		AuthorityBean filter = new AuthorityBean();
		filter.setCompanyId(COMPANY_ID);
		assertTrue(authorityModule.queryAuthorityList(1, 10, filter).isEmpty());
		// Once the grant is gone, USER1_ID has unconfigured dimensions again.
		assertFalse(authorityModule.getUnconfigDimList(forUser1).isEmpty());
	}
}
