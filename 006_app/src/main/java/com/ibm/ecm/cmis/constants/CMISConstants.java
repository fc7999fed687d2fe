package com.ibm.ecm.cmis.constants;

import javax.xml.namespace.QName;

/**
 * Names of the CMIS 1.0 schemas that the renderers write as element names.
 */
public interface CMISConstants
{
	/** Namespace of the CMIS core schema (cmis:). */
	public static final String NS_CMIS_CORE = "http://docs.oasis-open.org/ns/cmis/core/200908/";

	/** Namespace of the CMIS AtomPub extension schema (cmisra:). */
	public static final String NS_CMIS_RESTATOM = "http://docs.oasis-open.org/ns/cmis/restatom/200908/";

	/** The root element of an ACL document (media type application/cmisacl+xml). */
	public static final QName QN_ACL = new QName(NS_CMIS_CORE, "acl", "cmis");
}
