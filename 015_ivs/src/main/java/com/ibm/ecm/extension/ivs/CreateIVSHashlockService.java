/*
 * Redirects the browser to the EVS hashlock pass page with a signed token for the video info
 * object whose IVSVideoID matches the ustreamContentId parameter. It reads the plugin
 * configuration and the first IVSConfiguration object from the object store. It then finds the
 * video, checks that the user can view it, decrypts the channel secret for the video's channel and
 * builds a token that expires one minute later. The repository subject is pushed onto the
 * UserContext before any query and popped in finally. Failures are logged by message key, and no
 * error body is written to the response.
 */
package com.ibm.ecm.extension.ivs;

import com.filenet.api.collection.DocumentSet;
import com.filenet.api.core.CmAbstractPersistable;
import com.filenet.api.query.SearchSQL;
import com.filenet.api.query.SearchScope;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginService;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.ivs.util.IVSConfiguration;
import com.ibm.ecm.extension.ivs.util.MessageGenerator;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CreateIVSHashlockService extends PluginService {		
	public String getId() {
		return "CreateIVSHashlockService";
	}

	public String getOverriddenService() {
		return null;
	}
	
	@Override
	public boolean isSecureService(HttpServletRequest request) {
		return false;
	}

	@Override
	public void execute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response) throws Exception {
		final String methodName = "execute";  
		String pluginConfig = callbacks.loadConfiguration();

		PluginLogger logger = callbacks.getLogger();
		logger.logEntry(this, methodName, request);
		
		String ustreamContentId = request.getParameter("ustreamContentId");
		String repositoryId = request.getParameter("repositoryId");
		// Set once the push succeeds, so that finally pops a subject only if one was pushed;
		// getP8Subject may throw first.
		boolean subjectPushed = false;
		
		try {
			Subject s = callbacks.getP8Subject(repositoryId);
			UserContext.get().pushSubject(s);
			subjectPushed = true;
			callbacks.getP8ObjectStore(repositoryId);

			IVSConfiguration config = null;
			SearchScope search = new SearchScope(callbacks.getP8ObjectStore(repositoryId));

			String sql1 = String.format("SELECT * FROM %s OPTIONS(TIMELIMIT 180)", "IVSConfiguration");
            SearchSQL searchSQL = new SearchSQL(sql1);
            DocumentSet documents = (DocumentSet) search.fetchObjects(searchSQL, 0, null, true);
            Iterator<?> DocIt = documents.iterator();
            // When the repository has no configuration object, config stays null, and finding a
            // matching video later leads to the invalidChannelId exception.
            if (DocIt.hasNext()) {
                CmAbstractPersistable doc = (CmAbstractPersistable) DocIt.next();
                String configString = doc.getProperties().getStringValue("IVSConfigurationData");

        		config = new IVSConfiguration(pluginConfig, configString);
        		config.validateException(config.getChannelId());
            }
            
			// Quotes are doubled so the id stays inside the SQL string literal
			String escapedContentId = ustreamContentId == null ? null : ustreamContentId.replace("'", "''");
			// A null parameter is formatted as the text null, so the query then compares
			// IVSVideoID with that text.
			String sql2 = String.format("SELECT * FROM %s WHERE %s = '%s' OPTIONS(TIMELIMIT 180)", "IBMVideoInfo", "IVSVideoID", escapedContentId);
			searchSQL = new SearchSQL(sql2);
            documents = (DocumentSet) search.fetchObjects(searchSQL, 0, null, true);
			DocIt = documents.iterator();
			// Only the first matching video info object is used.
			if (DocIt.hasNext()) {
				CmAbstractPersistable doc = (CmAbstractPersistable)DocIt.next();
				if (config == null) {
					// The message is a key that starts with "service.", so the catch block logs it
					// as it is instead of replacing it.
					throw new Exception("service.getIVSURLService.info.invalidChannelId");
				}
			
				// validate user permissions to view document
				if (IVSConfiguration.canViewDocument(doc)){
					// Get the ChannelId from the document
					String channelId = doc.getProperties().getStringValue("IVSChannelID");
								
					// Throws when the configuration isn't valid for this channel
					config.validate(channelId).orElseThrow(() -> new Exception("service.getIVSURLService.info.invalidChannelId"));
                            
					// get channel secret and generate url
					String secret = callbacks.decrypt(config.getEncryptedChannelSecret(channelId));
					// The expiry is one minute ahead in milliseconds, for example 1000000 + 60000
					// = 1060000, and it goes into the token and into its hash.
					String hashToken = generateHashToken(callbacks.getUserId(), secret, System.currentTimeMillis()+60000);
					
					// redirect to hashlock page
		            response.sendRedirect(String.format("%s/embed/hashlock/pass?hash=%s", config.getEvsUrl(), URLEncoder.encode(hashToken, "UTF-8")));
				} else {
					// Users who may not view the document still get a redirect, but with
					// hash=false in place of a token.
					response.sendRedirect(String.format("%s/embed/hashlock/pass?hash=false", config.getEvsUrl()));
					Logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), "service.getIVSURLService.info.insufficientPermission"));//$NON-NLS-1$
				}
			} else {
				// When no video matches, nothing is written to the response; the miss is only
				// logged.
				Logger.logDebug(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), "service.common.ivsObjectNotFound"));//$NON-NLS-1$
			}
		}
		catch (Exception e) {
			String message = e.getMessage();
			// Exceptions without a "service." key, such as one with a null message, are logged as
			// ivsObjectNotFound.
			if (message == null || !message.contains("service.")) {
				message = "service.common.ivsObjectNotFound";
			}

			logger.logError(this, methodName, request, MessageGenerator.getStringMessage(request.getLocale(), message));//$NON-NLS-1$
		}
		finally {
			if (subjectPushed)
				UserContext.get().popSubject();
		}

		logger.logExit(this, methodName, request);
	}
	
	/**
	 * Builds a JSON array of three one-key objects in a fixed order, for example
	 * [{"user":"u1"},{"hashExpire":1060000},{"hash":"<32 hex>"}], with the hash computed from the
	 * same user and expiry.
	 */
	public String generateHashToken(String username, String secret, long expiration) {
		JSONArray hashTokenData = null;
		hashTokenData = new JSONArray();

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("user", username);	
		hashTokenData.add(jsonObj);
		
		jsonObj = new JSONObject();
		jsonObj.put("hashExpire", expiration);
		hashTokenData.add(jsonObj);

		jsonObj = new JSONObject(); 
		jsonObj.put("hash", generateHash(username, secret, expiration) );
		hashTokenData.add(jsonObj);
				
		return hashTokenData.toString();
   	}
	
    private String generateHash(String username, String secret, long expiration) {
    	// Joins the fields with pipes, secret last, for example "u1|1060000|s".
    	String hashData = username + "|" + expiration + "|" + secret;
    	
        try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so any non-ASCII user or secret text is
			// encoded with that charset.
			byte[] messageDigest = md.digest(hashData.getBytes());
            
			// Convert byte array into signum representation
			BigInteger no = new BigInteger(1, messageDigest);
			
			// Convert message digest into hex value
			String hashtext = no.toString(16);
            // toString drops leading zeros, so the text is padded to the 32 hex digits of a
            // 16-byte digest; a digest starting with byte 0x0a gives 31 digits, and one "0" is
            // added.
            while (hashtext.length() < 32) { hashtext = "0" + hashtext; }
			return hashtext;
			
		} catch (NoSuchAlgorithmException e) {
			// Wrapped as unchecked so that generateHash needs no throws clause.
			throw new RuntimeException(e);
		}
    }
}
