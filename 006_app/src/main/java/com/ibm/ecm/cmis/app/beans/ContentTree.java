package com.ibm.ecm.cmis.app.beans;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.datasource.ContentSource;
import com.ibm.ecm.cmis.app.render.CMISEntryRenderer;
import com.ibm.ecm.cmis.app.render.CMISFeedRenderer;
import com.ibm.ecm.cmis.app.render.FailedToDeleteListRenderer;
import com.ibm.ecm.cmis.constants.EnumCmisNoun;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.OperationNotSupportedException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

/**
 * Clients can list the children of a given repository.filenet object using http
 * GET
 * and clients can post to create content in the repository in a url-ed
 * filecabinet path from
 * the /domains media type http GET
 * 
 * 
 * @package com.ibm.ecm.cmis.app.beans
 */
public class ContentTree extends BaseCollection
{

	// Private class variables
	private static Log logger = LogFactory.getLog(ContentTree.class);

	/**
	 * Constructor of ContentTree class.
	 *  The constructor set the dataSource of the servlet to ContentSource 
	 * and indicate that the servlet support the tree media type. 
	 * 
	 */
	public ContentTree()
	{
		// Listings render as a feed; renderDELETEResponse and renderPOSTResponse replace this
		// renderer on the instance.
		this.renderer = new CMISFeedRenderer();

		this.dataSource = new ContentSource();
		this.listMode = EnumListMode.TREE;
		this.cmisNoun = EnumCmisNoun.FOLDERCHILDREN;
		this.resourceURI = EnumResourceURI.CONTENT_TREE;

		this.methodGet = true;
		this.methodPut = false;
		this.methodPost = true;
		this.methodDelete = true;
	}

	/**
	 * 
	 * Overrides the default behavior of BaseCollection class.
	 * 
	 * @param rs
	 * @param output
	 * @param content
	 */
	@Override
	protected void doGet(CMISRequestInfo rs, OutputStream output, HttpServletResponse content)
	{
		// Special code for "folderId" parameter which is not allowed to be
		// passed in via
		// a URL (only in HTTP POST body).
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}
		// folderId is accepted only in a POST body. On GET the request is rejected, and the
		// message quotes the self URL plus the request path and query, both read as String arrays.
		if (rs.getProperties().containsKey(EnumArguments.FOLDER_ID.value()))
		{

			String[] path = (String[]) rs.getProperties().get("request.path");
			String[] query = (String[]) rs.getProperties().get("request.querystring");

			String queryString = "?" + query[0];
			String urlSuffix = path[0] + queryString;

			throw new InvalidArgumentException(
					MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2, new Object[] {
							getSelfUrl() + urlSuffix, queryString });
		}
		super.doGet(rs, output, content);
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
	}

	/**
	 * This method delete a collection of objects.
	 * 
	 * @param rs
	 * @param output
	 * @param response
	 */
	@Override
	protected void doDelete(CMISRequestInfo rs, OutputStream output,
			HttpServletResponse response)
	{
		// The cast relies on the constructor having set a ContentSource as the data source.
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}
		((ContentSource) this.dataSource).deleteTree(this);
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
	}

	@Override
	protected void renderDELETEResponse(OutputStream output, HttpServletResponse response)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}
		// Switches to the failure-list renderer for delete replies; the status is still 204.
		this.renderer = new FailedToDeleteListRenderer();
		// Try to render the delete feed response according to Accepts header.
		this.setContentTypeFromAccept(rs.getHeaders(), response, rs.getMimeType());
		response.setStatus(HttpServletResponse.SC_NO_CONTENT); // 204
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
	}

	@Override
	protected void doPost(CMISRequestInfo rs, InputStream postData, OutputStream output,
			HttpServletResponse response)
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}
		// The content type is checked before createNewOrMove reads postData, so a rejected type
		// never reaches the data source.
		this.validateContentTypeOnPost(rs.getHeaders());
		((ContentSource) this.dataSource).createNewOrMove(this, postData);
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
	}

	/**
	 * This method set the status for the response.  In this case 201 because
	 * of an added resource.
	 * 
	 */
	@Override
	protected void renderPOSTResponse(OutputStream output, HttpServletResponse response)
			throws UnsupportedEncodingException, IOException
	{
		if (logger.isTraceEnabled())
		{
			logger.trace("entry");
		}
		// The status is set before the body is rendered, since it cannot change once output is
		// committed.
		response.setStatus(HttpServletResponse.SC_CREATED); // 201

		// Return the content/self location of the new document in the repository in a Location and Content-Location
		CMISDataObject retObj = (CMISDataObject) dataSource.getBaseObject();
		// Null means the posted body produced no object; this becomes an internal error instead of
		// a 201.
		if (retObj == null)
			throw new CMISRuntimeException(MessageIds.MessageIdEnum.INTERNAL_ERROR_1,
					new Object[] { "Object posted was not parseable as a valid CMIS object." });

		// Set Location and Content-Location headers relative to document location
		String locationUrl = urlBuilder.getUrlContent(retObj);
		response.addHeader("Location", locationUrl);
		response.addHeader("Content-Location", locationUrl);

		// The reply is a single entry, not the feed used for listings, so the renderer and mime
		// type change before the base class writes the body.
		this.renderer = new CMISEntryRenderer();
		rs.setMimeType("application/atom+xml;type=entry");

		super.renderPOSTResponse(output, response);
		if (logger.isTraceEnabled())
		{
			logger.trace("exit");
		}
	}

	/**
	 * This method is not supported.
	 * 
	 */
	@Override
	public void put(CMISRequestInfo rs, InputStream putData, OutputStream output, HttpServletResponse response)
	{
		// Always refused; objects here are created through POST.
		throw new OperationNotSupportedException(
				MessageIds.MessageIdEnum.HTTP_OPERATION_NOT_SUPPORTED_1, new Object[] { "PUT" });
	}

	@Override
	public String getSelfUrl()
	{
	
		// Appends the current paging arguments so the self link points at the same page.
		String selfUrl = urlBuilder.getUrlCollection() + getPagingArgumentsAsString(rs);
		return selfUrl;
	}

}
