package com.ibm.ecm.util.p8;

import com.filenet.api.collection.AnnotationSet;
import com.filenet.api.collection.ContentElementList;
import com.filenet.api.core.Annotation;
import com.filenet.api.core.ContentElement;
import com.filenet.api.core.ContentReference;
import com.filenet.api.core.ContentTransfer;
import com.filenet.api.core.Document;
import com.filenet.api.core.RetrievingBatch;
import com.filenet.api.property.FilterElement;
import com.filenet.api.property.Properties;
import com.filenet.api.property.PropertyFilter;
import com.filenet.api.replication.ReplicationGroup;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.extension.PluginServiceUtil;
import com.ibm.ecm.mediator.p8.P8AnnotationsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ContentUtil;
import com.ibm.ecm.util.DocumentContent;
import com.ibm.ecm.util.EncodingUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.viewone.ViewoneDocumentContent;
import com.ibm.ecm.util.viewone.ViewonePlatformUtil;
import com.ibm.ecm.util.viewone.ViewoneUtil;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import ji.server.navigator.NavigatorFacade;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.struts.util.MessageResources;

public class P8ContentUtil {
  
  /**
   * Returns the synchronization object for the specified request and repository.
   * This object should be used when synchronizing another object that represents the 
   * intersection between the P8Connection and the document content request. 
   * @param request 	the current http request
   * @param id the repository id
   * @return	the synchronization object
   */
  public static Object getSynchObject( HttpServletRequest request, String id ) {
  	// The connection itself serves as the monitor. When there is no connection this returns null,
  	// and synchronizing on null throws.
  	return PluginServiceUtil.getP8Connection(request, id);
  }
  
  /**
   * Returns the P8 document for the specified request, and identifying information.
   * @param request 	the current http request
   * @param id      	the repository id
   * @param documentId the id of the document
   * @param vsId      the version series id
   * @param version	the document version string
   * @return	the document object
   */
  public static Document retrieveDocument( HttpServletRequest request, String id,
	String documentId, String vsId, String version )
  {
    // Get the connection
    Document document = null;
    P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
    if ( connection != null )
    {
      // Perform the operation
      UserContext uc = UserContext.get();
      // Server calls run under the connection's subject. The pop in finally keeps an exception
      // from leaving this subject on the thread's context.
      uc.pushSubject( connection.getSubject() );
      try {
        document = retrieveDocument(connection, uc, request, id, documentId, vsId, version);
      }
      finally
      {
        uc.popSubject();
      }
    }
    // Return the result
    return document;
  }

  /**
   * Returns the document content for the specified request, and identifying information.
   * @param request        the current http request
   * @param id             the repository id
   * @param documentId     the id of the document
   * @param vsId           the version series id
   * @param version        document version string
   * @param elementNum     content element number (zero based)
   * @return the document content object
   * @throws Exception If the content element is not found.
   */
  public static DocumentContent retrieveContent( HttpServletRequest request, String id,
    String documentId, String vsId, String version, int elementNum )
    throws Exception
  {
    // This overload uses the part file name and skips file name validation.
    return (DocumentContent)retrieveContent(request, id, documentId, vsId, version, elementNum, 
    		true, false);
  }

  /**
   * Returns the document content for the specified request, and identifying information.
   * @param request        the current http request
   * @param id             the repository id
   * @param documentId     the id of the document
   * @param vsId           the version series id
   * @param version        document version string
   * @param elementNum     content element number (zero based)
   * @param usePartFileName  True if the content part file name should be used instead
   *                         of the document name, if available.
   * @return the document content object
   * @throws Exception If the content element is not found.
   */
  public static PluginDocumentContent retrieveContent( HttpServletRequest request, String id,
	    String documentId, String vsId, String version, int elementNum, boolean usePartFileName )
	    throws Exception
  {
    // This overload always validates the file name.
    return retrieveContent(request, id, documentId, vsId, version, elementNum, usePartFileName, true);
  }

