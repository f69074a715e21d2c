<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>分组管理</title>
</head>
<body>
<h2>分组管理</h2>

<form id="searchForm" onsubmit="loadGroups(); return false;">
	分组名称 <input type="text" name="groupName">
	描述 <input type="text" name="description">
	创建人 <input type="text" name="creater">
	<button type="submit">查询</button>
</form>

<table id="groupTable" border="1" cellspacing="0" cellpadding="4">
	<thead>
		<tr><th>分组名称</th><th>层级</th><th>描述</th><th>创建人</th><th>创建时间</th><th>操作</th></tr>
	</thead>
	<tbody></tbody>
</table>

<h3 id="editTitle">新增分组</h3>
<form id="groupForm" onsubmit="saveGroup(); return false;">
	<input type="hidden" name="groupId">
	<p>分组名称 <input type="text" name="groupName" maxlength="200" required></p>
	<p>描述 <input type="text" name="groupDesc" maxlength="500"></p>
	<p>上级分组 <select name="parentGroupId"><option value="">（无）</option></select></p>
	<p>所属项目
		<select name="proId">
			<option value="">（不限）</option>
			<c:forEach items="${projectLabelBeanList}" var="pro">
				<option value="<c:out value='${pro.labelCode}'/>"><c:out value="${pro.labelName}"/></option>
			</c:forEach>
		</select>
	</p>
	<button type="submit">保存</button>
	<button type="button" onclick="resetForm()">取消</button>
</form>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/group/';
var groups = [];

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

function loadGroups() {
	var f = document.getElementById('searchForm');
	post(base + 'search/' + funcId, {
		groupName: encodeURIComponent(f.groupName.value),
		description: encodeURIComponent(f.description.value),
		creater: encodeURIComponent(f.creater.value)
	}).then(function (list) {
		groups = list;
		var body = document.querySelector('#groupTable tbody');
		body.innerHTML = '';
		var parent = document.getElementById('groupForm').parentGroupId;
		while (parent.options.length > 1) {
			parent.remove(1);
		}
		list.forEach(function (g) {
			var indent = new Array(g.level).join('\u3000');
			var tr = document.createElement('tr');
			[indent + g.group_name, g.level, g.description, g.user_name, g.createTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			var op = document.createElement('td');
			if (g.optFlag == 'true') {
				var edit = document.createElement('button');
				edit.type = 'button';
				edit.textContent = '修改';
				edit.onclick = function () { editGroup(g); };
				var del = document.createElement('button');
				del.type = 'button';
				del.textContent = '删除';
				del.onclick = function () { deleteGroup(g); };
				op.appendChild(edit);
				op.appendChild(del);
			}
			tr.appendChild(op);
			body.appendChild(tr);
			var opt = document.createElement('option');
			opt.value = g.group_id;
			opt.textContent = indent + g.group_name;
			parent.appendChild(opt);
		});
	});
}

function resetForm() {
	var f = document.getElementById('groupForm');
	f.reset();
	f.groupId.value = '';
	f.parentGroupId.disabled = false;
	document.getElementById('editTitle').textContent = '新增分组';
}

function editGroup(g) {
	var f = document.getElementById('groupForm');
	f.groupId.value = g.group_id;
	f.groupName.value = g.group_name;
	f.groupDesc.value = g.description || '';
	f.parentGroupId.value = g.boss_id || '';
	f.parentGroupId.disabled = true;
	f.proId.value = g.proId || '';
	document.getElementById('editTitle').textContent = '修改分组';
}

function saveGroup() {
	var f = document.getElementById('groupForm');
	var p = {
		groupName: f.groupName.value,
		groupDesc: f.groupDesc.value,
		parentGroupId: f.parentGroupId.value,
		proId: f.proId.value
	};
	var url = 'add-group/';
	if (f.groupId.value) {
		p.groupId = f.groupId.value;
		url = 'edit-group/';
	}
	post(base + url + funcId, p).then(function (ret) {
		var msg = document.getElementById('msg');
		if (ret.flag === false) {
			msg.textContent = '同级下已有同名分组';
			return;
		}
		msg.textContent = '已保存';
		resetForm();
		loadGroups();
	});
}

function deleteGroup(g) {
	if (!confirm('删除分组将同时删除其全部下级分组，确定删除？')) {
		return;
	}
	post(base + 'delete-group/' + funcId, {groupId: g.group_id}).then(function () {
		document.getElementById('msg').textContent = '已删除';
		loadGroups();
	});
}

loadGroups();
</script>
</body>
</html>
