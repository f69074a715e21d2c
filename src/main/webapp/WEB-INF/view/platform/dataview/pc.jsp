<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><c:choose><c:when test="${penetrate == '1'}">穿透查看</c:when><c:otherwise>查看报表</c:otherwise></c:choose></title>
<c:if test="${copyFlag == '1'}">
<style>body { user-select: none; -webkit-user-select: none; }</style>
</c:if>
</head>
<body<c:if test="${copyFlag == '1'}"> oncopy="return false" oncontextmenu="return false"</c:if>>
<h2 id="reportName"></h2>
<p id="reportDesc"></p>
<p id="tools">
	<button type="button" onclick="exportImage()">导出图片</button>
	<button type="button" onclick="exportPpt()">导出PPT</button>
	<c:if test="${openEmailFlag == '1'}">
		<button type="button" onclick="sendEmail()">邮件推送</button>
	</c:if>
	已推送 <span id="emailCount">0</span> 次，已下载 <span id="downLoadCount">0</span> 次
</p>
<div id="menus"></div>
<div id="widgets"></div>
<div id="msg"></div>
<c:if test="${waterFlag == '1'}">
	<div style="position:fixed;top:40%;left:30%;opacity:0.15;font-size:48px;pointer-events:none"><c:out value="${mobileNum}"/> ${sessionScope.userSessBean.userName}</div>
</c:if>

<form id="exportForm" method="post" target="_blank" style="display:none"></form>

<script>
/* 报表id（或预览键 previewKey：报表内容在 sessionStorage 的 dataview.preview.<键> 中）；
   穿透查看时地址参数 filterJsonStr 为带入的过滤条件 */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var reportId = '<c:out value="${reportId}"/>';
var previewKey = '<c:out value="${previewKey}"/>';
var smsCaptcha = '<c:out value="${smsCaptcha}"/>';
var filterJsonStr = new URLSearchParams(location.search).get('filterJsonStr') || '[]';
var reportName = '';
var canvases = [];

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

/* 以表单提交（下载文件） */
function submit(url, params) {
	var form = document.getElementById('exportForm');
	form.action = url;
	form.innerHTML = '';
	Object.keys(params).forEach(function (k) {
		var input = document.createElement('input');
		input.type = 'hidden';
		input.name = k;
		input.value = params[k];
		form.appendChild(input);
	});
	form.submit();
	setTimeout(counts, 2000);
}

/* 组件画在画布上：每行 文字 + 数值（数值画成条） */
function draw(title, rows) {
	var canvas = document.createElement('canvas');
	canvas.width = 600;
	canvas.height = 40 + rows.length * 24;
	var g = canvas.getContext('2d');
	g.fillStyle = '#fff';
	g.fillRect(0, 0, canvas.width, canvas.height);
	g.fillStyle = '#000';
	g.font = '14px sans-serif';
	g.fillText(title, 10, 20);
	var max = Math.max.apply(null, rows.map(function (r) { return Math.abs(parseFloat(r[1])) || 0; }).concat([1]));
	rows.forEach(function (r, i) {
		var y = 40 + i * 24;
		g.fillStyle = '#000';
		g.fillText(String(r[0]), 10, y + 14);
		var v = parseFloat(r[1]);
		if (!isNaN(v)) {
			g.fillStyle = '#4a7ebb';
			g.fillRect(200, y + 2, 300 * Math.abs(v) / max, 16);
		}
		g.fillStyle = '#000';
		g.fillText(r[1] == null ? '' : String(r[1]), 510, y + 14);
	});
	canvases.push({title: title, canvas: canvas});
	return canvas;
}

