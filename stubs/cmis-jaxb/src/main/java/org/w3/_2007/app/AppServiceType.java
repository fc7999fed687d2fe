// Stand-in for the JAXB binding of the Atom Publishing Protocol (RFC 5023) service documents used by the
// CMIS AtomPub binding: hand-written, with only the members the project calls (no served schema holds it).
package org.w3._2007.app;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.w3._2005.atom.AtomPersonConstruct;

/** app:service: an author and the workspaces. */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "appServiceType", propOrder = { "author", "workspace" })
public class AppServiceType {

	@XmlElement(name = "author", namespace = "http://www.w3.org/2005/Atom")
	private AtomPersonConstruct author;

	@XmlElement(name = "workspace")
	private List<AppWorkspaceType> workspace;

	public void setAuthor(AtomPersonConstruct author) {
		this.author = author;
	}

	public List<AppWorkspaceType> getWorkspace() {
		if (workspace == null)
			workspace = new ArrayList<AppWorkspaceType>();
		return workspace;
	}
}
