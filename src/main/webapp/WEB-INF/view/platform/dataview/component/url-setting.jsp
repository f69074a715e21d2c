<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>链接设置</title>
</head>
<body>
<h2>仪表盘链接设置</h2>
<p>最多 ${urlNavNum} 个菜单，每个菜单最多 ${urlInfoNum} 个链接。</p>

<p>菜单位置
	<select id="position">
		<option value="top">顶部</option>
		<option value="left">左侧</option>
		<option value="right">右侧</option>
	</select>
</p>
<div id="menus"></div>
<p>
	<button type="button" id="addMenuBtn" onclick="addMenu()">增加菜单</button>
	<button type="button" onclick="saveMenus()">确定</button>
</p>
<div id="msg"></div>

<script>
/* 结果（urlMenuInfo）写回 sessionStorage 的 dataview.report：菜单数组，末尾为 {position} */
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var urlNavNum = ${urlNavNum};
var urlInfoNum = ${urlInfoNum};
var report = JSON.parse(sessionStorage.getItem('dataview.report') || '{}');

function addMenu(menu) {
	menu = menu || {menuName: '', reportUrlInfo: []};
	var box = document.getElementById('menus');
	if (box.children.length >= urlNavNum) {
		return;
	}
	var fs = document.createElement('fieldset');
	fs.className = 'menu';
	fs.innerHTML = '<legend>菜单 <input type="text" class="menuName" maxlength="200"></legend>'
		+ '<table border="1" cellspacing="0" cellpadding="4"><thead><tr><th>名称</th><th>地址</th><th>图标</th><th></th></tr>'
		+ '</thead><tbody></tbody></table>'
		+ '<button type="button" class="addUrl">增加链接</button> <button type="button" class="delMenu">删除菜单</button>';
	fs.querySelector('.menuName').value = menu.menuName || '';
	fs.querySelector('.addUrl').onclick = function () { addUrl(fs); };
	fs.querySelector('.delMenu').onclick = function () { fs.remove(); };
	box.appendChild(fs);
	(menu.reportUrlInfo || []).forEach(function (u) { addUrl(fs, u); });
}

function addUrl(fs, url) {
	url = url || {};
	var body = fs.querySelector('tbody');
	if (body.children.length >= urlInfoNum) {
		return;
	}
	var tr = document.createElement('tr');
	tr.innerHTML = '<td><input type="text" class="name"></td><td><input type="text" class="url" size="40"></td>'
		+ '<td><img class="icon" width="33" height="33" alt=""><input type="file" class="file" accept="image/*"></td>'
		+ '<td><button type="button" class="del">删除</button></td>';
	tr.querySelector('.name').value = url.name || '';
	tr.querySelector('.url').value = url.url || '';
	if (url.icon) {
		tr.querySelector('.icon').src = url.icon;
	}
	tr.querySelector('.del').onclick = function () { tr.remove(); };
	tr.querySelector('.file').onchange = function () { uploadIcon(tr, this.files[0]); };
	body.appendChild(tr);
}

/* 图标上传后缩成 33x33，以 data URL 返回 */
function uploadIcon(tr, file) {
	var data = new FormData();
	data.append('file', file);
	fetch(base + 'image-handle/' + funcId, {method: 'POST', body: data}).then(function (r) {
		return r.json();
	}).then(function (res) {
		if (res.retMessage === 'fail') {
			document.getElementById('msg').textContent = '图标处理失败';
		} else {
			tr.querySelector('.icon').src = res.retMessage;
		}
	});
}

function saveMenus() {
	var menus = [];
	document.querySelectorAll('#menus .menu').forEach(function (fs) {
		var urls = [];
		fs.querySelectorAll('tbody tr').forEach(function (tr) {
			var icon = tr.querySelector('.icon').getAttribute('src');
			urls.push({name: tr.querySelector('.name').value, url: tr.querySelector('.url').value, icon: icon || ''});
		});
		menus.push({menuName: fs.querySelector('.menuName').value, reportUrlInfo: urls});
	});
	menus.push({position: document.getElementById('position').value});
	report.urlMenuInfo = JSON.stringify(menus);
	sessionStorage.setItem('dataview.report', JSON.stringify(report));
	document.getElementById('msg').textContent = '链接设置已记下，保存报表时一并保存';
}

(function () {
	var menus = JSON.parse(report.urlMenuInfo || '[]');
	if (menus.length > 0) {
		document.getElementById('position').value = menus[menus.length - 1].position || 'top';
		menus.slice(0, menus.length - 1).forEach(addMenu);
	}
})();
</script>
</body>
</html>
