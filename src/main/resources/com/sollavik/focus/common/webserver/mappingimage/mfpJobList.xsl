<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- MFP job list: one page of the session's jobs, with print, delete and pause. -->
<xsl:template match="/page">
<html>
<head><title><xsl:value-of select="texts/QueueMonitorPageTitle"/></title></head>
<body>
<p><b><xsl:value-of select="statusmessage"/></b></p>
<form method="post" action="/mfp/MfpJobList.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="mfpJobList.xsl"/>
<input type="hidden" name="sortpage" value="{pagenumber}"/>
<table border="1">
<xsl:for-each select="jobs/job">
<tr>
<td><input type="checkbox" name="jobID" value="{id}"/></td>
<td><xsl:value-of select="name"/></td>
<td><xsl:value-of select="pages"/></td>
<td><xsl:value-of select="status"/></td>
</tr>
</xsl:for-each>
</table>
<input type="submit" name="action" value="{texts/QueueMonitorPagePrint}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageDelete}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPagePause}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageRefresh}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageLogout}"/>
</form>
<xsl:if test="pagenumber &gt; 1">
<form method="post" action="/mfp/MfpJobList.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="mfpJobList.xsl"/>
<input type="hidden" name="sortpage" value="{pagenumber - 1}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPagePrevious}"/>
</form>
</xsl:if>
<p><xsl:value-of select="pagenumber"/><xsl:text> </xsl:text><xsl:value-of select="texts/QueueMonitorPageOf"/><xsl:text> </xsl:text><xsl:value-of select="pagecount"/></p>
<xsl:if test="pagenumber &lt; pagecount">
<form method="post" action="/mfp/MfpJobList.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="mfpJobList.xsl"/>
<input type="hidden" name="sortpage" value="{pagenumber + 1}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageNext}"/>
</form>
</xsl:if>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
