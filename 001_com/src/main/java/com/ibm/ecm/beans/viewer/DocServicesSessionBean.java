/*
 * Loads repository documents into a streaming document engine for the current HTTP session, then
 * renders single pages, converts whole documents, or serves resources embedded in a converted
 * document. Every public operation first calls init, which builds the engine the first time it is
 * needed. It then takes streamingDocServicesLock with a timeout and calls loadDocument.
 * loadDocument fetches the content either straight from the repository utilities or over a URL
 * connection, and wraps the loaded CMBDocument in a DroppableDocument, which it may cache in
 * soft-reference maps under the request's pageImageCacheId. Conversion results go to the response
 * or to the session resource cache, and problems are recorded in errorMap, which callers read
 * while they still hold the lock. A static map shared by all sessions remembers document URLs
 * whose conversion timed out, so those conversions are refused later.
 */
package com.ibm.ecm.beans.viewer;

import static com.ibm.ecm.serviceability.Logger.*;

import com.box.sdk.BoxAPIException;
import com.box.sdk.BoxFile;
import com.filenet.api.core.Document;
import com.ibm.ecm.beans.CachedResourceManagerSessionBean;
import com.ibm.ecm.beans.cm.CMConnection;
import com.ibm.ecm.beans.cm.CMItem;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.extension.PluginDocumentContent;
import com.ibm.ecm.mediator.BaseMediator;
import com.ibm.ecm.mediator.viewer.DocumentConversionMediator;
import com.ibm.ecm.mediator.viewer.PageImageMediator;
import com.ibm.ecm.monitoring.PCHCounters;
import com.ibm.ecm.monitoring.PchUserMonitoringCounter;
import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.ecm.serviceability.Logger.LoggingContext;
import com.ibm.ecm.serviceability.MonitoringCounter;
import com.ibm.ecm.struts.actions.viewer.GetConvertedDocumentResourceAction;
import com.ibm.ecm.util.BaseCancelListener;
import com.ibm.ecm.util.FileUtil;
import com.ibm.ecm.util.J2EEServerUtil;
import com.ibm.ecm.util.MessageUtil;
import com.ibm.ecm.util.MimeTypeUtil;
import com.ibm.ecm.util.SecurityTokenManager;
import com.ibm.ecm.util.Util;
import com.ibm.ecm.util.ViewerUtil;
import com.ibm.ecm.util.box.BoxConnection;
import com.ibm.ecm.util.box.BoxContentUtil;
import com.ibm.ecm.util.box.BoxUtil;
import com.ibm.ecm.util.cm.CMContentUtil;
import com.ibm.ecm.util.cm.CMUtil;
import com.ibm.ecm.util.cmis.CMISConnection;
import com.ibm.ecm.util.cmis.CMISContentUtil;
import com.ibm.ecm.util.cmis.CMISUtil;
import com.ibm.ecm.util.od.ODConnection;
import com.ibm.ecm.util.od.ODContentUtil;
import com.ibm.ecm.util.od.ODUtil;
import com.ibm.ecm.util.p8.P8Connection;
import com.ibm.ecm.util.p8.P8ContentUtil;
import com.ibm.ecm.util.p8.P8Util;
import com.ibm.ecm.util.viewer.OutsideInDeployer;
import com.ibm.edms.od.ODHit;
import com.ibm.mm.viewer.CMBDocument;
import com.ibm.mm.viewer.CMBDocumentEngineException;
import com.ibm.mm.viewer.CMBPage;
import com.ibm.mm.viewer.CMBStreamingDocServices;
import com.ibm.mm.viewer.CMBStreamingDocServicesCallbacks;
import com.fenrirel.ExportStatusCode;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPOutputStream;

import javax.imageio.IIOException;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections.map.AbstractLinkedMap;
import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * The engine and its maps are transient, so after the session is serialized or replicated they are
 * null until the next call to init. As an HttpSessionBindingListener, the bean shuts the engine
 * down in valueUnbound when it is removed from the session.
 */
public class DocServicesSessionBean implements Serializable, HttpSessionBindingListener
{
    //------------------------------------------------------------
    // variables 
    //------------------------------------------------------------
    
    private static final long serialVersionUID = 1L;

    // Width reserved for the scrollbar when fitting a page
    private static final int SCROLLBAR_WIDTH = 18;

    /** urls that should not be repeated on a content request after a CMBDocumentEngineException occurs */
    private static Map<String, ErrorDetail> doNotRepeatURLs = Collections.synchronizedMap(new HashMap<String, ErrorDetail>());
    /**
     * Each public entry point calls init before it touches this field, because the field is
     * transient and is null after deserialization as well as before first use.
     */
    private transient ICNStreamingDocServices streamingDocServices;
    /**
     * All operations use tryLock with lockTimeout instead of blocking forever. Because the lock is
     * a ReentrantLock, the nested tryLock calls made by loadDocument and the conversion helpers
     * succeed at once on the same thread. Each of those calls is paired with its own unlock.
     */
    private transient Lock streamingDocServicesLock;
    /**
     * The key is docURLString followed by the pageImageCacheId, for example a document URL
     * followed by "42". The value is the same SoftReference object that docList holds. A cleared
     * reference makes loadDocument load the document again.
     */
    private transient Hashtable<String, SoftReference<DroppableDocument>> docURLtoDocMap;
    /**
     * The key is the hashCode of the loaded CMBDocument. The map is handed to
     * ICNStreamingDocServices, whose cleanup removes the entries of the documents it drops.
     */
    private transient Hashtable<Integer, DocLoadInfo> docLoadInfoMap;
    /**
     * Holds at most htmlMaxCache entries. When a new key would exceed that size, LRUDocList evicts
     * the least recently used entry and drops its document.
     */
    private transient Map<String, SoftReference<DroppableDocument>> docList;

    private transient StreamingDocServicesCallbacks streamingDocServicesCallbacks;
    protected transient LoggingContext loggingContext;

    /** indicates that documents should be passed-through without engine conversion */
    private boolean noPdf = false;

    /** The timeout value for the lock (in seconds) */
    private int lockTimeout = 60;

    /** Should do not repeat logic be used */
    private boolean doNotRepeat = true;

    /** Document Service Session Cache Size */
    private int htmlMaxCache = 5;
    
    /* BaseCancelListener to indicate if request is cancelled */
    private BaseCancelListener bcl = null;

    //------------------------------------------------------------
    // constructors
    //------------------------------------------------------------

    @SuppressWarnings("unused")
    private DocServicesSessionBean()
    {
        // Leaves every transient field null and the logging context unset. The first call to init
        // on such an instance builds the engine.
        super();
    }

    /**
     * Construct and initialize an instance
     * @param session  The http session
     */
    public DocServicesSessionBean(HttpSession session)
    {
        // The logging context is set before init so that init's log lines carry the session's
        // context.
        this.loggingContext = getLoggingContext(session);
        init(session.getServletContext());
    }

    /**
     * Construct, initialize, and optionally disable PDF conversion
     * @param session The http session
     * @param noPdf 	when true PDFs will pass through without engine conversion
     */
    public DocServicesSessionBean(HttpSession session, boolean noPdf)
    {
        this.loggingContext = getLoggingContext(session);
        // This must come before init, because init reads noPdf only while it constructs the
        // engine.
        this.noPdf = noPdf;
        init(session.getServletContext());
    }

    //------------------------------------------------------------
    // methods 
    //------------------------------------------------------------

