// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** cmisra:content: the media type and the base64 text of a content stream, and extension elements. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisContentType", propOrder = { "mediatype", "base64", "any" })
public class CmisContentType {

	@XmlElement(name = "mediatype")
	private String mediatype;

	@XmlElement(name = "base64")
	private String base64;

	@XmlAnyElement(lax = true)
	private List<Object> any;

	public String getMediatype() {
		return mediatype;
	}

	public String getBase64() {
		return base64;
	}

	public List<Object> getAny() {
		if (any == null)
			any = new ArrayList<Object>();
		return any;
	}
}
