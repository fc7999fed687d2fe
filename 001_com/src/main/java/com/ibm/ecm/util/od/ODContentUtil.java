package com.ibm.ecm.util.od;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginServiceUtil;
import com.ibm.ecm.mediator.od.ODAnnotationMediator;
import com.ibm.ecm.mediator.od.ODAnnotationsMediator;
import com.ibm.ecm.mediator.od.ODSearchResultsMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.serviceability.Logger.LoggingContext;
import com.ibm.ecm.util.BaseException;
import com.ibm.ecm.util.DocumentContent;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.edms.od.ODConstant;
import com.ibm.edms.od.ODException;
import com.ibm.edms.od.ODFolder;
import com.ibm.edms.od.ODHit;
import com.ibm.edms.od.ODNote;
import com.ibm.edms.od.ODServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.MessageResources;

/**
 * Utility methods for retrieving OnDemand content and annotations.
 */
public class ODContentUtil 
{
	/**
	 * Viewer names looked up on the server: LINE2PDF prefixes an application-specific viewer name,
	 * and LINE2PDF_DEFAULT is the fallback.
	 */
	public static final String LINE2PDF = "line2pdf";
	public static final String LINE2PDF_DEFAULT = "line2pdf-default";
	
	public static String getHitTransform(HttpServletRequest request, String repositoryId, ODHit hit, String transform)
		throws BaseException, Exception
	{
		return getHitTransform(null, null, request, repositoryId, hit, transform);
	}
	
	public static String getHitTransform(ODConnection connection, LoggingContext loggingContext, String repositoryId, ODHit hit, String transform)
		throws BaseException, Exception
	{
		return getHitTransform(connection, loggingContext, null, repositoryId, hit, transform);
	}
	
	/**
	 * Only line data ("application/line") gets a different transform, and not for the applet
	 * viewer; everything else returns transform unchanged. A PDF request becomes line2pdf-default.
	 * An application-specific viewer named "line2pdf-<group>-<application>" wins when the server
	 * lists one, e.g. "line2pdf-G1-A1" for group G1 and application A1.
	 */
	private static String getHitTransform(ODConnection connection, LoggingContext loggingContext, HttpServletRequest request, String repositoryId, ODHit hit, String transform)
		throws BaseException, Exception
	{
		String hitMimeType = ODUtil.getMimeType(hit);
		if ( hitMimeType.equalsIgnoreCase( "application/line" ) && (!transform.equalsIgnoreCase( "applet" )) )
		{
			if ( transform.equals( ODConstant.PDF ) )
			{
				transform = LINE2PDF_DEFAULT;
			}

			// With a request, a missing connection or logging context is taken from the session;
			// without one, the caller must pass a connection.
			if(request != null) {
				if(connection == null) {
					connection = (ODConnection) ODUtil.getConnection(request.getSession(), "od", repositoryId);
				}
				if(loggingContext == null) {
					loggingContext = Logger.getLoggingContext(request);
				}
			} 

			ODServer server = connection.getODServer();
			
			Hashtable<String, String> odViewersHash = server.getTransformViewersForDocType(hit.getDocType());
			if ( odViewersHash != null && odViewersHash.size() > 0 )
			{
				boolean defaultFound = false;

				for ( Enumeration<String> viewerEnum = odViewersHash.keys();
					viewerEnum.hasMoreElements(); )
				{
					String vName = viewerEnum.nextElement();
					if ( vName.equals( (LINE2PDF+"-"+
										hit.getApplGrpName() + "-" +
										hit.getApplName()
										) ) )
					{
						transform = vName;
						break;
					}
					else if ( vName.equals( LINE2PDF_DEFAULT ) )
					{
						defaultFound = true;
					}
				}
				// Fails only when the PDF default is still chosen and the server lists no
				// line2pdf-default viewer. A non-PDF transform with no application-specific match
				// is returned as given.
				if ( (transform.equals( LINE2PDF_DEFAULT )) && (!defaultFound) )
				{
					BaseException baseException = new BaseException("error.exception.odline2pdfcfg", new Object[] {
							hit.getApplGrpName(), hit.getApplName() });
					Logger.logError(ODContentUtil.class, "execute", loggingContext, baseException );
					throw baseException;
				}
				else
				{
					return transform;
				}
			}
			else
			{
				// Line data whose doc type has no transform viewers fails for every transform
				// except applet.
				BaseException baseException = new BaseException("error.exception.odl2pdfundefined", new Object[] {
						hit.getApplGrpName(), hit.getApplName()});
				Logger.logError(ODContentUtil.class, "execute", loggingContext, baseException);
				throw baseException;
			}
		}
		return transform;
	}
	
	/**
	 * Gets the object to use for synchronization
	 * @param request
	 * @param repositoryId
	 * @return the OnDemand connection for the repository
	 */
	public static Object getSynchObject( HttpServletRequest request, String repositoryId )
	{
		// The repository's connection serves as the lock, so callers synchronizing on it share one
		// lock per connection.
		return PluginServiceUtil.getODServer(request, repositoryId);
	}
	
