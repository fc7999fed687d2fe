package com.ibm.ecm.mediator;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.ConfigInterface;
import com.ibm.ecm.configuration.GlobalConfigHelper;
import com.ibm.ecm.jaxrs.WebAppListener;
import com.ibm.ecm.serviceability.Logger;
import com.ibm.ecm.struts.actions.NexusPingAction;
import com.ibm.ecm.util.JarManifest;
import com.ibm.ecm.util.Util;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;
import javax.xml.transform.TransformerException;

import org.apache.struts.util.MessageResources;

/**
 * This class is a mediator for the Ping pages. Creates a table and displays the
 * release version, build number, list of plugins in use and other useful details.
 */
public class NexusPingMediator extends BaseMediator {

  public static final String WCVERSION_PROPS = "wcversion.properties"; //$NON-NLS-1$

	private static final long serialVersionUID = 1L;

  // Used for the responseType value determined by the request content type
  private static int RESPONSE_AS_JSON = 1;
  private static int RESPONSE_AS_XML = 2;
  private static int RESPONSE_AS_HTML = 3;
  private static int RESPONSE_AS_TEXT = 4;
  
  String tableHeaderKey = "Key"; //$NON-NLS-1$
  String tableHeaderValue = "Value"; //$NON-NLS-1$
  private static String VERSION = "Version"; //$NON-NLS-1$
  private static String BUILD = "Build Level"; //$NON-NLS-1$
  private static String PRODUCT_NAME = "Product Name"; //$NON-NLS-1$
  private static String OPERATING_SYSTEM = "Operating System"; //$NON-NLS-1$
  private static String JVM = "JVM"; //$NON-NLS-1$
  private static String START_TIME = "Startup Time"; //$NON-NLS-1$
  private static String LOCAL_HOST = "Host Name"; //$NON-NLS-1$
  private static String PROCESSORS = "Available Processors"; //$NON-NLS-1$
  private static String JDBC_DRIVER = "JDBC Driver"; //$NON-NLS-1$
  private static String DATABASE_NAME = "Database Schema Name"; //$NON-NLS-1$
  private static String DEFAULT_DESKTOP = "Default Desktop"; //$NON-NLS-1$
  private static String CONFIG_TYPE = "Configuration Type"; //$NON-NLS-1$
  private static String PLUGINS = "Plugins"; //$NON-NLS-1$
  private static String PE_BUILD = "PE Client Build"; //$NON-NLS-1$
  private static String CE_BUILD = "CE Client Build"; //$NON-NLS-1$
  private static String CM_BUILD = "CM Client Build"; //$NON-NLS-1$
  private static String OD_BUILD = "OD Client Build"; //$NON-NLS-1$
  private static String DAEJA_VERSION = "Daeja ViewONE Version"; //$NON-NLS-1$
  private static String CONFIG_SERVICE_URI = "Configuration Service URI"; //$NON-NLS-1$

  // Ping data values keyed by display name, the JVM properties, and the display order of the rows
  private Hashtable<String, Object> pingData = new Hashtable<String, Object>();
  private Hashtable<String, String> jvmData = new Hashtable<String, String>();

  private TreeMap<String, String> pingDataOrder = new TreeMap<String, String>();

  /**
   * The name of the application server that the front-end server runs within
   */
  private String appServer = ""; //$NON-NLS-1$

  /**
   * If true, only the Product Name is collected
   */
  private boolean getProductNameOnly = false;

  /**
   * If true, the Log Out link won't be displayed
   */
  private boolean logOutLinkHidden = false;
  
  /**
   * If true, only return the Body HTML
   */
  private boolean bodyOnly = false;

  protected NexusPingMediator(HttpServletRequest request, BaseMediator baseMediator) {
    super(request, baseMediator);
  }

  public NexusPingMediator(HttpServletRequest request, MessageResources resources,
      Locale locale) {
    super(request, resources, locale);
  }

  
  /**
   * @param name string name of web application server name and version
   */
  public void setAppServer(String name) {
    this.appServer = name;
  }


