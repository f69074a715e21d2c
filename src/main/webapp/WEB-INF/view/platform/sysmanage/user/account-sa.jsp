<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>账户安全</title>
</head>
<body>
<%@ include file="user-header.jspf" %>
<h3>账户安全</h3>
<table>
	<tr><th align="left">账号</th><td><c:out value="${sessUser.userID}"/></td></tr>
	<tr><th align="left">最近登录地址</th><td><c:out value="${sessUser.ipAddress}"/></td></tr>
	<tr><th align="left">手机号</th><td><c:out value="${sessUser.mobileNum}" default="未绑定"/></td></tr>
	<tr><th align="left">邮箱</th><td><c:out value="${sessUser.email}" default="未绑定"/></td></tr>
</table>
<p><a href="#" onclick="location.href = ctx + '/platform/sysmanage/user/safety/' + funcId; return false">账号安全</a></p>
</body>
</html>
