<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>公共维度管理</title>
</head>
<body>
<h2>公共维度管理</h2>

<form id="searchForm" onsubmit="loadDims(1); return false;">
	维度名称 <input type="text" name="dimName">
	维度描述 <input type="text" name="dimDesc">
	<button type="submit">查询</button>
	<a id="addLink" href="#">新增维度</a>
</form>

<table id="dimTable" border="1" cellspacing="0" cellpadding="4">
	<thead>
		<tr><th>维度名称</th><th>上级维度</th><th>描述</th><th>定义方式</th><th>修改时间</th><th>操作</th></tr>
	</thead>
	<tbody></tbody>
</table>
<div>
	<button type="button" onclick="loadDims(page - 1)">上一页</button>
	第 <span id="pageNo">1</span> 页
	<button type="button" onclick="loadDims(page + 1)">下一页</button>
</div>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/dim/';
var rows = 10;
var page = 1;
var createTypeName = {'1': '手工录入', '2': '数据定义', '3': 'SQL定义'};
document.getElementById('addLink').href = base + 'dim-page/' + funcId;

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

function loadDims(p) {
	if (p < 1) {
		return;
	}
	var form = document.getElementById('searchForm');
	var params = {page: p, rows: rows, dimName: form.dimName.value, dimDesc: form.dimDesc.value};
	post(base + 'query-dim-list/' + funcId, params).then(function (list) {
		if (p > 1 && list.length == 0) {
			return;
		}
		page = p;
		document.getElementById('pageNo').textContent = page;
		var body = document.querySelector('#dimTable tbody');
		body.innerHTML = '';
		list.forEach(function (dim) {
			var tr = document.createElement('tr');
			[dim.dimName, dim.parentDimName, dim.dimDesc, createTypeName[dim.createType], dim.adminTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = text(v);
				tr.appendChild(td);
			});
			var op = document.createElement('td');
			if (dim.operFlag == '1') {
				var edit = document.createElement('a');
				edit.href = base + 'dim-page/' + funcId + '?dimId=' + encodeURIComponent(dim.dimId);
				edit.textContent = '修改';
				var del = document.createElement('button');
				del.type = 'button';
				del.textContent = '删除';
				del.onclick = function () { deleteDim(dim.dimId); };
				op.appendChild(edit);
				op.appendChild(del);
			}
			tr.appendChild(op);
			body.appendChild(tr);
		});
	});
}

function deleteDim(dimId) {
	if (!confirm('确定删除该维度？')) {
		return;
	}
	post(base + 'del-dim-info/' + funcId, {dimId: dimId}).then(function (ret) {
		var msg = document.getElementById('msg');
		if (ret.result == 'disable') {
			msg.textContent = '维度正被数据使用，不能删除：' + ret.dataList.map(function (d) { return d.dataName; }).join('，');
		} else {
			msg.textContent = '已删除';
			loadDims(page);
		}
	});
}

loadDims(1);
</script>
</body>
</html>
