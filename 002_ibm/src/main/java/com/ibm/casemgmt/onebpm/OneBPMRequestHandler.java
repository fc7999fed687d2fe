package com.ibm.casemgmt.onebpm;

import com.ibm.casemgmt.api.exception.CaseMgmtException;
import com.ibm.casemgmt.intgimpl.apibridge.ApiBridge;
import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import java.util.Base64;

/**
 * Handles all requests to IBM BPM (OneBPM) to retrieve process based artifacts.
 * 
 */
public final class OneBPMRequestHandler
{

	/**
	 * Apache commons logger; logger name is "com.ibm.casemgmt.rest.handler"
	 */
	private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.rest.handler");

	/**
	 * Name of this class (used for logging)
	 */
	private static final String CLASS_NAME = OneBPMRequestHandler.class.getSimpleName();

	/**
	 * Default constructor.
	 */
	public OneBPMRequestHandler()
	{
		;
		;
	}

	/**
	 * Reads the process applications from the OneBPM REST interface.
	 * 
	 * @param OneBPMConn
	 * @return the HTTP response
	 */
	public OneBPMResponse readProcessApps(final OneBPMConnectionInfo OneBPMConn)
	{
		final URL url;

		try
		{		
			//construct the URL to the endpoint
			String proto = null;
			if (OneBPMConn.isSecure())
			{
				proto = "https";
			}
			else
			{
				proto = "http";
			}

			url = new URL(proto + "://" + OneBPMConn.getHost() + ":" + OneBPMConn.getPort() + "/rest/bpm/wle/v1/processApps");
		}
		catch (final MalformedURLException e)
		{
			// The target URL is malformed; this would only occur if an error is introduced into this class
			throw ApiBridge.getCaseMgmtExceptionClassBridge()
				.createException("A0006E.EXTERNAL_ERROR_MESSAGE", e, new Object[] { CaseMgmtException.getEffectiveExceptionMessage(e) });
		}

		CaseMgmtLogger.info(logger, CLASS_NAME, "Reading Process Apps from: " + url.toString()); //$NON-NLS-1$

		return issueOneBPMRequest(url, "GET", "", "application/json", null, OneBPMConn.getUsername(), OneBPMConn.getPassword()); //$NON-NLS-1$

	}

	/**
	 * Read the exposed processes from OneBPM.
	 * 
	 * @param OneBPMConn
	 * @return the HTTP response
	 */
	public OneBPMResponse readExposedProcesses(final OneBPMConnectionInfo OneBPMConn)
	{
		final URL url;

		try
		{
			//construct the URL to the endpoint
			String proto = null;
			if (OneBPMConn.isSecure())
			{
				proto = "https";
			}
			else
			{
				proto = "http";
			}

			url = new URL(proto + "://" + OneBPMConn.getHost() + ":" + OneBPMConn.getPort() + "/rest/bpm/wle/v1/exposed/process");
		}
		catch (final MalformedURLException e)
		{
			// The target URL is malformed; this would only occur if an error is introduced into this class
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
					new Object[] {CaseMgmtException.getEffectiveExceptionMessage(e)});
		}

		CaseMgmtLogger.info(logger, CLASS_NAME, "Reading Exposed Processes from: " + url.toString()); //$NON-NLS-1$

