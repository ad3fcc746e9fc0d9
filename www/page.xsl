<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:param name="name">world</xsl:param>
	<xsl:template match="/">
		<html><body><h1><xsl:value-of select="page/title"/></h1><p>Hello, <xsl:value-of select="$name"/></p></body></html>
	</xsl:template>
</xsl:stylesheet>
