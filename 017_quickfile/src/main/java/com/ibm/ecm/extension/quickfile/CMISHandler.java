/*
 * Parses an Atom/CMIS feed with SAX and collects one Properties object per atom:entry. Inside an
 * entry, each atom:link adds its rel→href pair, and each cmis:value adds its trimmed text under
 * the propertyDefinitionId of the most recent cmis:property* element. Character data builds up in
 * one shared buffer, which is cleared at every end tag, so a value holds only the text since the
 * previous end tag.
 */
package com.ibm.ecm.extension.quickfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CMISHandler extends DefaultHandler {

	ArrayList<Properties> _results = new ArrayList<Properties>();

	Properties _properties;
	String _property;

	/**
	 * Cleared at each element end, so it never carries text across elements.
	 */
	StringBuffer _text = new StringBuffer();

	public List<Properties> getResults() {
		return _results;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals("atom:entry")) {
			_properties = new Properties();
		} else if (_properties != null && qName.equals("atom:link")) {
			String rel = attributes.getValue("rel");
			String href = attributes.getValue("href");
			if (rel != null && href != null) {
				_properties.setProperty(rel, href);
			}
		} else if (qName.startsWith("cmis:property")) {
			// Not reset at the property's end tag, so the id stays in force until the next
			// property element.
			_property = attributes.getValue("propertyDefinitionId");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (_properties == null) {
			// skip this one
			_text.setLength(0);
			return;
		}
		if (qName.equals("atom:entry")) {
			_results.add(_properties);
			_properties = null;
			_text.setLength(0);
			return;
		}

		String text = _text.toString().trim();
		if (qName.equals("cmis:value") && _property != null) {
			// setProperty replaces an existing key, so for a property with several cmis:value
			// elements only the last value survives.
			_properties.setProperty(_property, text);
		}
		_text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		_text.append(ch, start, length);
	}
}
