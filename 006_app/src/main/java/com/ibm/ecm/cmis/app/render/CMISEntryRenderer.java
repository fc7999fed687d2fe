/*
 * Marshals a collection's base object as a single Atom entry. render reads the
 * includeAllowableActions and includeACL request arguments, which default to false when absent,
 * and picks a marshaller for the encoding derived from Accept-Charset. It builds the entry through
 * the inherited createEntryElement, wraps it with the Atom ObjectFactory and writes it to the
 * caller's writer. JAXB failures are logged and rethrown as IOException, and the writer is flushed
 * only after a successful marshal.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.ObjectFactory;

/**
 * Default entry renderer.  Marshals the base object of the collection
 * as an Atom entry.
 *
 */
public class CMISEntryRenderer extends CMISRenderer {

	private static Log logger = LogFactory
	.getLog(CMISEntryRenderer.class);
	
	public void render(BaseCollection collection, Writer out) throws IOException {
		CMISRepositoryObject cro = collection.getDataSource().getBaseObject();
		CMISRequestInfo rs = collection.getRequestInfo();
		PrintWriter printer = new PrintWriter(out);

		boolean includeAllowableActions = false;
		Boolean aa = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
		if (aa != null) {
			includeAllowableActions = aa;
		}
		boolean includeACL = false;
		Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if (ina != null) {
			includeACL = ina;
		}

		try {
			String encoding = AppUtil.getResponseEncoding(rs
					.getHeader("Accept-Charset", false));
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);
			ObjectFactory factory = new ObjectFactory();

			EntryTypeHelper e = new EntryTypeHelper(new EntryType());

			// The entry, including any allowable actions and ACL, is built by createEntryElement
			// in CMISRenderer from the flags read above.
			e = createEntryElement(collection, cro, includeAllowableActions, includeACL, 1);
			EntryType eType = e.getEntryType();

			// Wrapping in a JAXBElement gives the marshaller the Atom entry root element.
			JAXBElement<EntryType> elementWrapper = factory.createEntry(eType);
			marshaller.marshal(elementWrapper, printer);
		} catch (JAXBException e) { 
			// Marshalling errors are logged and reported to the caller as an IOException.
			if(logger.isErrorEnabled()) logger.error(null, e);
			throw new IOException(e);
		}
		// Pushes the entry XML through the PrintWriter to the caller's writer.
		printer.flush();
	}
}
