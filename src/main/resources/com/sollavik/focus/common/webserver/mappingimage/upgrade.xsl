<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Software upgrade: check the upgrade site, then download and install; AdminPage appends an image whose onload calls the functions below. -->
<xsl:template match="/admin">
<html>
<head><title>Upgrade</title>
<script type="text/javascript">
function enableButtons() { var b = document.getElementsByTagName('input'); for (var i = 0; i &lt; b.length; i++) b[i].disabled = false; }
function restartDelay() { setTimeout(function() { location.href = '/'; }, 180000); }
</script>
</head>
<body>
<h1>Upgrade</h1>
<p>
<a href="/AdminPage.class?type=adminPage.xsl&amp;sessionid={sessionid}">Admin</a> |
<a href="/AdminPage.class?type=userListEditor.xsl&amp;sessionid={sessionid}">Users</a> |
<a href="/AdminPage.class?type=proxyConfig.xsl&amp;sessionid={sessionid}">Proxy</a> |
<a href="/AdminPage.class?type=basicNetworking.xsl&amp;sessionid={sessionid}">Network</a> |
<a href="/AdminPage.class?type=log.xsl&amp;sessionid={sessionid}">Log</a> |
<a href="/AdminPage.class?type=upgrade.xsl&amp;sessionid={sessionid}">Upgrade</a> |
<a href="/AdminPage.class?type=adminPage.xsl&amp;action=logout&amp;sessionid={sessionid}">Log out</a>
</p>
<p>Installed version: <xsl:value-of select="upgrade/currentversion"/></p>
<p>Available version: <xsl:value-of select="upgrade/availableversion"/></p>
<p><xsl:value-of select="upgrade/statusmessage"/></p>
<p><xsl:value-of select="upgrade/waitmessage"/></p>
<form method="post" action="/AdminPage.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="upgrade.xsl"/>
<input type="submit" name="action" value="Check Now"/>
<xsl:if test="upgrade/available = '1' and upgrade/installing != '1'">
<input type="submit" name="action" value="Download and Install"/>
</xsl:if>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
