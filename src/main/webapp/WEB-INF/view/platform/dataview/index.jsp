<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>实时分析</title>
</head>
<body>
<h2>实时分析 <span id="dataName"><c:out value="${dataName}"/></span></h2>
<p>
	<a id="chooseLink" href="#">换数据</a> |
	<a id="infoLink" href="#" target="_blank">数据来源</a> |
	<a id="tplLink" href="#" target="_blank">样式模板</a> |
	<a id="urlLink" href="#" target="_blank">链接设置</a> |
	<a id="filterLink" href="#" target="_blank">全局过滤</a> |
	<a id="saveLink" href="#" target="_blank" onclick="keepReport()">保存报表</a>
</p>

<table border="0" cellpadding="6">
	<tr valign="top">
		<td>
			<h3>属性</h3>
			<ul id="attrTree"></ul>
		</td>
		<td>
			<h3>组件</h3>
			<form id="widgetForm" onsubmit="runWidget(); return false;">
				<p>图表类型
					<select name="chartType">
						<option value="bar">柱图</option>
						<option value="line">线图</option>
						<option value="pie">饼图</option>
						<option value="indicator">指标卡</option>
						<option value="gauge">仪表盘</option>
						<option value="tableNor">交叉表</option>
						<option value="tableCnt">交叉表（合计）</option>
						<option value="tableDet">明细表</option>
					</select>
				</p>
				<p>维度（行） <select name="dim" multiple size="4"></select>
					分级 <select name="levelId"><option value="">（不分级）</option></select>
					<a id="levelLink" href="#" target="_blank">分级设置</a></p>
				<p>列维度（交叉表） <select name="col" multiple size="3"></select></p>
				<p>指标 <select name="attr" multiple size="4"></select>
					计算 <select name="func">
						<option value="sum">求和</option>
						<option value="count">计数</option>
						<option value="avg">平均</option>
						<option value="max">最大</option>
						<option value="min">最小</option>
					</select>
					<a id="indicatorLink" href="#" target="_blank">指标过滤</a></p>
				<p>排序 <select name="order"><option value="">（不排序）</option><option value="asc">升序</option>
					<option value="desc">降序</option></select></p>
				<button type="submit">取数</button>
				<button type="button" onclick="addWidget()">加入报表</button>
			</form>
			<div id="result"></div>
			<h3>报表组件</h3>
			<ol id="widgets"></ol>
		</td>
	</tr>
</table>
<div id="msg"></div>
<c:if test="${waterFlag == '1'}">
	<div style="position:fixed;top:40%;left:30%;opacity:0.15;font-size:48px;pointer-events:none">${sessionScope.userSessBean.userName}</div>
</c:if>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var dataId = '<c:out value="${dataId}"/>';
var dataType = '<c:out value="${dataType}"/>';
var tplId = '<c:out value="${tplId}"/>';
var reportId = '<c:out value="${reportId}"/>';
var chartId = '<c:out value="${chartId}"/>';
var attrs = {};
var report = {reportId: reportId, appType: '0', dataId: dataId, config: {tplId: tplId, widgets: []}};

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

function links() {
	document.getElementById('chooseLink').href = base + 'chooseDataPage/' + funcId;
	document.getElementById('infoLink').href = base + 'dataInfoPage/' + funcId + '?dataId=' + encodeURIComponent(dataId)
		+ '&dataType=' + (dataType === '5' || dataType === '7' ? dataType : '');
	document.getElementById('tplLink').href = base + 'tpl-page/' + funcId;
	document.getElementById('urlLink').href = base + 'url-setting/' + funcId;
	document.getElementById('filterLink').href = base + 'set-global-filter/' + funcId + '?type=1';
	document.getElementById('saveLink').href = base + 'saveViewPage/' + funcId;
	document.getElementById('indicatorLink').href = base + 'indicator-filter/' + funcId;
}

/* 属性树：分组下是属性 */
function tree(nodes, ul) {
	(nodes || []).forEach(function (n) {
		var li = document.createElement('li');
		li.textContent = n.attrName;
		ul.appendChild(li);
		if (n.children) {
			var sub = document.createElement('ul');
			li.appendChild(sub);
			tree(n.children, sub);
		} else {
			li.className = n.iconClass;
			attrs[n.attrId] = n;
			['dim', 'col', 'attr'].forEach(function (name) {
				var o = document.createElement('option');
				o.value = n.attrId;
				o.textContent = n.attrName;
				document.getElementById('widgetForm')[name].appendChild(o);
			});
		}
	});
}

function loadAttrs() {
	links();
	post(base + 'initDataAttr/' + funcId, {dataId: dataId}).then(function (data) {
		tree(data.Rows, document.getElementById('attrTree'));
	});
}

function selected(name) {
	return Array.prototype.map.call(document.getElementById('widgetForm')[name].selectedOptions, function (o) {
		return attrs[o.value];
	});
}

function attrJson(a, extra) {
	var o = {attrId: a.attrId, attrName: a.attrName, modifyName: a.attrName, attrType: a.attrType,
		attrClass: a.attrClass, fieldName: a.fieldName, filterType: a.filterType, dimId: a.dimId,
		columnScale: a.columnScale, diyRelation: a.diyRelation, fanyi: !!a.dimId};
	return Object.assign(o, extra || {});
}

