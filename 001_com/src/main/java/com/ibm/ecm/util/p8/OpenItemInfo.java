package com.ibm.ecm.util.p8;

import com.ibm.ecm.serviceability.Logger;

import filenet.vw.api.VWAttributeInfo;
import filenet.vw.api.VWSession;
import filenet.vw.api.VWStepProcessorInfo;
import filenet.vw.api.VWUserInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * This class encapsulates optional settings that are used when opening a work item: the base URL,
 * the launch and step processor URL templates and the web application id they belong to.
 */
public class OpenItemInfo
{
    // list keys
    private static final int PREFS_CURRENT = 0;  // session default web application
    private static final int PREFS_USER = 1;  // user F_WebApp
    private static final int PREFS_REGION = 2;  // region attribute F_WebApp
    private static final int PREFS_SYSTEM = 3;  // system attribute F_WebApp
    /**
     * The array index is also the search priority: getOpenItemInfo tries slot 0 (session default)
     * first and slot 3 (system) last.
     */
    private static final int PREFS_COUNT = 4;  // size of list
    
    // Item types.
    public static final int TYPE_LAUNCH = 0;
    public static final int TYPE_STEP = 1;
    
    private static final String PROTOCOL_HTTP = "http://";
    private static final String PROTOCOL_HTTPS = "https://";
    
    /**
     * Bit flags, so one value can hold several; see processorTypeToString for how mixed values
     * resolve.
     */
    private static final int PROCESSOR_LAUNCH_DEFAULT = 1;
    private static final int PROCESSOR_STEP_DEFAULT = 2;
    private static final int PROCESSOR_LAUNCH = 4;
    private static final int PROCESSOR_STEP = 8;
    
    private static final int APP_TYPE_URL = 32;
    private static final int APP_TYPE_JAVA = 64;

    private String baseURL = null; // http(s)://server:port
    private String lspUrlTemplate = null; // e.g. /mywebapp/checkout?f_url={0}&f_oc={1}
    private String spUrlTemplate = null; // e.g. /mywebapp/checkout?f_url={0}&f_oc={1}&f_mid={2}
    private int webAppId = -1; // logical location id for this setting

    /**
     * Constructor
     * @param webAppId the logical location id for this setting
     */
    public OpenItemInfo(int webAppId)
    {
        this.webAppId = webAppId;
    }

    /**
     * @return base URL (e.g. http(s)://server:port)
     */
    public String getBaseURL()
    {
        return baseURL;
    }

    /**
     * @param baseURL base URL (e.g. http(s)://server:port)
     */
    public void setBaseURL(String baseURL)
    {
        if (baseURL != null && baseURL.length() > 0)
        {
            this.baseURL = baseURL.trim();
            if (!this.baseURL.startsWith(PROTOCOL_HTTP) &&
                !this.baseURL.startsWith(PROTOCOL_HTTPS))
            {
                this.baseURL = PROTOCOL_HTTP + this.baseURL;
            }
            // Only one trailing double quote is removed, and only after the scheme prefix has been
            // added.
            if (this.baseURL.endsWith("\""))
                this.baseURL = this.baseURL.substring(0, this.baseURL.length() - 1);
        }
    }

    /**
     * @return LSP (Launch Step Processor) URL template (can be absolute or relative to the <b>baseURL</b>)
     */
    public String getLspUrlTemplate()
    {
        return lspUrlTemplate;
    }

    /**
     * @param urlTemplate LSP (Launch Step Processor) URL template (can be absolute or relative to the <b>baseURL</b>)
     */
    public void setLspUrlTemplate(String urlTemplate)
    {
        // A null template throws NullPointerException from trim().
        lspUrlTemplate = urlTemplate.trim();
    }

    /**
     * @return Step Processor URL template (can be absolute or relative to the <b>baseURL</b>)
     */
    public String getSpUrlTemplate()
    {
        return spUrlTemplate;
    }

    /**
     * @param urlTemplate Step Processor URL template (can be absolute or relative to the <b>baseURL</b>)
     */
    public void setSpUrlTemplate(String urlTemplate)
    {
        spUrlTemplate = urlTemplate.trim();
    }

    /**
     * @return logical location id for this setting
     */
    public int getWebAppId()
    {
        return webAppId;
    }

