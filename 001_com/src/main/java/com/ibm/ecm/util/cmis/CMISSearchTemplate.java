/*
 * Holds the OpenCMIS sessions for a search and turns the template's criteria into CMIS queries.
 * generateQuery copies this template into a CMISSearchDefinition through CMISSearchUtil and
 * returns the resulting query strings keyed by object type.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.util.SearchTemplate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.Session;

/**
* Integrated CMIS Search Template.
*/
public class CMISSearchTemplate extends SearchTemplate {
	
	/**
	 * Created on the first addSession call; getSessions returns null until then.
	 */
	private List<Session> sessions;

	public void addSession(Session session) {
		if (sessions == null)
		{
			sessions =  new ArrayList<Session>();
		}
		sessions.add(session);
	}

	public List<Session> getSessions()
	{
		return sessions;
	}
	
	public Map<ObjectType, String> generateQuery(
			HttpServletRequest request, CMISConnection connection, String templateId
			) throws ParseException, Exception
	{
		CMISSearchDefinition searchDefinition = new CMISSearchDefinition();
		if ((templateId == null) || (templateId.length() < 1))
		{
			searchDefinition = new CMISSearchDefinition();
		}  
		// Populate the search definition from this template.
		CMISSearchUtil.convertToCMISSearchDefinition(request, this, searchDefinition);

		// The queries come only from the definition filled from this template and the request.
		return CMISSearchUtil.getQueries(request, searchDefinition);
	}

}
