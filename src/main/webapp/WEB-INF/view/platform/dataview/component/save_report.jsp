<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>保存报表</title>
</head>
<body>
<h2>保存报表</h2>

<form id="reportForm" onsubmit="saveReport(); return false;">
	<p>报表名称 <input type="text" name="reportName" maxlength="200" required></p>
	<p>报表描述 <input type="text" name="reportDesc" maxlength="1000" size="60"></p>
	<fieldset>
		<legend>标签</legend>
		<div id="labels">
			<c:forEach items="${list}" var="label">
				<label><input type="checkbox" name="labelId" value="${label.labelId}"><c:out value="${label.labelName}"/></label>
				<button type="button" onclick="deleteLabel('${label.labelId}')">删除</button>
			</c:forEach>
		</div>
		新标签 <input type="text" id="newLabel" maxlength="200">
		<button type="button" onclick="addLabel()">添加</button>
	</fieldset>
	<c:if test="${isNavyShow == '1'}">
		<fieldset>
			<legend>分享到导航栏</legend>
			一级导航 <select name="naviLevel1" onchange="loadLevel(2, this.value)"><option value="">（请选择）</option></select>
			二级导航 <select name="naviLevel2"><option value="">（请选择）</option></select>
		</fieldset>
	</c:if>
	<p><button type="submit">保存</button></p>
</form>
<div id="msg"></div>
<p id="viewLink"></p>

<script>
/* 报表内容由编辑页放在 sessionStorage 的 dataview.report 中：
   {reportId, appType, dataId, resportConfig, urlMenuInfo, thumbURL} */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var report = JSON.parse(sessionStorage.getItem('dataview.report') || '{}');
var form = document.getElementById('reportForm');
form.reportName.value = report.reportName || '';
form.reportDesc.value = report.reportDesc || '';
(report.labelIds || []).forEach(function (id) {
	var box = form.querySelector('input[name=labelId][value="' + id + '"]');
	if (box) {
		box.checked = true;
	}
});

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

function addLabel() {
	var name = document.getElementById('newLabel').value;
	if (!name) {
		return;
	}
	post(base + 'addNewLabel/' + funcId, {labelName: name}).then(function (res) {
		var label = document.createElement('label');
		label.innerHTML = '<input type="checkbox" name="labelId" checked>';
		label.firstChild.value = res.labelId;
		label.appendChild(document.createTextNode(name));
		document.getElementById('labels').appendChild(label);
		document.getElementById('newLabel').value = '';
	});
}

function deleteLabel(labelId) {
	if (!confirm('删除该标签？已打上该标签的报表将去掉它。')) {
		return;
	}
	post(base + 'deleteLabelById/' + funcId, {labelId: labelId}).then(function () {
		location.reload();
	});
}

function loadLevel(level, parentNaviId) {
	var select = form['naviLevel' + level];
	if (!select) {
		return Promise.resolve();
	}
	select.length = 1;
	if (level === 2) {
		form.naviLevel2.length = 1;
		if (!parentNaviId) {
			return Promise.resolve();
		}
	}
	return post(base + 'get-navi-level/' + funcId, {level: level, parentNaviId: parentNaviId || ''}).then(function (list) {
		list.forEach(function (n) {
			var o = document.createElement('option');
			o.value = n.naviId;
			o.textContent = n.naviName;
			select.appendChild(o);
		});
	});
}

function saveReport() {
	var labelIds = Array.prototype.map.call(form.querySelectorAll('input[name=labelId]:checked'), function (b) {
		return b.value;
	});
	var params = {
		reportId: report.reportId || '',
		reportName: form.reportName.value,
		reportDesc: form.reportDesc.value,
		appType: report.appType || '0',
		dataId: report.dataId || '',
		resportConfig: report.resportConfig || '{"widgets":[]}',
		urlMenuInfo: report.urlMenuInfo || '',
		thumbURL: report.thumbURL || '',
		labelId: labelIds.join(','),
		naviLevel1: form.naviLevel1 ? form.naviLevel1.value : '',
		naviLevel2: form.naviLevel2 ? form.naviLevel2.value : ''
	};
	post(base + 'saveViewInfo/' + funcId, params).then(function (res) {
		if (res.result === 'OK') {
			report.reportId = res.reportId;
			sessionStorage.setItem('dataview.report', JSON.stringify(report));
			document.getElementById('msg').textContent = '报表已保存';
			document.getElementById('viewLink').innerHTML = '<a>查看报表</a>';
			document.querySelector('#viewLink a').href = base + 'view/' + funcId + '?reportId='
				+ encodeURIComponent(res.reportId);
		} else {
			document.getElementById('msg').textContent = '报表保存失败';
		}
	});
}

/* 编辑已有报表时回显其导航 */
loadLevel(1).then(function () {
	if (report.reportId && form.naviLevel1) {
		post(base + 'get-navi-info/' + funcId, {naviId: report.reportId}).then(function (info) {
			if (info.status) {
				form.naviLevel1.value = info.level1;
				loadLevel(2, info.level1).then(function () {
					form.naviLevel2.value = info.level2;
				});
			}
		});
	}
});
</script>
</body>
</html>
