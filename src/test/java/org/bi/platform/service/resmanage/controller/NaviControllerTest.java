/*
 * Exercises the three-level navigation endpoints through MockMvc: adding at levels 1 to 3,
 * refusing duplicate sibling names, building 18-character codes, editing, moving a level-2 entry
 * under another level-1 parent, and deleting. call posts to BASE plus the action name plus /F0303
 * with paired parameters and requires HTTP 200. callObj parses the body as an object, and search
 * parses it as an array of rows filtered by level-1 id, level-2 id and name. Ids are found by
 * searching for the name after each add, then passed as parentNaviId, as level filters and, with
 * the row's naviCode, to edit and delete.
 */
package org.bi.platform.service.resmanage.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.bi.platform.service.resmanage.ResmanageTestSupport;
import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 三级导航的新增、查询、修改（含移到另一个一级导航下）、删除；同级重名被拒绝
 */
public class NaviControllerTest extends ResmanageTestSupport {

	/**
	 * Common prefix of every navigation endpoint; call appends the action name and /F0303.
	 */
	private static final String BASE = "/platform/resmanage/navi/";

	/**
	 * params must come in name, value pairs; each pair becomes one request parameter.
	 */
	private String call(MockHttpSession session, String url, String... params) throws Exception {
		MockHttpServletRequestBuilder req = post(BASE + url + "/F0303").session(session);
		for (int i = 0; i < params.length; i += 2) {
			req.param(params[i], params[i + 1]);
		}
		return mvc.perform(req).andExpect(status().isOk()).andReturn().getResponse()
				.getContentAsString(StandardCharsets.UTF_8);
	}

	private JSONObject callObj(MockHttpSession session, String url, String... params) throws Exception {
		return JSON.parseObject(call(session, url, params));
	}

	/**
	 * level1 and level2 take navi ids and level3 takes the name filter; the tests pass an empty
	 * string to leave a filter off.
	 */
	private JSONArray search(MockHttpSession session, String level1, String level2, String name) throws Exception {
		return JSON.parseArray(call(session, "search", "level1", level1, "level2", level2, "level3", name,
				"creater", ""));
	}

	/**
	 * Returns the first row with exactly that navi_name, or null when there is none, so tests can
	 * check presence against null.
	 */
	private JSONObject row(JSONArray rows, String name) {
		for (int i = 0; i < rows.size(); i++) {
			if (name.equals(rows.getJSONObject(i).getString("navi_name"))) {
				return rows.getJSONObject(i);
			}
		}
		return null;
	}

	@Test
	public void threeLevelsGetCodesAndSiblingNamesAreRefused() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		mvc.perform(post(BASE + "list/F0303").session(admin))
				.andExpect(forwardedUrl("/WEB-INF/view/platform/resmanage/navi/navi-list.jsp"));

		String l1 = "经营分析" + suffix;
		// With no naviLevel or parentNaviId, the entry is created at level 1.
		assertEquals(Boolean.TRUE, callObj(admin, "add-navi", "naviName", l1, "naviDesc", "一级").get("flag"));
		String l1Id = row(search(admin, "", "", suffix), l1).getString("navi_id");
		callObj(admin, "add-navi", "naviName", "收入", "naviLevel", "2", "parentNaviId", l1Id);
		String l2Id = row(search(admin, "", "", "收入"), "收入").getString("navi_id");
		callObj(admin, "add-navi", "naviName", "月报", "naviLevel", "3", "parentNaviId", l2Id);

		// duplicate names among siblings are refused at every level
		JSONObject same = callObj(admin, "add-navi", "naviName", "收入", "naviLevel", "2", "parentNaviId", l1Id);
		// A refused duplicate is reported as isSame true, not as a false flag.
		assertEquals(Boolean.TRUE, same.get("isSame"));
		// A level-1 duplicate needs no level or parent to be refused.
		assertEquals(Boolean.TRUE, callObj(admin, "add-navi", "naviName", l1).get("isSame"));
		assertEquals(Boolean.TRUE, callObj(admin, "add-navi", "naviName", "月报", "naviLevel", "3",
				"parentNaviId", l2Id).get("isSame"));

		// codes: level-1 id, level-2 id, own id, six characters each; the tree in code order
		JSONArray tree = search(admin, l1Id, "", "");
		// Filtering by l1Id returns the level-1 row, its level-2 child and the level-3 grandchild
		// in code order, so index 2 is the leaf.
		assertEquals(3, tree.size());
		JSONObject month = tree.getJSONObject(2);
		assertEquals("月报", month.getString("navi_name"));
		String code = month.getString("naviCode");
		// Three six-character parts give 18 = 3 × 6 characters.
		assertEquals(18, code.length());
		assertEquals(l1Id + l2Id + month.getString("navi_id"), code);
		// A level-2 code fills the missing third part with 000000.
		assertEquals(l1Id + l2Id + "000000", tree.getJSONObject(1).getString("naviCode"));
		assertEquals(Boolean.TRUE, month.get("isLeaf"));
		assertEquals("维度管理员", month.getString("user_name"));
		// A level-1 row has no boss_id.
		assertNull(tree.getJSONObject(0).get("boss_id"));
		// Both level filters plus a one-character partial name narrow the result to the single
		// level-3 entry.
		assertEquals(1, search(admin, l1Id, l2Id, "月").size());

