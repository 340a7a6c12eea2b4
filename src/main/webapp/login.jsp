<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Sign in</title>
</head>
<body>
<h1>Sign in</h1>
<form id="loginForm" method="post" action="<%= request.getContextPath() %>/authLogin2Action!login.action">
    <p><label>User name <input type="text" name="username" autofocus></label></p>
    <p><label>Password <input type="password" name="password"></label></p>
    <p><label><input type="checkbox" name="autoLogin" value="1"> Keep me signed in</label></p>
    <p><button type="submit">Sign in</button></p>
    <p id="loginMsg"></p>
</form>
<p><a href="<%= request.getContextPath() %>/authMailAction!jumpForgotPwd.action">Forgot password?</a></p>
<script>
// Post the form; on "ok" go to the address the server answers, otherwise show its message.
document.getElementById('loginForm').onsubmit = function (ev) {
    ev.preventDefault();
    var form = this;
    fetch(form.action, {method: 'POST', body: new URLSearchParams(new FormData(form))})
        .then(function (r) { return r.text(); })
        .then(function (text) {
            var res;
            try { res = JSON.parse(text); } catch (e) { res = {msg: text}; }
            if (res.ret === 'ok') {
                var url = res.msg || 'dashboard.action';
                location.href = /^(https?:|\/)/.test(url) ? url : '<%= request.getContextPath() %>/' + url;
            } else {
                document.getElementById('loginMsg').innerHTML = res.msg || text;
            }
        });
};
</script>
</body>
</html>
