package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.CMISAPPURLBuilder;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.ConstraintViolationException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.w3._2005.atom.EntryType;

/**
 * Serves the repository's checked-out collection, and only at the root path; any deeper path is
 * rejected with an operation-not-supported error that carries the collection URL. At the root,
 * getData returns the object held in the inherited baseObject field as a single Atom entry if one
 * is cached, otherwise a paged flat feed of checked-out documents. That feed can be limited to the
 * folder named by the folderId argument. checkOut reads a document id from a POSTed Atom entry,
 * checks that document out, and stores the resulting private working copy in baseObject, which
 * switches a later root getData on the same instance to single-entry mode.
 */
public class CheckedoutSource extends CMISPathBasedSource {
	private static Log logger = LogFactory.getLog(CheckedoutSource.class);

	/**
	 * At the root this returns whatever baseObject already holds, which is null unless checkOut
	 * has set it on this instance. Any other path throws before a lookup is attempted.
	 */
	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection bc) {
		CMISRequestInfo cri = bc.getRequestInfo();
		if (cri.isRoot())
		{
			if (baseObject != null)
				return baseObject;
			else
				return null;
		}
		else
		{
			// The URL of the checked-out collection goes into the error message together with the
			// requested object path, so the client sees which address is valid.
			String uri = new CMISAPPURLBuilder(cri).getUrlCheckedOut((CMISRepository)getRepository(cri.get_RepositoryId()),null);
			throw new InvalidArgumentException(
					MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
					new Object[]{uri,cri.getObjectPath()});
		}
	}

	@Override
	public List getData(BaseCollection bc) {
		CMISRequestInfo cri = bc.getRequestInfo();
		// baseObject is resolved lazily. At the root this only reads back the cached value, so it
		// stays null on a fresh instance and the feed branch below runs.
		if (baseObject==null)
		{
			baseObject = getBaseObject(bc);
		}
		
		
		String objectPath = cri.getObjectPath();
		if (logger.isDebugEnabled())
		{
		    logger.debug("objectPath is " + objectPath);
		}
		
		List result = null;
		if (cri.isRoot())
		{
			if (baseObject != null)
			{
				result = new ArrayList(1);
				result.add(baseObject);
				// A cached object is answered as one Atom entry rather than a feed, and the list
				// mode is set to match.
				cri.setMimeType("application/atom+xml;type=entry");
				bc.setListMode(EnumListMode.SINGLE);
			}else
			{
				cri.setMimeType("application/atom+xml;type=feed");
				bc.setListMode(EnumListMode.FLAT);
				CMISFolder fobj = null;
				// folderId is optional. When it is absent, fobj stays null and the checked-out
				// listing covers the whole repository.
				CmisId folderId = cri.getCMISArgumentAsId(EnumArguments.FOLDER_ID);
				
				//Are we listing inside a specified folder
				CMISRepository rpt = getRepository(cri.get_RepositoryId());
				if (folderId != null)
				{
					fobj = (CMISFolder)rpt.getFolder(folderId,false,false);
					
					// An id that resolves to no folder is reported as an invalid value for the
					// folderId argument, not as object-not-found.
					if (fobj == null)
					{
						throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2,
								new Object[]{
							"folderId",folderId});
					}
				}
				
				String sOrderBy = cri.getCMISArgumentAsString("orderBy",false);
				CMISPagingInfo pi = cri.getPagingInfo();
				// The folder (possibly null), the request's paging window and the optional orderBy
				// string are passed straight through, and the repository's list becomes the feed.
				result = rpt.getCheckedout(fobj,pi,sOrderBy);
			}
		}else
		{
			String uri = new CMISAPPURLBuilder(cri).getUrlCheckedOut((CMISRepository)getRepository(cri.get_RepositoryId()),null);
			throw new InvalidArgumentException(
					MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
					new Object[]{uri,cri.getObjectPath()});
		}

		// The result is also kept in the inherited data field, so it stays available after this
		// call returns.
		data = result;
		return result ;
	}
	
	/**
	 * Utilize "cmisra:checkOutId" with a cmisatom:entry as POSTed content to
	 * perform a checkout. Must supply value for checkOutId.
	 */

	public CMISDocument checkOut(BaseCollection bc,InputStream postData)
	{
		CMISRequestInfo cri = bc.getRequestInfo();
		cri.getObjectPath();
		CMISDocument doc = null;
		CmisId cID = null;
		
		// A body that does not deserialize to an Atom entry fails at once, before any id or
		// repository work.
		EntryType entry = AtomUtil.deserializeEntryType(postData);
		if (entry == null)
		{
			throw new CMISRuntimeException(MessageIds.MessageIdEnum.INVALID_CMIS_ENTRY_ON_POST_0,
					new Object[]{});
		}
		
		//look for cmisra:checkOutId
		EntryTypeHelper entryTypeHelper = new EntryTypeHelper(entry);
		String checkOutId = entryTypeHelper.getIdFromDocumentEntry();

		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		// The id string from the entry is turned into a CmisId by the bootstrap singleton's
		// domain. A null result means no usable id was supplied, and it is reported as a
		// constraint violation.
		cID = (CmisId) domain.getCmisIdFromString( checkOutId);
		if (cID == null)
			throw new ConstraintViolationException(
					MessageIds.MessageIdEnum.CHECKOUT_ID_IS_NULL_0,
					new Object[]{});
		
		boolean includeACL = false;
		// Both include flags default to false when the request omits them. The same flags are
		// reused for the lookup after check-out.
		Boolean bIncludeACL = cri.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if ( bIncludeACL != null)
		{
			includeACL = bIncludeACL.booleanValue();
		}
		
		boolean includeAllowableActions = false;
		Boolean bIncludeActions = cri.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
		if (bIncludeActions != null)
		{
			includeAllowableActions = bIncludeActions.booleanValue();
		}
		
		doc = (CMISDocument)(getRepository(bc.getRequestInfo().get_RepositoryId())).getDocument(cID, includeACL, includeAllowableActions);
		// The id converted, but no document was found for it, so the error names that id.
		if (doc == null)
			throw new ObjectNotFoundException(
					MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1,
					new Object[]{cID});
		
        // checkOut reports its results through these holders. checkedOutId.value is what
        // identifies the working copy fetched next.
        Holder<CmisId> checkedOutId = new Holder<CmisId>();
        Holder<Boolean> contentCopied = new Holder<Boolean>();
		doc.checkOut(contentCopied,checkedOutId);
		// The private working copy the check-out made is cached and returned, so a later root
		// getData on this instance returns it as a single entry.
		doc = (CMISDocument)(getRepository(cri.get_RepositoryId())).getDocument(checkedOutId.value, includeACL, includeAllowableActions);
		baseObject = doc;
		return doc;
	}
}
