package com.ibm.ecm.util.p8;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.Document;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.PropertyFilter;
import com.ibm.ecm.redaction.P8RedactionSecurityService;
import com.ibm.ecm.security.p8.P8SecurityService;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.EncodingUtil;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Class representing a FileNet P8 document annotation.
 */
public class P8Annotation extends P8BaseAnnotation {

	public static final String ANNOTATION_PROPERTY_DOCUMENT_PAGE = "ClbDocumentPage";
	public static final String ANNOTATION_PROPERTY_REDACTION_REASON = "ClbRedactionReason";
	public static final String ANNOTATION_PROPERTY_REDACTION_SOURCE = "ClbRedactionSource";
	public static final String ANNOTATION_PROPERTY_SECURITY_ADAPTER = "ClbSecurityAdapter";
	
	// CFS Immediate Roles//
	private static final int CFSIS_VIEW_CONTENT = 131201; 		//View Only
	private static final int CFSIS_MODIFY_CONTENT = 262146; 	//Edit
	private static final int CFSIS_MODIFY_OWNER = 65536; 
	// CFS Container Roles //
	private static final int LEVEL_CFSIS_MODIFY_CONTENT = 393347; //Edit
	private static final int LEVEL_CFSIS_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER = 458883;//Delete
	private static final int LEVEL_CFSIS_VIEW_CONTENT = 131201;  //View Only
	
