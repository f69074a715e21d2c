/*
 * Drives the department endpoints through MockMvc as a logged-in admin. Departments are added
 * under the root, renamed, checked for duplicate names and read. They are then listed as a tree
 * with user totals, searched by name, and deleted together with their children once no user
 * remains below them. Requests carry the session built in the test, and responses are parsed as
 * fastjson objects or arrays.
 */
package org.bi.platform.service.sysmanage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 部门管理（DeptController）：新增、改名、查重、列表（上下级排序、人数汇总）、带人的部门不能删、连同下级删除
 */
public class DeptJobTest extends SysmanageTestSupport {

	private MockHttpSession session;

	/**
	 * Builds a POST to /platform/sysmanage/dept/{url}/dept with the stored session. Params are
	 * name/value pairs, so an odd count indexes past the end of the array.
	 */
	private String call(String url, String... params) throws Exception {
		MockHttpServletRequestBuilder request = post("/platform/sysmanage/dept/" + url + "/dept").session(session);
		for (int i = 0; i < params.length; i += 2) {
			request.param(params[i], params[i + 1]);
		}
		return mvc.perform(request).andReturn().getResponse().getContentAsString();
	}

	private JSONObject save(String... params) throws Exception {
		return JSON.parseObject(call("save-dept", params));
	}

	/**
	 * Looks the id up by name among companies ending with this run's suffix, so names must be
	 * unique across the companies a test creates.
	 */
	private String depId(String name) {
		return one("select dep_id from dep_info where dep_name = ? and company_id like ?", name, "%" + suffix);
	}

	@Test
	public void departmentsAreSavedListedAsATreeAndDeletedOnlyWithoutUsers() throws Exception {
		String companyId = company("DC", "1", 10, "1");
		String root = rootDep(companyId);
		String adminId = user("DA", "admin123", companyId, "1", root, "A", null, null);
		session = session(adminId, companyId, "A");

		assertEquals("true", save("parentDepId", root, "depName", "研发部", "depDesc", "研发").getString("saveFlag"));
		String rd = depId("研发部");
		assertEquals("true", save("parentDepId", rd, "depName", "前端", "depDesc", "").getString("saveFlag"));
		String fe = depId("前端");
		// 改名：同一上级；不能挂到其他企业的部门下，也不能换上级
		assertEquals("true", save("depId", fe, "parentDepId", rd, "depName", "前端组").getString("saveFlag"));
		// DP0001 is not a department of this company, so it is refused as a parent. The next check
		// tries to move fe from rd to the root, which is refused too.
		assertEquals("company.dept.msg.supper.error", save("parentDepId", "DP0001", "depName", "x").getString("retMsg"));
		assertEquals("company.dept.msg.info.error", save("depId", fe, "parentDepId", root, "depName", "x").getString("retMsg"));
		// Flag is 1 when adding a name already in use, and 0 when editing the department that
		// already holds it.
		assertEquals("1", JSON.parseObject(call("check-dept-name", "depName", "研发部", "type", "add")).getString("flag"));
		assertEquals("0", JSON.parseObject(call("check-dept-name", "depName", "研发部", "depId", rd, "type", "edit")).getString("flag"));
		assertNull(JSON.parseObject(call("dept-info-depId", "depId", "DP0001")).getJSONObject("depInfo").getString("depId"));
		assertEquals("研发部", JSON.parseObject(call("dept-info-depId", "depId", rd)).getJSONObject("depInfo").getString("depName"));

		user("DU", "user1234", companyId, "1", fe, "C", null, null);
		JSONArray tree = JSON.parseArray(call("dept-list"));
		// Three rows come back in parent-before-child order. The root counts 2 users (the admin,
		// and DU in fe) and rd counts 1, so the totals include sub-departments.
		assertEquals(3, tree.size());
		assertEquals(root + "|" + rd + "|" + fe, tree.getJSONObject(0).getString("depId") + "|"
				+ tree.getJSONObject(1).getString("depId") + "|" + tree.getJSONObject(2).getString("depId"));
		assertEquals(2, tree.getJSONObject(0).getIntValue("allUserCount"));
		assertEquals(1, tree.getJSONObject(1).getIntValue("allUserCount"));
		assertEquals("false", tree.getJSONObject(1).getString("isLeaf"));
		assertEquals("true", tree.getJSONObject(2).getString("isLeaf"));
		assertEquals("研发部", tree.getJSONObject(2).getString("parentName"));
		assertEquals(3, tree.getJSONObject(2).getIntValue("level"));
		assertEquals(1, JSON.parseArray(call("company-dept", "depName", "前端")).size());

		// Deleting rd is refused because its child fe still holds DU. After DU moves to the root,
		// the same call removes rd and fe, leaving only the root.
		JSONObject refused = JSON.parseObject(call("delete-dep-list", "depIdArray[]", rd));
		assertEquals("false", refused.getString("delFlag"));
		assertEquals("研发部", refused.getString("depName"));

		jdbc.update("update user_info set dep_id = ? where dep_id = ?", root, fe);
		assertEquals("true", JSON.parseObject(call("delete-dep-list", "depIdArray[]", rd)).getString("delFlag"));
		assertEquals("1", one("select count(*) from dep_info where company_id = ?", companyId));
	}
}