	/**
	 * Retrieves the document for the document ID in the passed request.
	 * @param request Request object
	 * @param repositoryId Identity of the target repository
	 * @param documentId Identity of the document to open
	 * @param templateName Name of the template that the document belongs to
	 * @return ODHit object
	 * @throws Exception
	 */
	public static ODHit retrieveDocument( HttpServletRequest request,
			String repositoryId,
			String documentId,
			String templateName )
		throws Exception
	{
		String methodName = "retrieveDocument";
		Logger.logEntry( ODContentUtil.class, methodName, request );

		ODConnection connection = PluginServiceUtil.getODServer(request, repositoryId);

		// Retrieve the document
		ODHit hit = retrieveDocument(connection, Logger.getLoggingContext(request), repositoryId, documentId, templateName);

		return hit;
	}
	
	/**
	 * Retrieves the document for the passed document ID.
	 * @param connection OnDemand connection
	 * @param loggingContext Logging context
	 * @param repositoryId Identity of the target repository
	 * @param documentId Identity of the document to open
	 * @param templateName Name of the template that the document belongs to
	 * @return ODHit object
	 * @throws Exception
	 */
	public static ODHit retrieveDocument(ODConnection connection, LoggingContext loggingContext,
			String repositoryId,
			String documentId,
			String templateName )
		throws Exception
	{
		String methodName = "retrieveDocument";
		Logger.logEntry( ODContentUtil.class, methodName, loggingContext );
		ODHit hit = null;

		// A null connection yields a null hit, not an exception.
		if ( connection != null )
		{

			// Retrieve the corresponding ODHit based on the requested templateName and documentId

			ODServer server = connection.getODServer();

			ODFolder folder = openODFolder(loggingContext, server, templateName);
			Logger.logDebug( ODContentUtil.class, methodName, loggingContext,
							 "Opened folder: "
							 + templateName );
			hit = folder.recreateHit( documentId );

			Logger.logDebug( ODContentUtil.class, methodName, loggingContext,
							 "Recreated hit. "
							 + templateName );
		}
		Logger.logExit( ODContentUtil.class, methodName, loggingContext );

		return hit;
	}
	
	/**
	 * Retrieves the content for the document ID in the passed request.
	 * @param request Request object
	 * @param repositoryId Identity of the target repository
	 * @param documentId Identity of the document to open
	 * @param templateName Name of the template that the document belongs to
	 * @param segmentNum Segment number to get if there is more than one.. -1 for
	 * all segments.  This value is 0-based if positive
	 * @param asciiTransform Transform to ascii.
	 * @return DocumentContent
	 * @throws Exception
	 */
	public static DocumentContent retrieveContent( HttpServletRequest request,
			String repositoryId,
			String documentId,
			String templateName,
			int segmentNum,
			boolean asciiTransform )
		throws Exception
	{
		String transform = asciiTransform ? ODConstant.ASCII : ODConstant.NATIVE; 
		return retrieveContent(request, repositoryId, documentId, templateName, segmentNum, transform);
	}
	
	/**
	 * Retrieves the content for the document ID in the passed request.
	 * @param request Request object
	 * @param repositoryId Identity of the target repository
	 * @param documentId Identity of the document to open
	 * @param templateName Name of the template that the document belongs to
	 * @param segmentNum Segment number to get if there is more than one.. -1 for
	 * all segments.  This value is 0-based if positive
	 * @param transform Transform to apply, if applicable
	 * @return DocumentContent
	 * @throws Exception
	 */
	public static DocumentContent retrieveContent( HttpServletRequest request,
			String repositoryId,
			String documentId,
			String templateName,
			int segmentNum,
			String transform )
		throws Exception
	{
		DocumentContent documentContent = null;

		String methodName = "retrieveContent";
		Logger.logEntry( ODContentUtil.class, methodName, request );

		// Retrieve the document
		ODHit hit = retrieveDocument(request, repositoryId, documentId, templateName);

		// Get the content for the hit
		documentContent = ODContentUtil.createDocumentContent(
				request,
				hit,
				repositoryId,
				segmentNum,
				transform);
		
		Logger.logExit( ODContentUtil.class, methodName, request );
		return documentContent;
	}

	/**
	 * Creates a DocumentContent object, taking the bytes of the content into
	 * memory, if the size is small enough (maxInMemoryRetrieveSize), or using a
	 * temp file for content larger than maxInMemoryRetrieveSize. If the document
	 * is larger than the configured maximum download size, null is returned.
	 * The content for this returned document can be in multiple segments as
	 * specified by segmentNum. -1 indicates all segments should be retrieved. A zero
	 * or positive value indicates that only the specified segment number (0 based)
	 * should be returned.
	 * It's up to consumers of this class to request all segments for the content
	 * request if they are using an ascii transform.
	 * 
	 * @param request HTTP request
	 * @param hit OnDemand hit
	 * @param repositoryId Identity of the target repository
	 * @param segmentNum Segment number to get if there is more than one
	 * @param transform Transform to apply, if applicable
	 * @return DocumentContent
	 * @throws Exception
	 */
	public static DocumentContent createDocumentContent( HttpServletRequest request,
			ODHit hit,
			String repositoryId,
			int segmentNum,
			String transform )
		throws Exception
	{
		
		Object connection = ODUtil.getConnection(request.getSession(), "od", repositoryId);

		LoggingContext loggingContext = Logger.getLoggingContext(request);
		
		ConfigInterface config = GlobalConfigHelper.getConfigInterface(request);
		
		DocumentContent documentContent = createDocumentContent(config, (ODConnection)connection, hit, loggingContext, repositoryId, segmentNum, transform);
		
		return documentContent;
	}
	
