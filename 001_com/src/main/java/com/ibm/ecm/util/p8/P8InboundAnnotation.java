/*
 * Turns client-sent annotation XML into one object per annotation and checks each with the Content
 * Engine annotation validator when that class can be loaded. getInboundAnnotations splits an
 * update document at its FnAnno elements; the constructor then moves the STATE attribute into
 * operation and reads ids, page and redaction values from the PropDesc attributes. validate
 * serializes the current element, calls the validator by reflection and turns its engine error
 * codes into readable messages. setAnnotId writes a new id into both the fields and the PropDesc
 * attributes, so later serialization carries it.
 */
package com.ibm.ecm.util.p8;

import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class P8InboundAnnotation extends P8BaseAnnotation
{
	private static final String ANNOTATION_VALIDATOR_CLASS = "com.filenet.engine.is.pd.AnnotValidator";
	/* Content Engine method uses AnnotValidator.validate(InputStream, String, String) */
	private static final String ANNOTATION_VALIDATOR_METHOD = "validate";
	// Content Engine error codes
	private static ExceptionCode IS_ANNOT_TOO_LARGE = getExceptionCode((HttpServletRequest)null, "IS_ANNOT_TOO_LARGE");
	/**
	 * The codes are looked up by name through reflection, so a name absent from the loaded
	 * ExceptionCode class leaves its field null instead of failing class loading.
	 */
	private static ExceptionCode IS_ANNOT_ATTR_INVALID = getExceptionCode((HttpServletRequest)null, "IS_ANNOT_ATTR_INVALID");
	private static ExceptionCode IS_ANNOT_NOT_SUPPORTED = getExceptionCode((HttpServletRequest)null, "IS_ANNOT_NOT_SUPPORTED");

	/**
	 * Set once by the static block below from whether the validator class can be loaded.
	 */
	private static Boolean ANNOTATION_VALIDATOR_SUPPORTED;
	static
	{
		try
		{
			// Check if AnnotValidator class exists
			Class.forName(ANNOTATION_VALIDATOR_CLASS);
			ANNOTATION_VALIDATOR_SUPPORTED = true;
		}
		catch (ClassNotFoundException e)
		{
			// AnnotValidator class does not exist. Set to false
			Logger.logDebug(P8InboundAnnotation.class, "static initializer", (HttpServletRequest)null, "Annotation Validator is not available in this release.");
			ANNOTATION_VALIDATOR_SUPPORTED = false;
		}
	}

	/**
	 * Value of the STATE attribute that loadAnnot removes from FnAnno, such as "add"; null when
	 * that attribute is absent.
	 */
	private String operation;
	/**
	 * Live attribute map of the PropDesc child, so setNodeValue on its nodes changes the XML that
	 * is later serialized.
	 */
	private NamedNodeMap nnPropDescMap;
	/**
	 * id holds F_ID, while annotId prefers F_ANNOTATEDID and falls back to F_ID only when it is
	 * braced; both are upper-cased when loaded.
	 */
	private String id;
	private String annotId;
	private int page = 1;
	private String redactionReason;
	private String redactionSource;

	/**
	 * As the name implies, given an ExceptionCode name return the ExceptionCode object whose name matches that name.
	 *
	 * @param request
	 * @param variableName
	 * @return
	 */
	private static ExceptionCode getExceptionCode(HttpServletRequest request, String variableName)
	{
		String methodName = "getExceptionCode";
		Logger.logEntry(P8InboundAnnotation.class, methodName, request);
		ExceptionCode returnValue = null;

		Class ecClass = ExceptionCode.class;
		Field field = null;

		try
		{
			// An unknown name makes getDeclaredField throw, which the catch turns into a null
			// result; field.get(null) reads the value as a static field.
			field = ecClass.getDeclaredField(variableName);

			if (field != null)
			{
				returnValue = (ExceptionCode)field.get(null);
			}
		}
		catch (Exception exc)
		{
			if (Logger.isDebugLogged())
			{
				Logger.logError(P8InboundAnnotation.class, methodName, request, exc.toString());
			}
		}

		Logger.logExit(P8InboundAnnotation.class, methodName, request);
		return returnValue;
	}

	/**
	 * Returns a the searializations of the passed annotation update xml string.
	 *
	 * @param connection
	 *            the P8 connection.
	 * @param annotationUpdateXml
	 *            the searializations of annotation update.
	 * @return objects of P8InboundAnnotation.
	 * @throws IOException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public static List<P8InboundAnnotation> getInboundAnnotations(HttpServletRequest request, P8Connection connection, String annotationUpdateXml) throws IOException, SAXException,
			ParserConfigurationException
	{
		Document annotationXml = XMLUtil.getDocumentFromString(annotationUpdateXml);

		NodeList annoNodes = annotationXml.getElementsByTagName("FnAnno");
		int listSize = annoNodes.getLength();
		List<P8InboundAnnotation> annotUpdates = new ArrayList<P8InboundAnnotation>();

		// Each FnAnno element is serialized back to its own string, so every instance is built
		// from that one annotation's XML; a document with no FnAnno elements yields an empty list.
		for (int n = 0; n < listSize; n++)
		{
			Node fnAnno = annoNodes.item(n);
			P8InboundAnnotation annotUpdate = new P8InboundAnnotation(request, connection, XMLUtil.saveToString(fnAnno));
			annotUpdates.add(annotUpdate);
		}

		return annotUpdates;
	}

	/**
	 * @param connection
	 *            a P8Connection.
	 * @param annotXml
	 *            the P8Annotation xml.
	 */
	public P8InboundAnnotation(HttpServletRequest request, P8Connection connection, String annotXml)
	{
		super(request, connection, annotXml);
		// load the annot info after calling super constructor
		loadAnnot();
	}

	public String getOperation()
	{
		return operation;
	}

	public String getId()
	{
		return id;
	}

	public String getAnnotId()
	{
		return annotId;
	}

	public int getPage()
	{
		return page;
	}

	public String getRedactionReason()
	{
		return redactionReason;
	}

	public String getRedactionSource()
	{
		return redactionSource;
	}

	public InputStream getXmlInputStream() throws UnsupportedEncodingException
	{
		// Serializes the current element, so an id written by setAnnotId and the removal of STATE
		// are reflected; these bytes are UTF-8, unlike the encoding validate uses.
		String theXml = XMLUtil.saveToString(fnAnno);
		InputStream is = new ByteArrayInputStream(theXml.getBytes("UTF-8"));

		return is;
	}

	public void setAnnotId(String id)
	{
		this.id = id;
		this.annotId = id;

		// Without PropDesc only the fields change; each attribute is overwritten only if it
		// already exists, so none is added.
		if (nnPropDescMap != null)
		{
			Node node = nnPropDescMap.getNamedItem("F_ANNOTATEDID");
			if (node != null)
			{
				node.setNodeValue(id);
			}

			node = nnPropDescMap.getNamedItem("F_ID");
			if (node != null)
			{
				node.setNodeValue(id);
			}
		}
	}

	/**
	 * Use AnnotValidator.validate(InputStream inAnnotStream, String objId, String encoding) method to check if the Annotation xml is valid.
	 */
	public void validate() throws InvocationTargetException, Exception
	{
		String methodName = "validate";

		Logger.logEntry(this, methodName, loggingContext);

		String annotId = getAnnotId();

		// Use a dummy annotation id if the operation is "add" and annotation id is null or empty.
		boolean useDummyAnnotId = "add".equalsIgnoreCase(operation) && (annotId == null || annotId.length() == 0);
		// An annotation being added may have no id yet, so a fixed placeholder GUID is written in
		// for the validator and replaced by an empty string after a successful check.
		if (useDummyAnnotId)
		{
			setAnnotId("{93ad6358-48cf-42be-b27b-8a2530617446}");
		}

		// Get character encoding from original xml document
		String encoding = (text != null) ? text.getEncoding() : null;

		try
		{
			// When the validator class was not found at class load, the whole check is skipped and
			// validate returns normally.
			if (isAnnotationValidatorSupported())
			{
				Method method = null;

				Logger.logDebug(this, methodName, loggingContext, MessageFormat.format("Retrieve validator method: {0}", ANNOTATION_VALIDATOR_METHOD));

				try
				{
					Class<?> annotationValidatorClass = Class.forName(ANNOTATION_VALIDATOR_CLASS);
					Class<?> params[] = new Class[] { InputStream.class, String.class, String.class };
					method = annotationValidatorClass.getMethod(ANNOTATION_VALIDATOR_METHOD, params);
				}
				catch (Exception e)
				{
					// If the method cannot be resolved, the failure is only logged and method
					// stays null, so validation is skipped without throwing.
					Logger.logError(this, methodName, loggingContext, MessageFormat.format("Failed to get the method {0}", ANNOTATION_VALIDATOR_METHOD));
					Logger.logError(this, methodName, loggingContext, e);
					method = null;
				}

				// Invoke validate() method.
				if (method != null)
				{
					// The same encoding name is used for getBytes and passed to the validator, so
					// the bytes and the declared encoding agree.
					if (encoding == null || encoding.length() == 0)
					{
						// Default encoding
						encoding = "unicode";
					}

					byte[] bytes = XMLUtil.saveToString(fnAnno).getBytes(encoding);
					ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);

					String id = getAnnotId();
					Logger.logDebug(this, methodName, loggingContext, MessageFormat.format("Invoke validate method. Annot Id={0}, Char Encoding={1}", id, encoding));
					// A static method, hence the null target; a validation failure arrives wrapped
					// in InvocationTargetException.
					method.invoke(null, inStream, id, encoding);
				}
			}
		}
		catch (InvocationTargetException ie)
		{
			Throwable t = ie.getTargetException();

			Logger.logError(this, methodName, loggingContext, MessageFormat.format("Failed to invoke the method {0} - content = {1}, encoding = {2}", ANNOTATION_VALIDATOR_METHOD,
					XMLUtil.saveToString(fnAnno), encoding));
			Logger.logError(this, methodName, loggingContext, ie);

			// Engine errors become an Exception with a readable message and the engine error as
			// cause; anything else is rethrown as the InvocationTargetException. Exceptions thrown
			// here do not pass through the later catch clause.
			if (t instanceof EngineRuntimeException)
			{
				EngineRuntimeException ere = (EngineRuntimeException)t;
				ExceptionCode ec = ere.getExceptionCode();

				String className = null;
				String errorMessage = null;
				// The ec != null tests stop a null code from matching a code field that could not
				// be resolved and is also null.
				if (ec != null && ec == IS_ANNOT_TOO_LARGE)
				{
					errorMessage = "Annotation length is larger than 800 characters";
				}
				else if (ec != null && ec == IS_ANNOT_ATTR_INVALID)
				{
					errorMessage = MessageFormat.format("Annotation attribute is invalid - {0}", t.getLocalizedMessage());
				}
				else if (ec != null && ec == IS_ANNOT_NOT_SUPPORTED)
				{
					className = propDescMap.get("");

					errorMessage = MessageFormat.format("The annotation type {0} is invalid. The annotation ID is {1}.", className, getAnnotId());
				}
				else
				{
					errorMessage = MessageFormat.format("Annotation error - {0}", t.getLocalizedMessage());
				}

				throw new Exception(errorMessage, t);
			}
			else
			{
				throw ie;
			}
		}
		catch (Exception e)
		{
			// Catches failures outside the invoked method, such as an unsupported encoding name or
			// a reflection access error, logs the serialized XML and rethrows unchanged.
			Logger.logError(this, methodName, loggingContext,
					MessageFormat.format("Failed to invoke the method {0} - content = {1}, encoding = {2} ", ANNOTATION_VALIDATOR_METHOD, XMLUtil.saveToString(fnAnno), encoding));
			Logger.logError(this, methodName, loggingContext, e);
			throw e;
		}

		// unset the dummy value for the annot id
		if (useDummyAnnotId)
		{
			// Reached only when no exception was thrown; the id becomes an empty string, not the
			// null it may have held before.
			setAnnotId("");
		}

		Logger.logExit(this, methodName, loggingContext);
	}

	/**
	 *
	 * @return True if the com.filenet.engine.is.pd.AnnotValidator class is available; otherwise false
	 */
	public boolean isAnnotationValidatorSupported()
	{
		return ANNOTATION_VALIDATOR_SUPPORTED;
	}

	private String getPropDescNodeValue(String nodeName)
	{
		String nodeValue = null;
		Node node = null;

		if (nnPropDescMap != null)
		{
			node = nnPropDescMap.getNamedItem(nodeName);
		}

		if (node != null)
		{
			nodeValue = node.getNodeValue();
		}

		return nodeValue;
	}

	private String getPropDescNodeIdValue(String nodeName)
	{
		String id = getPropDescNodeValue(nodeName);

		// Values are upper-cased, e.g. "{ab12}" becomes "{AB12}"; the redaction reason and source
		// are read through here too, so they are upper-cased as well.
		return ((id != null) ? id.toUpperCase() : null);
	}

	private String getPropDescAnnotIdValue()
	{
		// Prefer F_ANNOTATEDID; fall back to F_ID when it holds a GUID
		String annotId = getPropDescNodeIdValue("F_ANNOTATEDID");
		// e.g. no F_ANNOTATEDID and F_ID "{ab12}" gives "{AB12}"; F_ID "17" gives null, while an
		// empty F_ANNOTATEDID with an unbraced F_ID keeps the empty string.
		if (annotId == null || annotId.isEmpty())
		{
			String id = getPropDescNodeIdValue("F_ID");
			if (id != null && id.startsWith("{") && id.endsWith("}"))
			{
				annotId = id;
			}
		}
		return annotId;
	}

	private int getPropDescPageValue()
	{
		int pageVal = 0;
		String pageString = getPropDescNodeValue("F_MULTIPAGETIFFPAGENUMBER");

		if (pageString != null)
		{
			try
			{
				pageVal = Integer.valueOf(pageString);
			}
			catch (Throwable e)
			{
			}
		}

		// A missing, unparsable or zero TIFF page number leaves 0 and falls through: "0" with
		// F_PAGENUMBER "3" gives 3, both absent gives 1, and a nonzero value such as "-2" is
		// returned as is.
		if (pageVal == 0)
		{
			pageString = getPropDescNodeValue("F_PAGENUMBER");
			if (pageString != null)
			{
				try
				{
					pageVal = Integer.valueOf(pageString);
				}
				catch (Throwable e)
				{
				}
			}
		}

		// set default one if no one exists
		if (pageVal == 0)
		{
			pageVal = 1;
		}

		return pageVal;
	}

	private void loadAnnot()
	{
		// Remove attribute "STATE" from FnAnno and save it for later use.
		NamedNodeMap nnMap = fnAnno.getAttributes();
		if (nnMap != null)
		{
			Node stateNode = nnMap.getNamedItem("STATE");
			if (stateNode != null)
			{
				operation = stateNode.getNodeValue();
				// STATE is taken off the element so it is not part of the XML later serialized for
				// the validator or getXmlInputStream.
				fnAnno.removeAttribute("STATE");
			}
			else
			{
				operation = null;
			}
		}

		Node propDescNode = XMLUtil.getChildNode(fnAnno, "PropDesc");
		if (propDescNode != null)
		{
			nnPropDescMap = propDescNode.getAttributes();
		}

		// Without a PropDesc child every derived field keeps its default: ids and redaction values
		// null, page 1.
		if (nnPropDescMap != null)
		{
			id = getPropDescNodeIdValue("F_ID");
			annotId = getPropDescAnnotIdValue();
			page = getPropDescPageValue();

			redactionReason = getPropDescNodeIdValue("F_REASON_CODE");
			redactionSource = getPropDescNodeIdValue("F_IS_FROM_PROCESS");
		}
	}

}
