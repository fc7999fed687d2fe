/*
 * Reads handler entries from /WEB-INF/event-handlers.xml in the servlet context and registers each
 * enabled handler class with EventManager. registerHandlers parses the file with external entities
 * turned off and checks each handler element's enabled attribute. For an enabled handler it passes
 * the type attribute to registerHandler, which loads the class by name.
 */
package com.ibm.ecm.jaxrs;

import com.ibm.ecm.event.EventManager;
import com.ibm.ecm.serviceability.NonServiceLogger;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Registers the event handlers listed in /WEB-INF/event-handlers.xml.
 */
class EventHandlerRegistry {
	/**
	 * Synchronized on the class, so concurrent calls parse and register one at a time.
	 */
	static synchronized void registerHandlers(ServletContext context) {
		DocumentBuilder docBuilder;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External entities stay unresolved during parsing, so the XML cannot pull in outside
			// content.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			docBuilder = factory.newDocumentBuilder();
			Document doc = docBuilder.parse(context.getResourceAsStream("/WEB-INF/event-handlers.xml"));
			NodeList elements = doc.getElementsByTagName("handler");
			for (int i = 0; i < elements.getLength(); i++) {
				Node node = elements.item(i);
				if (node.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				
				Element element = (Element)node;
				
				// enabled is empty, "true", or the name of an environment variable that must be set
				String enabled = element.getAttribute("enabled");
				// getAttribute returns an empty string for an absent attribute, so a handler
				// without enabled is registered. A value such as "false" is treated as a variable
				// name, and the handler is registered only if that variable is set and nonempty.
				if (enabled == null || enabled.isEmpty() 
						|| enabled.equals("true") 
						|| (System.getenv(enabled) != null && !System.getenv(enabled).isEmpty())) {
					registerHandler(element.getAttribute("type"));
				}
			}
		} catch (Exception e) {
			// A missing or unparsable file logs one error and skips every handler; a failure for
			// one class is caught in registerHandler instead.
			NonServiceLogger.logError(
					EventHandlerRegistry.class,
					"registerHandlers", 
					"failed to register handlers", 
					e);
		}
	}
	
	private static void registerHandler(String handlerType) {
		try {
			// An unknown or unloadable class name is logged, and the other handlers are
			// unaffected.
			EventManager.registerHandler(Class.forName(handlerType));
		} catch (Exception e) {
			NonServiceLogger.logError(
					EventHandlerRegistry.class,
					"registerHandler",
					"failed to register the handler",
					e);
		}
	}
}