	/* Cached annotation property filter. */
	private static PropertyFilter annotationPropertyFilter = null;
	static {
		annotationPropertyFilter = new PropertyFilter();
		// A recursion depth of 1 lets the content elements come back with the annotation in the
		// same fetch.
		annotationPropertyFilter.setMaxRecursion(1);
		annotationPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
		annotationPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "ContentElements", null));
		annotationPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "Content", null));
	}
	
	/* Cached role based redaction property filter. */
	private static PropertyFilter roleBasedRedactionPropertyFilter = null;
	static {
		roleBasedRedactionPropertyFilter = new PropertyFilter();
		roleBasedRedactionPropertyFilter.setMaxRecursion(1);
		roleBasedRedactionPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "Id", null));
		roleBasedRedactionPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "ContentElements", null));
		roleBasedRedactionPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, "Content", null));
		roleBasedRedactionPropertyFilter.addIncludeProperty(new FilterElement(null, null, null, ANNOTATION_PROPERTY_REDACTION_REASON, null));
	}
	
	/**
	 * Returns true if the annotation is a role based redaction.
	 * @param annotation the annotation to check
	 * @return true if role based redaction, false otherwise
	 */
	public static boolean isRoleBasedRedaction(Annotation annotation) {
		// The class name must match exactly, so subclasses do not count.
		return (annotation != null) && (annotation.getClassName().equals("ClbRoleBasedRedaction"));
	}
	
	/**
	 * Returns true if the annotation is viewable in the user interface.
	 * @param annotation the annotation to check
	 * @return true if viewable, false otherwise
	 */
	public static boolean isViewableAnnotation(Annotation annotation) {
		boolean isViewable = false;
		if (annotation != null) {
			String className = annotation.getClassName();
			// Only these two exact class names are shown. Any other class, including
			// "ISAnnotation", is not viewable.
			isViewable =   className.equals("Annotation") ||
					className.equals("ClbRoleBasedRedaction");
		}
		return isViewable;
	}
	
	/**
	 * Fetches the list of P8 Annotation objects for the specified document.
	 * @param request the incoming request.
	 * @param connection the current P8 connection.
	 * @param document the document to fetch the annotations.
	 * @param viewableOnly true to include only annotations viewable in the user interface.
	 * @return (non-null) List of document annotations specified document.
	 */
	private static List<Annotation> fetchDocumentAnnotations(HttpServletRequest request, P8Connection connection, Document document, boolean viewableOnly) {
		ArrayList<Annotation> annotations = null;
		
		AnnotationSet annotationSet = document.get_Annotations();
		if (!annotationSet.isEmpty()) {
			int numAnnotations = 0;
			
			// batch annotations for rapid prefetch
			RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance(connection.getDomain());
			Iterator<Annotation> annotationIterator = annotationSet.iterator();
			while(annotationIterator.hasNext()) {
				Annotation annotation = annotationIterator.next();			
				if (viewableOnly && !isViewableAnnotation(annotation)) {
					continue;
				}
				++numAnnotations;
				// Role-based redactions also need ClbRedactionReason, so they take the wider
				// filter.
				batch.add(annotation, isRoleBasedRedaction(annotation) ? roleBasedRedactionPropertyFilter : annotationPropertyFilter);
			}
			// A single round trip fills in the filtered properties of every annotation added to
			// the batch.
			batch.retrieveBatch();
			
			// create list of annotations; role based redactions only if editable
			annotations = new ArrayList<Annotation>(numAnnotations);
			P8RedactionSecurityService redactionSecuritySvc = null;
			annotationIterator = annotationSet.iterator();
			while(annotationIterator.hasNext()) {
				Annotation annotation = annotationIterator.next();			
				if (viewableOnly && !isViewableAnnotation(annotation)) {
					continue;
				}
				
				if (isRoleBasedRedaction(annotation)) {
					// When redaction is disabled, role-based redactions are left out entirely and
					// only the other annotations are returned.
					if (connection.isRedactionEnabled()) {
						// The security service is built lazily, at most once per call, and only if
						// a role-based redaction is actually found.
						if (redactionSecuritySvc == null) {
							redactionSecuritySvc = new P8RedactionSecurityService(request, connection, connection.getObjectStore(), P8SecurityService.POLICY_CLASS_TYPE);
						}
						if (redactionSecuritySvc.redactionIsEditable(annotation)) {
							annotations.add(annotation);
						}
					}
				}
				else {
					annotations.add(annotation);
				}					
			}
		}
		
		// An empty annotation set still yields an empty, non-null list.
		if (annotations == null) {
			annotations = new ArrayList<Annotation>(0);
		}
		
		return annotations;
	}
	
	/**
	 * Fetches the list of burn-in role based redactions for the specified document.
	 * @param request the incoming request.
	 * @param connection the current P8 connection.
	 * @param document the document to fetch the redactions.
	 * @return (non-null) List of burn-in redactions of the specified document.
	 */
	private static List<Annotation> fetchDocumentBurnInRedactions(HttpServletRequest request, P8Connection connection, Document document) {
		ArrayList<Annotation> burnInRedactions = null;
		
		// With redaction disabled the result is always an empty list.
		if (connection.isRedactionEnabled()) {
			AnnotationSet annotationSet = document.get_Annotations();
			if (!annotationSet.isEmpty()) {
				ArrayList<Annotation> redactions = new ArrayList<Annotation>();
				
				Iterator<Annotation> annotationIterator = annotationSet.iterator();
				while(annotationIterator.hasNext()) {
					Annotation annotation = annotationIterator.next();			
					
					if (isRoleBasedRedaction(annotation)) {
						redactions.add(annotation);
					}
				}
				
				// Skips the batch fetch and the security service when there are no role-based
				// redactions.
				if (!redactions.isEmpty()) {
					RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance(connection.getDomain());
					for (Annotation redaction : redactions) {
						batch.add(redaction, roleBasedRedactionPropertyFilter);
					}
					batch.retrieveBatch();
					
					// The capacity is an upper bound, because only burn-in redactions are kept.
					burnInRedactions = new ArrayList<Annotation>(redactions.size());
					P8RedactionSecurityService redactionSecuritySvc = new P8RedactionSecurityService(request, connection, connection.getObjectStore(), P8SecurityService.POLICY_CLASS_TYPE);
					for (Annotation redaction : redactions) {
						if (redactionSecuritySvc.redactionIsBurnIn(redaction)) {
							burnInRedactions.add(redaction);
						}
					}
				}
			}
		}
		
		if (burnInRedactions == null) {
			burnInRedactions = new ArrayList<Annotation>(0);
		}
		
		return burnInRedactions;
	}
	
	/**
	 * Only annotations of class "Annotation" or "ClbRoleBasedRedaction" are passed on.
	 */
	public static List<P8Annotation> getDocumentAnnotations(HttpServletRequest request, P8Connection connection, Document document) {
		List<Annotation> annotations = fetchDocumentAnnotations(request, connection, document, true);
		return getDocumentAnnotations(request, connection, annotations);
	}
	
	/**
	 * Gets the burn-in redactions for a given document.
	 * @param request the incoming request.
	 * @param connection the P8 connection.
	 * @param document the document.
	 * @return list of burn-in redactions.
	 */
	public static List<P8Annotation> getDocumentBurnInRedactions(HttpServletRequest request, P8Connection connection, Document document) {
		List<Annotation> annotations = fetchDocumentBurnInRedactions(request, connection, document);
		return getDocumentAnnotations(request, connection, annotations);
	}
	
	/**
	 * Gets the pass-through redactions for a given document: the role-based redactions that the
	 * user may see through (viewable) but not edit.
	 * @param request the incoming request.
	 * @param connection the P8 connection.
	 * @param document the document.
	 * @return list of pass-through redactions.
	 */
	public static List<P8Annotation> getDocumentPassThroughRedactions(HttpServletRequest request, P8Connection connection, Document document) {
		List<Annotation> passThroughRedactions = new ArrayList<Annotation>();
		if (connection.isRedactionEnabled()) {
			P8RedactionSecurityService redactionSecuritySvc = null;
			Iterator<Annotation> annotationIterator = document.get_Annotations().iterator();
			while (annotationIterator.hasNext()) {
				Annotation annotation = annotationIterator.next();
				if (isRoleBasedRedaction(annotation)) {
					annotation.fetchProperties(roleBasedRedactionPropertyFilter);
					if (redactionSecuritySvc == null) {
						redactionSecuritySvc = new P8RedactionSecurityService(request, connection, connection.getObjectStore(), P8SecurityService.POLICY_CLASS_TYPE);
					}
					if (redactionSecuritySvc.redactionIsViewable(annotation) && !redactionSecuritySvc.redactionIsEditable(annotation)) {
						passThroughRedactions.add(annotation);
					}
				}
			}
		}
		return getDocumentAnnotations(request, connection, passThroughRedactions);
	}
	
	private boolean cfsDocument = false;
	private Annotation annotation;
	private String annotId;
	private String annotClassName;
	private Integer accessMask;
	private String docAccessLevel;
	private String customBytes;
	private String points;
	private String page;
	private String distinguishedName;
	private Exception initException = null;
	private String permUserName;
	private String permLevel;
	private boolean roleBasedRedaction = false;
	private String redactionReason;
	private String redactionSource;
	
	/**
	 * annotations must be non-null. Both fetch methods always return a list, possibly an empty
	 * one.
	 */
	public static List<P8Annotation> getDocumentAnnotations(HttpServletRequest request, P8Connection connection, List<Annotation> annotations) {
		String methodName = "getDocumentAnnotations";
		Logger.logEntry(P8Annotation.class, methodName, request);
		
		List<P8Annotation> p8Annotations = new ArrayList<P8Annotation>(annotations.size());
		
		Iterator<Annotation> annotationIterator = annotations.iterator();
		while(annotationIterator.hasNext()) {
			Annotation annotation = annotationIterator.next();			
			ContentElementList cel = annotation.get_ContentElements();
			// Annotations without content are skipped, because the constructor reads element 0.
			if (cel != null && cel.size() > 0) {
				try {
					P8Annotation p8Annotation = new P8Annotation(request, connection, annotation);
					// A failed initialize() does not throw. It leaves initException set, and such
					// annotations are dropped without notice.
					if (p8Annotation.initException == null) {
						p8Annotations.add(p8Annotation);
					}
				} 
				catch(EngineRuntimeException ere) {	
					Logger.logDebug(P8Annotation.class, methodName, request, 
							MessageFormat.format("Failed to load annotation {0}.", annotation.get_Id()));
					Logger.logError(P8Annotation.class, methodName, request, ere);
				}
			}
		}
		
		Logger.logExit(P8Annotation.class, methodName, request);
		
		return p8Annotations;
	}
	
	public P8Annotation(HttpServletRequest request, P8Connection connection, Annotation annotation) {
		
		// accessContentStream(0) needs at least one content element. getDocumentAnnotations checks
		// this before constructing. This call sits outside the try, so its EngineRuntimeException
		// reaches the caller instead of initException.
		super(request, connection, annotation.accessContentStream(0));
		
		String methodName = "P8Annotation(connection, annotation)";
		Logger.logEntry(this, methodName, request);
		
		try {
			this.annotation = annotation;
			this.permUserName = connection.getUserId();
			this.distinguishedName = connection.getDistinguishedName();
			
			initialize();		
		} 
		catch(Exception exc) {	
			this.initException = exc;
			Logger.logDebug(this, methodName, request, "Exception trying to parse annotation: message = " + exc.getMessage());
			Logger.logError(this, methodName, request, exc);
		}
		
		Logger.logExit(this, methodName, request);
	}
	
	/**
	 * Gets the XML for this annotation that the UI can use.
	 * @return UI friendly XML string.
	 */
	public String getXml() {
		StringBuffer xmlBuffer = new StringBuffer();
		
		xmlBuffer.append("        <FnAnno>\n");
		xmlBuffer.append("            <PropDesc");
		
		Iterator<Map.Entry<String, String>> propDescIterator = getPropDescIterator();
		while(propDescIterator.hasNext()) {
			Map.Entry<String, String> propDesc = propDescIterator.next();
			String key = propDesc.getKey();
			String value = propDesc.getValue();
			xmlBuffer.append(" ");
			xmlBuffer.append(key);
			xmlBuffer.append("=\"");
			// Attribute values are escaped, but keys are written as they come from propDescMap.
			xmlBuffer.append(EncodingUtil.escapeXml(value));
			xmlBuffer.append("\"");
		}
		xmlBuffer.append(">\n\n");
		
		appendTagXml(xmlBuffer, "F_CUSTOM_BYTES", this.customBytes);
		
		xmlBuffer.append("\n\n");
		
		appendTagXml(xmlBuffer, "F_POINTS", this.points);
		
		// escape the text from its unescaped form, so text that is already escaped is not escaped twice
		String annotationText = getText();
		if (annotationText != null) {
			// For example, "a &amp; b" is unescaped to "a & b" and escaped from that form, while
			// "a < b" is left as is by unescaping and becomes "a &lt; b".
			annotationText = EncodingUtil.escapeXml(EncodingUtil.unescapeXml(annotationText));
		}
		
		xmlBuffer.append("\n\n");
		appendTagXml(xmlBuffer, "F_TEXT", annotationText);
		xmlBuffer.append("\n\n");
		
		xmlBuffer.append("            </PropDesc>\n");

		appendCESecurityXml(xmlBuffer);
		
		xmlBuffer.append("        </FnAnno>\n");
		
		return xmlBuffer.toString();
	}

	/**
	 * Gets the annotation ID.
	 * @return the annotation ID
	 */
	public String getAnnotId() {
		return annotId;
	}

	/**
	 * Gets the page number of the annotation.
	 * @return the page number of the annotation.
	 */
	public String getPage() {
		return page;
	}
	
	/**
	 * True if the annotation is a role based redaction.
	 * @return True if role based redaction, false otherwise.
	 * @see #getRedactionReason()
	 * @see #getRedactionSource()
	 */
	public boolean isRoleBasedRedaction() {
		return roleBasedRedaction;
	}

	/**
	 * Gets the reason code (ID) for the role based redaction.
	 * You should always check if a give annotation is a role
	 * based redaction by using the {@link #isRoleBasedRedaction()} method.
	 * @return the reason code (ID) for a role based redaction.
	 * @see #isRoleBasedRedaction()
	 */
	public String getRedactionReason() {
		return redactionReason;
	}

	/**
	 * Gets the source for the role based redaction.
	 * @return the source fore a role based redaction.
	 * @see #isRoleBasedRedaction()
	 */
	public String getRedactionSource() {
		return redactionSource;
	}
	
	private void initialize() throws IOException, SAXException, ParserConfigurationException {
		this.annotId = annotation.get_Id().toString();
		this.annotClassName = annotation.getClassName();
		// The allowed-access value is taken as an Integer bit mask and tested in
		// initializeCeSecurity.
		this.accessMask = (Integer) annotation.getAccessAllowed();	
		this.cfsDocument = annotClassName.equals("ISAnnotation");
		this.roleBasedRedaction = isRoleBasedRedaction(annotation);
		
		// The order matters only for the XML loads. Any exception stops the remaining loads, and
		// initializeCeSecurity needs accessMask and cfsDocument, which are set above.
		loadPage();
		loadCustomBytes();
		loadDocAccessLevel();
		loadPoints();
		if (roleBasedRedaction) {
			loadRoleBasedRedactionInfo();
		}
		initializeCeSecurity();		
	}
	
	private void initializeCeSecurity() {
		// A right counts only when every bit of its constant is set in the mask, not just some of
		// them. The checks run from broadest to narrowest, so the first match in the chain below
		// sets the level.
		boolean canDelete = (accessMask.intValue() & 983427) == 983427;
		boolean canEdit = (accessMask.intValue() & 132595) == 132595;
		boolean canModifyContent = (accessMask.intValue() & 131459) == 131459;
		boolean canView = (accessMask.intValue() & 129) == 129;
		// The CFS container levels are honoured only for "ISAnnotation" objects. For every other
		// class these three flags are always false.
		boolean canCFSDelete = cfsDocument && (accessMask.intValue() & LEVEL_CFSIS_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER) == LEVEL_CFSIS_FULL_CONTROL_WITHOUT_CREATE_INSTANCE_AND_MODIFY_OWNER;
		boolean canCFSModify = cfsDocument && (accessMask.intValue() & LEVEL_CFSIS_MODIFY_CONTENT) == LEVEL_CFSIS_MODIFY_CONTENT;
		boolean canCFSView = cfsDocument && (accessMask.intValue() & LEVEL_CFSIS_VIEW_CONTENT) == LEVEL_CFSIS_VIEW_CONTENT;
		
		if (canDelete || canCFSDelete) {		
			permLevel = "delete";		
		} else if (canEdit || canModifyContent || canCFSModify) {
			
			permLevel = "edit";	 
			
		} else if (canView || canCFSView) {
			
			permLevel = "view";		
			
		} else {
			// No matching bits leaves the level at "none".
			permLevel = "none";
		}
	}

	private void loadPoints() {
		Element pointsNode = getElement("F_POINTS");
		if (pointsNode != null) {
			this.points = pointsNode.getTextContent();
		}		
	}

	private void loadCustomBytes() {
		Element customBytesNode = getElement("F_CUSTOM_BYTES");
		if (customBytesNode != null) {
			this.customBytes = customBytesNode.getTextContent();
		}
	}

	private void loadDocAccessLevel() {
		Element docAccessLevelNode = getElement("docaccesslevel");		
		if (docAccessLevelNode != null) {
			this.docAccessLevel = docAccessLevelNode.getTextContent();
		}		
	}

	private void appendTagXml(StringBuffer xmlBuffer, String tag, String value) {		
		xmlBuffer.append("            <");
		xmlBuffer.append(tag);
		// A null or empty value gives a self-closing tag such as "<F_POINTS/>".
		if (value !=  null && value.length() > 0) {
			xmlBuffer.append(">");
			xmlBuffer.append(value);
			xmlBuffer.append("</");
			xmlBuffer.append(tag);
			xmlBuffer.append(">");
		}
		else {
			xmlBuffer.append("/>");
		}		
	}

	private void appendCESecurityXml(StringBuffer xmlBuffer) {
		xmlBuffer.append("            <security>\n");
		// Only the permission level and user name vary. The other attributes are constant.
		xmlBuffer.append("                <securityobject clientpermission=\"change\" objectid=\"one\" objecttype=\"annotation\" systemtype=\"ce\">\n");
		xmlBuffer.append("                    <permission id=\"1\" level=\"");
		xmlBuffer.append(permLevel);
		xmlBuffer.append("\" name=\"");
		// The distinguished name comes from the connection and is escaped, because it may contain
		// quotes or ampersands.
		xmlBuffer.append(EncodingUtil.escapeXml(distinguishedName));
		xmlBuffer.append("\" type=\"user\"/>\n");
		xmlBuffer.append("                </securityobject>\n");
		xmlBuffer.append("            </security>\n");
	}

	private Iterator<Map.Entry<String, String>> getPropDescIterator() {
		return this.propDescMap.entrySet().iterator();
	}

	private String getText() {
		return this.text != null ? text.toString() : null;
	}

	private void loadPage() {
		String mtPageNumber = this.propDescMap.get("F_MULTIPAGETIFFPAGENUMBER");
		// A non-numeric page value throws NumberFormatException here. The constructor records it
		// as initException, and the annotation is then left out of every list. The multi-page TIFF
		// number wins when it is positive, then F_PAGENUMBER is tried, and otherwise the page
		// defaults to "1".
		if ((mtPageNumber != null) && (Integer.valueOf(mtPageNumber).intValue() > 0)) {
			this.page = mtPageNumber;
		}
		else {
			String pageNumber = this.propDescMap.get("F_PAGENUMBER");
			if ((pageNumber != null) && (Integer.valueOf(pageNumber).intValue() > 0)) {
				this.page = pageNumber;
			}
			else {
				this.page = "1";
			}
		}
	}
	
	
	private void loadRoleBasedRedactionInfo() {
		// Either value is null when the tag is missing from the annotation XML.
		this.redactionReason = this.propDescMap.get("F_REASON_CODE");
		this.redactionSource = this.propDescMap.get("F_IS_FROM_PROCESS");
	}
}
