/*
 * Loads action definitions once from the web application's action-mapping.xml and answers lookups
 * from maps built during that parse. The private constructor reads the resource and calls
 * getStrutsActionMappings. That method fills the path-to-type map, the path-to-definition map, the
 * upload-form paths and the server-to-handler map while it builds the ordered action list. All
 * getters read these maps afterwards, so the parse must finish before any lookup. A parse failure
 * is rethrown unchecked and no instance is kept.
 */
package com.ibm.ecm.jaxrs.actionsconfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActionMappings {
	
	/**
	 * Shared instance, created by the first getInstance call that passes a non-null context.
	 */
	private static ActionMappings instance = null;
	
	private List<ActionDefinition> actions;
	private Map<String, String> mapActions = new HashMap<String, String>();
	private Map<String, String> mapActionsRequireForm = new HashMap<String, String>();
	private Map<String, String> mapBaseActionHandlers = new HashMap<String, String>();
	private Map<String, ActionDefinition> mapDefinitions = new HashMap<String, ActionDefinition>();
	 
	/**
	 * Returns the single instance. If the servlet context is not yet set, returns null.
	 * 
	 * @param context
	 * @return
	 */
	public static ActionMappings getInstance(ServletContext context) {
		// A null context before creation leaves instance null and returns null; once created, the
		// context given on later calls is ignored and the same mappings are returned.
		if(context != null && instance == null){
			instance = new ActionMappings(context);
		}
		return instance;
	}
	
	private ActionMappings(ServletContext context) {
		InputStream is = null;
		try {
			is = context.getResourceAsStream("/WEB-INF/action-mapping.xml");
			actions =  getStrutsActionMappings(is);
		} catch (Exception e) {
			// The unchecked exception leaves getInstance before the assignment, so instance stays
			// null and the next call with a context tries to load again.
			throw new RuntimeException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// ignore failure to close the mapping resource
				}
			}
		}
	}
	
	/**
	 * Gets the type/class of the specified action path
	 * 
	 * @param actionPath
	 * @return
	 */
	public final String get(String actionPath) {
		return mapActions.get(actionPath);
	}
	
	/**
	 * Gets the definition of the specified action path, with the event sent when the action has run
	 * 
	 * @param actionPath
	 * @return
	 */
	public final ActionDefinition getDefinition(String actionPath) {
		return mapDefinitions.get(actionPath);
	}
	
	/**
	 * Gets the base action handler for the specified server type. 
	 * 
	 * @param serverType
	 * @return
	 */
	public final String getBaseActionHandler(String serverType) {
		return mapBaseActionHandlers.get(serverType);
	}
	
	/**
	 * Gets the list of action paths.
	 * 
	 * @return
	 */
	public List<String> getActions(){
		List<String> list = new ArrayList<String>();
		// Walks the list in document order, so a path declared twice appears twice here even
		// though the maps keep only one entry for it.
		for (Iterator<ActionDefinition> iter = actions.iterator(); iter.hasNext();) {
			ActionDefinition a = iter.next();
			list.add(a.actionPath);
		}
		return list;
	}
	
	/**
	 * Besides returning the list, fills the instance maps as a side effect; for a repeated path or
	 * server attribute the later element overwrites the earlier map entry.
	 */
	public List<ActionDefinition> getStrutsActionMappings(InputStream istream){
		
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		try {
			// Do not resolve external entities or DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// This feature name is parser-specific; if the parser does not recognise it,
			// setFeature throws and the whole load fails through the catch below.
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(istream);
			
			List<ActionDefinition> actions = new ArrayList<ActionDefinition>();
			 
			doc.getDocumentElement().normalize();
	 
			// Matches action elements at any depth, in document order.
			NodeList nList = doc.getElementsByTagName("action");
	 
			for (int temp = 0; temp < nList.getLength(); temp++) {
	 
				Node nNode = nList.item(temp);
	 
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
	 
					Element eElement = (Element) nNode;
	 
					String pathString = eElement.getAttribute("path");
					String typeString = eElement.getAttribute("type");
					// getAttribute returns an empty string for a missing attribute, so an action
					// without a name attribute gets an empty form name.
					String formName = eElement.getAttribute("name");
					// event: the name of an EventDefinition constant, e.g. DOCUMENT_CHECKED_IN
					String eventName = eElement.getAttribute("event");
					// A non-empty event attribute is looked up as a public static field of
					// EventDefinition and read reflectively; an unknown name throws
					// NoSuchFieldException, which the catch below turns into a RuntimeException.
					ActionDefinition action = new ActionDefinition(pathString, typeString, formName, eventName.isEmpty() ? null
							: (EventDefinition<?>) EventDefinition.class.getField(eventName).get(null));
					mapActions.put(pathString, typeString);
					mapDefinitions.put(pathString, action);
					
					// Only a name equal to fileUploadForm marks the path as needing an upload
					// form; requireForm reads this map.
					if (formName != null && formName.equals("fileUploadForm")){
						mapActionsRequireForm.put(pathString,typeString);
					}
					
					actions.add(action);
				}
			}
			
			NodeList actionHandlerList =  doc.getElementsByTagName("baseActionHandler");
			if (actionHandlerList != null){
				for (int i = 0; i < actionHandlerList.getLength(); i++) {
	 
					Node node = actionHandlerList.item(i);
		 
					if (node.getNodeType() == Node.ELEMENT_NODE) {
		 
						Element element = (Element) node;
		 
						String serverString = element.getAttribute("server");
						String typeString = element.getAttribute("type");
		
						// Keyed by the server attribute, e.g. server="s1" type="T" makes
						// getBaseActionHandler("s1") return "T".
						mapBaseActionHandlers.put(serverString,typeString);
						
					}
				}
			}
						
			return actions;
					
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * True only when the path was declared with the fileUploadForm name; an unknown path gives
	 * false.
	 */
	public final boolean requireForm(String actionPath) {
		return (mapActionsRequireForm.get(actionPath)) != null;
	}

}
