<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>选择数据</title>
</head>
<body>
<h2>选择数据</h2>

<form id="searchForm" onsubmit="loadData(); return false;">
	数据名称 <input type="text" name="dataName">
	<button type="submit">查询</button>
</form>

<h3>文件数据</h3>
<table id="importList" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>名称</th><th>创建人</th><th>更新时间</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>
<h3>数据库表</h3>
<table id="dbList" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>名称</th><th>类型</th><th>更新时间</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>
<h3>数据关联</h3>
<table id="linkList" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>名称</th><th>创建人</th><th>更新时间</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>
<p>样式模板
	<select id="tplId"><option value="">（不使用模板）</option></select>
	<a id="tplLink" href="#">模板管理</a>
</p>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var typeName = {'2': '抽取表', '4': '开放接口', '5': '直连表', '7': '视图'};
document.getElementById('tplLink').href = base + 'tpl-page/' + funcId;

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params || {}).toString()
	}).then(function (r) {
		if (!r.ok) {
			throw new Error('HTTP ' + r.status);
		}
		return r.json();
	});
}

/* 选中数据集后进入实时分析页面 */
function createUrl(dataId, dataName, dataType) {
	return base + 'create/' + funcId + '?' + new URLSearchParams({dataId: dataId, dataName: dataName,
		dataType: dataType, tplId: document.getElementById('tplId').value}).toString();
}

function fill(tableId, list, dataTypeOf, secondOf) {
	var body = document.querySelector('#' + tableId + ' tbody');
	body.innerHTML = '';
	(list || []).forEach(function (d) {
		var tr = document.createElement('tr');
		[d.dataName, secondOf(d), d.lastUpdateTime || d.adminTime].forEach(function (v) {
			var td = document.createElement('td');
			td.textContent = v == null ? '' : v;
			tr.appendChild(td);
		});
		var td = document.createElement('td');
		var a = document.createElement('a');
		a.textContent = '分析';
		a.onclick = function () {
			location.href = createUrl(d.dataId, d.dataName, dataTypeOf(d));
			return false;
		};
		a.href = '#';
		var info = document.createElement('a');
		info.textContent = ' 查看';
		info.href = base + 'dataInfoPage/' + funcId + '?dataId=' + encodeURIComponent(d.dataId)
			+ '&dataType=' + dataTypeOf(d);
		td.appendChild(a);
		td.appendChild(info);
		tr.appendChild(td);
		body.appendChild(tr);
	});
}

function loadData() {
	var form = document.getElementById('searchForm');
	post(base + 'findData/' + funcId, {dataName: form.dataName.value}).then(function (data) {
		fill('importList', data.importList, function () { return '1'; }, function (d) { return d.createName; });
		fill('dbList', data.dbList, function (d) { return d.dataType || '2'; },
			function (d) { return typeName[d.dataType] || d.dataType; });
		fill('linkList', data.linkList, function () { return '3'; }, function (d) { return d.createName; });
	}).catch(function (e) {
		document.getElementById('msg').textContent = '查询失败：' + e.message;
	});
}

post(base + 'query-tpl/' + funcId, {page: 1, rows: 100}).then(function (list) {
	var select = document.getElementById('tplId');
	list.forEach(function (t) {
		var o = document.createElement('option');
		o.value = t.tplId;
		o.textContent = t.tplName + '（使用 ' + (t.usedNum || 0) + ' 次）';
		select.appendChild(o);
	});
});
loadData();
</script>
</body>
</html>
