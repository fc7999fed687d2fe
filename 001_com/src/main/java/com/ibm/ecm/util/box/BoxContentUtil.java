package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxAPIRequest;
import com.box.sdk.BoxFile;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.configuration.UserConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.MimeTypeUtil;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class used for retrieving content from Box.
 *
 */
public class BoxContentUtil {
	
	/**
	 * Instantiates document object from docId.
	 * 
	 * @param request current request
	 * @param repositoryId repository id
	 * @param docId Box object identifier
	 * @param stat whether to retrieve basic info to verify the file exists
	 * @return BoxDocument
	 */
	public static BoxFile retrieveDocument(final HttpServletRequest request, final String repositoryId, final String docId, final boolean stat) {
		final String methodName = "retrieveDocument";
		BoxFile content = null;

		try {
	    	BoxConnection connection = getRecoverBoxConnection(request, repositoryId);
	    	if (connection == null) {
	    		return null;
	    	}
			content = new BoxFile(connection.getConnection(), BoxUtil.getObjectIdentity(docId));
			
			if (stat){
				content.getInfo(new String[]{"id", "name"});
			}
		} catch (BoxAPIException bae) {
			content = null; // did not exist.
			Logger.logError(BoxContentUtil.class, methodName, request, bae);
		}

		return content;
	}
	
	/**
	 * Utility class that wraps the PluginDocumentContent interface around Box files.
	 *
	 */
	private static class BoxDocumentContent extends PluginDocumentContent {
		
		BoxFile file;

		/**
		 * Contructor
		 */
		private BoxDocumentContent(final BoxFile.Info info){
			this.name = info.getName();
			this.type = MimeTypeUtil.getMimeType(info.getExtension());
			this.size = info.getSize();
			this.file = info.getResource();
		}
		
		/**
		 * Returns stream to be used to retrieve content of a {@link BoxDocumentContent} object.
		 */
		public InputStream getInputStream() throws Exception {

			return new BoxAPIRequest(file.getAPI(), BoxFile.CONTENT_URL_TEMPLATE.build(file.getAPI().getBaseURL(), file.getID()), "GET").send().getBody();
		}
	};
	
	/**
	 * Returns the document content for a document object.
	 * 
	 * @param connection the Box connection
	 * @param file the Box file
	 * @return a {@link PluginDocumentContent} object that wraps the Box file
	 */
	public static PluginDocumentContent retrieveContent(final BoxConnection connection, final BoxFile file) throws Exception {
		PluginDocumentContent content = null;
		
		if(connection != null){
	    	try{
				BoxFile.Info info = file.getInfo(new String[]{"id", "name", "size", "extension"});
	
				//doc retrieval
				content = new BoxDocumentContent(info);
				
			} catch (BoxAPIException bae){
				throw new Exception(bae);
			} 
	    }
			
    	return content;
		
	}
	
	/**
	 * Returns the document content for a document object.
	 * 
	 * @param request current request
	 * @param repositoryId repository id
	 * @param objectId Box object identifier
	 * @return a {@link PluginDocumentContent} object that wraps the Box file
	 */
	public static PluginDocumentContent retrieveContent(final HttpServletRequest request, final String repositoryId, final String objectId) throws Exception {
		PluginDocumentContent content = null;
		
		BoxConnection connection = BoxContentUtil.getRecoverBoxConnection(request, repositoryId);
		if(connection != null){
	    	try {
	    		BoxFile file = retrieveDocument(request, repositoryId, objectId, false);
	    		if(file != null){
	    			content = BoxContentUtil.retrieveContent(connection, file);
	    		}
	    	} catch (BoxAPIException bae){
	    		throw new Exception(bae);
	    	}
	    }
			
    	return content;
			
	}


	/**
	 * Top level method for initializing a BoxConnection. Uses the stored connection
	 * if there is one, otherwise tries to recover a connection.
	 * 
	 * @param request current request
	 */
	public static boolean initializeBoxConnection(final HttpServletRequest request, final String repositoryId){
		BoxConnection connection = BoxUtil.getBoxConnection(request, repositoryId);
		if (connection == null){
			connection = recoverConnection(request, repositoryId);
		}
		
		return (connection != null);
	}
	
