<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>指标过滤</title>
</head>
<body>
<h2>指标过滤</h2>
<p>指标卡只统计满足这些条件的数据。</p>

<table id="filterTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>属性</th><th>方式</th><th>值</th><th></th></tr></thead>
	<tbody></tbody>
</table>
<form id="filterForm" onsubmit="addFilter(); return false;">
	属性 <select name="attrId"></select>
	方式 <select name="filterType">
		<option value="3">等于</option>
		<option value="1">其中之一（逗号分隔）</option>
		<option value="2">范围（如 &gt;=10,&lt;100）</option>
	</select>
	值 <input type="text" name="filterValue" required>
	<button type="submit">增加</button>
</form>
<p><button type="button" onclick="saveFilters()">确定</button></p>
<div id="msg"></div>

<script>
/* 指标的过滤（filterContent）写入 sessionStorage 的 dataview.indicatorFilter */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var report = JSON.parse(sessionStorage.getItem('dataview.report') || '{}');
var filters = JSON.parse(sessionStorage.getItem('dataview.indicatorFilter') || '[]');
var attrs = {};
var typeName = {'1': '其中之一', '2': '范围', '3': '等于'};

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

function collect(nodes) {
	(nodes || []).forEach(function (n) {
		if (n.children) {
			collect(n.children);
		} else {
			attrs[n.attrId] = n;
			var o = document.createElement('option');
			o.value = n.attrId;
			o.textContent = n.attrName;
			document.getElementById('filterForm').attrId.appendChild(o);
		}
	});
}

function show() {
	var body = document.querySelector('#filterTable tbody');
	body.innerHTML = '';
	filters.forEach(function (f, i) {
		var tr = document.createElement('tr');
		[f.attrName, typeName[f.filterType], f.filterValue].forEach(function (v) {
			var td = document.createElement('td');
			td.textContent = v;
			tr.appendChild(td);
		});
		var td = document.createElement('td');
		var del = document.createElement('button');
		del.type = 'button';
		del.textContent = '删除';
		del.onclick = function () {
			filters.splice(i, 1);
			show();
		};
		td.appendChild(del);
		tr.appendChild(td);
		body.appendChild(tr);
	});
}

function addFilter() {
	var form = document.getElementById('filterForm');
	var attr = attrs[form.attrId.value];
	filters.push({attrId: attr.attrId, attrName: attr.attrName, attrType: attr.attrType, attrClass: attr.attrClass,
		filterType: form.filterType.value, filterValue: form.filterValue.value});
	form.filterValue.value = '';
	show();
}

function saveFilters() {
	sessionStorage.setItem('dataview.indicatorFilter', JSON.stringify(filters));
	document.getElementById('msg').textContent = '已设置 ' + filters.length + ' 个条件';
}

post(base + 'initDataAttr/' + funcId, {dataId: report.dataId || ''}).then(function (data) {
	collect(data.Rows);
});
show();
</script>
</body>
</html>