    /**
     * @param request the request
     * @param type item type (TYPE_LAUNCH or TYPE_STEP).
     * @return whether this setting is valid
     */
    public boolean isValid(HttpServletRequest request, int type)
    {
        final String methodName = "isValid";
        if (baseURL == null || baseURL.length() <= PROTOCOL_HTTP.length())
        {   // baseURL not set
            Logger.logDebug(this, methodName, request, "    Not valid; baseURL = " + baseURL);
            return false;
        }
        // Any type other than TYPE_LAUNCH is checked against the step processor template.
        if (type == TYPE_LAUNCH)
        {
            if (lspUrlTemplate == null || lspUrlTemplate.length() == 0)
            {   // LSPUrlTemplate not set
                Logger.logDebug(this, methodName, request, "    Not valid; lspUrlTemplate = " + lspUrlTemplate);
                return false;
            }
        }
        else // TYPE_STEP
        {
            if (spUrlTemplate == null || spUrlTemplate.length() == 0)
            {   // SPUrlTemplate not set
                Logger.logDebug(this, methodName, request, "    Not valid; spUrlTemplate = " + spUrlTemplate);
                return false;
            }
        }
        // The constructor default of -1 always fails here, so an id must be set explicitly to be
        // usable.
        if (webAppId < 0 || webAppId > 999)
        {   // webAppId not set or otherwise out of range [0-999]
            Logger.logDebug(this, methodName, request, "    Not valid; webAppId = " + webAppId);
            return false;
        }
        return true;
    }

    /**
     * @param processorType the type to convert. Possible values are:
     *            1 -- launch application
     *            2 -- step application
     *            4 -- launch step processor
     *            8 -- step processor
     * @return string equivalent of the type
     */
    public String processorTypeToString(int processorType)
    {   // for debugging
        String retVal = "";
        // Launch bits are tested first, so a value carrying both kinds, e.g. 6 (4|2), yields
        // "Launch". A value with none of the four bits yields "".
        if ((processorType & PROCESSOR_LAUNCH)      == PROCESSOR_LAUNCH ||
            (processorType & PROCESSOR_LAUNCH_DEFAULT) == PROCESSOR_LAUNCH_DEFAULT)
            retVal = "Launch";
        else if ((processorType & PROCESSOR_STEP)      == PROCESSOR_STEP ||
                 (processorType & PROCESSOR_STEP_DEFAULT) == PROCESSOR_STEP_DEFAULT)
            retVal = "Step";
        return retVal;
    }

    /**
     * @param appType the type to convert.
     * @return string equivalent of the type
     */
    public String appTypeToString(int appType)
    {   // for debugging
        String retVal = "";
        // When both bits are set, e.g. 96 (32|64), the result is "HTML".
        if ((appType & APP_TYPE_URL)  == APP_TYPE_URL)
            retVal = "HTML";
        else if ((appType & APP_TYPE_JAVA) == APP_TYPE_JAVA)
            retVal = "Java";
        return retVal;
    }

    /**
     * Get the open item settings appropriate for the preferred step processor.
     * @param request the request
     * @param vwSession where to get the user's various preferred settings
     * @param stepProcessorInfo the step processor to use (and its associated values)
     * @param vwVersion the Filenet VW version
     * @param queueName the user's queue name
     * @param wobNum the work item number
     * @param stepId the step id
     * @param stepName the step name
     * @param processorType the item type (TYPE_LAUNCH or TYPE_STEP) used to validate the settings
     * @param useApplicationBaseUrl whether to use the Application Server's request to base all the URL's
     * @return the matching open item settings, or null if none was found
     * @throws Exception on error
     * @throws P8Exception on error
     */
    public static OpenItemInfo getOpenItemInfo(HttpServletRequest request,
                                               VWSession vwSession,
                                               VWStepProcessorInfo stepProcessorInfo,
                                               String vwVersion,
                                               String queueName,
                                               String wobNum,
                                               String stepId,
                                               String stepName,
                                               int processorType,
                                               boolean useApplicationBaseUrl) throws Exception, P8Exception
    {
        final String methodName = "OpenItemInfo"; 
        OpenItemInfo itemInfo = null;
        
        // With no step processor info, null is returned and the session is never queried.
        if (stepProcessorInfo != null)
        {
            Logger.logDebug(OpenItemInfo.class, methodName, request, "Begin initializing open item information.");
            
            // Slots stay null unless a preference is found. The lookup skips null slots.
            Integer[] webAppPrefs = new Integer[PREFS_COUNT];
            
            Hashtable<Integer, OpenItemInfo> settings = new Hashtable<Integer, OpenItemInfo>();

            // baseURL is used for direct URL access to the user's viewer of choice.
            String baseUrl = getBaseUrl(request);
            Logger.logDebug(OpenItemInfo.class, methodName, request, "Using baseUrl = " + baseUrl);
            
            initializeOpenItemInfo(request, vwSession, webAppPrefs, settings, baseUrl, useApplicationBaseUrl);

            // now find the item that goes with the preferred web application
            itemInfo = getOpenItemInfo(request, webAppPrefs, settings, stepProcessorInfo, processorType);
        }
        return itemInfo;
    }

