<%-- The end of an OAuth sign-in (OAuthAction.fireFrameEvent): hands the event (oauthMessage: eventId and
     response) to the sign-in dialog of the frame that opened this page, and shows closeWindowMessage. --%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<script type="text/javascript">
	var message = <%= String.valueOf(request.getAttribute("oauthMessage")).replace("</", "<\\/") %>;
	var dialog = window.frameElement && window.frameElement.oauthLoginDialog;
	if (dialog && dialog[message.eventId]) {
		dialog[message.eventId](message.response);
	} else {
		window.close();
	}
</script>
</head>
<body><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("closeWindowMessage"))) %></body>
</html>