    /**
     * Takes the streaming lock, as a conversion does, and holds it until the errors have been
     * read, so another conversion in this session cannot replace errorMap in between. Returns
     * whether the lock was taken within lockTimeout.
     */
    private boolean lockUntilErrorsRead(HttpServletRequest request, String methodName)
    {
        // init runs first so that the lock object exists before tryLock. When the call returns
        // false, callers go ahead without the lock and skip the matching unlock.
        init(request.getSession().getServletContext());
        try
        {
            return this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS);
        }
        catch (InterruptedException ie)
        {
            logError(this, methodName, loggingContext, ie);
            return false;
        }
    }

    /**
     * The method is synchronized, so two threads that call it together cannot both build the
     * engine. After the first successful build, a call does nothing but log entry and exit.
     */
    private synchronized void init(ServletContext servletContext)
    {
        final String methodName = "init";
        logEntry(this, methodName, loggingContext);
        if (streamingDocServices == null)
        {
            logInfo(this, methodName, loggingContext, "streamingDocServices is null, constructing streamingDocServices");
            streamingDocServicesLock = new ReentrantLock();
            streamingDocServicesCallbacks = new StreamingDocServicesCallbacks(this);
            
            InputStream enginePropertiesStream = null;
            
            if (servletContext != null)
            {
        	// The web application's WEB-INF copy of the properties takes precedence. The copy
        	// beside this class on the classpath is only the fallback.
        	enginePropertiesStream = servletContext.getResourceAsStream("/WEB-INF/DocServices.properties");
            }
            
            if (enginePropertiesStream == null)
            {
        	enginePropertiesStream = getClass().getResourceAsStream("DocServices.properties");
            }
            Properties engineProperties = new Properties();
            
            try
            {
                // If neither source exists, the stream is null and the load fails. The failure is
                // logged and the empty Properties object leaves every default in place.
                engineProperties.load(enginePropertiesStream);
                enginePropertiesStream.close();
            }
            catch (Exception e)
            {
                logError(this, methodName, loggingContext, e);
            }
            finally
            {
                if (enginePropertiesStream != null)
                {
                    try
                    {
                        enginePropertiesStream.close();
                    }
                    catch (IOException e)
                    {
                        logError(this, methodName, loggingContext, e);
                    }
                }
            }

            // Boolean.valueOf yields true only for "true", ignoring case, so any other non-empty
            // value turns the repeat blocking off.
            String sDoNotRepeat = engineProperties.getProperty("doNotRepeat");
            if (sDoNotRepeat != null && sDoNotRepeat.length() > 0)
            {
            	doNotRepeat = Boolean.valueOf(sDoNotRepeat).booleanValue();
            }
            String sLockTimeout = engineProperties.getProperty("lockTimeout");
            if (sLockTimeout != null && sLockTimeout.length() > 0)
            {
            	// The value must be an integer. For example, "-5" becomes 0 through the clamp on
            	// the next line.
            	lockTimeout = Integer.parseInt(sLockTimeout);
            	if (lockTimeout<0) lockTimeout = 0;
            }
            String sHtmlMaxCache = engineProperties.getProperty("HTMLMaxCache");
            if (sHtmlMaxCache != null && sHtmlMaxCache.length() > 0)
            {
            	// A value of "0" or less becomes 1, so the LRU list can always hold at least one
            	// document.
            	htmlMaxCache = Integer.parseInt(sHtmlMaxCache);
            	if (htmlMaxCache<1) htmlMaxCache = 1;
            }
            
            String outsideInDirectory = OutsideInDeployer.getOutsideInDirectory();
            if (outsideInDirectory != null)
            {
                logDebug(this, methodName, loggingContext, "Obtained outsideInDirectory: " + outsideInDirectory + ".  Setting ENV_OIPATH and exePath");
                // The OutsideIn location is handed to the engine under both the environment path
                // key and the executable path key.
                engineProperties.put("ENGINE_ENV_OIPATH", outsideInDirectory);
                engineProperties.put("ENGINE_exePath", outsideInDirectory);
            }
            String fontDirectory = OutsideInDeployer.getFontDirectory();
            if (fontDirectory != null)
            {
        	logDebug(this, methodName, loggingContext, "Obtained OI font directory: " + fontDirectory + ".  Setting ENV_GDFONTPATH");
        	engineProperties.put("ENGINE_ENV_GDFONTPATH", fontDirectory);
            }
            String appServerType = J2EEServerUtil.getJ2EEAppServerType(servletContext);
            logDebug(this, methodName, loggingContext, "appServerType is " + appServerType);
            // On a WebLogic server the engine is told that its platform is thread-sensitive. On
            // every other server type the key is left unset.
            if (appServerType.equals("weblogic"))
            {
                logDebug(this, methodName, loggingContext, "Weblogic platform, set threadSensitivePlatform to true");
                engineProperties.put("ENGINE_threadSensitivePlatform", "true");
            }
            String tempDir = FileUtil.getTempRoot().toString();
            logDebug(this, methodName, loggingContext, "Setting ENGINE_TEMPDIR to "+tempDir);
            // Engine temporary files go under the same temp root that isSameOrigin accepts for
            // file URLs.
            engineProperties.put("ENGINE_TEMPDIR",tempDir);

            // The map is created before the engine because the engine's constructor keeps a
            // reference to it for cleanup.
            this.docLoadInfoMap = new Hashtable<Integer, DocLoadInfo>();
            this.streamingDocServices = new ICNStreamingDocServices(streamingDocServicesCallbacks, engineProperties, this.docLoadInfoMap);
            // Rendered pages are requested as PNG. Whole-document conversions set their own
            // preferred formats later, through setPreferredFormats.
            this.streamingDocServices.setPreferredPageFormats(new String[] { "image/png" });
            if(this.noPdf)
            {
                logDebug(this, methodName, loggingContext, "streamingDocServices - disabling conversion of PDF documents.");
                Properties conversionProperties = this.streamingDocServices.getConversionProperties();
                // Setting the PDF conversion property to "none" makes PDF content pass through
                // without conversion, which is the behaviour noPdf asks for.
                conversionProperties.setProperty("application/pdf", "none");
            }
            this.docURLtoDocMap = new Hashtable<String, SoftReference<DroppableDocument>>();
            // The synchronizedMap wrapper is needed because the Commons Collections LRUMap is not
            // synchronized by itself.
            this.docList = Collections.synchronizedMap(new LRUDocList(htmlMaxCache));
        }
        logExit(this, methodName, loggingContext);
    }
    
    /**
     * Generates a security token url parameter
     * @param request HTTP request
     * @param urlDelimiter delimiter to prepend to the parameter, or null
     * @return the parameter or empty if no token should be applied
     */
    private String getSecurityTokenParameter(HttpServletRequest request, String urlDelimiter)
    {
    	// Returns "security_token=<token>", or the delimiter followed by that text when a
    	// delimiter such as "&" is given. It returns an empty string when the secure service is
    	// disabled for the request.
    	String securityTokenParameter = "";
    	if(BaseMediator.isSecureServiceEnabled(request))
    	{
            SecurityTokenManager stm = new SecurityTokenManager();
    		securityTokenParameter = "security_token" + "=" + stm.generateToken(request);
    		if(urlDelimiter != null)
    		{
    			securityTokenParameter = urlDelimiter + securityTokenParameter;
    		}
    	}
        return securityTokenParameter;
    }

    /**
     * Returns the number of pages in the document.
     * @param cookieProperty cookie property string to propagate onto the HTTP session
     * @param contextURL contextURL to use when resolving relative URLs
     * @param docURLString URL for the document
     * @param contentType Content-Type override, removed from docURL
     * @param serverType server type to be used to connect to the repository
     * @param request HTTP request
     * @param response HTTP response
     * @return the page count of the document
     */
    public int getPageCount(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType,
            HttpServletRequest request, HttpServletResponse response)
    {
        // A failure of any kind, including a lock timeout, is logged and answered with 1. This
        // method never throws to its caller.
        final String methodName = "getPageCount";
        logEntry(this, methodName, loggingContext);
        init(request.getSession().getServletContext());
        try
        {
            if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
            {
				try
				{
					int pageCount = 1;
					// The cancel listener is taken from this request before the load, so
					// cancellation checks during the load refer to this request.
					this.bcl = BaseCancelListener.get(request);
					String partNumberValue = request.getParameter("part_number");
					// The empty op string means this load shares its repeat-blocking key with the
					// other viewing calls that also pass "", such as getViewServicesInfo and
					// writePage.
					DroppableDocument droppableDocument = loadDocument(cookieProperty,
							contextURL,
							docURLString,
							contentType, serverType,
							this.loggingContext,
							request,
							response,
							"",
							partNumberValue);
					CMBDocument cmbDocument = droppableDocument.getDocument();
					if (cmbDocument.getCanPaginate())
					{
						pageCount = cmbDocument.getPageCount();
						logInfo(this, methodName, loggingContext, "pageCount = " + pageCount);
						logExit(this, methodName, loggingContext);
					}
					else
					{
						logInfo(this, methodName, loggingContext, "could not paginate, assuming pageCount = 1");
						logExit(this, methodName, loggingContext);
						pageCount = 1;
					}
					// The return runs inside the try, so the finally block below still releases
					// the lock.
					return pageCount;
				}
				finally
				{
					this.streamingDocServicesLock.unlock();
				}
            }
            else
            {
            	logError(this, methodName, loggingContext, "Timed out waiting for CMBStreamingDocServices");
            }

        }
        catch (Throwable e)
        {
            logError(this, methodName, loggingContext, e);
        }

        return 1;
    }

    /**
     * Returns ViewServicesInfo, which includes document properties, page properties and viewing properties.
     * @param cookieProperty cookie property string to propagate onto the HTTP session
     * @param contextURL contextURL to use when resolving relative URLs
     * @param docURLString URL for the document
     * @param contentType Content-Type override, removed from docURL
     * @param serverType server type to be used to connect to the repository
     * @param request HTTP request
     * @param response HTTP response
     * @return ViewServicesInfo the information
     */
    public ViewServicesInfo getViewServicesInfo(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        // Unlike getPageCount, this method throws when the lock times out and lets load errors
        // reach the caller.
        final String methodName = "getViewServicesInfo";
        logEntry(this, methodName, loggingContext);
        init(request.getSession().getServletContext());
        if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
        {
            
            try
            {
                this.bcl = BaseCancelListener.get(request);
                String partNumberValue = request.getParameter("part_number");
                DroppableDocument droppableDocument = loadDocument(cookieProperty, contextURL, docURLString, contentType, serverType, this.loggingContext, request, response, "", partNumberValue);
                CMBDocument cmbDocument = droppableDocument.getDocument();

                int pageCount;
                if (cmbDocument.getCanPaginate())
                {
                    pageCount = cmbDocument.getPageCount();
                }
                else
                {
                    pageCount = 1;
                }


                // The balance capability is read from page 1 only and reported for the whole
                // document.
                CMBPage page = cmbDocument.getPage(1);



                // The last two arguments give the scale range the viewer may use, from 0.1 to
                // 10.0.
                ViewServicesInfo viewServicesInfo = new ViewServicesInfo(pageCount, 
                    cmbDocument.getCanRotate(), 
                    cmbDocument.getCanEnhance(),  
                    cmbDocument.getCanInvert(), 
                    cmbDocument.getCanShowAnnotations(), 
                    page.getCanBalance(),
                    cmbDocument.getCanPrint(),
                    cmbDocument.getCanManipulatePages(),
                    0.1, 10.0);	// scale range
                logInfo(this, methodName, loggingContext, viewServicesInfo.toString());
                logExit(this, methodName, loggingContext);
                return viewServicesInfo;
            }
            finally
            {
            	this.streamingDocServicesLock.unlock();
            }
        }
        else
        {
            final String errorMsg = "Timed out waiting for CMBStreamingDocServices";
        	logError(this, methodName, loggingContext, errorMsg);
        	throw new Exception(errorMsg);
        }
    }

    /**
     * Writes out the contents of a page.
     * @param cookieProperty cookie property string to propagate onto the HTTP session
     * @param contextURL contextURL to use when resolving relative URLs
     * @param docURLString URL for the document
     * @param contentType Content-Type override, removed from docURL
     * @param serverType Server Type
     * @param pageNo		page number to be written
     * @param scale			Scale of the page to display (a negative value indicates fit to page)
     * @param rotation		Rotation of the page to display
     * @param inverted		whether the page is displayed inverted
     * @param brightness		Brightness of the page to display
     * @param contrast		Contrast of the page to display
     * @param  displayableWidth  the max width the image can be
     * @param  displayableHeight the max height the image can be 
     * @param request HTTP request
     * @param response HTTP response
     */
    public void writePage(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType, int pageNo, double scale, int rotation, boolean inverted, float brightness, float contrast, int displayableWidth, int displayableHeight, HttpServletRequest request, HttpServletResponse response)
    {
        final String methodName = "writePage";
        logEntry(this, methodName, loggingContext);
        logInfo(this, methodName, loggingContext, "contextURL=" + contextURL.toString() +
            " docURLString=" + docURLString + 
            " contentType=" + contentType + 
            " serverType=" + serverType + 
            " pageNo=" + pageNo + 
            " scale=" + scale + 
            " rotation=" + rotation + 
            " invert=" + inverted + 
            " brightness=" + brightness + 
            " contrast=" + contrast+
            " displayableWidth=" + displayableWidth + 
            "displayableHeight=" +displayableHeight);
        init(request.getSession().getServletContext());
        try
        {
        	if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
        	{
        	    MonitoringCounter counter = null;
        		try
        		{
        			// Rotation counts quarter turns. Java's remainder keeps the sign, so -1 % 4
        			// gives -1, and adding 4 before the second remainder gives 3. A value of 5
        			// gives 1, so every input ends up between 0 and 3.
        			rotation %= 4;
        			rotation = (rotation + 4) % 4;
        			this.bcl = BaseCancelListener.get(request);
        			String partNumberValue = request.getParameter("part_number");
        			DroppableDocument droppableDocument = loadDocument(cookieProperty, contextURL, docURLString, contentType, serverType, this.loggingContext, request, response, "", partNumberValue);
        			CMBDocument cmbDocument = droppableDocument.getDocument();
        			
        			CMBPage cmbPage = cmbDocument.getPage(pageNo);
        			
               		// A monitoring counter is started only when the URL carries a repository id
               		// and the page comes from one of the two named engines. It is stopped in the
               		// finally block, after the lock is released.
               		String serverName = ViewerUtil.getRepositoryIdFromDocUrl(docURLString);
    				if ((serverName != null) && (serverName.length() > 0))
    				{
    					String engineType = cmbPage.getEngineType();
    					String counterType = null;
    					if (engineType.equalsIgnoreCase("com.ibm.mm.viewer.CMBSnowboundEngine"))
    					{
    						counterType = PCHCounters.OPEN_PAGE_SNOWBOUND;
    					}
    					else if (engineType.equalsIgnoreCase("com.ibm.mm.viewer.CMBOutsideInExportEngine"))
    					{
    						counterType = PCHCounters.OPEN_PAGE_OUTSIDE_IN;
    					}
                                if (counterType != null)
                                {
                                    counter = new PchUserMonitoringCounter(serverName, counterType);
                                    counter.start();
    				    }
    				}
        			// Enhancement is turned on for every page that the document is able to
        			// enhance.
        			if (cmbDocument.getCanEnhance())
        			{
        				cmbDocument.setEnhance(true);
        			}

                // Negative scales are sentinels: -1 fits the width, -2 fits the height and -3 fits
                // the whole window. Any other value is used as given. In the width fit, the
                // available width is divided by the page extent, meaning the page dimension times
                // the display resolution. For example, an extent of 500 and a width of 1000 give a
                // scale of 2. If the resulting height overflows the area, the scale is recomputed
                // from 982, which leaves SCROLLBAR_WIDTH free for a vertical scrollbar.
                if (scale == -1) // fit to width
                {
                	// A quarter or three-quarter turn lays the page on its side, so its height
                	// becomes the horizontal extent that has to fit the available width.
                	if (rotation == 1 || rotation == 3) // rotated either 90 or 270 degrees
                	{
                		scale = displayableWidth / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                		int newheight = (int) (scale * cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                		if (newheight > displayableHeight)
                		{ // take scrollbar width into account
                			scale = (displayableWidth - SCROLLBAR_WIDTH) / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                		}
                	}
                	else // no rotation, or rotated 180 degrees
                	{
                		scale = displayableWidth / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                		int newheight = (int)(scale * cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                		if (newheight > displayableHeight)
                		{ // take scrollbar width into account
                			scale = (displayableWidth - SCROLLBAR_WIDTH) / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                		}
                	}
                }
                else if (scale == -2) // fit to height
                {
                	if (rotation == 1 || rotation == 3) // rotated either 90 or 270 degrees
                	{
                		scale = displayableHeight / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                		int newwidth = (int) (scale * cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                		if (newwidth > displayableWidth)
                		{ // take scrollbar width into account
                			scale = (displayableHeight - SCROLLBAR_WIDTH) / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                		}
                	}
                	else // no rotation, or rotated 180 degrees
                	{
                		scale = displayableHeight / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                		int newwidth = (int) (scale * cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                		if (newwidth > displayableWidth)
                		{ // take scrollbar width into account
                			scale = (displayableHeight - SCROLLBAR_WIDTH) / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                		}
                	}
                }
                else if (scale == -3) // fit window
                {
                	double bestWidthScale;
                	double bestHeightScale;
                	if (rotation == 1 || rotation == 3) // rotated either 90 or 270 degrees
                	{
	        			bestWidthScale = displayableWidth / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
	        			bestHeightScale = displayableHeight / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                	}
                	else // no rotation, or rotated 180 degrees
                	{
	        			bestWidthScale = displayableWidth / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
	        			bestHeightScale = displayableHeight / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                	}
        			if (bestWidthScale<bestHeightScale)
        			{
        				scale = bestWidthScale;
        			}
        			else
        			{
        				scale = bestHeightScale;
        			}
        		}

        			// apply scale, rotation, etc
        			cmbDocument.setPreferredScale(scale);
        			// Rotation and inversion are set on the document, while brightness and
        			// contrast are set on the page that is about to be written.
        			cmbDocument.setRotation(rotation);
        			cmbDocument.setInvert(inverted);
        			// The float is turned into a percentage clamped to the range 0 to 200. For
        			// example, 1.0 becomes 100, 2.5 is capped at 200, and -0.3 becomes 0. Contrast
        			// below uses the same mapping.
        			cmbPage.setBrightness(Math.max(0, Math.min((int)(brightness * 100), 200)));
        			cmbPage.setContrast(Math.max(0, Math.min((int)(contrast * 100), 200)));
        			String mimeType = cmbPage.getWriteMimeType();
        			// When the page reports no write MIME type, the response's content type is
        			// left as it was.
        			if (mimeType != null)
        			{
        				response.setContentType(mimeType);
        			}
        			OutputStream outStream = Util.getOptimizedOutputStream(request, response);
        			logInfo(this, methodName, loggingContext, "Writing page " + pageNo + " as " + mimeType);
        			cmbPage.write(outStream);
        			outStream.close();
        			logInfo(this, methodName, loggingContext, "Page written successfully");
        		}
        		finally
        		{
        			// The lock is released before the counter is stopped. The counter stays null
        			// when no counter type matched, so the null check is required.
        			this.streamingDocServicesLock.unlock();
            		if (counter != null)
            		{
            		    counter.stop();
            		}
        		}
        	}
        	else
        	{
            	logError(this, methodName, loggingContext, "Timed out waiting for CMBStreamingDocServices");
        	}
            logExit(this, methodName, loggingContext);
        }
        catch (Throwable e)
        {
            // A SocketException, either thrown directly or found up to two causes deep, is only
            // logged at info level. The response status is left unchanged.
            if (e instanceof SocketException || (e.getCause()!=null && e.getCause() instanceof SocketException) 
            		|| (e.getCause()!=null && e.getCause().getCause()!=null && e.getCause().getCause() instanceof SocketException))
            {
            	logInfo(this, methodName, loggingContext, "socket exception: " +  e.getMessage());
            }
            else if (e instanceof IIOException)
            {
            	logInfo(this, methodName, loggingContext, "IIOException: " +  e.getMessage());
            }
            else {
            logError(this, methodName, loggingContext, e);
            // Running out of memory gives status 413 and a text page explaining the problem. Any
            // other failure gives status 500 and an emptied buffer.
            if (e instanceof OutOfMemoryError)
            {
                response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
            }
            else
            {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        	try
        	{
                if (e instanceof OutOfMemoryError)
                {
                    // Display out of memory error as page image
                    String errorMessage = MessageUtil.getMessage(request, "viewingServices.writePageOutOfMemory") +
                    	"  " + MessageUtil.getMessage(request, "viewingServices.writePageOutOfMemory.explanation");
                    // The error page is drawn by a separate, short-lived engine with dummy
                    // callbacks, so the session engine and its lock are not involved. That
                    // engine's document is dropped once the page has been written.
                    CMBStreamingDocServices cmbStreamingDocServices = new CMBStreamingDocServices(new DummyStreamingDocServicesCallbacks(), null);
                    InputStream instream = new ByteArrayInputStream(errorMessage.getBytes());
                    CMBDocument cmbDocument = cmbStreamingDocServices.loadDocument(instream, 1, "text/plain", "text/plain", null, null);
                    cmbDocument.setEnhance(true);
                    cmbDocument.setPreferredScale(1.0);
                    CMBPage cmbPage = cmbDocument.getPage(1);
                    // resetBuffer discards any page bytes already buffered. If the response is
                    // already committed, the servlet API throws IllegalStateException, and the
                    // catch for e2 only logs it.
                    response.resetBuffer();
                    OutputStream outStream = response.getOutputStream();
                    String mimeType = cmbPage.getWriteMimeType();
                    response.setContentType(mimeType);
                    cmbPage.write(outStream);
                    outStream.close();
                    cmbStreamingDocServices.dropDocument(cmbDocument);
                }
                else
                {
                    response.resetBuffer();
                }
            }
            catch (Throwable e2)
            {
                logInfo(this, methodName, loggingContext, "Subsequent error occurred generating error page: " + e2.getMessage());
            }
            }
        }
    }

    /**
     * Renders a page and sets it on the mediator as a base64 data URI.
     * @param cookieProperty cookie property string to propagate onto the HTTP session
     * @param contextURL contextURL to use when resolving relative URLs
     * @param docURLString URL for the document
     * @param contentType Content-Type override, removed from docURL
     * @param serverType Server type
     * @param pageNo		page number to be written
     * @param scale			Scale of the page to display (a negative value indicates fit to page)
     * @param rotation		Rotation of the page to display
     * @param inverted		whether the page is displayed inverted
     * @param brightness		Brightness of the page to display
     * @param contrast		Contrast of the page to display
     * @param  displayableWidth  the max width the image can be
     * @param  displayableHeight the max height the image can be 
     * @param request HTTP request
     * @param response HTTP response
     * @param mediator receives the page image
     */
    public void getPageImage(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType, int pageNo, double scale, int rotation, boolean inverted, float brightness, float contrast, int displayableWidth, int displayableHeight, HttpServletRequest request, HttpServletResponse response, PageImageMediator mediator)
    {
        // This follows writePage, with three differences: the page is returned to the mediator as
        // a base64 data URI, the load uses the op "getPageImage" so its repeat blocking is tracked
        // separately, and the document is dropped after use unless it is cached.
        final String methodName = "getPageImage";
        logEntry(this, methodName, loggingContext);
        logInfo(this, methodName, loggingContext, "contextURL=" + contextURL.toString() +
            " docURLString=" + docURLString + 
            " contentType=" + contentType + 
            " serverType=" + serverType +
            " pageNo=" + pageNo + 
            " scale=" + scale + 
            " rotation=" + rotation + 
            " invert=" + inverted + 
            " brightness=" + brightness + 
            " contrast=" + contrast+
            " displayableWidth=" + displayableWidth + 
            "displayableHeight=" +displayableHeight);
        init(request.getSession().getServletContext());
        try
        {
        	if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
        	{
       			DroppableDocument droppableDocument = null;
               	MonitoringCounter counter = null;

            try
            {
        			// Rotation is reduced to a value from 0 to 3 in the same way as in writePage.
        			// For example, -1 becomes 3.
        			rotation %= 4;
        			rotation = (rotation + 4) % 4;
        			bcl = BaseCancelListener.get(request);
        			String partNumberValue = request.getParameter("part_number");
		            droppableDocument = loadDocument(cookieProperty, contextURL, docURLString, contentType, serverType, loggingContext, request, response, "getPageImage", partNumberValue);
            		CMBDocument cmbDocument = droppableDocument.getDocument();
        			CMBPage cmbPage = cmbDocument.getPage(pageNo);


               		String serverName = ViewerUtil.getRepositoryIdFromDocUrl(docURLString);
    				if ((serverName != null) && (serverName.length() > 0))
    				{
    					String engineType = cmbPage.getEngineType();
    					String counterType = null;
    					if (engineType.equalsIgnoreCase("com.ibm.mm.viewer.CMBSnowboundEngine"))
    					{
    						counterType = PCHCounters.OPEN_PAGE_SNOWBOUND;
    					}
    					else if (engineType.equalsIgnoreCase("com.ibm.mm.viewer.CMBOutsideInExportEngine"))
    					{
    						counterType = PCHCounters.OPEN_PAGE_OUTSIDE_IN;
    					}
        				if (counterType != null)
        				{
        					counter = new PchUserMonitoringCounter(serverName, counterType);
        					counter.start();
        				}
    				}
        			if (cmbDocument.getCanEnhance())
        			{
        				cmbDocument.setEnhance(true);
        			}

                    if (scale == -1) // fit to width
                    {
                    	if (rotation == 1 || rotation == 3) // rotated either 90 or 270 degrees
                    	{
                    		scale = displayableWidth / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    		int newheight = (int) (scale * cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    		if (newheight > displayableHeight)
                    		{ // take scrollbar width into account
                    			scale = (displayableWidth - SCROLLBAR_WIDTH) / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    		}
                    	}
                    	else // no rotation, or rotated 180 degrees
                    	{
                    		scale = displayableWidth / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    		int newheight = (int)(scale * cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    		if (newheight > displayableHeight)
                    		{ // take scrollbar width into account
                    			scale = (displayableWidth - SCROLLBAR_WIDTH) / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    		}
                    	}
                    }
                    else if (scale == -2) // fit to height
                    {
                    	if (rotation == 1 || rotation == 3) // rotated either 90 or 270 degrees
                    	{
                    		scale = displayableHeight / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    		int newwidth = (int) (scale * cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    		if (newwidth > displayableWidth)
                    		{ // take scrollbar width into account
                    			scale = (displayableHeight - SCROLLBAR_WIDTH) / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    		}
                    	}
                    	else // no rotation, or rotated 180 degrees
                    	{
                    		scale = displayableHeight / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    		int newwidth = (int) (scale * cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    		if (newwidth > displayableWidth)
                    		{ // take scrollbar width into account
                    			scale = (displayableHeight - SCROLLBAR_WIDTH) / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    		}
                    	}
                    }
                    else if (scale == -3) // fit window
                    {
                    	double bestWidthScale;
                    	double bestHeightScale;
                    	if (rotation == 1 || rotation == 3) // rotated either 90 or 270 degrees
                    	{
    	        			bestWidthScale = displayableWidth / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
    	        			bestHeightScale = displayableHeight / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
                    	}
                    	else // no rotation, or rotated 180 degrees
                    	{
    	        			bestWidthScale = displayableWidth / (cmbPage.getWidth() * cmbDocument.getDisplayResolution());
    	        			bestHeightScale = displayableHeight / (cmbPage.getHeight() * cmbDocument.getDisplayResolution());
                    	}
            			if (bestWidthScale<bestHeightScale)
            			{
            				scale = bestWidthScale;
            			}
            			else
            			{
            				scale = bestHeightScale;
            			}
            		}

        			// apply scale, rotation, etc
        			cmbDocument.setPreferredScale(scale);
        			cmbDocument.setRotation(rotation);
        			cmbDocument.setInvert(inverted);
        			cmbPage.setBrightness(Math.max(0, Math.min((int)(brightness * 100), 200)));
        			cmbPage.setContrast(Math.max(0, Math.min((int)(contrast * 100), 200)));
        			String mimeType = cmbPage.getWriteMimeType();
        			// The page goes into memory rather than into the response, because the
        			// mediator receives it as a string.
        			ByteArrayOutputStream baos = new ByteArrayOutputStream();
        			BufferedOutputStream bfi= new BufferedOutputStream(baos);
        			if (mimeType != null)
        			{
        				response.setContentType(mimeType);
        			}
        			logInfo(this, methodName, loggingContext, "Writing page " + pageNo + " as " + mimeType);
        			cmbPage.write(bfi);
        			// Closing the buffered stream flushes its remaining bytes into baos. Without
        			// this, toByteArray could miss the end of the image.
        			bfi.close();
        			// The result has the form "data:" followed by the MIME type, ";base64," and
        			// the encoded bytes. A null MIME type appears as the text "null".
        			StringBuffer imageBuffer = new StringBuffer("data:");
        			imageBuffer.append(mimeType);
        			imageBuffer.append(";base64,");
        			imageBuffer.append(Base64.encodeBase64String(baos.toByteArray()));
        			mediator.setImage(imageBuffer.toString());
        			// A document that was not cached under this request's pageImageCacheId is
        			// dropped at once. A cached one stays loaded for later page requests.
        			if (!isDroppableDocumentCached(request, docURLString))
        			{
        				// Droppable document need not be cached. Drop the document
        				dropDocument(droppableDocument);
        				droppableDocument = null;
        			}
        			logInfo(this, methodName, loggingContext, "Page written successfully");
				}
        	    catch (Throwable e)
        	    {
        	    	// On any failure the document is dropped whether or not it was cached. The
        	    	// reference is then cleared so nothing uses it again.
        	    	dropDocument(droppableDocument);
    				droppableDocument = null;
	            if (e instanceof SocketException || (e.getCause()!=null && e.getCause() instanceof SocketException) 
	            		|| (e.getCause()!=null && e.getCause().getCause()!=null && e.getCause().getCause() instanceof SocketException))
	            {
	            	logInfo(this, methodName, loggingContext, "socket exception" + e.getMessage());
	            }
	            else if (e instanceof IIOException)
	            {
	            	logInfo(this, methodName, loggingContext, "IIOException" + e.getMessage());
	            }
	            else {
        		// Engine failures first pass through checkDoNotRepeat, so a timed-out document is
        		// refused on the next getPageImage request. If the error data is an
        		// ExportStatusCode, the response is 204 No Content and the stack trace is logged
        		// only when debug logging is on.
        		if (e instanceof CMBDocumentEngineException)
				{
					CMBDocumentEngineException cmb = (CMBDocumentEngineException)e;
					checkDoNotRepeat(cmb, docURLString, "getPageImage", this.loggingContext);
					Object o = cmb.getErrorData();
					if (o instanceof ExportStatusCode)
					{
                        if (isDebugLogged())
                        {
                            logError(this, methodName, loggingContext, e);
                        }
						response.setStatus(HttpServletResponse.SC_NO_CONTENT);
						// Returning here still runs the outer finally block, which unlocks and
						// stops the counter.
						return;
					}
				}
				logError(this, methodName, loggingContext, e);
	            if (e instanceof OutOfMemoryError)
	            {
	                response.setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
	            }
	            else
	            {
	                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	            }
            	try
            	{
	                    if (e instanceof OutOfMemoryError)
	                    {
	                        // Display out of memory error as page image
	                        String errorMessage = MessageUtil.getMessage(request, "viewingServices.writePageOutOfMemory") +
	                        	"  " + MessageUtil.getMessage(request, "viewingServices.writePageOutOfMemory.explanation");
	                        CMBStreamingDocServices cmbStreamingDocServices = new CMBStreamingDocServices(new DummyStreamingDocServicesCallbacks(), null);
	                        InputStream instream = new ByteArrayInputStream(errorMessage.getBytes());
	                        CMBDocument cmbDocument = cmbStreamingDocServices.loadDocument(instream, 1, "text/plain", "text/plain", null, null);
	                        cmbDocument.setEnhance(true);
	                        cmbDocument.setPreferredScale(1.0);
	                        CMBPage cmbPage = cmbDocument.getPage(1);
	                        response.resetBuffer();
	                        OutputStream outStream = response.getOutputStream();
	                        String mimeType = cmbPage.getWriteMimeType();
	                        response.setContentType(mimeType);
	                        cmbPage.write(outStream);
	                        outStream.close();
	                        cmbStreamingDocServices.dropDocument(cmbDocument);
	                    }
	                    else
	                    {
	                        response.resetBuffer();
	                    }
                    }
        	    catch (Throwable e2)
            	{
                    logInfo(this, methodName, loggingContext, "Subsequent error occurred generating error page: " + e2.getMessage());
            }
        	}
	           
       		}
        	finally
        		{
        			this.streamingDocServicesLock.unlock();
            		if (counter != null)
            		{
            		    counter.stop();
            		}
        		}
        	}
        	else
        	{
            	logError(this, methodName, loggingContext, "Timed out waiting for CMBStreamingDocServices");
        	}
            logExit(this, methodName, loggingContext);
        }
        catch (Throwable e)
        {
            // Reached when tryLock is interrupted or when the finally block itself fails. Errors
            // from rendering are handled by the inner catch.
            logError(this, methodName, loggingContext, e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
		 
		/*
		* Generates the docUrl parameter portion of the link to the Get Converted Document Resource Action.  If the URL includes
		* the security token, then the URL is obfuscated.
		*/
		private String encodeDocUrl(HttpServletRequest request, String docUrl)
		{
				// The result is null when the encoding is not supported, and a link built from it
				// then contains the text "null".
				String encodedDocUrl = null;
				try
				{
						// A URL that carries security_token is first rewritten by
						// GetConvertedDocumentResourceAction and only then encoded. Any other URL
						// is encoded as it is, and "UTF8" is a charset alias that Java accepts.
						if (docUrl.indexOf("security_token") < 0)
						{
								encodedDocUrl = URLEncoder.encode(docUrl, "UTF8");
						}
						else
						{
								encodedDocUrl = URLEncoder.encode(GetConvertedDocumentResourceAction.obfuscateDocUrl(request, docUrl), "UTF8");
						}
				}
				catch (UnsupportedEncodingException uee)
				{
							logError(this, "encodeDocUrl", request, uee);
				}
				return encodedDocUrl;
		}


		public void convertDocuments(String cookieProperty, URL contextURL, String[] docURLStrings, String[] contentTypes, String[] serverTypes, String targetContentType, DocumentConversionMediator documentConversionMediator, boolean jsonRequest, HttpServletRequest request, HttpServletResponse response)
    {
        final String methodName = "convertDocuments";
        logEntry(this, methodName, loggingContext);

        String partNumberValue = request.getParameter("part_number");
        // The lock is taken here and held until errorMap has been read below. Another conversion
        // in this session could otherwise replace the map in between. The nested tryLock inside
        // convertDocumentsContent succeeds on the same thread because the lock is reentrant.
        boolean locked = lockUntilErrorsRead(request, methodName);
        try
        {
        String cacheId = convertDocumentsContent ( cookieProperty, contextURL, docURLStrings, contentTypes, serverTypes, targetContentType, jsonRequest, request, response, partNumberValue );

        if (cacheId != null)
        {
            // Hand the cache id of the packaged content to the mediator.
            documentConversionMediator.setPackagedContentCacheId(cacheId);
        }

        // errorMap is a LinkedHashMap, so the mediator receives the errors in the order they were
        // recorded.
        if (errorMap.size() > 0)
		{
			Iterator entryIterator = errorMap.entrySet().iterator();
			while (entryIterator.hasNext())
			{
				Map.Entry<String, Object[]> entry = (Map.Entry)entryIterator.next();
				Object[] values = entry.getValue();

				if (values != null)
				{
					// For the cannotConvert error, values[0] is the original file name and
					// values[1] is the upper-case extension of the source type. Both are also
					// placed on the request for the download handling.
					if (entry.getKey().equals("download.cannotConvert"))
					{
						request.setAttribute("downloadConversion", "true");
						request.setAttribute("downloadFileName", values[0]);
						request.setAttribute("downloadFileType", values[1]);
					}
					documentConversionMediator.addError(entry.getKey(), values);
				}
				else
				{
					documentConversionMediator.addError(entry.getKey());
				}
			}
		}
        }
        finally
        {
            if (locked)
            {
                this.streamingDocServicesLock.unlock();
            }
        }

        logExit(this, methodName, loggingContext);
    }

	/* 
	* - Convert documents to a common format and create a temporary ZIP file containing all converted documents.
	*/
	public PluginDocumentContent convertDocuments(String[] repositoryIds, String[] repositoryTypes, String[] documentIds, String[] templateNames, String[] vsIds, String version, String[] fileNames, String[] contentTypes, 
										String targetContentType, String partNumber, String transform, HttpServletRequest request) throws Exception
	{
		// This stays null when the conversion produced no cache id and no error. In that case the
		// method returns null instead of throwing.
		PluginDocumentContent convertedDocContent = null;

		// Get required information
		HttpSession session = request.getSession(false);
		// The security token is read from the existing session, which getSession(false) does not
		// create. The token is put into every document URL built below.
		String securityToken = (String)session.getAttribute("security_token");
		String desktop = request.getParameter("desktop");

		String[] docURLStrings = new String[repositoryIds.length];
		for (int i = 0; i < repositoryIds.length; i++)
		{
			String vsId = null;
			// A version series id is used only when both vsIds and version are given. The single
			// version then applies to every document.
			if ( vsIds != null && version != null )
			{
				vsId = vsIds[i];	
			}
			docURLStrings[i] = getDocURLString(repositoryIds[i], repositoryTypes[i], documentIds[i], templateNames[i], vsId, version, fileNames[i], partNumber, transform, desktop, securityToken);
		}

		// Cookie
		Cookie[] cookies = request.getCookies();
		// Cookies are joined as name=value pairs, each followed by a comma, for example
		// "a=1,b=2,". getContentFromService sends this string as the COOKIE request header.
		StringBuffer cookieProperty = new StringBuffer();
		if (cookies != null)
		{
			for(int j = 0; j<cookies.length; j++)
			{
				// collect each cookie as name=value
				cookieProperty.append(cookies[j].getName());
				cookieProperty.append("=");
				cookieProperty.append(cookies[j].getValue());
				cookieProperty.append(",");
			}
		}

		boolean locked = lockUntilErrorsRead(request, "convertDocuments");
		try
		{
		//response is null and jsonRequest is true since there is no response to write to
		String cacheId = convertDocumentsContent ( cookieProperty.toString(), new URL(request.getRequestURL().toString()), docURLStrings, contentTypes, repositoryTypes, targetContentType, true, request, null, partNumber);
		if (cacheId != null)
		{
			convertedDocContent = new ConvertedDocumentContent(session, cacheId);
		}
		else 
		{
			if (errorMap.size() > 0)
			{
				Iterator entryIterator = errorMap.entrySet().iterator();
				// Only the first recorded error becomes the exception message, localized with its
				// parameter values.
				if (entryIterator.hasNext())
				{
					Map.Entry<String, Object[]> entry = (Map.Entry)entryIterator.next();
					Object[] values = entry.getValue();
					String message = MessageUtil.getMessage(request, entry.getKey(), values);
					throw new RuntimeException(message);
				}
			}
		}
		}
		finally
		{
			if (locked)
			{
				this.streamingDocServicesLock.unlock();
			}
		}
		return convertedDocContent;
	}

	/**
	 * A view of one entry in the session resource cache. Name, type and size are copied when it is
	 * constructed, the stream is fetched each time it is asked for, and close removes the entry.
	 */
	public class ConvertedDocumentContent extends PluginDocumentContent
	{
		private String cacheId;
		private HttpSession session;
		
		private ConvertedDocumentContent(HttpSession session, String cacheId) throws Exception
		{
			// The cache id must refer to an existing entry, because the file name, MIME type and
			// length are read from it here.
			CachedResourceManagerSessionBean cachedResourceManagerSessionBean = CachedResourceManagerSessionBean.getFromSession(session);
			CachedResourceManagerSessionBean.CachedResourceItem cachedResourceItem = cachedResourceManagerSessionBean.getCachedResource(session, cacheId);
			this.name = cachedResourceItem.getFileName();
			this.type = cachedResourceItem.getMimeType();
			this.size = cachedResourceItem.getFileLength();
			this.session = session;
			this.cacheId = cacheId;
		}

		@Override
		public InputStream getInputStream() throws Exception
		{
			InputStream inputStream = null;
			// Returns the cached converted content, or null if it is no longer cached.
			CachedResourceManagerSessionBean cachedResourceManagerSessionBean = CachedResourceManagerSessionBean.getFromSession(session);
			// The item is looked up again on every call, so after close has removed it, this
			// method returns null.
			CachedResourceManagerSessionBean.CachedResourceItem cachedResourceItem = cachedResourceManagerSessionBean.getCachedResource(session, cacheId);
			if ( cachedResourceItem != null )
			{
				inputStream = cachedResourceItem.getInputStream();
			}
			return inputStream;
		}
	   
		@Override
		public void close() 
		{
			try
			{
				// remove from session as it has been used
				CachedResourceManagerSessionBean cachedResourceManagerSessionBean = CachedResourceManagerSessionBean.getFromSession(session);
				// Closing removes the cached resource. Any failure while doing so is ignored, so
				// close never throws.
				cachedResourceManagerSessionBean.removeResource(session, cacheId);
			} catch ( Exception e) 
			{
				//no-op
			}
		}
	}

	/*
	* Convert a single document to PDF using the session's doc services bean.
	*/
	public static PluginDocumentContent convertDocumentToPDF(String repositoryId, String repositoryType, String documentId, String templateName, String vsId, String version, String fileName, String contentType, String partNumber, HttpServletRequest request, boolean transform, boolean allowCompression) throws Exception
	{
		// A missing part number is treated as "0", which selects the session bean that passes PDFs
		// through unconverted.
		if (partNumber == null) {
			partNumber = "0";
	}
		DocServicesSessionBean docServicesSessionBean = DocServicesSessionBean.getDocServicesSessionBean(partNumber, request);
		
		//convert the document to PDF
		return docServicesSessionBean.convertDocument(repositoryId, repositoryType, documentId, templateName, vsId, version, fileName, contentType, "application/pdf", partNumber, (transform ? "pdf" : null ), request, allowCompression);
	}
	
	/**
	 * Only the part number "all" selects the bean with PDF conversion, stored under
	 * docServicesSessionBean. Any other value, such as "0" or "2", selects the pass-through bean
	 * under noPdfDocServicesSessionBean. Whichever bean is missing is created and stored while the
	 * session object is locked.
	 */
	private static DocServicesSessionBean getDocServicesSessionBean(String partNumber, HttpServletRequest request)
	{
		DocServicesSessionBean docServicesSessionBean;
			boolean pdfPassthrough = partNumber.equalsIgnoreCase("all") ? false : true;
			synchronized(request.getSession())
			{
				String docServicesSessionBeanKey = pdfPassthrough ? "noPdfDocServicesSessionBean" : "docServicesSessionBean";
				docServicesSessionBean = (DocServicesSessionBean)request.getSession().getAttribute(docServicesSessionBeanKey);
				if (docServicesSessionBean == null)
				{
					docServicesSessionBean = new DocServicesSessionBean(request.getSession(), pdfPassthrough);
					request.getSession().setAttribute(docServicesSessionBeanKey, docServicesSessionBean);
				}
			}
		return docServicesSessionBean;
	}

	/*
	* - Convert documents to PDF and create a temporary ZIP file containing all PDF documents.
	* - The generated zip file is kept in the session cache and returned as plugin document content.
	*/
	public static PluginDocumentContent convertDocumentsToPDF(String[] repositoryIds, String[] repositoryTypes, 
														String[] documentIds, String[] templateNames, String[] vsIds, String version, 
													String[] fileNames, String[] contentTypes, String partNumber, HttpServletRequest request) throws Exception
	{
		// A null part number becomes "0", as in convertDocumentToPDF.
		if (partNumber == null) {
			partNumber = "0";
	}
		DocServicesSessionBean docServicesSessionBean = DocServicesSessionBean.getDocServicesSessionBean(partNumber, request);
		//convert documents to a common format and create a temp zip file containing all converted documents
		return docServicesSessionBean.convertDocuments(repositoryIds, repositoryTypes, documentIds, templateNames, vsIds, version, fileNames, contentTypes, 
													   "application/pdf", partNumber, "pdf", request);	
	}

	/*
	* Convert a single document into a supported target content type.
	*/
	public PluginDocumentContent convertDocument(String repositoryId, String repositoryType, String documentId, String templateName, String vsId, String version, String fileName, String contentType, 
										String targetContentType, String partNumber, String transform, HttpServletRequest request, boolean allowCompression) throws Exception
	{
		// This is the single-document form of the plugin conversion. It builds one URL, converts
		// into the session cache and returns the wrapped content. When there is no result, it
		// throws the first recorded error or returns null if none was recorded.
		PluginDocumentContent convertedDocContent = null;
		// Get required information
		HttpSession session = request.getSession(false);		
		String securityToken = (String)session.getAttribute("security_token");
		String desktop = request.getParameter("desktop");
		String docURLString = getDocURLString(repositoryId, repositoryType, documentId, templateName, vsId, version, fileName, partNumber, transform, desktop, securityToken);

		// Cookie
		Cookie[] cookies = request.getCookies();
		StringBuffer cookieProperty = new StringBuffer();
		if (cookies != null)
		{
			for(int j = 0; j<cookies.length; j++)
			{
				// collect each cookie as name=value
				cookieProperty.append(cookies[j].getName());
				cookieProperty.append("=");
				cookieProperty.append(cookies[j].getValue());
				cookieProperty.append(",");
			}
		}

		boolean locked = lockUntilErrorsRead(request, "convertDocument");
		try
		{
		//response is null for calls from plugin and true for jsonRequest
		String cacheId = convertDocumentContent ( cookieProperty.toString(), new URL(request.getRequestURL().toString()), docURLString, contentType, repositoryType, targetContentType, true, request, null, allowCompression, partNumber );
		if (cacheId != null)
		{
			convertedDocContent = new ConvertedDocumentContent(session, cacheId);
		}
		else 
		{
			if (errorMap.size() > 0)
			{
			Iterator entryIterator = errorMap.entrySet().iterator();
				if (entryIterator.hasNext())
				{
					Map.Entry<String, Object[]> entry = (Map.Entry)entryIterator.next();
					Object[] values = entry.getValue();
					String message = MessageUtil.getMessage(request, entry.getKey(), values);
					throw new RuntimeException(message);
				}
			}
		}
		}
		finally
		{
			if (locked)
			{
				this.streamingDocServicesLock.unlock();
			}
		}
		return convertedDocContent;
	}

	/*
	* Construct the getDocument service url of the document with the parameters necessary to get the document.
	*/ 
	private String getDocURLString(String repositoryId, String repositoryType, String documentId, String templateName, 
								   String vsId, String version, String fileName, String partNumber, String transform, String desktop, String securityToken) throws UnsupportedEncodingException
	{
		StringBuffer strBuf = new StringBuffer();
		// An unknown repository type adds no path, so the result starts directly with "?docid=".
		if ( repositoryType.equals("p8") )
		{
			strBuf.append("navigator/jaxrs/p8/getDocument");
			if ( vsId != null && version != null )
			{
				strBuf.append("?vsId=");
				strBuf.append(URLEncoder.encode(vsId, "UTF-8"));
				strBuf.append("&version=");
				strBuf.append(URLEncoder.encode(version, "UTF-8"));
			}
		}
		else if (repositoryType.equals("cm"))
		{
			strBuf.append("navigator/jaxrs/cm/getDocument");
		}
		else if (repositoryType.equals("od"))
		{
			strBuf.append("navigator/jaxrs/od/getDocument");
		}
		else if (repositoryType.equals("cmis"))
		{
			strBuf.append("navigator/jaxrs/cmis/getDocument");
		}
		else if (repositoryType.equals("box"))
		{
			strBuf.append("navigator/jaxrs/box/getDocument");
		}
		
		// Only the P8 branch with a version already contains a "?", so in that case docid is
		// joined with "&".
		if (strBuf.indexOf("?") < 0)
		{
			strBuf.append("?docid=");
		}
		else
		{
			strBuf.append("&docid=");
		}
		strBuf.append(URLEncoder.encode(documentId, "UTF-8"));
		strBuf.append("&repositoryId=");
		strBuf.append(URLEncoder.encode(repositoryId, "UTF-8"));
		strBuf.append("&template_name=");
		strBuf.append(URLEncoder.encode(templateName, "UTF-8"));
		if (fileName != null)
		{
			strBuf.append("&parm_part_filename=");
			strBuf.append(URLEncoder.encode(fileName, "UTF-8"));
		}
		if (transform != null)
		{
			strBuf.append("&transform=");
			// The transform value is appended without URL encoding, unlike every other parameter.
			strBuf.append(transform);
		}
		strBuf.append("&security_token=");
		strBuf.append(URLEncoder.encode(securityToken, "UTF-8"));
		if (desktop != null)
		{
			strBuf.append("&desktop=");
			strBuf.append(URLEncoder.encode(desktop, "UTF-8"));
		}
		
		return strBuf.toString();
	}

	private boolean isDroppableDocumentCached(HttpServletRequest request, String docURLString)
   	{
   		 boolean isCached = false;
         // The cache id comes from the request parameter, or else from a request attribute of the
         // same name. Without a cache id nothing counts as cached.
         String cacheId = request.getParameter("pageImageCacheId");
         if (cacheId == null)
         {
             cacheId = (String)request.getAttribute("pageImageCacheId");
         }
         if (cacheId != null)
         {
    		 // Only the presence of the key is checked. An entry whose soft reference has been
    		 // cleared still counts as cached.
    		 isCached = docURLtoDocMap.containsKey(docURLString + cacheId);
         }
         return isCached;
   	}

   	private void dropDocument(DroppableDocument droppableDocument)
   	{
   		if (droppableDocument != null)
		{
			droppableDocument.dropDocument();
		}
   	}

    boolean isRequestCancelled()
    {
    	// No cancel listener means the request is treated as not cancelled.
    	if (this.bcl == null)
    		logDebug(this, "isRequestCancelled", this.loggingContext, "BaseCancelListener is null."); 
    	return (this.bcl != null && this.bcl.isCancelled());
    }
	
	/**
	 * Sets the response headers only when the first byte is written. If conversion fails before
	 * producing output, the response is untouched, and status and headers can still be changed.
	 * Only the single-byte write is overridden, so the inherited array writes arrive here one byte
	 * at a time.
	 */
	private class ConversionOutputStream extends OutputStream
	{
		HttpServletResponse response;
		String mimeType = null;
		String contentDisposition = null;
		OutputStream out = null;
		boolean compress = false;
		
		public ConversionOutputStream(HttpServletResponse response, String mimeType, String contentDisposition, boolean compress)
		{
			this.response = response;
			this.mimeType = mimeType;
			this.contentDisposition = contentDisposition;
			this.compress = compress;
		}
		
		@Override
		public void write(int b) throws IOException
		{
			if (out == null)
			{
				// The buffer size can be changed only before the response is committed, which is
				// why it is set only while that is still true.
				if (compress && !this.response.isCommitted())
				{
					this.response.setBufferSize(65536);
				}
				if (this.mimeType != null)
				{
					this.response.setContentType(this.mimeType);
				}
				if (this.contentDisposition != null)
				{
					this.response.setHeader("Content-Disposition", this.contentDisposition);
				}
				if (compress)
				{
					// The Content-Encoding header is set before the gzip wrapper opens the servlet
					// stream, because headers cannot be added after the body starts.
					this.response.setHeader("Content-Encoding", "gzip");
					out = new GZIPOutputStream(response.getOutputStream());
				}
				else
				{
					out = response.getOutputStream();
				}
			}
			out.write(b);
		}
		
		@Override
		public void flush() throws IOException
		{
			if (out != null)
			{
				out.flush();
			}
		}

		@Override
		public void close() throws IOException
		{
			// Closing the gzip wrapper writes the gzip trailer. When nothing was ever written,
			// close leaves the response alone.
			if (out != null)
			{
				out.close();
			}
		}
		
	}
	
	/** Map that contains all possible error messages from conversion which will be displayed to the user.
	 * Key is the message key. <br>
	 * Value is either NULL, which means that the error message has no parameters, or an array of
	 * parameters to be inserted into the message.
	 */
	private transient Map<String, Object[]> errorMap;

	/**
	 * Convert several documents and package the results into a zip file, which is either written
	 * to the response (if jsonRequest == false) or stored in the session cache (if jsonRequest == true).
	 * 
	 * @param cookieProperty cookie property string to propagate onto the HTTP session
	 * @param contextURL contextURL to use when resolving relative URLs
	 * @param docURLStrings URLs for the documents
	 * @param contentTypes Content-Type overrides, removed from docURL
	 * @param serverTypes server types to be used to connect to the repositories
	 * @param targetContentType intended conversion format
	 * @param jsonRequest Indicates if the request originated from the js desktop
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param partNumberValue selectpage part
	 * @return cacheId of the zip file if jsonRequest == true and the conversion succeeded, else null
	 */
	private String convertDocumentsContent(String cookieProperty, URL contextURL, String[] docURLStrings, String[] contentTypes,
		String[] serverTypes, String targetContentType, boolean jsonRequest, HttpServletRequest request, HttpServletResponse response,
		String partNumberValue)
	{
		final String methodName = "convertDocumentsContent";
		logEntry(this, methodName, loggingContext);
		// init is called again here because this method takes the lock itself and is also reached
		// by callers that may not have initialized the bean.
		init(request.getSession().getServletContext());
		try
		{
			if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
			{
				String tempFileName = null;
				OutputStream zipFileStream = null;
				ZipArchiveOutputStream zos = null;
				try
				{
					String cacheId = null;
					this.bcl = BaseCancelListener.get(request);
					// A fresh map for each conversion. Callers read it after this method returns,
					// which is why they hold the lock across both steps.
					this.errorMap = new LinkedHashMap<String, Object[]>();

					// all converted documents are written into a temporary zip file
					File tempFile = FileUtil.createTempFile("ContentNavigator", ".zip");
					tempFileName = tempFile.getPath();
					String responseFileName = tempFileName;
					boolean deleted = tempFile.delete();
					zipFileStream = new FileOutputStream(tempFileName);
					zos = new ZipArchiveOutputStream(zipFileStream);
					zos.setEncoding("utf-8");
					if (!deleted && tempFile.exists())
					{
						tempFile.deleteOnExit();
					}

					CMBDocument cmbDocument = null;
					DocLoadInfo docLoadInfo = null;
					String originalFileName = "";
					Set<String> fileNameSet = new HashSet<String>();
					Map<String, Integer> entryNameMap = new HashMap<String, Integer>();
					// The loop stops at the first recorded error or when the request is cancelled.
					// The remaining documents are then skipped.
					for (int i = 0; i < docURLStrings.length && errorMap.size() <= 0 && !isRequestCancelled(); i++)
					{
						logInfo(this, methodName, loggingContext, "contextURL=" + contextURL.toString() +
							" docURLString=" + docURLStrings[i] + 
							" contentType=" + contentTypes[i] + 
							" targetContentType=" + targetContentType);
						// The target content type serves as the op, so repeat blocking is tracked
						// per document and target type.
						DroppableDocument droppableDocument = loadDocument(cookieProperty, contextURL, docURLStrings[i], contentTypes[i], serverTypes[i], this.loggingContext, request, response, targetContentType, partNumberValue);
						cmbDocument = droppableDocument.getDocument();
						logDebug(this, methodName, loggingContext, "Beginning processing for DroppableDocument " + droppableDocument.hashCode() + ", and with CMBDocuemnt " + cmbDocument.hashCode());
						if (targetContentType != null)
						{
							// The preferred formats are set before the write MIME type is queried.
							// Without a target, the list is HTML followed by plain text.
							this.streamingDocServices.setPreferredFormats(new String[]{targetContentType});
						}
						else
						{
							this.streamingDocServices.setPreferredFormats(new String[]{"text/html", "text/plain"});
						}
						String mimeType = cmbDocument.getWriteMimeType();
						// loadDocument stored the load information under the document's hashCode,
						// and the original file name comes from it.
						docLoadInfo = docLoadInfoMap.get(cmbDocument.hashCode());
						originalFileName = docLoadInfo.getOriginalFileName();

						// A null write type means the engine cannot produce the target. The error
						// records the file name and the source extension in upper case, and the
						// loop ends at its next check.
						if (mimeType == null)
						{
							errorMap.put("download.cannotConvert", new Object[] 
									{originalFileName, 
									MimeTypeUtil.getExtFromMimeType(cmbDocument.getMimeType()).toUpperCase()});
						}
						else
						{
							String fileName = originalFileName;
							if (fileName.lastIndexOf('.') > -1)
							{
								// Remove extension
								fileName = fileName.substring(0, fileName.lastIndexOf('.'));
								// For CM repositories configured not to use part file names, names
								// that differ only in case get numbered. For example, "Report" and
								// then "report" become "report" and "report-1", because the second
								// name is tried with suffix 1 once the set already holds "report".
								if(docLoadInfo.getServerType().equals("cm"))
								{
									boolean usePartFileName = true;	
									RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
									if (repositoryConfig != null)
									{
										usePartFileName = repositoryConfig.isUsePartFileName();
									}
									if(!usePartFileName)
									{
										// make the file name unique among the documents in this zip
										String fileNameTry = fileName;
										for (int j = 1; j <= fileNameSet.size() + 1; j++)
										{
											if ( fileNameSet.contains(fileNameTry.toLowerCase()) )
											{
												fileNameTry = fileName + "-" + j ;
											}
											else 
											{
												fileNameSet.add(fileNameTry.toLowerCase());
												break;
											}
										}
										fileName = fileNameTry;
									}
								}
							}
							// The original extension was removed above and is replaced by the
							// extension of the write type. A name without a dot keeps its whole
							// text before the new extension is added.
							fileName += "." + MimeTypeUtil.getExtFromMimeType(mimeType);
							boolean noException = false;
							// getDistinguishedFileName is given entryNameMap, which records the
							// names already used in this zip.
							String zipEntryName = Util.getDistinguishedFileName(fileName, entryNameMap);
							ZipArchiveEntry entry = new ZipArchiveEntry(zipEntryName);
							entry.setMethod(ZipArchiveEntry.DEFLATED);
							zos.putArchiveEntry(entry);
							// noException becomes true as soon as putArchiveEntry returns. If that
							// call throws, control goes to the outer catch instead.
							noException = true;
							logDebug(this, methodName, request, "add document to temp zip file: " + zipEntryName);
							if (noException)
							{
								if (errorMap.size() <= 0)
								{
									logInfo(this, methodName, loggingContext, "Converting document to type " + cmbDocument.getWriteMimeType());
									try
									{
										if (!isRequestCancelled())
										{
											logDebug(this, methodName, loggingContext, "Beginning write for DroppableDocument " + droppableDocument.hashCode() + ", and with CMBDocuemnt " + cmbDocument.hashCode());
											// The engine writes directly into the open zip entry.
											// The prefix, ending in "resourceId=", is handed to
											// the engine with the document URL encoded by
											// encodeDocUrl.
											cmbDocument.write(zos, request.getContextPath() + "/jaxrs/getConvertedDocumentResource?docUrl=" + encodeDocUrl(request, docURLStrings[i]) + "&resourceId=");
											logInfo(this, methodName, loggingContext, "Converted document successfully");
										}
										if (!isDroppableDocumentCached(request, docURLStrings[i]))
										{
											dropDocument(droppableDocument);
											droppableDocument = null;
										}
									}
									catch (CMBDocumentEngineException cmbee)
									{
										logError(this, methodName, loggingContext, "Conversion failed for document: " + cmbee.getLocalizedMessage());
										checkDoNotRepeat(cmbee, docURLStrings[i], targetContentType, this.loggingContext);
										errorMap.put("viewingServices.convertDocError", new Object[] {cmbee.getClass().getName() + ": " + cmbee.getMessage()});
										errorMap.put("download.cannotConvert", new Object[] 
												{originalFileName, 
												MimeTypeUtil.getExtFromMimeType(cmbDocument.getMimeType()).toUpperCase()});
										if (cmbee.getErrorData() instanceof TimeoutException)
										{
											request.setAttribute("downloadConvertTimedOut", "true");
										}
										else
										{
											request.setAttribute("downloadCannotConvert", cmbee.getMessage());
										}
									}
								}
								// The entry is closed even after a failure, which keeps the zip
								// stream consistent for the close that follows.
								zos.closeArchiveEntry();
								// The zip is named after the first document, so a first entry
								// named Report.pdf gives a download named Report.zip.
								if (i == 0)
								{
									responseFileName = fileName;
								}
							}
						}
					}
					try
					{
						zos.close();
					}
					catch (IOException ze) {/* ignore */}

					// When every document succeeded, one of three things happens: a cancelled
					// request discards the file, a JSON request adds it to the session cache, and
					// any other request streams it to the response as an octet-stream attachment.
					if (errorMap.size() <= 0)
					{
						int index = responseFileName.lastIndexOf('.');
						if (index > -1)
						{
							responseFileName = responseFileName.substring(0, index);
						}
						tempFile = new File(tempFileName);
						if (isRequestCancelled())
						{
							logInfo(this, methodName, loggingContext, "Request cancelled, cleaning up temp file.");
							tempFile.delete();
						}
						else if (jsonRequest)
						{
							cacheId = CachedResourceManagerSessionBean.addContentToCache(request, tempFile, "application/zip", responseFileName + ".zip");
						}
						else
						{
							response.setHeader("Content-Type", "application/octet-stream");
							response.setHeader("Content-Disposition", Util.getContentDispositionHeader(request, responseFileName + ".zip"));
							Util.setResponseContentLength(response, tempFile.length());
							ServletOutputStream outputStream = response.getOutputStream();
							Util.copyStream(new FileInputStream(tempFile), outputStream, true);
						}
					}
					else
					{
						request.setAttribute("downloadConversion", "true");
						request.setAttribute("downloadFileName", originalFileName);
						request.setAttribute("downloadFileType", MimeTypeUtil.getExtFromMimeType(cmbDocument.getMimeType()).toUpperCase());
					}
					tempFile.delete();
					return cacheId;
				}
				finally
				{
					// The lock is released first. The streams are closed and the file deleted
					// again here, so cleanup also happens when the code above throws. Any errors
					// while closing are ignored.
					this.streamingDocServicesLock.unlock();
					if (zipFileStream != null)
					{
						try
						{
							zos.close();
						}
						catch (IOException ze) {/* ignore */}
						try
						{
							zipFileStream.close();
						}
						catch (IOException ze) {/* ignore */}
						new File(tempFileName).delete();
					}
				}
			}
			else
			{
				String errorMessage = "Timed out waiting for CMBStreamingDocServices";
				logError(this, methodName, loggingContext, errorMessage);
				// errorMap may still be null if no conversion has run in this bean yet, so it is
				// created before the timeout error is recorded.
				if (this.errorMap == null)
				{
					this.errorMap = new LinkedHashMap<String, Object[]>();
				}
				this.errorMap.put("viewingServices.convertDocError", new Object[] {errorMessage});
			}
		}
		catch (Throwable e)
		{
			// As in writePage, socket errors are only logged. An HttpException from fetching the
			// content becomes httpErrorOnRetrieve with the status code and message, and running
			// out of memory is recorded without parameters.
			if (e instanceof SocketException || (e.getCause()!=null && e.getCause() instanceof SocketException) 
					|| (e.getCause()!=null && e.getCause().getCause()!=null && e.getCause().getCause() instanceof SocketException))
			{
				logInfo(this, methodName, loggingContext, "socket exception: " + e.getMessage());
			}
			else
			{
				logError(this, methodName, loggingContext, e);
				if (e instanceof OutOfMemoryError)
				{
					errorMap.put("viewingServices.writePageOutOfMemory", null);
				}
				else if (e instanceof HttpException)
				{
					HttpException httpException = (HttpException)e;
					errorMap.put("viewingServices.httpErrorOnRetrieve", new Object[] {Integer.toString(httpException.getStatusCode()), httpException.getMessage()});
				}
				else
				{
					errorMap.put("viewingServices.convertDocError", new Object[] {e.getClass().getName() + ": " + e.getMessage()});
				}
			}
		}
		logExit(this, methodName, loggingContext);
		// Every failure path ends here with null, and the response-writing path returns null as
		// well.
		return null;
	}

	/**
	 * Convert a single document using the provided docURLString, and either write the converted
	 * document to the response (if jsonRequest == false), or store the document in a session temp
	 * file and return a cacheId that can be used to retrieve the document (if jsonRequest == true).
	 * 
	 * If a failure occurs, return null.
	 * 
	 * @param cookieProperty cookie property string to propagate onto the HTTP session
	 * @param contextURL contextURL to use when resolving relative URLs
	 * @param docURLString URL for the document
	 * @param contentType Content-Type override, removed from docURL
	 * @param serverType server type to be used to connect to the repository
	 * @param targetContentType intended conversion format e.g.(given "text/html;stripcontent=all", the
	 *   target content type would be "text/html")
	 * @param jsonRequest Indicates if the request originated from the js desktop
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param allowCompression compression setting
	 * @param partNumberValue selectpage part
	 * @return cacheId with which the document can be accessed in the HttpSession temp file if jsonRequeset == true, else null
	 */
	private String convertDocumentContent(String cookieProperty, URL contextURL, String docURLString,
		String contentType,	String serverType, String targetContentType, boolean jsonRequest, HttpServletRequest request, HttpServletResponse response,
		boolean allowCompression, String partNumberValue)
	{
		final String methodName = "convertDocumentContent";
		logEntry(this, methodName, loggingContext);
		logInfo(this, methodName, loggingContext, "contextURL=" + contextURL.toString() +
			" docURLString=" + docURLString + 
			" contentType=" + contentType + 
			" targetContentType=" + targetContentType);
		init(request.getSession().getServletContext());
		try
		{
			if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
			{
			    DroppableDocument droppableDocument = null;
				try
				{
					String cacheId = null;
					// A new map for each conversion, read by the caller while it still holds the
					// lock.
					this.errorMap = new LinkedHashMap<String, Object[]>();
                    this.bcl = BaseCancelListener.get(request);
                    droppableDocument = loadDocument(cookieProperty, contextURL, docURLString, contentType, serverType, this.loggingContext, request, response, targetContentType, partNumberValue);
                    CMBDocument cmbDocument = droppableDocument.getDocument();
                    if (targetContentType != null)
                    {
                        this.streamingDocServices.setPreferredFormats(new String[]{targetContentType});
                    }
                    else
                    {
                        this.streamingDocServices.setPreferredFormats(new String[]{"text/html", "text/plain"});
                    }

					// The original file name comes from the load information that loadDocument
					// stored under the document's hashCode.
					DocLoadInfo docLoadInfo = docLoadInfoMap.get(cmbDocument.hashCode());
					String originalFileName = docLoadInfo.getOriginalFileName();
					String errorMessage = null;

                    if (cmbDocument.getWriteMimeType() == null)
                    {
                        logInfo(this, methodName, loggingContext, "Cannot convert document to requested mimetype");
                        // The localized text is only logged further down. What callers see is the
                        // errorMap entry chosen from the disposition parameter.
                        errorMessage = MessageUtil.getMessage(request, "viewingServices.cannotConvert", new String[] {cmbDocument.getMimeType(), targetContentType});
                    }
                    else
                    {	
						String mimeType = cmbDocument.getWriteMimeType();
						String contentDisposition = null;
						String fileName = originalFileName;
						// In this branch the MIME type is always non-null. The download name gets
						// the target's extension and is put into a Content-Disposition value.
						if (mimeType != null)
						{
	                    	if (fileName.lastIndexOf('.') > -1)
	                    	{
	                    		// Remove extension
	                    		fileName = fileName.substring(0, fileName.lastIndexOf('.'));
	                    	}
							fileName += "." + MimeTypeUtil.getExtFromMimeType(mimeType);
							contentDisposition = Util.getContentDispositionHeader(request, fileName);
						}

						logInfo(this, methodName, loggingContext, "Converting document to type " + mimeType);
						try
						{
							if (!isRequestCancelled())
							{
								// For JSON requests, the result is written to a temporary .tmp
								// file and added to the session cache, unless the request was
								// cancelled meanwhile. The finally block closes the stream and
								// deletes the temp file.
								if (jsonRequest)
								{
									// Save conversion results to session temp file and return the cacheId
									File tempFile = FileUtil.createTempFile( "ContentNavigator", ".tmp");
									OutputStream outStream = null;
									try
									{
										outStream = new FileOutputStream(tempFile);
										cmbDocument.write(outStream, request.getContextPath() + "/jaxrs/getConvertedDocumentResource?docUrl=" + encodeDocUrl(request, docURLString) + "&resourceId=");
										outStream.close();
										if (isRequestCancelled())
										{
											logInfo(this, methodName, loggingContext, "Request cancelled, cleaning up temp file.");
											tempFile.delete();
										}
										else
										{
											cacheId = CachedResourceManagerSessionBean.addContentToCache(request, tempFile, mimeType, fileName);
										}
									}
									finally
									{
										if (outStream != null)
										{
											try
											{
												outStream.close();
											}
											catch (IOException ioe) {/* ignore */}
										}
										tempFile.delete();
									}
								}
								else
								{
								    // Write results directly to the response
	                                OutputStream outStream = new ConversionOutputStream(response, mimeType, contentDisposition, allowCompression);
	                                cmbDocument.write(outStream, request.getContextPath() + "/jaxrs/getConvertedDocumentResource?docUrl=" + encodeDocUrl(request, docURLString) + "&resourceId=");
	                                outStream.flush();
	                                outStream.close();
								}
							}
							else
							{
								logInfo(this, methodName, loggingContext, "Request cancelled.");
							}
							logInfo(this, methodName, loggingContext, "Converted document successfully");
						} 
						catch (CMBDocumentEngineException cmbee) 
						{
							logError(this, methodName, loggingContext, "Conversion failed for document: " + cmbee.getLocalizedMessage());
							// When checkDoNotRepeat records the failure, a timeout becomes
							// convertTimedOut and any other error becomes convertDocError. Any
							// other engine failure sets errorMessage, which is turned into a
							// cannotConvert entry below.
							if (checkDoNotRepeat(cmbee, docURLString, targetContentType, this.loggingContext))
							{
								if (cmbee.getErrorData() instanceof TimeoutException)
								{
									errorMap.put("download.convertTimedOut", new Object[] {originalFileName});
								}
								else
								{
									errorMap.put("viewingServices.convertDocError", new Object[] {cmbee.getLocalizedMessage()});
								}
							}
							else
							{
                                errorMessage = MessageUtil.getMessage(request, "viewingServices.cannotConvert", new String[] {cmbDocument.getMimeType(), targetContentType});
							}
                            //release the document
                            dropDocument(droppableDocument);
                            droppableDocument = null;
						}
					}

					if (errorMessage != null)
					{
						String disposition = request.getParameter("disposition");
						// With an attachment disposition, the user sees the download form of the
						// error, with the file name and the upper-case source extension. Otherwise
						// the error names the source and target MIME types.
						if (disposition != null && disposition.equals("attachment"))
						{
							errorMap.put("download.cannotConvert", new Object[] 
							{originalFileName, 
							MimeTypeUtil.getExtFromMimeType(cmbDocument.getMimeType()).toUpperCase()});
						}
						else
						{
							errorMap.put("viewingServices.cannotConvert", new Object[] {cmbDocument.getMimeType(), targetContentType});
						}

						logDebug(this, methodName, request, "errorMessage: " + errorMessage);
                        //release the document.  This function checks for null.
                        dropDocument(droppableDocument);
                        droppableDocument = null;
                    }
                    else
                    {
                    	// release the droppable document unless it is cached
                    	if (!isDroppableDocumentCached(request, docURLString))
                    	{
                    		dropDocument(droppableDocument);
                    		droppableDocument = null;
                    	}
                    } 

                    // The result is null for the response path and for cancelled requests. It is a
                    // cache id only when the JSON path cached a file.
                    return cacheId;
				}
				catch (Throwable e)
				{
					logError(this, methodName, loggingContext, e);
		            // Errors not caught above, such as a failed load, are sorted as in
		            // convertDocumentsContent, and the document is dropped.
		            if (e instanceof OutOfMemoryError)
		            {
		                errorMap.put("viewingServices.writePageOutOfMemory", null);
		            }
		            else if (e instanceof HttpException)
		            {
		            	HttpException httpException = (HttpException)e;
		            	errorMap.put("viewingServices.httpErrorOnRetrieve", new Object[] {Integer.toString(httpException.getStatusCode()), httpException.getMessage()});
		            }
		            else
                    {
		            	errorMap.put("viewingServices.convertDocError", new Object[] {e.getClass().getName() + ": " + e.getMessage()});
                    }
                    //release the document.  This function checks for null.
                    dropDocument(droppableDocument);
                    droppableDocument = null;
				}
				finally
				{
					this.streamingDocServicesLock.unlock();
				}
			}
			else
			{
				String errorMessage = "Timed out waiting for CMBStreamingDocServices";
				if (this.errorMap == null)
				{
					this.errorMap = new LinkedHashMap<String, Object[]>();
				}
				this.errorMap.put("viewingServices.convertDocError", new Object[] {errorMessage});
				logError(this, methodName, loggingContext, errorMessage);
			}
		}
		catch (Throwable e)
		{
			// Reached when tryLock is interrupted or the finally block fails.
			logError(this, methodName, loggingContext, e);
			this.errorMap.put("viewingServices.convertDocError", new Object[] {e.getClass().getName() + ": " + e.getMessage()});
		}
		logExit(this, methodName, loggingContext);
		return null;
	}

	/**
	 * Converts the document at the URL and returns the converted content.
	 */
	public PluginDocumentContent convertDocument(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType, String targetContentType, boolean jsonRequest, HttpServletRequest request, HttpServletResponse response, boolean allowCompression) throws Exception
	{
		// Like the form below, but the converted content is returned (from the session's resource
		// cache) instead of its cache id being handed to a mediator; null when nothing was converted.
		String cacheId = convertDocumentContent(cookieProperty, contextURL, docURLString, contentType, serverType, targetContentType,
			jsonRequest, request, response, allowCompression, request.getParameter("part_number"));
		// Nothing has been converted when the result went to the response or failed, so null is
		// returned then. The content wraps the request's existing session, which getSession(false)
		// does not create.
		return (cacheId != null) ? new ConvertedDocumentContent(request.getSession(false), cacheId) : null;
	}

	/**
	 * Convert a single document using the provided docURLString, and write the converted document into
	 * an HttpServletResponse (if jsonRequest == false), or store the document in a session temp
	 * file and pass its cacheId to the mediator (if jsonRequest == true)
	 * @param cookieProperty cookie property string to propagate onto the HTTP session
	 * @param contextURL contextURL to use when resolving relative URLs
	 * @param docURLString URL for the document
	 * @param contentType Content-Type override, removed from docURL
	 * @param serverType server type to be used to connect to the repository
	 * @param targetContentType intended conversion format e.g.(given "text/html;stripcontent=all", the target content type would be "text/html")
	 * @param documentConversionMediator receives the cache id and errors
	 * @param jsonRequest Indicates if the call originated from the desktop app or viewing services.
	 * @param request HTTP request
	 * @param response HTTP response
	 * @param allowCompression compression setting
	 */
	public void convertDocument(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType, String targetContentType, DocumentConversionMediator documentConversionMediator, boolean jsonRequest, HttpServletRequest request, HttpServletResponse response, boolean allowCompression)
	{
		final String methodName = "convertDocument";
		String partNumberValue = request.getParameter("part_number");
		// The lock is held until errorMap has been copied to the mediator, as in the zip form of
		// convertDocuments.
		boolean locked = lockUntilErrorsRead(request, methodName);
		try
		{
		String cacheId = convertDocumentContent(cookieProperty, contextURL, docURLString, contentType, serverType, targetContentType,
			jsonRequest, request, response, allowCompression, partNumberValue);

		if (cacheId != null)
		{
			// Hand the cache id of the converted content to the mediator.
			documentConversionMediator.setPackagedContentCacheId(cacheId);
		}

		if (errorMap.size() > 0)
		{
			Iterator entryIterator = errorMap.entrySet().iterator();
			while (entryIterator.hasNext())
			{
				Map.Entry<String, Object[]> entry = (Map.Entry)entryIterator.next();
				Object[] values = entry.getValue();

				if (values != null)
				{
					// cannotConvert also sets the download attributes from its two values, the
					// file name and the upper-case extension.
					if (entry.getKey().equals("download.cannotConvert"))
					{
						request.setAttribute("downloadConversion", "true");
						request.setAttribute("downloadFileName", values[0]);
						request.setAttribute("downloadFileType", values[1]);
					}
					documentConversionMediator.addError(entry.getKey(), values);
				}
				else
				{
					documentConversionMediator.addError(entry.getKey());
				}
			}
			
		}
		}
		finally
		{
			if (locked)
			{
				this.streamingDocServicesLock.unlock();
			}
		}

		logExit(this, methodName, loggingContext);
	}
	/**
	 * DocInfo contains connection information needed to reconnect to the document
	 * and information specific to the retrieved document (e.g. content length, 
	 * content type, etc.)
	 *
	 */
	public static class DocInfo {
		/**
		 * From a URL connection this is the Content-Length header, which URLConnection reports as
		 * -1 when the header is absent.
		 */
		public int contentLength;
		public String contentType;
		public String contentEncoding;
		/**
		 * Number of content parts. The code below raises values under 1 to 1, or sets 1 when there
		 * is no part header.
		 */
		public int partCount;
		/**
		 * The OnDemand segment count and the page counts in the two fields that follow are used by
		 * DocumentLoader only when the server type is "od".
		 */
		public int odPartCount;
		public int odPartPageCount;
		public int odPartLastPageCount;
		/**
		 * The connection and the repository object are kept so that getPartLocally can fetch
		 * further parts of the same document.
		 */
		public Object connectionObject;
		public Object documentObject;
		private String repositoryId;
		private List partContentType; // content types of the parts, used to verify that all parts
										//  of a multi-part document can be processed.
		private Object redactionContext; // the P8 context that indicates that redaction
										// should be used.

		public DocInfo() {
		}
		/**
		 * Only this constructor creates partContentType. getContentLocally fills it and
		 * DocumentLoader reads it, and the no-argument constructor leaves it null.
		 */
		public DocInfo(String contentType) {
			this.partContentType = new ArrayList();
			this.contentType=contentType;
		}
	}

	/**
	 * Loads document into CMBDocument
	 * @param cookieProperty
	 * @param contextURL
	 * @param docURLString
	 * @param contentType
	 * @param serverType
	 * @param loggingContext
	 * @param partNumberValue 
	 * @return the loaded document
	 * @throws Exception
	 */
	private DroppableDocument loadDocument(String cookieProperty, URL contextURL, String docURLString, String contentType, String serverType, LoggingContext loggingContext, HttpServletRequest request, HttpServletResponse response, String op, String partNumberValue) throws Exception
	{
		// Returns a cached document when the request has a pageImageCacheId and the soft reference
		// still holds it. Otherwise the content is fetched, loaded into the engine, wrapped,
		// optionally cached, and its load information recorded. Blocked URLs and lock timeouts
		// raise an Exception.
		final String methodName = "loadDocument";
		logEntry(this, methodName, loggingContext);
		// A URL that timed out earlier for the same op is refused before any network or repository
		// access.
		if (!doNotRepeat(docURLString, op))
		{
			// Callers already hold this lock, so the reentrant tryLock succeeds at once. It still
			// protects this method if it is reached without the lock.
			if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
			{
				try
				{
					CMBDocument cmbDocument = null;
					DroppableDocument droppableDocument = null;
					String cacheId = request.getParameter("pageImageCacheId");
					if (cacheId == null)
					{
						cacheId = (String) request.getAttribute("pageImageCacheId");
					}
					this.bcl = BaseCancelListener.get(request);
					String cacheKey = docURLString + cacheId;
					// Without a cache id, no lookup is made and every call loads the document
					// again.
					SoftReference<DroppableDocument> docSoftRef = (cacheId!=null) ? docURLtoDocMap.get(cacheKey) : null;
					if (docSoftRef != null)
					{

						droppableDocument = docSoftRef.get();
    					if (droppableDocument != null)
					{
						cmbDocument = droppableDocument.getDocument();
							logInfo(this, methodName, loggingContext, "Soft reference found for document, reusing previously loaded document");
						}
					}
					if (docSoftRef == null || cmbDocument == null)
					{
						logInfo(this, methodName, loggingContext, "Soft reference not found or invalid, loading document");
                        InputStream instream = null;

						if(docURLString.contains("/getDocument.do"))
						{ // make the URL relative to this application and retrieve the content locally
							int i = docURLString.lastIndexOf("/", docURLString.indexOf("/getDocument.do") -1);
							String nonAppDocURLString = docURLString.substring(i);
							String path = contextURL.getPath();
							String appName = path.substring(0, path.substring(1).indexOf("/")+1);
							docURLString = appName + nonAppDocURLString;
							request.setAttribute("retrieveLocally", "true");
						}
						else if(docURLString.contains("/jaxrs"))
						{ // make the URL relative to this application and retrieve the content locally
							// A jaxrs URL keeps everything from "/jaxrs" onward. For example,
							// navigator/jaxrs/p8/getDocument?docid=1 becomes
							// /navigator/jaxrs/p8/getDocument?docid=1 when the context path starts
							// with /navigator.
							int i = docURLString.lastIndexOf("/", docURLString.indexOf("/jaxrs"));
							String nonAppDocURLString = docURLString.substring(i);
							String path = contextURL.getPath();
							String appName = path.substring(0, path.substring(1).indexOf("/")+1);
							docURLString = appName + nonAppDocURLString;
							request.setAttribute("retrieveLocally", "true");
						}
						URL docURL;
						try
						{
							// The parameters are added with "&", so the URL is expected to have a
							// query already. OnDemand documents also ask for segment information,
							// so that they can be loaded segment by segment.
							if (serverType != null && serverType.equals("od"))
							{
								// for onDemand, we want the document to be segmentable
								logInfo(this, methodName, loggingContext, "Adding transform=native and include_segment_info to Url for OD");
								docURL = new URL(contextURL, docURLString + "&transform=native&include_segment_info=true");
							}
							else
							{
								logInfo(this, methodName, loggingContext, "Adding transform=native");
								docURL = new URL(contextURL, docURLString + "&transform=native");
							}
							// The resolved URL must have the same scheme, host and port as the
							// request's context URL, or be a file under the temp root. Anything
							// else is refused.
							if (!isSameOrigin(contextURL, docURL))
							{
								logInfo(this, methodName, loggingContext, "The docURL does not refer to the application server.  Throwing illegal argument exception");
								throw new IllegalArgumentException("Not able to open document at URL: " + docURLString);
							}
						}
						catch (MalformedURLException e)
						{
							// A string that cannot be parsed as a URL is looked up as a classpath
							// resource. A missing resource gives null, which the check below
							// rejects.
							logInfo(this, methodName, loggingContext, "MalformedURLException -- assuming local resource");
							// docURLString could be a resource in our jar
							docURL = this.getClass().getResource("/" + docURLString);
						}
						if (docURL == null)
						{
							logInfo(this, methodName, loggingContext, "The docURL could not be formed.  Throwing illegal argument exception");
							throw new IllegalArgumentException("Not able to open document at URL: " + docURLString);
						}


				        DocInfo docInfo = new DocInfo(contentType);
				        DocumentLoader docLoader = null;
				        CMBDocument loadedCmbDocument = null;
				        Locale clientLocale = Util.getLocale(request);

						// Local retrieval applies when the parameter or attribute retrieveLocally
						// is "true", as set above for rewritten URLs. It runs while synchronized
						// on the object that getSynchObject returns.
						if (retrieveLocally(request))
						{
							// retrieve the content directly from the repository
							synchronized ( getSynchObject(request, docURLString) )
							{
								instream = getContentLocally(docURLString, docURL, cookieProperty, serverType, request, response, docInfo);						   
								if (instream != null)
								{
									docLoader = new DocumentLoader(instream, docInfo, loggingContext);
									loadedCmbDocument = docLoader.loadDocument(serverType, loggingContext, clientLocale, partNumberValue, streamingDocServices);
								}
							}
						}

						// When local retrieval was not requested, or it returned no stream, the
						// content is fetched over the URL connection with the cookie header.
						if ( docLoader == null )
						{
							instream = getContentFromService( docURLString, docURL, cookieProperty, request, docInfo );
							docLoader = new DocumentLoader(instream, docInfo, loggingContext);
							loadedCmbDocument = docLoader.loadDocument(serverType, loggingContext, clientLocale, partNumberValue, this.streamingDocServices);
						}

						// get cmbDocument
						cmbDocument = loadedCmbDocument;
						// The wrapper ties the document to this engine and lock so that dropping
						// it can release it in the engine.
						droppableDocument = new DroppableDocument(this.streamingDocServices, this.streamingDocServicesLock, cmbDocument);
						
						if (cacheId != null)
						{
							logDebug(this, methodName, loggingContext, "Document content is being added to soft reference cache.");
							logDebug(this, methodName, loggingContext, "Cache key is: " + cacheKey);
							docSoftRef = new SoftReference<DroppableDocument>(droppableDocument);
							// Both maps receive the same SoftReference. Adding to docList may
							// evict and drop its least recently used document.
							docList.put(cacheKey, docSoftRef);
							docURLtoDocMap.put(cacheKey, docSoftRef);
						}
						DocLoadInfo docLoadInfo = new DocLoadInfo(cookieProperty, contextURL, docURLString, contentType, serverType, docLoader.partCount, docLoader.partPageCount, docLoader.lastPartPageCount, loggingContext, docInfo.connectionObject, docInfo.documentObject, docInfo.repositoryId);
						// The request attribute filename, set by whichever retrieval method ran,
						// becomes the original file name used for conversion output names.
						docLoadInfo.setOriginalFileName((String)request.getAttribute("filename"));
						// Stored under the document's hashCode. getDocLoadInfo and the conversion
						// methods look it up under that key.
						this.docLoadInfoMap.put(cmbDocument.hashCode(), docLoadInfo);

						SubRequestThread subRequestThread = (SubRequestThread)request.getAttribute("SubRequestThread");
						// When a SubRequestThread is present on the request, page 1 is validated
						// and the thread is joined so that it has finished before the document is
						// returned. An interruption of the join is ignored.
						if (subRequestThread != null) {
							// Validate the first page, then wait for the sub-request to finish.
							cmbDocument.getPage(1).isValid();
							try
							{
								subRequestThread.join();
							}
		    		        catch (InterruptedException e) {/* ignore */}
						}
					}
					return droppableDocument;
			}
			finally
			{
					this.streamingDocServicesLock.unlock();
		}
			}
			else
			{
				String errorMsg = "Timed out waiting for CMBStreamingDocServices";
				logError(this, methodName, loggingContext, errorMsg);
				throw new Exception(errorMsg);
			}
		}
		else
		{
			String errorMsg = "Failed conversion has been blocked for document URL: " + docURLString;
			logError(this, methodName, loggingContext, errorMsg);
			throw new Exception(errorMsg);
		}
	}

    private static boolean isSameOrigin(URL contextURL, URL docURL)
    {
        // Either URL being null fails the check.
        if (contextURL == null || docURL == null)
        {
            return false;
        }
        // the application's own temporary files, such as the cover page of a print
        if (docURL.getProtocol().equals("file"))
        {
            // A file URL passes only if its path, after normalizing away "..", stays under the
            // temp root. For example, a path that climbs out of the temp root with ".." fails.
            return new File(docURL.getPath()).toPath().normalize().startsWith(FileUtil.getTempRoot().toPath());
        }
        int contextPort = (contextURL.getPort() == -1) ? contextURL.getDefaultPort() : contextURL.getPort();
        int docPort = (docURL.getPort() == -1) ? docURL.getDefaultPort() : docURL.getPort();
        return contextURL.getProtocol().equalsIgnoreCase(docURL.getProtocol())
            && contextURL.getHost().equalsIgnoreCase(docURL.getHost())
            && contextPort == docPort;
    }

    /**
     * An inner class so that its logging can use the bean's loggingContext. It releases documents
     * from the engine when the list evicts them.
     */
    private class LRUDocList extends LRUMap 
    {
        private static final long serialVersionUID = 1L;

    	public LRUDocList(int maxSize)
    	{
    		super(maxSize);
    	}

    	@SuppressWarnings("unchecked")
		protected boolean removeLRU(AbstractLinkedMap.LinkEntry entry)
    	{
			// Returning false when the soft reference has already been cleared tells LRUMap to
			// keep that entry and add the new one anyway, so the list can grow beyond its size.
			boolean dropped = false;
        		SoftReference<DroppableDocument> softReference = (SoftReference<DroppableDocument>)entry.getValue();
    		Object value = softReference.get();
    		if (value instanceof DroppableDocument)
    		{
			logDebug(this, "removeLRU", loggingContext, "Dropping LRU key: " + entry.getKey());
    			DroppableDocument droppableDocument = (DroppableDocument)value;
			// The reference is cleared before the drop. docURLtoDocMap holds the same
			// SoftReference object, so its next lookup finds null and loads the document again.
			softReference.clear();
    			droppableDocument.dropDocument();
				dropped= true;
			} 
			return dropped;

    	}


    }

	public void valueBound(HttpSessionBindingEvent arg0)
	{
		// no action
		
	}

	public void valueUnbound(HttpSessionBindingEvent arg0)
	{
		// clean up Conversion Service objects
        final String methodName = "valueUnbound";
        logEntry(this, methodName, loggingContext);
		boolean locked = false;
        try
        {
            if (this.streamingDocServices != null)
        	{
            	// tryLock without a timeout never waits. If another thread is using the engine, a
            	// warning is logged and the cleanup runs anyway.
            	locked = this.streamingDocServicesLock.tryLock();
                if (!locked)
                {
            		logWarning(this, methodName, loggingContext, "Session terminating while CMBStreamingDocServices is in use.");
                }
        		// Queued documents are dropped first, and then the engine itself is shut down.
        		this.streamingDocServices.cleanup();
        		this.streamingDocServices.terminate();
        	}
        }
        finally
        {
        	if (locked)
        	{
                this.streamingDocServicesLock.unlock();
        	}
        }
        logExit(this, methodName, loggingContext);
	}

	public static void clearDoNotRepeat()
	{
		// Clears the blocked URLs of every session at once.
		DocServicesSessionBean.doNotRepeatURLs.clear();
	}

	public static List<ErrorDetail> getErrorDetails()
	{
		// Returns a new list filled from the shared map. Later changes to the map do not change a
		// list already returned.
		List<ErrorDetail> errorDetails = new ArrayList<ErrorDetail>();
		errorDetails.addAll(DocServicesSessionBean.doNotRepeatURLs.values());
		return errorDetails;
	}
	
	public static class ErrorDetail
	{
		/**
		 * The time the entry is created, which is when checkDoNotRepeat recorded the failure.
		 */
		Date timestamp = new Date();
		DateFormat dateFormat;
		String docUrl;
		String op;
		LoggingContext loggingContext;

		ErrorDetail(String docUrl, String op, LoggingContext loggingContext)
		{
			this.docUrl = docUrl;
			this.op = op;
			this.loggingContext = loggingContext;
			// The format is month/day/two-digit year, then hours:minutes:seconds:milliseconds and
			// the zone, shown in the server's default time zone.
			this.dateFormat = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS z");
			this.dateFormat.setTimeZone(TimeZone.getDefault());
		}

		public String getUserId()
		{
			return this.loggingContext.getUserId();
		}
		public String getRemoteHost()
		{
			return this.loggingContext.getRemoteHost();
		}
		public String getOp()
		{
			return this.op;
		}
		public String getDocUrl()
		{
			return this.docUrl;
		}
		public String getTimestamp()
		{
			return this.dateFormat.format(timestamp);
		}
	}

	private boolean checkDoNotRepeat(CMBDocumentEngineException exc, String docUrl, String op, LoggingContext loggingContext)
	{
		// Only two kinds of error data block repeats: the export status SCCERR_PROCTIMEOUT and a
		// TimeoutException. Every other engine failure returns false and records nothing.
		Object errorData = exc.getErrorData();
		boolean doNotRepeat = false;
		if (errorData instanceof ExportStatusCode)
		{
			ExportStatusCode exportStatus = (ExportStatusCode)errorData;
			doNotRepeat = exportStatus == ExportStatusCode.SCCERR_PROCTIMEOUT;
		}
		if (errorData instanceof TimeoutException)
		{
			doNotRepeat = true;
		}
		if (doNotRepeat)
		{
			DocServicesSessionBean.doNotRepeatURLs.put(getKey(docUrl, op), new ErrorDetail(docUrl, op, loggingContext));
		}
		return doNotRepeat;
	}
	private boolean doNotRepeat(String docUrl, String op)
	{
		// The doNotRepeat property only decides whether blocking is enforced. checkDoNotRepeat
		// keeps recording failures even when it is off.
		return this.doNotRepeat && DocServicesSessionBean.doNotRepeatURLs.containsKey(getKey(docUrl, op));
	}

	private String getKey(String docUrl, String op)
	{
	    // The key joins op and the document id. For example, op "application/pdf" and docid "123"
	    // give "application/pdf::123", and the viewing calls that pass an empty op give "::123".
	    // Without a docid parameter, the whole URL stands in for the id.
	    Map<String, String> docUrlMap = Util.getParameterMap(docUrl);
	    String docId = docUrlMap.get("docid");
	    if (docId == null)
	    {
	        docId = docUrl;
	    }
		return op + "::" + docId;
	}

	String getContentType(String docURLString, String contentType)
	{
		final String methodName = "getContentType";
		logEntry(this, methodName, loggingContext);

		// set content type
		if (contentType != null)
		{
		    // Strip encoding from ContentType
		    if (contentType.indexOf(';') > 0)
		    {
		        // Parameters are removed from the type, so "text/html; charset=UTF-8" becomes
		        // "text/html".
		        contentType = contentType.substring(0, contentType.indexOf(';')).trim();
		    }
			logDebug(this, methodName, loggingContext, "Using content type as supplied: " + contentType);
		}
		if(contentType == null ||
			contentType.equals("application/binary")||
			contentType.equals("content/unknown"))
		{ //if contenttype not set or generic, then guess by extension
			// A missing or generic type is guessed from the three characters after the last dot in
			// the URL. For example, report.html gives "htm" and so text/html, while photo.jpeg
			// gives "jpe", which matches no branch and falls back to application/binary.
			String extension = docURLString.substring(docURLString.lastIndexOf('.')+1,
				docURLString.lastIndexOf('.')+4);
			contentType = guessContentType(extension);
			logDebug(this, methodName, loggingContext, "Guessing content type from extension " + extension + ": " + contentType);
		}
		logExit(this, methodName, loggingContext);
		return contentType;
	}
	
	/**
	 * getContentEncoding checks the URLConnection and attempts to determine
	 * the best content encoding (such as Shift_JIS, etc.) for the document.
	 * @param docUrlConnection is the URLConnection hooked to the server.
	 * @return string with the best known content encoding for the passed in document url connection
	 */
	private String getContentEncoding(URLConnection docUrlConnection)
	{
		// The Content-Encoding header is used first. Otherwise the charset parameter of the
		// content type is used, so "text/plain; charset=Shift_JIS" yields "Shift_JIS".
		String contentEncoding = docUrlConnection.getContentEncoding();
		if (contentEncoding == null)
		{
			String contentType = docUrlConnection.getContentType();
			if (contentType != null && contentType.indexOf("charset=") > 0)
			{
				contentEncoding = contentType.substring(contentType.indexOf("charset=") + "charset=".length()).trim();
			}
		}
		return getContentEncoding(contentEncoding);
	}

	/**
	 * getContentEncoding checks that the content encoding is set, if not
	 * it will use the default content encoding.
	 * @param returnedContentEncoding the content encoding to use
	 * @return the default content encoding to use
	 */
	private String getContentEncoding(String returnedContentEncoding)
	{
		String contentEncoding = returnedContentEncoding;
		if (contentEncoding == null)
		{
			// With no encoding known, the platform's default writer encoding is used.
			contentEncoding = new OutputStreamWriter(new ByteArrayOutputStream()).getEncoding();
		}
		return contentEncoding;
	}

	private String guessContentType(String extension)
	{
		String contentType;
		// Matching ignores case. An extension not in the list gives application/binary.
		extension = extension.toLowerCase();
		if (extension.equals("gif"))
		{
			contentType = "image/gif";
		}
		else if (extension.equals("jpg") || extension.equals("jpeg"))
		{
			contentType = "image/jpeg";
		}
		else if (extension.equals("tif") || extension.equals("tiff"))
		{
			contentType = "image/tiff";
		}
		else if (extension.equals("pdf"))
		{
			contentType = "application/pdf";
		}
		else if (extension.equals("mda"))
		{
			contentType = "application/vnd.ibm.modcap";
		}
		else if (extension.equals("afp"))
		{
			contentType = "application/afp";
		}
		else if (extension.equals("txt"))
		{
			contentType = "text/plain";
		}
		else if (extension.equals("htm") || extension.equals("html"))
		{
			contentType = "text/html";
		}
		else if (extension.equals("rtf"))
		{
			contentType = "text/richtext";
		}
		else if (extension.equals("doc"))
		{
			contentType = "application/msword";
		}
		else if (extension.equals("ppt"))
		{
			contentType = "application/vnd.ms-powerpoint";
		}
		else if (extension.equals("lwp"))
		{
			contentType = "application/vnd.lotus-wordpro";
		}
		else if (extension.equals("123"))
		{
			contentType = "application/vnd.lotus-1-2-3";
		}
		else if (extension.equals("prz"))
		{
			contentType = "application/vnd.lotus-freelance";
		}
		else if (extension.equals("xls"))
		{
			contentType = "application/vnd.ms-excel";
		}
		else if (extension.equals("wp"))
		{
			contentType = "application/wordperfect5.1";
		}
		else if (extension.equals("bmp"))
		{
			contentType = "image/bmp";
		}
		else if (extension.equals("pcx"))
		{
			contentType = "image/pcx";
		}
		else if (extension.equals("dcx"))
		{
			contentType = "image/dcx";
		}
		else if (extension.equals("xml"))
		{
			contentType = "text/xml";
		}
		else if (extension.equals("lin"))
		{
			contentType = "application/line";
		}
		else
		{
			contentType = "application/binary";
		}
		return contentType;
	}

	public DocLoadInfo getDocLoadInfo(CMBDocument document)
	{
		// Returns null when the document was never loaded by this bean or when cleanup has removed
		// its entry.
		return docLoadInfoMap.get(document.hashCode());
	}

    private Object getSynchObject(HttpServletRequest request, String docURLString) throws UnsupportedEncodingException
    {
        // A new object gives no mutual exclusion. Only local CM and OnDemand retrievals share an
        // object, obtained per repository from their content utilities. The type is read from the
        // request's serverType parameter, not from loadDocument's argument.
        Object synchObject = new Object();  // Use unique non-pooled object

        if (retrieveLocally(request))
        {
            String repositoryType = request.getParameter("serverType");
            if (repositoryType != null)
            {
                if (repositoryType.equalsIgnoreCase("cm"))
                {
            	    Map<String, String> parameterMap = Util.getParameterMap(docURLString);
            	    String repositoryId = urlDecode(parameterMap.get("repositoryId"));
            	    synchObject = CMContentUtil.getSynchObject(request, repositoryId);
                }
                else if (repositoryType.equalsIgnoreCase("od"))
                {
            	    Map<String, String> parameterMap = Util.getParameterMap(docURLString);
            	    String repositoryId = urlDecode(parameterMap.get("repositoryId"));
            	    synchObject = ODContentUtil.getSynchObject(request, repositoryId);
                }
            }
        }
        return synchObject;
    }

    private boolean retrieveLocally(HttpServletRequest request)
    {
        boolean returnValue = false;
        // The request parameter takes precedence over the attribute. Only the text "true", in any
        // case, counts as true.
        String retrieveLocally = request.getParameter("retrieveLocally");
        if (retrieveLocally == null)
        {
        	// check the request attributes
        	Object oIsLocal = request.getAttribute("retrieveLocally");
        	if (oIsLocal != null && oIsLocal instanceof String)
        	{
        		retrieveLocally = (String)oIsLocal;
        	}
        }
   	    if (retrieveLocally != null)
        {
            returnValue = Boolean.valueOf(retrieveLocally).booleanValue();
        }
        return returnValue;
    }

    private String urlDecode(String value) throws UnsupportedEncodingException
    {
        return (value != null) ? URLDecoder.decode(value, "UTF-8") : null;
    }

    public InputStream getContentLocally(String docURLString, URL docURL, String cookieProperty, String serverType, HttpServletRequest request, HttpServletResponse response, DocInfo docInfo)
		throws UnsupportedEncodingException
    {
		// Exceptions from the repository utilities are logged and leave the stream null, which
		// makes loadDocument fall back to fetching from the service. The part number comes from
		// "element" for P8 and "part_number" for CM, and both default to 0. The OnDemand segment
		// comes from "segment_num" and defaults to -1.
		InputStream instream = null;
        String methodName = "getContentLocally";
        Map<String, String> parameterMap = Util.getParameterMap(docURLString);
		String repositoryId = urlDecode(parameterMap.get("repositoryId"));
        String documentId = urlDecode(parameterMap.get("docid"));
        String repositoryType = serverType;
        int partNum = 0;
        PluginDocumentContent documentContent = null;
        if (repositoryType != null)
        {
        	// Both part counts start at 1 and are overwritten only when the content reports its
        	// own counts.
        	docInfo.odPartCount = 1;
        	docInfo.partCount = 1;
            ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);
            if (repositoryType.equalsIgnoreCase("p8"))
            {
                String p8VsId = urlDecode(parameterMap.get("vsId"));
                String p8Version = parameterMap.get("version");
                partNum = getPartNum(parameterMap, "element", 0);
                try
                {
                    P8Connection p8Connection = P8Util.getConnection(request, repositoryId);
                    Document document = P8ContentUtil.retrieveDocument(request, repositoryId, documentId, p8VsId, p8Version);
                    // When P8 reports a redaction context, the redacted content is returned
                    // instead of the stored content. The context is kept in docInfo so that
                    // getPartLocally does the same for later parts.
                    Object redactionContext = P8ContentUtil.getRedactionContext(request,
                            p8Connection, document, repositoryId, p8VsId, p8Version);
                    if (redactionContext != null)
                    {
                        documentContent = P8ContentUtil.retrieveRedactedContent(
                                redactionContext, document, partNum);
                    }
                    else
                    {
                        documentContent =  P8ContentUtil.retrieveContent(p8Connection, document, partNum);
                    }
                    docInfo.connectionObject = p8Connection;
                    docInfo.documentObject = document;
                    docInfo.repositoryId = repositoryId;
                    docInfo.redactionContext = redactionContext;
                }
                catch (Exception exc)
                {
                    logError(this, methodName, request, exc);
                }
            }
            else if (repositoryType.equalsIgnoreCase("cm"))
            {
                partNum = getPartNum(parameterMap, "part_number", 0);
                try
                {
                    Object connection = CMUtil.getConnection(request.getSession(), repositoryType, repositoryId);
                    boolean usePartFileName = true;
                    // The repository setting for part file names is consulted only when the
                    // request carries a repositoryId parameter. Otherwise part file names stay in
                    // use.
                    String repositoryIdFromRequest =  request.getParameter("repositoryId");
                    if(repositoryIdFromRequest != null)
                    {
    	                RepositoryConfig repositoryConfig = configInterface.getRepositoryConfig(request);
    	                if (repositoryConfig != null)
    	                {
    	                    usePartFileName = repositoryConfig.isUsePartFileName();
    	                }
                    }
                    if (connection != null && connection instanceof CMConnection)
                    {
                        CMItem cmItem =  CMContentUtil.retrieveDocument((CMConnection) connection, loggingContext, repositoryId, documentId, true, true, true, request);
                        documentContent = CMContentUtil.retrieveContent((CMConnection) connection, cmItem, loggingContext, partNum, usePartFileName);
                        docInfo.connectionObject = connection;
                        docInfo.documentObject = cmItem;
                        docInfo.repositoryId = repositoryId;
                    }
                }
                catch (Exception exc)
                {
                    logError(this, methodName, request, exc);
                }

            }
            else if (repositoryType.equalsIgnoreCase("od"))
            {
                int odSegmentNum = getPartNum(parameterMap, "segment_num", -1);
                String transform = parameterMap.get("transform");
                // The template name is URL-decoded and used as the OnDemand folder name. The
                // transform value is passed on as it appears in the URL.
                String odFolderName = URLDecoder.decode(parameterMap.get("template_name"), "UTF-8");
                try
                {
                    Object connection = ODUtil.getConnection(request.getSession(), repositoryType, repositoryId);
                    if (connection != null && connection instanceof ODConnection)
                    {
                        ODConnection odConnection = (ODConnection) connection;
                        ODHit odHit = ODContentUtil.retrieveDocument(odConnection, loggingContext, repositoryId, documentId, odFolderName);
                        documentContent = ODContentUtil.createDocumentContent(configInterface ,odConnection, odHit, loggingContext, repositoryId, odSegmentNum, transform);
                        if (documentContent != null)
                        {
                        	docInfo.odPartCount = documentContent.getNumSegments();
                        	docInfo.odPartPageCount = documentContent.getNumPagesInSegment();
                        	docInfo.odPartLastPageCount = documentContent.getNumPagesInLastSegment();
                            // A reported segment count below 1 is raised to 1.
                            if (docInfo.odPartCount < 1)
                            {
                            	docInfo.odPartCount = 1;
                            }
                        }
                        docInfo.connectionObject = connection;
                        docInfo.documentObject = odHit;
                        docInfo.repositoryId = repositoryId;
                    }
                }
                catch (Exception exc)
                {
                    logError(this, methodName, request, exc);
                }
            }
            else if (repositoryType.equalsIgnoreCase("cmis"))
            {
                try
                {
                    Object connection = CMISUtil.getConnection(request.getSession(),repositoryType, repositoryId);
                    if (connection != null && connection instanceof CMISConnection)
                    {
                        CMISConnection cmisConnection = (CMISConnection) connection;
                        org.apache.chemistry.opencmis.client.api.Document document = CMISContentUtil.retrieveDocument(cmisConnection, loggingContext, repositoryId, documentId);
                        documentContent = CMISContentUtil.retrieveContent(document);
                        docInfo.connectionObject = connection;
                        docInfo.documentObject = document;
                        docInfo.repositoryId = repositoryId;
                    }
                }
                catch (Exception exc)
                {
                    logError(this, methodName, request, exc);
                }
			}
			else if (repositoryType.equalsIgnoreCase("box"))
			{
				try
				{
					BoxConnection connection = BoxContentUtil.getRecoverBoxConnection(request, repositoryId);
					if (connection != null)
					{
						documentId = BoxUtil.getObjectIdentity(documentId);
						BoxFile file = BoxContentUtil.retrieveDocument(request, repositoryId, documentId, false);
						documentContent = BoxContentUtil.retrieveContent(connection, file);	//get document content
						docInfo.connectionObject = connection;
						docInfo.documentObject = file;
						docInfo.repositoryId = repositoryId;
					}
				}
				catch (Exception exc)
				{
					// Only BoxAPIExceptions whose response code is not 401 are logged. Any other
					// failure in this branch leaves documentContent null without logging.
					if (exc instanceof BoxAPIException)
				{
						BoxAPIException bae = (BoxAPIException)exc;
						if (bae.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED)
						{
					logError(this, methodName, request, exc);
				}
			}
		}	
			}	
        }
        if (documentContent != null)
        {
            try
            {
                instream = documentContent.getInputStream();
                docInfo.contentLength = documentContent.getContentSize().intValue();
                docInfo.contentType = getContentType(docURLString, documentContent.getContentType());
                docInfo.contentEncoding = getContentEncoding(documentContent.getTextEncoding());
                docInfo.partCount = documentContent.getContentPartCount();
                if (docInfo.partCount < 0)
                {
                	docInfo.partCount = 1;
                }
                // A CM document requested as part 0 is recorded with a single content type.
                // Otherwise one type is recorded per part, with parts numbered from 1.
                if (repositoryType.equalsIgnoreCase("cm") && partNum == 0)
                {
                	// single content type for the whole CM document
                	docInfo.partContentType.add(documentContent.getContentType());
                }
                else
                {
	                // Save up the content types for each part
	                for (int n=0; n<docInfo.partCount; n++)
	                {
	                    docInfo.partContentType.add(documentContent.getPartContentType(n+1));
	                }
                }
                String fileName = documentContent.getFileName();
                // For P8 repositories configured not to use part file names, the document's own
                // name is used after passing through getValidFileName. An empty or missing name
                // becomes "p8Document".
                if (repositoryType.equalsIgnoreCase("p8"))
                {
                		String repositoryIdFromRequest =  request.getParameter("repositoryId");
                        if(repositoryIdFromRequest != null)
						{
                			RepositoryConfig repositoryConfig = GlobalConfigHelper.getConfigInterface(request).getRepositoryConfig(request);
        					if (repositoryConfig != null && !repositoryConfig.isUsePartFileName() && docInfo != null 
        							&& docInfo.documentObject != null && docInfo.documentObject instanceof Document)
        					{
        						fileName = ((Document)docInfo.documentObject).get_Name();
        						fileName = (fileName == null || fileName.isEmpty()) ? "p8Document" : (Util.getValidFileName(fileName).trim());
        					}
                        }
                }
                // The attribute is set even when the repository gave no name, as "unknown".
                request.setAttribute("filename", (fileName != null ? fileName : "unknown"));
            }
            catch (Exception exc)
            {
                instream = null;
                logError(this, methodName, request, exc);
            }
        }

		return instream;
    }

    public InputStream getPartLocally(Object connectionObject, Object documentObject, String repositoryId, int partNum, DocInfo docInfo) throws UnsupportedEncodingException
    {
        String methodName = "getPartLocally";
		InputStream instream = null;
        PluginDocumentContent documentContent = null;
        // Only P8 and CMIS connections can return a part here. Any other connection, or a null
        // argument, gives a null stream.
        if (connectionObject != null && documentObject != null)
        {
            if (connectionObject instanceof P8Connection)
            {
                try
                {
                    if (docInfo.redactionContext != null)
                    {
                        documentContent = P8ContentUtil.retrieveRedactedContent(
                                docInfo.redactionContext, (Document) documentObject, partNum);
                    }
                    else
                    {
                        documentContent = P8ContentUtil.retrieveContent((P8Connection) connectionObject, (Document) documentObject, partNum);
                    }
                }
                catch (Exception exc)
                {
                    logError(this, methodName, loggingContext, exc);
                }
            }
            else if (connectionObject instanceof CMISConnection)
            {
                documentContent = CMISContentUtil.retrieveContent((org.apache.chemistry.opencmis.client.api.Document) documentObject);
            }
        }
        if (documentContent != null)
        {
            try
            {
                instream = documentContent.getInputStream();
                docInfo.contentLength = documentContent.getContentSize().intValue();
                // Unlike getContentLocally, the content type is stored as the repository reports
                // it, without stripping parameters or guessing from an extension.
                docInfo.contentType = documentContent.getContentType();
                docInfo.contentEncoding = getContentEncoding(documentContent.getTextEncoding());
                docInfo.partCount = documentContent.getContentPartCount();
                if (docInfo.partCount < 0)
                {
                	docInfo.partCount = 1;
                }
            }
            catch (Exception exc)
            {
                instream = null;
                logError(this, methodName, loggingContext, exc);
            }
        }
		return instream;
    }

    private int getPartNum(Map<String, String> parameterMap, String key, int defaultValue)
    {
        // "all" becomes -1 and a number is parsed. A missing or unparseable value keeps the
        // default, so "3" gives 3 and "x" gives defaultValue.
        int partNum = defaultValue;
        String value = parameterMap.get(key);
        if (value != null)
        {
            if (value.equals("all"))
            {
                partNum = -1;
            }
            else
            {
                try
                {
                    partNum = Integer.parseInt(value);
                }
                catch (NumberFormatException exc) {/* ignore */}
            }
        }
        return partNum;
    }

    /**
     * Carries the HTTP status of a failed fetch so that the conversion methods can report the code
     * along with the message.
     */
    public class HttpException extends Exception
    {
    	int statusCode;
    	HttpException (int statusCode, String message)
    	{
    		super(message);
    		this.statusCode = statusCode;
    	}

    	public int getStatusCode()
    	{
    		return this.statusCode;
    	}
    }

    /**
     * Retrieves the content from the docURL, and returns the InputStream for the content.
     * 
     * @param docURLString URL string of the document
     * @param docURL URL of the document
     * @param cookieProperty cookies to send with the request
     * @param request HTTP request, receives the file name attribute
     * @param docInfo receives information about the retrieved content
     * @return the content stream
     * @throws IOException, HttpException 
     * @throws ServletException 
     */
    public InputStream getContentFromService(String docURLString, URL docURL, String cookieProperty, HttpServletRequest request, final DocInfo docInfo) throws IOException, HttpException, ServletException
    {
        // Opens the URL with the session's cookies and fails on any HTTP status other than 200,
        // including 204 and 206. On success it stores the file name on the request, fills docInfo
        // from the response headers and returns the body stream.
        String methodName = "getContentFromService";
    	InputStream instream = null;

    	logInfo(this, "getContentFromService", loggingContext, "Attempting to open the connection to the docURL.");
        logDebug(this, "getContentFromService", loggingContext, "docURL value: " + docURL.toString());
        URLConnection docUrlConnection = docURL.openConnection();
        // do not keep the connection alive
        docUrlConnection.setRequestProperty("Connection", "close");
        if (cookieProperty != null)
        {
        	logInfo(this, "getContentFromService", loggingContext, "Setting COOKIE property");
        	docUrlConnection.setRequestProperty("COOKIE", cookieProperty);
        }

        logInfo(this, "getContentFromService", loggingContext, "Connecting");
        docUrlConnection.connect();

        if (docUrlConnection instanceof HttpURLConnection)
        {
        	HttpURLConnection httpDocUrlConnection = (HttpURLConnection)docUrlConnection;
            if (httpDocUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                // The status code and the server's reason text become the HttpException, which the
                // conversion methods turn into httpErrorOnRetrieve.
                throw new HttpException(httpDocUrlConnection.getResponseCode(), httpDocUrlConnection.getResponseMessage());
            }
        }

        if (request != null)
        {
        	//get the filename from the response header
        	String fileName = "unknown";
			String responseDisposition = docUrlConnection.getHeaderField("Content-Disposition");
			if (responseDisposition != null)
			{
					//check for "filename=" in Content-Disposition header
					if (responseDisposition.indexOf("filename=") > -1)
					{
						// A plain filename parameter wins over the encoded form. A quoted value
						// loses its first and last characters, so "a b.pdf" in quotes becomes a
						// b.pdf.
						fileName = responseDisposition.substring(responseDisposition.indexOf("filename=") + "filename=".length());
						if (fileName.charAt(0) == '"')
						{
							fileName = fileName.substring(1,fileName.length()-1);
						}
					}
					// URL-encoded UTF-8 file name, e.g. filename*=UTF-8''name%E4%B8%AD.docx
					else if (responseDisposition.indexOf("filename*=UTF-8''") > -1)
					{
						// The RFC 5987 form is percent-decoded as UTF-8 after the fixed prefix.
						fileName = responseDisposition.substring(responseDisposition.indexOf("filename*=UTF-8''") + "filename*=UTF-8''".length());
						fileName = URLDecoder.decode(fileName, "utf-8");
					}
			}
            request.setAttribute("filename", fileName);
        }

        logInfo(this, "getContentFromService", loggingContext, "Getting an input stream.");
    	instream =  docUrlConnection.getInputStream();

        if (docInfo != null)
        {
        		docInfo.contentLength = docUrlConnection.getContentLength();
	        	// The content type goes through getContentType, so a missing or generic header is
	        	// replaced by a guess from the URL's extension.
	        	docInfo.contentType = getContentType(docURLString, docUrlConnection.getContentType());
	        	docInfo.contentEncoding = getContentEncoding(docUrlConnection);
	            if (docUrlConnection instanceof HttpURLConnection)
	            {
	            	HttpURLConnection httpDocUrlConnection = (HttpURLConnection)docUrlConnection;

	            	// Missing part and segment headers default to one part and one segment with
	            	// page counts of 0. A segment count below 1 is raised to 1.
	            	docInfo.partCount = httpDocUrlConnection.getHeaderFieldInt("Part-Count", 1);
	            	docInfo.odPartCount = httpDocUrlConnection.getHeaderFieldInt("Segment-Count", 1);
	            	docInfo.odPartPageCount = httpDocUrlConnection.getHeaderFieldInt("Segment-Page-Count", 0);
	            	docInfo.odPartLastPageCount = httpDocUrlConnection.getHeaderFieldInt("Segment-Last-Page-Count", 0);
	            	if (docInfo.odPartCount < 1) docInfo.odPartCount = 1;

	            }
	            else
	            {
	            	// a connection without the part headers (a file of the application): one part
	            	docInfo.partCount = 1;
	            }
        }
    	return instream;
    }

    /**
     * Loads a document stream into the streaming doc services engine.
     */
    private static class DocumentLoader
    {
        InputStream instream;
        DocInfo docInfo;
        int partCount;
        int partPageCount;
        int lastPartPageCount;

        public DocumentLoader(InputStream instream, DocInfo docInfo, LoggingContext loggingContext)
        {
            // With debug logging on, the stream is wrapped so that its close logs the bytes read
            // and the time spent reading.
            if (isDebugLogged())
            {
                instream = new TraceInputStream(instream, loggingContext);
            }
            this.instream = instream;
            this.docInfo = docInfo;
        }
        public CMBDocument loadDocument(String serverType, LoggingContext loggingContext, Locale locale, String partNumberValue, CMBStreamingDocServices streamingDocServices) throws Exception
        {
            // Works out how many parts to load and the encoding to use, then hands the stream to
            // the engine. A null or "all" part number means all parts, and an unparseable number
            // is also treated as all parts.
            String methodName = "loadDocument";

            CMBDocument cmbDocument = null;
            int contentLength = docInfo.contentLength;
            String contentType = docInfo.contentType;
            String contentEncoding = docInfo.contentEncoding;
            partCount = docInfo.partCount;

            boolean isOnDemand = false;
            int partNum = -1;
            if (partNumberValue != null)
            {
            	if (partNumberValue.equals("all"))
                {
                    partNum = -1;
                }
                else
                {
                    try
                    {
                        partNum = Integer.parseInt(partNumberValue);
                    }
                    catch(NumberFormatException e) {}
                }
            }

            if (serverType != null && serverType.equals("od"))
            {
            	isOnDemand = true;
            	logDebug(this, methodName, loggingContext, "Getting od segment info headers");
            	partCount = docInfo.odPartCount;
            	partPageCount = docInfo.odPartPageCount;
            	lastPartPageCount = docInfo.odPartLastPageCount;

            	// Sanity check:  If partCount is <= 0 or > 100000, user gets error 'part count unreasonable'
            	if (partCount > 0 && partCount <= 100000)
            	{

            	}
            	else
            	{
               		throw new Exception(MessageUtil.getMessage(locale, "viewingServices.unreasonablePartCount") + "  " +
               			MessageUtil.getMessage(locale, "viewingServices.unreasonablePartCount.explanation"));
            	}
            }
            else
            {
            	// A request for part 0 of a multi-part document loads only the first part.
            	// Non-OnDemand documents carry no segment page counts.
            	if (partNum == 0
               		&& partCount > 1)
            	{
            		partCount = 1;
            	}
            	partPageCount = 0;
            	lastPartPageCount = 0;
            }

            logInfo(this, methodName, loggingContext, "partCount: " + partCount + " partPageCount: " + partPageCount + " lastPartPageCount:" + lastPartPageCount + " contentLength: " + contentLength + " contentType: " + contentType + " contentEncoding: " + contentEncoding);

            // This mirrors getContentEncoding's fallback for load information that came without an
            // encoding.
            if (contentEncoding == null)
            {
                contentEncoding = (new OutputStreamWriter(new ByteArrayOutputStream())).getEncoding();
                logInfo(this, methodName, loggingContext, "Content encoding not set, assuming " + contentEncoding);
            }
            // When all parts of a multi-part document are requested, every part's type must map to
            // the same engine as the document's own type. A mismatch, for example an image part
            // next to a word-processor part, limits the load to the first part.
            if (!isOnDemand && partNum < 0
            	&& partCount > 1
            	&& docInfo.partContentType.size() > 0)
            {
            	logDebug(this, methodName, loggingContext, "Verifying that all parts of a multi-part document can be processed.");
            	String baseEngineName = streamingDocServices.getEngineNameForMimeType(docInfo.contentType);
            	Iterator i = docInfo.partContentType.iterator();
            	while (i.hasNext())
            	{
            		String engineName = streamingDocServices.getEngineNameForMimeType((String)i.next());
            		if (engineName.equals(baseEngineName)) continue;
                	logDebug(this, methodName, loggingContext, "Engine mismatch found.  Only the first part of the multi-part document will be processed.");
            		partCount = 1;
            		docInfo.partCount = 1;
            		break;
            	}
            }
            logDebug(this, methodName, loggingContext, "Invoking streamingDocServices.loadDocument");
            // The content type is given to the engine twice, once for each type argument it takes.
            cmbDocument = streamingDocServices.loadDocument(this.instream, contentLength, partCount, contentType, contentType, null, null, contentEncoding);
            logDebug(this, methodName, loggingContext, "loadDocument completed successfully");

            return cmbDocument;
        }
    }

    /**
     * Accumulates how many bytes were read and how long the reads took, for the debug log line
     * written on close.
     */
    private static class TraceInputStream extends FilterInputStream
    {
    	long elapsedMs = 0;
    	long totalBytes = 0;
    	int depth = 0;
    	LoggingContext loggingContext;
    	String streamClassName;

		protected TraceInputStream(InputStream inputStream, LoggingContext loggingContext)
		{
			super(inputStream);
			this.loggingContext = loggingContext;
			this.streamClassName = inputStream.getClass().getName();
		}
        @Override
        public void close() throws IOException
        {
            logDebug(this, "close", this.loggingContext, "Read from " + this.streamClassName + " - " + this.totalBytes + " bytes in " + this.elapsedMs + "ms.");
            super.close();
        }
        @Override
        public int read() throws IOException
        {
        	long start = System.currentTimeMillis();
        	// depth tracks nesting. FilterInputStream's read of a whole array calls the
        	// three-argument read of this same object, so the inner call sees depth 1 and is not
        	// counted, and only the outer call adds its bytes and time.
        	this.depth++;
        	int value = super.read();
        	this.depth--;
        	rollUp(start, 1, this.depth);
        	return value;
        }
        @Override
        public int read(byte[] b, int off, int len) throws IOException
        {
        	long start = System.currentTimeMillis();
        	this.depth++;
        	int nBytes = super.read(b, off, len);
        	this.depth--;
        	rollUp(start, nBytes, this.depth);
        	return nBytes;
        }
        @Override
    	public int read(byte[] b) throws IOException
    	{
        	long start = System.currentTimeMillis();
        	this.depth++;
        	int nBytes = super.read(b);
        	this.depth--;
        	rollUp(start, nBytes, this.depth);
        	return nBytes;
    	}

    	private void rollUp(long startMs, int nBytes, int depth)
    	{
    		// Bytes are added only at the outermost level and only for positive counts, so the -1
    		// returned at end of stream is never added.
    		if (depth < 0)
    		{
    			// marks are unbalanced
                logDebug(this, "rollUp", this.loggingContext, "Error depth less than zero!!");
			}
    		else if (depth == 0 && nBytes > 0)
    		{
    			// this one gets counted
    			this.totalBytes += nBytes;
    			this.elapsedMs += System.currentTimeMillis() - startMs;
    		}
        }
        @Override
        public synchronized void reset() throws IOException
        {
            super.reset();
        }
   }

    /**
     * Extends the engine with a queue of documents to drop later. It also shares the bean's
     * load-information map, so that dropped documents lose their entries.
     */
    static class ICNStreamingDocServices extends CMBStreamingDocServices {
		private static final long serialVersionUID = 1L;
		private Set<CMBDocument> cleanupQueue = Collections.synchronizedSet(new HashSet<CMBDocument>());
    	private Hashtable<Integer, DocLoadInfo> docLoadInfoMap;
    	ICNStreamingDocServices(StreamingDocServicesCallbacks streamingDocServicesCallbacks, Properties engineProperties, Hashtable<Integer, DocLoadInfo> docLoadInfoMap)
    	{
    		super(streamingDocServicesCallbacks, engineProperties);
    		this.docLoadInfoMap = docLoadInfoMap;
    	}
    	void queueForCleanup(CMBDocument cmbDocument)
    	{
    		this.cleanupQueue.add(cmbDocument);
    	}
    	void cleanup()
    	{
    		// The queue is copied and cleared first. A document queued while the loop runs is then
    		// dropped by the next cleanup, not lost or dropped twice.
    		CMBDocument[] toDrop = this.cleanupQueue.toArray(new CMBDocument[0]);
    		this.cleanupQueue.clear();
    		for (int n=0; n<toDrop.length; n++)
    		{
    			// Each drop is guarded on its own, so one failing document does not stop the rest.
    			// Failures are logged only when debug logging is on.
    			try
    			{
    				ViewerLogger.logDebug(this, "cleanup", "Dropping cmbDocument "+toDrop[n].hashCode());
    				if (this.docLoadInfoMap != null)
    				{
    					this.docLoadInfoMap.remove(toDrop[n].hashCode());
    				}
    				dropDocument(toDrop[n]);
    			}
        		catch (Throwable t)
    			{
    				// make sure we cleanup without letting exception stop the process
    				if (ViewerLogger.isDebugLogged())
    				{
    					ViewerLogger.logDebug(this, "cleanup", "Exception caught during cleanup.");
    					ViewerLogger.logError(this, "cleanup", t);
    				}
    			}
        }
        }
    }

    /**
     * Runs a servlet include on its own thread and keeps any Throwable for getException instead of
     * letting it escape.
     */
    private class SubRequestThread extends Thread
    {
        RequestDispatcher dispatcher;
        SubRequest subRequest;
        SubResponse subResponse;
        Throwable exception;

        public SubRequestThread(RequestDispatcher dispatcher, SubRequest subRequest, SubResponse subResponse)
        {
            super("DocServicesSessionBean.SubRequestThread");
            this.dispatcher = dispatcher;
            this.subRequest = subRequest;
            this.subResponse = subResponse;
        }

        @Override
        public void run()
        {
            String methodName = "run";
            try
            {
                logInfo(this, methodName, loggingContext, "Invoking servlet");
                dispatcher.include(subRequest, subResponse);
                logInfo(this, methodName, loggingContext, "Returned from servlet");
            }
            catch (Throwable e)
            {
                exception = e;
            }
            finally
            {
                try
                {
                    // The sub-response stream is closed in every case, so whatever reads from it
                    // sees the end of the content.
                    subResponse.getOutputStream().close();
                }
                catch (Exception e) {/* ignore */}
            }
        }

        public Throwable getException()
        {
            return exception;
        }

        @Override
        public void start()
        {
            // The call returns only after the sub-response has its header, so the caller can act
            // on the headers as soon as start returns.
            super.start();
            subResponse.waitForHeader();
        }
    }
	    
	/**
	 * Callbacks for the short-lived engines that draw error pages. They supply no annotations,
	 * forms, parts or resources, and turn tracing off.
	 */
	private class DummyStreamingDocServicesCallbacks extends CMBStreamingDocServicesCallbacks
	{
		public InputStream getAnnotation(CMBDocument cmbDocument, int annotationNumber)
		{
			return null;
		}

		public InputStream getForm(CMBDocument cmbDocument, String formURL)
		{
			return null;
		}

        public InputStream getPart(CMBDocument cmbDocument, int partNumber, StringBuffer partMimeType)
        {
            return null;
        }

        public InputStream getResources(CMBDocument cmbDocument)
		{
			return null;
		}
		public void trace(String msg)
		{
			// no tracing
		}
		public boolean traceEnabled()
		{
			return false;
		}
	}

	public void writeConvertedDocumentResource(String cookieProperty, URL contextURL, String docURLString, String resourceId, HttpServletRequest request, HttpServletResponse response) 
	{
		// Loads the document with no content type override and no server type, then writes one of
		// its resources by id with that resource's MIME type. Failures other than socket errors
		// give status 500 and an error text page drawn by a short-lived engine.
		final String methodName = "writeConvertedDocumentResource";
		logEntry(this, methodName, loggingContext);
		logInfo(this, methodName, loggingContext, "contextURL=" + contextURL.toString() +
			" docURLString=" + docURLString + 
			" resourceId=" + resourceId);
		init(request.getSession().getServletContext());
		try
		{
			if (this.streamingDocServicesLock.tryLock(lockTimeout, TimeUnit.SECONDS))
			{
				try
				{
					this.bcl = BaseCancelListener.get(request);
			        String partNumberValue = request.getParameter("part_number");
					// The empty op puts this load under the same repeat-blocking key as the other
					// viewing calls.
					DroppableDocument droppableDocument = loadDocument(cookieProperty, contextURL, docURLString, null, null, this.loggingContext, request, response, "", partNumberValue);
					CMBDocument cmbDocument = droppableDocument.getDocument();
					
					OutputStream outStream = response.getOutputStream();
					String mimeType = cmbDocument.getResourceMimeType(resourceId);
					if (mimeType != null)
					{
						response.setContentType(mimeType);
					}
					logInfo(this, methodName, loggingContext, "writing resource as mimetype " + mimeType);
					cmbDocument.writeResource(outStream, resourceId);
					outStream.close();
					logInfo(this, methodName, loggingContext, "resource written successfully");
				} 
				finally
				{
					this.streamingDocServicesLock.unlock();
				}
			} 
			else
			{
				logError(this, methodName, loggingContext, "Timed out waiting for CMBStreamingDocServices");
			}
		}
		catch (Throwable e)
		{
			if (e instanceof SocketException || (e.getCause()!=null && e.getCause() instanceof SocketException) 
					|| (e.getCause()!=null && e.getCause().getCause()!=null && e.getCause().getCause() instanceof SocketException))
			{
				logInfo(this, methodName, loggingContext, "socket exception " + e.getMessage());
			}
			else {
			logError(this, methodName, loggingContext, e);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			try
			{
				MessageUtil.ErrorMessage errorMessage = MessageUtil.getErrorMessage(request, "viewingServices.resourceError", null);
				CMBStreamingDocServices cmbStreamingDocServices = new CMBStreamingDocServices(new DummyStreamingDocServicesCallbacks(), null);
				// The message, the user response and the message id with a fixed prefix are joined
				// with blank lines into the plain text that the error page shows.
				InputStream instream = new ByteArrayInputStream(MessageFormat.format("{0}\n\n{1}\n\nCIWEB{2}", errorMessage.getMessage(), errorMessage.getUserResponse(), errorMessage.getId()).getBytes());
				CMBDocument cmbDocument = cmbStreamingDocServices.loadDocument(instream, 1, "text/plain", "text/plain", null, null);
				cmbDocument.setEnhance(true);
				cmbDocument.setPreferredScale(1.0);
				CMBPage cmbPage = cmbDocument.getPage(1);
				response.resetBuffer();
				OutputStream outStream = response.getOutputStream();
				String mimeType = cmbPage.getWriteMimeType();
				response.setContentType(mimeType);
				cmbPage.write(outStream);
				outStream.close();
				cmbStreamingDocServices.dropDocument(cmbDocument);
			} 
			catch (Throwable e2)
			{
				// log that writing the error page failed as well
				logDebug(this, methodName, loggingContext, "Subsequent error occurred generating error page: " + e2.getMessage());
			}
		}
		}
		logExit(this, methodName, loggingContext);
	}

}
