<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>样式模板</title>
</head>
<body>
<h2>样式模板</h2>

<form id="searchForm" onsubmit="loadTpls(1); return false;">
	模板名称 <input type="text" name="tplName">
	<button type="submit">查询</button>
</form>
<table id="tplTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>模板名称</th><th>使用次数</th><th>创建人</th><th>创建时间</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>
<div>
	<button type="button" onclick="loadTpls(page - 1)">上一页</button>
	第 <span id="pageNo">1</span> 页
	<button type="button" onclick="loadTpls(page + 1)">下一页</button>
</div>
<pre id="tplConfig"></pre>

<h3>保存为模板</h3>
<form id="tplForm" onsubmit="saveTpl(); return false;">
	<p>模板名称 <input type="text" name="tplName" maxlength="200" required></p>
	<p>模板配置（JSON）<br><textarea name="tplConfig" rows="8" cols="80"></textarea></p>
	<button type="submit">保存</button>
</form>
<div id="msg"></div>

<script>
/* 报表编辑页把当前样式放在 sessionStorage 的 dataview.tplConfig 中 */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var rows = 10;
var page = 1;
document.getElementById('tplForm').tplConfig.value = sessionStorage.getItem('dataview.tplConfig') || '';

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

function showConfig(tplId) {
	post(base + 'queryTplConfigById/' + funcId, {tplId: tplId}).then(function (res) {
		document.getElementById('tplConfig').textContent = res.tplConfig || '';
		sessionStorage.setItem('dataview.tplId', tplId);
	});
}

function loadTpls(p) {
	if (p < 1) {
		return;
	}
	var form = document.getElementById('searchForm');
	post(base + 'query-tpl/' + funcId, {tplName: form.tplName.value, page: p, rows: rows}).then(function (list) {
		if (p > 1 && list.length === 0) {
			return;
		}
		page = p;
		document.getElementById('pageNo').textContent = page;
		var body = document.querySelector('#tplTable tbody');
		body.innerHTML = '';
		list.forEach(function (t) {
			var tr = document.createElement('tr');
			[t.tplName, t.usedNum, t.createId, t.createTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			var td = document.createElement('td');
			var view = document.createElement('button');
			view.type = 'button';
			view.textContent = '使用';
			view.onclick = function () { showConfig(t.tplId); };
			td.appendChild(view);
			tr.appendChild(td);
			body.appendChild(tr);
		});
	});
}

function saveTpl() {
	var form = document.getElementById('tplForm');
	post(base + 'save-tpl/' + funcId, {tplName: form.tplName.value, tplConfig: form.tplConfig.value}).then(function (res) {
		document.getElementById('msg').textContent = res.flag === 0 ? '已保存' : '保存失败';
		loadTpls(1);
	});
}

loadTpls(1);
</script>
</body>
</html>
