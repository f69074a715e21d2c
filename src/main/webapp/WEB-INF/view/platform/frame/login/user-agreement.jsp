<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>用户协议</title>
</head>
<body>
<h2>数据分析平台用户协议</h2>
<ol>
	<li>账号仅限本人使用，请妥善保管密码，因密码泄露造成的损失由账号使用人承担。</li>
	<li>用户上传、导入的数据归用户所在企业所有，平台仅按用户的操作对数据进行存储和分析。</li>
	<li>企业管理员负责本企业用户、部门、岗位和安全策略的管理。</li>
	<li>不得利用平台存储、传播违反法律法规的内容。</li>
	<li>个人用户加入企业后，其数据将迁移到所加入企业的存储空间中。</li>
</ol>
<p><a href="${pageContext.request.contextPath}/platform/login/page">返回登录</a></p>
</body>
</html>
