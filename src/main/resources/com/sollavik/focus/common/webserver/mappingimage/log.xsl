<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Log page: the log level and the log files; AdminPage appends the chosen log after the page. -->
<xsl:template match="/admin">
<html>
<head><title>Log</title></head>
<body>
<h1>Log</h1>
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
<input type="hidden" name="type" value="log.xsl"/>
<select name="loglevel">
<xsl:call-template name="level"><xsl:with-param name="name" select="'OFF'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'SEVERE'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'WARNING'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'INFO'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'CONFIG'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'FINE'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'FINER'"/></xsl:call-template>
<xsl:call-template name="level"><xsl:with-param name="name" select="'FINEST'"/></xsl:call-template>
</select>
<input type="submit" name="action" value="Save Log Level"/>
</form>
<ul>
<xsl:for-each select="log/file">
<li><a href="/AdminPage.class?type=log.xsl&amp;sessionid={/admin/sessionid}&amp;viewlogfile={.}"><xsl:value-of select="."/></a></li>
</xsl:for-each>
</ul>
</body>
</html>
</xsl:template>
<xsl:template name="level">
<xsl:param name="name"/>
<option value="{$name}"><xsl:if test="/admin/log/level = $name"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="$name"/></option>
</xsl:template>
</xsl:stylesheet>