		return issueOneBPMRequest(url, "GET", "", "application/json", null, OneBPMConn.getUsername(), OneBPMConn.getPassword()); //$NON-NLS-1$
	}

	/**
	 * Read the process model of a particular process.
	 * 
	 * @param bpdId
	 *            The BPD ID.
	 * @param snapshotId
	 *            The process application snapshot ID.
	 * @return the HTTP response
	 */
	public OneBPMResponse readProcessModel(final OneBPMConnectionInfo OneBPMConn, final String bpdId, final String snapshotId)
	{
		final URL url;

		try
		{
			//construct the URL to the endpoint
			String proto = null;
			if (OneBPMConn.isSecure())
			{
				proto = "https";
			}
			else
			{
				proto = "http";
			}

			// bpdId and snapshotId are concatenated without URL encoding, so they must already be
			// valid in a path and a query. Only the dataModel part of the model is requested.
			url = new URL(proto + "://" + OneBPMConn.getHost() + ":" + OneBPMConn.getPort() + "/rest/bpm/wle/v1/processModel/" + bpdId + "?snapshotId="
					+ snapshotId + "&parts=dataModel");
		}
		catch (final MalformedURLException e)
		{
			// The target URL is malformed; this would only occur if an error is introduced into this class
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
					new Object[] {CaseMgmtException.getEffectiveExceptionMessage(e)});
		}

		CaseMgmtLogger.info(logger, CLASS_NAME, "Reading Process Model from: " + url.toString()); //$NON-NLS-1$

		return issueOneBPMRequest(url, "GET", "", "application/json", null, OneBPMConn.getUsername(), OneBPMConn.getPassword()); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/**
	 * Issues a REST call to OneBPM.
	 * 
	 * @param url
	 *            The target URL
	 * @param method
	 *            Either GET or POST (case-sensitive)
	 * @param contentType
	 *            The content type. We are using JSON only.
	 * @param accept
	 *            The data accepted from the response. We are using JSON only.
	 * @param requestBody
	 *            The request body in JSON format.
	 * @return The HTTP response
	 */
	private OneBPMResponse issueOneBPMRequest(final URL url, final String method, final String contentType, final String accept, final String requestBody,
			final String username, final String password)
	{
		try
		{
			final HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

			// Request headers must be set before the connection is opened. getOutputStream or
			// getResponseCode opens it, after which setRequestProperty throws
			// IllegalStateException.
			setupSecurity(urlConn, username, password);

			urlConn.setRequestMethod(method);

			urlConn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			urlConn.setRequestProperty("Accept", "application/json");
			urlConn.setDoInput(true);
			// A body is written only when requestBody is non-empty. All three read methods pass
			// null, so their GET requests carry no body.
			urlConn.setDoOutput(true);

			//If the requestBody was provided, write it to the connection
			if (requestBody != null && requestBody.length() > 0)
			{
				final OutputStream out = urlConn.getOutputStream();
				out.write(requestBody.getBytes());
				out.flush();
				out.close();
			}

			//Get the response code
			final OneBPMResponse resp = new OneBPMResponse();
			// getResponseCode sends the request and waits for the reply. The later calls reuse the
			// cached status.
			resp.setHttpResponseCode(urlConn.getResponseCode());
			resp.setHttpResponseMsg(urlConn.getResponseMessage());
			resp.setResponseContentType(urlConn.getContentType());

			InputStream respStream;

			// getInputStream throws IOException for codes of 400 and above, so the error stream is
			// read instead to keep the server's error content.
			if (urlConn.getResponseCode() < 400)
			{
				//No error detected, read from the input stream
				respStream = urlConn.getInputStream();
			}
			else
			{
				//Response code >= 400 is an error, so read the stream from the error stream
				// so we can retrieve error content
				respStream = urlConn.getErrorStream();
			}

			BufferedReader reader = null;
			final StringBuilder sb = new StringBuilder();

			// getErrorStream can return null when the server sent no body. The response body is
			// then the empty string.
			if (respStream != null)
			{
				final InputStreamReader isReader = new InputStreamReader(respStream, "UTF-8");
				reader = new BufferedReader(isReader);
				String line = "";

				try
				{
					while ((line = reader.readLine()) != null)
					{
						// Each line gets a trailing '\n', so original line endings become '\n' and a
						// non-empty body always ends with one.
						sb.append(line + '\n');
					}
				}
				finally
				{
					//close the reader
					reader.close();
					isReader.close();
				}
			}

			resp.setResponseBody(sb.toString());

			return resp;
		}
		catch (final IOException e)
		{

			// Network failures such as refused connections or timeouts surface here and are
			// wrapped as A0006E with the cause's message.
			throw ApiBridge.getCaseMgmtExceptionClassBridge().createException("A0006E.EXTERNAL_ERROR_MESSAGE", e,
					new Object[] {CaseMgmtException.getEffectiveExceptionMessage(e)});
		}

	}

	/**
	 * Adds appropriate BASIC-AUTH security headers to support OneBPM.
	 * 
	 * @param urlConn
	 *            The URL connection.
	 * @param username
	 *            The user name to use for authentication
	 * @param password
	 *            The password to use for authentication
	 */
	private void setupSecurity(final HttpURLConnection urlConn, final String username, final String password)
	{
		// Basic authentication sends Base64 of "user:password". For example, "u" and "p" give
		// "u:p", which encodes to "dTpw". A null username is sent as "null".
		final String userPassword = username + ":" + password; //$NON-NLS-1$
		final String encodedCredentials = Base64.getEncoder().encodeToString(userPassword.getBytes());
		urlConn.setRequestProperty("Authorization", "Basic " + encodedCredentials); //$NON-NLS-1$ //$NON-NLS-2$

	}
}
