// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/** cmisra:children: holds the children feed. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisChildrenType")
public class CmisChildrenType {

	@XmlAnyElement(lax = true)
	private List<Object> any;

	public List<Object> getAny() {
		if (any == null)
			any = new ArrayList<Object>();
		return any;
	}
}
