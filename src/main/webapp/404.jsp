<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>页面不存在</title>
</head>
<body>
<h2>页面不存在</h2>
<p>您访问的页面不存在或已被删除。</p>
<p><a href="${pageContext.request.contextPath}/platform/login/page">返回首页</a></p>
</body>
</html>
