package com.ibm.ecm.util.cm;

import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMEntity;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.beans.cm.CMObject;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.extension.PluginServiceUtil;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.cm.CMAnnotationsMediator;
import com.ibm.ecm.mediator.cm.CMBookmarksMediator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.ContentUtil;
import com.ibm.ecm.util.DocumentContent;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;
import com.ibm.mm.sdk.common.DKRetrieveOptionsICM;
import com.ibm.mm.sdk.server.DKDatastoreICM;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.util.MessageResources;

/**
 * Contains some helper functions to get content related to the business data.
 */
public class CMContentUtil {

	/**
	 * Annotation position used whenever a caller passes none.
	 */
	private static final int DEFAULT_ANNOTATION_POSITION = 1400;

	/**
	 * @return an object for synchronizing on some critical item
	 */
	public static Object getSynchObject(HttpServletRequest request, String repositoryId) {
		// Stays null when no CM connection exists for the repository. Callers must handle that
		// before synchronizing on it.
		Object synchObject = null;

		CMConnection connection = PluginServiceUtil.getCMConnection(request, repositoryId);
		if (connection != null) {
			// Returns the datastore itself, so every caller locking on it for the same connection
			// is serialized.
			synchObject = getDsIcm(request, connection);
		}
		return synchObject;
	}

	/**
	 * Helper function to create a content retriever and get the details of a cm
	 * business data item
	 * 
	 * @param request
	 *            the servlet request
	 * @param repositoryId
	 *            the repository Id
	 * @param documentId
	 *            the document Id
	 * @param dkRetrieveOptions
	 *            optional set of retrieval options
	 * @return the business data
	 * @throws Exception
	 */
	public static CMItem retrieveDocument(HttpServletRequest request, String repositoryId,
			String documentId, DKRetrieveOptionsICM dkRetrieveOptions) throws Exception {

		// A null dkRetrieveOptions is replaced by defaults in retrieveItem.
		CMRetriever cmRetriever = new CMRetriever(request, repositoryId);
		Logger.LoggingContext loggingContext = Logger.getLoggingContext(request);

		// get the cm item
		return cmRetriever.retrieveItem(loggingContext, documentId, dkRetrieveOptions, request);
	}

	/**
	 * Helper function to create a content retriever and get the details of a cm
	 * business data item
	 * 
	 * @param connection
	 *            the CMConnection
	 * @param loggingContext
	 *            the logging context for writing to the log
	 * @param repositoryId
	 *            the repository Id
	 * @param documentId
	 *            the document Id
	 * @param baseAttributes
	 *            documents with base attributes are returned
	 * @param partsList
	 *            parts listed are listed
	 * @param partsAttributes
	 * @return the business data
	 * @throws Exception
	 */
	public static CMItem retrieveDocument(CMConnection connection,
			Logger.LoggingContext loggingContext, String repositoryId, String documentId,
			boolean baseAttributes, boolean partsList, boolean partsAttributes,
			HttpServletRequest request) throws Exception {

		CMRetriever cmRetriever = new CMRetriever(connection);

		// All three flags are set explicitly, so the caller fully controls what the retrieval
		// returns.
		DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
				.createInstance(connection.getDatastore());
		dkRetrieveOptions.baseAttributes(baseAttributes);
		dkRetrieveOptions.partsList(partsList);
		dkRetrieveOptions.partsAttributes(partsAttributes);

		// get the cm item
		return cmRetriever.retrieveItem(loggingContext, documentId, dkRetrieveOptions, request);
	}

	/**
	 * Helper function to create a content retriever and get content of a cm
	 * item part This method will retrieve the item and read back the property
	 * name to extract the parts and return the part number requested.
	 * 
	 * @param req
	 *            the servlet request
	 * @param repository
	 *            the repository configuration to use to retrieve the document
	 * @param id
	 *            the document Id
	 * @param partNum
	 *            the part number to get
	 * @return the document content
	 * @throws Exception
	 */
	public static DocumentContent retrieveContent(HttpServletRequest req, String repository,
			String id, int partNum) throws Exception {
		CMRetriever cmRetriever = new CMRetriever(req, repository);

		// retrieve the document content
		return cmRetriever.retrieveContent(req, id, partNum);
	}

