/*
 * Updates a Datacap task settings XML file from JSON posted by the browser and saves it back
 * through the Datacap web service. onExecute reads the service URI and application name from the
 * repository configuration and stores them in the HTTP session. It fetches either a job and task
 * settings file or a program file, parses it as XML, and applies the first criterias entry of the
 * request body through _setValueToXML, which locates nodes by their n attribute. The updated tree
 * is serialized and posted back, and the save time is recorded as a plugin setting.
 */
package com.ibm.ecm.datacap.web.pluginservice;

import com.ibm.ecm.configuration.Config;
import com.ibm.ecm.configuration.RepositoryConfig;
import com.ibm.ecm.datacap.web.DatacapException;
import com.ibm.ecm.datacap.web.logger.DCLoggerManager;
import com.ibm.ecm.datacap.web.resources.DCMessage;
import com.ibm.ecm.datacap.web.resources.DCResources;
import com.ibm.ecm.datacap.web.util.DatacapRepositoryConfigParamUtil;
import com.ibm.ecm.datacap.web.util.DatacapResponse;
import com.ibm.ecm.datacap.web.util.DatacapUtil;
import com.ibm.ecm.extension.PluginLogger;
import com.ibm.ecm.extension.PluginServiceCallbacks;
import com.ibm.ecm.extension.datacap.wtm.wrapper.DatacapWTMRequestWrapper;
import com.ibm.ecm.extension.datacap.wtm.wrapper.WTMUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SaveTaskSetupPluginService extends AbstractDatacapService {

	/**
	 * Static logger used for errors, alongside the inherited logEntry, logDebug and logError
	 * helpers.
	 */
	public static PluginLogger logger = DCLoggerManager.getLogger();

	/**
	 * Parsed settings tree: assigned when the fetched file is parsed, and read again when it is
	 * serialized for saving.
	 */
	private Document document = null;

	/**
	 * Get the dispatch name of the service
	 */
	public String getId() {
		return "DatacapWebPluginService_saveTaskSetup";
	}

	/**
	 * Load the task settings file from the Datacap WebService, apply the posted
	 * settings to it, save it back and return the results
	 */
	@Override
	public String onExecute(PluginServiceCallbacks callbacks, HttpServletRequest request, HttpServletResponse response)
			throws DatacapException {
		String methodName = "onExecute";

		logEntry(methodName);

		HttpSession session = request.getSession();

		// get repository configuration
		String repositoryId = request.getParameter("repositoryId");
		// The repositoryId request parameter selects the configuration. A failure reading wTMURI,
		// appName or defaultStation aborts with a localized error.
		RepositoryConfig repositoryConfig = Config.getRepositoryConfigUsingIdOrServerName(request, repositoryId);
		String wTMURI = "", requestApp = "", station = "";
		try {
			wTMURI = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "wTMURI");
			requestApp = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig, "appName");
			station = (String) DatacapRepositoryConfigParamUtil.getParameterValueByName(repositoryConfig,
					"defaultStation");

		} catch (Exception e) {
			logger.logError(this, "onExecute", "Fail to get repository parameters, cause:" + e.getMessage());
			DCMessage msg = DCMessage.getDCMessage("DC_GET_REP_PARA_ERROR", DCMessage.MessageType.ERROR,
					request.getLocale());
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			msg.formatExplanation(new Object[] { this.getClass().getSimpleName() + "::onExecute()" });
			throw new DatacapException(msg, e);
		}

		if (isDebugEnabled()) {
			logDebug(methodName, "Datacap URI configuration: " + wTMURI);
		}

		if (isDebugEnabled()) {
			logDebug(methodName, "Datacap Application configuration: " + requestApp);
		}

		HttpSession sessionT = request.getSession();

		// The application name stored here is read back from the session to build each api path
		// below. The user and station are fixed values.
		sessionT.setAttribute("wTMUrl", wTMURI);
		sessionT.setAttribute("wTMApp", requestApp);
		sessionT.setAttribute("wTMUser", "admin");
		sessionT.setAttribute("wTMStation", "1");

		String api = "";

		String programName = request.getParameter("ProgramName");// the request should contain ProgramName parameter
		if (isDebugEnabled()) {
			logDebug(methodName, "programName:" + programName);
		}
		String createNewTaskSetting = request.getParameter("createNewTaskSetting");// if
																					// the
																					// request
																					// is
																					// create
																					// a
																					// new
																					// task
																					// for
																					// program,
																					// the
																					// request
																					// should
																					// contain
																					// createNewTaskSetting
																					// parameter
		if (createNewTaskSetting != null) {

			// ProgramName must contain a dot. For example, 'verify.set' gives the path segments
			// verify and set, while a name without a dot throws ArrayIndexOutOfBoundsException.
			String[] programArray = programName.split("\\.");

			api = "Admin/GetProgramFile/" + (String) session.getAttribute("wTMApp") + "/" + programArray[0] + "/"
					+ programArray[1];// /{app}/{progName}/{fileExt}
		} else {
			// Otherwise the settings file is looked up by the JOBID and TASKID request parameters.
			api = "Admin/GetTaskSettingsFile/" + (String) session.getAttribute("wTMApp") + "/"
					+ request.getParameter("JOBID") + "/" + request.getParameter("TASKID");// /{app}/{jobNum}/{taskName}
		}
		if (isDebugEnabled()) {
			logDebug(methodName, "api:" + api);
		}

		String taskSettingsFileContent = "";

		DatacapWTMRequestWrapper wtmrequest;
		try {
			wtmrequest = new DatacapWTMRequestWrapper(wTMURI, session, api, "GET", null, null,
					DatacapResponse.DataFormat.TEXT, requestApp, request.getLocale());
			DatacapResponse<?> dcresponse = WTMUtil.executeWTM(wtmrequest, repositoryId);
			taskSettingsFileContent = (String) dcresponse.getResponseData();
			if (isDebugEnabled()) {
				logDebug(methodName, "taskSettingsFileContent:" + taskSettingsFileContent);
			}
		} catch (DatacapException ex) {
			// If the first fetch fails with a DatacapException, the program file named by
			// ProgramName is fetched instead. A failure in that second fetch is not caught and
			// propagates to the caller.
			logger.logError(this, getRepositoryId() + "::execute(PluginServiceCallbacks, HttpServletRequest, HttpServletResponse)", ex);
			// trying if there is no program file with given job and task number
			String[] programArray = programName.split("\\.");
			api = "Admin/GetProgramFile/" + (String) session.getAttribute("wTMApp") + "/" + programArray[0] + "/"
					+ programArray[1];
			wtmrequest = new DatacapWTMRequestWrapper(wTMURI, session, api, "GET", null, null, DatacapResponse.DataFormat.TEXT,
					requestApp, request.getLocale());
			DatacapResponse<?> dcresponse = WTMUtil.executeWTM(wtmrequest, repositoryId);
			taskSettingsFileContent = (String) dcresponse.getResponseData();
			if (isDebugEnabled()) {
				logDebug(methodName, "taskSettingsFileContent:" + taskSettingsFileContent);
			}
		}

		// read from xml settings file retrieved from Datacap Station
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			// do not resolve external entities in the retrieved settings file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// XInclude and entity-reference expansion are also turned off. A parser that rejects
			// any of these settings ends in a DC_XML_BUILD_ERROR.
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
		} catch(Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_XML_BUILD_ERROR", DCMessage.MessageType.ERROR, request.getLocale());
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			
			throw new DatacapException(msg, e);	
		}

		try {
			// The fetched text is encoded as UTF-8 bytes before it is parsed.
			InputStream xmlStream = new ByteArrayInputStream(taskSettingsFileContent.getBytes("UTF-8"));
			document = builder.parse(xmlStream);
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_XML_STREAM_PARSE_ERROR", DCMessage.MessageType.ERROR,
					request.getLocale());
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			throw new DatacapException(msg, e);
		}

		Element root = document.getDocumentElement();

		String requestBodyParams = null;
		try {
			// The request body is read as UTF-8 text and carries the JSON with the new setting
			// values.
			requestBodyParams = WTMUtil.readStringFromStream(request.getInputStream(), Charset.forName("UTF-8"),
					repositoryId);
		} catch (IOException e) {
			DCMessage msg = DCMessage.getDCMessage("DC_IO_EXCEPTION_ERROR", DCMessage.MessageType.ERROR,
					request.getLocale());
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			throw new DatacapException(msg, e);
		}
		if (isDebugEnabled()) {
			logDebug(methodName, "requestBodyParams=" + requestBodyParams);
		}

		JSONObject json, bodyJSON, data;
		try {
			bodyJSON = (JSONObject) JSONObject.parse(requestBodyParams);

			// The body must look like {"data":{"criterias":[{...}]}}, and only the first criterias
			// entry is applied. A missing data or criterias member throws a NullPointerException,
			// which the IOException handler does not catch.
			data = (JSONObject) bodyJSON.get("data");
			JSONArray criterias = (JSONArray) (data.get("criterias"));

			json = (JSONObject) criterias.get(0);
		} catch (IOException e) {
			DCMessage msg = DCMessage.getDCMessage("DC_JSON_BUILD_ERROR", DCMessage.MessageType.ERROR,
					request.getLocale());
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			throw new DatacapException(msg, e);
		}

		// update the XML tree
		_setValueToXML(root, null, json);

		StringWriter outXML = null;

		try {
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			DOMSource source = new DOMSource(document);
			// The text posted back is indented and has no XML declaration.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			outXML = new StringWriter();
			StreamResult result = new StreamResult(outXML);
			transformer.transform(source, result);
		} catch (TransformerException mye) {
			mye.printStackTrace();
		}

		// save xml file to Datacap Station
		api = "Admin/SetTaskSettingsFile/" + (String) session.getAttribute("wTMApp") + "/"
				+ request.getParameter("JOBID") + "/" + request.getParameter("TASKID");
		if (isDebugEnabled()) {
			logDebug(methodName, "api:" + api);
		}
		String xmlFileContent = outXML.toString();
		if (isDebugEnabled()) {
			logDebug(methodName, "xmlFileContent:" + xmlFileContent);
		}
		// The updated XML is posted with content type application/text, and the reply is requested
		// in the JSON data format.
		DatacapWTMRequestWrapper saveWtmRequest = new DatacapWTMRequestWrapper(wTMURI, session, api, "POST",
				xmlFileContent, "application/text", DatacapResponse.DataFormat.JASON, requestApp, request.getLocale());
		DatacapResponse<?> saveDcResponse = WTMUtil.executeWTM(saveWtmRequest, repositoryId);
		String ret = (String) saveDcResponse.getResponseData();
		// A reply not starting with '{' is wrapped in an object, so plain text such as OK becomes
		// {"rawData":"OK"}.
		if (!ret.startsWith("{")) {
			JSONObject jsonRet = new JSONObject();
			jsonRet.put("rawData", ret);
			ret = jsonRet.toString();
		}

		// The key joins DatacapUtil.MODIFIEDDATE with the application name, so each application
		// keeps its own last-modified value. The year-first pattern with milliseconds makes later
		// saves sort after earlier ones as text.
		String key = DatacapUtil.MODIFIEDDATE + "_" + requestApp;

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
		String date = sdf.format(new Date());
		try {
			DatacapUtil.savSetting(callbacks, key, date);
		} catch (Exception e) {
			DCMessage msg = DCMessage.getDCMessage("DC_SAVE_PLUGIN_SETTING_ERROR", DCMessage.MessageType.ERROR,
					request.getLocale());
			msg.setText(DCResources.getStringByKey("COMMON_MSG_CANT_PROC_OPERATION", request.getLocale()));
			msg.setAdminResponse(DCResources.getStringByKey("COMMON_MSG_FIND_ERR_LOG", request.getLocale()));
			throw new DatacapException(msg, e);
		}
		if (isDebugEnabled()) {
			logDebug(methodName, "Json Response=" + ret);
		}
		logExit(methodName);

		return ret;
	}


	/**
	 * Recursively writes a JSON value into the XML tree. With a null name the parent itself is the
	 * target; otherwise it is the direct child element whose n attribute equals the name. A string
	 * replaces the node's content, an object recurses once per key, an array rebuilds the children
	 * from a template, and other types change nothing. Returns false only when the target or
	 * template is missing. Recursive results are not checked, so a missing key is logged and the
	 * remaining keys still apply.
	 */
	private boolean _setValueToXML(Node parent, String name, Object obj) {
		String methodName = "_getXMLNodeNew";
		logEntry(methodName);
		String key = "";
		Element node = null;

		if (name == null) {
			node = (Element) parent;
		} else {
			node = _getXMLNode(parent, name);
		}

		if (node == null) {
			logError(methodName, "Error: there is no such node with name (" + name + ") under the parent !!!");
			return false;
		}

		// The exact class comparison means subclasses of these types match none of the branches.
		if (obj.getClass() == String.class) {
			// it has no sub node
			node.setTextContent((String) obj);
		} else if (obj.getClass() == JSONObject.class) {// it has sub node
			JSONObject json = (JSONObject) obj;
			Iterator itr;
			Set dataSet = json.keySet();

			for (itr = dataSet.iterator(); itr.hasNext();) {
				key = (String) itr.next();
				if (isDebugEnabled()) {
					logDebug(methodName, "key= " + key);
				}
				_setValueToXML(node, key, json.get(key));
			}
		} else if (obj.getClass() == JSONArray.class) {
			// reset template node
			Element template = _resetGNode(node);
			// _resetGNode has already removed every child, so an array always replaces the
			// previous content. With no element child to copy, the node is left empty.
			if (template == null) {
				logError(methodName, "Error: there are no V nodes under the G node!!!");
				return false;
			}

			JSONArray jsonArray = (JSONArray) obj;
			for (int i = 0; i < jsonArray.size(); i++) {
				// Each entry should be an object with one string-valued key. For example,
				// [{"a":"1"},{"b":"2"}] appends two shallow template copies with n="a" and text 1,
				// then n="b" and text 2, keeping the template's other attributes.
				Element line = (Element) template.cloneNode(false);
				JSONObject json = (JSONObject) jsonArray.get(i);
				Iterator itr;
				Set dataSet = json.keySet();

				for (itr = dataSet.iterator(); itr.hasNext();) {
					key = (String) itr.next();
					if (isDebugEnabled()) {
						logDebug(methodName, "key= " + key);
					}
					line.setAttribute("n", key);
					line.setTextContent((String) json.get(key));
					break;// only one key/value pair
				}

				node.appendChild(line);
			}

		}

		return true;
	}

	/**
	 * Removes every child of parent and returns a childless copy of its first element child, to
	 * serve as the template for rebuilt entries. Returns null if parent had no element child.
	 */
	private Element _resetGNode(Node parent) {
		Element retEle = null;

		NodeList childNodes = parent.getChildNodes();
		// The child list is live, so removing item 0 shifts the next child into position 0 until
		// none remain. Text nodes such as whitespace are removed but never become the template.
		while (childNodes.getLength() != 0) {
			Node node = childNodes.item(0);
			if (retEle == null && node.getNodeType() == Node.ELEMENT_NODE) {
				retEle = (Element) node.cloneNode(false);
			}
			parent.removeChild(node);
		}
		return retEle;
	}

	/**
	 * Returns the first direct child element of parent whose n attribute equals value, searching
	 * one level only, or null when none matches.
	 */
	private static Element _getXMLNode(Node parent, String value) {
		Element targetNode = null;
		Element ele;

		// DOM getAttribute returns an empty string, not null, when the attribute is absent.
		// Mapping an empty name to null therefore makes it match no element, instead of every
		// element without n.
		if (value.length() == 0) {
			value = null;
		}

		NodeList childNodes = parent.getChildNodes();
		for (int index = 0; index < childNodes.getLength(); index++) {
			Node node = childNodes.item(index);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				ele = (Element) node;
				if (ele.getAttribute("n").equals(value)) {
					targetNode = ele;
					break;
				}
			}
		}

		return targetNode;
	}

	/**
	 * Standalone entry point that applies a body's data object directly to a settings file on
	 * local disk, instead of data.criterias[0], and prints the resulting XML.
	 */
	public static void main(String[] args) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new File("C:\\Datacap\\APT\\dco_APT\\verify.set.xml"));
			Element root = document.getDocumentElement();
			JSONObject json, bodyJSON;

			String requestBodyParams = "{\"data\":{\"BatchProcessing\":{\"TaskDCOFile\":\"averify.asp\"}}}";
			bodyJSON = (JSONObject) JSONObject.parse(requestBodyParams);

			json = (JSONObject) bodyJSON.get("data");

			SaveTaskSetupPluginService s = new SaveTaskSetupPluginService();
			s._setValueToXML(root, null, json);

			StringWriter outXML = null;
			try {
				TransformerFactory tf = TransformerFactory.newInstance();
				Transformer transformer = tf.newTransformer();
				DOMSource source = new DOMSource(document);
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				outXML = new StringWriter();
				StreamResult result = new StreamResult(outXML);
				transformer.transform(source, result);
				String xmlFileContent = outXML.toString();
				System.out.println(xmlFileContent);
			} catch (TransformerException mye) {
				mye.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
