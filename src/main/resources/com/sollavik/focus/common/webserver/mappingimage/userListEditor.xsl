<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- User list editor: the users with their roles and passwords, one empty row for a new user, and the super-admin password. -->
<xsl:template match="/admin">
<html>
<head><title>Users</title></head>
<body>
<h1>Users</h1>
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
<input type="hidden" name="type" value="userListEditor.xsl"/>
<table border="1">
<tr><th>User ID</th><th>Role</th><th>Password</th></tr>
<xsl:for-each select="users/user">
<tr>
<td><input type="text" name="userid" value="{id}"/></td>
<td><xsl:call-template name="roles"><xsl:with-param name="role" select="role"/></xsl:call-template></td>
<td><input type="password" name="userpassword" value="{password}"/></td>
</tr>
</xsl:for-each>
<tr>
<td><input type="text" name="userid"/></td>
<td><xsl:call-template name="roles"><xsl:with-param name="role" select="'User'"/></xsl:call-template></td>
<td><input type="password" name="userpassword"/></td>
</tr>
</table>
<p>Super-admin password <input type="password" name="superadminpassword" value="{superadminpassword}"/></p>
<button type="submit" name="action" value="saveuserlist">Save</button>
</form>
</body>
</html>
</xsl:template>
<xsl:template name="roles">
<xsl:param name="role"/>
<select name="userclass">
<option value="User"><xsl:if test="$role = 'User'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>User</option>
<option value="Operator"><xsl:if test="$role = 'Operator'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Operator</option>
<option value="Administrator"><xsl:if test="$role = 'Administrator'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>Administrator</option>
<option value="API Integration"><xsl:if test="$role = 'API Integration'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>API Integration</option>
</select>
</xsl:template>
</xsl:stylesheet>