  /**
   * Returns the document content for the specified request, and identifying information.
   * @param request        the current http request
   * @param id             the repository id
   * @param documentId     the id of the document
   * @param vsId           the version series id
   * @param version        document version string
   * @param elementNum     content element number (zero based)
   * @param usePartFileName  True if the content part file name should be used instead
   *                         of the document name, if available.
   * @param validateFileName True if the file name should be validated.
   * @return the document content object
   * @throws Exception If the content element is not found.
   */
  private static PluginDocumentContent retrieveContent( HttpServletRequest request, String id,
  	    String documentId, String vsId, String version, int elementNum, boolean usePartFileName, 
		boolean validateFileName )
		throws Exception
  {
    // Get the connection
    PluginDocumentContent documentContent = null;
    P8Connection connection = P8Util.getConnection( request, id );
    if ( connection != null )
    {
      // Perform the operation
      UserContext uc = UserContext.get();
      uc.pushSubject( connection.getSubject() );
      try
      {
        // Retrieve the document
        Document document = retrieveDocument(connection, uc, request,
    		id, documentId, vsId, version);
        // Get the content transfer object
        ContentElementList contentElementList = document.get_ContentElements();
        // Indices at or past the end throw here. A negative index is not checked and fails in the
        // list's get.
        if ( elementNum >= contentElementList.size() ) {
          throw new Exception("The requested content element does not exist.");        	
        }
        ContentElement contentElement = (ContentElement)contentElementList.get(elementNum);
        if ( contentElement instanceof ContentTransfer )
        {
          ContentTransfer contentTransfer = (ContentTransfer)contentElement;

          // Determine the file name
		  String fileName = null;
		  // usePartFileName chooses which name is primary: the part's retrieval name or the
		  // document name. Validation passes the other name and the content type along with it.
		  if (usePartFileName) {
		      if (validateFileName) {
			      fileName = Util.getValidFileNameWithExtension(contentTransfer.get_RetrievalName(),
						contentTransfer.get_ContentType(), document.get_Name());
		      } else {
		    	  fileName = contentTransfer.get_RetrievalName();
		      }
		  } else {
		      if (validateFileName) {
			      fileName = Util.getValidFileNameWithExtension(document.get_Name(),
						contentTransfer.get_ContentType(), contentTransfer.get_RetrievalName());
		      } else {
		    	  fileName = document.get_Name();
		      }
		  }

          // Create the document content object
          documentContent = new P8DocumentContent(
              (ContentTransfer)contentElement, contentElementList,
              connection, elementNum, document.get_Id(), fileName);
        }
        else if ( contentElement instanceof ContentReference )
          documentContent = new P8DocumentContent(
              (ContentReference)contentElement, contentElementList, connection);
      }
      finally
      {
        uc.popSubject();
      }
    }
    // The result is null when there is no connection, or when the element is neither a transfer
    // nor a reference.
    return documentContent;
  }

  /**
   * Returns the redacted document content for the specified request, and identifying information.
   * @param request        the current http request
   * @param id             the repository id
   * @param documentId     the id of the document
   * @param vsId           the version series id
   * @param version        document version string
   * @param elementNum     content element number (zero based)
   * @return the document content object pointing to on-the-fly burn-in content
   * @throws Exception If the content element is not found or if the redaction process throws an exception.
   */
  
  public static PluginDocumentContent retrieveRedactedContent(HttpServletRequest request, String id,
	String documentId, String vsId, String version, int elementNum) throws Exception {
	// This method is a convenience wrapper for callers that have not
	// already retrieved the document
	String methodName = "retrieveRedactedContent";
	Logger.logEntry(P8ContentUtil.class, methodName, request);
	  
	// retrieve the document
	Document document = retrieveDocument(request, id, documentId, vsId, version);
	
	P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
	
	return retrieveRedactedContent(request, connection, id, vsId, version, document, elementNum);
  }
	  
  public static PluginDocumentContent retrieveRedactedContent(HttpServletRequest request, P8Connection connection,
	String id, String vsId, String version, Document document, int elementNum) throws Exception {

	String methodName = "retrieveRedactedContent";
			
	PluginDocumentContent content = null;
	Object rc = getRedactionContext(request, connection, document, id, vsId, version);
	if (rc != null) {
		Logger.logDebug(P8ContentUtil.class, methodName, request,
		    "Redaction is required for this document.  Requesting on-the-fly burn-in.");
		content = retrieveRedactedContent(rc, document, elementNum);
	} else {
		Logger.logDebug(P8ContentUtil.class, methodName, request,
	    "Redaction is not required for this document.");
		// When no redaction is needed, the content is served directly, using the defaults of the
		// three-argument overload.
		content = retrieveContent(connection, document, elementNum);
	}
	Logger.logExit(P8ContentUtil.class, methodName, request);
	return content;	
  }

  /* 
   * Helper class for the redaction process
   */
  private static class RedactionContext {
	NavigatorFacade serviceObject;
	String contentQueryString;
	HashMap<String,Serializable> sessionMap;
	String objectStoreName;
	Logger.LoggingContext loggingContext;
	String repositoryId;
	
	private RedactionContext( HttpServletRequest request, P8Connection connection, Document document,
		String repositoryId, String vsId, String version ) {
	  // Everything taken from the request is captured here, so the later burn-in call needs only
	  // this object and no request.
	  serviceObject = ViewonePlatformUtil.getService(request, null, false);
	  objectStoreName = connection.getObjectStore().get_SymbolicName();
	  StringBuilder uriString = getContentQueryString(
	    request, document, objectStoreName, repositoryId, vsId, version);
	  contentQueryString = uriString.toString();
	  // getSession(false) does not create a session; with none present, the map is built from
	  // null.
	  sessionMap = ViewoneUtil.getSessionAttributeMap(request.getSession(false));
	  loggingContext = Logger.getLoggingContext(request);
	  this.repositoryId = repositoryId;
      }
  }

