/*
 * Serves a content resource as a single Atom entry and hands each change to a ContentSource. The
 * constructor fixes the mode, noun and URI kind, and enables GET, PUT and DELETE. doDelete and
 * doPut cast the shared dataSource field back to ContentSource and pass this bean to it, so that
 * field must keep the type set here.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISCollection;
import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ContentSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3._2005.atom.EntryType;

public class Content extends BaseCollection implements CMISCollection
{
    private static Log logger = LogFactory.getLog("com.ibm.ecm.cmis.app.cmis.Content");

    public Content()
    {
        // POST is off both through the flag below and through the overridden post, which throws.
        renderer = new CMISEntryRenderer();
        dataSource = new ContentSource();

        listMode = EnumListMode.SINGLE;
        cmisNoun = EnumCmisNoun.FOLDER;
        resourceURI = EnumResourceURI.CONTENT;

        methodGet = true;
        methodPut = true;
        methodPost = false;
        methodDelete = true;
    }

    protected void doDelete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response)
    {
        if(logger.isTraceEnabled()) logger.trace("entry");

        // The cast needs dataSource to still hold the ContentSource built in the constructor; any
        // other type throws ClassCastException here.
        ContentSource dataSrc = (ContentSource) dataSource;
        dataSrc.delete(this);

        if(logger.isTraceEnabled()) logger.trace("exit");
    }

    protected void doPut(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response)
    {
        if(logger.isTraceEnabled()) logger.trace("entry");

        EntryType entry = AtomUtil.deserializeEntryType(putData);
        // The Content-Type check runs only when the body parsed to an entry; checkIn below is
        // called either way, so it receives null when deserializing gives null.
        if (entry != null)
        {
            validateAndSetContentTypeOnPut(rs.getHeaders(), response);
        }

        ContentSource dataSrc = (ContentSource) dataSource;
        dataSrc.checkIn(this, entry);

        if (logger.isTraceEnabled())
            logger.trace("exit");
    }

    public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response)
    {
        // POST is refused outright, with the verb name as the message argument.
        throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] { "POST" });
    }
}