	/**
	 * Creates a DocumentContent object, taking the bytes of the content into
	 * memory, if the size is small enough (maxInMemoryRetrieveSize), or using a
	 * temp file for content larger than maxInMemoryRetrieveSize. If the document
	 * is larger than the configured maximum download size, null is returned.
	 * The content for this returned document can be in multiple segments as
	 * specified by segmentNum. -1 indicates all segments should be retrieved. A zero
	 * or positive value indicates that only the specified segment number (0 based)
	 * should be returned.
	 * It's up to consumers of this class to request all segments for the content
	 * request if they are using an ascii transform.
	 * 
	 * @param connection od Connection
	 * @param hit OnDemand hit
	 * @param loggingContext Logging context
	 * @param repositoryId Identity of the target repository
	 * @param segmentNum Segment number to get if there is more than one
	 * @param transform Transform to apply, if applicable
	 * @return DocumentContent
	 * @throws Exception
	 */
	public static DocumentContent createDocumentContent(
			ODConnection connection,
			ODHit hit,
			LoggingContext loggingContext,
			String repositoryId,
			int segmentNum,
			String transform )
		throws Exception
	{
		return createDocumentContent(null, connection, hit, loggingContext, repositoryId, segmentNum, transform );
	}
	
	/**
	 * Creates a DocumentContent object, taking the bytes of the content into
	 * memory, if the size is small enough (maxInMemoryRetrieveSize), or using a
	 * temp file for content larger than maxInMemoryRetrieveSize. If the document
	 * is larger than the configured maximum download size, null is returned.
	 * The content for this returned document can be in multiple segments as
	 * specified by segmentNum. -1 indicates all segments should be retrieved. A zero
	 * or positive value indicates that only the specified segment number (0 based)
	 * should be returned.
	 * It's up to consumers of this class to request all segments for the content
	 * request if they are using an ascii transform.
	 * 
	 * @param config the configuration, if available
	 * @param connection od Connection
	 * @param hit OnDemand hit
	 * @param loggingContext Logging context
	 * @param repositoryId Identity of the target repository
	 * @param segmentNum Segment number to get if there is more than one
	 * @param transform Transform to apply, if applicable
	 * @return DocumentContent
	 * @throws Exception
	 */
	public static DocumentContent createDocumentContent(ConfigInterface config, 
			ODConnection connection,
			ODHit hit,
			LoggingContext loggingContext,
			String repositoryId,
			int segmentNum,
			String transform )
		throws Exception
	{
		String methodName = "createDocumentContent";
		Logger.logEntry( ODContentUtil.class, methodName, loggingContext );

		DocumentContent documentContent = null;
		File tempFile = null;

		// A null transform means native retrieval.
		if (transform == null)
		{
			transform = ODConstant.NATIVE;
		}
		
		// Determine mime type
		String mimetype;
		if (transform.equals(ODConstant.PDF))
		{
			mimetype = "application/pdf";
		}
		// Determine mime type
		else if (transform.equals(ODConstant.ASCII))
		{
			mimetype = "text/plain";
		}
		else
		{
			mimetype = ODUtil.getMimeType(hit);
			if (mimetype == null || mimetype.equals("application/unknown"))
			{
				String extension = hit.getViewExt();
				mimetype = MimeTypeUtil.getMimeType(extension);
			}
		}

		String fileName = hit.getDocumentName();
		if (fileName == null || fileName.isEmpty())
		{
			fileName = "unknown";
		}
		String fileExtension = hit.getViewExt();
		// The hit's view extension is kept only for native retrieval. Any other transform takes
		// the extension of the mime type chosen above, so converted content is not named after its
		// stored format.
		if (!transform.equals(ODConstant.NATIVE)
				|| fileExtension == null || fileExtension.equals(""))
		{
			fileExtension = MimeTypeUtil.getExtFromMimeType(mimetype);
		}
		fileName = Util.getValidFileName(fileName + "." + fileExtension);

		long maxDocLength = getMaxDownloadSizeProperty(config, repositoryId, null);
		// A configured 0 means no limit and becomes Integer.MAX_VALUE - 12, the same default
		// getMaxDownloadSizeProperty uses.
		if (maxDocLength == 0)
		{
			maxDocLength = Integer.MAX_VALUE - 12;
		}
		long maxInMemoryRetrieveLength = getMaxInMemoryRetrieveSizeProperty(config, repositoryId, null);
		// A configured 0 falls back to 1048576 bytes (1024 x 1024).
		if (maxInMemoryRetrieveLength == 0)
		{
			maxInMemoryRetrieveLength = 1048576;
		}

		// Resolve the viewer transform to use for the retrieval
		String viewerTransform = getHitTransform(connection, loggingContext, repositoryId, hit, transform); 

		// Sizes and retrieval use viewerTransform, while the mime type, file name and the stream's
		// ASCII handling keep the caller's transform.
		long length = hit.getProperties().getLength();
		byte[] tempData = null;
		if (length <= maxDocLength)
		{
			// Content above the in-memory limit goes to a temp file, which ODInputStream reads and
			// then deletes.
			if (length > maxInMemoryRetrieveLength)
			{
				tempFile = FileUtil.createTempFile("ContentNavigator", ".dat");

				try
				{
					hit.retrieve(viewerTransform, tempFile.getCanonicalPath());
				}
				catch (Exception e)
				{
					tempFile.delete();
					throw e;
				}
			}
			else
			{
				tempData = hit.retrieve(viewerTransform);
				// When held in memory, the length actually retrieved with the viewer transform
				// replaces the stored length, which may differ from it.
				length = tempData.length;
			}
		}
		int nSegments = hit.getNumSegments();
		if (nSegments == 0)
		{
			nSegments = 1; // treat a hit reporting no segments as a single segment
		}
		// Only the first segment was fetched, so the total is estimated as its length times the
		// segment count, e.g. 400000 bytes x 3 segments = 1200000 bytes. Above maxDocLength, null
		// is returned. A document skipped at the size check above always ends here too, since
		// nSegments is at least 1.
		long approxDocLength = length * nSegments;
		if (approxDocLength <= maxDocLength)
		{
			ODInputStream ois = new ODInputStream(hit, segmentNum, nSegments, tempFile, tempData, maxInMemoryRetrieveLength, transform);
			documentContent = new ODDocumentContent(ois, hit, mimetype, fileName);
		}
		else if (tempFile != null)
		{
			tempFile.delete();
		}
		
		Logger.logExit( ODContentUtil.class, methodName, loggingContext );
		return documentContent;
	}
	