  /**
   * Determines whether a given document requires redaction
   * @param request the current http request
   * @param connection the current connection
   * @param document the document object
   * @param id the repositoryId
   * @param vsId the version series id
   * @param version the version string of the document
   * @return an opaque object which must be passed to retrieveRedactedContent(redactionContext, document, elementNum)
   */
   
  public static Object getRedactionContext(HttpServletRequest request, P8Connection connection,
    Document document, String id, String vsId, String version) {

    String methodName = "getRedactionContext";

    RedactionContext rc = null;
	
    // see if domain is configured for redaction
    if (connection.isRedactionEnabled()) {
      // Redaction is checked only when the connection reports it enabled. Otherwise the method
      // returns null without reading document properties.
      Properties props = document.getProperties();
      Integer sensitiveContent = props.getInteger32Value("ClbSensitiveContent");
      Logger.logDebug(P8ContentUtil.class, methodName, request,
	    "ClbSensitiveContent value is " + sensitiveContent);
      // Redaction applies only when the property is present and non-zero. A null value and 0 both
      // mean no redaction, and the method returns null.
      if (sensitiveContent != null && sensitiveContent != 0) {
        // document is required to be redacted
        rc = new RedactionContext(request, connection, document, id, vsId, version);
	}
    } else {
	  Logger.logDebug(P8ContentUtil.class, methodName, request,
	  "Role-based redaction is reported as NOT enabled for repository: " + id);
    }

    return rc;
  }

  /* 
   * Returns the redacted content for the specified request, and identifying information.
   * @param redactionContext             the return value of getRedactionContext(request, connection, document, id, vsId, version)
   * @param document       the document object
   * @param elementNum     content element number (zero based)
   * @return the document content object pointing to on-the-fly burn-in content
   * @throws Exception If the content element is not found or if the redaction process throws an exception.
   */
  
  public static PluginDocumentContent retrieveRedactedContent(
    Object redactionContext, Document document, int elementNum) throws Exception
  {
    // Perform the operation
    String methodName = "retrieveRedactedContent";
    PluginDocumentContent content = null;
    
    // Anything that is not a context from getRedactionContext, including null, yields a null
    // result.
    if (redactionContext != null && redactionContext instanceof RedactionContext) {
      RedactionContext rc = (RedactionContext)redactionContext;
      Logger.logDebug(P8ContentUtil.class, methodName, rc.loggingContext,
        "Redaction is required for this document.  Requesting on-the-fly burn-in.");
        
      // create the download URL for on-the-fly burn-in processing
      StringBuilder uriString = new StringBuilder(rc.contentQueryString);
      uriString.insert(0, "?").insert(0, rc.repositoryId).insert(0, "daejadownload://");
      // log the download URL
      Logger.logDebug(P8ContentUtil.class, methodName, rc.loggingContext, uriString.toString());
              
      URL url = rc.serviceObject.createDownloadURL(rc.sessionMap, uriString.toString());
	  // A null URL means the viewer service could not produce burn-in content. The method throws
	  // rather than fall back to unredacted content.
	  if (url == null) {
		throw new Exception("Document contains sensitive content, and on-the-fly burn-in is not yet available");
	  }
	  content = new ViewoneDocumentContent(url, document.get_ContentElements().size(),
	  rc.loggingContext);
    }
    return content;
  }

  /*
   * Returns the content query string used to identify this document in
   * a redaction download request.  Note that the http and host strings
   * are automatically made accurate
   * @param request the current http request
   * @param document the document object
   * @param objectStoreId the object store name
   * @param id the repository id
   * @param vsId the version series id
   * @param version the version string
   * @return the string buffer containing the URL parameters
   */
  
  public static StringBuilder getContentQueryString(
	HttpServletRequest request, Document document, String objectStoreId,
	String id, String vsId, String version) {
	  
    // get the docid and encode it in a URL format
    P8DocID docId = new P8DocID(document.getClassName(),
		objectStoreId, document.get_Id().toString());

    // Content queryString (docid + other parms)
    StringBuilder queryString = new StringBuilder();

    // Docid
    queryString.append("docid=").append( EncodingUtil.encodeURL( docId.toString() ) );
    
    // repositoryId
    queryString.append("&repositoryId=").append( EncodingUtil.encodeURL( id ) );
    
    // vsId
    if ( vsId != null ) {
      queryString.append("&vsId=").append( EncodingUtil.encodeURL( vsId ) );
      // Version
      if ( version != null ) {
        // The version is sent only together with a version series id. A version without vsId is
        // dropped.
        queryString.append("&version=").append( EncodingUtil.encodeURL( version ) );
      }
    }    

    // Replication group
    ReplicationGroup replicationGroup = document.get_ReplicationGroup();
    if ( replicationGroup != null ) {
      queryString.append("&replicationGroup=").append(
          EncodingUtil.encodeURL(replicationGroup.get_Id().toString()));
    }

    // Security Token
    SecurityTokenManager stm = new SecurityTokenManager();
    String securityToken = stm.generateToken(request, false);

    // With no token, the download request carries none.
    if ( securityToken != null ) {
      queryString.append("&").append( "security_token" ).append("=").append( securityToken );
    }
    
    // This is built from the query as it stands at this point, so it carries the security token
    // but not itself. It uses the local port the request arrived on, not the client-facing port.
    // The whole URL is encoded again as a single parameter value.
    String tempQueryString = request.getScheme() + "://" + request.getServerName() + 
    ":" + request.getLocalPort() + "/navigator/jaxrs/p8/getDocument?" + queryString.toString();
    queryString.append("&originalDocURL=").append(EncodingUtil.encodeURL(tempQueryString));
    
    return queryString;
  }
  
