/*
 * Returns, as JSON data, the channel id from the repository's first IVSConfiguration object, with
 * the channel secret taken from getDummyChannelSecret and not from the stored encrypted secret.
 * The subject is pushed before the query and popped in finally, after the response is written.
 * When no configuration object exists, the response carries no data, and any exception becomes an
 * error message in the response.
 */
package com.ibm.ecm.extension.ivs;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.property.Properties;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginResponseUtil;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.ivs.util.IVSConfiguration;
import com.ibm.ecm.json.JSONMessage;
import com.ibm.ecm.json.JSONResponse;
import com.ibm.json.java.JSONObject;

import java.util.Iterator;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetIVSConfigurationService extends PluginService {		
	public String getId() {
		return "GetIVSConfigurationService";
	}

	public String getOverriddenService() {
		return null;
	}

	@Override
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "execute";  

		PluginLogger logger = callbacks.getLogger();
		logger.logEntry(this, methodName, request);		
		JSONResponse jsonResponse = new JSONResponse();

		String repositoryId = request.getParameter("repositoryId");
		Subject s = callbacks.getP8Subject(repositoryId);
		// Pushed before the try, so if this step or getP8Subject fails, the exception leaves
		// execute with no JSON written and no pop.
		UserContext.get().pushSubject(s);
		
		try {
			SearchScope search = new SearchScope(callbacks.getP8ObjectStore(repositoryId));
			String sql1 = "SELECT * FROM IVSConfiguration OPTIONS(TIMELIMIT 180)";
            SearchSQL searchSQL = new SearchSQL(sql1);
            DocumentSet documents = (DocumentSet) search.fetchObjects(searchSQL, 0, null, true);
            Iterator<?> DocIt = documents.iterator();
            if (DocIt.hasNext()) {
                CmAbstractPersistable doc = (CmAbstractPersistable) DocIt.next();
            	Properties props = doc.getProperties();
            	String configuration = props.getStringValue("IVSConfigurationData");
    			logger.logDebug(this, methodName, configuration);//$NON-NLS-1$
            	// This constructor takes only the stored configuration text, while the other
            	// services also pass the plugin configuration.
            	IVSConfiguration config = new IVSConfiguration(configuration);
            	JSONObject jsonData = new JSONObject();
            	jsonData.put("channelId", config.getChannelId());
            	jsonData.put("channelSecret", config.getDummyChannelSecret());
            	jsonResponse.put("data", jsonData);
            }
		}
		catch (Exception e) {
			logger.logError(this, methodName, request, e);
			// The exception's own message text is sent to the client, with message number 0.
			jsonResponse.addErrorMessage(new JSONMessage(0, e.getMessage(), null, null, null,null));
		}
		finally {
    		// The response is written before the subject is popped, and it is written on success
    		// and on error alike.
    		PluginResponseUtil.writeJSONResponse(request, response, jsonResponse, callbacks, getId());
			UserContext.get().popSubject();
		}

		logger.logExit(this, methodName, request);
	}
}
