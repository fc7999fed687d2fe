<%-- The page the OAuth2 callback (jaxrs/oauth2, OAuthAction) forwards to: it hands the result event to the sign-in
     dialog of the frame that opened the sign-in (frameElement.oauthLoginDialog) and closes the window. --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<script type="text/javascript">
	var message = <%= String.valueOf(request.getAttribute("oauthMessage")).replace("</", "<\\/") %>;
	var dialog = window.frameElement && window.frameElement.oauthLoginDialog;
	if (dialog && message && typeof dialog[message.eventId] == "function") {
		dialog[message.eventId](message.response);
	}
	window.close();
</script>
</head>
<body><%= org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("closeWindowMessage"))) %></body>
</html>
