package com.ibm.ecm.extension.ivs;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginResponseUtil;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.ivs.util.IVSConfiguration;
import com.ibm.ecm.extension.ivs.util.MessageGenerator;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;
import java.util.Optional;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetIVSUrlService extends PluginService {	
	public static final String UPLOADED = "uploaded";
	public static final String PUBLISHED = "published";
	public static final String COMPLETE = "complete";
	public static final String WAITING = "waiting";
	public static final String ERROR = "error";
	
	JSONResponse jsonResponse;
	PluginLogger logger;

	public String getId() {
		return "GetIVSUrlService";
	}

	public String getOverriddenService() {
		return null;
	}

	@Override
	public synchronized void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {		
		final String methodName = "execute";  
		jsonResponse = new JSONResponse();
		logger = callbacks.getLogger();
		boolean subjectPushed = false;
		logger.logEntry(this, methodName, request);

		String repositoryId = request.getParameter("repositoryId");

		try {
			Subject s = callbacks.getP8Subject(repositoryId);
			UserContext.get().pushSubject(s);
			subjectPushed = true;

			SearchScope scope = new SearchScope(callbacks.getP8ObjectStore(repositoryId));
			// Get the Configuration object from the repository
			Optional<String> ivsConfig = getIVSConfig(scope, request);
			ivsConfig.orElseThrow(() -> new Exception("service.getIVSURLService.info.noConfiguration"));
			
			// Load the plugin configuration
			Optional<String> pluginConfig = getPluginConfig(callbacks, request);
			pluginConfig.orElseThrow(() -> new Exception("service.getIVSURLService.info.invalidPluginConfiguration"));
			
			// Initialize the IVSConfiguration based on the ivs configuration object and plugin configuration
			IVSConfiguration configuration = new IVSConfiguration(pluginConfig.get(), ivsConfig.get());	

			// Make sure we were able to get a channel secret back and an evs url
			String error = "service.getIVSURLService.info.noConfiguration"; //$NON-NLS-1$
			String secret = callbacks.decrypt(configuration.getEncryptedChannelSecret(configuration.getChannelId()));
			if((secret == null) || secret.isEmpty()) {
				error = "service.getIVSURLService.info.noChannelSecret"; //$NON-NLS-1$
				jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), error));
				logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), error));//$NON-NLS-1$
			} else if((configuration.getEvsUrl() == null) || configuration.getEvsUrl().isEmpty()) {
				error = "service.getIVSURLService.info.noIVSUrl"; //$NON-NLS-1$
				jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), error));
				logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), error));//$NON-NLS-1$
			}
			
			// Throws with the collected error when the configuration isn't valid
			final String finalError = error;
			configuration.validate().orElseThrow(() -> new Exception(finalError));
			
			// Fetch the IVSVideoInfo object that contains the video info based on the documentId
			fetchDocument(scope, configuration, request);
		}
		catch (Exception e){
			logger.logError(this, methodName, request, e);
			String message = e.getMessage();
			if (message == null || !message.contains("getIVSURLService")) {
				message = "service.getIVSURLService.info.ivsServiceException";
			}

			if(!jsonResponse.hasErrors()) {
				jsonResponse.addErrorMessage(MessageGenerator.getJSONMessage(request.getLocale(), message));//$NON-NLS-1$
			}
		}
		finally {
    		PluginResponseUtil.writeJSONResponse(request, response, jsonResponse, callbacks, getId());
			
			if (subjectPushed)
				UserContext.get().popSubject();
		}

		logger.logExit(this, methodName, request);
	}  

	// Fetches the Configuration object from the repository
	private Optional<DocumentSet> fetchConfigurationObject(SearchScope search, HttpServletRequest request) {
		final String methodName = "fetchConfigurationObject";  

		String repositoryId = request.getParameter("repositoryId");
		Optional<DocumentSet> documents = Optional.empty();
		 
		try {
			String sql1 = String.format("SELECT * FROM %s OPTIONS(TIMELIMIT 180)", "IVSConfiguration");
			SearchSQL searchSQL = new SearchSQL(sql1);
			documents = Optional.of((DocumentSet) search.fetchObjects(searchSQL, 0, null, true));
		}
		catch(Exception e) {
			logger.logError(this, methodName, request, e);
			jsonResponse.addErrorMessage(MessageGenerator.getJSONMessage(request.getLocale(), "service.getIVSURLService.info.noConfiguration")); //$NON-NLS-1$
		}

		return documents;		
	}
	
	// Gets the Configuration object from the repository
	Optional<String> getIVSConfig(SearchScope search, HttpServletRequest request) {
		final String methodName = "getIVSConfig";  

		Optional<String> configString = fetchConfigurationObject(search, request).map(documents -> {
			Iterator<?> DocIt = documents.iterator();
			if (DocIt.hasNext()) {
			    CmAbstractPersistable doc = (CmAbstractPersistable) DocIt.next();
			    
			    return doc.getProperties().getStringValue("IVSConfigurationData");
			} else {
				jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), "service.getIVSURLService.info.noConfiguration")); //$NON-NLS-1$
				logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), "service.getIVSURLService.info.noConfiguration"));//$NON-NLS-1$
			}
			return null;
		});
		
		return configString;
	}

	// Loads the plugin configuration
	private Optional<String> getPluginConfig(PluginServiceCallbacks callbacks, HttpServletRequest request) {
		final String methodName = "getPluginConfig";
		String pluginConfig = null;
		
		try {
			// Get plugin configuration
			pluginConfig = callbacks.loadConfiguration();
		} catch (Exception e) {
			// Add a message to the response if loading the configuration fails
			jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), "service.getIVSURLService.info.invalidPluginConfiguration")); //$NON-NLS-1$
			logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), "service.getIVSURLService.info.invalidPluginConfiguration"));//$NON-NLS-1$
		}
		
		return Optional.ofNullable(pluginConfig);
	}
	
	// Fetches the document and populates the IVS information
	boolean fetchDocument(SearchScope search, IVSConfiguration configuration, HttpServletRequest request) throws Exception {
		final String methodName = "fetchDocument"; //$NON-NLS-1$
		String documentId = request.getParameter("documentId");
		// Quotes are doubled so the id stays inside the SQL string literal
		String escapedDocumentId = documentId == null ? null : documentId.replace("'", "''");
		String sql2 = String.format("SELECT * FROM %s WHERE %s = OBJECT('%s') OPTIONS(TIMELIMIT 180)", "IBMVideoInfo", "IVSSourceDocument", escapedDocumentId);
		SearchSQL searchSQL = new SearchSQL(sql2);
		DocumentSet documents = (DocumentSet) search.fetchObjects(searchSQL, 0, null, true);
		Iterator<?> DocIt = documents.iterator();

		if (DocIt.hasNext()) {
			CmAbstractPersistable doc = (CmAbstractPersistable) DocIt.next();

			// validate user permissions to view document
			if(!IVSConfiguration.canViewDocument(doc)) {
				String error = "service.getIVSURLService.info.insufficientPermission"; //$NON-NLS-1$
				jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), error));
				throw new Exception(error);
			}

			// Get the various IVS Properties from the document
			String channelId = doc.getProperties().getStringValue("IVSChannelID");
			String videoId = doc.getProperties().getStringValue("IVSVideoID");
			String videoStatus = doc.getProperties().getStringValue("IVSVideoStatus");

			// populate the JSON response data
			JSONObject jsonData = new JSONObject();
			jsonData.put("hasInfo", true);
			jsonData.put("documentId", documentId);
			jsonData.put("channel", channelId);
			jsonData.put("videoId", videoId);
			jsonData.put("videoStatus", videoStatus);

			// If this is a video that isn't complete get a message explaining the status of the video and log it
			if(!COMPLETE.equals(videoStatus)) {
				String status = getVideoStatusMessage(videoStatus == null ? WAITING : videoStatus);
				jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), status)); //$NON-NLS-1$
				logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), status));//$NON-NLS-1$
			}
			
			// Log an informational message if it isn't a valid channelId
			if((channelId == null) || (configuration.getEncryptedChannelSecret(channelId) == null)) {
				jsonResponse.addInfoMessage(MessageGenerator.getJSONMessage(request.getLocale(), "service.getIVSURLService.info.invalidChannelId")); //$NON-NLS-1$
				logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), "service.getIVSURLService.info.invalidChannelId"));//$NON-NLS-1$
			}
			
			jsonData.put("url", configuration.getEvsUrl() + "/embed/recorded/" + videoId);

			// Add the data to the JSON response
			jsonResponse.put("data", jsonData);

			return true;
		} else {
			Logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), "service.getIVSURLService.info.ivsObjectNotFound"));//$NON-NLS-1$
			return false;
		}
	}

	// Returns a message key value based on the state of the video (uploaded, published, complete, error, waiting)
	String getVideoStatusMessage(String status) {
		if(status.equals(UPLOADED)) {
			return "service.getIVSURLService.info.videoUploaded";
		} else if(status.equals(PUBLISHED)) { 
			return "service.getIVSURLService.info.videoPublished";
		} else if(status.equals(COMPLETE)) {
			return "service.getIVSURLService.info.videoComplete";
		} else if(status.equals(ERROR)) {
			return "service.getIVSURLService.info.videoError";
		}
		return "service.getIVSURLService.info.videoWaiting";
	}

}
