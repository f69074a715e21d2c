<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>邮件推送</title>
</head>
<body>
<h2>邮件推送</h2>

<form id="emailForm" onsubmit="send(); return false;">
	<input type="hidden" name="reportId" value="<c:out value='${reportId}'/>">
	<input type="hidden" name="img" value="<c:out value='${img}'/>">
	<p>主题 <input type="text" name="theme" size="60" value="<c:out value='${title}'/>" required></p>
	<p>收件人（多个以逗号分隔） <input type="text" name="emailAddress" size="60" required></p>
	<p>正文<br><textarea name="content" rows="6" cols="80"><c:out value="${desc}"/></textarea></p>
	<p>报表图片<br><img id="preview" alt="" style="max-width:600px;border:1px solid #ccc"></p>
	<button type="submit">发送</button>
</form>
<p>该报表已推送 <span id="emailCount">0</span> 次</p>
<div id="msg"></div>

<script>
var ctx = '${pageContext.request.contextPath}';
var funcId = location.pathname.split('/').pop();
var base = ctx + '/platform/dataview/';
var form = document.getElementById('emailForm');
if (form.img.value) {
	document.getElementById('preview').src = form.img.value;
}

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

function count() {
	post(base + 'count-email/' + funcId, {reportId: form.reportId.value}).then(function (res) {
		document.getElementById('emailCount').textContent = res.emailCount;
	});
}

function send() {
	var addresses = form.emailAddress.value.split(/[,，;；\s]+/).filter(function (a) { return a; });
	post(base + 'send-email/' + funcId, {theme: form.theme.value, emailAddress: addresses.join(','), img: form.img.value,
		content: form.content.value, reportId: form.reportId.value}).then(function (res) {
		document.getElementById('msg').textContent = res.flag === 0 ? '邮件已发送' : '邮件发送失败';
		count();
	}).catch(function (e) {
		document.getElementById('msg').textContent = '邮件发送失败：' + e.message;
	});
}

count();
</script>
</body>
</html>
