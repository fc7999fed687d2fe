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

/**
 * Annotation utilities.
 */
public class AnnotationUtil {

    private static TransformerFactory transformerFactory = TransformerFactory
            .newInstance();

    // re-use Template object (which are supposed to be thread safe)
    // and create a Transformer for each annotation
    private static Templates templates = null;

    private static Object templatesLock = new Object();

    /**
     * Prepare to apply XSL transform to annotation XML.
     *
     * @throws TransformerConfigurationException
     */
    public static void initialize(ServletContext servletContext)
            throws TransformerConfigurationException {

        // cache templates object for use
        if (templates == null) {
            // grab lock while initializing
            synchronized (templatesLock) {
                InputStream is =
                        servletContext.getResourceAsStream("/WEB-INF/xsl/Annot.xsl"); //$NON-NLS-1$
                // The stylesheet is compiled once and reused by every later transform.
                try {
                    templates =
                            transformerFactory.newTemplates(new StreamSource(is));
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } // templates == null 
    } // initialize()

    /**
     * Apply XSLT to OutputStream.
     * 
     * @param os
     * @param annotationInputStream
     * 
     * @throws TransformerException
     * @throws IOException 
     */
    public static void applyXslTransform(final OutputStream os,
            final InputStream annotationInputStream)
            throws TransformerException, IOException {

        // initialize() must have run first, or templates is still null here. The compiled
        // Templates are shared, but each call gets its own Transformer because Transformer
        // instances are not thread safe.
        final Transformer transformer = templates.newTransformer();

        final Source in = new StreamSource(annotationInputStream);
        final Result out = new StreamResult(os);

        transform(transformer, in, out);

    }

    /**
     * Apply XSLT to OutputStream.
     * 
     * @param os
     * @param annotationXml
     * 
     * @throws TransformerException
     */
    public static void applyXslTransform(final OutputStream os,
            final StringBuffer annotationXml) throws TransformerException {

        final Transformer transformer = templates.newTransformer();

        final Reader xmlReader = new StringReader(annotationXml.toString());
        final Source in = new StreamSource(xmlReader);
        final Result out = new StreamResult(os);
        transform(transformer, in, out);

        try {
            // A flush failure is only printed, so the caller still sees the transform as
            // successful.
            os.flush();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private static void transform(final Transformer transformer,
            final Source in, final Result out) throws TransformerException {

        // Forces UTF-8 output regardless of the encoding declared in the stylesheet.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$

        transformer.transform(in, out);

    }

    /**
     * Get inbound annotations declared in the <code>HttpServletRequest</code>.
     * 
     * @param request
     * 
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static List<InboundAnnotation> getInboundAnnotations(
            final HttpServletRequest request) throws IOException, SAXException,
            ParserConfigurationException {

        final String annotationUpdateXml = getAnnotationUpdateXml(request);

        return InboundAnnotation.getInboundAnnotations(annotationUpdateXml);
    }

    /**
     * Get inbound annotations from an XML string.
     * 
     * @param annotationUpdateXml
     * 
     * @throws IOException
     * @throws SAXException
     * @throws ParserConfigurationException
     */
    public static List<InboundAnnotation> getInboundAnnotations(
            final String annotationUpdateXml) throws IOException,
            SAXException, ParserConfigurationException {

        return InboundAnnotation.getInboundAnnotations(annotationUpdateXml);
    }

    /**
     * Gets the accumulated annotation update XML String from
     * <code>HttpServletRequest</code>.
     * 
     * @param request
     */
    public static String getAnnotationUpdateXml(
            final HttpServletRequest request) {

        //initialize the string object with fixed size get from request to avoid resizing
        String annoSize = request.getParameter("FnAnnoSize"); //$NON-NLS-1$
        // The size may arrive with a fraction, so it is parsed as a double and truncated ("1500.7"
        // becomes 1500). A missing parameter throws NullPointerException. A value too large for an
        // int saturates at Integer.MAX_VALUE.
        double sizeD = Double.parseDouble(annoSize);
        int size = (int) sizeD;

        // A missing or non-integer count throws NumberFormatException.
        final int fields =
                Integer.parseInt(request.getParameter("FnNumOfFields")); //$NON-NLS-1$

        // the declared size is only a hint; never reserve more than the chunks hold
        long total = 0L;
        // Chunk keys are padded to two digits: 1 gives "FnAnnoData01", 12 gives "FnAnnoData12",
        // 100 gives "FnAnnoData100". If fields is zero or negative, both loops are skipped and the
        // result is an empty string.
        for (int i = 1; i <= fields; i++) {
            final String chunkNumber =
                    i >= 10 ? Integer.toString(i) : "0" + i; //$NON-NLS-1$
            final String chunk = request.getParameter("FnAnnoData" + chunkNumber); //$NON-NLS-1$
            // A missing chunk counts as 4 because StringBuffer.append of a null String writes the
            // text "null".
            total += chunk != null ? chunk.length() : 4L;
        }
        // Capacity is the smaller of the declared size and the real chunk length, never below
        // zero. Example: FnAnnoSize "1500.0" with chunks totalling 1200 characters reserves 1200.
        // A negative size reserves 0.
        final int capacity = (int) Math.max(0L, Math.min((long) size, total));
        final StringBuffer sb = new StringBuffer(capacity);

        for (int i = 1; i <= fields; i++) {
            final String chunkNumber =
                    i >= 10 ? Integer.toString(i) : "0" + i; //$NON-NLS-1$
            final String chunkKey = "FnAnnoData" + chunkNumber; //$NON-NLS-1$
            final String chunk = request.getParameter(chunkKey);
            sb.append(chunk);
        }

        final String annotData = sb.toString();

        return annotData;
    }

    /**
     * Send Update Annotation Response.
     * 
     * @param response
     * @param newAnnotationIDs
     * @throws IOException
     */
    public static void sendUpdateAnnotationResponse(
            final HttpServletResponse response,
            final Map<InboundAnnotation, String> newAnnotationIDs)
            throws IOException {

        final StringBuffer sb = new StringBuffer();

        final Set<Map.Entry<InboundAnnotation, String>> entries =
                newAnnotationIDs.entrySet();
        // An empty map answers "OK". Otherwise the reply is "RESPONSE" followed by one "id=newId"
        // line per annotation, in map iteration order.
        if (entries.size() != 0) {
            sb.append("RESPONSE\n"); //$NON-NLS-1$
            final Iterator<Map.Entry<InboundAnnotation, String>> iterator =
                    entries.iterator();
            while (iterator.hasNext()) {
                final Map.Entry<com.ibm.ecm.viewone.InboundAnnotation, java.lang.String> entry =
                        iterator.next();
                final String key = entry.getKey().getId();
                final String value = entry.getValue();
                sb.append(key + "=" + value + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            sb.append("OK\n"); //$NON-NLS-1$
        }
        final String responseText = sb.toString();
        // Content length must be the UTF-8 byte count, not the character count, because non-ASCII
        // ids encode to more than one byte.
        final byte[] bytes = responseText.getBytes("UTF-8"); //$NON-NLS-1$
        response.setContentLength(bytes.length);
        final OutputStream out = response.getOutputStream();
        out.write(bytes);
        // Closing the stream commits the response body.
        out.close();
    }

    /**
     * Annotation update error response.
     * 
     * @param request
     * @param response
     * @param message
     */
    public static void sendErrorResponse(final HttpServletRequest request,
            final HttpServletResponse response, final String message) {

        try {
            writeError(request, response, message);
        } catch (final IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * Annotation update error response.
     * 
     * @param request
     * @param response
     * @param exception
     */
    public static void sendErrorResponse(final HttpServletRequest request,
            final HttpServletResponse response, final Exception exception) {

        try {
            writeError(request, response, exception.getMessage());
        } catch (final IOException e) {
            e.printStackTrace();
            // When writing the error fails, both that failure and the original exception are
            // printed.
            exception.printStackTrace();
        }
    }

    /**
     * Annotation update error response.
     * 
     * @param request
     * @param response
     * @param message
     *
     * @throws IOException
     */
    private static void writeError(final HttpServletRequest request,
            final HttpServletResponse response, final String message)
            throws IOException {

        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        Util.checkDisableMimeTypeSniffing(request, response, "text/plain", 0L);

        final Writer w = response.getWriter();
        // The message is appended as is. A null message, such as an exception without one,
        // produces "NOT OK: <dialog>null".
        w.write("NOT OK: <dialog>" + message); //$NON-NLS-1$
        w.flush();
    }
}
