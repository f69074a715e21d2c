<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>账户信息</title>
</head>
<body>
<%@ include file="user-header.jspf" %>
<h3>账户信息</h3>
<table>
	<tr><th align="left">账号</th><td><c:out value="${sessUser.userID}"/></td></tr>
	<tr><th align="left">姓名</th><td><c:out value="${sessUser.userName}"/></td></tr>
	<tr><th align="left">企业</th><td><c:out value="${sessUser.companyName}"/></td></tr>
	<tr><th align="left">账户类型</th><td><c:choose><c:when test="${sessUser.companyFlag == '1'}">企业账户</c:when><c:otherwise>个人账户</c:otherwise></c:choose></td></tr>
</table>
<p><a href="#" onclick="location.href = ctx + '/platform/sysmanage/user/accountSa/' + funcId; return false">账户安全</a></p>
</body>
</html>