  /**
   * Returns the document content for the specified request, and identifying information.
   * @param connection the current connection
   * @param document   the document object
   * @param elementNum content element number (zero based)
   * @return the document content object
   * @throws Exception If the content element is not found.
   */
  public static PluginDocumentContent retrieveContent( P8Connection connection, 
      Document document, int elementNum )
  throws Exception
  {
	// Same defaults as the request-based overload: part file name, no validation.
	return retrieveContent( connection, document, elementNum, true, false );
  }

  /**
   * Returns the document content for the specified request, and identifying information.
   * @param connection       the current connection
   * @param document         the document object
   * @param elementNum       content element number (zero based)
   * @param usePartFileName  True if the content part file name should be used instead
   *                         of the document name, if available.
   * @return the document content object
   * @throws Exception If the content element is not found.
   */
  public static PluginDocumentContent retrieveContent( P8Connection connection, 
	      Document document, int elementNum, boolean usePartFileName )
	  throws Exception
  {
    return retrieveContent( connection, document, elementNum, usePartFileName, true );
  }

  /**
   * Returns the content of the specified element for the P8 document.
   * @param connection 			Connection to P8.
   * @param document 			Document object from P8 with content.
   * @param elementNum 			Content element number (zero based).
   * @param usePartFileName  	True if the content part file name should be used instead
   *                         	of the document name, if available.
   * @param validateFileName 	True if the file name should be validated.
   * @return the document content object
   */
  private static PluginDocumentContent retrieveContent( P8Connection connection, Document document, 
		  				int elementNum, boolean usePartFileName, boolean validateFileName )
		  			throws Exception
  {
    // Get the connection
    PluginDocumentContent documentContent = null;
    if ( connection != null )
    {
      // Perform the operation
      UserContext uc = UserContext.get();
      uc.pushSubject( connection.getSubject() );
      try
      {
    	// Refresh only when the content elements were not fetched with the document. A document
    	// that already has them is used as is.
    	if (!document.getProperties().isPropertyPresent("ContentElements")) {			    	
	    	// The Document instance passed in is already created. Need to refresh the document fetching the list of 
	    	// the required properties.
	    	PropertyFilter pf = new PropertyFilter();
	    	// The first FilterElement argument is the recursion depth. Depth 1 fetches the element
	    	// list and content; depth 2 reaches the per-element values such as type, size, name
	    	// and location.
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "Id", null));
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "ContentElements", null));
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(1), null, null, "Content", null));
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "ContentType", null));
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "ContentSize", null));
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "RetrievalName", null));
	    	pf.addIncludeProperty(new FilterElement(Integer.valueOf(2), null, null, "ContentLocation", null));
	    	
	    	document.refresh(pf);
    	}
        // Get the content transfer object
        ContentElementList contentElementList = document.get_ContentElements();
        if ( elementNum >= contentElementList.size() ) {
          throw new Exception("The requested content element does not exist.");        	
        }
        ContentElement contentElement = (ContentElement)contentElementList.get(elementNum);
        if ( contentElement instanceof ContentTransfer )
        {
          ContentTransfer contentTransfer = (ContentTransfer)contentElement;

          // Determine the file name
  		  String fileName = null;
		  if (usePartFileName) {
		      if (validateFileName) {
			      fileName = Util.getValidFileNameWithExtension(contentTransfer.get_RetrievalName(),
						contentTransfer.get_ContentType(), document.get_Name());
		      } else {
		    	  fileName = contentTransfer.get_RetrievalName();
		      }
		  } else {
		      if (validateFileName) {
			      fileName = Util.getValidFileNameWithExtension(document.get_Name(),
						contentTransfer.get_ContentType(), contentTransfer.get_RetrievalName());
		      } else {
		    	  fileName = document.get_Name();
		      }
		  }

          // Create the document content object
          documentContent = new P8DocumentContent(
              (ContentTransfer)contentElement, contentElementList,
		      connection, elementNum, document.get_Id(), fileName);
        }
        else if ( contentElement instanceof ContentReference )
          documentContent = new P8DocumentContent(
              (ContentReference)contentElement, contentElementList, connection);
      }
      finally
      {
        uc.popSubject();
      }
    }
    return documentContent;
  }

  private static PropertyFilter getPropertyFilter( String[] properties ) {
    PropertyFilter propertyFilter = new PropertyFilter();
	// Recursion is limited to one level for every property in this filter.
	propertyFilter.setMaxRecursion(1);
      
    // Specify the default properties
	propertyFilter.addIncludeProperty( new FilterElement(null, null, null, "Id", null) );
    propertyFilter.addIncludeProperty( new FilterElement(null, null, null, "ContentElements", null) );
    propertyFilter.addIncludeProperty( new FilterElement(null, null, null, "Content", null) );
    // A null or empty array yields only the three default properties. A null entry inside the
    // array throws on equalsIgnoreCase.
    if ( properties != null && properties.length > 0 ) {
    	for ( int n = 0; n < properties.length; n++ ) {
    		// Names equal to a default, ignoring case, are skipped so that no property is added
    		// twice.
    		if ( !properties[n].equalsIgnoreCase("Id")
   			  && !properties[n].equalsIgnoreCase("ContentElements")
   			  && !properties[n].equalsIgnoreCase("Content") )
   			propertyFilter.addIncludeProperty( new FilterElement(null, null, null, properties[n], null) );
    	}
    }
    
    return propertyFilter;
  }
  
  /**
   * Returns the native p8 annotations for the specified request, and document information.
   * @param request 	the current http request
   * @param id      	the repository id
   * @param documentId the id of the document
   * @param vsId      the version series id
   * @param version	the document version string
   * @param properties the properties to be retrieved for the annotations.
   * @return	the annotation set
   */
  public static AnnotationSet retrieveNativeAnnotations( HttpServletRequest request, String id,
	String documentId, String vsId, String version, String[] properties ) {
	  
    AnnotationSet annotations = null;
    
    // Get the connection
    P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
    if ( connection != null ) {
      
      // Perform the operation
      UserContext uc = UserContext.get();
      uc.pushSubject( connection.getSubject() );
      try	{
      	
        // Retrieve the document
        Document document = retrieveDocument(connection, uc, request, id, documentId, vsId, version);
    
        // Retrieve the annotations for the document
        annotations = document.get_Annotations();
        // An empty set is returned without any server round trip.
        if ( annotations.iterator().hasNext() ) {
          
          RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance( connection.getDomain() );
          PropertyFilter filter = getPropertyFilter( properties );
   
          Iterator<Annotation> i = annotations.iterator();
          while (i.hasNext()) {
            Annotation annotation = i.next();
            batch.add( annotation, filter );
          }
          // All annotations are populated with the filtered properties in a single batch round
          // trip.
          batch.retrieveBatch();
        }
      }
      finally {
        uc.popSubject();
      }
    }
    
    // Return the result
    return annotations;
  }
  
  /**
   * Returns the native p8 annotations for the specified request, and document information.
   * @param request 	the current http request
   * @param id      	the repository id
   * @param document   the document object 
   * @param properties the properties to be retrieved for the annotations.
   * @return	the annotation set
   */
  public static AnnotationSet retrieveNativeAnnotations( HttpServletRequest request, String id,
	Document document, String[] properties ) {
	  
    AnnotationSet annotations = null;
    
    // Get the connection
    P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
    if ( connection != null ) {
      
      // Perform the operation
      UserContext uc = UserContext.get();
      uc.pushSubject( connection.getSubject() );
      try	{
      	
        // Retrieve the annotations for the document
        annotations = document.get_Annotations();
        if ( annotations.iterator().hasNext() ) {
          
          RetrievingBatch batch = RetrievingBatch.createRetrievingBatchInstance( connection.getDomain() );
          PropertyFilter filter = getPropertyFilter( properties );
   
          Iterator<Annotation> i = annotations.iterator();
          while (i.hasNext()) {
            Annotation annotation = i.next();
            batch.add( annotation, filter );
          }
          batch.retrieveBatch();
        }
      }
      finally {
        uc.popSubject();
      }
    }
    
    // Return the result
    return annotations;
  }

  /**
   * Returns a generic XML form of the annotations for a given document.
   * @param request    the request
   * @param document   the document object
   * @param id         the repository id
   * @return           the XML as a String if successful, or null otherwise
   * @throws Exception
   */
  
  public static String retrieveAnnotationsXml(HttpServletRequest request, Document document, String id)
	throws Exception {

	String annotationXml = null;

	// Get the connection
	P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
	if (connection != null) {
	  
	  // Perform the operation
	  UserContext uc = UserContext.get();
	  uc.pushSubject(connection.getSubject());
	  try {
	  
		// Retrieve the annotations for the document
		List<P8Annotation> p8Annotations = P8Annotation.getDocumentAnnotations(request, connection, document);
	  
		// Call the helper class to do the export
		P8AnnotationExporter annotationExporter = new P8AnnotationExporter(
		  p8Annotations, Logger.getLoggingContext(request));

		// Retrieve the XML
		annotationXml = annotationExporter.getAnnotationXml().toString();
	  }
	  finally {
		uc.popSubject();
	  }
	}
	return annotationXml;
  }

  /**
   * Returns a generic XML form of the redaction annotations for a given document.
   * @param request    the request
   * @param document   the document object
   * @param id         the repository id
   * @return           the XML as a String if successful, or null otherwise
   */
	  
  public static String retrieveBurnInRedactionsXml(HttpServletRequest request, Document document, String id) {
	  
	String annotationXml = null;
	  
	// Get the connection
	P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
	if ( connection != null ) {
  
	  // Perform the operation
      UserContext uc = UserContext.get();
      uc.pushSubject( connection.getSubject() );
      try {
    
      // Retrieve the annotations for the document
      List<P8Annotation> p8Annotations = P8Annotation.getDocumentBurnInRedactions(request, connection, document);
      
      // Call the helper class to do the export
      P8AnnotationExporter annotationExporter = new P8AnnotationExporter(
      p8Annotations, Logger.getLoggingContext(request));

      // Retrieve the XML
      annotationXml = annotationExporter.getAnnotationXml().toString();
      }
      finally {
      uc.popSubject();
      }
    }
    return annotationXml;
  }
  
  /**
   * Returns a generic XML form of the pass-through redactions (the redactions the user may see
   * through) for a given document.
   * @param request    the request
   * @param document   the document object
   * @param id         the repository id
   * @return           the XML as a String if successful, or null otherwise
   */
  public static String retrievePassThroughRedactionsXml(HttpServletRequest request, Document document, String id) {

	String annotationXml = null;

	// Get the connection
	P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
	if ( connection != null ) {
      UserContext uc = UserContext.get();
      uc.pushSubject( connection.getSubject() );
      try {
        List<P8Annotation> p8Annotations = P8Annotation.getDocumentPassThroughRedactions(request, connection, document);
        P8AnnotationExporter annotationExporter = new P8AnnotationExporter(
        p8Annotations, Logger.getLoggingContext(request));
        annotationXml = annotationExporter.getAnnotationXml().toString();
      }
      finally {
        uc.popSubject();
      }
    }
    return annotationXml;
  }

  /**
   * Retrieve annotations for document.
   * @param request          The servlet request.
   * @param resources        The message resources.
   * @param id               The repository id.
   * @param documentId       The document id.
   * @param vsId 			 The version series id.
   * @param version          The document version.
   * @return Mediator with annotations or error if an exception occurred.
   */
  public static P8AnnotationsMediator retrieveAnnotations(
    HttpServletRequest request, MessageResources resources, String id,
    String documentId, String vsId, String version ) {
    
    String methodName = "retrieveAnnotations";
    
    P8AnnotationsMediator mediator = new P8AnnotationsMediator( request, resources, request.getLocale() );
    
    // Get the connection
    P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
    if ( connection != null ) {
      
      // This call looks up the connection again and pushes its own subject.
      Document document = retrieveDocument( request, id, documentId, vsId, version);
      if ( document != null )
        mediator.setDocument( connection, document );
      else {
        Exception exc = new Exception("The document could not be retrieved.");
        Logger.logError( P8ContentUtil.class, methodName, request, exc );
        mediator.addError( "error.exception.general", exc.getMessage() );
      }
    }
    else {
      mediator.addError( "error.no.connection" );
    }
    return mediator;
  }
  
  /**
   * Update annotations for document.
   * @param request          The servlet request.
   * @param resources        The message resources.
   * @param id               The repository id.
   * @param documentId       The document id.
   * @param vsId 			 The version series id.
   * @param version          The document version.
   * @return Mediator with annotations or error if an exception occurred.
   */
  public static P8AnnotationsMediator updateAnnotations(
	HttpServletRequest request, MessageResources resources, String id,
	String documentId, String vsId, String version ) {
	  
	String methodName = "updateAnnotations";
	    
	P8AnnotationsMediator mediator = new P8AnnotationsMediator( request, resources, request.getLocale() );
			  
	// Get the connection
	P8Connection connection = PluginServiceUtil.getP8Connection(request, id);
	if ( connection != null ) {
		
	  Document document = retrieveDocument( request, id, documentId, vsId, version);
	  P8AnnotationImporter annotationImporter = new P8AnnotationImporter( request, connection, id, document);

	  try {
		String theXml = getAnnotationData(request);

		boolean useAnnotationClassSecurity = false;
		RepositoryConfig repoConfig = null;
		ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
		if (configInterface.hasRepositoryConfigUsingIdOrServerName(request, id)) {
			repoConfig = configInterface.getRepositoryConfigUsingIdOrServerName(request, id);
			if (repoConfig != null) {
				String annotationSecurity = repoConfig.getAnnotationSecurity();
				// Class-based annotation security is used only when the repository setting equals
				// "default", ignoring case. A missing config or setting turns it off.
				useAnnotationClassSecurity = annotationSecurity != null && annotationSecurity.equalsIgnoreCase("default");
			}
		}
		
		Logger.logDebug( P8ContentUtil.class, methodName, request, "Importing updates: " + theXml );
		annotationImporter.importUpdates(theXml, useAnnotationClassSecurity);
	  }
	  catch( Exception exc ) {
		// An import failure is reported through the mediator, not thrown.
		mediator.addError("error.exception.general", exc.getMessage() );
		Logger.logError(P8ContentUtil.class, methodName, request, exc );
	  }
	  // The document is set even after a failed import, so the response shows the annotations as
	  // they stand on the server.
	  mediator.setDocument( connection, document );
	}
	else {
	  mediator.addError("error.no.connection");
	}
	return mediator;
  }
  
  /**
   * Returns the annotation  data from the request
   * @param request 
   * @return the annotation data as a UTF-8 decoded string
   * @throws Exception 
   */
  private static String getAnnotationData( HttpServletRequest request )
  throws Exception {
    byte[] data = ContentUtil.getRequestData( request );
    // "UTF8" is Java's alias for UTF-8. The request body is decoded as text.
    return new String(data, "UTF8");
  }

  /**
   * Returns the document for the specified identifying information.
   * @param request 	the current http request
   * @param id      	the repository id
   * @param documentId the id of the document
   * @param vsId      the version series id
   * @param version	the document version string
   * @return	the document object
   */
  private static Document retrieveDocument( P8Connection connection,
    UserContext uc, HttpServletRequest request, String id, String documentId, String vsId, String version )
  {
	String methodName = "retrieveDocument";
    Document document = null;
    P8DocID p8DocID = new P8DocID( documentId );
    
    // See if the last document can be re-used
    HttpSession session = request.getSession();
    // The session keeps one recently fetched document. A repeated request for the same document,
    // version series and version within 15 seconds reuses it instead of asking the server again.
    // The cached copy is returned even when the connection is null; only a fresh fetch needs a
    // connection.
    LastDocument lastDocument = getLastDocument( session );
    if ( lastDocument != null )
    {
      // Determine the key for the document
      String key = getDocumentKey( p8DocID.toString(), vsId, version );
      Logger.logDebug(P8ContentUtil.class, methodName, request,
    	  MessageFormat.format( "Current document key is: {0}", key ));
      Logger.logDebug(P8ContentUtil.class, methodName, request,
    	  MessageFormat.format( "Last document key is: {0}", lastDocument.key ));
      
      // Check the keys to see if the cached document can be used
      if ( key.equals(lastDocument.key) ) {
    	Logger.logDebug(P8ContentUtil.class, methodName, request, "Using the cached LastDocument");
        document = lastDocument.getDocument();
      }
    }
    
    // Retrieve the document
    if ( connection != null && document == null ) {
      // Only this path goes to the server. It sets the locale on the user context first, and it
      // replaces the session's cached document with the one it fetched.
      uc.setLocale( request.getLocale() );
      document = P8Util.getDocument(request, connection, p8DocID, vsId, version, null, null);
      saveAsLastDocument( session, document, documentId, vsId, version );
    }
    return document;
  }
  
