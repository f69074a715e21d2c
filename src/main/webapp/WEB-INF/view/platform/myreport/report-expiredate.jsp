<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>推广报表有效期</title>
</head>
<body>
<h2>推广报表有效期</h2>
<p>过了有效期的报表，除创建人和管理员外不能再查看；有效期为空表示长期有效。</p>

<form id="searchForm" onsubmit="loadReports(1); return false;">
	报表名称 <input type="text" name="reportName">
	报表描述 <input type="text" name="reportDesc">
	<button type="submit">查询</button>
</form>

<table id="reportTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>报表名称</th><th>描述</th><th>创建人</th><th>创建时间</th><th>有效期至</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>
<div>
	<button type="button" onclick="loadReports(page - 1)">上一页</button>
	第 <span id="pageNo">1</span> 页
	<button type="button" onclick="loadReports(page + 1)">下一页</button>
</div>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var rows = 10;
var page = 1;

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

function saveDate(reportId, input) {
	post(base + 'edit-report-expireDate/' + funcId, {reportId: reportId, expireDate: input.value}).then(function (res) {
		document.getElementById('msg').textContent = res.result === 'success' ? '有效期已修改' : '修改失败';
	});
}

function loadReports(p) {
	if (p < 1) {
		return;
	}
	var form = document.getElementById('searchForm');
	post(base + 'query-report-expireDate/' + funcId, {reportName: form.reportName.value, reportDesc: form.reportDesc.value,
		page: p, rows: rows}).then(function (list) {
		if (p > 1 && list.length === 0) {
			return;
		}
		page = p;
		document.getElementById('pageNo').textContent = page;
		var body = document.querySelector('#reportTable tbody');
		body.innerHTML = '';
		list.forEach(function (r) {
			var tr = document.createElement('tr');
			[r.reportName, r.reportDesc, r.createId, r.createTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			var dateTd = document.createElement('td');
			var input = document.createElement('input');
			input.type = 'date';
			input.value = (r.expireDate || '').substring(0, 10);
			dateTd.appendChild(input);
			tr.appendChild(dateTd);
			var td = document.createElement('td');
			var save = document.createElement('button');
			save.type = 'button';
			save.textContent = '保存';
			save.onclick = function () { saveDate(r.reportId, input); };
			var view = document.createElement('a');
			view.href = base + 'view/' + funcId + '?reportId=' + encodeURIComponent(r.reportId);
			view.target = '_blank';
			view.textContent = ' 查看';
			td.appendChild(save);
			td.appendChild(view);
			tr.appendChild(td);
			body.appendChild(tr);
		});
	}).catch(function (e) {
		document.getElementById('msg').textContent = '查询失败：' + e.message;
	});
}

loadReports(1);
</script>
</body>
</html>