	/**
	 * @param request HTTP request
	 * @param repositoryId Identity of the target repository
	 * @param documentId Identity of the document to open
	 * @param templateName Name of the template that the document belongs to
	 * @return Vector[]
	 * @throws Exception
	 */
    public static Vector[] retrieveNativeAnnotations( HttpServletRequest request,
    													String repositoryId,
    													String documentId,
    													String templateName
    												)
	throws Exception
	{
        ODAnnotationRetriever odar = new ODAnnotationRetriever(request, repositoryId);
		return odar.retrieveNativeAnnotations(request, repositoryId, documentId, templateName);
	}
	
	/**
	 * @param request HTTP request
	 * @param resources
	 * @param repositoryId
	 * @param documentId
	 * @param templateName
	 * @return ODAnnotationsMediator
	 */
	public static ODAnnotationsMediator retrieveAnnotations( HttpServletRequest request, MessageResources resources,
																String repositoryId,
																String documentId,
																String templateName
														)
	{
        ODAnnotationRetriever odar = new ODAnnotationRetriever(request, repositoryId);
		return odar.retrieveAnnotations(request, resources, repositoryId, documentId, templateName);
	}

	/**
	 * @param request HTTP request
	 * @param resources
	 * @param repositoryId
	 * @param documentId
	 * @param templateName
	 * @param noteGroupName
	 * @param noteText
	 * @param noteIsOKToCopy
	 * @param noteIsPublic
	 * @return ODAnnotationMediator
	 */
	public static ODAnnotationMediator addNote( HttpServletRequest request, MessageResources resources,
																String repositoryId,
																String documentId,
																String templateName,
																String noteGroupName,
																String noteText,
																boolean noteIsOKToCopy,
																boolean noteIsPublic
														)
	{
        ODAnnotationRetriever odar = new ODAnnotationRetriever(request, repositoryId);
		return odar.addNote(request, resources, repositoryId, documentId, templateName, noteGroupName, noteText, noteIsOKToCopy, noteIsPublic);
	}
	
	/**
	 * Helper class to handle Annotation methods
	 */
	private static class ODAnnotationRetriever
	{
	    ODServer server = null;
	    /**
	     * server stays null when the repository has no connection. openODFolder then throws;
	     * retrieveAnnotations and addNote report that through the mediator's errors, and
	     * retrieveNativeAnnotations passes it on.
	     */
	    ODAnnotationRetriever(HttpServletRequest request, String repositoryId)
	    {
	    	ODConnection connection = PluginServiceUtil.getODServer(request, repositoryId);
	    	if(connection != null) {
	    		server = connection.getODServer();
	    	}        			
	    }
	
		/**
		 * @param request HTTP request
		 * @param repositoryId Identity of the target repository
		 * @param documentId Identity of the document to open
		 * @param templateName Name of the template that the document belongs to
		 * @return Vector[]
		 * @throws Exception
		 */
	    public Vector[] retrieveNativeAnnotations( HttpServletRequest request,
	    													String repositoryId,
	    													String documentId,
	    													String templateName
	    												)
		throws Exception
		{
			String methodName = "retrieveNativeAnnotations";
			// Slot 0 holds a one-element vector with the hit, and slot 1 holds that hit's notes.
			Vector[] nativeHitsAndNotes = { null, null };
	
			ODFolder folder = ODContentUtil.openODFolder(request, server, templateName);
	
			// Retrieve the corresponding ODHit based on the requested
			// templateName and documentId
	
			ODHit hit = folder.recreateHit( documentId );
	
			Logger.logDebug( this, methodName, request, 
					"Recreated hit. "
							 + templateName );
	
			nativeHitsAndNotes[ 0 ] = new Vector( 1 );
			nativeHitsAndNotes[ 0 ].add( hit );
	
			nativeHitsAndNotes[ 1 ] = hit.getNotes();
	
			Logger.logDebug( this, methodName, request, 
					"Got Notes ["
							 + nativeHitsAndNotes[ 1 ].size()
							 + "]. "
							 + templateName );
	
			return nativeHitsAndNotes;
		}
	