    private static void initializeOpenItemInfo(HttpServletRequest request, VWSession vwSession, 
                                               Integer[] webAppPrefs,
                                               Hashtable<Integer, OpenItemInfo> settings,
                                               String baseUrl,
                                               boolean useApplicationBaseUrl) throws Exception
    {
        final String methodName = "initializeOpenItemInfo";
        Logger.logEntry(OpenItemInfo.class, methodName, request);
        
        // First, the user's preferred web application.
        VWUserInfo userInfo = vwSession.fetchCurrentUserInfo();
        if (userInfo != null)
        {
            Object value = userInfo.getFieldValue("F_WebApp");
            setWebAppId(webAppPrefs, PREFS_USER, value);
        }
        // next, the location-specific items from the system (1) and region (2) attributes.
        initializeUsingAttributes(request, vwSession, 1, webAppPrefs, settings);
        initializeUsingAttributes(request, vwSession, 2, webAppPrefs, settings);
        
        // The session's default web application.
        Integer webAppId = new Integer(vwSession.getDefaultWebApplication());
        Logger.logDebug(OpenItemInfo.class, methodName, request, "Default webAppId = " + webAppId);
        OpenItemInfo itemInfo = settings.get(webAppId);
        if (itemInfo != null)
        {
            // With useApplicationBaseUrl the request-derived URL replaces the stored one.
            // Otherwise it only fills an empty base URL. Either way only the default web app entry
            // is touched.
            if (useApplicationBaseUrl)
            {
                if (baseUrl != null && baseUrl.length() > 0)
                    itemInfo.setBaseURL(baseUrl);
            }
            else
            {
                String itemInfoBaseUrl = itemInfo.getBaseURL();
                Logger.logDebug(OpenItemInfo.class, methodName, request, "itemInfo: itemInfoBaseUrl = " + itemInfoBaseUrl);
                // Possibly change unspecified 'base url'
                if ((itemInfoBaseUrl == null || itemInfoBaseUrl.length() == 0) &&
                     baseUrl != null && baseUrl.length() > 0)
                {   // prefer global baseUrl
                    itemInfo.setBaseURL(baseUrl);     
                    Logger.logDebug(OpenItemInfo.class, methodName, request, "itemInfo: baseURL = " + baseUrl);
                }
            }
            // The session default becomes a preference only when an entry exists for it.
            setWebAppId(webAppPrefs, PREFS_CURRENT, webAppId);
        }

        Logger.logExit(OpenItemInfo.class, methodName, request);
    }
    
