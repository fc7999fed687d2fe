/*
 * Obtains a Box access token for a repository through a server-side JWT bearer exchange and turns
 * it into a logged-in BoxConnection. login drives the steps in order: it signs a short-lived RS256
 * assertion with the private key read from the configured file, then posts that assertion with the
 * OAuth client id and secret to the server's token URL. It then loads the JSON reply into a new
 * OAuthToken and opens the connection. The token URL is fixed at construction and serves as both
 * the POST target and the assertion's audience; the decoded private key is kept on the instance
 * for later calls.
 */
package com.ibm.ecm.util.box;

import com.box.sdk.BoxAPIConnection;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.BaseUtil;
import com.ibm.ecm.util.OAuthClient;
import com.ibm.ecm.util.OAuthToken;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;

public final class BoxServerToken {
	RepositoryConfig repositoryConfig;
	Logger.LoggingContext loggingContext = null;
	
	/**
	 * Decoded key from the configured key file, filled on the first getPrivateKey call and
	 * returned from then on.
	 */
	private PrivateKey privateKey = null;

	/**
	 * Resolved once in the constructor; getJWTAssertion puts it in the audience claim and
	 * getServerToken posts to it, so both name the same endpoint.
	 */
	private final String serverTokenURL;
	
	public BoxServerToken(RepositoryConfig repositoryConfig, Logger.LoggingContext loggingContext) {
		this.loggingContext = loggingContext;
		this.repositoryConfig = repositoryConfig;
		// the token URL of the repository's Box server, else the SDK's own
		BoxAPIConnection api = new BoxAPIConnection("");
		BoxConnection.setServerName(api, repositoryConfig.getServerName());
		this.serverTokenURL = api.getTokenURL();
	}
	
	/**
	 * Builds the connection or throws. The helpers log their own failures and return null rather
	 * than throwing, so a null assertion or a null token reply is turned into an Exception here;
	 * any exception is logged and rethrown unchanged.
	 */
	public BoxConnection login() throws Exception {
		String methodName = "login";
		Logger.logEntry(this, methodName, loggingContext);
		BoxConnection connection = null;
		try {
			OAuthClient client = repositoryConfig.getOAuthClient();			
			OAuthToken token = OAuthToken.createToken(loggingContext, client);
			String jwt = getJWTAssertion();
			if (jwt == null) {
				throw new Exception("The JWT assertion could not be created.");
			}
			// The client's trust flags may be unset; null is read as false, so certificate and
			// host checks stay on unless configured off.
			Boolean trustAllCerts = client.getTrustAllCerts();
			Boolean trustAllHosts = client.getTrustAllHosts();
			JSONObject boxJson = getServerToken(jwt,
								trustAllCerts == null ? false : trustAllCerts,
								trustAllHosts == null ? false : trustAllHosts);
			if (boxJson == null) {
				throw new Exception("The server token could not be obtained.");
			}
			token.setTokenProperties(boxJson);
			connection = new BoxConnection(token, repositoryConfig, loggingContext);
			connection.login();
		}
		catch(Exception ex) {
			Logger.logError(this, methodName, loggingContext, ex);
			throw ex;
		}
		Logger.logExit(this, methodName, loggingContext);
		return connection;
	}
	
	/**
	 * Exchanges the signed assertion for a token and returns the parsed JSON reply, or null if any
	 * step throws; errors are logged, not propagated.
	 */
	private JSONObject getServerToken(String jwt, boolean trustAllCerts, boolean trustAllHosts) {
		String methodName = "getServerToken";
		Logger.logEntry(this, methodName, loggingContext);
		JSONObject jsonResponse = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) BaseUtil.getUrlConnection(loggingContext, serverTokenURL, null, trustAllCerts, trustAllHosts);

			conn.setDoOutput(true);
			conn.setRequestMethod("POST");

			// Form body for the JWT bearer grant; the four values are inserted as given.
			String format = "grant_type=%s&client_id=%s&client_secret=%s&assertion=%s";
			String input = String.format(format, "urn:ietf:params:oauth:grant-type:jwt-bearer",
					repositoryConfig.getOAuthClientId(), repositoryConfig.getOAuthClientSecret(), jwt);

            OutputStream os = conn.getOutputStream();
            os.write(input.getBytes());
            os.flush();
            os.close();

