/*
 * Splits an annotation update document into one InboundAnnotation per FnAnno element, each
 * re-serialized and parsed on its own by BaseAnnotation. Construction then reads the element's
 * STATE attribute as the requested operation and removes it, so it no longer appears in
 * getXmlString. The id getters read F_ANNOTATEDID and F_ID from the PropDesc node and upper-case
 * them. setAnnotId writes a new value into both attributes on the live DOM.
 */
package com.ibm.ecm.viewone;

import com.ibm.ecm.util.XMLUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InboundAnnotation
extends BaseAnnotation
{
	private static final String STATE_ATTRIBUTE = "STATE";
	private static final String ANNOT_ID_ATTRIBUTE_NAME = "F_ANNOTATEDID";
	private static final String ID_ATTRIBUTE_NAME = "F_ID";

	public static List<InboundAnnotation> getInboundAnnotations(String annotationUpdateXml)
	throws IOException, SAXException, ParserConfigurationException
	{
		Document annotationXml = XMLUtil.getDocumentFromString(annotationUpdateXml);
		// Matches FnAnno elements at any depth, in document order; an update with none yields an
		// empty list.
		NodeList annoNodes = annotationXml.getElementsByTagName("FnAnno");
		int listSize = annoNodes.getLength();
		List<InboundAnnotation> annotUpdates = new ArrayList<InboundAnnotation>();
		
		for (int n = 0; n < listSize; n++)
		{
			Node fnAnno = annoNodes.item(n);
			// Serializing each node gives every annotation its own separate document.
			InboundAnnotation annotUpdate = new InboundAnnotation(XMLUtil.saveToString(fnAnno));
			annotUpdates.add(annotUpdate);
		}

		return annotUpdates;
	}

	private String operation;
	
	protected InboundAnnotation(String annotXml)
	{
		super(annotXml);
		// Runs after the base constructor has set fnAnno, which must be non-null here because this
		// method reads its attributes.
		loadAnnotOperation();
	}
	
	public String getOperation()
	{
		return operation;
	}
	
	public String getAnnotId()
	{
		Node idNode = getAnnotIdNode();
		String annotId = null;
		
		if (idNode != null)
		{
			annotId = idNode.getNodeValue();
		}
		
		// Fall back to the id when the annotation id is missing or empty.
		if (idNode == null || annotId == null || annotId.length() == 0)
		{
			String id = getId();
			if (id != null)
			{
				if (id.startsWith("{") && id.endsWith("}"))
				{
					annotId = id;
				}
			}
		}
		
		// Id strings are always returned in upper case.
		return annotId != null ? annotId.toUpperCase() : null;
	}

	public String getId()
	{
		Node idNode = getIdNode();
		String id = null;
		if (idNode != null)
		{
			id = idNode.getNodeValue();
		}
		return id != null ? id.toUpperCase() : null;
	}
	
	public void setAnnotId(String id)
	{
		// Set both the annotId and the id.
		NamedNodeMap nnMap = getPropDescMap();
		// Only attributes that already exist are updated; none are added. The propDescMap cached
		// at construction keeps the old values, so getProperty does not see the change.
		if (nnMap != null)
		{
			Node node = nnMap.getNamedItem(ANNOT_ID_ATTRIBUTE_NAME);
			if (node != null)
				node.setNodeValue(id);
			node = nnMap.getNamedItem(ID_ATTRIBUTE_NAME);
			if (node != null)
				node.setNodeValue(id);
		}
	}
	
	private NamedNodeMap getPropDescMap()
	{
		NamedNodeMap nnMap = null;
		// Located with XMLUtil.getChildNode, whereas the base class finds PropDesc with
		// getElementsByTagName.
		Node propDescNode = XMLUtil.getChildNode(fnAnno, PROP_DESC_NODE_NAME);
		if (propDescNode != null)
		{
			nnMap = propDescNode.getAttributes();
		}
		return nnMap;
	}
	
	private Node getAnnotIdNode()
	{
		return getNode(ANNOT_ID_ATTRIBUTE_NAME);
	}

	private Node getIdNode()
	{
		return getNode(ID_ATTRIBUTE_NAME);
	}
	
	private Node getNode(String nodeName)
	{
		NamedNodeMap nnMap = getPropDescMap();
		Node idNode = null;
		if (nnMap != null)
		{
			idNode = nnMap.getNamedItem(nodeName);
		}
		return idNode;
	}
	
	private void loadAnnotOperation()
	{
		NamedNodeMap nnMap = fnAnno.getAttributes();	
		Node stateNode = nnMap.getNamedItem(STATE_ATTRIBUTE);
		if (stateNode != null)
		{
			operation = stateNode.getNodeValue();
			// Removing the attribute from the live element keeps the operation out of the XML that
			// getXmlString produces.
			fnAnno.removeAttribute(STATE_ATTRIBUTE);
		}
		else
		{
			operation = null;
		}
	}
}