	/**
	 * Helper function to create a content retriever and get content of a cm
	 * item part
	 * 
	 * @param connection
	 *            the CMConnection
	 * @param cmItem
	 *            the cm item
	 * @param loggingContext
	 *            the logging context for writing to the log
	 * @param partNum
	 *            the part number
	 * @param usePartFileName
	 *            the flag that indicates, whether to use the part file name for
	 *            downloading or not
	 * @return the document content of the CM item
	 * @throws Exception
	 */
	public static PluginDocumentContent retrieveContent(CMConnection connection, CMItem cmItem,
			Logger.LoggingContext loggingContext, int partNum, boolean usePartFileName)
			throws Exception {
		String methodName = "retrieveContent";
		PluginDocumentContent docContent = null;

		// Returns null when there is no connection.
		if (connection != null) {
			int partCount = cmItem.getContentCount();

			// Rejects negative and out-of-range part numbers before any part is read. cmItem must
			// be non-null.
			if (partNum < 0 || partNum >= partCount) {
				Logger.logDebug(CMContentUtil.class, methodName, loggingContext,
						"Requested content part does not exist");
				throw new Exception("Requested content part does not exist");
			}

			Logger.logDebug(CMContentUtil.class, methodName, loggingContext, "partNum: " + partNum //$NON-NLS-1$
					+ ", partCount: " + partCount); //$NON-NLS-1$
			CMObject dataPart = cmItem.getContent(Math.max(0, partNum));

			String fileName = dataPart.getOriginalFileName();
			// Same naming rule as the request-based retrieval: the item name, or "cmDocument",
			// replaces the part file name.
			if (!usePartFileName) {
				String itemName = cmItem.getName();
				fileName = (itemName != null && !itemName.isEmpty()) ? Util.getValidFileName(
						itemName).trim() : "cmDocument";
			}

			docContent = new CMDocumentContent(cmItem, dataPart, partNum, partCount, fileName);
		}

		return docContent;
	}

	/**
	 * Helper function to create a content retriever and get the annotations
	 * part of a cm item
	 * 
	 * @param request
	 *            the servlet request
	 * @param resources
	 *            the struts message resources, used for i18n
	 * @param repository
	 *            the repository configuration to use to retrieve the annotation
	 *            part
	 * @param id
	 *            the document Id
	 * @param annotationPosition
	 *            the annotation position
	 * @return the annotations mediator containing the annotation
	 */
	public static CMAnnotationsMediator retrieveAnnotations(HttpServletRequest request,
			MessageResources resources, String repository, String id, Integer annotationPosition) {
		CMRetriever cmRetriever = new CMRetriever(request, repository);

		// retrieve the annotations content
		return cmRetriever.retrieveAnnotations(request, resources,
				repository, id, annotationPosition);
	}

	/**
	 * Helper function to create a content retriever and get the bookmarks 
	 * part of a cm item
	 * 
	 * @param request
	 *            the servlet request
	 * @param resources
	 *            the struts message resources, used for i18n
	 * @param repository
	 *            the repository configuration to use to retrieve the bookmark
	 *            part
	 * @param id
	 *            the document Id
	 * @return the bookmarks mediator containing the bookmarks
	 */
	public static CMBookmarksMediator retrieveBookmarks(HttpServletRequest request,
			MessageResources resources, String repository, String id) {
		CMRetriever cmRetriever = new CMRetriever(request, repository);

		// retrieve the bookmarks content
		return cmRetriever.retrieveBookmarks(request, resources, repository,
				id);
	}

	/**
	 * Helper function to create a content retriever and get the native object
	 * of the annotations part of a cm item, i.e. a CMObject
	 * 
	 * @param request
	 *            the servlet request
	 * @param doc
	 *            the cmItem
	 * @param repository
	 *            the repository configuration to use to retrieve the annotations
	 * @param partNum
	 * @return the cm object for the annotations part, or <code>null</code>
	 * @throws Exception
	 */
	public static CMObject retrieveNativeAnnotations(HttpServletRequest request, CMItem doc,
			String repository, int partNum) throws Exception {
		CMRetriever cmRetriever = new CMRetriever(request, repository);

		// retrieve the annotation part
		return cmRetriever.retrieveAnnotationPart(request, doc, partNum);
	}
	
	public static CMObject retrieveNativeAnnotations(HttpServletRequest request, CMItem doc,
			String repository) throws Exception {
		// Index 0 of the annotation list holds the annotations.
		return retrieveNativeAnnotations(request, doc, repository, 0);
	}