  /**
   * Determines the response format from the request content type.
   */
  private int getResponseType() {
    // Only an exact, case-insensitive match counts, so a type with parameters such as
    // "application/json; charset=UTF-8" falls back to HTML, as does a missing type.
    if (request.getContentType() == null)
      return RESPONSE_AS_HTML;
    else if (request.getContentType().equalsIgnoreCase("text/plain")) //$NON-NLS-1$
      return RESPONSE_AS_TEXT;
    else if (request.getContentType().equalsIgnoreCase("text/xml")) //$NON-NLS-1$
      return RESPONSE_AS_XML;
    else if (request.getContentType().equalsIgnoreCase("application/json")) //$NON-NLS-1$
      return RESPONSE_AS_JSON;
    else
      return RESPONSE_AS_HTML;
  }

  /**
   * Load content from a given file into Properties object
   * @param fileName  - relative file name
   * @return Properties object contained within specific file
   * @throws Exception when file cannot be read
   */
  private static Properties loadFile(String fileName) throws Exception
  {
    // The file is looked up through NexusPingAction's class loader, so it must be visible on that
    // loader's classpath.
    ClassLoader cl = NexusPingAction.class.getClassLoader();
    InputStream is = cl.getResourceAsStream(fileName);
    Properties rawMap = new Properties();
    rawMap.load(is);
    is.close();
    return rawMap;
  }

  /**
   * Initializes the variable that contains a list of values sorted by name
   */
  private void buildPingDataOrder() {
    // Keys are zero-padded to two digits because the TreeMap sorts them as strings; "10" would
    // otherwise sort before "2". Product Name always comes first and is the only row when
    // getProductNameOnly is set.
    pingDataOrder.put("01", PRODUCT_NAME); //$NON-NLS-1$
    if (getProductNameOnly) {
      return;
    }
    pingDataOrder.put("02", BUILD); //$NON-NLS-1$
    pingDataOrder.put("03", VERSION); //$NON-NLS-1$
    pingDataOrder.put("04", DAEJA_VERSION); //$NON-NLS-1$
    pingDataOrder.put("05", OPERATING_SYSTEM); //$NON-NLS-1$
    pingDataOrder.put("06", JVM); //$NON-NLS-1$
    pingDataOrder.put("07", START_TIME); //$NON-NLS-1$
    pingDataOrder.put("08", LOCAL_HOST); //$NON-NLS-1$
    pingDataOrder.put("09", PROCESSORS); //$NON-NLS-1$
    pingDataOrder.put("10", CONFIG_TYPE); //$NON-NLS-1$
    pingDataOrder.put("11", DATABASE_NAME); //$NON-NLS-1$
    pingDataOrder.put("12", JDBC_DRIVER); //$NON-NLS-1$
    pingDataOrder.put("13", CONFIG_SERVICE_URI); //$NON-NLS-1$
    pingDataOrder.put("14", DEFAULT_DESKTOP); //$NON-NLS-1$
    pingDataOrder.put("15", PLUGINS); //$NON-NLS-1$
    pingDataOrder.put("16", PE_BUILD); //$NON-NLS-1$
    pingDataOrder.put("17", CE_BUILD); //$NON-NLS-1$
    pingDataOrder.put("18", CM_BUILD); //$NON-NLS-1$
    pingDataOrder.put("19", OD_BUILD); //$NON-NLS-1$
  }
  
  /**
   * Logs an exception if the appropriate log level is set
   * @param loggingObject - the calling object for this exception
   * @param methodName - the name of the calling method
   * @param e - the exception to log
   */  
  private static void logException(Object loggingObject, String methodName, HttpServletRequest request, Throwable e) {
    // Exceptions passed here are written only at log level 4 or above. At lower levels they are
    // dropped without output.
    if (Logger.getLogLevel() >= 4)
      Logger.logError(loggingObject, methodName, request, e);
  }
  
