/*
 * Opens an OpenCMIS session over the AtomPub binding. The session uses the given credentials and
 * service document URL, the language of the request's locale, optional response compression and
 * fixed cache sizes. The repository is either named directly or, with "*", taken as the first
 * repository the service reports. Object caching is also switched on in the session's default
 * operation context before the session is returned.
 */
package com.ibm.ecm.util.cmis;

import com.ibm.ecm.serviceability.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.enums.BindingType;

public class CMISSessionUtils {

	public static Session createSession(
			HttpServletRequest request, 
			String serviceDocUrl, 
			String repositoryId, 
			String user, 
			String password, 
			String compressResponse) 

	{
		String methodName = "createSession";

		SessionFactory factory = SessionFactoryImpl.newInstance();
		Map<String, String> parameters = new HashMap<String, String>();
		// user credentials
		parameters.put("org.apache.chemistry.opencmis.user", user);
		parameters.put("org.apache.chemistry.opencmis.password", password);

		// connection settings
		parameters.put("org.apache.chemistry.opencmis.binding.atompub.url", serviceDocUrl);
		parameters.put("org.apache.chemistry.opencmis.binding.spi.type", BindingType.ATOMPUB.value());
				
		// The repository receives the language of the client's request locale.
		parameters.put("org.apache.chemistry.opencmis.locale.iso639", request.getLocale().getLanguage());
		
		// The compression parameter is only set when the caller supplies a value; otherwise the
		// library default applies.
		if (compressResponse != null)
		{
			parameters.put("org.apache.chemistry.opencmis.binding.compression", compressResponse);
		}
		
		// To enable session caching
		// 1) Specify session parameters that enable caching.
		parameters.put("org.apache.chemistry.opencmis.cache.objects.size", "1000");        		
		parameters.put("org.apache.chemistry.opencmis.binding.cache.types.size", "300");	   
		parameters.put("org.apache.chemistry.opencmis.cache.objects.ttl","600000");       

		Session session = null;
		// A repository id of "*", with surrounding whitespace ignored, selects the first
		// repository in the service document. If the service lists no repository, get(0) throws
		// IndexOutOfBoundsException.
		if (repositoryId.trim().equals("*"))
		{
			List<Repository> repositories = factory.getRepositories(parameters);
			session  =  repositories.get(0).createSession();
		}
		else
		{
			parameters.put("org.apache.chemistry.opencmis.session.repository.id", repositoryId);
			session = factory.createSession(parameters);
		}

		// 2) Also turn on object-level caching.
		OperationContext oc = session.createOperationContext();
		// Calls that use the default context can then be answered from the object cache.
		oc.setCacheEnabled(true);
		session.setDefaultContext(oc);

		// getRepositoryInfo is called so that the log shows the id of the repository actually
		// chosen, which matters when "*" was given.
		Logger.logDebug(CMISSessionUtils.class,
				methodName, request, "created CMIS Session object, repositoryId = " + session.getRepositoryInfo().getId());

		return session;
	} 
}