/**
 * Class that represents the document content for a P8 document.
 */
private static class P8DocumentContent extends DocumentContent
{
  private ContentTransfer p8ContentTransfer = null;
  private P8Connection p8Connection = null;
  private boolean viaUrl;
  private String url;
  private int contentPartCount;
  private String eTag = null;
  
  /**
   * Constructor.
   * @param p8ContentTransfer  The P8 ContentTransfer object.
   * @param contentElementList
   * @param connection
   * @param elementNum
   * @param id
   */
  private P8DocumentContent( ContentTransfer p8ContentTransfer, ContentElementList contentElementList,
    P8Connection connection, int elementNum, Id id )
  {
    this( p8ContentTransfer, contentElementList, connection, elementNum, id, 
          p8ContentTransfer.get_RetrievalName());
  }

  /**
   * Constructor.
   * @param p8ContentTransfer  The P8 ContentTransfer object.
   * @param contentElementList
   * @param connection
   * @param elementNum
   * @param id
   * @param fileName The file name of the content.
   */
  private P8DocumentContent( ContentTransfer p8ContentTransfer, ContentElementList contentElementList,
    P8Connection connection, int elementNum, Id id, String fileName )
  {
    this.p8ContentTransfer = p8ContentTransfer;
    this.p8Connection = connection;
    this.type = p8ContentTransfer.get_ContentType();
    Double dSize = p8ContentTransfer.get_ContentSize();
    // The size arrives as a Double and is rounded to a long, so 1024.4 becomes 1024. A missing
    // size is recorded as 0.
    this.size = (dSize!=null ? Math.round(dSize.doubleValue()) : 0 );
    this.name = (fileName==null ? "" : fileName );
    this.contentPartCount = contentElementList.size();
    this.viaUrl = false;
    this.url = null;
    // The ETag depends only on the document id and the element index, not on the bytes. For id X
    // and element 0 it is the Base64 SHA-256 of "X.0", so it stays the same for that element of
    // that document. trim drops any trailing whitespace the encoder adds.
    this.eTag = Base64.encodeBase64String(DigestUtils.sha256(id.toString() + "." + elementNum)).trim();
    getContentTypes(contentElementList);
  }
  