	public static CMObject retrieveNativeBookmarks(HttpServletRequest request, CMItem doc,
			String repository) throws Exception {
		// Bookmarks are the second entry (index 1) in the item's annotation list. Annotations are
		// index 0.
		return retrieveNativeAnnotations(request, doc, repository, 1);
	}

	/**
	 * Helper function to create a content retriever and save a new annotations
	 * object into the annotations part of a cm item
	 * 
	 * @param request
	 *            the servlet request
	 * @param resources
	 *            the struts message resources, used for i18n
	 * @param repository
	 *            the repository configuration to use to retrieve the annotation
	 *            part
	 * @param id
	 *            the document Id
	 * @return the annotations mediator containing the annotation
	 */
	public static CMAnnotationsMediator updateAnnotations(HttpServletRequest request,
			MessageResources resources, String repository, String id, Integer annotationPosition) {
		CMRetriever cmRetriever = new CMRetriever(request, repository);

		// Part 0 is the annotations part. The position is adjusted for the CM API version before
		// it is applied.
		return (CMAnnotationsMediator) cmRetriever.updateAnnotationsPart(request, resources,
				repository, id, annotationPosition, 0);
	}

	/**
	 * Helper function to create a content retriever and save a new bookmarks
	 * object into the bookmarks part of a cm item
	 * 
	 * @param request
	 *            the servlet request
	 * @param resources
	 *            the struts message resources, used for i18n
	 * @param repository
	 *            the repository configuration to use to retrieve the annotation
	 *            part
	 * @param id
	 *            the document Id
	 * @return the bookmarks mediator containing the annotation
	 */
	public static CMBookmarksMediator updateBookmarks(HttpServletRequest request,
			MessageResources resources, String repository, String id) {
		CMRetriever cmRetriever = new CMRetriever(request, repository);

		// Part 1 is the bookmarks part. No position is passed because bookmarks do not use one.
		return (CMBookmarksMediator) cmRetriever.updateAnnotationsPart(request, resources,
				repository, id, null, 1);
	}

	/**
	 * Calculates the annotation position. For some CM API versions the position
	 * is restricted to its lower 3 bytes.
	 * 
	 * @param request the servlet request
	 * @param connection
	 * @param annotationPosition the initial (raw) annotation position
	 * @param annotationsMediator
	 * @return the adjusted annotation position
	 */
	private static Integer getAnnotationPosition(HttpServletRequest request, CMConnection connection,
			Integer annotationPosition, CMAnnotationsMediator annotationsMediator) {
		String methodName = "getAnnotationPosition";

		// A null position means the caller gave none, so the default is used.
		if (annotationPosition == null) {
			annotationPosition = DEFAULT_ANNOTATION_POSITION;
		}

		// Only NumberFormatException is caught here. The unmasked or defaulted position is still
		// returned, and the error is recorded on the mediator when one is given.
		try {
			String apiVersion = getDsIcm(request, connection).getAPIVersion();

			Logger.logDebug(CMContentUtil.class, methodName, request, "CM API Version: " + apiVersion);

			// On these API levels only the lower 3 bytes of the position are kept. Example:
			// 0x01000578 becomes 0x578 (1400), and the default 1400 already fits, so it passes
			// through unchanged. Versions outside the three ranges keep the full value.
			if (apiVersion.startsWith("8.3") && apiVersion.compareTo("8.3.0.950") < 0) {
				annotationPosition = annotationPosition & 0x00ffffff; // restricts value to 3 bytes
			}
			else if (apiVersion.startsWith("8.4.0")) {
				annotationPosition = annotationPosition & 0x00ffffff; // restricts value to 3 bytes
			}
			else if (apiVersion.startsWith("8.4.1") && apiVersion.compareTo("8.4.1.100") < 0) {
				annotationPosition = annotationPosition & 0x00ffffff; // restricts value to 3 bytes
			}

			Logger.logDebug(CMContentUtil.class, methodName, request, "adjusted annotation position: " + annotationPosition);
		} catch(NumberFormatException e) {
			Logger.logError(CMContentUtil.class, methodName, request, e);
			if (annotationsMediator != null) {
				annotationsMediator.addError("error.exception.general", e.getMessage());
			}
		}

		return annotationPosition;
	}

