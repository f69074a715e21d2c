<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>开放接口数据预览</title>
</head>
<body>
<h2>开放接口数据预览 <span id="apiName"></span></h2>
<p id="paramText"></p>

<table id="grid" border="1" cellspacing="0" cellpadding="4">
	<thead><tr></tr></thead>
	<tbody></tbody>
</table>
<p>
	<button type="button" id="prevBtn" onclick="load(page - 1)">上一页</button>
	<span id="pager"></span>
	<button type="button" id="nextBtn" onclick="load(page + 1)">下一页</button>
</p>
<div id="msg"></div>

<script>
/* 接口及参数取值由订阅页（openapi-list）放在 sessionStorage 的 openapi.preview 中 */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var api = JSON.parse(sessionStorage.getItem('openapi.preview') || 'null');
var columns = [];
var page = 1;
var pageSize = 0;

function load(p) {
	if (p < 1) {
		return;
	}
	var params = Object.assign({}, api, {page: p});
	fetch(ctx + '/platform/dataview/openapi-apply/' + funcId, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) {
		if (!r.ok) {
			throw new Error('HTTP ' + r.status);
		}
		return r.json();
	}).then(function (data) {
		page = p;
		var rows = data.rows || [];
		pageSize = Math.max(pageSize, rows.length);
		var body = document.querySelector('#grid tbody');
		body.innerHTML = '';
		rows.forEach(function (row) {
			var tr = document.createElement('tr');
			columns.forEach(function (c) {
				var td = document.createElement('td');
				td.textContent = row[c.resultCode] == null ? '' : row[c.resultCode];
				tr.appendChild(td);
			});
			body.appendChild(tr);
		});
		var pages = pageSize > 0 ? Math.ceil(data.total / pageSize) : 1;
		document.getElementById('pager').textContent = '第 ' + page + ' / ' + Math.max(pages, 1) + ' 页，共 ' + data.total + ' 条';
		document.getElementById('prevBtn').disabled = page <= 1;
		document.getElementById('nextBtn').disabled = page >= pages;
	}).catch(function (e) {
		document.getElementById('msg').textContent = '接口调用失败：' + e.message;
	});
}

if (null == api) {
	document.getElementById('msg').textContent = '请先在开放接口订阅页选择接口并点“预览数据”。';
} else {
	document.getElementById('apiName').textContent = api.apiName + '（' + api.apiCode + '）';
	document.getElementById('paramText').textContent = '参数：' + JSON.parse(api.paramInfoStr || '[]').map(function (p) {
		return p.paramName + '=' + (p.paramRuleData || '（全部）');
	}).join('，');
	columns = JSON.parse(api.resultInfoStr || '[]');
	var head = document.querySelector('#grid thead tr');
	columns.forEach(function (c) {
		var th = document.createElement('th');
		th.textContent = c.resultName;
		head.appendChild(th);
	});
	load(1);
}
</script>
</body>
</html>
