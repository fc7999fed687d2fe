/*
 * Servlet helpers for annotation requests and replies. initialize compiles an XSL stylesheet once
 * into shared Templates, and each applyXslTransform builds a fresh Transformer from it to write
 * UTF-8 output. getAnnotationUpdateXml joins update XML that was posted as numbered request
 * parameters and hands it to InboundAnnotation for parsing into objects. The send methods write
 * plain-text replies: "RESPONSE" with id pairs, "OK", or "NOT OK: <dialog>" followed by a message.
 * initialize must have found the stylesheet before either transform is called, since both
 * dereference templates.
 */
package com.ibm.ecm.viewone;

import com.hcl.security.annotation.SuppressSecurityTrace;
import com.ibm.ecm.serviceability.Logger;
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

public class AnnotationUtil
{
	private static TransformerFactory transformerFactory =TransformerFactory.newInstance();
	/**
	 * Volatile so the unlocked null check in initialize sees a fully built object; Templates can
	 * be shared across threads, while each Transformer is made per call because a Transformer is
	 * not thread-safe.
	 */
	private static volatile Templates templates = null;
	private static Object templatesLock = new Object();
	
	public static void initialize(ServletContext servletContext)
	throws TransformerConfigurationException
	{
		if (templates == null)
		{
			synchronized(templatesLock)
			{
				// Second check under the lock: another thread may have compiled the stylesheet
				// while this one waited.
				if (templates != null)
				{
					return;
				}
				InputStream is = servletContext.getResourceAsStream("/WEB-INF/xsl/Annot.xsl");
				// If the resource is missing, templates stays null and a later initialize call
				// tries again.
				if (is != null)
				{
					try
					{
						templates = transformerFactory.newTemplates(new StreamSource(is));
					}
					finally
					{
						try
						{
							is.close();
						}
						catch (IOException e)
						{
							Logger.logError(AnnotationUtil.class, "initialize", e);
						}
					}
					Logger.logDebug(AnnotationUtil.class, "initialize", "initialized Annot.xsl");
				}
				else
				{
					Logger.logDebug(AnnotationUtil.class, "initialize", "Annot.xsl not found");
				}
			}
		}
	}
	
	public static void applyXslTransform(
		OutputStream os,
		InputStream is)
	throws TransformerException, IOException
	{
		// The caller owns both streams; they are neither flushed nor closed here.
		Transformer transformer = templates.newTransformer();
		Source in = new StreamSource(is);
		Result out = new StreamResult(os);
		transform(transformer, in, out);
	}

	public static void applyXslTransform(
			OutputStream os,
			StringBuffer annotationXml)
	        throws TransformerException
	{
		Transformer transformer = templates.newTransformer();
		Reader xmlReader = new StringReader(annotationXml.toString());
		Source in = new StreamSource(xmlReader);
		Result out = new StreamResult(os);
		transform(transformer, in, out);
		try
		{
			// A flush failure is only logged, so the caller is not told that output may be
			// incomplete.
			os.flush();
		}
		catch (IOException e)
		{
			Logger.logError(AnnotationUtil.class, "applyXslTransform", e);
		}
	}
	private static void transform(
			Transformer transformer,
			Source in,
			Result out)
	throws TransformerException
	{
		// Set on each new Transformer, so the output is always declared and written as UTF-8
		// whatever the stylesheet says.
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(in, out);
	}

	public static List<InboundAnnotation> getInboundAnnotations(HttpServletRequest request)
	throws IOException, SAXException, ParserConfigurationException
	{
		String annotationUpdateXml = getAnnotationUpdateXml(request);
		return InboundAnnotation.getInboundAnnotations(annotationUpdateXml);
	}

	public static List<InboundAnnotation> getInboundAnnotations(String annotationUpdateXml)
	throws IOException, SAXException, ParserConfigurationException
	{
		return InboundAnnotation.getInboundAnnotations(annotationUpdateXml);
	}
	