		/**
		 * @param request HTTP request
		 * @param resources
		 * @param repositoryId
		 * @param documentId
		 * @param templateName
		 * @return ODAnnotationsMediator
		 */
	    public ODAnnotationsMediator retrieveAnnotations( HttpServletRequest request, MessageResources resources,
																String repositoryId,
																String documentId,
																String templateName
														)
		{
			String methodName = "retrieveAnnotations";
			ODAnnotationsMediator annotationsMediator = new ODAnnotationsMediator(request, resources, request.getLocale());
	
			try
			{
				// The folder is opened here as well because the search results mediator needs it;
				// retrieveNativeAnnotations opens its own.
				ODFolder folder = ODContentUtil.openODFolder(request, server, templateName);
				// Request Native Annotations
				Vector[] hitsAndNotes = retrieveNativeAnnotations(request, repositoryId, documentId, templateName);
	
				// If hit is null, and/or hitsAndNotes[1] is null, something went
				// wrong trying to retrieve hit and/or notes, so report an error.
	
				if ( (hitsAndNotes[ 0 ] != null) && (hitsAndNotes[ 1 ] != null) )
				{
					annotationsMediator.setFolderName(templateName);
					annotationsMediator.setDocumentId(documentId);
					// Shallow copies keep the mediator from sharing these vectors.
					annotationsMediator.setNotes((Vector) hitsAndNotes[ 1 ].clone());
					annotationsMediator.setUserGroupNames(server.getUser().getGroupNames());	
					annotationsMediator.addMessage("annotations.retrieveAnnotation.successful");
	
					// A search results mediator is attached only when the document has notes.
					if (hitsAndNotes[ 1 ].size() > 0)
					{
					
						ODSearchResultsBean searchResultsBean =
											new ODSearchResultsBean(
													request,
													(Vector) hitsAndNotes[ 0 ].clone() );
	
						ODSearchResultsMediator searchResultsMediator = createSearchResultsMediator(request, resources, repositoryId);
						searchResultsMediator.setFolder(folder);
						searchResultsMediator.setSearchMessage(folder.getSearchMessage());
						searchResultsMediator.setSearchResultsBean(searchResultsBean);
						searchResultsMediator.setAnnotationsByDefault(true);
						annotationsMediator.setSearchResultsMediator(searchResultsMediator);			
	
					}
					Logger.logInfo(this, methodName, request,
							"User Group Names ="
									+ server.getUser().getGroupNames() );
				}
				else
				{
					Exception exc = new Exception("The document could not be retrieved.");
					Logger.logError(this, methodName, request, exc);
					annotationsMediator.addError("error.exception.general", exc.getMessage());
				}
			}
			catch( Exception exc )
			{
				Logger.logError(this, methodName, request, exc);
				annotationsMediator.addError("error.exception.general", exc.getMessage());
			}
	
			return annotationsMediator;
		}
	
		/**
		 * @param request HTTP request
		 * @param resources
		 * @param repositoryId
		 * @param documentId
		 * @param templateName
		 * @param noteGroupName
		 * @param noteText
		 * @param noteIsOKToCopy
		 * @param noteIsPublic
		 * @return ODAnnotationMediator
		 */
	    public ODAnnotationMediator addNote( HttpServletRequest request, MessageResources resources,
																String repositoryId,
																String documentId,
																String templateName,
																String noteGroupName,
																String noteText,
																boolean noteIsOKToCopy,
																boolean noteIsPublic
															)
		{
			String methodName = "addNode";
			ODAnnotationMediator annotationMediator = new ODAnnotationMediator(request, resources, request.getLocale());
			
			ODNote newNote = new ODNote();
			
			Logger.logDebug( this, methodName, request, "Entering code area..." );
	
			try
			{
				// This is the same code in retrieveNativeAnnotations--but we
				// also need the folder.
				ODFolder folder = ODContentUtil.openODFolder(request, server, templateName);
				ODSearchResultsMediator searchResultsMediator = createSearchResultsMediator(request, resources, repositoryId);
				searchResultsMediator.setFolder(folder);
	
				
				ODHit hit = folder.recreateHit( documentId );
	
				if (noteGroupName != null)
						newNote.setGroupName(noteGroupName);
				newNote.setText(noteText);
				newNote.setOkToCopy(noteIsOKToCopy);
				newNote.setPublic(noteIsPublic);
	
				hit.getNotes();
				hit.addNote(newNote);
	
				Logger.logDebug( this, methodName, request,
						"Added Note. " );
	
				Vector vectorHits = new Vector( 1 );
				// The results show a hit recreated after the note was added, while the permissions
				// below come from the hit the note was added to.
				ODHit newHit = folder.recreateHit( documentId );
					
	
				vectorHits.add( newHit );		
	
				ODSearchResultsBean searchResultsBean = new ODSearchResultsBean( request, (Vector) vectorHits.clone() );
	
				Logger.logDebug( this, methodName, request,
						" number of hits found -->  [OD Vector = "
							 + vectorHits.size()
							 + "]"  
							 + " [SearchResults Bean = "
							 + searchResultsBean.size()
							 + "]");
	
				searchResultsMediator.setAnnotationsByDefault(true);		
				searchResultsMediator.setSearchMessage(folder.getSearchMessage());
				searchResultsMediator.setSearchResultsBean(searchResultsBean);
				
				annotationMediator.setFolderName(templateName);
				annotationMediator.setDocumentId(documentId);
				annotationMediator.setNote(newNote);
				annotationMediator.setCanAddNotes(hit.hasPermToAddNotes());
				annotationMediator.setCanPrintNotes(hit.hasPermToViewNotes());
				annotationMediator.setSearchResultsMediator(searchResultsMediator);
				annotationMediator.addMessage("annotations.addNewAnnotation.successful");
			}
			catch( Exception exc )
			{
				Logger.logError(this, methodName, request, exc);
				annotationMediator.addError("error.exception.general", exc.getMessage());
			}
	
			return annotationMediator;
		}
		
