<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>账号安全</title>
</head>
<body>
<%@ include file="user-header.jspf" %>
<h3>账号安全</h3>
<table>
	<tr><th align="left">登录密码</th><td>已设置</td></tr>
	<tr><th align="left">手机号</th>
		<td><c:choose><c:when test="${mobileNumFlag}"><c:out value="${mobileNum}"/>（已绑定）</c:when><c:otherwise>未绑定</c:otherwise></c:choose></td></tr>
	<tr><th align="left">邮箱</th>
		<td><c:choose><c:when test="${emailFlag}"><c:out value="${email}"/>（已绑定）</c:when><c:otherwise>未绑定</c:otherwise></c:choose></td></tr>
	<tr><th align="left">最近登录</th>
		<td><c:choose>
			<c:when test="${ipFlag}"><c:out value="${ipAddress.adminTime}"/> <c:out value="${ipAddress.address}"/></c:when>
			<c:otherwise>没有可查询的登录地点</c:otherwise>
		</c:choose></td></tr>
	<c:if test="${transAuthFlag}">
		<tr><th align="left">管理员权限</th><td>您是企业管理员，可以把管理员权限移交给企业中的其他用户</td></tr>
	</c:if>
</table>
</body>
</html>
