<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<!-- the task setup page of a task's settings: one line per setting, its label and value -->
	<xsl:output method="html"/>
	<xsl:template match="/">
		<ul>
			<xsl:for-each select="//V">
				<li title="{@tip}"><xsl:value-of select="@n"/>=<xsl:value-of select="."/></li>
			</xsl:for-each>
		</ul>
	</xsl:template>
</xsl:stylesheet>
