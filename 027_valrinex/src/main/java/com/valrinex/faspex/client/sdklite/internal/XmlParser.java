/*
 * Converts an XML reply string into nested maps using the JDK DOM parser. parseXML parses the
 * stored text and files the root's value under the root's name. valueOf recurses through each
 * element to build that value. Every parse failure reaches the caller as IOException.
 */
package com.valrinex.faspex.client.sdklite.internal;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Turns an XML reply into maps: the root element under its name. An element with only text gives
 * its text (null when empty); any other element gives a map of its attributes and child elements
 * (a child name that repeats gives an ArrayList of the values), with its text under "text".
 * Names are kept as written, prefix included (e.g. "package:to").
 */
public class XmlParser {

    private final String xml;

    public XmlParser(String xml) {
        this.xml = xml;
    }

    public Map<String, Object> parseXML() throws IOException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // With this feature on, any reply that carries a DOCTYPE declaration fails to parse,
            // and the caller gets the IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            // Setup errors and parse errors both become IOException, with the original exception
            // kept as the cause.
            throw new IOException("Unable to parse XML reply: " + e.getMessage(), e);
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put(root.getNodeName(), valueOf(root));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object valueOf(Element element) {
        Map<String, Object> map = new HashMap<String, Object>();

        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            String name = attribute.getNodeName();
            // Namespace declarations are left out, so only ordinary attributes become map keys.
            if (!name.equals("xmlns") && !name.startsWith("xmlns:")) {
                map.put(name, attribute.getNodeValue());
            }
        }

        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                String name = child.getNodeName();
                Object value = valueOf((Element) child);
                // valueOf returns only null, a String or a Map, so an ArrayList here can only be
                // one built by this loop. For example, three <b> children give b -> [v1, v2, v3].
                if (!map.containsKey(name)) {
                    map.put(name, value);
                } else if (map.get(name) instanceof ArrayList) {
                    ((List<Object>) map.get(name)).add(value);
                } else {
                    List<Object> list = new ArrayList<Object>();
                    list.add(map.get(name));
                    list.add(value);
                    map.put(name, list);
                }
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }

        // An element without attributes or child elements reduces to its raw, untrimmed text: <x/>
        // gives null, and <x> </x> gives a single space.
        if (map.isEmpty()) {
            return text.length() == 0 ? null : text.toString();
        }
        // Whitespace-only text, such as indentation between children, is dropped. Other text is
        // stored untrimmed and replaces any attribute or child also named text.
        if (text.toString().trim().length() > 0) {
            map.put("text", text.toString());
        }
        return map;
    }
}
