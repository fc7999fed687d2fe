package com.ibm.ecm.mediator.p8;

import com.filenet.api.core.Document;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.p8.P8Annotation;
import com.ibm.ecm.util.p8.P8AnnotationExporter;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.json.java.JSONObject;
import com.ibm.json.xml.XMLToJSONTransformer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;
import org.xml.sax.SAXException;

/**
 * A Mediator object for handling requests from and to UI on P8 annotations of a
 * document
 */
public class P8AnnotationsMediator extends BaseMediator
{
	private static final long serialVersionUID = 1L;
	private static final String ANNOTATIONS_KEY = "annotations"; //$NON-NLS-1$
	private Document document;
	private P8Connection connection;
	/**
	 * When this is non-null, setDocument does not fetch annotations. It is filled either from
	 * incoming JSON or by the first setDocument call that has a connection.
	 */
	private JSONObject annotationObject = null;

	/**
	 * Constructor
	 * 
	 * @param request
	 * @param resources
	 * @param locale
	 */
	public P8AnnotationsMediator(HttpServletRequest request,
			MessageResources resources, Locale locale)
	{
		super(request, resources, locale);
	}

	/**
	 * {@inheritDoc}
	 */
	public JSONObject toJSONObject()
	{
		JSONObject jsonObject = super.toJSONObject();
		if (annotationObject != null)
			jsonObject.put(ANNOTATIONS_KEY, annotationObject);
		return jsonObject;
	}

	/**
	 * {@inheritDoc}
	 */
	public void fromJSONObject(JSONObject jsonObject)
	{
		super.fromJSONObject(jsonObject);
		// Annotations supplied in JSON take precedence: a later setDocument call keeps them and
		// does not query the server.
		if (jsonObject.containsKey(ANNOTATIONS_KEY))
			annotationObject = (JSONObject) jsonObject.get(ANNOTATIONS_KEY);
	}

	/**
	 * Sets the document for which to retrieve annotations
	 * 
	 * @param connection
	 *            P8Connection
	 * @param document
	 *            document
	 */
	public void setDocument(P8Connection connection, Document document)
	{
		final String methodName = "setDocument"; //$NON-NLS-1$
		this.connection = connection;
		this.document = document;
		try
		{
			// if annotations were not set via JSON
			// generate them based on the connection & document
			if (annotationObject == null && connection != null)
			{
				// The null check on connection guarantees a non-null XML string here. It is
				// encoded as UTF-8 bytes because the transformer reads a byte stream.
				byte[] byteData = getAnnotationsXml().getBytes("UTF8"); //$NON-NLS-1$
				ByteArrayInputStream bais = new ByteArrayInputStream(byteData);
				String jsonString = XMLToJSONTransformer.transform(bais);
				annotationObject = JSONObject.parse(jsonString);
			}
		}
		catch (UnsupportedEncodingException uee)
		{
			// Each failure is recorded for the UI through addError and leaves annotationObject
			// null.
			addError("error.exception.general", uee.getMessage()); //$NON-NLS-1$
			Logger.logError(this, methodName, "Annotation XML encoding", uee); //$NON-NLS-1$
		}
		catch (IOException ioe)
		{
			addError("error.exception.general", ioe.getMessage()); //$NON-NLS-1$
			Logger.logError(this, methodName, "Unable to parse JSON", ioe); //$NON-NLS-1$
		}
		catch (SAXException se)
		{
			addError("error.exception.general", se.getMessage()); //$NON-NLS-1$
			Logger.logError(this, methodName, "Invalid annotation XML", se); //$NON-NLS-1$
		}
	}

	/**
	 * @return the annotations
	 */
	public JSONObject getAnnotations()
	{
		return annotationObject;
	}

	/**
	 * Retrieves the annotations as XML for the document.
	 * @return XML annotations, or null if there is no connection.
	 */
	private String getAnnotationsXml()
	{
		String annotationsXml = null;
		if (connection != null)
		{
			UserContext uc = UserContext.get();
			// The connection's subject must be pushed before any calls to the content engine. The
			// finally block pops it so the thread's UserContext is restored even if fetching or
			// exporting throws.
			uc.pushSubject(connection.getSubject());
			try
			{
				List<P8Annotation> p8Annotations = P8Annotation
						.getDocumentAnnotations(request, connection, document);
				P8AnnotationExporter annotationExporter = new P8AnnotationExporter(
						p8Annotations, Logger.getLoggingContext(request));
				annotationsXml = annotationExporter.getAnnotationXml()
						.toString();
			}
			finally
			{
				uc.popSubject();
			}
		}
		return annotationsXml;
	}
}
