// XML binding of the solution definition documents (JAXB bean).
package com.ibm.xmlns.prod.ecm.acm.sdf;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named group of properties, given as property id strings, plus a flag for whether the group
 * starts open.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupType", propOrder = {"name", "openState", "propertyId"})
public class GroupType {

	@XmlElement(name = "name")
	protected String name;

	// Kept as a Boolean so an absent element can be told apart from an explicit false.
	@XmlElement(name = "openState")
	protected Boolean openState;

	// Property ids are plain strings here; nothing in this class checks them against the
	// solution's properties.
	@XmlElement(name = "propertyId")
	protected List<String> propertyId;

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	/** Absent means false. */
	public boolean isOpenState() {
		// An absent openState (null) reads as false, so callers always get a primitive value.
		return openState == null ? false : openState.booleanValue();
	}

	// Passing null restores the absent state, and isOpenState then reports false.
	public void setOpenState(Boolean value) {
		this.openState = value;
	}

	// Created lazily and returned live; an empty group reads as an empty list.
	public List<String> getPropertyId() {
		if (propertyId == null) {
			propertyId = new ArrayList<String>();
		}
		return this.propertyId;
	}
}
