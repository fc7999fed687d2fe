/*
 * Runs the CMIS query statement held by the Query collection and returns the matching objects as a
 * paged Atom feed. Only the collection root is served, and any other path is rejected as an
 * unsupported operation. getBaseObject always returns null, so results are never answered as a
 * single entry.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.Query;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.util.ArrayList;
import java.util.List;

import org.oasis_open.docs.ns.cmis.core._200908.CmisQueryType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumIncludeRelationships;

public class QuerySource extends CMISPathBasedSource {

	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection bc) {
		return null;
	}

	@Override
	public List getData(BaseCollection bc) {
		CMISRequestInfo cri = bc.getRequestInfo();
		List<CMISRepositoryObject> arr = new ArrayList<CMISRepositoryObject>();
		
		String objectResource = cri.getObjectPath();

		// The cast requires the collection to be a Query, and any other BaseCollection fails here
		// with a ClassCastException.
		Query queryColl = (Query)bc;
		if (cri.isRoot())
		{
			//Run the query object held by the collection
			CmisQueryType queryObj = queryColl.getQueryObject();
			// With no query object, the feed is returned empty.
			if (queryObj != null)
			{
				String myQuery = queryObj.getStatement();

				CMISPagingInfo pi = cri.getPagingInfo();
				// A missing searchAllVersions value counts as false.
				boolean searchAllVersions = queryObj.isSearchAllVersions()!= null? queryObj.isSearchAllVersions().booleanValue():false;
				// The statement runs with the false flag, no relationships included and the
				// request's paging window. All results are copied into the feed.
				List<CMISDataObject> results = (getRepository(cri.get_RepositoryId())).query(myQuery, false, searchAllVersions, EnumIncludeRelationships.NONE, pi);
				arr.addAll(results);
			}
			cri.setMimeType("application/atom+xml;type=feed");
			data = arr;
			return arr;
		}
		else
		{
			// The error names the collection's own URL and the path that was requested.
			throw new InvalidArgumentException(
					MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2,
					new Object[]{bc.getSelfUrl(),objectResource});
		}
	}
}