  /** Gathers the ping data from the request, the configuration and the environment and places it in a locally cached data structure for later retrieval
   */
  private void collectPingData() {
    // pingData is a Hashtable, which throws NullPointerException on a null value. Any null result,
    // like any other exception, ends collection at that point and leaves the later rows unset;
    // pingData.get then returns null for them when rendering.
    try {
    	// build an order to display the entries
    	buildPingDataOrder();
      // Retrieve the product name from the properties and add it to the pingData
      String productName = getMessageResources().getMessage(getLocale(),
          "product.name"); //$NON-NLS-1$
      pingData.put(PRODUCT_NAME, productName);
      if (getProductNameOnly) {
        return;
      }
      
      // Gets the contents of the ClassPath and puts the version into String
      Properties installProperties = loadFile(WCVERSION_PROPS);        

      String release = (String)installProperties.get("version"); //$NON-NLS-1$
      String buildLevel = (String)installProperties.get("build.level"); //$NON-NLS-1$
      String buildNumber = (String)installProperties.get("build.number"); //$NON-NLS-1$
      
      pingData.put(VERSION, release);
      // For example, build.level "B1" and build.number "42" give "B1 (42)"; a missing property
      // appears as the text "null".
      pingData.put(BUILD, buildLevel + " (" + buildNumber + ")");
      pingData.put(OPERATING_SYSTEM, System.getProperty("os.name") + " " + System.getProperty("os.version"));
      
      // getJVMTable also fills jvmData as a side effect. The JSON and XML output read jvmData,
      // while this HTML string is only shown by convertToHtml, nested as a table inside the value
      // cell.
      pingData.put(JVM, getJVMTable());
      
      // A failed lookup leaves hostName null rather than stopping the collection here.
      String hostName = null;
      try {
        hostName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e) {}
      
      pingData.put(START_TIME, WebAppListener.startupTime);
      if (hostName != null) {
        pingData.put(LOCAL_HOST, hostName);
      }
      // Values are appended to "" to make Strings, because convertToXml and convertToHtml cast
      // each value to String.
      pingData.put(PROCESSORS, Runtime.getRuntime().availableProcessors() + ""); //$NON-NLS-1$
      pingData.put(VERSION, release);
      


      // get the configuration information
      ConfigInterface configInterface = GlobalConfigHelper.getConfigInterface(request);      
      Config.CONFIGURATION_TYPE confType = configInterface.getConfigurationType();
      // The enum is turned into its String form for the same String cast in the XML and HTML
      // output.
      pingData.put(CONFIG_TYPE, confType+ ""); //$NON-NLS-1$

      pingData.put(DATABASE_NAME, configInterface.getDatabaseSchemaName(request.getSession().getServletContext()));
      pingData.put(JDBC_DRIVER, configInterface.getJDBCVersion());
      pingData.put(CONFIG_SERVICE_URI, GlobalConfigHelper.getConfigServiceUrl());      
      pingData.put(DEFAULT_DESKTOP, configInterface.getDefaultDesktopName(request));

      String[] plugins = configInterface.getApplicationConfig(request).getPluginsId();
      
      // remove duplicate plugins

      HashSet<String> pluginsSet = new HashSet<String>();
      
      // The HashSet drops repeated ids, but its iteration order is unspecified. For example, ids
      // {"a", "b", "a"} give "a, b" or "b, a".
      pluginsSet.addAll(Arrays.asList(plugins));
      
      String pluginStr = "";
      
      // The separator is added only when another id follows, so there is no trailing comma; an
      // empty set gives "".
      for(Iterator<String> iter = pluginsSet.iterator(); iter.hasNext();) {
    	  pluginStr += iter.next();
    	  if(iter.hasNext()) {
    		  pluginStr += ", ";
    	  }
      }
      
      pingData.put(PLUGINS, pluginStr);      
      pingData.put(PE_BUILD, getPEBuildNumber(request));
      pingData.put(CE_BUILD, getCEBuildNumber(request));
      
      pingData.put(CM_BUILD, getCMBuildNumber(request));
      pingData.put(OD_BUILD, getODBuildNumber(request));
      pingData.put(DAEJA_VERSION, getDaejaVersionNumber(request));

    } catch (Exception e) {
      logException(this, "collectPingData", request, e); //$NON-NLS-1$
    }
  }
  
