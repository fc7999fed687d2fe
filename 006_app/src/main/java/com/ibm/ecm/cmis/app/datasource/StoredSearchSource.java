/*
 * Runs CMIS queries for the stored-search collections. getBaseObject resolves the addressed
 * object: the root folder for the root path, or otherwise the object by id, replaced by another
 * version of a document when returnVersion is given. getData then picks the statement to run and
 * runs it against the repository with the request's paging, filling the inherited data field. The
 * base object is resolved only when the inherited baseObject field is still null, so a value set
 * before getData is kept.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.AppConstants;
import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.EnumIncludeRelationships;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumReturnVersion;

/**
 * This class overrides the CMISPathBasedSource implementation.
 */
public class StoredSearchSource extends CMISPathBasedSource {

	public StoredSearchSource() {
		super();
	}
	
	
	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection collection){
		CMISRequestInfo rs = collection.getRequestInfo();
		CMISRepositoryObject obj = null;
		CMISFolder f = null;

		EnumReturnVersion eReturnVersion = null;
		// returnVersion is read up front but only applies on the non-root branch.
		String sReturnVersion = rs.getCMISArgumentAsString(EnumArguments.RETURN_VERSION, false);
		
		boolean includeACL = false;
		Boolean includeAclArg = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if (includeAclArg != null) includeACL = includeAclArg.booleanValue();
		
		boolean includeAllowableActions = false;
		Boolean includeAllowableActionsArg = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
		if (includeAllowableActionsArg != null) includeAllowableActions =  includeAllowableActionsArg.booleanValue();
		
		if (rs.isRoot()){
			// At the root the repository's root folder is the base object, and returnVersion is
			// ignored.
			f = this.getRepository(rs.get_RepositoryId()).getRootFolder(includeACL, includeAllowableActions);
			obj = f;
		} else {
			// The base type is passed as null here, since this path carries only an object id.
			obj =  this.getRepository(rs.get_RepositoryId()).getObjectById(null, rs.getObjectId(), includeACL, includeAllowableActions);
			if (sReturnVersion != null){	
				try{
					// An unrecognised value becomes an out-of-range error that lists the three
					// accepted values.
					eReturnVersion = EnumReturnVersion.fromValue(sReturnVersion);
				}catch (IllegalArgumentException e){
					throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_VALUE_OUT_OF_RANGE_3, new Object[] {"returnVersion", sReturnVersion, "this, latest, latestmajor"});
				}
				// Only documents have versions, so a folder or other object combined with
				// returnVersion is refused.
				if (!(obj instanceof CMISDocument)){
					throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.OBJECT_PATH_IS_NOT_DOCUMENT_1, rs.getObjectPath()));
				}
				CMISDocument d = (CMISDocument)obj;
				obj = d.getVersion(eReturnVersion);
			} 

			return obj;	
		}
		return obj;
	}
	
	@Override
	public List getData(BaseCollection collection){
		CMISRequestInfo rs = collection.getRequestInfo();
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		//Resolve the base object if it has not been set yet.
		if (this.baseObject == null) this.baseObject = getBaseObject(collection);
		if (this.baseObject == null){
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()} );
		} 
		else{
			// The statement is the one posted (or given as q); without one, a named stored search
			// runs the statement its content holds and the root lists the stored searches.
			String myQuery = rs.getCMISArgumentAsString("q", false);
			if (myQuery == null && this.baseObject instanceof CMISDocument) {
				try {
					// Content stream 0 is read whole into memory and decoded as UTF-8 to form the
					// query text; a read failure is rethrown unchecked.
					myQuery = new String(AppUtil.convertInputStreamToBytes(((CMISDocument)this.baseObject).getContent(0).getStream().getInputStream()), "UTF-8");
				} catch (IOException e) {
					throw new CMISRuntimeException(e);
				}
			} else if (myQuery == null) {
				// The root folder, or any other non-document, falls back to the fixed statement
				// that lists the stored queries.
				myQuery = AppConstants.SQL_LISTSTOREDQUERY;
			}
			CMISPagingInfo pageInfo = rs.getPagingInfo();
			// Boolean.parseBoolean makes searchAllVersions false when it is absent or anything
			// other than "true" in any letter case; relationships are never requested.
			List <CMISDataObject> results = this.getRepository(rs.get_RepositoryId()).query(myQuery, false, Boolean.parseBoolean(rs.getCMISArgumentAsString("searchAllVersions", false)), EnumIncludeRelationships.NONE, pageInfo);
			
			rs.setMimeType("application/atom+xml;type=feed");
			arr.addAll(results);	
		}
		data = arr;
		return arr;
	}
	
}
