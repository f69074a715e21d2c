<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="ctx" value="${pageContext.request.contextPath}"/>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>数据分析平台 - 登录</title>
</head>
<body>
<h2>数据分析平台</h2>
<form id="loginForm" onsubmit="return doLogin(false)">
	<p><label>账号 / 手机号 / 邮箱：<input type="text" id="userID" autocomplete="username" required></label></p>
	<p><label>密码：<input type="password" id="userPassword" autocomplete="current-password" required></label></p>
	<p id="captchaRow" style="display:none">
		<label>验证码：<input type="text" id="captcha" size="6"></label>
		<img id="captchaImg" alt="验证码" title="看不清，换一张" style="cursor:pointer;vertical-align:middle" onclick="refreshCaptcha()">
	</p>
	<p><button type="submit">登录</button></p>
	<p id="message" style="color:#c00"></p>
</form>
<p><a href="${ctx}/platform/login/user-agreement" target="_blank">用户协议</a></p>

<script>
var ctx = '${ctx}';
var messages = {
	'login.msg.captcha.error': '验证码不正确',
	'login.msg.user.validateError': '账号或密码不正确',
	'login.msg.user.nojobs': '该账号没有分配岗位，请联系管理员',
	'login.msg.user.spaceLack': '要加入的企业存储空间不足，暂不能迁移您的数据，请企业管理员扩充空间后再申请',
	'login.msg.user.dealingData': '您还有正在处理的数据，处理完毕后才能加入企业',
	'login.msg.user.updateOver': '您已成功加入企业',
	'login.msg.user.updateError': '加入企业时出现错误，下次登录时将重新处理'
};

function text(key) {
	return messages[key] || key;
}

// Base64 of the UTF-8 bytes
function base64(value) {
	return btoa(unescape(encodeURIComponent(value)));
}

function refreshCaptcha() {
	document.getElementById('captchaImg').src = ctx + '/validate-code?t=' + new Date().getTime();
}

function showCaptcha() {
	document.getElementById('captchaRow').style.display = '';
	document.getElementById('captcha').value = '';
	refreshCaptcha();
}

function doLogin(joinCompany) {
	var params = new URLSearchParams();
	params.append('userID', base64(document.getElementById('userID').value.trim()));
	params.append('userPassword', base64(document.getElementById('userPassword').value));
	params.append('captcha', document.getElementById('captcha').value.trim());
	if (joinCompany) {
		params.append('updateFlag', '1');
	}
	document.getElementById('message').textContent = '';
	fetch(ctx + '/platform/login/validate-login/login', {
		method: 'POST',
		credentials: 'same-origin',
		headers: {'Content-Type': 'application/x-www-form-urlencoded'},
		body: params.toString()
	}).then(function (resp) {
		return resp.json();
	}).then(function (ret) {
		if (!ret.validateFlag) {
			document.getElementById('message').textContent = text(ret.errorMsg);
			if (ret.errorFlag || ret.showObject === 'captcha' || document.getElementById('captchaRow').style.display === '') {
				showCaptcha();
			}
			return;
		}
		if (ret.updateFlag === '1') {
			// 企业已同意加入申请：确认后再次登录，完成加入
			if (confirm('您申请加入的企业已同意，是否现在加入该企业（您的数据将迁移到企业中）？')) {
				doLogin(true);
			}
			return;
		}
		if (ret.updateFlag === '2') {
			document.getElementById('message').textContent = '您的加入企业申请正在处理中，请稍后再登录';
			return;
		}
		if (ret.retMsg) {
			alert(text(ret.retMsg));
		}
		location.href = ctx + '/platform/frame/login';
	}).catch(function (err) {
		document.getElementById('message').textContent = '登录请求失败：' + err;
	});
	return false;
}
</script>
</body>
</html>