		/**
		 * Create and returns an ODSearchResultsMediator after storing the pageSize and showDocLocation properties.
		 * @param request
		 * @param resources
		 * @param repositoryId
		 * @return the configured search results mediator
		 * @throws Exception
		 */
		private ODSearchResultsMediator createSearchResultsMediator(HttpServletRequest request, MessageResources resources, String repositoryId) throws Exception 
		{
			String methodName = "createSearchResultsMediator";
			ODSearchResultsMediator searchResultsMediator = new ODSearchResultsMediator(request, resources, request.getLocale());
			// 50 per page without a repository ID; with one, 200 per page and the repository's
			// showDocLocation setting.
			int pageSizeInt = 50;
			boolean showDocLocationBoolean = false;

			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig("navigator", repositoryId);
			if (repositoryId != null) {			
				pageSizeInt = 200;
				showDocLocationBoolean = repositoryConfig.isShowDocLocation();
			}
	
			searchResultsMediator.setPageSize(pageSizeInt);
			Logger.logDebug(this, methodName, request, "pageSize = " + pageSizeInt);
			searchResultsMediator.setShowDocLocation(showDocLocationBoolean);
			Logger.logDebug(this, methodName, request, "showDocLocation = " + showDocLocationBoolean);
			return searchResultsMediator;
		}
	}  // end ODAnnotationRetriever
	
	public static ODFolder openODFolder(HttpServletRequest request, ODServer server,
			 String folderName)
		throws ODException, Exception
	{
		return openODFolder(Logger.getLoggingContext(request), server, folderName);
	}
	
	/**
	 * Opens an OnDemand folder.
	 * @param loggingContext
	 * @param server
	 * @param folderName
	 * @return the opened folder
	 * @throws ODException
	 * @throws Exception
	 */
	public static ODFolder openODFolder( LoggingContext loggingContext,  ODServer server,
											 String folderName)
		throws ODException, Exception 
	{
		String methodName = "openFolder";
		Logger.logDebug( ODContentUtil.class, methodName, loggingContext, 
				    "parms => repositoryId: " + server.getServerName()
					 + " , folderName: " + folderName);

		ODFolder folder = null;
		
		try
		{
			// attempt to get the folder
			Logger.logDebug( ODContentUtil.class, methodName ,loggingContext,
					"attempting to openFolder");
			folder = server.openFolder( folderName );		
		}
		catch (Exception e)
		{
			// it failed, maybe we need an ODServer.getFolders() call
			Logger.logWarning( ODContentUtil.class, methodName, loggingContext,
					"attempting to openFolder failed, calling getFolders first");
			// A failed open is retried once after getFolders(folderName); a second failure
			// propagates to the caller.
			server.getFolders( folderName);	
		
			// retry to get the folder
			folder = server.openFolder( folderName );		
		}
		
		return folder;
	}
	
	/**
	 * Gets the (configured or default) value for the max in memory retrieve size property
	 * @param configInterface the configuration, if available
	 * @param repositoryId the target repository
	 * @param repositoryConfig
	 * @return long max in memory retrieve size, in bytes
	 */
	public static long getMaxInMemoryRetrieveSizeProperty(ConfigInterface configInterface, String repositoryId, RepositoryConfig repositoryConfig) {
		String methodName = "getMaxInMemoryRetrieveSizeProperty";
		long maxInMemoryRetrieveSize = 1048576; // 1MB
		try 
		{
			// Lookup order is the passed repositoryConfig, then configInterface, then the static
			// Config. A failing lookup is logged and the 1 MB default is returned. A configured
			// value, including 0, is returned as is.
			if (repositoryConfig == null) {
				if(configInterface != null) {
					repositoryConfig = configInterface.getRepositoryConfig("navigator", repositoryId);
				}
				else
				{
					repositoryConfig = Config.getRepositoryConfig("navigator", repositoryId);
				}
			}
			
			if( repositoryConfig != null ){
				maxInMemoryRetrieveSize = repositoryConfig.getMaxInMemoryRetrieveSize();
			}
		} 
		catch (Exception e) 
	    {
			Logger.logError(ODContentUtil.class, methodName, e.getMessage(), e);
		} 
		return maxInMemoryRetrieveSize;
	}

