<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Network settings: DHCP or a fixed address; AdminPage appends any input error after the page. -->
<xsl:template match="/admin">
<html>
<head><title>Network</title></head>
<body>
<h1>Network</h1>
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
<input type="hidden" name="type" value="basicNetworking.xsl"/>
<p><input type="checkbox" name="fixedipbox" value="1"><xsl:if test="network/fixedip = '1'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if></input> Use a fixed IP address (else DHCP)</p>
<p>IP address <input type="text" name="ipaddress" value="{network/ipaddress}"/></p>
<p>Subnet mask <input type="text" name="subnetmask" value="{network/subnetmask}"/></p>
<p>Gateway <input type="text" name="gateway" value="{network/gateway}"/></p>
<p>DNS server 1 <input type="text" name="DNSserver1" value="{network/dns1}"/></p>
<p>DNS server 2 <input type="text" name="DNSserver2" value="{network/dns2}"/></p>
<p>DNS server 3 <input type="text" name="DNSserver3" value="{network/dns3}"/></p>
<p>Domain <input type="text" name="fixedipdomain" value="{network/domain}"/></p>
<input type="submit" name="action" value="Save and Apply"/>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
