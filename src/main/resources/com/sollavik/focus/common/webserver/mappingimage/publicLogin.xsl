<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Public login: one field that takes a PTID, a release code or an e-mail address. -->
<xsl:template match="/page">
<html>
<head><title><xsl:value-of select="texts/PublicPageTitle"/></title></head>
<body>
<h1><xsl:value-of select="texts/PublicPageTitle"/></h1>
<p><xsl:value-of select="texts/PublicPageWelcome"/></p>
<form method="post" action="/UserLogin.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="action" value="publicLogin.xsl"/>
<xsl:value-of select="texts/PublicPagePrintReference"/><xsl:text> </xsl:text>
<input type="text" name="ptid"/>
<input type="submit" value="{texts/PublicPageFindButtonLabel}"/>
</form>
<p><a href="/FocusHome.class?sessionid={sessionid}"><xsl:value-of select="texts/MainPage"/></a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