	/**
	 * Get or recover the connection for the current repository and user.
	 * @param request current request
	 * @return connection or null if it cannot be found or created
	 */
	public static BoxConnection getRecoverBoxConnection(final HttpServletRequest request, final String repositoryId) {
		final String methodName = "getRecoverBoxConnection";
		Logger.logEntry(BoxContentUtil.class, methodName, request);
		
		// first lets get what is currently stored
		BoxConnection connection = BoxUtil.getBoxConnection(request, repositoryId);
		if (connection != null){
			if (connection.isConnected()){
				
				if(connection.getOAuthToken() != null) {
					Logger.logDebug(BoxContentUtil.class, methodName, request, "Connection uses an OAuth token.");
				} else {
					Logger.logDebug(BoxContentUtil.class, methodName, request, "Connection uses the Box API connection token.");
				}
				
				Logger.logDebug(BoxContentUtil.class, methodName, request, "Returning connection: " + connection.getUserId());
			} else {
				Logger.logDebug(BoxContentUtil.class, methodName, request, "Session connection was lost, removing connection.");
				connection = null;

				// remove it from the session so we don't keep trying it
				BoxUtil.removeConnection(request, repositoryId);
			}
		}

		if (connection == null){
			connection = recoverConnection(request, repositoryId);
		}
			
		Logger.logExit(BoxContentUtil.class, methodName, request, "Returning connection: " + connection);
		return connection;
	}	
	
	
	/**
	 * Recover the connection for the current repository and user and store it.
	 * 
	 * @param request current request
	 * @return connection or null if it cannot be created
	 */
	private static BoxConnection recoverConnection(final HttpServletRequest request, final String repositoryId) {
		final String methodName = "recoverConnection";
		Logger.logEntry(BoxContentUtil.class, methodName, request);
		
		BoxConnection connection = null;
		
    	ConfigInterface getConfig = GlobalConfigHelper.getConfigInterface(request);
    	UserConfig userConfig = getConfig.getUserConfig(request);
    	RepositoryConfig repositoryConfig = getConfig.getRepositoryConfigUsingIdOrServerName(request, repositoryId);

    	if (userConfig != null) {
			if (repositoryConfig != null){
				if(repositoryConfig.isBoxServerTokenEnabled()) {
					try {
						connection = BoxUtil.getBoxServerTokenConnection(repositoryConfig, Logger.getLoggingContext());
						if(connection != null) {
							Logger.logDebug(BoxContentUtil.class, methodName, request, "Box connection was created from a new server token.");
							BoxUtil.storeNewConnection(request, connection, repositoryId);
						}
					} catch(Exception ex) {
						Logger.logError(BoxContentUtil.class, methodName, request, ex);
					}
				} else {
					connection = BoxOAuthUtil.getUserBoxConnection(request, repositoryConfig, userConfig);
					if(connection != null){
						Logger.logDebug(BoxContentUtil.class, methodName, request, "Box connection was created from the stored refresh token.");
						BoxUtil.storeNewConnection(request, connection, repositoryId);
					}
				}
			}
    	}
				
		Logger.logExit(BoxContentUtil.class, methodName, request);
		return connection;

	}

	/**
	 * Recover the connection for the current repository and user. Does
	 * not store the connection in the cache.
	 * 
	 * @param request
	 *            current request
	 * @return connection or null if it cannot be created
	 */
	public static BoxConnection recoverConnectionWithoutCache(
			final HttpServletRequest request, final String repositoryId) {
		final String methodName = "recoverConnection";
		Logger.logEntry(BoxContentUtil.class, methodName, request);

		BoxConnection connection = null;

		ConfigInterface getConfig = GlobalConfigHelper
				.getConfigInterface(request);
		UserConfig userConfig = getConfig.getUserConfig(request);
		RepositoryConfig repositoryConfig = getConfig
				.getRepositoryConfigUsingIdOrServerName(request, repositoryId);

		if (userConfig != null) {
			if (repositoryConfig != null) {

				connection = BoxOAuthUtil.getUserBoxConnection(request,
						repositoryConfig, userConfig);
			}
		}

		Logger.logExit(BoxContentUtil.class, methodName, request);
		return connection;

	}

}
