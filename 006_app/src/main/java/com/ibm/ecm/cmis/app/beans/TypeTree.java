/*
 * Serves type definitions as a tree-shaped atom feed, read through a TypeSource and written by a
 * CMISTypeRenderer. GET first checks the depth argument and only then hands the request to
 * BaseCollection's doGet. DELETE, POST and PUT each throw OperationNotSupportedException. The self
 * link is the collection url plus the paging arguments.
 */
package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.TypeSource;
import com.ibm.ecm.cmis.app.render.CMISTypeRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//
// TYPE DEFINTION OPERATIONS for GET
//     - GET .. resolve to a tree list (atom-feed)
//
public class TypeTree extends BaseCollection {
	
	private static Log logger = LogFactory.getLog(TypeTree.class);

	public TypeTree() {
		super();
		renderer = new CMISTypeRenderer();
		// These match TypeFlat, so the TREE list mode and the TYPE_TREE resource URI are what make
		// this collection return a tree.
		dataSource = new TypeSource();
		// resolve the request as listMode=EnumListMode.TREE
		listMode = EnumListMode.TREE;
		cmisNoun = EnumCmisNoun.TYPESCOLLECTION;
		methodGet = true;
		methodPut = false;
		methodPost = false;
		methodDelete = false;
		resourceURI = EnumResourceURI.TYPE_TREE;
	}

	/** Verify that depth is well formed: it must be -1 or at least 1.
	 */
	@Override
	public void doGet(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
	    // get the reserved argument
    	if (logger.isDebugEnabled()) logger.debug("depts = " + rs.get_Depth());
		// Accepts -1 or any value of 1 or more. For example, depth 0 or -2 fails with an
		// out-of-range error that lists the allowed values, while -1, 1 or 5 pass.
		if ((rs.get_Depth() == 0) || (rs.get_Depth() < -1)) {
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_VALUE_OUT_OF_RANGE_3,
													"depth", rs.get_Depth(), "-1, >=1");
		}
		// Runs only after the depth check, so a bad depth never reaches the data source.
		super.doGet(rs, output, response);
	}
	
    @Override
	public void delete(CMISRequestInfo rs, OutputStream output, HttpServletResponse response) {
		throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "DELETE");
	}

    @Override
	public void post(CMISRequestInfo rs, InputStream postData, OutputStream output, HttpServletResponse response) {
    	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "POST");
	}

    @Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response) {
    	throw new OperationNotSupportedException(MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, "PUT");
	}
    
    /**
     * The self link is the collection url followed by the paging arguments.
     */
	@Override
	public String getSelfUrl() {
        // Same self link form as TypeFlat: the collection url followed by the paging argument
        // string built from the request.
        return urlBuilder.getUrlCollection() + getPagingArgumentsAsString(rs); 
	}

}
