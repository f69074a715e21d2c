<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>个人信息</title>
</head>
<body>
<%@ include file="user-header.jspf" %>
<h3>个人信息</h3>
<table>
	<tr><th align="left">账号</th><td><c:out value="${userBean.userID}"/></td></tr>
	<tr><th align="left">姓名</th><td><input type="text" id="userName" value="<c:out value='${userBean.userName}'/>" maxlength="100"></td></tr>
	<tr><th align="left">手机号</th><td><c:out value="${userBean.mobileNum}" default="未绑定"/></td></tr>
	<tr><th align="left">邮箱</th><td><c:out value="${userBean.email}" default="未绑定"/></td></tr>
	<tr><th align="left">企业</th><td><c:out value="${userBean.companyName}"/></td></tr>
	<c:if test="${userBean.companyFlag == '1'}">
		<tr><th align="left">部门</th><td><c:out value="${userBean.depName}"/></td></tr>
		<tr><th align="left">岗位</th>
			<td><c:forEach items="${userJobList}" var="job" varStatus="st"><c:if test="${!st.first}">、</c:if><c:out value="${job.jobName}"/></c:forEach></td></tr>
	</c:if>
</table>

<h3>头像</h3>
<p>
	当前头像：<img id="currentAvatar" src="${ctx}/platform/readUserImg/avatar" alt="头像" width="100">
	新头像预览：<img id="preview" alt="" style="max-width:300px;display:none">
</p>
<p><input type="file" id="file" accept="image/*"> <button type="button" onclick="uploadAvatar()">上传</button></p>

<p><button type="button" onclick="saveUserInfo()">保存</button> <span id="message"></span></p>

<script>
// 上传后图片的宽高，保存时按整张图片裁剪
var uploaded = null;

function uploadAvatar() {
	var input = document.getElementById('file');
	if (!input.files.length) {
		return;
	}
	var data = new FormData();
	data.append('file', input.files[0]);
	data.append('userFlag', '1');
	fetch(ctx + '/platform/sysmanage/user/upload-file/' + funcId, {method: 'POST', body: data, credentials: 'same-origin'})
		.then(function (resp) { return resp.json(); })
		.then(function (ret) {
			if (ret.flag !== 'succeed') {
				document.getElementById('message').textContent = '图片上传失败';
				return;
			}
			uploaded = ret;
			var img = document.getElementById('preview');
			img.src = ctx + '/platform/readByteImg/' + funcId + '?userFlag=1&t=' + new Date().getTime();
			img.style.display = '';
		})
		.catch(function () { document.getElementById('message').textContent = '图片上传失败'; });
}

function saveUserInfo() {
	var params = new URLSearchParams();
	params.append('userName', document.getElementById('userName').value.trim());
	if (uploaded) {
		var side = Math.min(uploaded.width, uploaded.height);
		params.append('operType', '1');
		params.append('userFlag', '1');
		params.append('tcx', '0');
		params.append('tcy', '0');
		params.append('tcw', String(side));
		params.append('tch', String(side));
	}
	fetch(ctx + '/platform/sysmanage/user/save-user-info/' + funcId, {
		method: 'POST',
		credentials: 'same-origin',
		headers: {'Content-Type': 'application/x-www-form-urlencoded'},
		body: params.toString()
	}).then(function (resp) { return resp.json(); })
		.then(function (ret) {
			document.getElementById('message').textContent = ret.flag === 'succeed' ? '保存成功' : '保存失败';
			if (ret.flag === 'succeed' && uploaded) {
				uploaded = null;
				document.getElementById('currentAvatar').src = ctx + '/platform/readUserImg/avatar?t=' + new Date().getTime();
			}
		});
}
</script>
</body>
</html>
