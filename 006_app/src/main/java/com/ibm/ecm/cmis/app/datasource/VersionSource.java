/*
 * Resolves a request path made of a version series id and a version index to one document version,
 * and serves it as a single Atom entry. getBaseObject splits the path at its last slash and loads
 * the document through the request's repository, with ACL and allowable-action flags read from the
 * request arguments. It then picks the version by zero-based position in the list from
 * getAllVersions. getData fills the inherited baseObject field through getBaseObject on first use,
 * wraps the result in a one-element list, sets the entry MIME type and stores the list in the
 * inherited data field.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.exceptions.ObjectNotFoundException;
import com.ibm.ecm.cmis.util.CMISBootstrap;
import com.ibm.ecm.integration.common.nls.MessageId.MessageIdEnum;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class VersionSource extends CMISPathBasedSource {
	public VersionSource() {
		super();
	}
	
	/**
	 * Get the base, in this case it's a version
	 */
	public CMISRepositoryObject getBaseObject(BaseCollection bc) {
		CMISRequestInfo rs = bc.getRequestInfo();
		

		CMISRepositoryObject obj = null;
		
		// A root request carries no object id, so it is rejected as a missing argument before the
		// path is parsed.
		if(rs.isRoot()) {
			throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_MISSING_ARG_1, new Object[]{"objectId"});
		}
		
		String objectPath = rs.getObjectPath();
		
		Holder<String> _versionId = new Holder<String>();
		Holder<CmisId> _versionSeriesId = new Holder<CmisId>();
		
		// Splits the path /[Doc Id]/[version index] into a version series id, used for the document
		// lookup, and a version id.
		int lastSlash = objectPath.lastIndexOf("/");
		// For "/abc/2", lastSlash is 4, so the series id comes from "/abc" and the version id is
		// "2". A path with no slash, or with only a leading one, leaves both holders null, and the
		// check below reports not found.
		if (lastSlash > 0) {
			_versionSeriesId.value = CMISBootstrap.getSingletonObject().getDomain().getCmisIdFromString(objectPath.substring(0, lastSlash));
			_versionId.value = objectPath.substring(lastSlash + 1);
		}
		
		// The series id may also be null when getCmisIdFromString cannot turn the prefix into an
		// id.
		if(_versionSeriesId.value == null || _versionId.value == null) {
			throw new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1,new Object[]{objectPath});
		}
		
		// Absent arguments default to false; the flags are passed through to the document lookup.
		boolean includeACL = false;
		Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if (ina != null) {
			includeACL = ina;
		}
		boolean includeAllowableActions = false;
		Boolean inaa = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
		if (inaa != null) {
			includeAllowableActions = inaa;
		}
		
		CMISDocument doc = getRepository(rs.get_RepositoryId()).getDocument(_versionSeriesId.value, includeACL, includeAllowableActions);		
		obj = doc;
		List<CMISDocument> allVersions = doc.getAllVersions(null);

		if(_versionId != null) {
			int index=0;
			try {
				// A non-numeric version id is reported as an invalid argument, not as an unknown
				// object.
				index = Integer.parseInt(_versionId.value);
			} catch (NumberFormatException nfe) {
				throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2,new Object[]{"versionId", _versionId.value});
			}
			// The index must lie in [0, size). With three versions, "0" to "2" are accepted and
			// "3" is rejected.
			if(index < 0 || index >= allVersions.size()) {
				throw new InvalidArgumentException(MessageIdEnum.INVALID_ARG_INVALID_VALUE_2,new Object[]{"versionId", _versionId.value});
			}
			obj = allVersions.get(index);
		} else {
			obj = getRepository(rs.get_RepositoryId()).getDocument(_versionSeriesId.value, includeACL, includeAllowableActions);
		}
		return obj;
	}

	@SuppressWarnings("unchecked")
	public List getData(BaseCollection bc) {
		CMISRequestInfo rs = bc.getRequestInfo();
		
		// baseObject is cached on the instance, so later calls reuse the version resolved the
		// first time.
		if (baseObject == null) {
			baseObject = getBaseObject(bc);
		}
		
		if(baseObject == null) {
			throw new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()});
		}
		
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		CMISDocument d = null;
		
		// A base object that is not a CMISDocument leaves d null and is reported as not found.
		if (baseObject instanceof CMISDocument) {
			d = (CMISDocument) baseObject;
		}
		
		if (d == null) {
			throw new ObjectNotFoundException(MessageIdEnum.OBJECT_NOT_FOUND_1, new Object[]{rs.getObjectPath()});
		}
		
		arr.add(d);
		// The response holds exactly one document, so the Atom entry MIME type is used rather than
		// a feed.
		rs.setMimeType("application/atom+xml;type=entry");
		
		data = arr;
		return arr;
	}
}
