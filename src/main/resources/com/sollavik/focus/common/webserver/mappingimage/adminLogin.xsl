<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Admin login: user name and password. -->
<xsl:template match="/page">
<html>
<head><title>Admin log in</title></head>
<body>
<h1>Admin log in</h1>
<form method="post" action="/AdminLogin.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="action" value="adminLogin.xsl"/>
<p>User ID<xsl:text> </xsl:text><input type="text" name="username"/></p>
<p>Password<xsl:text> </xsl:text><input type="password" name="password"/></p>
<input type="submit" value="OK"/>
</form>
<p><a href="/FocusHome.class?sessionid={sessionid}"><xsl:value-of select="texts/MainPage"/></a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
