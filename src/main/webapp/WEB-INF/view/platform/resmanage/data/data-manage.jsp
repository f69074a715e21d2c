<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据源管理</title>
</head>
<body>
<h2>数据源管理</h2>

<form id="searchForm" onsubmit="loadList(1); return false;">
	数据源名称 <input type="text" name="dbName">
	类型 <select name="dbType">
		<option value="">全部</option>
		<option value="postgresql">postgresql</option>
		<option value="greenplum">greenplum</option>
		<option value="mysql">mysql</option>
		<option value="oracle">oracle</option>
		<option value="db2">db2</option>
		<option value="sqlserver">sqlserver</option>
		<option value="sybase">sybase</option>
		<option value="teradata">teradata</option>
		<option value="hsql">hsql</option>
		<option value="impala">impala</option>
		<option value="spark">spark</option>
	</select>
	<button type="submit">查询</button>
	<a id="addLink" href="#">注册数据源</a>
	<a id="dacpLink" href="#">从DACP选择</a>
</form>

<table id="dbTable" border="1" cellspacing="0" cellpadding="4">
	<thead>
		<tr><th>名称</th><th>类型</th><th>地址</th><th>用户</th><th>用途</th><th>描述</th><th>创建时间</th><th>操作</th></tr>
	</thead>
	<tbody></tbody>
</table>
<div>
	<button type="button" onclick="loadList(page - 1)">上一页</button>
	第 <span id="pageNo">1</span> 页
	<button type="button" onclick="loadList(page + 1)">下一页</button>
</div>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/db/';
var rows = 10;
var page = 1;
var flagName = {'0': '抽取', '1': 'DACP', '2': '直连'};
document.getElementById('addLink').href = base + 'data-db/' + funcId + '?opType=add';
document.getElementById('dacpLink').href = base + 'dacp-database-list-page/' + funcId;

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

function link(label, href) {
	var a = document.createElement('a');
	a.href = href;
	a.textContent = label;
	return a;
}

function loadList(p) {
	if (p < 1) {
		return;
	}
	var form = document.getElementById('searchForm');
	post(base + 'data-manage-list/' + funcId, {page: p, rows: rows, dbName: form.dbName.value, dbType: form.dbType.value})
		.then(function (list) {
			if (p > 1 && list.length == 0) {
				return;
			}
			page = p;
			document.getElementById('pageNo').textContent = page;
			var body = document.querySelector('#dbTable tbody');
			body.innerHTML = '';
			list.forEach(function (db) {
				var tr = document.createElement('tr');
				[db.dbName, db.dbType, db.dbUrl, db.dbUser, flagName[db.interfaceFlag], db.dbDesc, db.createTime].forEach(function (v) {
					var td = document.createElement('td');
					td.textContent = text(v);
					tr.appendChild(td);
				});
				var op = document.createElement('td');
				op.appendChild(link('修改', base + 'data-db/' + funcId + '?opType=edit&dbId=' + encodeURIComponent(db.dbId)));
				op.appendChild(document.createTextNode(' '));
				op.appendChild(link('授权', base + 'data-user-select/' + funcId + '?dbId=' + encodeURIComponent(db.dbId)));
				op.appendChild(document.createTextNode(' '));
				var del = document.createElement('button');
				del.type = 'button';
				del.textContent = '删除';
				del.onclick = function () {
					if (!confirm('删除数据源会同时删除其上的数据、维度和用到这些数据的报表，确定删除？')) {
						return;
					}
					post(base + 'data-db-delete/' + funcId, {dbId: db.dbId, interfaceFlag: text(db.interfaceFlag)})
						.then(function (res) {
							document.getElementById('msg').textContent = res.resFlag == 'success' ? '已删除' : '删除失败';
							loadList(page);
						});
				};
				op.appendChild(del);
				tr.appendChild(op);
				body.appendChild(tr);
			});
		});
}

loadList(1);
</script>
</body>
</html>