	// Get the annotation update XML from the request, joining the chunks it was split into.
	public static String getAnnotationUpdateXml(HttpServletRequest request)
	{
		// The size of the annotation.
		String annoSize = request.getParameter("FnAnnoSize");
		// Convert the string value to a count.
		double sizeD = Double.parseDouble(annoSize);
		// Convert to an integer value.
		int size = (int) sizeD;
		
		// The annotation data arrives in this request, so it cannot be larger than the request body.
		int contentLength = request.getContentLength();
		// Pre-sizes the buffer only when 0 <= size <= contentLength. For example, FnAnnoSize
		// "2048.0" with a 5000-byte body gives capacity 2048. An unknown length (-1) or a larger
		// claimed size falls back to the default capacity. A missing or non-numeric FnAnnoSize or
		// FnNumOfFields throws from the parse calls.
		StringBuffer sb = (size >= 0 && size <= contentLength) ? new StringBuffer(size) : new StringBuffer();
		
		// This call retrieves the number of chunks.
		int fields = Integer.parseInt(request.getParameter("FnNumOfFields"));
		
		// This loop retrieves the data, and builds a string representation.
		for (int i = 1; i <= fields; i++)
		{
			// Chunk parameters are numbered with at least two digits.
			String chunkNumber = "";
			// Index 3 gives key "FnAnnoData03" and 12 gives "FnAnnoData12"; with zero or a
			// negative field count the loop never runs and an empty string is returned.
			if (i >= 10)
			{
				chunkNumber = Integer.toString(i);
			}
			else
			{
				chunkNumber = "0" + i;
			}
			String chunkKey = "FnAnnoData" +  chunkNumber;
			String chunk = request.getParameter(chunkKey);
			// Chunks are appended in numeric order. A missing chunk parameter is null, and
			// StringBuffer.append writes it as the four characters "null".
			sb.append(chunk);
		}


		String annotData = sb.toString();
		
		return annotData;
	}
	
	public static void sendUpdateAnnotationResponse(
		HttpServletResponse response,
		Map<InboundAnnotation, String> newAnnotationIDs)
	throws IOException
	{
		StringBuffer sb = new StringBuffer();
		Set<Map.Entry<InboundAnnotation, String>> entries = newAnnotationIDs.entrySet();
		// An empty map means nothing new needs reporting, so the body is just "OK\n".
		if (entries.size() != 0)
		{
			sb.append("RESPONSE\n");
			Iterator<Map.Entry<InboundAnnotation, String>> iterator = entries.iterator();
			while (iterator.hasNext())
			{
				Map.Entry<InboundAnnotation, String> entry = iterator.next();
				// Each line pairs the inbound annotation's upper-cased F_ID with its new id, for
				// example "{AB12}={CD34}\n".
				String key = entry.getKey().getId();
				String value = entry.getValue();
				sb.append(key + "=" + value + "\n");
			}
		}
		else
		{
			sb.append("OK\n");
		}
        String responseText = sb.toString();
        byte[] bytes = responseText.getBytes("UTF-8");
        // The length comes from the UTF-8 byte count rather than the character count, so
        // multi-byte characters are sized correctly.
        response.setContentLength(bytes.length);
        OutputStream out = response.getOutputStream();
		out.write(bytes);
		out.close();
	}
	
	public static void sendErrorResponse(
			HttpServletRequest request, 
			HttpServletResponse response, 
			String message)
	{
		try
		{
			writeError(request, response, message);
		}
		catch (IOException e)
		{
			Logger.logError(AnnotationUtil.class, "sendErrorResponse", e);
		}
	}
	
	public static void sendErrorResponse(
		HttpServletRequest request, 
		HttpServletResponse response, 
		Exception exception)
	{
		try
		{
			// A null exception message is written as "null" after the prefix.
			writeError(request, response, exception.getMessage());
		}
		catch (IOException e)
		{
			// Both the write failure and the original exception are logged only when writing the
			// reply failed.
			Logger.logError(AnnotationUtil.class, "sendErrorResponse", e);
			Logger.logError(AnnotationUtil.class, "sendErrorResponse", exception);
		}
	}
	
	@SuppressSecurityTrace
	private static void writeError(
		HttpServletRequest request, 
		HttpServletResponse response, 
		String message)
	throws IOException
	{
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		Util.checkDisableMimeTypeSniffing(request, response, "text/plain", 0L);
        Writer w = response.getWriter();
        // No content length is set here, and the stream is flushed but left open.
        w.write("NOT OK: <dialog>" + message);
        w.flush();
	}
}
