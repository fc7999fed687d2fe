package com.ibm.ecm.util.p8;

import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.util.AuthTokenHelper;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

/**
 * Client of the content engine's managed user service, called on behalf of the logged in user
 * with the user's own authorization header. It asks whether a user that the directory does not
 * know yet may register itself, and registers such a user.
 */
public class ManagedUserRestServiceHelper
{
	/**
	 * Path of the self registration resource, relative to the content engine's server.
	 */
	private static final String SELF_REGISTRATION_PATH = "/managedusers/selfregistration";

	private final AuthTokenHelper authTokenHelper;

	private final String serviceUrl;

	private final HttpServletRequest request;

	private ManagedUserRestServiceHelper(AuthTokenHelper authTokenHelper, String serviceUrl, HttpServletRequest request)
	{
		this.authTokenHelper = authTokenHelper;
		this.serviceUrl = serviceUrl;
		this.request = request;
	}

	/**
	 * The service is addressed on the server (scheme, host and port) of the content engine URI.
	 */
	public static ManagedUserRestServiceHelper createInstance(AuthTokenHelper authTokenHelper, String ceUri, HttpServletRequest request)
	{
		URI uri = URI.create(ceUri);
		String serviceUrl = uri.getScheme() + "://" + uri.getAuthority() + SELF_REGISTRATION_PATH;
		return new ManagedUserRestServiceHelper(authTokenHelper, serviceUrl, request);
	}

	/**
	 * The self registration settings of the user's realm, as the service returns them; its
	 * "status" tells whether registration is allowed.
	 */
	public JSONObject getSelfRegistrationRealmInfo() throws P8Exception
	{
		final String methodName = "getSelfRegistrationRealmInfo";
		Logger.logEntry(ManagedUserRestServiceHelper.class, methodName, request);
		JSONObject response;
		try
		{
			response = readResponse(openConnection("GET"));
		}
		catch (IOException e)
		{
			Logger.logError(ManagedUserRestServiceHelper.class, methodName, request, e);
			throw new P8Exception(e, "error.exception.general");
		}
		Logger.logExit(ManagedUserRestServiceHelper.class, methodName, request);
		return response;
	}

	/**
	 * Registers the logged in user with the given display name.
	 */
	public JSONObject selfRegisterUser(String displayName) throws P8Exception
	{
		final String methodName = "selfRegisterUser";
		Logger.logEntry(ManagedUserRestServiceHelper.class, methodName, request);
		try
		{
			JSONObject response = post(displayName);
			Logger.logExit(ManagedUserRestServiceHelper.class, methodName, request);
			return response;
		}
		catch (IOException e)
		{
			Logger.logError(ManagedUserRestServiceHelper.class, methodName, request, e);
			throw new P8Exception(e, "error.exception.general");
		}
	}

	private JSONObject post(String displayName) throws IOException
	{
		JSONObject body = new JSONObject();
		body.put("displayName", displayName);

		HttpURLConnection connection = openConnection("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		OutputStream out = connection.getOutputStream();
		try
		{
			out.write(body.toString().getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		return readResponse(connection);
	}

	private HttpURLConnection openConnection(String method) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Accept", "application/json");
		String authorization = authTokenHelper.getBasicAuthorizationToken();
		if (authorization != null)
			connection.setRequestProperty("Authorization", authorization);
		return connection;
	}

	/**
	 * A status other than 2xx is an error; an empty body gives an empty object.
	 */
	private JSONObject readResponse(HttpURLConnection connection) throws IOException
	{
		int status = connection.getResponseCode();
		if (status < 200 || status > 299)
		{
			String message = "The managed user service at " + serviceUrl + " answered " + status + " " + connection.getResponseMessage();
			InputStream error = connection.getErrorStream();
			try
			{
				if (error != null)
					error.close();
			}
			finally
			{
				connection.disconnect();
			}
			throw new IOException(message);
		}
		InputStream in = connection.getInputStream();
		try
		{
			byte[] data = readAll(in);
			if (data.length == 0)
				return new JSONObject();
			return JSONObject.parse(new String(data, "UTF-8"));
		}
		finally
		{
			in.close();
			connection.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1)
			buffer.write(chunk, 0, n);
		return buffer.toByteArray();
	}
}
