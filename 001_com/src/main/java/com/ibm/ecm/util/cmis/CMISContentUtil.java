package com.ibm.ecm.util.cmis;

import com.ibm.ecm.extension.PluginServiceUtil;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.DocumentContent;
import com.ibm.ecm.util.Util;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.commons.data.ContentStream;

/**
 * This class contains static utility helper methods for CMIS content retrieval
 */
public class CMISContentUtil {

	/**
	 * This returns the repository's OpenCMIS session to use as a lock object, so callers on the
	 * same repository synchronize on one object. It returns null when no connection exists for
	 * repositoryId.
	 */
	public static Object getSynchObject(HttpServletRequest request, String repositoryId) {
		Object synchObject = null;
		CMISConnection cmisConnection = PluginServiceUtil.getCMISConnection(request, repositoryId);
		if (cmisConnection != null) {
			synchObject = cmisConnection.getCMISSession();
		}
		
		return synchObject;
	}
	
	/**
	 * Retrieve CMIS document
	 *
	 * @param request HttpServletRequest
	 * @param repositoryId
	 *            CMIS repository ID
	 * @param documentId
	 *            CMIS document ID
	 * @return Document Document object
	 */
	public static Document retrieveDocument(HttpServletRequest request, String repositoryId, String documentId) {
		CMISConnection connection = PluginServiceUtil.getCMISConnection(request, repositoryId);
		return CMISUtil.getDocument(request, connection, documentId, null);
	}

	/**
	 * Retrieve CMIS document
	 *
	 * @param connection
	 *            CMISConnection connection
	 * @param loggingContext
	 *            logging context
	 * @param repositoryId
	 *            CMIS repository ID
	 * @param documentId
	 *            CMIS document ID
	 * @return Document Document object
	 */
	public static Document retrieveDocument(CMISConnection connection, Logger.LoggingContext loggingContext, String repositoryId, String documentId) {
		return CMISUtil.getDocument(loggingContext, connection, documentId, null);
	}

	/**
	 * Retrieves the content for a CMIS document item.
	 *
	 * @param request HttpServletRequest
	 * @param repositoryId
	 *            CMIS repository ID
	 * @param documentId
	 *            CMIS document ID
	 * @return DocumentContent Content of the document item
	 */
	public static DocumentContent retrieveContent(HttpServletRequest request, String repositoryId, String documentId) {
		// This returns null when the document has no content stream.
		DocumentContent documentContent = null;

		// get the connection
		CMISConnection connection = PluginServiceUtil.getCMISConnection(request, repositoryId);

		// If no document comes back, the getContentStream call below fails. Only a missing content
		// stream is handled.
		Document document = CMISUtil.getDocument(request, connection, documentId, null);

		ContentStream contentStream = document.getContentStream();
		if (contentStream != null) {
			documentContent = new CMISDocumentContent(contentStream);
		}

		return documentContent;
	}

	/**
	 * Retrieves the content for a CMIS document item.
	 *
	 * @param document
	 *            Document object
	 */
	public static DocumentContent retrieveContent(Document document ) {
		// document must not be null. The result is null when the document carries no content.
		DocumentContent documentContent = null;

		ContentStream contentStream = document.getContentStream();
		if (contentStream != null) {
			documentContent = new CMISDocumentContent(contentStream);
		}

		return documentContent;
	}

	/**
	 * This class extends DocumentContent and is used for retrieving document content.
	 */
	private static class CMISDocumentContent extends DocumentContent {

		private ContentStream cmisContentStream = null;

		/**
		 * Type, size and name are copied from the stream once, at construction. The file name is
		 * passed through Util.getValidFileName before it is exposed.
		 */
		private CMISDocumentContent(ContentStream contentStream) {
			cmisContentStream = contentStream;
			type = contentStream.getMimeType();
			size = contentStream.getLength();
			//sanitize the filename
			name = Util.getValidFileName(contentStream.getFileName());
		}

		@Override
		public InputStream getInputStream() throws Exception {
			InputStream inputStream = null;
			if (cmisContentStream != null)
				inputStream = cmisContentStream.getStream();
			return inputStream;
		}
    }
}
