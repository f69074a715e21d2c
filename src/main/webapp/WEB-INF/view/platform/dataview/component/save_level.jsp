<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>分级设置</title>
</head>
<body>
<h2>分级设置 <span id="attrName"></span></h2>

<table id="levelTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>分级名称</th><th>区间</th><th>修改时间</th><th>操作</th></tr></thead>
	<tbody></tbody>
</table>

<h3 id="editTitle">新增分级</h3>
<form id="levelForm" onsubmit="saveLevel(); return false;">
	<input type="hidden" name="levelId">
	<p>分级名称 <input type="text" name="levelName" maxlength="200" required></p>
	<table id="ruleTable" border="1" cellspacing="0" cellpadding="4">
		<thead><tr><th>区间名称</th><th>下限</th><th>下限值</th><th>上限</th><th>上限值</th><th></th></tr></thead>
		<tbody></tbody>
	</table>
	<p>
		<button type="button" onclick="addInterval()">增加区间</button>
		<button type="submit">保存</button>
		<button type="button" onclick="resetForm()">取消</button>
	</p>
</form>
<div id="msg"></div>

<script>
/* 属性由地址参数 attrId（及 attrName）给出；区间：下限 1 大于、2 大于等于，上限 1 小于、2 小于等于，3 为枚举值 */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var query = new URLSearchParams(location.search);
var attrId = query.get('attrId');
document.getElementById('attrName').textContent = query.get('attrName') || attrId || '';
var beginNames = {'': '（无）', '1': '大于', '2': '大于等于', '3': '等于其一'};
var endNames = {'': '（无）', '1': '小于', '2': '小于等于'};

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

function select(names, value) {
	var s = document.createElement('select');
	Object.keys(names).forEach(function (k) {
		var o = document.createElement('option');
		o.value = k;
		o.textContent = names[k];
		o.selected = k === (value || '');
		s.appendChild(o);
	});
	return s;
}

function addInterval(rule) {
	rule = rule || {};
	var tr = document.createElement('tr');
	var fields = [input(rule.intervalName), select(beginNames, rule.beginType), input(rule.beginValue),
		select(endNames, rule.endType), input(rule.endValue)];
	fields.forEach(function (f) {
		var td = document.createElement('td');
		td.appendChild(f);
		tr.appendChild(td);
	});
	var td = document.createElement('td');
	var del = document.createElement('button');
	del.type = 'button';
	del.textContent = '删除';
	del.onclick = function () { tr.remove(); };
	td.appendChild(del);
	tr.appendChild(td);
	document.querySelector('#ruleTable tbody').appendChild(tr);
}

function input(value) {
	var i = document.createElement('input');
	i.type = 'text';
	i.value = value == null ? '' : value;
	return i;
}

function ruleJson() {
	var rule = [];
	document.querySelectorAll('#ruleTable tbody tr').forEach(function (tr, i) {
		var v = tr.querySelectorAll('input, select');
		rule.push({intervalId: i + 1, intervalName: v[0].value, beginType: v[1].value, beginValue: v[2].value,
			endType: v[3].value, endValue: v[4].value});
	});
	return JSON.stringify({rule: rule});
}

function resetForm() {
	var form = document.getElementById('levelForm');
	form.levelId.value = '';
	form.levelName.value = '';
	document.querySelector('#ruleTable tbody').innerHTML = '';
	document.getElementById('editTitle').textContent = '新增分级';
	addInterval();
}

function editLevel(level) {
	var form = document.getElementById('levelForm');
	form.levelId.value = level.levelId;
	form.levelName.value = level.levelName;
	document.querySelector('#ruleTable tbody').innerHTML = '';
	(JSON.parse(level.levelRule || '{"rule":[]}').rule || []).forEach(addInterval);
	document.getElementById('editTitle').textContent = '修改分级';
}

function saveLevel() {
	var form = document.getElementById('levelForm');
	post(base + 'saveLevelInfo/' + funcId, {levelId: form.levelId.value, attrId: attrId, levelName: form.levelName.value,
		levelRule: ruleJson()}).then(function (res) {
		var text = {'OK': '已保存', 'IS USERD': '该分级已被报表使用，不能修改', 'ERROR': '保存失败'};
		document.getElementById('msg').textContent = text[res.result] || res.result;
		if (res.result === 'OK') {
			resetForm();
			loadLevels();
		}
	});
}

function delLevel(levelId) {
	if (!confirm('删除该分级？')) {
		return;
	}
	post(base + 'delLevelInfo/' + funcId, {levelId: levelId}).then(function (res) {
		document.getElementById('msg').textContent = res.result === 'OK' ? '已删除' : '删除失败';
		loadLevels();
	});
}

function describe(level) {
	return (JSON.parse(level.levelRule || '{"rule":[]}').rule || []).map(function (r) {
		return r.intervalName + '：' + (beginNames[r.beginType || ''] || '') + (r.beginValue || '') + ' '
			+ (endNames[r.endType || ''] || '') + (r.endValue || '');
	}).join('；');
}

function loadLevels() {
	post(base + 'findLevelListByAttrId/' + funcId, {attrId: attrId}).then(function (data) {
		var body = document.querySelector('#levelTable tbody');
		body.innerHTML = '';
		data.rows.forEach(function (level) {
			var tr = document.createElement('tr');
			[level.levelName, describe(level), level.adminTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			var td = document.createElement('td');
			var edit = document.createElement('button');
			edit.type = 'button';
			edit.textContent = '修改';
			edit.onclick = function () { editLevel(level); };
			var del = document.createElement('button');
			del.type = 'button';
			del.textContent = '删除';
			del.onclick = function () { delLevel(level.levelId); };
			td.appendChild(edit);
			td.appendChild(del);
			tr.appendChild(td);
			body.appendChild(tr);
		});
	});
}

resetForm();
loadLevels();
</script>
</body>
</html>