	/**
	 * Gets the DKDatastoreICM object, within a block synchronized on the request's
	 * session if there is one.
	 * 
	 * @param request the servlet request
	 * @param connection the CM connection
	 * @return the DKDatastoreICM object
	 */
	private static DKDatastoreICM getDsIcm(HttpServletRequest request, CMConnection connection) {
		DKDatastoreICM dsICM = null;
		// getSession(false) never creates a session. Without a request or session the datastore is
		// read without a lock.
		HttpSession session = request != null ? request.getSession(false) : null;

		if (session != null) {
			// Serializes datastore access per user session.
			synchronized(session) {
				dsICM = (connection.getDatastore());
			} // synchronized
		}
		else {
			dsICM = (connection.getDatastore());
		}

		return dsICM;
	}

	/**
	 * Implementation of the DocumentContent interface for IBM CM Document.
	 */
	private static class CMDocumentContent extends DocumentContent {

		private CMObject cmDocumentPart = null;

		private int contentPartCount;

		private String textEncoding;

		/**
		 * Constructs a CM document content.
		 * 
		 * @param doc
		 *            the cmItem
		 * @param dataPart
		 *            the document part
		 * @param partNum
		 *            the part number
		 * @param partCount
		 *            the content part count
		 * @param fileName
		 *            the part file name
		 * @throws Exception
		 *             if a problem occurs retrieving the content
		 */
		private CMDocumentContent(CMItem doc, CMObject dataPart, int partNum, int partCount,
				String fileName) throws Exception {
			this.cmDocumentPart = dataPart;
			type = dataPart.getMimeType();

			// append the extension of the native file type if it is missing
			String fileNameExt = "." + MimeTypeUtil.getExtFromMimeType(type);
			// Names of one character or less are left as they are. An empty or null name is built
			// below instead.
			if (fileName != null && fileName.length() > 1) {
				if (!fileName.endsWith(fileNameExt)) {
					// Example: "report" becomes "report.pdf" when the MIME type maps to the pdf
					// extension. A name already ending with it is unchanged.
					fileName = fileName + fileNameExt;
				}
			}

			if (fileName == null || fileName.isEmpty()) {
				String itemName = doc.getName();
				fileName = (itemName != null && !itemName.isEmpty()) ? Util.getValidFileName(
						itemName).trim() : "cmDocument"; //$NON-NLS-1$

				// Multi-part items get the part index in the name. Example: item "Invoice", part 2
				// of 3, becomes "Invoice-2" plus the extension.
				if (partCount > 1) {
					fileName += "-" + partNum; //$NON-NLS-1$
				}

				if (!fileName.endsWith(fileNameExt)) {
					fileName += fileNameExt;
				}
			}

			// The MIME type of every part is recorded in part order, but only for multi-part
			// items.
			if (partCount > 1) {
				for (int n = 0; n < partCount; n++) {
					CMObject part = doc.getContent(n);
					partContentType.add(part.getMimeType());
				}
			}

			size = dataPart.getSize();
			name = fileName;
			contentPartCount = partCount;

			// only set the text content encoding for documents with plain text mime type
			textEncoding = type.equals("text/plain") ? dataPart.getEncoding() : null; //$NON-NLS-1$
		}

		@Override
		public InputStream getInputStream() throws Exception {
			return cmDocumentPart.getDataStream();
		}

		@Override
		public int getContentPartCount() {
			return contentPartCount;
		}

		@Override
		public String getTextEncoding() {
			return textEncoding;
		}
	}

	/**
	 * Implementation of a CM retriever.
	 */
	private static class CMRetriever {

		CMConnection connection = null;

		DKDatastoreICM dsICM = null;

		/**
		 * Constructor
		 * 
		 * @param connection
		 *            - the DKCM connection to use
		 */
		private CMRetriever(CMConnection connection) {
			super();
			this.connection = connection;

			if (connection != null) {
				// No request is available here, so the datastore is read without session locking.
				dsICM = getDsIcm(null, connection);
			}
		}

		/**
		 * Constructor
		 * 
		 * @param request
		 *            the servlet request
		 * @param repository
		 *            the repository configuration to use to retrieve the cm
		 *            document
		 */
		private CMRetriever(HttpServletRequest request, String repository) {
			super();
			// The connection may be null. Every retrieval method checks it before use.
			this.connection = PluginServiceUtil.getCMConnection(request, repository);

			if (connection != null) {
				dsICM = getDsIcm(request, connection);
			}
		}

