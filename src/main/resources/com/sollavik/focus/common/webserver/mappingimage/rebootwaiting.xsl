<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<!-- Shown while the new network settings are applied. -->
<xsl:template match="/admin">
<html>
<head><title>Please wait</title></head>
<body>
<h1>Please wait</h1>
<p>The network settings are being applied and the network restarts.  Reconnect to the new address in about a minute.</p>
<p><a href="/">Home</a></p>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
