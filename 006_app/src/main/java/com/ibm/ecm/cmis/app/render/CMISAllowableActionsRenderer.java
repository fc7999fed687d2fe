/*
 * Writes the allowable actions of a collection's base object as one allowableActions XML element.
 * render dumps the request parameters in debug mode and picks a marshaller for the encoding
 * derived from Accept-Charset. It then switches on the base object's instance type. Only OBJECT
 * instances are cast to CMISDataObject, and their allowable actions are wrapped through the CMIS
 * core ObjectFactory and marshalled. Any other type raises a CMISRuntimeException with an
 * internal-error message, and JAXB failures are rethrown as IOException.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAllowableActionsType;
import org.oasis_open.docs.ns.cmis.core._200908.ObjectFactory;

/**
 * AllowableActionsRenderer This renderer will write out the AllowableActions
 * xml.
 */
public class CMISAllowableActionsRenderer extends CMISRenderer implements
		Renderer {
	private static Log logger = LogFactory
	.getLog(CMISAllowableActionsRenderer.class);
	@Override
	public void render(BaseCollection collection, Writer out)
			throws IOException {

		CMISRequestInfo rs = collection.getRequestInfo();
		if (rs.isDebug()) {
			AppUtil.dumpParams(rs.getProperties());
		}

		PrintWriter printer = new PrintWriter(out);
		try {
			String encoding = AppUtil.getResponseEncoding( rs.getHeader("Accept-Charset", false) );
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);
			ObjectFactory factory = new ObjectFactory();
			if (logger.isDebugEnabled()) {
				logger.debug("AllowableActionsRenderer - LM is "
						+ collection.getListMode().value());
			}
			// The base object comes from the data source, not from its data list, so the data
			// source must have resolved it before rendering.
			CMISRepositoryObject cro = collection.getDataSource().getBaseObject();
			CMISDataObject cdo;
			// OBJECT is the only instance type handled here, and the cast below relies on it.
			switch (cro.getInstanceType()) {
			case OBJECT:
				cdo = (CMISDataObject) cro;
				CmisAllowableActionsType allowableActionsType = cdo
						.getAllowableActions();
				// The ObjectFactory wrapper supplies the allowableActions root element name that
				// the marshaller needs for an unannotated type.
				JAXBElement<CmisAllowableActionsType> elementWrapper = factory
						.createAllowableActions(allowableActionsType);
				marshaller.marshal(elementWrapper, printer);
				break;
			default:
				throw new CMISRuntimeException(
						MessageIdEnum.INTERNAL_ERROR_1,
						new Object[]{"Object type not supported for allowable actions: "
								+ cro.getInstanceType()});
			}

		} catch (JAXBException e) {
			// Marshalling failures are passed to the caller as an IOException.
			throw new IOException(e);
		}

		// Reached only after a successful marshal, because every error path above throws first.
		printer.flush();
	}
}
