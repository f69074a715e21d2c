<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据源授权</title>
</head>
<body>
<h2>数据源授权</h2>

<h3>已授权人员</h3>
<table id="rightTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>收回</th><th>用户</th><th>姓名</th><th>部门</th></tr></thead>
	<tbody></tbody>
</table>

<h3>可授权人员</h3>
<form id="searchForm" onsubmit="loadUnright(); return false;">
	姓名 <input type="text" name="userName">
	<button type="submit">查询</button>
</form>
<table id="unrightTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>授权</th><th>用户</th><th>姓名</th><th>部门</th></tr></thead>
	<tbody></tbody>
</table>

<button type="button" onclick="save()">保存</button>
<a id="backLink" href="#">返回列表</a>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/db/';
var dbId = new URLSearchParams(location.search).get('dbId') || '';
var rightIds = [];
document.getElementById('backLink').href = base + 'data-manage/' + funcId;

function text(v) {
	return v == null ? '' : String(v);
}

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

function fill(tableId, list, checked) {
	var body = document.querySelector('#' + tableId + ' tbody');
	body.innerHTML = '';
	list.forEach(function (user) {
		var tr = document.createElement('tr');
		var td = document.createElement('td');
		var box = document.createElement('input');
		box.type = 'checkbox';
		box.value = user.userID;
		box.checked = checked;
		td.appendChild(box);
		tr.appendChild(td);
		[user.userID, user.userName, user.depName].forEach(function (v) {
			var cell = document.createElement('td');
			cell.textContent = text(v);
			tr.appendChild(cell);
		});
		body.appendChild(tr);
	});
}

function loadUnright() {
	var form = document.getElementById('searchForm');
	post(base + 'query-unright-user/' + funcId, {page: 1, rows: 100, userName: form.userName.value, userIds: rightIds.join(',')})
		.then(function (list) { fill('unrightTable', list, false); });
}

function loadRight() {
	post(base + 'query-right-user/' + funcId, {dbId: dbId, page: 1, rows: 100}).then(function (list) {
		rightIds = list.map(function (u) { return u.userID; });
		fill('rightTable', list, true);
		loadUnright();
	});
}

// 保存：仍勾选的已授权人员加上新勾选的人员
function save() {
	var ids = [];
	document.querySelectorAll('#rightTable input:checked, #unrightTable input:checked').forEach(function (box) {
		ids.push(box.value);
	});
	post(base + 'save-user-right/' + funcId, {dbId: dbId, userIds: ids.join(',')}).then(function (res) {
		document.getElementById('msg').textContent = res.resFlag == 'success' ? '保存成功' : '保存失败';
		loadRight();
	});
}

loadRight();
</script>
</body>
</html>
