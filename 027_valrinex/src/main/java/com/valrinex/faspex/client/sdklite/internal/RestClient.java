/*
 * Sends one HTTP request asynchronously for each call and passes the parsed outcome to a
 * ResultsCallback. call adds the parameters as a UTF-8 query string, builds and starts a new async
 * client, picks the request type from the method name, adds headers and executes the request. The
 * client is closed when the request completes or fails, or at once if the method is not supported.
 * The response body is parsed according to the requested Format: XML through XmlParser, JSON into
 * a map with arrays wrapped under "results", and anything else kept as raw text under "results". A
 * 404 and bodies that consist of a single "error" entry are reported through onError.
 */
package com.valrinex.faspex.client.sdklite.internal;

import com.valrinex.faspex.client.sdklite.callbacks.ResultsCallback;
import com.valrinex.faspex.client.sdklite.data.ErrorInfo;
import com.valrinex.faspex.client.sdklite.data.Format;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

/**
 * A class that is used for all HTTP and REST communication
 */
public class RestClient {
	 /**
     * Issues and handles the result of an HTTP request
     *
     * @param method - The HTTP method<p>
     * @param url - The end point of the HTTP request<p>
     * @param params - The parameters passed in the HTTP request<p>
     * @param payload - Any data to be submitted along with the HTTP request<p>
     * @param headers - The HTTP Header<p>
     * @param responseFormat - the data format to expect back from the request<p>
     * @param callback - the callback that will receive the results
     */
	public static void call(String method, String url, Map<String, String> params, String payload, Map<String, String> headers, Format responseFormat, ResultsCallback callback) {

		// Apply parameters for HTTP call
		if (params != null) {
			// Pairs follow the map's iteration order and are form-encoded. For example, {q=a b}
			// adds "?q=a+b". An empty map still adds a bare "?".
			List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
			for (Map.Entry<String, String> param : params.entrySet()) {
				String name = param.getKey();
				String value = param.getValue();
				nameValuePairs.add(new BasicNameValuePair(name, value));
			}
			url += "?" + URLEncodedUtils.format(nameValuePairs, Charset.forName("UTF-8"));
		}

		// Kept in a final local so the anonymous FutureCallback below can reach it.
		final ResultsCallback callbackHandler = callback;

		// Create the client with default certificate and host name checking
		final CloseableHttpAsyncClient client = HttpAsyncClients.custom().setSSLContext(SSLContexts.createDefault()).build();
		// A new client is started for every call and must be running before execute. Each exit
		// path below closes it.
		client.start();

		HttpRequestBase request = null;
		// The match is case-sensitive, so "get" leaves request null and is reported below as
		// unsupported. A null method throws before any request is made.
		switch(method) {
		case "GET" :
			request = new HttpGet(url);
			break;
		case "POST" :
			HttpPost postRequest = new HttpPost(url);
			if (payload != null) {
				try {
					// UTF-8 is a charset every Java platform must support, so this catch is not
					// reached in practice.
					postRequest.setEntity(new ByteArrayEntity(payload.getBytes("UTF-8")));
				} catch (UnsupportedEncodingException e) {
				}
			}
			request = postRequest;
			break;
		case "PUT" :
			HttpPut putRequest = new HttpPut(url);
			if (payload != null) {
				try {
					putRequest.setEntity(new ByteArrayEntity(payload.getBytes("UTF-8")));
				} catch (UnsupportedEncodingException e) {
				}
			}
			request = putRequest;
			break;
		case "DELETE" :
			request = new HttpDelete(url);
			break;
		}

		// The request is never sent here: the client is closed and the callback is told on the
		// calling thread, not the client's thread.
		if (request == null) {
			ErrorInfo error = new ErrorInfo("Unsupported HTTP method: " + method);
			try {client.close();}catch (Exception ex) {}
			callback.onError(error);
			return;
		}
		
		// Apply headers for HTTP call
		if (headers != null) {
			for (Map.Entry<String, String> header : headers.entrySet()) {
				String name = header.getKey();
				String value = header.getValue();
				request.addHeader(name, value);
			}
		}

		// execute returns at once. One of the methods below then runs on the client's own thread
		// once the exchange ends.
		client.execute(request, new FutureCallback<HttpResponse>() {
			@Override
			public void cancelled() {
			}

			@Override
			public void completed(HttpResponse response) {

				try {client.close();}catch (Exception ex) {}
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						String result = EntityUtils.toString(entity, "UTF-8");
						// 404 is the only status treated as an error by its code. Any other
						// status, 500 included, has its body parsed as a normal result.
						if (response.getStatusLine().getStatusCode() == 404) {
							ErrorInfo error = new ErrorInfo("" + response.getStatusLine().getStatusCode(), "Not Found", result);
							callbackHandler.onError(error);
							return;
						}
						if (responseFormat == Format.FormatXml) {
							XmlParser parser = new XmlParser(result);
							Map<String, Object> xmlMap = parser.parseXML();
							// An XML error is recognised only when "error" is the sole top-level
							// key. Its "message" child then becomes the third ErrorInfo field.
							if (xmlMap.size() == 1 && xmlMap.get("error") != null) {
								@SuppressWarnings("unchecked")
								Map<String, Object> error = (Map<String, Object>) xmlMap.get("error");
								String message = error.get("message").toString();
								ErrorInfo errorInfo = new ErrorInfo(null, null, message);
								callbackHandler.onError(errorInfo);
								return;
							}
							callbackHandler.onResults(xmlMap);
							return;
						}
						else if (responseFormat == Format.FormatJson)
						{
							try {
								// An array is recognised only by a leading '[', so a body that
								// starts with whitespace is parsed as an object instead. The list
								// is passed on as {"results": list}.
								if (result.startsWith("[")) {
									@SuppressWarnings("unchecked")
									List<String> resultList = new ObjectMapper().readValue(result, List.class);
									if (callbackHandler != null)
									{
										Map<String, Object> results = new HashMap<String, Object>();
										results.put("results", resultList);
										callbackHandler.onResults(results);
										return;
									}
								}
								else {
									Map<String, Object> resultMap = new ObjectMapper().readValue(result, new TypeReference<HashMap<String,Object>>(){});
									if (callbackHandler != null)
									{
										// An error object must carry code, user_message and
										// internal_message. If any is missing, the toString call
										// throws and the catch below reports the exception text.
										if (resultMap.size() == 1 && resultMap.get("error") != null) {
											@SuppressWarnings("unchecked")
											Map<String, Object> error = (Map<String, Object>) resultMap.get("error");
											String code = error.get("code").toString();
											String userMessage = error.get("user_message").toString();
											String internalMessage = error.get("internal_message").toString();
											ErrorInfo errorInfo = new ErrorInfo(code,userMessage,internalMessage);
											callbackHandler.onError(errorInfo);
											return;
										}
										else {
											callbackHandler.onResults(resultMap);
											return;
										}
									}
								}
							} catch (Exception ex) {
								// Covers both malformed JSON and error objects that lack a field,
								// and reports the exception text as the internal message.
								ErrorInfo errorInfo = new ErrorInfo(null, null, ex.toString());
								callbackHandler.onError(errorInfo);
							}
						}
						else if (callbackHandler != null) {
							// Bodies in other formats that mention internal_message are read as
							// JSON errors. A wrapper such as {"error":{...}} is unwrapped first,
							// and a flat object is used as it is.
							if (result.indexOf("internal_message") != -1) {
								Map<String, Object> error = new ObjectMapper().readValue(result, new TypeReference<HashMap<String,Object>>(){});
								if (error.get("error") instanceof Map) {
									@SuppressWarnings("unchecked")
									Map<String, Object> nested = (Map<String, Object>) error.get("error");
									error = nested;
								}
								String code = error.get("code").toString();
								String userMessage = error.get("user_message").toString();
								String internalMessage = error.get("internal_message").toString();
								ErrorInfo errorInfo = new ErrorInfo(code,userMessage,internalMessage);
								callbackHandler.onError(errorInfo);
								return;
							}
							// A body with no error is passed on as {"results": body}, with the raw
							// text unchanged.
							Map<String, String> results = new HashMap<String, String>() {{ put("results", result); }};
							callbackHandler.onResults(results);
							return;
						}
						if (callbackHandler != null)
							callbackHandler.onResults(null);
					} catch (IOException ex) {
						// Catches failures to read the body and JSON parse errors from the
						// plain-text error path.
						ErrorInfo errorInfo = new ErrorInfo(null, null, ex.toString());
						callbackHandler.onError(errorInfo);
					}
				}
				else
					callbackHandler.onResults(null);
			}

			@Override
			public void failed(Exception ex) {
				// Closed on a thread of its own: a failed connection is reported on the client's
				// reactor thread, which close() waits for.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {client.close();}catch (Exception e) {}
					}
				}).start();
				// The error is reported at once, without waiting for the client to finish closing
				// on its separate thread.
				ErrorInfo errorInfo = new ErrorInfo(null, null, ex.toString());
				callbackHandler.onError(errorInfo);
			}
		});
	}
}
