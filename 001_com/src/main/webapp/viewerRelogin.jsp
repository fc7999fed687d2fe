<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where ViewerReloginFilter (ViewerUtil.getReloginUrl) sends a viewer request whose session has no connection to the
     document's repository: the user logs on to the desktop again (jaxrs/logon), then opens the document again. --%>
<html>
<head><title>Log in again</title></head>
<body>
<p>Your session has expired or is not connected to the repository. Log in again, then open the document again:</p>
<form id="logon" onsubmit="return logon(this);">
	<p>Desktop: <input name="desktop" value="default"/> User: <input name="userid"/> Password: <input name="password" type="password"/> <input type="submit" value="Log in"/></p>
	<p id="message"></p>
</form>
<script>
function logon(form) {
	var x = new XMLHttpRequest();
	x.open("POST", "jaxrs/logon");
	x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	x.onload = function() {
		document.getElementById("message").textContent = x.responseText.indexOf('"errors"') < 0 ? "You are logged in again." : x.responseText;
	};
	x.send("desktop=" + encodeURIComponent(form.desktop.value) + "&userid=" + encodeURIComponent(form.userid.value) + "&password=" + encodeURIComponent(form.password.value));
	return false;
}
</script>
</body>
</html>