		/**
		 * Retrieve the details of a cm business data
		 * 
		 * @param request
		 *            the servlet request
		 * @param id
		 *            the document Id
		 * @param partNum
		 *            the part number to get
		 * 
		 * @return the document content
		 * @throws Exception
		 */
		private DocumentContent retrieveContent(HttpServletRequest request, String id, int partNum)
				throws Exception {
			String methodName = "retrieveDocumentContent";
			DocumentContent docContent = null;

			// Returns null when no connection or datastore is available.
			if (connection != null && dsICM != null) {
				// retrieve the document
				boolean usePartFileName = true;

				// get repository configuration if any
				String repositoryId = request.getParameter("repositoryId"); //$NON-NLS-1$
				if (repositoryId != null) {
					RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(
							request).getRepositoryConfig(request);
					if (repositoryConfig != null) {
						usePartFileName = repositoryConfig.isUsePartFileName();
					}
				}

				CMItem doc = retrieveItem(request, id, false);

				int partCount = doc.getContentCount();

				// Valid part numbers are 0 to partCount - 1. Example: with 3 parts, 3 is rejected.
				if (partNum < 0 || partNum >= partCount) {
					Logger.logDebug(CMContentUtil.class, methodName, request,
							"Requested content part does not exist");
					throw new Exception("Requested content part does not exist");
				}

				Logger.logDebug(CMContentUtil.class, methodName, request, "partNum: " + partNum //$NON-NLS-1$
						+ ", partCount: " + partCount); //$NON-NLS-1$
				CMObject dataPart = doc.getContent(Math.max(0, partNum));

				String fileName = dataPart.getOriginalFileName();
				// When part file names are off, the item name is sanitized and trimmed, falling
				// back to "cmDocument" when the name is null or empty.
				if (!usePartFileName) {
					String itemName = doc.getName();
					fileName = (itemName != null && !itemName.isEmpty()) ? Util
							.getValidFileName(itemName).trim() : "cmDocument";
				}

				docContent = new CMDocumentContent(doc, dataPart, partNum, partCount, fileName);
			}

			return docContent;
		}

		/**
		 * @param doc
		 * @param partNum
		 * @return the annotation part, or <code>null</code> if it does not exist
		 * @throws Exception
		 */
		private CMObject retrieveAnnotationPart(HttpServletRequest request, CMItem doc, int partNum)
				throws Exception {
			CMObject ann = null;

			if (connection != null && dsICM != null) {
				int annCount = doc.getAnnotationCount();

				// Returns null when the item has no part at this index or when there is no
				// connection.
				if (annCount > partNum) {
					ann = doc.getAnnotation(partNum);
				}
			}

			return ann;
		}

		/**
		 * Retrieve the details of the annotations part of a cm business data
		 * 
		 * @param request
		 *            the servlet request
		 * @param resources
		 *            the message resources
		 * @param repository
		 *            the repository configuration to use to retrieve the annotations
		 *            part
		 * @param id
		 *            the doc Id
		 * @return the annotations
		 */
		private CMAnnotationsMediator retrieveAnnotations(HttpServletRequest request,
				MessageResources resources, String repository, String id, Integer annotationPosition) {
			return (CMAnnotationsMediator) retrieveAnnotationPart(request, resources, repository, id,
					annotationPosition, 0);
		}

		/**
		 * Retrieve the details of the bookmarks part of a cm item
		 * 
		 * @param request
		 *            the servlet request
		 * @param resources
		 *            the message resources
		 * @param repository
		 *            the repository configuration to use to retrieve the bookmarks
		 *            part
		 * @param id
		 *            the doc Id
		 * @return the bookmarks
		 */
		private CMBookmarksMediator retrieveBookmarks(HttpServletRequest request,
				MessageResources resources, String repository, String id) {
			return (CMBookmarksMediator) retrieveAnnotationPart(request, resources, repository, id,
					null, 1);
		}

