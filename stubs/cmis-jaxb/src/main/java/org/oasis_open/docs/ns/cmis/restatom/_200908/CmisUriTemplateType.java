// Stand-in for the JAXB binding of the CMIS 1.0 AtomPub extension elements (namespace cmis/restatom/200908):
// hand-written, with only the members the project calls (the served OpenCMIS jar holds no schema for it).
package org.oasis_open.docs.ns.cmis.restatom._200908;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/** cmisra:uritemplate: the template, its type and the media type of what it returns. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisUriTemplateType", propOrder = { "template", "type", "mediatype" })
public class CmisUriTemplateType {

	@XmlElement(name = "template")
	private String template;

	@XmlElement(name = "type")
	private String type;

	@XmlElement(name = "mediatype")
	private String mediatype;

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setMediatype(String mediatype) {
		this.mediatype = mediatype;
	}
}