  /**
   * Constructor.
   * @param p8ContentReference  The P8 ContentReference object.
   * @param contentElementList
   * @param connection
   */
  private P8DocumentContent( ContentReference p8ContentReference, ContentElementList contentElementList,
    P8Connection connection )
  {
    this.type = p8ContentReference.get_ContentType();
    this.size = 0L;
    this.name = "";
    this.contentPartCount = contentElementList.size();
    // Referenced content has no transfer object. getInputStream therefore returns null, the caller
    // must use the content location instead, the size stays 0 and there is no ETag.
    this.viaUrl = true;
    this.url = p8ContentReference.get_ContentLocation();
    getContentTypes( contentElementList );
  }
  
  private void getContentTypes( ContentElementList contentElementList ) {
    // The first part determines the content type of the document, get the
    // remaining part content types.
    if ( contentElementList.size() > 1 ) {
      // The list is filled only for multi-part documents, and then with every part, including the
      // first. A single-part document leaves it untouched.
      Iterator<ContentElement> i = contentElementList.iterator();
      while ( i.hasNext() ) {
        this.partContentType.add(i.next().get_ContentType());
      }
    }
  }
  
  /**
   * {@inheritDoc}
   */
  public InputStream getInputStream() throws Exception
  {
    InputStream inputStream = null;
    if ( p8ContentTransfer != null )
    {
      UserContext uc = UserContext.get();
      // The subject is pushed only while the stream is opened. The caller reads the returned
      // stream after it has been popped.
      uc.pushSubject( p8Connection.getSubject() );
      try {
        inputStream = p8ContentTransfer.accessContentStream();
      }
      finally {
        uc.popSubject();
      }
    }
    return inputStream;
  }

