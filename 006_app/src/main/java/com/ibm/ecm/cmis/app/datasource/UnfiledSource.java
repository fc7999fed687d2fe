/*
 * Backs the unfiled collection: it lists objects filed in no folder and removes a document from
 * one or all of its folders. getBaseObject loads the object named by a non-root path into the
 * inherited baseObject field, using the class id and object id parsed from the path, and at the
 * root it returns whatever that field already holds. getData accepts only the root path and
 * returns the base object as a single entry if one is set, or otherwise the repository's paged
 * unfiled objects. It caches that list in the inherited data field. removeFromFolder reads the
 * object from a posted Atom entry and makes it the new base object.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.w3._2005.atom.EntryType;

/**
 * This class overrides the CMISPathBasedSource implementation.
 */
public class UnfiledSource extends CMISPathBasedSource {

	/**
	 * The logger is per instance and named after the runtime class.
	 */
	private Log logger = LogFactory.getLog(this.getClass());
	
	public UnfiledSource() {
		super();
	}
	
	
	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection collection){
	    Holder<String> classId = new Holder<String>();
	    Holder<CmisId> docId = new Holder<CmisId>();
	    
		CMISRequestInfo rs = collection.getRequestInfo();
		// Only a non-root path names an object; at the root the field is returned unchanged and
		// may be null.
		if (!rs.isRoot()){
			String objectPath = rs.getObjectPath();
			parseObjectPathForClassAndId(objectPath, docId, classId);
			if ((docId.value != null) && (classId.value != null) ) {
				// Only the base type of the class is needed, so depth 1 is used.
				CMISType type = this.getRepository(rs.get_RepositoryId()).getType(classId.value, 1, null);
				if (type == null) {
					throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()} );
				}
				boolean includeACL = false;
				Boolean includeAclArg = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
				if (includeAclArg != null) includeACL = includeAclArg.booleanValue();
				
				boolean includeAllowableActions = false;
				Boolean includeAllowableActionsArg = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
				if (includeAllowableActionsArg != null) includeAllowableActions =  includeAllowableActionsArg.booleanValue();

				// The object is kept in the inherited field as well as returned, so later calls
				// can reuse it.
				this.baseObject = this.getRepository(rs.get_RepositoryId()).getObjectById(type.getBaseType(), docId.value, includeACL, includeAllowableActions);
				return this.baseObject;

			} else {
				throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()} );
			}
		} 
		return this.baseObject;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List getData(BaseCollection collection){
		// A list built by an earlier call on this instance is returned as is.
		if (data != null) return data;
		
		if (baseObject == null) baseObject = getBaseObject(collection);
		
		CMISRequestInfo rs = collection.getRequestInfo();
		String objectPath = rs.getObjectPath();
		if (debug) logger.debug("objectPath is " + objectPath);
		
		
		List arr = new ArrayList();
		
		if (rs.isRoot()){
		
			// When a base object is present, the response is that one object as an entry instead
			// of the unfiled feed.
			if (this.getBaseObject() != null){
				arr = new ArrayList(1);
				arr.add(baseObject);
				rs.setMimeType("application/atom+xml;type=entry");
			} else {
					CMISPagingInfo pagingInfo = rs.getPagingInfo();
					// The repository applies the request's paging to the unfiled objects.
					arr = this.getRepository(rs.get_RepositoryId()).getUnfiled(pagingInfo);	
			rs.setMimeType("application/atom+xml;type=feed");
			}
		  data = arr;
		  return arr;
		}
		else { //Nothing else is a valid url
			// Any non-root path is refused, and the error names both the collection's self URL and
			// the path.
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2, new Object[]{collection.getSelfUrl(), objectPath});
		}
	}
	
	/**
	 * Removes the object given in the posted entry from the removeFrom folder,
	 * or from all its parent folders when no removeFrom folder is given.
	 */
	public CMISDataObject removeFromFolder(BaseCollection collection, InputStream postData){
		CMISRequestInfo rs = collection.getRequestInfo();
		// The id is null both when removeFrom is absent and when its value could not be turned
		// into an id.
		CmisId removeFromFolder = rs.getCMISArgumentAsId(EnumArguments.REMOVE_FROM);
		if (removeFromFolder == null){
			//a removeFrom value was given but could not be resolved to an id
			String idStr = rs.getCMISArgumentAsString(EnumArguments.REMOVE_FROM, false);
			// An absent or empty removeFrom means removing from every parent folder, while a
			// non-empty value that did not resolve is reported as not found.
			if (idStr != null && !idStr.isEmpty()){
				throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{idStr});
			}
		}
		
		// The posted body must parse as an Atom entry; otherwise the request fails before any
		// folder is touched.
		EntryType et1 = AtomUtil.deserializeEntryType(postData);
		if(et1 ==null){
			throw new CMISRuntimeException(MessageIds.MessageIdEnum.INVALID_CMIS_ENTRY_ON_POST_0, new Object[]{});
		}
		
		EntryTypeHelper et = new EntryTypeHelper(et1);
		
		rs.getObjectPath();
		
		// The object to remove is taken from the entry itself, not from the request path.
		CMISDataObject objToMove = et.getContainableIfItExists(collection);//null if the entry names no object
		if (objToMove == null) 
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_MISSING_ARG_1, new Object[]{"objectId"});
		
		// An entry that gives no base type is handled as a document unless it names a folder.
		EnumBaseObjectTypeIds baseType = et.getP8BaseTypeFromDocumentEntry();
		if (baseType == null)
			baseType = (objToMove instanceof CMISFolder) ? EnumBaseObjectTypeIds.CMIS_FOLDER : EnumBaseObjectTypeIds.CMIS_DOCUMENT;
		
		// Only documents go on; an entry whose base type is folder or any other type is refused
		// below.
		if (baseType.equals(EnumBaseObjectTypeIds.CMIS_DOCUMENT)){
		
		CMISRepository repository = getRepository(rs.get_RepositoryId());
		if (removeFromFolder != null){
			// The named folder is looked up first, so a missing folder is reported before anything
			// is removed.
			CMISFolder fSingleParentFolder = repository.getFolder(removeFromFolder, false, false);
			if (fSingleParentFolder == null){
				throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{removeFromFolder});
			}
			
			if (logger.isDebugEnabled()) logger.debug("removeFromFolderId == " + removeFromFolder);
			fSingleParentFolder.removeObject(objToMove);
		} else{//remove from all parent folders
			// Without removeFrom the document is dropped from each of its parent folders in turn,
			// and a document with no parents is left as it is.
			List<CMISFolder> parentFolders = ((CMISDocument)objToMove).getParents();
			for (CMISFolder fParentFolder : parentFolders) {
				if (logger.isDebugEnabled()) logger.debug("removeFromFolderId == " + fParentFolder.getIdObject());
				fParentFolder.removeObject(objToMove);
			}
		}
		}else{//only documents can be removed
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.OBJECT_PATH_IS_NOT_DOCUMENT_1, new Object[]{objToMove.getId()});
		}
		
		CMISDataObject result = objToMove;
		// The removed object becomes the base object, so a later getData at the root on this
		// instance, if it has no cached list yet, answers with it as a single entry.
		baseObject = result;
		return result;
	}

}
