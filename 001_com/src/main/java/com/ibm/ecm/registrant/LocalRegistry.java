package com.ibm.ecm.registrant;

import com.ibm.ecm.serviceability.NonServiceLogger;
import com.ibm.json.java.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Implement the local registry (singleton)
 * 
 *
 */
public class LocalRegistry {

	/** 
	 * JSON Web Token Header. Includes the signing algorithm
	 */
	private static final String JWT_HEADER = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
	
	/**
	 * Local registry singleton
	 */
	private static LocalRegistry instance;
	
	/**
	 * Registrant transport
	 */
	private static Registrant registrant;

	/**
	 * The environment  variables that are specific to the registry service
	 */
	private Parameters parameters;
	
	/**
	 * CP4D Tenant Server Id
	 */
	private String serverId;
	
	/**
	 * CP4D Tenant Server region Id. This is returned as
	 * part of the register server response (registry).
	 */
	private String regionId;
	
	/**
	 * Secret key used to sign access tokens
	 */
	private byte[] secretKey;
	
	/**
	 * WOPI server capabilities
	 */
	private String capabilities;
	
	/**
	 * CP4D tenant server registered edit sessions
	 */
	private Map<String, JSONObject> editSessions = new ConcurrentHashMap<>();

	/**
	 * Initialize local registry, create secret key,
	 * initiate background threads, etc.
	 * 
	 * This method uses system environment variables
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception {
		// Initialize using environment variables
		this.init(new Parameters(new Parameters.EnvironmentVariables()));
	}
	
	/**
	 * Initialize local registry, create secret key,
	 * initiate background threads, etc.
	 * 
	 * @throws Exception
	 */
	public void init(Parameters parameters) throws Exception {
		// Parameters are checked before serverId is set, so a failed first init leaves isEnabled
		// false. The secret key must exist before registerServer runs, because that method
		// Base64-encodes it into the request.
		String methodName = "init";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);
		this.parameters = parameters;
		//	validate parameters, must have all required parameters
		if (!this.parameters.checkRequiredParameters()) {
			throw new Exception("At least one of the required parameters is not set");
		}
		this.serverId = UUID.randomUUID().toString();
		this.regionId = null;
		this.secretKey = this.generateSecretKey();
		registrant = Registrant.getInstance();
		registrant.start(parameters, serverId); // start registrant
	}
	
	public void close() {
		String methodName = "shutdownRegistrant";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);
		// Shutdown the registrant
		if (registrant != null)
			registrant.shutdown();
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
	}
	
	/**
	 * This is true once init has passed validation. No shown code resets serverId to null.
	 */
	public boolean isEnabled() {
		return (this.serverId != null);
	}

	/**
	 * Register the server and retrieve the region id.
	 * 
	 * @throws Exception
	 */
	void registerServer() throws Exception {
		String methodName = "registerServer";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);
		
		// There are at most five attempts, and only a SERVER_DUPLICATE_ID reply leads to another
		// one. Any other reply code or exception is rethrown at once. After five duplicate replies
		// the method returns without throwing and without setting regionId.
		int nbTries = 5;
		boolean success = false;
		
		while (!success && nbTries > 0) {
			nbTries--;
			
			Client cl = new Client();
			try {
				// build request message
				JSONObject server = new JSONObject();
				server.put("url", this.parameters.icnTenantServerURL());
				server.put("secretKey", base64Encode(this.secretKey));
				server.put("accessTokenTimeout", this.parameters.wopiAccessTokenTTL());
				JSONObject sessions = new JSONObject();
				// Every locally known edit session goes into the register request.
				this.editSessions.forEach((k,v) -> {sessions.put(k,v);});
				server.put("editSessions", sessions);
				
				// send
				Message response = cl.send(Message.Type.RSVR, server.toString(), true);
				NonServiceLogger.logInfo(LocalRegistry.class, methodName, "Register server response: " + response);

				// work off the response
				// if duplicate, retry with new serverId
				if (response.code() == Message.ReplyCode.SERVER_DUPLICATE_ID) {
					NonServiceLogger.logInfo(LocalRegistry.class, methodName, "Duplicate server id found, retrying with new server id");
					this.serverId = UUID.randomUUID().toString();
					// The id embedded in later access tokens (svr_id) and the registrant's sender
					// id are changed together, so they stay equal.
					registrant.changeSenderId(this.serverId);
				} 
				else if (response.code() == Message.ReplyCode.SUCCESS) {
					// A SUCCESS reply carries JSON whose "region" value becomes the prefix
					// returned by registerEditSession.
					JSONObject r = (JSONObject)JSONObject.parse(response.data());
					this.regionId = (String)r.get("region");
					success = true;
				} else
					throw new Exception("Unable to register server, err=" + response.code());
			} catch (Exception e) {
				NonServiceLogger.logError(LocalRegistry.class, methodName, "Problem registering server", e);
				throw e;
			} finally {
				cl.close();
			}
		}
		
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
	}

	/**
	 * Deregister the server, clearing its region id and edit sessions.
	 */
	void deregisterServer() {
		String methodName = "deregisterServer";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);

		// Only local state is cleared here: the region id and every edit session.
		Client cl = new Client();
		try {			
			this.regionId = null;
			this.editSessions = new ConcurrentHashMap<>();
		} catch (Exception e) {
			NonServiceLogger.logError(LocalRegistry.class, methodName, "Problem deregistering server", e);
			throw e; // re-throw
		} finally {
			cl.close();
		}
		
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
	}


	void discoverCapabilities(boolean update) throws Exception {
		String methodName = "discoverCapabilities";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);

		// The cached value is reused unless it is null, empty, or update is true.
		if (this.capabilities == null || this.capabilities.isEmpty() || update) {
			Client cl = new Client();
			try {		
				// Ask the registry for the capabilities
				Message response = cl.send(Message.Type.DCAP, "OfficeOnline", true);
				NonServiceLogger.logInfo(LocalRegistry.class, methodName, "Discover capabilities response: " + response);

				// work off the response
				if (response.code() == Message.ReplyCode.SUCCESS) {
					this.capabilities = response.data();
				} else
					throw new Exception("Unable to discover capabilities, err=" + response.code());			
			} catch (Exception e) {
				NonServiceLogger.logError(LocalRegistry.class, methodName, "Problem discovering capabilities", e);
				throw e; // re-throw
			} finally {
				cl.close();
			}
		}
		
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
	}


	/**
	 * The result is "regionId|accessToken". Before a successful registerServer this gives
	 * "null|<token>". The session is stored locally before the REDT send, which does not wait for
	 * a reply.
	 */
	public String registerEditSession(HttpServletRequest request, String documentId, String userId) throws Exception {
		String methodName = "registerEditSession";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);
		
		Client cl = new Client();
		String accessToken;
		try {
			String sessionId = UUID.randomUUID().toString();
			accessToken = this.generateAccessToken(sessionId, documentId, userId);

			JSONObject s = new JSONObject();
			s.put("id", sessionId);
			s.put("sessionToken", request.getParameter("security_token"));
			// Cookies are joined in Cookie-header form, e.g. "a=1; b=2". A request without cookies
			// gives "".
			StringBuilder jsonCookies = new StringBuilder();
			Cookie[] cookies = request.getCookies();
			if (cookies != null) {
				for (Cookie cookie : cookies) {
					if (jsonCookies.length() > 0)
						jsonCookies.append("; ");
				    jsonCookies.append(cookie.getName()).append("=").append(cookie.getValue());
				}
			}
			s.put("cookies", jsonCookies.toString());
			// Epoch milliseconds. deregisterExpiredSessions compares this value against the TTL.
			s.put("registrationTime", System.currentTimeMillis());
			
			this.editSessions.put((String)s.get("id"), s);
			cl.send(Message.Type.REDT, s.toString(), false);
		} catch (Exception e) {
			NonServiceLogger.logError(LocalRegistry.class, methodName, "Problem registering session", e);
			throw e; // re-throw
		} finally {
			cl.close();
		}
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
		return regionId + "|" + accessToken;
	}

	/**
	 * DEDT is sent without waiting for a reply. The local entry is removed only if the send
	 * returns normally.
	 */
	void deregisterEditSession(String sessionId) throws Exception {
		String methodName = "deregisterEditSession";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);
		
		Client cl = new Client();
		try {
			NonServiceLogger.logInfo(LocalRegistry.class, methodName, "Deregister session with id = " + sessionId);
			cl.send(Message.Type.DEDT, sessionId, false);
			
			// remove session
			this.editSessions.remove(sessionId);
		} catch (Exception e) {
			NonServiceLogger.logError(LocalRegistry.class, methodName, "Problem deregistering session with id = " + sessionId, e);
			throw e; // re-throw
		} finally {
			cl.close();
		}
		
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
		
	}
	/**
	 * Deregister expired sessions
	 */
	void deregisterExpiredSessions() {
		String methodName = "deregisterExpiredSession";
		NonServiceLogger.logEntry(LocalRegistry.class, methodName);
		
		// Ids are collected first because deregisterEditSession removes entries from editSessions.
		// Removing them while iterating its values() would throw ConcurrentModificationException.
		ArrayList<String> sessionIds = new ArrayList<>();
		this.editSessions.values().forEach(s -> {
			long regTime = ((long)s.get("registrationTime"));
			// The TTL is in minutes, and a negative TTL disables expiry. For example, 1440 expires
			// a session 86,400,000 ms after registration. The product is computed in int, so the
			// TTL must stay at or below 35791 minutes.
			if (parameters.wopiAccessTokenTTL() > -1 && System.currentTimeMillis() > regTime + parameters.wopiAccessTokenTTL() * 60 * 1000)
				sessionIds.add((String)s.get("id"));
		});
		sessionIds.forEach(sid -> {
			try {
				this.deregisterEditSession(sid);
			} catch (Exception e) {
				// do nothing, already logged
			}
		});
		
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
	}
	
	
	/**
	 * A fresh key is created on every init.
	 */
	private byte[] generateSecretKey() throws NoSuchAlgorithmException {
    	// HS256 signing needs an HMAC SHA-256 key
        KeyGenerator generator = KeyGenerator.getInstance("HmacSHA256");
        return generator.generateKey().getEncoded();
	}

    /**
     * The token has the form header.payload.signature, with each part standard Base64 with
     * padding. Verifiers must decode it the same way.
     */
    private String generateAccessToken(String sessionId, String documentId, String userId) throws InvalidKeyException, NoSuchAlgorithmException {
        // Create header
        String encodedHeader = base64Encode(JWT_HEADER);

        // Create payload
        JSONObject payload = new JSONObject();
        payload.put("edt_id", sessionId);
        payload.put("svr_id", serverId);
        payload.put("doc_id", documentId);
        payload.put("sub", userId);
        // exp holds epoch milliseconds. For example, TTL 1440 gives now + 86,400,000.
        payload.put("exp", System.currentTimeMillis() + this.parameters.wopiAccessTokenTTL() * 60 * 1000);
        String encodedPayload = base64Encode(payload.toString());
        
        // Create signature
        String signature = signAccessToken(encodedHeader + "." + encodedPayload, this.secretKey);
        	
        return encodedHeader + "." + encodedPayload + "." + signature;
    }

    /**
     * Digitally sign JWT access token
     * @param accessToken The JWT access token
     * @param secretKey The secret key
     * @return Base64 encoded signature of the access token
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     */
    protected String signAccessToken(String accessToken, byte[] secretKey) throws NoSuchAlgorithmException, InvalidKeyException {
        String methodName = "signAccessToken";
        NonServiceLogger.logEntry(LocalRegistry.class, methodName);
               
		// Set the algorithm and key for MAC
        String algorithm = "HmacSHA256";
		SecretKeySpec secretSpec = new SecretKeySpec(secretKey, algorithm);
        
        // Sign
		Mac impl = Mac.getInstance(algorithm);
		impl.init(secretSpec); // set secret key
		// The HMAC-SHA256 is computed over the UTF-8 bytes of "header.payload". It yields 32
		// bytes, which is 44 Base64 characters.
		byte[] signedBytes = impl.doFinal(accessToken.getBytes(StandardCharsets.UTF_8));
		
		NonServiceLogger.logExit(LocalRegistry.class, methodName);
		return base64Encode(signedBytes);
    }

	
	String getServerId() {
		return this.serverId;
	}

	String getRegionId() {
		return this.regionId;
	}
	
	/**
	 * This returns the live map, not a copy, so callers' changes alter registry state.
	 */
	Map<String, JSONObject> getEditSessions() {
		return this.editSessions;
	}
	
	/**
	 * Discovery runs only when the value is missing or empty and updateIfNull is true.
	 */
	public String getCapabilities(boolean updateIfNull) throws Exception {
		if ((this.capabilities == null || this.capabilities.isEmpty()) && updateIfNull) {
			discoverCapabilities(true);
		}
		return this.capabilities;
	}
	
	public String getWopiServerURL() {
		return this.parameters.wopiServerURL();
	}
	
	/**
	 * This lazily creates the singleton under the class lock. init still has to be called
	 * separately.
	 */
	public static synchronized LocalRegistry getInstance() {
		if(instance == null) {
			instance = new LocalRegistry();
		}
		return instance;
	}
	
    /**
     * Encode a string into its Base64 form
     * @param str The string to encode
     * @return Base64 encoded string
     */
    private static String base64Encode(String str) {
    	return base64Encode(str.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Encode input byte array into its Base64 form
     * @param bytes the byte array to encode
     * @return Base64 encoded byte array
     */
    private static String base64Encode(byte[] bytes) {
    	return Base64.getEncoder().encodeToString(bytes);
    }
	
}
