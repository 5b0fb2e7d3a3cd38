<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Home page: the ways to log in and the languages offered. -->
<xsl:template match="/page">
<html>
<head><title><xsl:value-of select="texts/HomePageTitle"/></title></head>
<body>
<h1><xsl:value-of select="texts/HomePageTitle"/></h1>
<p><xsl:value-of select="texts/HomePageWelcome"/></p>
<ul>
<li><a href="/FocusLogin.class?action=Public&amp;sessionid={sessionid}"><xsl:value-of select="texts/PublicLogInPrompt"/></a></li>
<li><a href="/FocusLogin.class?action=Members&amp;sessionid={sessionid}"><xsl:value-of select="texts/MemberLogInPrompt"/></a></li>
<li><a href="/FocusLogin.class?action=Operator&amp;sessionid={sessionid}"><xsl:value-of select="texts/OperatorLogInPrompt"/></a></li>
<li><a href="/FocusLogin.class?action=Admin&amp;sessionid={sessionid}">Admin</a></li>
</ul>
<p>
<xsl:for-each select="languages/language">
<a href="/FocusHome.class?sessionid={/page/sessionid}&amp;lang={.}"><xsl:value-of select="."/></a><xsl:text> </xsl:text>
</xsl:for-each>
</p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
