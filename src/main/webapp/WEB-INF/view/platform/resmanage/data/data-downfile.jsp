<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>下载管理</title>
</head>
<body>
<h2>下载管理</h2>

<form id="downForm" onsubmit="requestDown(); return false;">
	数据编码 <input type="text" name="dataId" required>
	文件名 <input type="text" name="fileName" required>
	<input type="hidden" name="downType" value="1">
	<button type="submit">导出</button>
</form>

<form id="searchForm" onsubmit="loadList(1); return false;">
	文件名 <input type="text" name="fileName">
	<button type="submit">查询</button>
	<button type="button" onclick="deleteChecked()">删除所选</button>
</form>

<table id="fileTable" border="1" cellspacing="0" cellpadding="4">
	<thead>
		<tr><th></th><th>文件名</th><th>状态</th><th>进度</th><th>离线</th><th>过期时间</th><th>时间</th><th>操作</th></tr>
	</thead>
	<tbody></tbody>
</table>
<div>
	<button type="button" onclick="loadList(page - 1)">上一页</button>
	第 <span id="pageNo">1</span> 页
	<button type="button" onclick="loadList(page + 1)">下一页</button>
</div>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/resmanage/db/';
var rows = 10;
var page = 1;
var stateName = {'1': '生成中', '2': '已完成', '3': '失败'};

function text(v) {
	return v == null ? '' : String(v);
}

function post(url, params) {
	return fetch(url, {
		method: 'POST',
		headers: {'Content-Type': 'application/x-www-form-urlencoded;charset=UTF-8'},
		body: new URLSearchParams(params).toString()
	}).then(function (r) { return r.json(); });
}

function downloadUrl(log) {
	return base + 'download-file/' + funcId + '?logId=' + encodeURIComponent(log.logId)
		+ '&fileName=' + encodeURIComponent(text(log.fileName));
}

// 导出请求：生成中时轮询进度，完成后下载
function requestDown() {
	var form = document.getElementById('downForm');
	post(base + 'down-file/' + funcId, new FormData(form)).then(function (res) {
		document.getElementById('msg').textContent = '已提交导出请求 ' + res.logId;
		poll(res.logId, form.fileName.value);
	});
}

function poll(logId, fileName) {
	post(base + 'ajax-query-log/' + funcId, {logId: logId}).then(function (list) {
		var log = list[0];
		if (!log) {
			return;
		}
		if (log.fileState == '1') {
			document.getElementById('msg').textContent = '生成中 ' + log.fileProgress + '%';
			setTimeout(function () { poll(logId, fileName); }, 2000);
		} else if (log.fileState == '2') {
			document.getElementById('msg').textContent = '已完成';
			location.href = downloadUrl(log);
			loadList(1);
		} else {
			document.getElementById('msg').textContent = '导出失败';
			loadList(1);
		}
	});
}

function loadList(p) {
	if (p < 1) {
		return;
	}
	var form = document.getElementById('searchForm');
	post(base + 'query-downfile-list/' + funcId, {page: p, rows: rows, fileName: form.fileName.value}).then(function (list) {
		list = list || [];
		if (p > 1 && list.length == 0) {
			return;
		}
		page = p;
		document.getElementById('pageNo').textContent = page;
		var body = document.querySelector('#fileTable tbody');
		body.innerHTML = '';
		list.forEach(function (log) {
			var tr = document.createElement('tr');
			var check = document.createElement('td');
			var box = document.createElement('input');
			box.type = 'checkbox';
			box.value = log.logId;
			check.appendChild(box);
			tr.appendChild(check);
			[log.fileName, stateName[log.fileState], log.fileProgress + '%', log.offlineFlag == '1' ? '是' : '否',
				log.expireDate, log.adminTime].forEach(function (v) {
				var td = document.createElement('td');
				td.textContent = text(v);
				tr.appendChild(td);
			});
			var op = document.createElement('td');
			if (log.fileState == '2') {
				var a = document.createElement('a');
				a.href = downloadUrl(log);
				a.textContent = '下载';
				op.appendChild(a);
				op.appendChild(document.createTextNode(' '));
			} else if (log.fileState == '1' && log.offlineFlag != '1') {
				var off = document.createElement('button');
				off.type = 'button';
				off.textContent = '转离线';
				off.onclick = function () {
					post(base + 'modify-download/' + funcId, {logId: log.logId, fileName: text(log.fileName)})
						.then(function () { loadList(page); });
				};
				op.appendChild(off);
				op.appendChild(document.createTextNode(' '));
			}
			var del = document.createElement('button');
			del.type = 'button';
			del.textContent = '删除';
			del.onclick = function () {
				post(base + 'delete-downfile/' + funcId, {logId: log.logId}).then(function () { loadList(page); });
			};
			op.appendChild(del);
			tr.appendChild(op);
			body.appendChild(tr);
		});
	});
}

function deleteChecked() {
	var params = new URLSearchParams();
	document.querySelectorAll('#fileTable input:checked').forEach(function (box) {
		params.append('logIdArray[]', box.value);
	});
	if (!params.toString()) {
		return;
	}
	post(base + 'delete-downfile-list/' + funcId, params).then(function () { loadList(page); });
}

loadList(1);
</script>
</body>
</html>
