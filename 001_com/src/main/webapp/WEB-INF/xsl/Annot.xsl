<?xml version="1.0" encoding="UTF-8"?>
<!-- P8 annotations for the viewer (AnnotationUtil.applyXslTransform, icn: getAnnotations): the FnAnnoList of the document's
     FnAnno elements that P8AnnotationExporter writes, copied as it is, the form that a save (P8AnnotationImporter) reads back. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>
	<xsl:template match="@*|node()">
		<xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
	</xsl:template>
</xsl:stylesheet>