	/**
	 * Gets the (configured or default) value for the max download size
	 * @param configInterface the configuration, if available
	 * @param repositoryId the target repository
	 * @param repositoryConfig
	 * @return long max download size
	 */
	public static long getMaxDownloadSizeProperty(ConfigInterface configInterface, String repositoryId, RepositoryConfig repositoryConfig) {
		String methodName = "getMaxDownloadSizeProperty";
		long maxDownloadSize = Integer.MAX_VALUE - 12;// default to max size
		try 
		{
			// Same lookup order and error handling as the in-memory size; a configured 0 is
			// returned as is and left to the caller.
			if (repositoryConfig == null) {
				if(configInterface != null) {
					repositoryConfig = configInterface.getRepositoryConfig("navigator", repositoryId);
				}
				else
				{
					repositoryConfig = Config.getRepositoryConfig("navigator", repositoryId);
				}
			}
			if( repositoryConfig != null ){
				maxDownloadSize = repositoryConfig.getMaxDownloadSize();
			}
		} 
		catch (Exception e) 
	    {
			Logger.logError(ODContentUtil.class, methodName, e.getMessage(), e);
		} 
		return maxDownloadSize;
	}
	
	/**
	 * DocumentContent class implementation for OnDemand content
	 */
	private static class ODDocumentContent
		extends DocumentContent
	{
		private ODInputStream odInputStream = null;

		private ODHit odHit = null;

		private ODDocumentContent( ODInputStream ois, ODHit hit, String mimeType, String fileName )
		{
			odInputStream = ois;
			odHit = hit;

			type = mimeType;
			size = ois.getContentLength();
			name = fileName;
		}

		public InputStream getInputStream()
			throws Exception
		{
			return odInputStream;
		}
		public int getNumSegments() {
			// -1 stands for no hit.
			return this.odHit != null ? this.odHit.getNumSegments() : -1;
		}
		public int getNumPagesInSegment() {
			return this.odHit != null ? this.odHit.getNumPagesInSegment() : -1;
		}
		public int getNumPagesInLastSegment() {
			return this.odHit != null ? this.odHit.getNumPagesInLastSegment() : -1;
		}
	}

