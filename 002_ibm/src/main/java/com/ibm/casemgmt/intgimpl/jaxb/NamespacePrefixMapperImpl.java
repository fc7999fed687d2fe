/*
 * Supplies fixed namespace prefixes to the JAXB reference implementation while it marshals, so the
 * output uses prefixes such as "cmis", "sdf" and "caseext" instead of generated ones. Each known
 * namespace URI is compared exactly and mapped to one prefix. For any other URI the URI is traced
 * and the prefix JAXB suggested is returned. JAXBSingleton installs an instance of this class on
 * its marshaller.
 */
package com.ibm.casemgmt.intgimpl.jaxb;

import com.ibm.casemgmt.intgimpl.messages.CaseMgmtLogger;
import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import javax.xml.XMLConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NamespacePrefixMapperImpl extends NamespacePrefixMapper {
private static final String _CORE = "http://docs.oasis-open.org/ns/cmis/core/200908/";

@SuppressWarnings("unused")
private static final String _MSG = "http://docs.oasis-open.org/ns/cmis/messaging/200908/";

@SuppressWarnings("unused")
private static final String _RA = "http://docs.oasis-open.org/ns/cmis/restatom/200908/";

@SuppressWarnings("unused")
private static final String _ATOM = "http://www.w3.org/2005/Atom";

@SuppressWarnings("unused")
private static final String _XML = "http://www.w3.org/XML/1998/namespace";

@SuppressWarnings("unused")
private static final String _XPDL = "http://www.wfmc.org/2008/XPDL2.1";

@SuppressWarnings("unused")
private static final String _SDF = "http://www.ibm.com/xmlns/prod/ecm/acm/sdf";

@SuppressWarnings("unused")
private static final String _XMLE = "http://www.w3.org/2001/xml-events";

@SuppressWarnings("unused")
private static final String _XFORMS = "http://www.w3.org/2002/xforms";

@SuppressWarnings("unused")
private static final String _XSD = "http://www.w3.org/2001/XMLSchema";

@SuppressWarnings("unused")
private static final String _XPDL1 = "http://www.wfmc.org/2002/XPDL1.0";

@SuppressWarnings("unused")
private static final String _XPDL20 = "http://www.wfmc.org/2004/XPDL2.0alpha";

@SuppressWarnings("unused")
private static final String _FNE = "http://www.filenet.com/ns/fnpe/2005/07/pe/schema/XPDLExtensions";

private static final String _CASEEXT = "http://www.ibm.com/xmlns/prod/ecm/cmis/caseextensions";

@SuppressWarnings("unused")
private static final String _SEC = "http://www.ibm.com/xmlns/prod/ecm/acm/sec";

@SuppressWarnings("unused")
private static final String _SECDEF = "http://www.ibm.com/xmlns/prod/ecm/acm/secdef";

@SuppressWarnings("unused")
private static final String _AUDIT = "http://www.ibm.com/xmlns/prod/ecm/acm/audit";

@SuppressWarnings("unused")
private static final String _APP = "http://www.ibm.com/xmlns/prod/ecm/acm/app";

/**
 * Same log category that JAXBSingleton uses.
 */
private static final Log logger = LogFactory.getLog("com.ibm.casemgmt.api");
/**
 * Checks run in order and stop at the first exact, case-sensitive match. For example, the CMIS
 * core URI without its trailing slash gets no "cmis" prefix and falls through to the suggestion.
 * The requirePrefix flag does not affect the result.
 */
public String getPreferredPrefix(String namespaceUri, String suggestion,
		boolean requirePrefix) {
	// The XML Schema instance namespace, which carries xsi:type and xsi:nil attributes, is checked
	// first through the platform constant.
	if (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI
			.equals(namespaceUri))
		return "xsi";
	if (namespaceUri.equals("http://www.w3.org/2001/xml-events"))
		return "xmle";
	if (namespaceUri.equals("http://www.w3.org/2002/xforms"))
		return "xforms";
	if (namespaceUri.equals("http://www.w3.org/2001/XMLSchema"))
		return "xsd";
	// Each XPDL release gets its own prefix ("xpdl10", "xpdl20", "xpdl21") so documents mixing
	// releases keep them apart.
	if (namespaceUri.equals("http://www.wfmc.org/2002/XPDL1.0"))
		return "xpdl10";
	if (namespaceUri.equals("http://www.w3.org/2005/Atom"))
		return "atom";
	if (namespaceUri.equals("http://www.ibm.com/xmlns/prod/ecm/acm/sdf"))
		return "sdf";
	if (namespaceUri.equals("http://www.wfmc.org/2008/XPDL2.1"))
		return "xpdl21";
	if (namespaceUri.equals("http://www.wfmc.org/2004/XPDL2.0alpha"))
		return "xpdl20";
	// The three CMIS URIs differ only in their last path segment and map to "cmis", "cmism" and
	// "cmisra".
	if (namespaceUri.equals("http://docs.oasis-open.org/ns/cmis/core/200908/"))
		return "cmis";
	if (namespaceUri.equals("http://docs.oasis-open.org/ns/cmis/messaging/200908/"))
		return "cmism";
	if (namespaceUri.equals("http://docs.oasis-open.org/ns/cmis/restatom/200908/"))
		return "cmisra";
	if (namespaceUri.equals("http://www.w3.org/XML/1998/namespace"))
		return "xml";
	if (namespaceUri
			.equals("http://www.filenet.com/ns/fnpe/2005/07/pe/schema/XPDLExtensions"))
		return "fnpe";
	if (namespaceUri.equals(""))
		return "xpdl";
	if (namespaceUri.equals("http://www.ibm.com/xmlns/prod/ecm/cmis/caseextensions"))
		return "caseext";
	if (namespaceUri.equals("http://www.ibm.com/xmlns/prod/ecm/acm/sec"))
		return "sec";
	if (namespaceUri.equals("http://www.ibm.com/xmlns/prod/ecm/acm/secdef"))
		return "secdef";
	if (namespaceUri.equals("http://www.ibm.com/xmlns/prod/ecm/acm/audit"))
		return "audit";
	if (namespaceUri.equals("http://www.ibm.com/xmlns/prod/ecm/acm/app"))
		return "app";
	// Tracing unknown namespaces makes a missing mapping visible in the log, while returning the
	// suggestion keeps JAXB's own proposed prefix.
	CaseMgmtLogger.trace(logger, "NSP: '" + namespaceUri + "'");
	return suggestion;
}
}
