<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Operator login: user name and password. -->
<xsl:template match="/page">
<html>
<head><title><xsl:value-of select="texts/OperatorPageTitle"/></title></head>
<body>
<h1><xsl:value-of select="texts/OperatorPageTitle"/></h1>
<p><xsl:value-of select="texts/OperatorPageWelcome"/></p>
<form method="post" action="/UserLogin.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="action" value="operatorLogin.xsl"/>
<p><xsl:value-of select="texts/OperatorPageUserID"/><xsl:text> </xsl:text><input type="text" name="username"/></p>
<p><xsl:value-of select="texts/OperatorPagePassword"/><xsl:text> </xsl:text><input type="password" name="password"/></p>
<input type="submit" value="OK"/>
</form>
<p><a href="/FocusHome.class?sessionid={sessionid}"><xsl:value-of select="texts/MainPage"/></a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
