<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据来源</title>
</head>
<body>
<h2>数据来源 <span id="dataName"></span></h2>
<p>数据编码 <span id="dataId"></span>，类型 <span id="dataType"></span></p>

<h3>属性</h3>
<table id="attrTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>属性名称</th><th>属性编码</th><th>数据类型</th><th>字段类型</th><th>维度</th></tr></thead>
	<tbody></tbody>
</table>

<h3>数据预览</h3>
<table id="previewTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr></tr></thead>
	<tbody></tbody>
</table>
<div>
	<button type="button" onclick="preview(page - 1)">上一页</button>
	第 <span id="pageNo">1</span> / <span id="pageCount">1</span> 页，共 <span id="total">0</span> 条
	<button type="button" onclick="preview(page + 1)">下一页</button>
</div>
<div id="msg"></div>

<script>
/* 数据集编码与类型由地址参数 dataId、dataType 给出 */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var query = new URLSearchParams(location.search);
var dataId = query.get('dataId');
var dataType = query.get('dataType') || '';
var typeName = {'1': '文件', '2': '数据库表', '3': '数据关联', '4': '开放接口', '5': '直连表', '7': '视图'};
var attrTypeName = {'1': '数值', '2': '时间', '3': '字符'};
var attrs = [];
var page = 1;
var pageCount = 1;
var pageSize = 10;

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

function cell(tr, text) {
	var td = document.createElement('td');
	td.textContent = text == null ? '' : text;
	tr.appendChild(td);
}

function preview(p) {
	if (p < 1 || p > pageCount) {
		return;
	}
	post(base + 'preViewDataSrc/' + funcId, {dataId: dataId, dataType: dataType, page: p, pagesize: pageSize})
		.then(function (data) {
			page = data.page;
			pageCount = Math.max(data.totalPages || 1, 1);
			document.getElementById('pageNo').textContent = page;
			document.getElementById('pageCount').textContent = pageCount;
			document.getElementById('total').textContent = data.Total || 0;
			var body = document.querySelector('#previewTable tbody');
			body.innerHTML = '';
			(data.Rows || []).forEach(function (row) {
				var tr = document.createElement('tr');
				attrs.forEach(function (a) {
					var key = Object.keys(row).filter(function (k) { return k.toUpperCase() === a.attrId.toUpperCase(); })[0];
					cell(tr, row[key]);
				});
				body.appendChild(tr);
			});
		}).catch(function (e) {
			document.getElementById('msg').textContent = '预览失败：' + e.message;
		});
}

post(base + 'viewDataSrcInfo/' + funcId, {dataId: dataId}).then(function (info) {
	document.getElementById('dataName').textContent = info.dataName;
	document.getElementById('dataId').textContent = info.dataId;
	document.getElementById('dataType').textContent = typeName[info.dataType] || info.dataType;
	if (!dataType && (info.dataType === '5' || info.dataType === '7')) {
		dataType = info.dataType;
	}
	attrs = info.attrList || [];
	var body = document.querySelector('#attrTable tbody');
	var head = document.querySelector('#previewTable thead tr');
	attrs.forEach(function (a) {
		var tr = document.createElement('tr');
		[a.attrName, a.attrId, attrTypeName[a.attrType] || a.attrType, a.columnType, a.dimId].forEach(function (v) {
			cell(tr, v);
		});
		body.appendChild(tr);
		var th = document.createElement('th');
		th.textContent = a.attrName;
		head.appendChild(th);
	});
	preview(1);
}).catch(function (e) {
	document.getElementById('msg').textContent = '数据信息读取失败：' + e.message;
});
</script>
</body>
</html>
