package com.ibm.ecm.util.p8;

import com.ibm.ecm.serviceability.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;

/**
 * Writes the annotations of a document as one XML document for the viewers: an FnAnnoList
 * element holding the FnAnno element of each annotation (see {@link P8Annotation#getXml()}).
 * The import side, {@link P8AnnotationImporter}, reads the FnAnno elements back.
 */
public class P8AnnotationExporter {

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	/** the servlet context of the web application, once initialized */
	private static ServletContext servletContext = null;

	private final List<P8Annotation> annotations;

	private final Logger.LoggingContext loggingContext;

	/**
	 * Records the web application's servlet context; the first call wins and later calls are
	 * ignored.
	 */
	public static synchronized void initialize(ServletContext context) {
		if (servletContext == null && context != null) {
			servletContext = context;
			Logger.logDebug(P8AnnotationExporter.class, "initialize", (Logger.LoggingContext) null, "annotation exporter initialized for "
					+ context.getContextPath());
		}
	}

	public P8AnnotationExporter(List<P8Annotation> annotations, Logger.LoggingContext loggingContext) {
		this.annotations = annotations == null ? new ArrayList<P8Annotation>() : annotations;
		this.loggingContext = loggingContext;
	}

	/**
	 * The XML of all the annotations, in list order.
	 */
	public StringBuffer getAnnotationXml() {
		StringBuffer xml = new StringBuffer(XML_HEADER);
		xml.append("<FnAnnoList>\n");
		for (P8Annotation annotation : annotations) {
			xml.append(annotation.getXml());
		}
		xml.append("</FnAnnoList>\n");
		Logger.logDebug(this, "getAnnotationXml", loggingContext, "exported " + annotations.size() + " annotations");
		return xml;
	}

	/**
	 * Writes the annotation XML to the stream in UTF-8.
	 */
	public void export(ServletOutputStream out) throws IOException {
		out.write(getAnnotationXml().toString().getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * The XML of redactions grouped by page: a Redactions element with one Page element (number
	 * attribute) per page in page order, holding the XML of each redaction on that page.
	 */
	public static String getRedactionXml(TreeMap<Integer, ArrayList<String>> redactionsByPage) {
		StringBuilder xml = new StringBuilder(XML_HEADER);
		xml.append("<Redactions>\n");
		for (Map.Entry<Integer, ArrayList<String>> page : redactionsByPage.entrySet()) {
			xml.append("    <Page number=\"").append(page.getKey()).append("\">\n");
			for (String redaction : page.getValue()) {
				xml.append(redaction).append("\n");
			}
			xml.append("    </Page>\n");
		}
		xml.append("</Redactions>\n");
		return xml.toString();
	}
}