    private static OpenItemInfo getOpenItemInfo(HttpServletRequest request,
                                                Integer[] webAppPrefs,
                                                Hashtable<Integer, OpenItemInfo> settings,
                                                VWStepProcessorInfo stepProcInfo,
                                                int type) throws Exception
    {
        final String methodName = "getOpenItemInfo";
        Logger.logEntry(OpenItemInfo.class, methodName, request);

        Integer key;
        OpenItemInfo itemInfo = null;
        String location;
        int index = 0;
        boolean foundIt = false;

        // Now try to find one for these preferences, in order of preference. 
        while (index < webAppPrefs.length)
        {
            key = webAppPrefs[index];
            if (key != null)
            {
                itemInfo = settings.get(key);

                if (itemInfo != null)
                {
                    Logger.logDebug(OpenItemInfo.class, methodName, request, "index = " + index +
                                                                             ", key = " + key +
                                                                             ", webAppId = " + itemInfo.getWebAppId() +
                                                                             ", itemInfo.baseURL = " + itemInfo.getBaseURL());
                    
                    if (itemInfo.isValid(request, type))
                    {   // make sure that step processor we are looking for, is configured.
                        location = stepProcInfo.getLocation(itemInfo.getWebAppId());
                        Logger.logDebug(OpenItemInfo.class, methodName, request, "key = " + key + 
                                                                     ", stepProcessorInfo.getLocation(webAppId) = " + location);
                        if (location != null && location.length() > 0)
                        {
                            Logger.logDebug(OpenItemInfo.class, methodName, request, "    Found itemInfo: LspUrlTemplate = " + itemInfo.getLspUrlTemplate());
                            foundIt = true;
                            break;
                        }
                        else
                            Logger.logDebug(OpenItemInfo.class, methodName, request, "Found a valid step processor, however the location information is null. Check the location setting in Process Config Console.");
                            
                    }
                }
            }
            index++;
        }
        if (foundIt)
        {
            Logger.logExit(OpenItemInfo.class, methodName, request);
            return itemInfo;
        }
        // Not found in the preferences, so fall back and look at the entire list.
        Logger.logDebug(OpenItemInfo.class, methodName, request, "Did not find a valid itemInfo in preferences, looking at entire list...");

        // Hashtable enumeration order is unspecified, so when several entries qualify, which one
        // is returned does not follow id order.
        Enumeration<Integer> keys = settings.keys();
        if (keys != null)
        {
            while (keys.hasMoreElements())
            {
                itemInfo = settings.get(keys.nextElement());
                if (itemInfo != null)
                {
                    Logger.logDebug(OpenItemInfo.class, methodName, request, "webAppId = " + itemInfo.getWebAppId() +
                                                                             ", itemInfo.baseURL = " + itemInfo.getBaseURL());
                    if (itemInfo.isValid(request, type))
                    {
                        location = stepProcInfo.getLocation(itemInfo.getWebAppId());
                        Logger.logDebug(OpenItemInfo.class, methodName, request, "    stepProcessorInfo.getLocation(webAppId) = " + location);
                        if (location != null && location.length() > 0)
                        {
                            // requires a valid template and some location setting for it..
                            Logger.logDebug(OpenItemInfo.class, methodName, request, "    Found itemInfo: LspUrlTemplate = " + itemInfo.getLspUrlTemplate());
                            foundIt = true;
                            break;
                        }
                    }
                }
            }
        }
        
        // Without this reset, itemInfo would still hold the last entry examined in the loop.
        if (!foundIt)
        {
            Logger.logDebug(OpenItemInfo.class, methodName, request, "Did not find any itemInfo objects that matched (or were valid with a proper location)");
            itemInfo = null;
        }

        Logger.logExit(OpenItemInfo.class, methodName, request);
        return itemInfo;
    }
    
    /**
     * Null values, non-numeric strings, blank strings, the string "-1" and any other type leave
     * the slot unchanged. An Integer is stored as is, including -1, which then fails isValid.
     */
    private static void setWebAppId(Integer[] webAppPrefs, int index, Object value) throws Exception
    {
        if (value == null)
            return;
        if (value instanceof String)
        {
            String strValue = ((String)value).trim();
            if (strValue.length() > 0)
            {
                try
                {
                int webAppId = Integer.parseInt(strValue);
                if (webAppId != -1)
                    webAppPrefs[index] = new Integer(webAppId);
                }
                catch(NumberFormatException ex)
                {   // ignore an invalid location setting
                    
                }
            }
        }
        else if (value instanceof Integer)
        {
            webAppPrefs[index] = (Integer)value;
        }
    }
    
