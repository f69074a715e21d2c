<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%-- 根地址打开登录页（已登录时登录页再转到主框架） --%>
<% response.sendRedirect(request.getContextPath() + "/platform/login/page"); %>