/* 组件的 dimAttrJsonStr */
function dataPanel() {
	var form = document.getElementById('widgetForm');
	var type = form.chartType.value;
	var order = form.order.value;
	var dims = selected('dim').map(function (a, i) {
		return attrJson(a, i === 0 ? {order: order, levelId: form.levelId.value} : {});
	});
	var measures = selected('attr').map(function (a) {
		var m = attrJson(a, {funcName: form.func.value});
		if (type === 'indicator') {
			m.filterContent = JSON.parse(sessionStorage.getItem('dataview.indicatorFilter') || '[]');
		}
		return m;
	});
	if (type.indexOf('table') === 0) {
		return {rowsData: dims, colsData: selected('col').map(function (a) { return attrJson(a); }),
			attrData: type === 'tableDet' ? [] : measures};
	}
	return {dimData: dims, attrData: measures};
}

function render(type, data) {
	var box = document.getElementById('result');
	var rows = [];
	if (type.indexOf('table') === 0) {
		var list = (data.data || data).rows || [];
		list.forEach(function (r) { rows.push(Object.keys(r).map(function (k) { return r[k]; })); });
	} else {
		(data || []).forEach(function (p) {
			rows.push([p.name || p.attrName || '', p.group || '', p.value, p.attrPostfix || '']);
		});
	}
	var html = '<table border="1" cellspacing="0" cellpadding="4">';
	rows.forEach(function (r) {
		html += '<tr>' + r.map(function () { return '<td></td>'; }).join('') + '</tr>';
	});
	box.innerHTML = html + '</table>';
	box.querySelectorAll('tr').forEach(function (tr, i) {
		tr.querySelectorAll('td').forEach(function (td, j) {
			td.textContent = rows[i][j] == null ? '' : rows[i][j];
		});
	});
}

function runWidget() {
	var form = document.getElementById('widgetForm');
	var type = form.chartType.value;
	var params = {dataId: dataId, chartType: type, dataType: dataType, dimAttrJsonStr: JSON.stringify(dataPanel()),
		filterJsonStr: sessionStorage.getItem('dataview.filters') || '[]'};
	var url = 'viewChartData';
	if (type === 'tableDet') {
		url = 'viewTableDetData';
		params.page = 1;
		params.rows = 20;
	} else if (type.indexOf('table') === 0) {
		url = 'viewTableData';
	}
	post(base + url + '/' + funcId, params).then(function (data) {
		render(type, data);
	}).catch(function (e) {
		document.getElementById('msg').textContent = '取数失败：' + e.message;
	});
}

function showWidgets() {
	var ol = document.getElementById('widgets');
	ol.innerHTML = '';
	report.config.widgets.forEach(function (w, i) {
		var li = document.createElement('li');
		li.textContent = w.option.chartType + ' ' + w.option.el + (w.option.el === chartId ? '（当前）' : '') + ' ';
		var del = document.createElement('button');
		del.type = 'button';
		del.textContent = '移除';
		del.onclick = function () {
			report.config.widgets.splice(i, 1);
			showWidgets();
		};
		li.appendChild(del);
		ol.appendChild(li);
	});
}

function addWidget() {
	var type = document.getElementById('widgetForm').chartType.value;
	report.config.widgets.push({option: {el: 'w' + Date.now(), chartType: type, chartChild: '', tplId: tplId,
		config: {build: {dataParams: {dataId: dataId, dataType: dataType}}, dataPanel: dataPanel()}}});
	showWidgets();
}

/* 保存页、链接设置、过滤设置经 sessionStorage 取用报表内容 */
function keepReport() {
	var old = JSON.parse(sessionStorage.getItem('dataview.report') || '{}');
	sessionStorage.setItem('dataview.report', JSON.stringify(Object.assign(old, {reportId: report.reportId,
		appType: '0', dataId: dataId, reportName: report.reportName, reportDesc: report.reportDesc,
		labelIds: report.labelIds, resportConfig: JSON.stringify(report.config)})));
}

if (reportId) {
	/* 编辑：读出报表，数据集取第一个组件的 */
	post(base + 'queryViewInfo/' + funcId, {reportId: reportId, appType: '0'}).then(function (info) {
		report.reportName = info.reportName;
		report.reportDesc = info.reportDesc;
		report.labelIds = JSON.parse(info.labelId || '[]').map(function (l) { return l.labelId; });
		report.config = JSON.parse(info.resportConfig || '{"widgets":[]}');
		var first = (report.config.widgets || [])[0];
		dataId = info.dataId || (first ? first.option.config.build.dataParams.dataId : '');
		dataType = first ? (first.option.config.build.dataParams.dataType || '') : '';
		if (info.dataDeletaFlag > 0) {
			document.getElementById('msg').textContent = '报表使用的数据集已被删除';
		}
		sessionStorage.setItem('dataview.report', JSON.stringify({reportId: reportId, urlMenuInfo: info.urlMenuInfo}));
		showWidgets();
		loadAttrs();
	});
} else {
	sessionStorage.setItem('dataview.report', JSON.stringify({dataId: dataId}));
	if (tplId) {
		post(base + 'queryTplConfigById/' + funcId, {tplId: tplId}).then(function (res) {
			sessionStorage.setItem('dataview.tplConfig', res.tplConfig || '');
		});
	}
	loadAttrs();
}
document.getElementById('widgetForm').dim.onchange = function () {
	var a = selected('dim')[0];
	var levels = document.getElementById('widgetForm').levelId;
	levels.length = 1;
	if (!a) {
		return;
	}
	document.getElementById('levelLink').href = base + 'saveLevelPage/' + funcId + '?attrId=' + encodeURIComponent(a.attrId)
		+ '&attrName=' + encodeURIComponent(a.attrName);
	post(base + 'findLevelListByAttrId/' + funcId, {attrId: a.attrId}).then(function (data) {
		data.rows.forEach(function (l) {
			var o = document.createElement('option');
			o.value = l.levelId;
			o.textContent = l.levelName;
			levels.appendChild(o);
		});
	});
};
</script>
</body>
</html>
