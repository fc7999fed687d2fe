<%@ page contentType="text/html; charset=UTF-8" %>
<%-- Where jaxrs/nexusPing sends a caller who is not an administrator (and the ping is not public):
     the administrator logs on to the admin desktop (jaxrs/container/logon), then the ping page is shown. --%>
<html>
<head><title>Ping</title></head>
<body>
<p>The ping page is for administrators. Log in:</p>
<form id="logon" onsubmit="return logon(this);">
	<p>User: <input name="userid"/> Password: <input name="password" type="password"/> <input type="submit" value="Log in"/></p>
	<p id="message"></p>
</form>
<script>
function logon(form) {
	var x = new XMLHttpRequest();
	x.open("POST", "jaxrs/container/logon");
	x.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
	x.onload = function() {
		if (x.responseText.indexOf('"errors"') < 0)
			location.href = "jaxrs/nexusPing";
		else
			document.getElementById("message").textContent = x.responseText;
	};
	x.send("desktop=admin&userid=" + encodeURIComponent(form.userid.value) + "&password=" + encodeURIComponent(form.password.value));
	return false;
}
</script>
</body>
</html>
