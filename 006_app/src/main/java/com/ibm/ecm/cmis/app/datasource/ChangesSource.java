/*
 * Builds the change-log feed for a repository, and only for root requests. It reads the
 * changeLogToken parameter and the include flags from the request and asks the repository for
 * content changes from that token with the request's paging. It then stores both the incoming
 * token and the latest one on the collection, which must be a Changes. The results go into the
 * inherited data field and are also returned.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.Changes;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;

import java.util.ArrayList;
import java.util.List;

import javax.xml.ws.Holder;

import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;

public class ChangesSource extends CMISPathBasedSource
{
	@Override
	public CMISRepositoryObject getBaseObject(BaseCollection collection)
	{
		// A change-log feed has no single object behind it, so no base object is looked up.
		return null;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public List getData(BaseCollection collection)
	{
		CMISRequestInfo rs = collection.getRequestInfo();
		List arr = new ArrayList();
		
		// Need to get the current token and fetch the list of changes from there
		String objectPath = rs.getObjectPath();
		if (rs.isRoot())
		{
			String changeLogToken = rs.getParam("changeLogToken");
			// The holder carries the starting token into getContentChanges and brings the latest
			// token back out.
			Holder<String> changeLogTokenHolder = new Holder<String>(changeLogToken);
	    	// Each include flag stays false when its argument is absent from the request.
	    	boolean includeProperties = false;
	    	Boolean inc = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_PROPERTIES);
	    	if (inc != null)
	    	{
	    		includeProperties = inc.booleanValue();
	    	}
	    	
	    	boolean includePolicyIds = false;
			Boolean inp = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_POLICY_IDS);
			if (inp != null)
			{
				includePolicyIds = inp.booleanValue();
			}
	    	
	    	boolean includeACL = false;
			Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
			if (ina != null)
			{
				includeACL = ina.booleanValue();
			}
			
			String propFilter = rs.getCMISArgumentAsString(EnumArguments.FILTER, false);

			List<CMISDataObject> results = getRepository(rs.get_RepositoryId()).getContentChanges(
			                    changeLogTokenHolder, includeProperties, propFilter, includePolicyIds, includeACL, rs.getPagingInfo());
			
            // A null or empty incoming token is not recorded as current, but the latest token from
            // the holder is set whenever the repository call returns.
            if (changeLogToken != null && changeLogToken.length() > 0)
            {
                ((Changes)collection).setCurrentChangeLogToken(changeLogToken);
            }
            
            ((Changes)collection).setLatestChangeLogToken(changeLogTokenHolder.value);
            
			arr.addAll(results);

			rs.setMimeType("application/atom+xml;type=feed");
			data = arr;
			
		}
		else
		{
			// Any non-root path is rejected, with the self URL and the object path in the message.
			throw new InvalidArgumentException(MessageIds.MessageIdEnum.OPERATION_NOT_SUPPORTED_SERVICE_2, new Object[]{collection.getSelfUrl(), objectPath});
		}
		return arr;

	}

}
