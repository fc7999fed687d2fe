/*
 * Serves the type collections: a single type entry, the flat list of child types, the descendants
 * tree, and the list of base types at the root. getBaseObject checks the depth for the tree
 * collection. It then resolves a type, named by the typeId argument at the root or by the last
 * path segment elsewhere, or the repository itself when the root has no typeId. getData branches
 * on which of these it got and on the collection's list mode, pages the flat lists, and stores the
 * result in the inherited data field.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.Type;
import com.ibm.ecm.cmis.app.beans.TypeTree;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class TypeSource extends CMISPathBasedSource {

	/**
	 * One logger is shared by all instances.
	 */
	private static Log logger = LogFactory.getLog(TypeSource.class);
	
	public TypeSource() {
		super();
	}

	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection collection) {
		if (logger.isTraceEnabled())
			logger.trace("entry");
		CMISRequestInfo rs = collection.getRequestInfo();
		if (collection instanceof Type){
			// Property definitions are switched on for single-type requests by writing the
			// argument into the request's properties.
			rs.getProperties().put(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS.value(), "true");
		}
		if (collection instanceof TypeTree){
			// Only -1 or a depth of at least 1 is accepted, so both 0 and -2 fail here.
			if (rs.get_Depth() == 0 || rs.get_Depth() <-1 ){
				throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_VALUE_OUT_OF_RANGE_3, new Object[] {"depth", rs.get_Depth(), "-1, >=1"});
			}
		}

		CMISRepository repository = getRepository(rs.get_RepositoryId());
		if (rs.isRoot() ){	
			String argType = rs.getCMISArgumentAsString(EnumArguments.TYPE_ID, false);
			if (logger.isDebugEnabled())
				logger.debug("EnumArguments.TYPE_ID = " + argType);
			if (argType != null){
				// The found type, or null for an unknown id, is stored straight into the inherited
				// baseObject field.
				baseObject = repository.getType(argType, rs.get_Depth(), rs.get_PropertyDefWhereClause() );
			}
			else{
				// With no typeId at the root, the repository stands in as the base object, and
				// getData reads that as a request for the base types.
				baseObject = repository;
			}
		} else {//for the self link	    
			String objectPath = rs.getObjectPath();
			// For a path a/b/x, pos is the index of the last slash and the id taken is x; with no
			// slash, pos is -1 and the whole path is used.
			int pos = objectPath.lastIndexOf("/");
			//the type id is the last segment of the object path
			String typeId = objectPath.substring(pos+1);
				baseObject = repository.getType(typeId, rs.get_Depth(), rs.get_PropertyDefWhereClause());
		}
		if (logger.isTraceEnabled())
			logger.trace("exit");
		return baseObject;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<CMISRepositoryObject> getData(BaseCollection collection) {
		if (logger.isTraceEnabled())
			logger.trace("entry");
		
		CMISRequestInfo rs = collection.getRequestInfo();
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		List<CMISType> t4List = null;
		
		CmisId repositoryId = rs.get_RepositoryId();
		
		// The base object is resolved only if no earlier call has set it.
		if (baseObject == null) baseObject = getBaseObject(collection);
		
		//check to see if object exists
		if (baseObject == null){ 
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[] {rs.getObjectPath()});
		}
		
		// A base object that is not a type can only be the repository, set at the root when no
		// typeId was given.
		if (!(baseObject instanceof CMISType)){
			if (logger.isDebugEnabled())
				logger.debug("isRoot is true");
			
			//add only the base document and folder type
			arr.add(getRepository(repositoryId).getType(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value(), rs.get_Depth(), rs.get_PropertyDefWhereClause() ));	
			arr.add(getRepository(repositoryId).getType(EnumBaseObjectTypeIds.CMIS_FOLDER.value(), rs.get_Depth(), rs.get_PropertyDefWhereClause()));	
			
			//only page the result for listMode flat
			if (collection.getListMode().equals(EnumListMode.FLAT)){
				// In flat mode the two entries are cut down to the requested page; other modes
				// return both.
				arr = rs.getPagingInfo().getNextPage(arr); 	
			}
			rs.setMimeType("application/atom+xml;type=feed");
		} 
		else {

			CMISType type = (CMISType)baseObject;
			if (type == null) { //object is not described in repository
				throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[] {rs.getObjectPath()});
			}

			// Types whose base is neither document nor folder, such as relationship or policy
			// types, are refused.
			if (type.getBaseType() != EnumBaseObjectTypeIds.CMIS_DOCUMENT && type.getBaseType() != EnumBaseObjectTypeIds.CMIS_FOLDER){ 
				throw new InvalidArgumentException(MessageIds.MessageIdEnum.OBJECT_TYPE_NOT_SUPPORTED_1,new Object[]{type.getBaseType().value()});
			}

			EnumListMode listMode = collection.getListMode();
			// Single mode returns the type itself as an Atom entry.
			if (EnumListMode.SINGLE.equals(listMode)){
				arr.add(type); 				

				rs.setMimeType("application/atom+xml;type=entry");
			} 

			else if (EnumListMode.FLAT.equals(listMode)){
				List<CMISRepositoryObject> t2List = new ArrayList<CMISRepositoryObject>();

				// Flat mode lists the direct subtypes, and a null subtype list gives an empty
				// page.
				List<CMISType> t3List = type.getSubTypes();
				if (t3List != null) t2List.addAll(t3List);
				
				arr = rs.getPagingInfo().getNextPage(t2List); 	

				rs.setMimeType("application/atom+xml;type=feed");
			}

			else if (EnumListMode.TREE.equals(listMode)){
				// Tree mode returns the subtypes without paging.
				t4List = type.getSubTypes();
				if (t4List != null) arr.addAll(t4List);

				rs.setMimeType("application/atom+xml;type=feed");
			}

		}
		this.data = arr;
		if (logger.isTraceEnabled())
			logger.trace("exit");
		return arr;
	}
	

}