  public boolean isViaUrl(){
    return viaUrl;
  }
  
  public String getContentUrl(){
    return url;
  }

  public int getContentPartCount(){
    return contentPartCount;
  }
  
  public String getETag() {
    return eTag;
  }
}

/*
 * Last document cached in the session
 */
  
public static void saveAsLastDocument(
  HttpSession session, Document document, String id, String vsId, String version )
{
  LastDocument lastDocument = new LastDocument( document, id, vsId, version );
  // There is only one slot per session. Saving a document replaces whatever was cached before,
  // whatever its age.
  session.setAttribute( LastDocument.LAST_DOCUMENT_KEY, lastDocument );
}

/*
 * Returns the last document cached in the session
 */
  
public static LastDocument getLastDocument( HttpSession session )
{
  LastDocument lastDocument = null;
  synchronized ( session )
  {
    // Reading, age-checking and removing the entry happen under the session's monitor, so two
    // threads cannot both see and use an entry that has just expired.
    lastDocument = (LastDocument)session.getAttribute( LastDocument.LAST_DOCUMENT_KEY );
    if ( lastDocument != null )
    {
      // Ensure that the last document is not too old
      long age = System.currentTimeMillis() - lastDocument.timestamp;
      // The age is in milliseconds. An entry saved at t=0 is still used at t=15000 and is dropped
      // at t=15001 or later, so the caller fetches again.
      if ( age > 15000 )
      {
        session.removeAttribute(LastDocument.LAST_DOCUMENT_KEY);
        lastDocument = null;
      }
    }
  }
  return lastDocument;
}
  
