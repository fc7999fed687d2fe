/*
 * Writes the access control list held by a collection's data source as one XML ACL element. render
 * reads the data list and, in debug mode, dumps the request parameters. It picks a marshaller for
 * the encoding derived from the Accept-Charset header and marshals the first list item under
 * QN_ACL when that item is a CmisAccessControlListType. A null data list writes nothing, and JAXB
 * failures are logged and rethrown as IOException.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.datasource.CMISPathBasedSource;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.constants.CMISConstants;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.integration.common.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisAccessControlListType;

public class CMISAclRenderer extends CMISRenderer implements Renderer {

    private Log logger = LogFactory.getLog( CMISAclRenderer.class );
    
	@Override
	public void render(BaseCollection collection, Writer out) throws IOException {
		if(logger.isTraceEnabled()) logger.trace("entry");
		
		CMISPathBasedSource dataSource = collection.getDataSource();
		CMISRequestInfo rs = collection.getRequestInfo();
		List<CMISRepositoryObject> data = dataSource.getData();
		if (data != null) {
			if (rs.isDebug()){
				Util.dumpParams(rs.getProperties());
			}

			PrintWriter printer = new PrintWriter(out);
			try {
				String encoding = AppUtil.getResponseEncoding( rs.getHeader("Accept-Charset", false) );
				Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);
				// Only the first element is read, so the list must hold at least one item.
				CMISRepositoryObject croTemp = data.get(0);
				// An item of any other type produces no output, though the writer is still
				// flushed.
				if(croTemp instanceof CmisAccessControlListType) {					
					CmisAccessControlListType cmisAcl = (CmisAccessControlListType) croTemp;
					JAXBElement<CmisAccessControlListType> acl = new JAXBElement<CmisAccessControlListType>(CMISConstants.QN_ACL, CmisAccessControlListType.class, null, cmisAcl);
					marshaller.marshal(acl, printer); 
				}
			} catch (JAXBException e) {
				// Marshalling errors are logged and reported to the caller as an IOException.
				if(logger.isErrorEnabled()) logger.error(null, e);
				throw new IOException(e);
			}
			// Pushes the marshalled XML through the PrintWriter to the caller's writer before
			// render returns.
			printer.flush();
		}

		if(logger.isTraceEnabled()) logger.trace("exit");
	}
}
