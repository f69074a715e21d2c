<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>导航管理</title>
</head>
<body>
<h2>导航管理</h2>

<form id="searchForm" onsubmit="loadNavis(); return false;">
	一级导航 <select name="level1" onchange="fillLevel(this.form.level2, 2, this.value)"><option value="">（全部）</option></select>
	二级导航 <select name="level2"><option value="">（全部）</option></select>
	名称 <input type="text" name="level3">
	创建人 <input type="text" name="creater">
	<button type="submit">查询</button>
</form>

<table id="naviTable" border="1" cellspacing="0" cellpadding="4">
	<thead>
		<tr><th>导航名称</th><th>层级</th><th>描述</th><th>创建人</th><th>创建时间</th><th>操作</th></tr>
	</thead>
	<tbody></tbody>
</table>

<h3 id="editTitle">新增导航</h3>
<form id="naviForm" onsubmit="saveNavi(); return false;">
	<input type="hidden" name="naviId">
	<input type="hidden" name="naviCode">
	<p>导航名称 <input type="text" name="naviName" maxlength="200" required></p>
	<p>描述 <input type="text" name="naviDesc" maxlength="500"></p>
	<p>层级
		<select name="naviLevel" onchange="levelChanged()">
			<option value="1">一级</option>
			<option value="2">二级</option>
			<option value="3">三级</option>
		</select>
	</p>
	<p id="parent1Row" style="display:none">一级导航
		<select name="parent1" onchange="fillLevel(this.form.parent2, 2, this.value)"><option value="">（请选择）</option></select>
	</p>
	<p id="parent2Row" style="display:none">二级导航
		<select name="parent2"><option value="">（请选择）</option></select>
	</p>
	<button type="submit">保存</button>
	<button type="button" onclick="resetForm()">取消</button>
</form>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/navi/';

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

/** 某一级的导航填入下拉框 */
function fillLevel(select, level, parentNaviId, keep) {
	while (select.options.length > 1) {
		select.remove(1);
	}
	if (level > 1 && !parentNaviId) {
		return Promise.resolve();
	}
	return post(base + 'level/' + funcId, {level: level, parentNaviId: parentNaviId || ''}).then(function (list) {
		list.forEach(function (n) {
			var opt = document.createElement('option');
			opt.value = n.naviId;
			opt.textContent = n.naviName;
			select.appendChild(opt);
		});
		if (keep) {
			select.value = keep;
		}
	});
}

function loadNavis() {
	var f = document.getElementById('searchForm');
	post(base + 'search/' + funcId, {
		level1: f.level1.value,
		level2: f.level2.value,
		level3: f.level3.value,
		creater: encodeURIComponent(f.creater.value)
	}).then(function (list) {
		var body = document.querySelector('#naviTable tbody');
		body.innerHTML = '';
		list.forEach(function (n) {
			var indent = new Array(n.level).join('\u3000');
			var tr = document.createElement('tr');
			[indent + n.navi_name, n.level, n.description, n.user_name, n.createTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = v == null ? '' : v;
				tr.appendChild(td);
			});
			var op = document.createElement('td');
			if (n.optFlag == 'true') {
				var edit = document.createElement('button');
				edit.type = 'button';
				edit.textContent = '修改';
				edit.onclick = function () { editNavi(n); };
				var del = document.createElement('button');
				del.type = 'button';
				del.textContent = '删除';
				del.onclick = function () { deleteNavi(n); };
				op.appendChild(edit);
				op.appendChild(del);
			}
			tr.appendChild(op);
			body.appendChild(tr);
		});
	});
}

function levelChanged() {
	var f = document.getElementById('naviForm');
	var level = f.naviLevel.value;
	document.getElementById('parent1Row').style.display = level > 1 ? '' : 'none';
	document.getElementById('parent2Row').style.display = level > 2 ? '' : 'none';
}

function resetForm() {
	var f = document.getElementById('naviForm');
	f.reset();
	f.naviId.value = '';
	f.naviCode.value = '';
	f.naviLevel.disabled = false;
	levelChanged();
	document.getElementById('editTitle').textContent = '新增导航';
}

/** 修改：名称、描述；二级导航可移到另一个一级导航下 */
function editNavi(n) {
	var f = document.getElementById('naviForm');
	f.naviId.value = n.navi_id;
	f.naviCode.value = n.naviCode;
	f.naviName.value = n.navi_name;
	f.naviDesc.value = n.description || '';
	f.naviLevel.value = n.level;
	f.naviLevel.disabled = true;
	document.getElementById('parent1Row').style.display = n.level == 2 ? '' : 'none';
	document.getElementById('parent2Row').style.display = 'none';
	if (n.level == 2) {
		fillLevel(f.parent1, 1, '', n.boss_id);
	}
	document.getElementById('editTitle').textContent = '修改导航';
}

function saveNavi() {
	var f = document.getElementById('naviForm');
	var level = f.naviLevel.value;
	var p = {naviName: f.naviName.value, naviDesc: f.naviDesc.value, naviLevel: level};
	var url = 'add-navi/';
	if (f.naviId.value) {
		url = 'edit-navi/';
		p.naviId = f.naviId.value;
		p.naviCode = f.naviCode.value;
		if (level == 2) {
			p.parentNaviId = f.parent1.value;
		}
	} else if (level == 2) {
		p.parentNaviId = f.parent1.value;
	} else if (level == 3) {
		p.parentNaviId = f.parent2.value;
	}
	post(base + url + funcId, p).then(function (ret) {
		var msg = document.getElementById('msg');
		if (ret.isSame) {
			msg.textContent = '同级下已有同名导航';
			return;
		}
		msg.textContent = '已保存';
		resetForm();
		loadNavis();
		fillLevel(document.getElementById('searchForm').level1, 1, '');
		fillLevel(f.parent1, 1, '');
	});
}

function deleteNavi(n) {
	if (!confirm('确定删除该导航？')) {
		return;
	}
	post(base + 'delete-navi/' + funcId, {naviId: n.navi_id, naviCode: n.naviCode, naviLevel: n.level}).then(function (ret) {
		var msg = document.getElementById('msg');
		msg.textContent = ret.isHasChild ? '该导航下还有下级导航，不能删除' : '已删除';
		loadNavis();
	});
}

fillLevel(document.getElementById('searchForm').level1, 1, '');
fillLevel(document.getElementById('naviForm').parent1, 1, '');
loadNavis();
</script>
</body>
</html>
