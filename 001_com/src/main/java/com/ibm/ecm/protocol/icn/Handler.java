package com.ibm.ecm.protocol.icn;

import com.ibm.ecm.protocol.icn.util.MockServletContext;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.viewone.AnnotationUtil;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerConfigurationException;

/**
 * The open connection factory for icn: URLs.
 * To handle an icn: URL, instances of this class
 * can be constructed directly with a sessionAttributeMap or, to provide
 * access to HttpSession attributes specific to a particular session,
 * handlerTest API can be used.
 */
public class Handler extends URLStreamHandler {
    /**
     * Set only by initialize. The connection classes log errors against it, so before initialize
     * is called they log with a null context.
     */
    static Logger.LoggingContext loggingContext;

    Map<String, Serializable> sessionAttributeMap;

    /**
     * Initialize the icn protocol handler with the specified
     * ServletContext.
     * @param servletContext
     */
    public static void initialize(ServletContext servletContext)
    {
        // The mock servlet context is set up first, ahead of the logging context and annotation
        // setup that follow.
        MockServletContext.initialize(servletContext);
        loggingContext = Logger.getLoggingContext(servletContext);
        try
        {
            AnnotationUtil.initialize(servletContext);
        }
        catch(TransformerConfigurationException tce)
        {
            Logger.logError(Handler.class, "initialize", loggingContext, tce);
        }
        // new URL("icn:...") comes here; the factory can be set once in the JVM
        try
        {
            URL.setURLStreamHandlerFactory(protocol -> "icn".equals(protocol) ? new Handler() : null);
        }
        catch(Error e)
        {
            Logger.logInfo(Handler.class, "initialize", loggingContext, "URL stream handler factory already set: " + e.getMessage());
        }
    }
    
    /**
     * The session's attributes are copied when this is called, so later changes to the session are
     * not seen by the returned connection.
     */
    public static URLConnection handlerTest(HttpSession session, String urlString)
    	throws IOException
    {
    	Handler handler = new Handler(session);
    	URL url = handler.createUrl(urlString);
    	return url.openConnection();
    }

    public static String getContentUrlString(HttpSession session,
    										 String repositoryId,
    										 String queryString)
		throws IOException
	{
    	StringBuffer urlBuf = new StringBuffer();
    	urlBuf.append("icn://")
    		.append(repositoryId)
    		.append("/getContent?")
    		.append(queryString);
		return urlBuf.toString();
	}

    public static String getAnnotationsUrlString(HttpSession session,
    		 									 String repositoryId,
			    								 String queryString)
		throws IOException
	{
    	StringBuffer urlBuf = new StringBuffer();
    	urlBuf.append("icn://")
    		.append(repositoryId)
    		.append("/getAnnotations?")
    		.append(queryString);
		return urlBuf.toString();
	}

    public static String getRoleBasedRedactionsUrlString(HttpSession session,
    		 									 		 String repositoryId,
			    								 		 String queryString)
		throws IOException
	{
    	StringBuffer urlBuf = new StringBuffer();
    	urlBuf.append("icn://")
    		.append(repositoryId)
    		.append("/getBurnInRedactions?")
    		.append(queryString);
		return urlBuf.toString();
	}

	private Handler(HttpSession session)
	{
		sessionAttributeMap = new HashMap<String, Serializable>();
		Enumeration e = session.getAttributeNames();
		// Only Serializable attributes are kept. Others are dropped and noted only when debug
		// logging is on.
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			Object value = session.getAttribute(key);
			if (value instanceof Serializable)
				sessionAttributeMap.put(key, (Serializable)value);
			else if (Logger.isDebugLogged())
				Logger.logDebug(this, "constructor", session,
						"Could not add " + key + " to the sessionAttributeMap.");
		}
	}

	/**
	 * The map is stored as given, not copied, so the caller's later changes to it are visible to
	 * connections opened afterwards.
	 */
	public Handler(Map<String, Serializable> sessionAttributeMap)
	{
		this.sessionAttributeMap = sessionAttributeMap;
	}

	private Handler()
	{
	}

	public URL createUrl(String urlString)
		throws MalformedURLException
	{
		// With no context URL, urlString must be absolute. Passing this handler routes the URL
		// here whatever handler is registered for the scheme.
		return new URL(null, urlString, this);
	}

	/**
     * Opens a connection to the url.
     *
     * @param url The url to connect to.
     * @returns A connection towards the url.
     * @throws IOException When the request in the url is not recognized.
     */
	@Override
	protected URLConnection openConnection(URL url)
		throws IOException
	{
		IcnConnection c = null;
		String urlPath = url.getPath();
		// Content Manager documents: the viewer's document URL (originalDocURL) is a cm/ service of the web app
		String query = url.getQuery();
		boolean cm = query != null && URLDecoder.decode(query, "UTF-8").contains("/cm/");
		// Requests are matched by substring anywhere in the path and the first match wins, so any
		// path containing "getContent" goes to the content connection.
		if (urlPath.indexOf("getContent") >= 0)
			c = cm ? new IcnGetContentCMConnection(url, sessionAttributeMap) : new IcnGetContentConnection(url, sessionAttributeMap);
		else if (urlPath.indexOf("getAnnotations") >= 0)
			c = cm ? new IcnGetAnnotationsCMConnection(url, sessionAttributeMap) : new IcnGetAnnotationsConnection(url, sessionAttributeMap);
		else if (urlPath.indexOf("getBurnInRedactions") >= 0)
			c = new IcnGetBurnInRedactionsConnection(url, sessionAttributeMap);
		else if (urlPath.indexOf("saveAnnotations") >= 0)
			c = cm ? new IcnSaveAnnotationsCMConnection(url, sessionAttributeMap) : new IcnSaveAnnotationsConnection(url, sessionAttributeMap);
		else
			throw new IOException("Unrecognized request");
		return c;
	}
}