  private static String jvmArgs[] = {
       "java.vm.vendor",
       "java.vm.name",
       "java.runtime.version",
       "java.runtime.name",
       "java.vm.version",
       "java.vm.info",
       "java.fullversion",};
  
  /**
   * Gets a table of the JVM version information, for display on the HTML ping page. 
   * @return the JVM information as an HTML table
   */
  private String getJVMTable()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("<TABLE>"); //$NON-NLS-1$
    for (int lp=0; lp<jvmArgs.length; lp++) {
      String val = System.getProperty(jvmArgs[lp]);
      // Missing or blank properties are left out of both the HTML table and jvmData.
      if (val != null && val.trim().length() > 0) {
        sb.append("<TR><TD>"); //$NON-NLS-1$
        sb.append(jvmArgs[lp]);
        sb.append("</TD><TD>"); //$NON-NLS-1$
        sb.append(val);
        sb.append("</TD></TR>"); //$NON-NLS-1$
        jvmData.put(jvmArgs[lp], val);
      }
    }
    sb.append("</TABLE>"); //$NON-NLS-1$
    return sb.toString();
  }

  /**
   * @param getProductNameOnly - If true, only the Product Name is collected
   */
  public void setGetProductNameOnly(boolean getProductNameOnly) {
    this.getProductNameOnly = getProductNameOnly;
  }

  /**
   * @param logOutLinkHidden - If true, the Log Out link won't be displayed
   */
  public void setLogOutLinkHidden(boolean logOutLinkHidden) {
    this.logOutLinkHidden = logOutLinkHidden;
  }
  
  /**
   * @param bodyOnly - if true, the body HMTL will be the only part returned
   */
  public void setBodyOnly(boolean bodyOnly) {
    this.bodyOnly = bodyOnly;
  }

  /**
   * Writes the JSON that will be returned from this object to the writer.
   * The toJSONString method is used to get the JSON.
   * @param writer    The writer to which to write  the JSON
   * @param response  The response for the writer
   */
  @Override
  public final void writeJSON(Writer writer, HttpServletResponse response) throws IOException {
    final String methodName = "writeJSON"; //$NON-NLS-1$
    String jsonString = toJSONString();
    // convertToHtml and convertToXml only read pingData, pingDataOrder and jvmData, which
    // collectPingData fills through toJSONObject, so the JSON is built first. If a conversion
    // throws, the JSON text is still written, but with the HTML or XML content type. Text and JSON
    // requests get the JSON unchanged, and no content type is set here.
    if(getResponseType() == RESPONSE_AS_HTML) {
      try {
        jsonString = convertToHtml();
      }
      catch (Exception e) {
        logException(this, methodName, request, e);
      }
      response.setContentType("text/html"); //$NON-NLS-1$
    }
    else if(getResponseType() == RESPONSE_AS_XML) {

      try {
        jsonString = convertToXml();
      }
      catch (Exception e) {
        logException(this, methodName, request, e);
      }
      response.setContentType("text/xml"); //$NON-NLS-1$
    
    }
    Logger.logDebug(this, methodName, request, new StringBuffer("Returning JSON: ").append(jsonString).toString()); //$NON-NLS-1$
    writer.write(jsonString);
    writer.flush();
  }
  
  /**
   * Converts this PingMediator to a JSONObject.
   * The JSON will contain all the ping data.
   * @return  The JSON
   */
  @Override
  public JSONObject toJSONObject() {
    final String methodName = "toJSONObject"; //$NON-NLS-1$
    JSONObject jsonObject = super.toJSONObject();
    // Collection runs on every call. Repeated calls overwrite the same keys rather than adding
    // rows.
    collectPingData();
    Iterator iter = pingDataOrder.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry ent = (Map.Entry)iter.next();
      String keyName = (String) ent.getValue();
      // The JVM row becomes a nested object built from jvmData instead of the HTML table string.
      // Hashtable enumeration order is unspecified, so the key order inside it can vary.
      if (keyName.equals(JVM)) {
        JSONObject jsontable = new JSONObject();
        Enumeration keys = jvmData.keys();
        while (keys.hasMoreElements()) {
            String nameKey = (String)keys.nextElement();
            String value = jvmData.get(nameKey);
            jsontable.put(nameKey, value);
        }
        jsonObject.put(keyName, jsontable);
        continue;
      }
      Object keyValue = pingData.get(ent.getValue());
      jsonObject.put(keyName, keyValue);
    }
    Logger.logDebug(this, methodName, request, jsonObject.toString());
    return jsonObject;
  }
  
  public String convertToXml() throws JAXBException {
    String xmlPingData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+ 
                         "\t<pingData>\n";
    Iterator iter = pingDataOrder.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry ent = (Map.Entry)iter.next();
      String keyName = (String) ent.getValue();
      String xmlEntry = "\t\t<entry>\n";
      // The JVM row has no entryName element, only name/value pairs inside jvmEntry.
      if (keyName.equals(JVM)) {
        String jvmEntries = "\t\t\t<jvmEntry>\n";
        Enumeration keys = jvmData.keys();
        while (keys.hasMoreElements()) {
          String nameKey = (String)keys.nextElement();
          String value = jvmData.get(nameKey);
          jvmEntries += "\t\t\t\t<jvmEntryName>" + nameKey + "</jvmEntryName>\n";
          jvmEntries += "\t\t\t\t<jvmEntryValue>" + value + "</jvmEntryValue>\n";
        }
        jvmEntries += "\t\t\t</jvmEntry>\n";
        xmlEntry += jvmEntries;
      } else {
        String keyValue = (String)pingData.get(ent.getValue());
        xmlEntry += "\t\t\t<entryName>" + keyName + "</entryName>\n";
        xmlEntry += "\t\t\t<entryValue>" + keyValue + "</entryValue>\n";
      }
      xmlEntry += "\t\t</entry>\n";
      xmlPingData += xmlEntry;
    }
    xmlPingData += "\t</pingData>\n";
    Logger.logDebug(this, "convertToXml", request, xmlPingData);
    return xmlPingData;
  }
  
  public String convertToHtml() throws TransformerException, JAXBException {
    String title = pingData.get(PRODUCT_NAME) + " Ping Page"; //$NON-NLS-1$
    String header = pingData.get(PRODUCT_NAME) + " Ping Page"; //$NON-NLS-1$

    String ecmCss = "ecm/widget/resources/PingPage.css"; //$NON-NLS-1$ //NOTE: The path to this resource must be changed if this file is moved
    String nexusLogo = "ecm/widget/resources/images/spacer.gif"; //$NON-NLS-1$ //NOTE: The path to this resource must be changed if this file is moved
    String nexusFavicon = "ecm/widget/resources/images/favicon.png"; //$NON-NLS-1$ //NOTE: The path to this resource must be changed if this file is moved
    
    // Body section
    String htmlPingData = ""; //$NON-NLS-1$
    
    // With bodyOnly set, the html, head and body wrappers are left out so the fragment can be
    // embedded in another page. The closing tags below follow the same flag.
    if (bodyOnly == false) {
      htmlPingData =  "<html>\n"
                    + "<head>\n"
                    + "<title>" + title + "</title>\n"
                    + "<link rel=\"stylesheet\" type=\"text/css\" href=\""+ecmCss+"\"></link>\n"
                    + "<link href=\""+nexusFavicon+"\" rel=\"shortcut icon\"></link>\n"
                    + "</head>\n"
                    + "<body  class=\"ecm oneui pingPage\">\n";
    }
    
    htmlPingData += "          <div class=\"ecmBanner\">\n"
                  + "          <div class=\"bannerContainer\">\n"
                  + "          <div class=\"container\">\n"
                  + "            <div class=\"productName\">" + header + "</div>\n"
                  + "\t\t  </div>\n";                        
                        
    if (logOutLinkHidden == false) {
      htmlPingData += "          <div class=\"container\">\n"
                    + "            <a id=\"logOutLinkNode\" class=\"logOutLink\" href=\"#\" " +
                    		"onclick=\"if (typeof ecm !== 'undefined') { " +
                    		"ecm.model.desktop.logoff(); } return false;\">Log Out</a>\n"
                    + "          </div>\n";
    }
    
    htmlPingData += "          <div class=\"logo\"><img class=\"logoImage\" src=\"" + nexusLogo + "\"/> </div>\n"
                  + "\t\t  </div>\n"
                  + "          </div>\n"
                  + "          <div class=\"section\">\n";
    //Create a header row for the table
    htmlPingData += "\t\t\t\t<TABLE CELLSPACING=\"0\" WIDTH=\"100%\">\n";
    htmlPingData += "\t\t\t\t\t<TR><TH class=\"keyCell\">" + tableHeaderKey + "<TH class=\"cell\">" + tableHeaderValue + "</TH></TR>\n";

    Iterator iter = pingDataOrder.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry ent = (Map.Entry)iter.next();
      String keyName = (String) ent.getValue();
      String keyValue = (String)pingData.get(ent.getValue());
      String htmlEntry = "\t\t\t\t\t<TR>";
      htmlEntry += "<TD class=\"keyCell\">" + keyName + "</TD>"; //$NON-NLS-1$
      htmlEntry += "<TD class=\"cell\">" + keyValue + "</TD>";
      htmlEntry += "</TR>\n";
      htmlPingData += htmlEntry;
    }
            
    htmlPingData += "\t\t\t\t</TABLE>\n"
                  + "       </div>\n"; //$NON-NLS-1$
    
    if (bodyOnly == false) {      
      htmlPingData += "</body>\n"
                    + "</html>"; //$NON-NLS-1$
    }
    return htmlPingData;
  }
  
  private static String setMessageBackgroundColor(int row) {
	  
	  int modTest = row % 2;
	  
	  if (modTest == 0) {
		  return "bgcolor=\"#f0f0f0\"";
	  }
	  else {
		  return "bgcolor=\"white\"";
	  }
  }
  
  /**
   * The class is loaded by name, so this mediator loads without the PE toolkit on the classpath.
   * Any Throwable, including a missing class, leaves the result "Unknown".
   */
  private static String getPEBuildNumber(HttpServletRequest request) {
	  String peBuildNumber = "Unknown";
	  try {
	      Class peBuildStampClass = Class.forName("filenet.vw.toolkit.utils.VWBuildStamp");
	      Field buildVersion = peBuildStampClass.getField("buildVersion"); //$NON-NLS-1$
	      Field buildLine = peBuildStampClass.getField("buildLine"); //$NON-NLS-1$
	      if(buildLine != null && buildVersion != null) {
	    	  peBuildNumber = (String) buildVersion.get(buildVersion) + " " + (String) buildLine.get(buildLine);
	      }
	  }
	  catch(Throwable e) {
		  logException(NexusPingMediator.class, "getPEBuildNumber", request, e);
	  }
	  return peBuildNumber;
  }

  private static String getCEBuildNumber(HttpServletRequest request) {
    String CEClientJar = "Jace.jar";
    String ceBuildNumber = "";
    final String [] MANIFEST_ATTRIBUTE_NAMES = {
          "Specification-Version",       //$NON-NLS-1$
          "Implementation-Version"  //$NON-NLS-1$
      };
    try {
      // Index 0 is read as the release and index 1 as the build, following the order of
      // MANIFEST_ATTRIBUTE_NAMES. For example, "5.2" and "17" give "5.2 (17)". The result is ""
      // when nothing is found.
      List attributeValues = JarManifest.getManifestAttributes(null, CEClientJar, MANIFEST_ATTRIBUTE_NAMES);
      if (attributeValues != null) {
        String productRelease = (String)attributeValues.get(0);
        String buildNumber = (String)attributeValues.get(1);
        if (productRelease != null) {
          ceBuildNumber += productRelease;
        }
        if (buildNumber != null) {
          ceBuildNumber += " ("+buildNumber+")";
        }
      }
    }
    catch(Throwable e) {
      logException(NexusPingMediator.class, "getCEBuildNumber", request, e);
    }      
    return ceBuildNumber;
  }

  /**
   * Runs only when Util.isCMAvailable() is true, otherwise it returns "". The class needs an
   * accessible no-argument constructor, because an instance is created just to call getAPIVersion.
   */
  private static String getCMBuildNumber (HttpServletRequest request) {
    String cmBuildNumber = "";
    if (Util.isCMAvailable()) {
      try {
        Class cmDataStoreClass = Class.forName("com.ibm.mm.sdk.server.DKDatastoreICM");
        Class params[] = new Class[0];
        Object paramsObj[] = new Object[0];
        Method apiVersionMethod = cmDataStoreClass.getDeclaredMethod("getAPIVersion", params);
        Object datastoreClass = cmDataStoreClass.newInstance();
        cmBuildNumber = apiVersionMethod.invoke(datastoreClass, paramsObj).toString();                 
      }
      catch(Throwable e) {
        logException(NexusPingMediator.class, "getCMBuildNumber", request, e);  
      }
    }
    return cmBuildNumber;
  }

  /**
   * Runs only when Util.isODAvailable() is true, otherwise it returns "".
   */
  private String getODBuildNumber (HttpServletRequest request) {
    String odBuildNumber = "";
    if (Util.isODAvailable()) {
      try {
        Class odVersionClass = Class.forName("com.ibm.edms.od.ODVersion");
        Field buildVersion = odVersionClass.getField("version"); //$NON-NLS-1$
        if(buildVersion != null) {
          odBuildNumber = (String) buildVersion.get(buildVersion);
        }                 
      }
      catch(Throwable e) {
        logException(NexusPingMediator.class, "getODBuildNumber", request, e);
      }
    }
    return odBuildNumber;
  }

  /**
   * Returns the first line of build.txt, or "unknown" when the file is empty or reading fails. The
   * finally block closes both streams on every path.
   */
  private String getDaejaVersionNumber(HttpServletRequest request) {
    final String result = "unknown";
    InputStream is = null;
    BufferedReader reader = null;
    try {
      ServletContext servletContext = request.getSession().getServletContext();
      is = servletContext.getResourceAsStream("/applets/iviewpro/FnJavaV1Files/build.txt");
      reader = new BufferedReader(new InputStreamReader(is));
      String line;
      if ((line = reader.readLine()) != null) {
        return line;
      } else {
        return result;
      }              
    } catch (Exception e) {
      logException(NexusPingMediator.class, "getDaejaVersionNumber", request, e);
    }
    finally {
      if (null != reader) {
        try {
          reader.close();
        } catch (Exception e) {
          logException(NexusPingMediator.class, "getDaejaVersionNumber", request, e);
        }
      }
    
      if (null != is) {
        try {
          is.close();
        } catch (Exception e) {
          logException(NexusPingMediator.class, "getDaejaVersionNumber", request, e);
        }
      }
    }
    return result;
  }
}
