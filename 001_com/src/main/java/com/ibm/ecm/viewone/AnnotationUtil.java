/*
 * Converts annotation XML for the viewer and handles the HTTP side of annotation updates. One
 * compiled stylesheet, loaded from the web application by initialize, is shared by both
 * applyXslTransform variants. Each variant makes a fresh Transformer from it and writes UTF-8
 * output. Incoming update requests are rebuilt from numbered form-field chunks into one XML
 * string, which InboundAnnotation then parses. Replies go back as plain text, either the list of
 * new annotation ids or an error line beginning with NOT OK.
 */
package com.ibm.ecm.viewone;

import com.ibm.ecm.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.SAXException;

@SuppressWarnings("nls")
public class AnnotationUtil {
	
	/**
	 * Shared factory with external DTD access disabled where the implementation supports that
	 * attribute. An unsupported attribute is tolerated so class loading does not fail.
	 */
	private static TransformerFactory transformerFactory = createTransformerFactory();
	
	/**
	 * Stays null until initialize runs, and both transform methods dereference it, so initialize
	 * must be called before any transform.
	 */
	private static Templates templates = null;
	private static Object templatesLock = new Object();
	
	private static TransformerFactory createTransformerFactory() {
		TransformerFactory factory = TransformerFactory.newInstance();
		try {
			// Do not resolve external DTDs of the transformed annotation XML
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		} catch (IllegalArgumentException e) {
			// attribute not supported by this implementation
		}
		return factory;
	}
	
	public static void initialize(ServletContext servletContext) throws TransformerConfigurationException {
		if(templates==null) {
			synchronized(templatesLock) {
				InputStream is = servletContext.getResourceAsStream("/WEB-INF/xsl/Annot.xsl");
				try {
					// The finally block closes the resource stream whether or not compilation
					// succeeds, and skips it if the resource was not found.
					templates = transformerFactory.newTemplates(new StreamSource(is));
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							// ignore close failure
						}
					}
				}
			}
		}
	}
	
	public static void applyXslTransform(OutputStream os, InputStream is)
	throws TransformerException, IOException {
		// Templates can be shared across threads but a Transformer cannot, so each call creates
		// its own.
		Transformer transformer = templates.newTransformer();
		
		Source in = new StreamSource(is);
		Result out = new StreamResult(os);
		
		transform(transformer, in, out);
	}
	
	public static void applyXslTransform(OutputStream os, StringBuffer annotationXml)
	throws TransformerException {
		Transformer transformer = templates.newTransformer();
		Reader xmlReader = new StringReader(annotationXml.toString());
		
		Source in = new StreamSource(xmlReader);
		Result out = new StreamResult(os);
		
		transform(transformer, in, out);
		
		try{
			os.flush();
		} catch(IOException e){
			e.printStackTrace();
		}
	}
	
	private static void transform(Transformer transformer, Source in, Result out)
	throws TransformerException {
		// Setting the encoding on every transformer makes both entry points emit UTF-8, overriding
		// the stylesheet's own output declaration.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(in, out);
	}
	
	public static List<InboundAnnotation> getInboundAnnotations(HttpServletRequest request)
	throws IOException, SAXException, ParserConfigurationException{
		String annotationUpdateXml = getAnnotationUpdateXml(request);
		return InboundAnnotation.getInboundAnnotations(annotationUpdateXml);
	}

	public static List<InboundAnnotation> getInboundAnnotations(String annotationUpdateXml)
	throws IOException, SAXException, ParserConfigurationException{
		return InboundAnnotation.getInboundAnnotations(annotationUpdateXml);
	}
	
	public static String getAnnotationUpdateXml(HttpServletRequest request){
		// The annotation data is sent in FnNumOfFields chunks named FnAnnoData01, FnAnnoData02, ...
		// with the total size given in FnAnnoSize.
		String annoSize = request.getParameter("FnAnnoSize");
		// The size is parsed as a double and truncated, so 5000.0 becomes 5000. A missing or
		// non-numeric value throws a runtime exception.
		double sizeD = Double.parseDouble(annoSize);
		int size = (int)sizeD;

		// FnAnnoSize only presizes the buffer; it cannot exceed the data actually sent with the request.
		int initialCapacity = Math.max(0, Math.min(size, request.getContentLength()));
		// Example: FnAnnoSize 5000 with a 3000-byte request body gives capacity 3000. An unknown
		// content length of -1 gives 0, and the buffer grows as chunks are appended.
		StringBuffer sb = new StringBuffer(initialCapacity);

		int fields = Integer.parseInt(request.getParameter("FnNumOfFields"));
		for(int i=1; i<=fields; i++) {
			// Numbers below ten are zero-padded to two digits, so i=1 reads FnAnnoData01 and i=12
			// reads FnAnnoData12.
			String chunkNumber = i >= 10 ? Integer.toString(i) : "0" + i;
			String chunkKey = "FnAnnoData" + chunkNumber;
			String chunk = request.getParameter(chunkKey);

 			// Chunks are joined with no separator, so the loop order fixes the order of the XML
 			// text.
 			sb.append(chunk);
		}
		String annotData = sb.toString();

		return annotData;
	}
	
	/**
	 *  Send the keys and objIds of the annotations as response. The format for response is:
	 *  RESPONSE \n [key_1id=objid_1 \n] [...] [keynid=objid_n \n]
	 * @param response
	 * @param newAnnotationIDs
	 * @throws IOException 
	 */
	public static void sendUpdateAnnotationResponse(HttpServletResponse response, Map<InboundAnnotation, String> newAnnotationIDs) 
		throws IOException {
		StringBuffer sb = new StringBuffer();
		
		// add each obId to the StringBuffer
		Set<Map.Entry<InboundAnnotation, String>> entries = newAnnotationIDs.entrySet();
		// An empty map yields the single line OK. Otherwise each line pairs the request's
		// annotation id with its new object id, for example RESPONSE followed by a1=obj7.
		if(entries.size()!=0) {
			sb.append("RESPONSE\n");
			for(Iterator<Map.Entry<InboundAnnotation, String>> iterator = entries.iterator(); iterator.hasNext();) {
				Map.Entry<InboundAnnotation, String> entry = iterator.next();
				String key = entry.getKey().getId();
				String value = entry.getValue();
				
				sb.append(key + "=" + value + "\n");
			}
		}
		else {
			sb.append("OK\n");
		}
		String responseText = sb.toString();
		// The content length comes from the UTF-8 byte count rather than the character count, so
		// non-ASCII ids are measured correctly.
		byte[] bytes = responseText.getBytes("UTF-8");
		response.setContentLength(bytes.length);
		OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.close();
	}

	
	/**
	 * Write a generic error to the response as plain text.
	 * 
	 * @param request
	 * @param response
	 * @param message the error message
	 */
	public static void sendErrorResponse(HttpServletRequest request, HttpServletResponse response, String message){	
		try {
			writeError(request, response, message);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	public static void sendErrorResponse(HttpServletRequest request, HttpServletResponse response, Exception exception){	
		try {
			// Only the exception message reaches the client. Stack traces are printed only when
			// writing the reply itself fails.
			writeError(request, response, exception.getMessage());
		}
		catch (IOException e) {
			e.printStackTrace();
			exception.printStackTrace();
		}
	}
	
	private static void writeError(HttpServletRequest request, HttpServletResponse response, String message) throws IOException{	
		response.setContentType("text/plain");
		Util.checkDisableMimeTypeSniffing(request, response, "text/plain", 0);
		Writer w = response.getWriter();
		w.write("NOT OK: <dialog>" + message);
		w.flush();
	}


}
