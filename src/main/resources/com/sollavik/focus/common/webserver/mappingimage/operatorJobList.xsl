<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Operator job list: every job of the printer scope, with print, delete and pause. -->
<xsl:template match="/page">
<xsl:variable name="list" select="concat('/PrintJobList.class?type=operatorJobList.xsl&amp;sessionid=', sessionid, '&amp;sortname=')"/>
<html>
<head><title><xsl:value-of select="texts/QueueMonitorPageTitle"/></title></head>
<body>
<h1><xsl:value-of select="texts/QueueMonitorPageTitle"/></h1>
<p><xsl:value-of select="user"/></p>
<p><xsl:value-of select="texts/QueueMonitorPageWelcome"/></p>
<form method="post" action="/PrintJobList.class">
<input type="hidden" name="sessionid" value="{sessionid}"/>
<input type="hidden" name="type" value="operatorJobList.xsl"/>
<table border="1">
<tr>
<th></th>
<th><a href="{$list}requestid"><xsl:value-of select="texts/QueueMonitorPageJobid"/></a></th>
<th><a href="{$list}ptid"><xsl:value-of select="texts/QueueMonitorPageReference"/></a></th>
<th><a href="{$list}requestname">Name</a></th>
<th><a href="{$list}owner"><xsl:value-of select="texts/QueueMonitorPageOwner"/></a></th>
<th><a href="{$list}printerid"><xsl:value-of select="texts/QueueMonitorPagePrinterid"/></a></th>
<th><a href="{$list}pages"><xsl:value-of select="texts/QueueMonitorPagePages"/></a></th>
<th><a href="{$list}size"><xsl:value-of select="texts/QueueMonitorPageSize"/></a></th>
<th><a href="{$list}time"><xsl:value-of select="texts/QueueMonitorPageTime"/></a></th>
<th><xsl:value-of select="texts/QueueMonitorPageStatus"/></th>
</tr>
<xsl:for-each select="jobs/job">
<tr>
<td><input type="checkbox" name="jobID" value="{id}"/></td>
<td><xsl:value-of select="id"/></td>
<td><xsl:value-of select="ptid"/></td>
<td><xsl:value-of select="name"/></td>
<td><xsl:value-of select="owner"/></td>
<td><xsl:value-of select="printer"/></td>
<td><xsl:value-of select="pages"/></td>
<td><xsl:value-of select="size"/></td>
<td><xsl:value-of select="time"/></td>
<td><xsl:value-of select="status"/></td>
</tr>
</xsl:for-each>
</table>
<p><xsl:value-of select="jobcount"/><xsl:text> </xsl:text><xsl:value-of select="texts/QueueMonitorPageJobs"/></p>
<input type="submit" name="action" value="{texts/QueueMonitorPagePrint}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageDelete}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPagePause}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageDeleteAll}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageRefresh}"/>
<input type="submit" name="action" value="{texts/QueueMonitorPageLogout}"/>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