function showWidget(w) {
	var option = w.option;
	var dataParams = option.config.build.dataParams;
	var type = option.chartType;
	var box = document.createElement('div');
	var title = document.createElement('h3');
	title.textContent = option.title || type;
	box.appendChild(title);
	document.getElementById('widgets').appendChild(box);
	if (dataParams.hasRight === false && !previewKey) {
		/* 没有数据集权限时仍按报表展示（浏览页取缓存或原数据） */
	}
	var params = {dataId: dataParams.dataId, chartType: type, dataType: dataParams.dataType || '',
		dimAttrJsonStr: JSON.stringify(option.config.dataPanel), filterJsonStr: filterJsonStr,
		isViewPage: previewKey ? '' : '1', containerid: option.el};
	var url = type === 'tableDet' ? 'viewTableDetData' : (type.indexOf('table') === 0 ? 'viewTableData' : 'viewChartData');
	if (type === 'tableDet') {
		params.page = 1;
		params.rows = 100;
	}
	post(base + url + '/' + funcId, params).then(function (data) {
		var rows = [];
		if (type.indexOf('table') === 0) {
			((data.data || data).rows || []).forEach(function (r) {
				var keys = Object.keys(r);
				rows.push([keys.map(function (k) { return r[k]; }).join(' | '), '']);
			});
			if (type !== 'tableDet') {
				var link = document.createElement('button');
				link.type = 'button';
				link.textContent = '导出表格';
				link.onclick = function () {
					submit(base + 'down-table-data/' + funcId, Object.assign({}, params, {
						dimAttrJsonStr: encodeURIComponent(params.dimAttrJsonStr),
						filterJsonStr: encodeURIComponent(params.filterJsonStr)}));
				};
				box.appendChild(link);
			}
		} else {
			(data || []).forEach(function (p) {
				rows.push([(p.name || p.attrName || '') + (p.group ? ' ' + p.group : ''), p.value + (p.attrPostfix || '')]);
			});
		}
		box.appendChild(draw(title.textContent, rows));
	});
}

function exportImage() {
	canvases.forEach(function (c) {
		submit(base + 'downImageFile/' + funcId, {reportId: reportId, fileName: reportName + '-' + c.title,
			imgBaseStr: c.canvas.toDataURL('image/png')});
	});
}

function exportPpt() {
	submit(base + 'download-ppt-file/' + funcId, {reportId: reportId, fileName: reportName,
		pptStr: canvases.map(function (c) { return c.canvas.toDataURL('image/png'); }).join('&&')});
}

/* 邮件推送：带上第一个组件的图片 */
function sendEmail() {
	post(base + 'is-send-email/' + funcId).then(function (res) {
		if (res.openEmailFlag !== '1') {
			document.getElementById('msg').textContent = '企业未开通邮件推送';
			return;
		}
		var img = canvases.length > 0 ? canvases[0].canvas.toDataURL('image/png') : '';
		var form = document.getElementById('exportForm');
		form.target = '_blank';
		submit(base + 'to-email/' + funcId, {reportId: reportId, img: img});
	});
}

function counts() {
	if (!reportId) {
		return;
	}
	post(base + 'count-email/' + funcId, {reportId: reportId}).then(function (res) {
		document.getElementById('emailCount').textContent = res.emailCount;
		document.getElementById('downLoadCount').textContent = res.downLoadCount;
	});
}

function showMenus(urlMenuInfo) {
	var menus = JSON.parse(urlMenuInfo || '[]');
	var box = document.getElementById('menus');
	menus.filter(function (m) { return m.menuName !== undefined; }).forEach(function (m) {
		var span = document.createElement('span');
		span.textContent = m.menuName + '：';
		(m.reportUrlInfo || []).forEach(function (u) {
			var a = document.createElement('a');
			a.href = u.url;
			a.target = '_blank';
			a.textContent = u.name + ' ';
			span.appendChild(a);
		});
		box.appendChild(span);
	});
}

function show(info) {
	reportName = info.reportName || '';
	document.getElementById('reportName').textContent = reportName;
	document.getElementById('reportDesc').textContent = info.reportDesc || '';
	showMenus(info.urlMenuInfo);
	(JSON.parse(info.resportConfig || '{"widgets":[]}').widgets || []).forEach(showWidget);
	counts();
}

if (previewKey) {
	document.getElementById('tools').style.display = 'none';
	show(JSON.parse(sessionStorage.getItem('dataview.preview.' + previewKey) || '{}'));
} else {
	post(base + 'queryViewInfo/' + funcId, {reportId: reportId, appType: '0'}).then(show).catch(function (e) {
		document.getElementById('msg').textContent = '报表读取失败：' + e.message;
	});
}
</script>
</body>
</html>