		/**
		 * Retrieves an annotation part of a cm item
		 * 
		 * @param request
		 *            the servlet request
		 * @param resources
		 *            the message resources
		 * @param repository
		 *            the repository configuration to use to retrieve the annotations
		 *            part
		 * @param id
		 *            the doc Id
		 * @param annotationPosition
		 * @param partNum
		 *            the part number of the annotation to retrieve
		 * @return annotation mediator containing the annotation part
		 */
		private BaseMediator retrieveAnnotationPart(HttpServletRequest request,
				MessageResources resources, String repository, String id,
				Integer annotationPosition, int partNum) {
			String methodName = "retrieveAnnotationPart";
			// Failures are recorded as errors on the mediator rather than thrown. A missing part
			// returns an empty mediator with no error.
			BaseMediator annotationsMediator = createMediator(request, resources, partNum);

			if (connection != null && dsICM != null) {
				try {
					// retrieve the document
					CMItem doc = retrieveItem(request, id, true);

					int annCount = doc.getAnnotationCount();

					// The requested annotation part exists only when its index is below the count.
					// Otherwise nothing is set.
					if (annCount > partNum) {
						CMEntity docEntity = connection.getEntity(doc.getEntityName());
						// Both annotations and bookmarks take the versioning policy of the
						// ICMANNOTATION part type of the item's entity.
						short versionPolicy = docEntity
								.getPartTypeVersionPolicy("ICMANNOTATION"); //$NON-NLS-1$

						if (partNum == 0) {
							// A null position falls back to the default, as the update path also
							// does.
							if (annotationPosition == null) {
								annotationPosition = DEFAULT_ANNOTATION_POSITION;
							}
							CMAnnotationsMediator annotations = (CMAnnotationsMediator) annotationsMediator;

							CMObject annData = doc.getAnnotation(partNum);

							annotations.setAnnotationPosition(annotationPosition);
							annotations.setAnnotation(annData);
							annotations.setVersioningPolicy(versionPolicy);

							annotationsMediator = annotations;
						}
						else if (partNum == 1) {
							CMBookmarksMediator bookmarks = (CMBookmarksMediator) annotationsMediator;
	
							CMObject annData = doc.getAnnotation(partNum);
	
							bookmarks.setBookmarks(annData);
							bookmarks.setVersioningPolicy(versionPolicy);
	
							annotationsMediator = bookmarks;
						}
					}
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
					annotationsMediator.addError("error.exception.general", e.getMessage());
				}
			} else {
				annotationsMediator.addError("error.no.connection");
			}

			return annotationsMediator;
		}

		/**
		 * Retrieves the document
		 * 
		 * @param loggingContext
		 *            the logging context
		 * @param id
		 *            the document Id
		 * @param dkRetrieveOptions
		 *            optional set of retrieval options
		 * @param request
		 *            the servlet request
		 * @return the CM item
		 * @throws Exception
		 */
		public CMItem retrieveItem(Logger.LoggingContext loggingContext, String id,
				DKRetrieveOptionsICM dkRetrieveOptions, HttpServletRequest request) throws Exception {

			// With no options given, base attributes, parts list and parts attributes are all
			// requested. The connection must be non-null here; it is not checked.
			if (dkRetrieveOptions == null) {
				dkRetrieveOptions = DKRetrieveOptionsICM
						.createInstance(connection.getDatastore());
				dkRetrieveOptions.baseAttributes(true);
				dkRetrieveOptions.partsList(true);
				dkRetrieveOptions.partsAttributes(true);
			}

			return connection.retrieveItem(id, loggingContext, dkRetrieveOptions, request);
		}

		/**
		 * Retrieves the document
		 * 
		 * @param request
		 *            the servlet request
		 * @param id
		 *            the document Id
		 * @return the CM item
		 * @throws Exception
		 */
		private CMItem retrieveItem(HttpServletRequest request, String id, boolean forAnnotations)
				throws Exception {
			// get the doc item
			DKRetrieveOptionsICM dkRetrieveOptions = DKRetrieveOptionsICM
					.createInstance(connection.getDatastore());

			// Annotation reads skip base attributes. The parts list and part attributes are always
			// needed to reach the parts.
			if(!forAnnotations) {
				dkRetrieveOptions.baseAttributes(true);
			}

			dkRetrieveOptions.partsList(true);
			dkRetrieveOptions.partsAttributes(true);

			Logger.LoggingContext loggingContext = Logger
					.getLoggingContext(request);
			return connection.retrieveItem(id, loggingContext, dkRetrieveOptions, request);
		}

