<?xml version="1.0" encoding="UTF-8"?>
<!-- Print annotation summary page (PrintUtil.createAnnotationSummaryPageUsingHTML): one table row for each element under
     the root of the annotation XML given, one cell for each of its child elements; parameters pageTitle, pageLabel,
     className, modifiedDate, annotValue (column headings) and noAnnotations (text when there are none). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="html" encoding="UTF-8" indent="yes"/>
	<xsl:param name="pageTitle"/>
	<xsl:param name="pageLabel"/>
	<xsl:param name="className"/>
	<xsl:param name="modifiedDate"/>
	<xsl:param name="annotValue"/>
	<xsl:param name="noAnnotations"/>
	<xsl:template match="/*">
		<html>
			<head>
				<meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
				<title><xsl:value-of select="$pageTitle"/></title>
			</head>
			<body>
				<h1><xsl:value-of select="$pageTitle"/></h1>
				<xsl:choose>
					<xsl:when test="*">
						<table>
							<tr>
								<th><xsl:value-of select="$pageLabel"/></th>
								<th><xsl:value-of select="$className"/></th>
								<th><xsl:value-of select="$modifiedDate"/></th>
								<th><xsl:value-of select="$annotValue"/></th>
							</tr>
							<xsl:for-each select="*">
								<tr>
									<xsl:for-each select="*">
										<td><xsl:value-of select="."/></td>
									</xsl:for-each>
								</tr>
							</xsl:for-each>
						</table>
					</xsl:when>
					<xsl:otherwise>
						<p><xsl:value-of select="$noAnnotations"/></p>
					</xsl:otherwise>
				</xsl:choose>
			</body>
		</html>
	</xsl:template>
</xsl:stylesheet>
