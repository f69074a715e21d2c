<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>实时分析大屏</title>
<c:if test="${copyFlag == '1'}">
<style>body { user-select: none; -webkit-user-select: none; }</style>
</c:if>
</head>
<body>
<h2>实时分析大屏 <span id="reportName"></span></h2>

<div id="screen"></div>

<c:if test="${isView != 1}">
	<h3>大屏配置</h3>
	<form id="appForm" onsubmit="saveApp(); return false;">
		<p>名称 <input type="text" name="reportName" maxlength="200" required>
			描述 <input type="text" name="reportDesc" maxlength="1000" size="40"></p>
		<p>组件（JSON：{"widgets":[{"option":{"el":"…","chartType":"bar","config":{"build":{"dataParams":{"dataId":"…"}},
			"dataPanel":{…}}}}]}）<br>
			<textarea name="resportConfig" rows="12" cols="100">{"widgets":[]}</textarea></p>
		<button type="button" onclick="show(JSON.parse(this.form.resportConfig.value))">预览</button>
		<button type="submit">保存</button>
	</form>
</c:if>
<div id="msg"></div>
<c:if test="${waterFlag == '1'}">
	<div style="position:fixed;top:40%;left:30%;opacity:0.15;font-size:48px;pointer-events:none">${sessionScope.userSessBean.userName}</div>
</c:if>

<script>
/* isView 1 查看、0 编辑；无报表id时为新建大屏 */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var reportId = '<c:out value="${reportId}"/>';
var isView = '<c:out value="${isView}"/>';

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params || {}).toString()
	}).then(function (r) {
		if (!r.ok) {
			throw new Error('HTTP ' + r.status);
		}
		return r.text();
	}).then(function (text) {
		return text ? JSON.parse(text) : null;
	});
}

function cellTable(rows) {
	var table = document.createElement('table');
	table.border = 1;
	table.cellSpacing = 0;
	table.cellPadding = 4;
	rows.forEach(function (r) {
		var tr = table.insertRow();
		r.forEach(function (v) {
			tr.insertCell().textContent = v == null ? '' : v;
		});
	});
	return table;
}

function show(config) {
	var screen = document.getElementById('screen');
	screen.innerHTML = '';
	(config.widgets || []).forEach(function (w) {
		var option = w.option;
		var type = option.chartType;
		var box = document.createElement('div');
		box.style.display = 'inline-block';
		box.style.verticalAlign = 'top';
		box.style.margin = '8px';
		var title = document.createElement('h4');
		title.textContent = option.title || type;
		box.appendChild(title);
		screen.appendChild(box);
		var params = {dataId: option.config.build.dataParams.dataId, chartType: type,
			dataType: option.config.build.dataParams.dataType || '', dimAttrJsonStr: JSON.stringify(option.config.dataPanel),
			filterJsonStr: '[]', isViewPage: isView === '1' ? '1' : '', containerid: option.el};
		var url = type.indexOf('table') === 0 ? 'viewTableData' : 'viewChartData';
		post(base + url + '/' + funcId, params).then(function (data) {
			var rows = [];
			if (type.indexOf('table') === 0) {
				((data.data || data).rows || []).forEach(function (r) {
					rows.push(Object.keys(r).map(function (k) { return r[k]; }));
				});
			} else {
				(data || []).forEach(function (p) {
					rows.push([p.name || p.attrName || '', p.group || '', p.value, p.attrPostfix || '']);
				});
			}
			box.appendChild(cellTable(rows));
		});
	});
}

function saveApp() {
	var form = document.getElementById('appForm');
	post(base + 'saveViewInfo/' + funcId, {reportId: reportId, appType: '1', reportName: form.reportName.value,
		reportDesc: form.reportDesc.value, resportConfig: form.resportConfig.value}).then(function (res) {
		if (res.result === 'OK') {
			reportId = res.reportId;
			document.getElementById('msg').textContent = '大屏已保存';
		} else {
			document.getElementById('msg').textContent = '大屏保存失败';
		}
	});
}

if (reportId) {
	post(base + 'queryViewInfo/' + funcId, {reportId: reportId, appType: '1'}).then(function (info) {
		document.getElementById('reportName').textContent = info.reportName || '';
		var config = JSON.parse(info.resportConfig || '{"widgets":[]}');
		var form = document.getElementById('appForm');
		if (form) {
			form.reportName.value = info.reportName || '';
			form.reportDesc.value = info.reportDesc || '';
			form.resportConfig.value = JSON.stringify(config, null, 2);
		}
		show(config);
	}).catch(function (e) {
		document.getElementById('msg').textContent = '大屏读取失败：' + e.message;
	});
}
</script>
</body>
</html>
