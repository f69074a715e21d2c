<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>开放接口订阅</title>
</head>
<body>
<h2>我订阅的开放接口</h2>

<form id="searchForm" onsubmit="loadApis(); return false;">
	接口编码 <input type="text" name="ApiCode" value="<c:out value='${ApiCode}'/>">
	<button type="submit">查询</button>
</form>

<table id="apiTable" border="1" cellspacing="0" cellpadding="4">
	<thead>
		<tr><th>接口名称</th><th>接口编码</th><th>接口地址</th><th>加密</th><th>参数</th><th>返回字段</th><th>操作</th></tr>
	</thead>
	<tbody></tbody>
</table>

<div id="detail" style="display:none">
	<h3>接口 <span id="detailName"></span></h3>
	<h4>参数</h4>
	<table id="paramTable" border="1" cellspacing="0" cellpadding="4">
		<thead><tr><th>参数名称</th><th>参数编码</th><th>取值</th></tr></thead>
		<tbody></tbody>
	</table>
	<p><button type="button" onclick="preview()">预览数据</button></p>

	<h4>保存为数据集</h4>
	<form id="saveForm" onsubmit="saveApi(); return false;">
		<p>表名 <input type="text" name="tableName" maxlength="200" required></p>
		<p>更新周期
			<select name="updateType">
				<option value="I">立即更新</option>
				<option value="S">只更新一次</option>
				<option value="D">每日更新</option>
				<option value="W">每周更新</option>
				<option value="M">每月更新</option>
			</select>
		</p>
		<p>下次更新时间 <input type="text" name="updateTime" placeholder="yyyy-MM-dd HH:mm:ss"></p>
		<p>存储方式
			<select name="storageType">
				<option value="1">存入前删除历史数据</option>
				<option value="2">存入前保留历史数据</option>
			</select>
		</p>
		<p>业务分类 <select name="businessType"><option value="">（无）</option></select></p>
		<p>描述 <input type="text" name="description" maxlength="500"></p>
		<button type="submit">保存</button>
	</form>
</div>

<h3>设置接口失效</h3>
<form id="cancelForm" onsubmit="cancelApi(); return false;">
	接口ID <input type="text" name="serviceApiId" required>
	<button type="submit">设置失效</button>
</form>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/openapi/';
var apis = [];
var current = null;

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

/* query-dim-info 把参数按 ISO-8859-1 字节重新解成 UTF-8，这里先把 UTF-8 字节逐个作为字符发送 */
function utf8Bytes(s) {
	return unescape(encodeURIComponent(s));
}

function cell(tr, text) {
	var td = document.createElement('td');
	td.textContent = text == null ? '' : text;
	tr.appendChild(td);
	return td;
}

function showMsg(text) {
	document.getElementById('msg').textContent = text;
}

function loadApis() {
	post(base + 'query-openapi-list/' + funcId, {
		ApiCode: document.getElementById('searchForm').ApiCode.value
	}).then(function (list) {
		apis = list;
		var body = document.querySelector('#apiTable tbody');
		body.innerHTML = '';
		if (list.length === 0) {
			var tr = document.createElement('tr');
			cell(tr, '没有订阅的接口').colSpan = 7;
			body.appendChild(tr);
		}
		list.forEach(function (api, i) {
			var tr = document.createElement('tr');
			cell(tr, api.apiName);
			cell(tr, api.apiCode);
			cell(tr, api.apiUrl);
			cell(tr, api.isDes === '1' ? '是' : '否');
			cell(tr, JSON.parse(api.paramInfoStr || '[]').map(function (p) { return p.paramName; }).join('、'));
			cell(tr, JSON.parse(api.resultInfoStr || '[]').map(function (r) { return r.resultName; }).join('、'));
			var btn = document.createElement('button');
			btn.textContent = '选择';
			btn.onclick = function () { selectApi(i); };
			cell(tr, '').appendChild(btn);
			body.appendChild(tr);
		});
	});
}

function selectApi(i) {
	current = apis[i];
	document.getElementById('detail').style.display = '';
	document.getElementById('detailName').textContent = current.apiName + '（' + current.apiCode + '）';
	document.getElementById('saveForm').tableName.value = current.apiCode.replace(/\W/g, '_');
	var body = document.querySelector('#paramTable tbody');
	body.innerHTML = '';
	JSON.parse(current.paramInfoStr || '[]').forEach(function (p) {
		var tr = document.createElement('tr');
		cell(tr, p.paramName);
		cell(tr, p.paramCode);
		var input;
		if (p.paramRuleType === '2') {
			// 维度参数：取值来自维度接口
			input = document.createElement('select');
			input.appendChild(new Option('（全部）', ''));
			post(base + 'query-dim-info/' + funcId, {
				paramInfoStr: utf8Bytes(current.paramInfoStr),
				paramCode: p.paramCode,
				apiBaseInfoStr: utf8Bytes(JSON.stringify(current))
			}).then(function (dims) {
				dims.forEach(function (d) { input.appendChild(new Option(d.value, d.code)); });
			});
		} else {
			input = document.createElement('input');
			input.placeholder = p.paramRuleData || '';
		}
		input.setAttribute('data-code', p.paramCode);
		cell(tr, '').appendChild(input);
		body.appendChild(tr);
	});
}

/* 参数取值填进 paramRuleData，作为调用和保存时的参数 */
function paramsWithValues() {
	var values = {};
	document.querySelectorAll('#paramTable [data-code]').forEach(function (el) {
		values[el.getAttribute('data-code')] = el.value;
	});
	return JSON.stringify(JSON.parse(current.paramInfoStr || '[]').map(function (p) {
		p.paramRuleData = values[p.paramCode];
		return p;
	}));
}

function apiParams() {
	return {
		apiName: current.apiName, apiCode: current.apiCode, apiUrl: current.apiUrl,
		clientId: current.clientId, passWord: current.passWord, sysId: current.sysId || '',
		reqSystem: current.reqSystem || '', isDes: current.isDes, accessKey: current.accessKey,
		paramInfoStr: paramsWithValues(), resultInfoStr: current.resultInfoStr
	};
}

function preview() {
	sessionStorage.setItem('openapi.preview', JSON.stringify(apiParams()));
	window.open(ctx + '/platform/dataview/openapi-grid/' + funcId);
}

function loadBusinessTypes() {
	post(base + 'query-business-type-info/' + funcId, {}).then(function (list) {
		var select = document.getElementById('saveForm').businessType;
		list.forEach(function (c) { select.appendChild(new Option(c.classifyName, c.classifyId)); });
	});
}

function saveApi() {
	var params = apiParams();
	new FormData(document.getElementById('saveForm')).forEach(function (v, k) { params[k] = v; });
	post(base + 'save-openapi-table/' + funcId, params).then(function (r) {
		showMsg(r.resFlag === 'success' ? '已保存为数据集' : '保存失败');
	});
}

function cancelApi() {
	post(base + 'set-openapi-invalid/' + funcId, {
		serviceApiId: document.getElementById('cancelForm').serviceApiId.value
	}).then(function (r) {
		showMsg(r.msg);
	});
}

loadBusinessTypes();
loadApis();
</script>
</body>
</html>
