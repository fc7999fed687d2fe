/*
 * Lists the relationships of one object for the CMIS AtomPub relationships feed. getBaseObject
 * splits the request's object path into a class id and an object id, looks up that class to learn
 * its base type, and loads the object with the ACL and allowable-actions flags the request asks
 * for. getData first resolves that object into the inherited baseObject field if it is still
 * unset. It then asks the object for its relationships in the requested direction and of the
 * requested type, and stores the list in the inherited data field before returning it.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISRelationship;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.nls.NLSStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.ws.Holder;

import org.oasis_open.docs.ns.cmis.core._200908.EnumRelationshipDirection;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class RelationshipsSource extends CMISPathBasedSource {

	public RelationshipsSource() {
	}
	
	
	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection collection){
		CMISRequestInfo rs = collection.getRequestInfo();
		Holder<String> classId = new Holder<String>();
		Holder<CmisId> docId = new Holder<CmisId>();
		
		// The ACL flag is false unless the request carries an includeACL argument.
		boolean includeACL = false;
		Boolean includeAclArg = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if (includeAclArg != null) includeACL = includeAclArg.booleanValue();
		
		CMISRepositoryObject obj = null;
		// The root path names no object, so it is refused as an invalid objectId value.
		if (rs.isRoot()){
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_INVALID_VALUE_2, new Object[] {"objectId", rs.getObjectPath()});
		} else {
			String objectPath = rs.getObjectPath();
			//This will get the objectId and classId out of the objectPath.
			CMISPathBasedSource.parseObjectPathForClassAndId(objectPath, docId, classId);
			// Both parts must come out of the path; a path lacking either falls through to the
			// not-found error below.
			if (docId.value != null && classId.value != null){
				
				//Only the Type/BaseTypeId is needed here, so depth 1 is used
				//instead of the depth of this request.
				CMISType type = this.getRepository(rs.get_RepositoryId()).getType(classId.value, 1, null);
				// An unknown class id is reported as the whole object path not being found.
				if (type == null) {
					throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{objectPath} );
				}
				
				boolean includeAllowableActions = false;
				Boolean includeAllowableActionsArg = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
				if (includeAllowableActionsArg != null) includeAllowableActions =  includeAllowableActionsArg.booleanValue();
				
				// The object is fetched by its base type, not by its class, together with the
				// parsed object id.
				obj = this.getRepository(rs.get_RepositoryId()).getObjectById(type.getBaseType(), docId.value, includeACL, includeAllowableActions);
				return obj;
			}

			
			throw new ObjectNotFoundException(MessageIds.MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{objectPath} );
		}
		
	}

	@Override
	public List<CMISRepositoryObject> getData(BaseCollection collection){
		CMISRequestInfo rs = collection.getRequestInfo();
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		//Resolve the base object if it has not been set yet.
		if (this.baseObject == null) baseObject = getBaseObject(collection);
		if (this.baseObject == null){
			throw new InvalidArgumentException(NLSStrings.getLocalizedString(MessageIds.MessageIdEnum.INVALID_OBJECT_ID_1,rs.getObjectPath()));
		}
		// Only data objects carry relationships; any other base object yields an empty feed rather
		// than an error.
		if (baseObject instanceof CMISDataObject){
			CMISDataObject d = (CMISDataObject)baseObject;
			EnumRelationshipDirection direction = EnumRelationshipDirection.SOURCE;
			String argDirection = rs.getCMISArgumentAsString(EnumArguments.DIRECTION, false); //defaults to SOURCE when not given
			// The argument is upper-cased to match the constant names; any other value throws
			// IllegalArgumentException.
			if (argDirection != null) direction = EnumRelationshipDirection.valueOf(argDirection.toUpperCase(Locale.ENGLISH));
			
			// A missing typeId is passed on as null.
			String argType = rs.getCMISArgumentAsString(EnumArguments.TYPE_ID, false);
			
			// Subtype inclusion is fixed here and is not read from the request.
			boolean includeSubRelationshipTypes = true;
			
			// The request's paging info is handed over, so the repository returns one page of
			// relationships.
			List<CMISRelationship> relationships = d.getRelationships(direction, argType, includeSubRelationshipTypes, rs.getPagingInfo());
			arr.addAll(relationships);
		}
		// The feed mime type is set even when the list is empty.
		rs.setMimeType("application/atom+xml;type=feed");
		data = arr;
		return arr;
		
	}

}
