// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Binds a list of view elements, each a ViewType with its properties and groups, kept in document
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ViewsType", propOrder = {"view"})
public class ViewsType {

	@XmlElement(name = "view")
	protected List<ViewType> view;

	// Created on first call; an empty list writes no view element.
	public List<ViewType> getView() {
		if (view == null) {
			view = new ArrayList<ViewType>();
		}
		return this.view;
	}
}
