<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>维度定义</title>
</head>
<body>
<h2><c:choose><c:when test="${empty dimId}">新增维度</c:when><c:otherwise>修改维度</c:otherwise></c:choose></h2>

<form id="dimForm" onsubmit="return false;">
	<input type="hidden" name="dimId" value="<c:out value='${dimId}'/>">
	<p>维度名称 <input type="text" name="dimName" maxlength="200"></p>
	<p>维度描述 <input type="text" name="dimDesc" maxlength="500"></p>
	<p>上级维度
		<input type="text" id="upperName" placeholder="按名称查找">
		<button type="button" onclick="loadUpperDims()">查找</button>
		<select name="parentDimId"><option value="">（无）</option></select>
	</p>
	<p>所属项目
		<select name="proId">
			<option value="">（不限）</option>
			<c:forEach items="${projectList}" var="pro">
				<option value="<c:out value='${pro.labelCode}'/>"><c:out value="${pro.labelName}"/></option>
			</c:forEach>
		</select>
	</p>
	<p>定义方式
		<label><input type="radio" name="createType" value="1" checked onchange="showType()">手工录入</label>
		<label><input type="radio" name="createType" value="2" onchange="showType()">数据定义</label>
		<label><input type="radio" name="createType" value="3" onchange="showType()">SQL定义</label>
	</p>

	<fieldset id="type1">
		<legend>手工录入（每行：维度值,维度名称[,上级维度值]）</legend>
		<textarea id="inputData" rows="8" cols="60"></textarea>
	</fieldset>

	<fieldset id="type2" style="display:none">
		<legend>数据定义</legend>
		<p>数据 <input type="text" id="dataName" placeholder="按名称查找">
			<button type="button" onclick="loadImportData()">查找</button>
			<select id="dataId" onchange="loadDataAttrs()"><option value="">（请选择）</option></select>
		</p>
		<div id="dataPreview"></div>
	</fieldset>

	<fieldset id="type3" style="display:none">
		<legend>SQL定义</legend>
		<p>数据库
			<select name="dbId">
				<c:forEach items="${dbList}" var="db">
					<option value="<c:out value='${db.dbId}'/>"><c:out value="${db.dbName}"/></option>
				</c:forEach>
			</select>
		</p>
		<p><textarea name="dimSql" rows="5" cols="60" placeholder="SELECT ... FROM ..."></textarea></p>
	</fieldset>

	<fieldset id="attrs" style="display:none">
		<legend>字段（数据定义为属性，SQL定义为查询结果的列名）</legend>
		维度值 <input type="text" list="attrList" name="dimCodeAttr">
		维度名称 <input type="text" list="attrList" name="dimLabelAttr">
		上级维度值 <input type="text" list="attrList" name="parentCodeAttr">
		排序 <input type="text" list="attrList" name="dimOrderAttr">
		<datalist id="attrList"></datalist>
		<button type="button" onclick="previewValues()">预览维度值</button>
	</fieldset>

	<p>
		<button type="button" onclick="checkAndSave()">校验并保存</button>
		<a id="backLink" href="#">返回列表</a>
	</p>
</form>

<h3>维度值</h3>
<table id="valueTable" border="1" cellspacing="0" cellpadding="4">
	<thead><tr><th>维度值</th><th>维度名称</th><th>上级维度值</th></tr></thead>
	<tbody></tbody>
</table>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/dim/';
var form = document.getElementById('dimForm');
var importInfo = {};
var values = [];
document.getElementById('backLink').href = base + 'dim-list/' + funcId;

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

function createType() {
	return form.querySelector('input[name=createType]:checked').value;
}

function showType() {
	var t = createType();
	document.getElementById('type1').style.display = t == '1' ? '' : 'none';
	document.getElementById('type2').style.display = t == '2' ? '' : 'none';
	document.getElementById('type3').style.display = t == '3' ? '' : 'none';
	document.getElementById('attrs').style.display = t == '1' ? 'none' : '';
}

function fillOptions(select, list, keep) {
	while (select.options.length > 1) {
		select.remove(1);
	}
	list.forEach(function (item) {
		var opt = document.createElement('option');
		opt.value = item.id;
		opt.textContent = item.name;
		select.appendChild(opt);
	});
	if (keep) {
		select.value = keep;
	}
}

function loadUpperDims(keep) {
	post(base + 'upper-dim-tree/' + funcId, {dimName: document.getElementById('upperName').value}).then(function (tree) {
		var own = form.dimId.value;
		fillOptions(form.parentDimId, tree.filter(function (n) { return n.id != own; }), keep);
	});
}

function loadImportData(keep) {
	post(base + 'import-data-tree/' + funcId, {dataName: document.getElementById('dataName').value}).then(function (tree) {
		importInfo = {};
		var list = tree.filter(function (n) { return !n.nocheck; });
		list.forEach(function (n) { importInfo[n.id] = n; });
		fillOptions(document.getElementById('dataId'), list, keep);
	});
}

function setAttrList(attrs) {
	var dl = document.getElementById('attrList');
	dl.innerHTML = '';
	attrs.forEach(function (a) {
		var opt = document.createElement('option');
		opt.value = a.id;
		opt.textContent = a.name;
		dl.appendChild(opt);
	});
}

