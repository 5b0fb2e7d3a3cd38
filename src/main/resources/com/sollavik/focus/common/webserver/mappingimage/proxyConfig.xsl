<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Proxy settings; AdminPage appends any input error after the page. -->
<xsl:template match="/admin">
<html>
<head><title>Proxy</title></head>
<body>
<h1>Proxy</h1>
<p>
<a href="/AdminPage.class?type=adminPage.xsl&amp;sessionid={sessionid}">Admin</a> |
<a href="/AdminPage.class?type=userListEditor.xsl&amp;sessionid={sessionid}">Users</a> |
<a href="/AdminPage.class?type=proxyConfig.xsl&amp;sessionid={sessionid}">Proxy</a> |
<a href="/AdminPage.class?type=basicNetworking.xsl&amp;sessionid={sessionid}">Network</a> |
<a href="/AdminPage.class?type=log.xsl&amp;sessionid={sessionid}">Log</a> |
<a href="/AdminPage.class?type=upgrade.xsl&amp;sessionid={sessionid}">Upgrade</a> |
<a href="/AdminPage.class?type=adminPage.xsl&amp;action=logout&amp;sessionid={sessionid}">Log out</a>
</p>
<form method="post" action="/AdminPage.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="proxyConfig.xsl"/>
<p><input type="checkbox" name="enableproxy" value="1"><xsl:if test="proxy/enabled = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Use a proxy</p>
<p><input type="radio" name="autodiscovery" value="autodiscoverproxy"><xsl:if test="proxy/autodiscovery = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Discover the proxy
<input type="radio" name="autodiscovery" value="manual"><xsl:if test="proxy/autodiscovery != '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Use this proxy:</p>
<p>Address <input type="text" name="proxyaddress" value="{proxy/address}"/></p>
<p>Port <input type="text" name="proxyport" value="{proxy/port}"/></p>
<p>User <input type="text" name="proxyuser" value="{proxy/user}"/></p>
<p>Password <input type="password" name="proxypassword1" value="{proxy/password}"/></p>
<p>Password again <input type="password" name="proxypassword2" value="{proxy/password}"/></p>
<input type="submit" name="action" value="Save and Test"/>
<input type="submit" name="action" value="Discover Now"/>
</form>
<p>Proxy host: <xsl:value-of select="proxy/status"/></p>
<p>HTTP test: <xsl:value-of select="proxy/httptest"/></p>
<p>HTTPS test: <xsl:value-of select="proxy/httpstest"/></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
