<?xml version="1.0" encoding="UTF-8"?>
<!-- Print cover page (PrintUtil.createCoverPageXML): the document's file name and its properties as an HTML page.
     Input: document/filename, document/properties/property/(name, value); parameter pageTitle. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:param name="pageTitle"/>
	<xsl:template match="/document">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title><xsl:value-of select="$pageTitle"/></title>
			</head>
			<body>
				<h1><xsl:value-of select="$pageTitle"/></h1>
				<h2><xsl:value-of select="filename"/></h2>
				<table>
					<xsl:for-each select="properties/property">
						<tr>
							<th align="left"><xsl:value-of select="name"/></th>
							<td><xsl:value-of select="value"/></td>
						</tr>
					</xsl:for-each>
				</table>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
