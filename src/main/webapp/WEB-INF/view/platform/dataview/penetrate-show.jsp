<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%-- 穿透查看：与查看报表相同，带入地址参数 filterJsonStr 中的过滤条件 --%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="penetrate" value="1"/>
<%@ include file="pc.jsp" %>