	/**
	 * InputStream implementation for OnDemand content
	 */
	private static class ODInputStream
		extends InputStream
	{
		byte[] inputBuffer;
		int inputBufferPos;
		boolean endReached = false;
		boolean resourcesLoaded = false;
		ODHit hit;
		int segmentNum;
		int nSegments;
		File tempFile; 
		long maxInMemoryRetrieveLength;
		String transform;
		byte[] tempData; 
		int startSegment;
		int endSegment;
		int segment; 
		long contentLength = 0;
		boolean loadNextBuf=true;
		
		/**
		 * For docType 'A' with the "pdf" transform, later segments are not retrieved. Nothing in
		 * this class sets the flag back to true once it is cleared.
		 */
		private boolean loadNextBuffer(ODHit hit, String transform) {
			char docType = hit.getDocType();
			if (docType == 'A' && transform.equals("pdf")) { // pdf viewer is limited to 1 segment
				loadNextBuf=false;
			}
			return loadNextBuf;
		}
		
		public ODInputStream( ODHit hit, int segmentNum, int nSegments, File tempFile, byte[] tempData, long maxInMemoryRetrieveLength, String transform )
			throws Exception
		{
			this.hit = hit;
			this.segmentNum = segmentNum;
			this.tempData = tempData;
			this.tempFile = tempFile;
			this.nSegments = nSegments; 
			this.maxInMemoryRetrieveLength = maxInMemoryRetrieveLength;
			this.transform = transform;
			
			loadNextBuf = loadNextBuffer(hit, transform);
			
			// Any non-negative segmentNum streams just that segment; a negative value streams
			// segments 0 through nSegments - 1.
			if (segmentNum >= 0) {
				this.startSegment = segmentNum;
				this.endSegment = segmentNum;
			} else {
				this.startSegment = 0;
				this.endSegment = nSegments - 1;
			}
			this.segment = -1; // no segment loaded yet
			// The first buffer is loaded eagerly so that inputBuffer is never null in read() and
			// contentLength is set before ODDocumentContent reads it.
			loadNextBuffer();
			
		}

		public int read()
			throws IOException
		{
			int data = -1;
			boolean loaded = true;

			if ( inputBufferPos >= inputBuffer.length )
			{
				try
				{
					loaded = loadNextBuffer();
				}
				catch( Exception exc )
				{
					throw new IOException( exc );
				}
			}
			if ( loaded && (inputBufferPos < inputBuffer.length) )
			{
				// Masking returns 0-255, so a 0xFF byte is not mistaken for the -1 end-of-stream
				// value.
				data = inputBuffer[ inputBufferPos++ ] & 0xFF;
			}

			return data;
		}

		public int read( byte[] b )
			throws IOException
		{
			return read( b, 0, b.length );
		}

		/**
		 * Returns at most what is left in the current buffer, so callers must loop until -1; a
		 * short count does not mean end of stream.
		 */
		public int read( byte[] b, int off, int len )
			throws IOException
		{
			boolean loaded = true;
			// Stays -1 when no further buffer loads or when the newly loaded buffer is empty.
			int nRead = -1;

			if ( inputBufferPos >= inputBuffer.length )
			{
				try
				{
					loaded = loadNextBuffer();
				}
				catch( Exception exc )
				{
					throw new IOException( exc );
				}
			}
			if ( loaded )
			{
				int remaining = inputBuffer.length - inputBufferPos;
				if ( remaining > 0 )
				{
					nRead = (remaining < len) ? remaining : len;
					for ( int n = 0; n < nRead; n++ )
					{
						b[ off + n ] = inputBuffer[ inputBufferPos++ ];
					}
				}
			}

			return nRead;
		}

		public long getContentLength()
		{
			return contentLength;
		}

		/**
		 * Advances to the next segment and replaces inputBuffer with that segment's whole content.
		 * The first call takes startSegment and later calls add one. Past endSegment it appends
		 * the hit's resources once, if the hit has a resource ID. After that it returns false,
		 * which read() turns into -1.
		 */
		private boolean loadNextBuffer()
			throws Exception
		{
			boolean segmentLoaded = false;

			
			// Start segment should be either zero or the segment request by the
			// caller
			//
			if (segment == -1)
			{
				segment = startSegment;
			} else {
				segment++;
			}

			if ( segment <= endSegment ) 
			{
				ByteArrayOutputStream os = null;
				try
				{
					os = new ByteArrayOutputStream();
					if (tempFile != null) 
					{
						// Segment 0 is never fetched here; its bytes are the ones
						// createDocumentContent already retrieved into tempFile or tempData. A
						// segment above 0 is fetched fresh, unless loadNextBuf has been cleared.
						if (segment > 0 && loadNextBuf) {
							tempFile.delete();
							tempFile = FileUtil.createTempFile("ContentNavigator", ".dat");
							hit.retrieveSegment(segment, tempFile.getCanonicalPath());
						}
						// contentLength is known only when exactly one segment is streamed and no
						// resources follow. Otherwise it stays 0, and the document reports a size
						// of 0.
						if (startSegment == endSegment & hit.getResourceID() == null) {
							contentLength = tempFile.length();
						}
						InputStream tempFileInputStream = null;
						try {
							tempFileInputStream = new BufferedInputStream(new FileInputStream(tempFile));
							// The temp file only bounds the copy buffer; the whole segment still
							// ends up in memory in os. With the 1048576 default the buffer is 1
							// MB.
							byte[] buffer = new byte[(int) (maxInMemoryRetrieveLength)];
							int readLen = tempFileInputStream.read(buffer);
							while (readLen > 0)
							{
								os.write(buffer, 0, readLen);
								readLen = tempFileInputStream.read(buffer);
							}
							// ASCII output separates segments with a form feed (byte 12) and adds
							// none after the last, so three segments yield two form feeds.
							if (transform.equals(ODConstant.ASCII) && segment != endSegment) {
								os.write(12);// ascii form feed if not on last segment
							}
						} finally {
							if (tempFileInputStream!= null) {
								tempFileInputStream.close();
							}
							// The temp file is deleted as soon as its segment has been copied,
							// even when the copy fails, so each file is read exactly once.
							if (tempFile != null) {
								tempFile.delete();
								if (!loadNextBuf) {
									tempFile = null; // later segments are not retrieved
								}
							}
						}
					} else {
						if (segment > 0 && loadNextBuf) {
							tempData = hit.retrieveSegment(segment);
						}
						if (startSegment == endSegment & hit.getResourceID() == null) {
							contentLength = tempData.length;
						}
						if (tempData != null) {
							os.write(tempData);
						}
						// Dropping the reference lets the preloaded segment bytes be collected
						// once they have been copied.
						tempData = null;
						if (transform.equals(ODConstant.ASCII) && segment != endSegment) {
							os.write(12);// ascii form feed if not on last segment
						}
					}
					
					inputBuffer = os.toByteArray();
					inputBufferPos = 0;
					segmentLoaded = true;
				}
				finally
				{
					if (os != null) {
						os.close();
					}
				}
			}
			else
			{
				try
				{
					// resourcesLoaded keeps the resources from being appended a second time when
					// read is called again after the end.
					if ( (!resourcesLoaded) && (hit.getResourceID() != null) )
					{
						inputBuffer = hit.getResources();
						if ( inputBuffer != null )
						{
							inputBufferPos = 0;
							segmentLoaded = true;
							resourcesLoaded = true;
						}
					}
				}
				catch ( ODException exc )
				{
					// If there are no resources available, an exception is
					// thrown.
					// Ignore this, to quit here.
				}
			}

			return segmentLoaded;
		}
	}
}
