<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Admin console main page: display settings, the licence and upgrade site tests and the Print Valet list. -->
<xsl:template match="/admin">
<html>
<head><title>Admin</title></head>
<body>
<h1>Admin</h1>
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
<input type="hidden" name="type" value="adminPage.xsl"/>
<p><input type="checkbox" name="enablemacaddress" value="1"><xsl:if test="settings/enablemacaddress = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Show MAC address</p>
<p><input type="checkbox" name="enableipaddress" value="1"><xsl:if test="settings/enableipaddress = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Show IP address</p>
<p><input type="checkbox" name="enablesshserver" value="1"><xsl:if test="settings/enablesshserver = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> SSH server</p>
<input type="submit" name="action" value="Save Settings"/>
</form>
<form method="post" action="/AdminPage.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="adminPage.xsl"/>
<button type="submit" name="action" value="testpdslicense">Test licence</button>
<button type="submit" name="action" value="testserversite">Test upgrade site</button>
</form>
<p><xsl:value-of select="serversitemessage"/></p>
<h2>Print Valet</h2>
<form method="post" action="/AdminPage.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="adminPage.xsl"/>
<table border="1">
<tr><th>Enabled</th><th>Port</th><th>Language</th><th>Printer</th></tr>
<xsl:for-each select="printvalets/printvalet">
<tr>
<td><input type="hidden" name="item" value="{portname}"/><input type="checkbox" name="item{position() - 1}"><xsl:if test="enabled = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input></td>
<td><input type="text" name="portname" value="{portname}"/></td>
<td><input type="text" name="defaultLang"><xsl:attribute name="value"><xsl:call-template name="languageName"><xsl:with-param name="code" select="language"/></xsl:call-template></xsl:attribute></input></td>
<td><input type="text" name="printerassociation" value="{printerassociation}"/></td>
</tr>
</xsl:for-each>
<tr>
<td><input type="hidden" name="item" value=""/><input type="checkbox" name="enabled"/></td>
<td><input type="text" name="portname"/></td>
<td><input type="text" name="defaultLang" value="english"/></td>
<td><input type="text" name="printerassociation"/></td>
</tr>
</table>
<input type="submit" name="action" value="SavePrintValetList"/>
</form>
</body>
</html>
</xsl:template>
<!-- The language names AdminPage reads back into language codes. -->
<xsl:template name="languageName">
<xsl:param name="code"/>
<xsl:choose>
<xsl:when test="$code = 'nl'">dutch</xsl:when>
<xsl:when test="$code = 'fr'">french</xsl:when>
<xsl:when test="$code = 'de'">german</xsl:when>
<xsl:when test="$code = 'it'">italian</xsl:when>
<xsl:when test="$code = 'es'">spanish</xsl:when>
<xsl:when test="$code = 'pt'">portuguese</xsl:when>
<xsl:when test="$code = 'jp'">japanese</xsl:when>
<xsl:when test="$code = 'zh'">chinese</xsl:when>
<xsl:when test="$code = 'th'">thai</xsl:when>
<xsl:otherwise>english</xsl:otherwise>
</xsl:choose>
</xsl:template>
</xsl:stylesheet>