		// the level lists that feed the page's choosers
		JSONArray level2 = JSON.parseArray(call(admin, "level", "level", "2", "parentNaviId", l1Id));
		// level lists the entries at the given level under parentNaviId. It uses the camel-case
		// key naviId, unlike the navi_id key that search returns.
		assertEquals(1, level2.size());
		assertEquals(l2Id, level2.getJSONObject(0).getString("naviId"));
	}

	@Test
	public void naviIsEditedMovedAndDeletedLeavesFirst() throws Exception {
		MockHttpSession admin = session(ADMIN_ID, "A");
		String a = "甲" + suffix;
		String b = "乙" + suffix;
		callObj(admin, "add-navi", "naviName", a);
		callObj(admin, "add-navi", "naviName", b);
		String aId = row(search(admin, "", "", suffix), a).getString("navi_id");
		String bId = row(search(admin, "", "", suffix), b).getString("navi_id");
		callObj(admin, "add-navi", "naviName", "成本", "naviLevel", "2", "parentNaviId", aId);
		// Both level-1 parents get a level-2 child with the same name; this is allowed because the
		// two are not siblings.
		callObj(admin, "add-navi", "naviName", "成本", "naviLevel", "2", "parentNaviId", bId);
		// The search under aId yields a's cost entry, which then gets a level-3 child.
		JSONObject costA = search(admin, aId, "", "成本").getJSONObject(0);
		callObj(admin, "add-navi", "naviName", "日报", "naviLevel", "3", "parentNaviId", costA.getString("navi_id"));

		// renaming to a sibling's name is refused; moving under a parent that has that name is refused too
		assertEquals(Boolean.TRUE, callObj(admin, "edit-navi", "naviId", aId, "naviName", b,
				"naviCode", row(search(admin, aId, "", ""), a).getString("naviCode")).get("isSame"));
		// Moving costA under bId is refused because b already has a child with that name.
		assertEquals(Boolean.TRUE, callObj(admin, "edit-navi", "naviId", costA.getString("navi_id"), "naviName", "成本",
				"parentNaviId", bId, "naviCode", costA.getString("naviCode")).get("isSame"));

		// moving a level-2 navi renumbers its code and its children's codes
		assertEquals("success", callObj(admin, "edit-navi", "naviId", costA.getString("navi_id"), "naviName", "成本核算",
				"parentNaviId", bId, "naviCode", costA.getString("naviCode")).get("flag"));
		// After the move, b has itself, its own cost child, the moved entry and that entry's
		// level-3 child: four rows.
		JSONArray underB = search(admin, bId, "", "");
		assertEquals(4, underB.size());
		JSONObject moved = row(underB, "成本核算");
		assertEquals(bId, moved.getString("boss_id"));
		// The moved entry's code is rebuilt from its new parent: bId + its own id + 000000.
		assertEquals(bId + moved.getString("navi_id") + "000000", moved.getString("naviCode"));
		JSONObject daily = row(underB, "日报");
		// The child's code takes its parent's new prefix.
		assertEquals(bId + moved.getString("navi_id") + daily.getString("navi_id"), daily.getString("naviCode"));
		// Only a itself remains under aId.
		assertEquals(1, search(admin, aId, "", "").size());

		// a user who is neither admin nor creator may not delete it
		assertEquals("fail", callObj(session(USER1_ID, "C"), "delete-navi", "naviId", daily.getString("navi_id"),
				"naviLevel", "3", "naviCode", daily.getString("naviCode")).get("flag"));
		// The refused delete left all four rows.
		assertEquals(4, search(admin, bId, "", "").size());
		// a navi with children is kept; a leaf (level 3) is deleted, then its parent
		JSONObject kept = callObj(admin, "delete-navi", "naviId", bId, "naviLevel", "1",
				"naviCode", row(underB, b).getString("naviCode"));
		// A level-1 entry with children is not deleted; the response sets isHasChild to true
		// instead.
		assertEquals(Boolean.TRUE, kept.get("isHasChild"));
		assertTrue(row(search(admin, bId, "", ""), b) != null);
		JSONObject leaf = callObj(admin, "delete-navi", "naviId", daily.getString("navi_id"), "naviLevel", "3",
				"naviCode", daily.getString("naviCode"));
		// Deleting a leaf leaves isHasChild out of the response.
		assertNull(leaf.get("isHasChild"));
		callObj(admin, "delete-navi", "naviId", moved.getString("navi_id"), "naviLevel", "2",
				"naviCode", moved.getString("naviCode"));
		// After the leaf and then the moved entry are deleted, b and its original cost child
		// remain.
		assertEquals(2, search(admin, bId, "", "").size());
	}
}
