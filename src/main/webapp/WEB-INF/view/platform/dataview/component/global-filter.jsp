<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>全局过滤</title>
</head>
<body>
<h2>全局过滤</h2>
<p>过滤方式：<c:choose>
	<c:when test="${type == '2'}">数值范围</c:when>
	<c:when test="${type == '3'}">自定义值</c:when>
	<c:otherwise>选择值</c:otherwise>
</c:choose></p>

<form id="filterForm" onsubmit="saveFilter(); return false;">
	<p>属性 <select name="attrId" onchange="attrChanged()"></select></p>
	<p id="valueRow">值（多个以逗号分隔，范围如 &gt;=10,&lt;100）<input type="text" name="filterValue" size="40"></p>
	<div id="tree"></div>
	<button type="submit">确定</button>
</form>
<div id="msg"></div>

<script>
/* 数据集取自 sessionStorage 的 dataview.report.dataId；过滤条件追加到 dataview.filters（filterJsonStr） */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var type = '<c:out value="${type}"/>' || '1';
var report = JSON.parse(sessionStorage.getItem('dataview.report') || '{}');
var attrs = {};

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

/* 维度属性列出维度值供勾选 */
function attrChanged() {
	var attr = attrs[document.getElementById('filterForm').attrId.value];
	var tree = document.getElementById('tree');
	tree.innerHTML = '';
	if (!attr || !(attr.dimId || /^[ABC]$/.test(attr.filterType))) {
		return;
	}
	post(base + 'query-tree-data/' + funcId, {filterType: attr.filterType, dimId: attr.dimId || ''}).then(function (data) {
		var text = JSON.stringify(data);
		var found = text.match(/"(?:code|id)":"[^"]*"/g) || [];
		found.forEach(function (pair) {
			var code = pair.split(':')[1].replace(/"/g, '');
			var label = document.createElement('label');
			label.innerHTML = '<input type="checkbox" class="code"> ';
			label.firstChild.value = code;
			label.appendChild(document.createTextNode(code));
			tree.appendChild(label);
		});
	});
}

function saveFilter() {
	var form = document.getElementById('filterForm');
	var attr = attrs[form.attrId.value];
	var codes = Array.prototype.map.call(document.querySelectorAll('#tree .code:checked'), function (b) { return b.value; });
	var value = codes.length > 0 ? codes.join(',') : form.filterValue.value;
	var filters = JSON.parse(sessionStorage.getItem('dataview.filters') || '[]');
	filters.push({attrId: attr.attrId, attrName: attr.attrName, attrType: attr.attrType, attrClass: attr.attrClass,
		filterType: type, defFilterType: attr.filterType, filterValue: value});
	sessionStorage.setItem('dataview.filters', JSON.stringify(filters));
	document.getElementById('msg').textContent = '已加入全局过滤：' + attr.attrName + ' ' + value;
}

post(base + 'initDataAttr/' + funcId, {dataId: report.dataId || ''}).then(function (data) {
	collect(data.Rows);
	attrChanged();
});
</script>
</body>
</html>
