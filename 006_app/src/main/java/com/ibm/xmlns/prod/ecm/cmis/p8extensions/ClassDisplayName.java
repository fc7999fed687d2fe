package com.ibm.xmlns.prod.ecm.cmis.p8extensions;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;

/**
 * Extension element of a cmisra:object that carries the display name of the object's class, for
 * clients that show the class to users (the CMIS properties carry only its id).
 */
@XmlRootElement(name = "classDisplayName", namespace = ClassDisplayName.NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class ClassDisplayName
{
	/** Namespace of the extension elements of this package. */
	public static final String NAMESPACE = "http://www.ibm.com/xmlns/prod/ecm/cmis/p8extensions";

	@XmlValue
	private String value;

	public ClassDisplayName()
	{
	}

	public ClassDisplayName(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