		/**
		 * Updates the annotations part of a cm item
		 * 
		 * @param request
		 *            the servlet request
		 * @param resources
		 *            the message resources
		 * @param repository
		 *            the repository configuration to use to retrieve the annotations
		 *            part
		 * @param id
		 *            the doc Id
		 * 
		 * @return the annotations mediator
		 */
		private BaseMediator updateAnnotationsPart(HttpServletRequest request,
				MessageResources resources, String repository, String id, Integer annotationPosition,
				int partNum) {
			String methodName = "updateAnnotations";
			Logger.logEntry(this, methodName, request);
			// Errors, including a missing connection, are added to the returned mediator instead
			// of being thrown.
			BaseMediator annotationsMediator = createMediator(request, resources, partNum);

			if (connection != null) {
				try {
					// get the request content
					byte[] content = ContentUtil.getRequestData(request);

					CMObject updatedAnnot = null;
					boolean isNewVersion = false;

					// convert the request content into a JSON object
					String jsonString = new String(content, "UTF-8");

					JSONObject jsonObj = JSONObject.parse(jsonString);

					if (partNum == 0) {
						CMAnnotationsMediator annotations = (CMAnnotationsMediator) annotationsMediator;
						annotationsMediator = annotations;

						// Only annotations (part 0) use a position. Bookmarks ignore it.
						annotationPosition = getAnnotationPosition(request, connection,
								annotationPosition, annotations);

						annotations.fromJSONObject(jsonObj, annotationPosition);

						updatedAnnot = annotations.getAnnotation();

						isNewVersion = annotations.isNewVersion();
					}
					else if (partNum == 1) {
						CMBookmarksMediator bookmarks = (CMBookmarksMediator) annotationsMediator;
						annotationsMediator = bookmarks;

						bookmarks.fromJSONObject(jsonObj);

						updatedAnnot = bookmarks.getBookmarks();

						isNewVersion = bookmarks.isNewVersion();
					}

					// The mediator is stored on the request before the item is retrieved, so it is
					// present even if retrieval or the update below throws.
					request.setAttribute("mediator", annotationsMediator);

					// retrieve the document
					CMItem doc = retrieveItem(request, id, false);

					int annCount = doc.getAnnotationCount();

					Logger.logDebug(this, methodName, request, "Current annotation part count: "
							+ annCount + "; part being replaced=" + partNum);

					if (annCount > partNum) {
						Logger.logDebug(this, methodName, request,
								"Updating existing annotation part");

						doc.updateAnnotation(partNum, updatedAnnot, isNewVersion);
					} else if (annCount <= partNum) {
						Logger.logDebug(this, methodName, request, "Adding new annotation part");

						// Empty placeholder parts fill any lower slots so the content lands at
						// partNum.
						for (int n = annCount; n < partNum; n++) {
							doc.addAnnotation(new CMObject(new byte[0], "application/vnd.ibm.modcap"));
						}

						// A new version cannot be added directly. An empty placeholder part is
						// added first, then replaced with the real content as a new version.
						if (isNewVersion) {
							CMObject eAnnot = new CMObject(new byte[0], "application/vnd.ibm.modcap");

							doc.addAnnotation(eAnnot);

							doc.updateAnnotation(partNum, updatedAnnot, true);
						} else {
							doc.addAnnotation(updatedAnnot);
						}
					}
				} catch (Exception e) {
					Logger.logError(this, methodName, request, e);
					annotationsMediator.addError("error.exception.general", e.getMessage());
				}
			} else {
				annotationsMediator.addError("error.no.connection");
			}

			return annotationsMediator;
		}

		/**
		 * Creates the appropriate mediator depending on the part number
		 * 
		 * @param request
		 *            the servlet request
		 * @param resources
		 *            the message resources
		 * @param partNum
		 *            the part number
		 * @return the annotations or bookmarks mediator
		 */
		private BaseMediator createMediator(HttpServletRequest request,
				MessageResources resources, int partNum) {

			// Part 0 always gets an annotations mediator and any other value a bookmarks mediator.
			// The casts in the callers depend on this mapping.
			BaseMediator bean;

			if (partNum == 0) {
				bean = new CMAnnotationsMediator(request, resources, request.getLocale());
			} else {
				bean = new CMBookmarksMediator(request, resources, request.getLocale());
			}

			return bean;
		}
	}
}
