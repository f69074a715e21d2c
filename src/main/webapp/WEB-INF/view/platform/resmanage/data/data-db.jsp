<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据源</title>
</head>
<body>
<h2><c:choose><c:when test="${opType == 'edit'}">修改数据源</c:when><c:otherwise>注册数据源</c:otherwise></c:choose></h2>

<form id="dbForm" onsubmit="return false;">
	<input type="hidden" name="dbId" value="<c:out value='${dbId}'/>">
	<table>
		<tr><td>名称</td><td><input type="text" name="dbName" required></td></tr>
		<tr><td>类型</td><td><select name="dbType" onchange="fillDriver()">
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
		</select></td></tr>
		<tr><td>驱动</td><td><input type="text" name="dbDriver" size="50"></td></tr>
		<tr><td>地址</td><td><input type="text" name="dbUrl" size="70" placeholder="jdbc:postgresql://127.0.0.1:5432/db"></td></tr>
		<tr><td>用户</td><td><input type="text" name="dbUser"></td></tr>
		<tr><td>密码</td><td><input type="password" name="dbPassword"></td></tr>
		<tr><td>用途</td><td><select name="interfaceFlag">
			<option value="0">抽取数据</option>
			<option value="2">直连数据</option>
		</select></td></tr>
		<tr><td>项目</td><td><select name="proId">
			<option value="">无</option>
			<c:forEach items="${projectList}" var="project">
				<option value="<c:out value='${project.labelCode}'/>"><c:out value="${project.labelName}"/></option>
			</c:forEach>
		</select></td></tr>
		<tr><td>描述</td><td><textarea name="dbDesc" rows="3" cols="50"></textarea></td></tr>
	</table>
	<button type="button" onclick="send('test')">测试连接</button>
	<button type="button" onclick="send('${opType == 'edit' ? 'edit' : 'add'}')">保存</button>
	<a id="backLink" href="#">返回列表</a>
</form>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/db/';
var drivers = {
	postgresql: 'org.postgresql.Driver', greenplum: 'org.postgresql.Driver', mysql: 'com.mysql.cj.jdbc.Driver',
	oracle: 'oracle.jdbc.OracleDriver', db2: 'com.ibm.db2.jcc.DB2Driver',
	sqlserver: 'com.microsoft.sqlserver.jdbc.SQLServerDriver', sybase: 'com.sybase.jdbc4.jdbc.SybDriver',
	teradata: 'com.teradata.jdbc.TeraDriver', hsql: 'org.hsqldb.jdbc.JDBCDriver',
	impala: 'org.apache.hive.jdbc.HiveDriver', spark: 'org.apache.hive.jdbc.HiveDriver'
};
var retMsg = {0: '连接失败', 1: '连接成功', 2: '驱动与数据库类型不匹配', 3: '保存成功', 4: '数据源名称已存在'};
var form = document.getElementById('dbForm');
document.getElementById('backLink').href = base + 'data-manage/' + funcId;

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

function fillDriver() {
	form.dbDriver.value = drivers[form.dbType.value] || '';
}

function send(type) {
	var params = new FormData(form);
	params.append('type', type);
	post(base + 'data-db-edit/' + funcId, params).then(function (res) {
		document.getElementById('msg').textContent = retMsg[res.retFlag];
		if (res.retFlag == 3) {
			location.href = base + 'data-manage/' + funcId;
		}
	});
}

if (form.dbId.value) {
	post(base + 'data-db-singleInfo/' + funcId, {dbId: form.dbId.value}).then(function (res) {
		var db = res.dbInfo || {};
		['dbName', 'dbType', 'dbDriver', 'dbUrl', 'dbUser', 'dbPassword', 'interfaceFlag', 'proId', 'dbDesc'].forEach(function (k) {
			if (db[k] != null) {
				form[k].value = db[k];
			}
		});
	});
} else {
	fillDriver();
}
</script>
</body>
</html>