function loadDataAttrs() {
	var dataId = document.getElementById('dataId').value;
	if (!dataId) {
		return;
	}
	post(base + 'dim-import-data/' + funcId, {dataId: dataId}).then(function (ret) {
		var holder = document.createElement('div');
		holder.innerHTML = ret.titleList.join('');
		var attrs = [];
		holder.querySelectorAll('.data-head').forEach(function (h) {
			attrs.push({id: h.getAttribute('key'), name: h.getAttribute('value')});
		});
		setAttrList(attrs);
		var html = '<table border="1" cellspacing="0"><tr>' + attrs.map(function (a) {
			return '<th>' + escapeHtml(a.name) + ' (' + escapeHtml(a.id) + ')</th>';
		}).join('') + '</tr>';
		ret.dataList.forEach(function (row) {
			html += '<tr>' + row.map(function (v) { return '<td>' + escapeHtml(v) + '</td>'; }).join('') + '</tr>';
		});
		document.getElementById('dataPreview').innerHTML = html + '</table>';
	});
}

function escapeHtml(v) {
	var d = document.createElement('div');
	d.textContent = v == null ? '' : String(v);
	return d.innerHTML;
}

/** 取数用参数：dimId、dimName 在这里是维度值、维度名称所在的字段 */
function sourceParams() {
	var p = {
		createType: createType(),
		dimId: form.dimCodeAttr.value,
		dimName: form.dimLabelAttr.value,
		parentCodeAttr: form.parentCodeAttr.value,
		dimOrderAttr: form.dimOrderAttr.value
	};
	if (p.createType == '2') {
		p.dataId = document.getElementById('dataId').value;
	} else {
		p.dbId = form.dbId.value;
		p.dimSql = form.dimSql.value;
	}
	return p;
}

function showValues(list) {
	values = list;
	var body = document.querySelector('#valueTable tbody');
	body.innerHTML = '';
	list.forEach(function (row) {
		var tr = document.createElement('tr');
		for (var i = 0; i < 3; i++) {
			var td = document.createElement('td');
			td.textContent = row[i] == null ? '' : row[i];
			tr.appendChild(td);
		}
		body.appendChild(tr);
	});
}

function previewValues() {
	var p = sourceParams();
	var url = p.createType == '2' ? 'get-import-result/' : 'get-sql-result/';
	return post(base + url + funcId, p).then(function (ret) { showValues(ret.dataList); });
}

function inputValues() {
	var list = [];
	document.getElementById('inputData').value.split('\n').forEach(function (line) {
		if (line.trim() == '') {
			return;
		}
		var cols = line.split(',');
		list.push([(cols[0] || '').trim(), (cols[1] || '').trim(), (cols[2] || '').trim()]);
	});
	return list;
}

function checkAndSave() {
	var msg = document.getElementById('msg');
	var t = createType();
	var ready = t == '1' ? Promise.resolve(showValues(inputValues())) : previewValues();
	ready.then(function () {
		var check = t == '1' ? {createType: t, dataList: JSON.stringify(values)} : sourceParams();
		return post(base + 'check-dim-data/' + funcId, check);
	}).then(function (ret) {
		if (ret.result != 'valid') {
			msg.textContent = ret.msg;
			return;
		}
		var p = {
			dimId: form.dimId.value,
			dimName: form.dimName.value,
			dimDesc: form.dimDesc.value,
			parentDimId: form.parentDimId.value,
			proId: form.proId.value,
			createType: t,
			tableData: JSON.stringify(values)
		};
		if (t == '2') {
			var dataId = document.getElementById('dataId').value;
			var info = importInfo[dataId] || {};
			p.dataId = dataId;
			p.importType = info.pId || '';
			p.lastUpdateTime = info.lastUpdateTime || '';
		}
		if (t == '3') {
			p.dbId = form.dbId.value;
			p.dimSql = form.dimSql.value;
		}
		if (t != '1') {
			p.dimCodeAttr = form.dimCodeAttr.value;
			p.dimLabelAttr = form.dimLabelAttr.value;
			p.parentCodeAttr = form.parentCodeAttr.value;
			p.dimOrderAttr = form.dimOrderAttr.value;
		}
		return post(base + 'save-dim-info/' + funcId, p).then(function (r) {
			msg.textContent = r.result == 'succeed' ? '已保存' : '保存失败';
		});
	}).catch(function () {
		msg.textContent = '操作失败';
	});
}

/** 修改：读出基本信息和维度值 */
function loadDim(dimId) {
	post(base + 'query-dim-info/' + funcId, {dimId: dimId}).then(function (dim) {
		form.dimName.value = dim.dimName || '';
		form.dimDesc.value = dim.dimDesc || '';
		form.proId.value = dim.proId || '';
		form.querySelector('input[name=createType][value="' + dim.createType + '"]').checked = true;
		showType();
		loadUpperDims(dim.parentDimId);
		form.dimCodeAttr.value = dim.dimCodeAttr || '';
		form.dimLabelAttr.value = dim.dimLabelAttr || '';
		form.parentCodeAttr.value = dim.parentCodeAttr || '';
		form.dimOrderAttr.value = dim.dimOrderAttr || '';
		if (dim.createType == '2') {
			document.getElementById('dataName').value = dim.dataName || '';
			loadImportData(dim.dataId);
		} else if (dim.createType == '3') {
			form.dbId.value = dim.dbId || '';
			form.dimSql.value = dim.dimSql || '';
		}
	});
	post(base + 'dim-edit-data/' + funcId, {dimId: dimId}).then(function (ret) {
		showValues(ret.dataList);
		document.getElementById('inputData').value = ret.dataList.map(function (r) {
			return r.map(function (v) { return v == null ? '' : v; }).join(',');
		}).join('\n');
	});
}

if (form.dimId.value) {
	loadDim(form.dimId.value);
} else {
	loadUpperDims();
}
</script>
</body>
</html>