			// On a non-200 status the error body is read and logged, and then the normal response
			// stream is read below.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				BufferedReader brErr = new BufferedReader(new InputStreamReader((conn.getErrorStream())));
				StringBuilder buffErr = new StringBuilder();
				String lineErr;
				while ((lineErr = brErr.readLine()) != null) {
					buffErr.append(lineErr);
				}
				Logger.logError(this, methodName, loggingContext, buffErr.toString());
			}

			BufferedReader br = new BufferedReader(new InputStreamReader((conn.getInputStream())));
			StringBuilder buff = new StringBuilder();
			String line;
			
			while ((line = br.readLine()) != null) {
				buff.append(line);
			}
	
			conn.disconnect();
			
			String output = buff.toString();
			
			jsonResponse = JSONObject.parse(output);
			
			Logger.logDebug(this, methodName, loggingContext, "Serer token response received.");
		} catch (Exception ex) {
			Logger.logError(this, methodName, loggingContext, ex);
		} finally {
			// Runs on every path, so the connection is released even when writing, reading or
			// parsing fails.
			if (conn != null) {
				conn.disconnect();
			}
		}

		Logger.logExit(this, methodName, loggingContext);
		return jsonResponse;
	}
	
	/**
	 * Returns the compact serialized JWS, or null with the error logged if key loading or signing
	 * fails; login treats null as fatal.
	 */
	private String getJWTAssertion() throws Exception {
		String methodName = "getJWTAssertion";
		Logger.logEntry(this, methodName, loggingContext);
		String jwt = null;
		try {
			// The configured public key id is set on this freshly generated 2048-bit key and
			// copied from it into the JWS kid header; the signature itself uses the key from
			// getPrivateKey.
			RsaJsonWebKey rsaJsonWebKey = RsaJwkGenerator.generateJwk(2048);
			rsaJsonWebKey.setKeyId(repositoryConfig.getBoxPublicKeyId());
			
			JwtClaims claims = new JwtClaims();
			
			claims.setIssuer(repositoryConfig.getOAuthClientId()); // client id
			claims.setAudience(serverTokenURL);
			// Half a minute: the assertion expires 30 seconds after it is built, so it has to be
			// posted right away, as login does.
			claims.setExpirationTimeMinutesInTheFuture((float)0.5);
			claims.setGeneratedJwtId(); // a unique identifier for the token
			claims.setSubject(repositoryConfig.getBoxEnterpriseId()); // the enterprise ID to auth
			claims.setStringClaim("box_sub_type", "enterprise");
			
			JsonWebSignature jws = new JsonWebSignature();
			jws.setPayload(claims.toJson());
			
			RSAPrivateKey priKey = getPrivateKey();
			jws.setKey(priKey);
			jws.setKeyIdHeaderValue(rsaJsonWebKey.getKeyId());
			// RS256 is RSA with SHA-256, matching the RSA private key set above.
			jws.setAlgorithmHeaderValue("RS256");
			
			jwt = jws.getCompactSerialization();
        } catch (Exception ex) {
			Logger.logError(this, methodName, loggingContext, ex);
        }
		Logger.logExit(this, methodName, loggingContext);
		return jwt;
	}
	
	/**
	 * Reads the configured file on the first call and decodes its bytes as an unencrypted PKCS#8
	 * private key, so the file must hold DER bytes, not PEM text. Read and decode failures
	 * propagate to getJWTAssertion.
	 */
	private RSAPrivateKey getPrivateKey() throws InvalidKeyException, FileNotFoundException, IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeySpecException, SignatureException {
		String methodName = "getPrivateKey";
		Logger.logEntry(this, methodName, loggingContext);		
		if(privateKey != null && privateKey instanceof RSAPrivateKey) {
			return (RSAPrivateKey)privateKey;
		}
		
		File file = new File(repositoryConfig.getBoxPrivateKeyPath());
		InputStream fis = new FileInputStream(file);
		DataInputStream dis = new DataInputStream(fis);
		byte[] privateBytes = new byte[dis.available()];
		dis.readFully(privateBytes);
		dis.close();
		fis.close();

	    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	    EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateBytes);
	    privateKey = keyFactory.generatePrivate(privateKeySpec);
		Logger.logExit(this, methodName, loggingContext);
		return (RSAPrivateKey)privateKey;
	}
}
