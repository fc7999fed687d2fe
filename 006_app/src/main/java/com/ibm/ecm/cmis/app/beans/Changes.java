/*
 * Defines a collection bean for the repository change feed that serves only GET. The constructor
 * wires in a feed renderer, a ChangesSource data source, flat list mode and the CHANGES resource
 * URI, and the POST, PUT and DELETE overrides throw OperationNotSupportedException naming the
 * method. The bean also holds two change log token strings that other code sets and reads through
 * plain accessors.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ChangesSource;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Read-only feed of repository changes.
 */
public class Changes extends BaseCollection {



    // Change log token allows client to track change between sessions
    private String latestChangeLogToken = null;
    /**
     * Kept separate from the latest token; both start null and change only through their setters.
     */
    private String currentChangeLogToken = null;


    /**
     * The method flags match the overrides below: only GET is enabled.
     */
    public Changes() {
	this.renderer = new CMISFeedRenderer();
	this.dataSource = new ChangesSource();

	this.listMode = EnumListMode.FLAT;
	this.cmisNoun = EnumCmisNoun.CHANGES;
	this.resourceURI = EnumResourceURI.CHANGES;
	this.methodGet = true;
	this.methodPut = false;
	this.methodPost = false;
	this.methodDelete = false;

    }


    @Override
    public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
	// The refused HTTP method name is passed as the message argument.
	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"POST"});

    }

    @Override
    public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"DELETE"});

    }

    @Override
    public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {

	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] {"PUT"});

    }


	/**
	 * The self link is the collection URL cached in urlBuilder plus the paging arguments of the
	 * current request rs, so it needs setCollection to have run.
	 */
	@Override
	public String getSelfUrl() {
	    // Add paging parameters if any
	    return urlBuilder.getUrlCollection()+ getPagingArgumentsAsString(rs);
	}


public String getLatestChangeLogToken() {
    return latestChangeLogToken;
}


public void setLatestChangeLogToken(String latestChangeLogToken) {
    this.latestChangeLogToken = latestChangeLogToken;
}


public String getCurrentChangeLogToken() {
    return currentChangeLogToken;
}


public void setCurrentChangeLogToken(String currentChangeLogToken) {
    this.currentChangeLogToken = currentChangeLogToken;
}

}