    private static void initializeUsingAttributes(HttpServletRequest request,
                                                  VWSession vwSession,
                                                  int type,
                                                  Integer[] webAppPrefs,
                                                  Hashtable<Integer, OpenItemInfo> settings) throws Exception
    {
        final String methodName = "initializeUsingAttributes";
        Logger.logEntry(OpenItemInfo.class, methodName, request);
        // Type 1 reads system attributes and type 2 reads region attributes.
        VWAttributeInfo vwAttributeInfo = vwSession.fetchAttributes(type);
        if (vwAttributeInfo != null)
        {
            String[] names = vwAttributeInfo.getAttributeNames();
            if (names != null)
            {
                int index = 0;
                String name;
                
                while (index < names.length)
                {
                    name = names[index];
                    
                    Logger.logDebug(OpenItemInfo.class, methodName, request, "Processing name = " + name);
                    
                    // When several names start with F_WebApp, the last one processed sets the
                    // preference.
                    if (name.startsWith("F_WebApp"))
                    {   // Either the region location setting to use or the system location setting to use
                        if (type == 2)
                        {   // region specific location setting
                            setWebAppId(webAppPrefs, PREFS_REGION, vwAttributeInfo.getFieldValue(name));
                        }
                        else
                        {   // system specific location setting
                            setWebAppId(webAppPrefs, PREFS_SYSTEM, vwAttributeInfo.getFieldValue(name));
                        }
                    }
                    else
                    {
                        // Other attributes carry per web application settings, keyed by the web app id
                        // after the first '.' of the name.
                    
                        OpenItemInfo itemInfo = null;
                        // A name without a '.' gives null and is skipped. A non-numeric suffix
                        // is skipped as well.
                        Integer webAppId = null;
                        try
                        {
                            webAppId = getIdFromKey(name);
                        }
                        catch (NumberFormatException ex)
                        {   // not a web application setting
                        }
                        if (webAppId != null)
                        {  // an integer, interpreted as a webAppId
                            Logger.logDebug(OpenItemInfo.class, methodName, request, "webAppId = " + webAppId);
                            
                            // An entry is created for any numeric suffix, even when the prefix
                            // matches none of the three below. Such an entry gets no templates and
                            // fails isValid.
                            if (!settings.containsKey(webAppId))
                            {
                                itemInfo = new OpenItemInfo(webAppId);
                                settings.put(webAppId, itemInfo);
                            }
                            itemInfo = settings.get(webAppId);
                            
                            if (itemInfo != null)
                            {
                                if (name.startsWith("F_WebServer"))
                                {
                                    itemInfo.setBaseURL((String)vwAttributeInfo.getFieldValue(name));
                                    
                                    Logger.logDebug(OpenItemInfo.class, methodName, request, "webAppId = " + webAppId +
                                                                                             ", itemInfo.baseURL = " + itemInfo.getBaseURL());
                                }
                                else if (name.startsWith("F_LSPTemplate"))
                                {
                                    itemInfo.setLspUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
                                    
                                    Logger.logDebug(OpenItemInfo.class, methodName, request, "webAppId = " + webAppId +
                                                                                             ", itemInfo.LspUrlTemplate = " + itemInfo.getLspUrlTemplate());
                                }
                                else if (name.startsWith("F_SPTemplate"))
                                {
                                    itemInfo.setSpUrlTemplate((String)vwAttributeInfo.getFieldValue(name));
    
                                    Logger.logDebug(OpenItemInfo.class, methodName, request, "webAppId = " + webAppId +
                                                                                             ", itemInfo.SpUrlTemplate = " + itemInfo.getSpUrlTemplate());
                                }
                            }
                        }
                    }
                    index += 1;
                }
            }
        }
        Logger.logExit(OpenItemInfo.class, methodName, request);
    }
    
    private static String getBaseUrl(HttpServletRequest request)
    {
        StringBuilder url = new StringBuilder();
        
        String scheme = request.getScheme();
        String sPort = "";
        int port = request.getServerPort();
        
        url.append(scheme);
        url.append("://");
        url.append(request.getServerName());
        if ((scheme.equals("http") && port != 80) || (scheme.equals("https") && port != 443))
        {
            sPort = String.valueOf(port);
            url.append(':');
            url.append(sPort);
        }
        // now try to get the context root, or use default if something went wrong.
        try
        {
            String requestURI = request.getRequestURI();
            // assume /<context root>/<servlet or whatever>/<command>...
            int end = requestURI.indexOf('/',1);
            String contextRoot = requestURI.substring(0, end);
            url.append(contextRoot);
        }
        catch (Exception e)
        {   // fall back to /navigator
            url.append("/navigator");
        }
        
        return url.toString();        
    }
    
    /**
     * Convert the attribute name (e.g. F_WebServer.&lt;id&gt;) into the Web app id.
     * @param key the attribute name
     * @return the id after the first '.', or null if there is none
     */
    private static Integer getIdFromKey(String key) throws Exception
    {   //  e.g. F_WebServer.<id> or F_LSPTemplate.<id>
        // Only the second token is used: "F_WebServer.3" gives 3, and "a.1.2" gives 1.
        // StringTokenizer skips empty tokens, so "F_X..5" gives 5. A non-numeric second token
        // throws NumberFormatException to the caller.
        if (key != null && key.length() > 0)
        {
            StringTokenizer st = new StringTokenizer(key, ".");
            
            if (st.hasMoreTokens())
            {   // get the first token, if any
                String token = st.nextToken();
                if (st.hasMoreTokens())
                {   // get the next token, if any
                    token = st.nextToken();
                    return Integer.valueOf(token);
                }
            }
        }
        return null;
    }
}
