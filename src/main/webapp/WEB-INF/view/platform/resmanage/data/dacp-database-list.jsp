<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>DACP数据源</title>
</head>
<body>
<h2>DACP数据源</h2>

<table id="dacpTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>名称</th><th>类型</th><th>驱动</th><th>地址</th><th>用户</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>
<a id="backLink" href="#">返回列表</a>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/db/';
var retMsg = {0: '连接失败', 1: '连接成功', 2: '驱动与数据库类型不匹配', 3: '保存成功', 4: '数据源名称已存在'};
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

// 选中的DACP数据源经测试后注册为DACP数据源
function register(db) {
	var params = {type: 'add', dbName: db.dbName, dbType: db.dbType, dbDriver: db.dbDriver, dbUrl: db.dbUrl,
		dbUser: db.dbUser, dbPassword: db.dbPassword, dbDesc: text(db.dbDesc), interfaceFlag: '1'};
	post(base + 'data-db-edit/' + funcId, params).then(function (res) {
		document.getElementById('msg').textContent = db.dbName + '：' + retMsg[res.retFlag];
	});
}

post(base + 'query-dacp-database-list/' + funcId, {}).then(function (list) {
	var body = document.querySelector('#dacpTable tbody');
	if (list.length == 0) {
		document.getElementById('msg').textContent = '没有取到DACP数据源';
	}
	list.forEach(function (db) {
		var tr = document.createElement('tr');
		[db.dbName, db.dbType, db.dbDriver, db.dbUrl, db.dbUser].forEach(function (v) {
			var td = document.createElement('td');
			td.textContent = text(v);
			tr.appendChild(td);
		});
		var op = document.createElement('td');
		var add = document.createElement('button');
		add.type = 'button';
		add.textContent = '注册';
		add.onclick = function () { register(db); };
		op.appendChild(add);
		tr.appendChild(op);
		body.appendChild(tr);
	});
});
</script>
</body>
</html>
