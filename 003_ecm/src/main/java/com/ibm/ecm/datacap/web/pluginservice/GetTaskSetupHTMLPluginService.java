/*
 * Builds a localized task-settings view for a plugin request by fetching a settings or program XML
 * file and an XSL stylesheet over WTM, then transforming one with the other. onExecute reads the
 * repository's wTMURI, appName and defaultStation parameters and stores the URI and app with fixed
 * user and station values in the HTTP session. It fetches both files as text through
 * WTMUtil.executeWTM. translateString then adds localized label or title and tip attributes from
 * DCResources to every element carrying an n attribute, and the stylesheet is applied to that
 * result. The response is a JSON object with the transformed text as xmlData and, when
 * DatacapTaskSettingBuilder succeeds, its payload as jsonData.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCMessage.MessageType;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.datacap.web.util.DatacapResponse.DataFormat;
import com.ibm.ecm.datacap.web.util.DatacapTaskSettingBuilder;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMRequestWrapper;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMUtil;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class GetTaskSetupHTMLPluginService extends AbstractDatacapService{
	public static PluginLogger logger = DCLoggerManager.getLogger();
	public String getId(){
		return "DatacapWebPluginService_getTaskSetupHTML";
	}

	@Override
	public String onExecute(PluginServiceCallbacks callbacks,
			HttpServletRequest request, HttpServletResponse response)
			throws DatacapException {
		String methodName = "onExecute";
		logEntry(methodName);
		HttpSession session = request.getSession();
		String repositoryId = request.getParameter("repositoryId");
		// The repositoryId request parameter selects the configuration here and is passed again to
		// each executeWTM call below.
		RepositoryConfig repositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, repositoryId);

		String wTMURI = null;
		String requestApp = null;
		String station = null;
		// A failure in any of the three lookups becomes a DatacapException with
		// DC_GET_REP_PARA_ERROR, so the session is left untouched.
		try {
			wTMURI = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "wTMURI");
			requestApp = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "appName");
			station = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "defaultStation");
		} catch (Exception e) {
			logger.logError(this, "onExecute", "Fail to get repository parameters, cause:" + e.getMessage());
			DCMessage dc = DCMessage.getDCMessage("DC_GET_REP_PARA_ERROR", MessageType.ERROR, request.getLocale());
			throw new DatacapException(dc,e);
		}
		if (isDebugEnabled())
			logDebug(methodName, "Datacap URI configuration: "+wTMURI);
		
		if (isDebugEnabled())
			logDebug(methodName, "Datacap Application configuration: "+requestApp);
		
		// wTMApp must be stored before the URLs below are built, since they read the app name back
		// from the session rather than from requestApp.
		session.setAttribute( "wTMUrl", wTMURI );
		session.setAttribute( "wTMApp", requestApp );
		session.setAttribute( "wTMUser", "admin" );
		session.setAttribute( "wTMStation", "1" );
		
		String api = "";
		String programName = request.getParameter("ProgramName");
		if (isDebugEnabled()){
			logDebug(methodName, "programName:"+programName);
		}
		// ProgramName needs at least one dot, and only the first two parts are used: "verify.set"
		// gives "Admin/GetProgramFile/<app>/verify/set".
		if (programName != null){
			String[] programArray = programName.split("\\.");
			api = "Admin/GetProgramFile/" + 
				(String)session.getAttribute( "wTMApp" ) + "/" + 
				programArray[0] + "/" + programArray[1];
		}
		else{
			// Without ProgramName the path is built from JOBID and TASKID; a missing parameter is
			// concatenated as the text "null".
			api = "Admin/GetTaskSettingsFile/" + 
			(String)session.getAttribute( "wTMApp" ) + "/" + 
			request.getParameter("JOBID") + "/" + request.getParameter("TASKID");
		}

		if (isDebugEnabled()){
			logDebug(methodName, "xmlFileUrl:"+api);
		};

		DatacapWTMRequestWrapper wtmrequest;
		DatacapResponse<?> dcresponse;
		// Both WTM calls are GETs in TEXT format, so the response data is cast to String.
		wtmrequest = new DatacapWTMRequestWrapper(wTMURI,session,api,
				"GET",null,null, DataFormat.TEXT, requestApp,
				request.getLocale());
		dcresponse = WTMUtil.executeWTM(wtmrequest,repositoryId);
		String taskSettingsFileContent = (String)dcresponse.getResponseData();
		if (isDebugEnabled()){
			logDebug(methodName, "taskSettingsFileContent:"+taskSettingsFileContent);
		};
		
		// The same set-dojo/xsl stylesheet of the application is fetched whichever settings or
		// program file was requested.
		String xslFileUrl = "Admin/GetProgramFile/" + 
		(String)session.getAttribute( "wTMApp" ) + "/" + 
		"set-dojo/xsl";
		wtmrequest = new DatacapWTMRequestWrapper(wTMURI,session,xslFileUrl,
			  "GET",null,null, DataFormat.TEXT, requestApp,
				request.getLocale());
		dcresponse = WTMUtil.executeWTM(wtmrequest,repositoryId);
		String xslFileContent = (String)dcresponse.getResponseData();
		if (isDebugEnabled()){
			logDebug(methodName, "xslFileContent:"+xslFileContent);
		}

		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = null;
		try{
			// The stylesheet is compiled from its UTF-8 bytes; any read or compile error is
			// reported as DC_CREATE_XML_TRANSFER_ERROR.
			InputStream source =new ByteArrayInputStream(xslFileContent.getBytes("UTF-8"));
			Source xsl = new StreamSource(source);
			transformer = factory.newTransformer(xsl);
		}
		catch (Exception e){
			DCMessage msg = DCMessage.getDCMessage(
					"DC_CREATE_XML_TRANSFER_ERROR", MessageType.ERROR,
					request.getLocale());			
			throw new DatacapException(msg,e);
		}

		// translateString catches its own errors, so this is either the translated DOM or a stream
		// over the untranslated text.
		Source XMLText = translateString(taskSettingsFileContent, request);
		String resultStr = "";
		StringWriter strWriter = new StringWriter();
		StreamResult result = new StreamResult(strWriter); 
		try {
			// Any transform error is wrapped as DC_TRANSFER_TO_XML_ERROR.
			transformer.transform(XMLText, result);
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_TRANSFER_TO_XML_ERROR",
					MessageType.ERROR, request.getLocale());
			throw new DatacapException(msg,e);
		}		
		resultStr = strWriter.toString();
		
		if (isDebugEnabled()){
			logDebug(methodName,"resultStr:" + resultStr);
		}
		JSONObject json = new JSONObject();
		json.put("xmlData", resultStr);
		// If the builder throws, the stack trace is printed and the response carries only xmlData,
		// without jsonData.
		try{
			DatacapTaskSettingBuilder builder = new DatacapTaskSettingBuilder();
			json.put("jsonData", builder.buildPayLoad(taskSettingsFileContent));
		}
		catch (Exception e){
			e.printStackTrace();
		}
		
		logExit(methodName);
		return json.toString();
	}
	/**
	 * Parses the settings XML with external general and parameter entities turned off and looks up
	 * two resource strings for each element with an n attribute. For <V n="Pages" client="ICN">
	 * the keys are "ICN_Pages.Text" and "ICN_Pages.ToolTip"; any other client value, or none,
	 * gives "Pages.Text" and "Pages.ToolTip". The text goes into label on V elements and into
	 * title on all others, and the tooltip goes into tip. Each lookup has its own try, so one
	 * failed key skips only that attribute. If parsing fails, the raw XML string is returned
	 * unchanged as a StreamSource.
	 */
	private Source translateString(String xml, HttpServletRequest request){
		Locale locale = request.getLocale();
		InputStream xmlStream = null;
		try{
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 // do not resolve external entities in the fetched settings file
			 factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 xmlStream =new ByteArrayInputStream(xml.getBytes("UTF-8"));
			 Document document = builder.parse(xmlStream);

			 // get the translatable parts in xml
			 XPathFactory xpathFactory = XPathFactory.newInstance();
			 XPath xpath = xpathFactory.newXPath();

			 // Evaluated against the document node, this matches elements with an n attribute at
			 // any depth, including the root.
			 XPathExpression expr = xpath.compile(".//*[@n]");
			 NodeList nodes = (NodeList) expr.evaluate(document, XPathConstants.NODESET);			 
			 String nodeName = "";
			 String name = "";
			 String client = "";
			 String prefix = "";
			 for (int i=0; i <nodes.getLength(); i++){
				 Node node = nodes.item(i);
				 nodeName = node.getNodeName();
				 name = ((Element)node).getAttribute("n");
				 client = ((Element)node).getAttribute("client");
				 prefix = "";
				 if (client.equals("ICN")){
					 prefix = client + "_";
				 }
				 try {
					 String label = DCResources.getStringByKey(prefix + name + ".Text", locale);
					 if (label != null){
						 ((Element)node).setAttribute(nodeName.equals("V") ? "label": "title", 
								 label);
					 }
				 }catch(Exception e){
					 logger.logError(this, "onExecute", "Fail to translate, cause:" + e.getMessage());				
				 }
				 try {
					 String tip = DCResources.getStringByKey(prefix + name + ".ToolTip", locale);
					 if (tip != null){
						 ((Element)node).setAttribute("tip", 
								 tip);
					 }
				 }catch(Exception e){
					 logger.logError(this, "onExecute", "Fail to translate, cause:" + e.getMessage());
				 }
			 }
			 return new DOMSource(document);
		 }catch(Exception e){
			 logger.logError(this, "onExecute", "Fail to translate, cause:" + e.getMessage());			
			 // Falling back to the original string lets the caller still run the stylesheet over
			 // untranslated XML.
			 return xml != null ? new StreamSource(new StringReader(xml)) : new StreamSource(xmlStream);
		 }
	}
	
	/**
	 * Standalone routine: parses a fixed local XML file, sets xml:lang to "en" on the root,
	 * serializes it indented without an XML declaration into a string, then prints the name of
	 * each top-level node.
	 */
	public static void main(String[] args){
		try{
			 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			 DocumentBuilder builder = factory.newDocumentBuilder();
			 File f = new File("C:\\test\\verify.set.xml");
			 Document document = builder.parse(f);
			 // set xml:lang
			 Element docElement = document.getDocumentElement();
			 docElement.setAttribute("xml:lang", "en");
			 TransformerFactory tf = TransformerFactory.newInstance();         
			 Transformer transformer = tf.newTransformer();
			 DOMSource source = new DOMSource(document);         
			 transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			 transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			 StringWriter outXML = new StringWriter();
			 StreamResult result = new StreamResult(outXML);
			 transformer.transform(source, result);
			 
			 NodeList nodes = document.getChildNodes();
			 for (int i=0; i <nodes.getLength(); i++){
				Node node = nodes.item(i);
				ProcessingInstruction pi = (ProcessingInstruction)node;
				String nodeName = node.getNodeName();
				System.out.println(nodeName);
			 }

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
