/*
 * Drives the group endpoints through MockMvc as a logged-in session and checks the JSON they
 * return for adding groups under a parent, searching the tree, renaming and deleting. Every
 * request goes through call, which posts to BASE plus the action name plus /F0302 with paired
 * parameters, requires HTTP 200 and returns the body as UTF-8 text. search parses that body as an
 * array, and idOf and names pick fields out of it. The add response is read only for its flag, so
 * the new group's id is found by searching for its name before it is passed as parentGroupId to
 * the next add. Names end with the inherited suffix, so a search by suffix returns only the groups
 * this test made.
 */
package org.bi.platform.service.resmanage.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bi.platform.service.resmanage.ResmanageTestSupport;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 分组树的新增、修改、删除、查询；同级重名被拒绝
 */
public class GroupControllerTest extends ResmanageTestSupport {

	/**
	 * Common prefix of every group endpoint; call appends the action name and /F0302.
	 */
	private static final String BASE = "/platform/resmanage/group/";

	/**
	 * params must come in name, value pairs, so their count must be even; for example
	 * ("groupName", "x", "parentGroupId", "") sends two parameters. Any status other than 200
	 * fails the test here, before the body is parsed.
	 */
	private String call(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(BASE + url + "/F0302").session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
	}

	/**
	 * Filters on groupName only and sends empty description and creater. The result is an array of
	 * rows with keys such as group_name, group_id and boss_id.
	 */
	private JSONArray search(MockHttpSession session, String groupName) throws Exception {
		return JSON.parseArray(call(session, "search", "groupName", groupName, "description", "", "creater", ""));
	}

	/**
	 * Returns the group_id of the first row whose group_name matches exactly. A missing name fails
	 * the test with an AssertionError instead of returning null.
	 */
	private String idOf(JSONArray groups, String name) {
		for (int i = 0; i < groups.size(); i++) {
			if (name.equals(groups.getJSONObject(i).getString("group_name"))) {
				return groups.getJSONObject(i).getString("group_id");
			}
		}
		throw new AssertionError("no group " + name);
	}

