// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A view (case data, summary, search...) of a case type: its properties and property groups.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ViewType", propOrder = {"id", "propertyId", "group"})
public class ViewType {

	@XmlElement(name = "id")
	protected String id;

	@XmlElement(name = "propertyId")
	protected List<String> propertyId;

	@XmlElement(name = "group")
	protected List<GroupType> group;

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public List<String> getPropertyId() {
		if (propertyId == null) {
			propertyId = new ArrayList<String>();
		}
		return this.propertyId;
	}

	public List<GroupType> getGroup() {
		if (group == null) {
			group = new ArrayList<GroupType>();
		}
		return this.group;
	}
}