/*
 * Generates a key for a document to ensure that the P8Document can be re-used among multiple
 * plugin operations in the servlet.
 */
  
public static String getDocumentKey( String id, String vsId, String version )
{
  // Null parts become empty strings. For example, ("A", "B", null) gives "A.B.". A null and an
  // empty value therefore produce the same key.
  StringBuffer keyBuf = new StringBuffer();
  keyBuf.append( ( id != null ? id : "" ) ).append(".");
  keyBuf.append( ( vsId != null ? vsId : "" ) ).append(".");
  keyBuf.append( ( version != null ? version : "" ) );
  return keyBuf.toString();
} 
  
  
/*
 * Last document instance
 */
  
public static class LastDocument implements Serializable
{

  /**
   * The key value that stores the last document in the session
   */
  public static final String LAST_DOCUMENT_KEY = "P8ContentUtil.LastDocument";
  
  private static final long serialVersionUID = -5419995106310504547L;
  public long timestamp;
  public String key;
  /**
   * The reference is soft, so the garbage collector may clear it under memory pressure. It is also
   * transient, so it is null after the session is serialized and restored. In both cases
   * getDocument returns null, and retrieveDocument treats that as a miss.
   */
  private transient SoftReference<Document> docRef;
  private String id;
  private String vsId;
  private String version;
  
  public LastDocument( Document document, String id, String vsId, String version )
  {
    setDocument( document );
    timestamp = System.currentTimeMillis();
    this.id = id;
    this.vsId = vsId;
    this.version = version;
    key = getDocumentKey( id, vsId, version );
  }
  
  public void setDocument( Document document ){
    docRef = new SoftReference<Document>( document );
  }

  public Document getDocument(){
    return ( docRef != null ? docRef.get() : null );
  }
}

}
