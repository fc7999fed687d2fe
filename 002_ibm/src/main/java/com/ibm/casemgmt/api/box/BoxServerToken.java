package com.ibm.casemgmt.api.box;

import com.box.sdk.BoxAPIConnection;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

/**
 * This utility java class generates Box access token from the Box server side using an authorized Box application for a given Box enterprise.
 * The Box application needs to be authorized by the Box enterprise.
 * 
 * Box access token can be generated in the following sequence:
 *   1. execute login { This is the main API which gets the Access Token } 
 * 
 */
public final class BoxServerToken {
	
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
	
	private String enterpriseID = null;
	private String keyID = null;
	private String clientId = null;
	private String clientSecret = null;
	private String APIKey = null;
	private String privateKeyFile = null;
	private PrivateKey privateKey = null;
	/** The web app's Box repository for the server authentication: its serverName is the Box server (else the SDK's own). */
	private String serverRepositoryId = null;
	
	private transient BoxAPIConnection boxAPIConnection = null;
	
	/**
	 * Constructor.
	 * @param boxConnectionInfo BoxConnectionInfo
	 */
	public BoxServerToken(BoxConnectionInfo boxConnectionInfo) {
		this.clientId = boxConnectionInfo.getClientId();
		this.clientSecret = boxConnectionInfo.getClientSecret();
		this.enterpriseID = boxConnectionInfo.getEnterpriseId();
		this.keyID = boxConnectionInfo.getKeyID(); 
		// The client id doubles as the API key, which becomes the JWT issuer.
		this.APIKey = clientId; 	
		// A key supplied here is used directly, so no private key file is needed.
		this.privateKey = boxConnectionInfo.getPrivateKey();
		this.serverRepositoryId = boxConnectionInfo.getServerAuthenticationRepoId();
	}

	
	/**
	 * 
	 * @param clientId String
	 * @param clientSecret String
	 * @param privateKeyFile String
	 * @param enterpriseID String
	 * @param keyID String
	 */
	public BoxServerToken(String clientId, String clientSecret, String privateKeyFile, String enterpriseID, String keyID) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.privateKeyFile = privateKeyFile; 	
		this.APIKey = this.clientId;
		this.enterpriseID = enterpriseID;
		this.keyID = keyID;
	}
	
	/**
	 * Alternate Constructor 
	 * @param propertiesFile the configuration properties file
	 * @throws Exception the exception
	 */
	public BoxServerToken(String propertiesFile) throws Exception {
		
		
		// Unlike the private key, the properties file is opened as a file system path.
		Properties propsBag = loadConfiguration(propertiesFile);
		// Note: the file separator should be "/" regardless of the operating system

		
		this.clientId = propsBag.getProperty("CLIENT_ID");
		this.clientSecret = propsBag.getProperty("CLIENT_SECRET");
		// Holds a classpath resource name, read later in getPrivateKey.
		this.privateKeyFile = propsBag.getProperty("PRIVATE_KEY_PKCS8");
		this.APIKey = clientId; 	
		this.enterpriseID = propsBag.getProperty("ENTERPRISE_ID");
		this.keyID = propsBag.getProperty("KEY_ID");
	}
	
	/**
	 * Validate box api connection.
	 *
	 * @return the box api connection
	 * @throws Exception the exception
	 */
	public BoxAPIConnection validateBoxConnection() throws Exception {
		
		// Reuses the first connection; later calls neither log in again nor obtain a new token.
		if(boxAPIConnection == null){
			boxAPIConnection = login();
		}
		
		return boxAPIConnection;
	}

	/**
	 * This method simply sets up the web connection, generates the access token and returns a connection using it.
	 * @return the Box API connection
	 * @throws Exception the exception
	 */
	public BoxAPIConnection login() throws Exception {
		
		// Only the first successful call contacts Box; afterwards the same connection is returned.
		if(boxAPIConnection == null){
			
			try{
				// The signed assertion is the grant, so it must exist before the token request.
				BoxAPIConnection api = new BoxAPIConnection("");
				if (serverRepositoryId != null)
					BoxConnection.setServer(api, serverRepositoryId);
				String jwt = getJWTAssertion(api.getTokenURL());
				api.setAccessToken(generateAccessToken(api.getTokenURL(), clientId, clientSecret, jwt));
				boxAPIConnection = api;
			}catch(Exception ex){
				// Only the message is logged; the original exception is rethrown unchanged.
				logger.error("Failed to login. " + ex.getMessage());
				throw ex;
			}
			
		}
		return boxAPIConnection;
	}

	/**
	 * 
	 * @param propertiesFile String
	 * @return Properties
	 * @throws Exception the exception
	 */
	private Properties loadConfiguration(String propertiesFile) throws Exception
	{
		InputStream input = new FileInputStream(propertiesFile);
		Properties boxConnProps = new Properties();
		try {
			boxConnProps.load(input);
		} finally {
			input.close();
		}
		return boxConnProps;
	}
	
	/**
	 *This method generates the access token from the ClientId, ClientSecret and assertion.
	 *@param clientId String
	 *@param clientSecret String
	 *@param jwt String the signed JWT assertion
	 *@return String accessToken
	 */
	private String generateAccessToken(String tokenURL,String clientId,String clientSecret,String jwt){
		String accessToken = null;
		
		try {
			URL url = new URL(tokenURL);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Values are inserted without URL encoding, so they must not contain characters such
			// as '&' or '='.
			String format = "grant_type=%s&client_id=%s&client_secret=%s&assertion=%s";
			String input = String.format(format,
					"urn:ietf:params:oauth:grant-type:jwt-bearer",
					clientId,
					clientSecret,
					jwt);
			OutputStream os = conn.getOutputStream();
			os.write(input.getBytes());
			os.flush();

			// Any status other than 200 counts as failure; the error body is logged line by line
			// and carried in the exception.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				BufferedReader brErr = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
				StringBuilder buffErr = new StringBuilder();
				String lineErr;
				while ((lineErr = brErr.readLine()) != null) {
					logger.error(lineErr);
					buffErr.append(lineErr);
				}

				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0791E.BOX_SERVER_TOKEN_RETRIEVAL_ERROR", buffErr.toString());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			StringBuilder buff = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				buff.append(line);
			}

			conn.disconnect();
			String output = buff.toString();
			JSONObject object = JSONObject.parse(output);
			// A 200 response without access_token yields null, and the caller gets that null.
			accessToken = (String)object.get("access_token");

			// Logs only whether a token was obtained, never the token itself.
			logger.debug("Box Access Token retrieved: " + (accessToken != null));
		}
		catch (Exception ex){
			// Every failure, including the non-200 exception thrown above, is rewrapped under the
			// same message key, keeping only its localized message.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0791E.BOX_SERVER_TOKEN_RETRIEVAL_ERROR", ex.getLocalizedMessage());
		}

		return accessToken;
	}

	/**
	 * This method creates the signed JWT assertion used to request the access token for the enterprise.  
	 * @return String the signed JWT
	 * @throws Exception the exception
	 */
	private String getJWTAssertion(String tokenURL) throws Exception {
		
		String jwt = null;
		
		try {
			//Generate RSA Key, only its key id is used for the header
			RsaJsonWebKey rsaJsonWebKey = RsaJwkGenerator.generateJwk(2048);
			
			// The configured key id is the only part of the generated key that is used; the
			// signature comes from getPrivateKey.
			rsaJsonWebKey.setKeyId(keyID);
			
			JwtClaims claims = new JwtClaims();
			
			//issued by a client, so you'd use the client id of your application here
			claims.setIssuer(APIKey);
			
			//the JWT is intended for Box
			claims.setAudience(tokenURL);
			
			//make this expire in 30 seconds, 1/2 minute - will be used immediately
			claims.setExpirationTimeMinutesInTheFuture(.5f);
			
			//unique identifier for the JWT
			claims.setGeneratedJwtId();
			
			//the enterprise being authenticated
			claims.setSubject(enterpriseID);
			
			//enterprise or user
			claims.setStringClaim ("box_sub_type", "enterprise");
			
			JsonWebSignature jws = new JsonWebSignature();
			
			//the payload of the JWS is the JWT body
			jws.setPayload(claims.toJson());
			
			//setKey() sets this as the private key for the RSA signature
			RSAPrivateKey priKey = getPrivateKey();
			jws.setKey(priKey);
			
			//because we might want to use multiple keys, the "keyid" (the ID of the RSA key we are after)
			// must be specified in the description
			jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
			
			//Tell Box that we are going to use RS256 as our algorithm
			jws.setAlgorithmHeaderValue("RS256");
			
			//this handles all the processing and serialization and produces the signed JWT
			jwt = jws.getCompactSerialization();
			
			return jwt;
			
			
		}
		catch (UnsupportedClassVersionError ucve){
			// These errors mean jose4j classes could not be loaded; only failures naming
			// RsaJwkGenerator are reported as a Java version problem.
			if (ucve.getMessage().contains("org/jose4j/jwk/RsaJwkGenerator")){
				logger.error("Incorrect Java version used", ucve);
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0823E.BOX_JAVA_7_REQUIRED_ERROR", ucve, new Object[0]);
			}
			else{
				logger.error("Fail to get JWT assertion", ucve);
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0793E.BOX_JWT_ASSERTION_CREATION_ERROR", ucve, new Object[0]);
			}
		}
		catch(NoClassDefFoundError ncdfe){
			if (ncdfe.getMessage().contains("org/jose4j/jwk/RsaJwkGenerator")){
				logger.error("Incorrect Java version used", ncdfe);
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0823E.BOX_JAVA_7_REQUIRED_ERROR", ncdfe, new Object[0]);
			}
			else{
				logger.error("Fail to get JWT assertion", ncdfe);
				throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0793E.BOX_JWT_ASSERTION_CREATION_ERROR", ncdfe, new Object[0]);
			}
		}
		catch(Exception ex){
			logger.error("Fail to get JWT assertion", ex);
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0793E.BOX_JWT_ASSERTION_CREATION_ERROR", ex, new Object[0]);
		}
	}
	
	/**
	 * This gets the private key, loading it from the classpath resource named by the private key file if not already set.
	 * @return RSAPrivateKey
	 * @throws InvalidKeyException, FileNotFoundException, IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException
	 */
	private RSAPrivateKey getPrivateKey() throws InvalidKeyException, FileNotFoundException, IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException {
		// A preset key that is not RSA is ignored, and the key is read from privateKeyFile
		// instead.
		if( privateKey != null ){
			if( privateKey instanceof RSAPrivateKey ){
				return (RSAPrivateKey) privateKey;
			}
		}
		
		
		// privateKeyFile is resolved as a classpath resource relative to this class, not as a file
		// system path.
		InputStream fis = getClass().getResourceAsStream(privateKeyFile);
		DataInputStream dis = new DataInputStream(fis);
		byte[] privateBytes;
		try {
			privateBytes = IOUtils.toByteArray(dis);
		} finally {
			dis.close();
			fis.close();
		}

		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		// The resource bytes must be DER-encoded PKCS#8; PEM text is rejected by generatePrivate
		// with InvalidKeySpecException.
		EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateBytes);

		// Keeps the parsed key so later assertions skip the resource read.
		privateKey = keyFactory.generatePrivate(privateKeySpec);
		
		return (RSAPrivateKey) privateKey;
	}
}