	/**
	 * Group names in response order, used for indexOf lookups and as the failure message of the
	 * delete check.
	 */
	private List<String> names(JSONArray groups) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.size(); i++) {
			names.add(groups.getJSONObject(i).getString("group_name"));
		}
		return names;
	}

	@Test
	public void groupTreeIsBuiltSearchedAndRefusesSiblingNames() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		// The list action answers by forwarding to the JSP page, not with JSON.
		mvc.perform(post(BASE + "list/F0302").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/resmanage/group/group-list.jsp"));

		String root = "财务" + suffix;
		String other = "人力" + suffix;
		// An empty parentGroupId makes a top-level group, and a successful add answers with a
		// Boolean flag of true.
		assertEquals(Boolean.TRUE, JSON.parseObject(call(admin, "add-group", "groupName", root, "groupDesc", "财务指标",
				"parentGroupId", "")).get("flag"));
		call(admin, "add-group", "groupName", other, "parentGroupId", "");
		// The search runs again for each lookup, and the id is matched by name.
		String rootId = idOf(search(admin, suffix), root);
		String otherId = idOf(search(admin, suffix), other);
		call(admin, "add-group", "groupName", "收入" + suffix, "parentGroupId", rootId);
		// the same name under the same parent is refused; under another parent it is fine
		assertEquals(Boolean.FALSE, JSON.parseObject(call(admin, "add-group", "groupName", "收入" + suffix,
				"parentGroupId", rootId)).get("flag"));
		// The same rule holds at top level: a second root with an existing root's name is refused.
		assertEquals(Boolean.FALSE, JSON.parseObject(call(admin, "add-group", "groupName", root,
				"parentGroupId", "")).get("flag"));
		assertEquals(Boolean.TRUE, JSON.parseObject(call(admin, "add-group", "groupName", "收入" + suffix,
				"parentGroupId", otherId)).get("flag"));

		// tree order: each parent followed by its children, with level, leaf flag and the creator's name
		JSONArray tree = search(admin, suffix);
		// Four rows: two roots and one child under each, all matched by the suffix.
		assertEquals(4, tree.size());
		int rootAt = names(tree).indexOf(root);
		JSONObject rootRow = tree.getJSONObject(rootAt);
		// A child is listed right after its parent, so rootAt + 1 is the root's only child; the
		// boss_id assert confirms this.
		JSONObject childRow = tree.getJSONObject(rootAt + 1);
		assertEquals("false", rootRow.getString("isLeaf"));
		assertEquals(rootId, childRow.getString("boss_id"));
		assertEquals(2, childRow.getIntValue("level"));
		assertEquals("true", childRow.getString("isLeaf"));
		assertEquals("维度管理员", childRow.getString("user_name"));
		assertEquals("财务指标", rootRow.getString("description"));
		// optFlag is true for the admin session, and the next line shows false for the USER1_ID
		// session.
		assertEquals("true", rootRow.getString("optFlag"));
		assertEquals("false", search(session(USER1_ID, "C"), suffix).getJSONObject(0).getString("optFlag"));
		// search by creator and by description
		assertEquals(4, JSON.parseArray(call(admin, "search", "groupName", suffix, "description", "",
				"creater", "vstadm")).size());
		// The description filter alone, with an empty name, finds one row, because only the root
		// was given that text.
		assertEquals(1, JSON.parseArray(call(admin, "search", "groupName", "", "description", "财务指标",
				"creater", "")).size());
	}

	@Test
	public void groupIsRenamedAndDeletedWithItsSubGroups() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		String root = "运营" + suffix;
		call(admin, "add-group", "groupName", root, "parentGroupId", "");
		String rootId = idOf(search(admin, suffix), root);
		call(admin, "add-group", "groupName", "渠道" + suffix, "parentGroupId", rootId);
		call(admin, "add-group", "groupName", "客户" + suffix, "parentGroupId", rootId);
		String channelId = idOf(search(admin, suffix), "渠道" + suffix);
		// The tree is now root → channel and customer, and channel → online: four rows under the
		// suffix.
		call(admin, "add-group", "groupName", "线上" + suffix, "parentGroupId", channelId);

		// renaming to a sibling's name is refused, to a new name accepted (keeping its own name too)
		assertEquals(Boolean.FALSE, JSON.parseObject(call(admin, "edit-group", "groupId", channelId,
				"groupName", "客户" + suffix, "parentGroupId", rootId)).get("flag"));
		// Editing a group to keep its own name is accepted, so the sibling check leaves the group
		// itself out. Edit reports success as the string success, unlike the Boolean flag that add
		// returns.
		assertEquals("success", JSON.parseObject(call(admin, "edit-group", "groupId", channelId,
				"groupName", "渠道" + suffix, "groupDesc", "按渠道", "parentGroupId", rootId)).get("flag"));
		assertEquals("success", JSON.parseObject(call(admin, "edit-group", "groupId", channelId,
				"groupName", "销售渠道" + suffix, "parentGroupId", rootId)).get("flag"));
		// Only the renamed group matches the new name, and it keeps its parent.
		JSONArray tree = search(admin, "销售渠道" + suffix);
		assertEquals(1, tree.size());
		assertEquals(rootId, tree.getJSONObject(0).getString("boss_id"));

		// an attribute in a deleted group becomes ungrouped
		jdbc.update("insert into config_attr (attr_id, data_id, attr_name, group_id, is_used) values (?, ?, 'x', ?, '1')",
				"AVS" + suffix, "DVS" + suffix, channelId);
		// The finally block deletes the config_attr row inserted through jdbc, whether or not the
		// asserts pass.
		try {
			// a user who is neither admin nor creator may not rename or delete it
			MockHttpSession other = session(USER1_ID, "C");
			assertEquals(Boolean.FALSE, JSON.parseObject(call(other, "delete-group", "groupId", channelId)).get("flag"));
			assertEquals(Boolean.FALSE, JSON.parseObject(call(other, "edit-group", "groupId", channelId,
					"groupName", "其他" + suffix, "parentGroupId", rootId)).get("flag"));
			// Both refused calls left all four groups and the new name in place.
			assertEquals(4, search(admin, suffix).size());
			assertTrue(names(search(admin, suffix)).contains("销售渠道" + suffix));
			// deleting a group deletes its whole subtree, nothing else
			assertEquals(Boolean.TRUE, JSON.parseObject(call(admin, "delete-group", "groupId", channelId)).get("flag"));
			// Deleting channel also removes its child online, which leaves root and customer: 4 -
			// 2 = 2.
			assertEquals(names(search(admin, suffix)).toString(), 2, search(admin, suffix).size());
			assertTrue(names(search(admin, suffix)).contains("客户" + suffix));
			// The attribute row is kept, but its group_id is cleared to null.
			assertEquals(null, jdbc.queryForObject("select group_id from config_attr where attr_id = ?", String.class,
					"AVS" + suffix));
			// Deleting the root together with its remaining child empties the suffix search.
			call(admin, "delete-group", "groupId", rootId);
			assertEquals(0, search(admin, suffix).size());
		} finally {
			jdbc.update("delete from config_attr where attr_id = ?", "AVS" + suffix);
		}
	}
}
