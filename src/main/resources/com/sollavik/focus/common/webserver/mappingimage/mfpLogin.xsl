<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- MFP login: one field that takes a PTID, a release code or an e-mail address. -->
<xsl:template match="/page">
<html>
<head><title><xsl:value-of select="texts/PublicPageTitle"/></title></head>
<body>
<p><b><xsl:value-of select="statusmessage"/></b></p>
<p><xsl:value-of select="texts/PublicPageWelcome"/></p>
<form method="post" action="/mfp/MfpLogin.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="action" value="mfpLogin.xsl"/>
<xsl:value-of select="texts/PublicPagePrintReference"/><xsl:text> </xsl:text>
<input type="text" name="ptid"/>
<input type="submit" value="{texts/PublicPageFindButtonLabel}"/>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
