<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>没有权限</title>
</head>
<body>
<h2>没有权限</h2>
<p>您没有访问该页面的权限，或该页面已不再对您开放。如需访问，请联系企业管理员。</p>
<p><a href="${pageContext.request.contextPath}/platform/login/page">返回首页</a></p>
</body>
</html>
