package com.ibm.ecm.cmis.dal;

import com.filenet.api.collection.ObjectStoreSet;
import com.filenet.api.core.Connection;
import com.filenet.api.core.Domain;
import com.filenet.api.core.Factory;
import com.filenet.api.core.ObjectStore;
import com.filenet.api.exception.EngineRuntimeException;
import com.filenet.api.exception.ExceptionCode;
import com.filenet.api.util.Id;
import com.filenet.api.util.UserContext;
import com.ibm.ecm.cmis.util.CMISConfig;
import com.ibm.xmlns.prod.ecm.cmis.p8extensions.ClassDisplayName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.Subject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The content engine domain the CMIS server serves; each object store of it is a CMIS repository.
 * One instance serves all requests: the user of a request is signed in on the request's thread
 * (login before the request is processed, logout after it), so every call below runs as that
 * user.
 */
public class CMISDomain
{
	private static Log logger = LogFactory.getLog(CMISDomain.class);

	private final CMISConfig config;
	private Connection connection = null;

	public CMISDomain(CMISConfig config)
	{
		this.config = config;
	}

	/** The connection to the content engine of the configuration. */
	public synchronized Connection getConnection()
	{
		if (connection == null)
		{
			connection = Factory.Connection.getConnection(config.getContentEngineURL());
		}
		return connection;
	}

	/** The content engine domain, read as the signed-in user. */
	public Domain getP8Domain()
	{
		return Factory.Domain.fetchInstance(getConnection(), config.getDomainName(), null);
	}

	/**
	 * Signs the user in on this thread. A user whom the application server signed in already has
	 * no password here; the caller's subject is then used.
	 * 
	 * @return true when the user is signed in
	 * @throws EngineRuntimeException
	 *             when the content engine rejects the user or the password
	 */
	public boolean login(String userName, String password)
	{
		Subject subject = null;
		if ((password == null || password.length() == 0) && UserContext.getAmbientSubject() != null)
		{
			subject = UserContext.getAmbientSubject();
		}
		else
		{
			subject = UserContext.createSubject(getConnection(), userName, password, config.getJaasStanza());
		}
		UserContext.get().pushSubject(subject);
		if (logger.isDebugEnabled())
		{
			logger.debug("Signed in " + userName);
		}
		return true;
	}

	/** Signs the user of this thread out again. */
	public void logout()
	{
		UserContext.get().popSubject();
	}

	/**
	 * The JAXB packages of the extension elements this layer writes, as a suffix for a JAXB
	 * context path (":package").
	 */
	public String getExtensionPackage()
	{
		return ":" + ClassDisplayName.class.getPackage().getName();
	}

	/**
	 * The id of an object or repository given as text. Surrounding slashes and blanks are ignored;
	 * the text must be a GUID, with or without braces.
	 * 
	 * @return the id, or null when the text is null or no GUID (a path, for example)
	 */
	public CmisId getCmisIdFromString(String idString)
	{
		if (idString == null)
			return null;
		String s = idString.trim();
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		if (s.length() == 0 || !Id.isId(s))
			return null;
		return new CmisId(new Id(s).toString());
	}

	/** The repositories: every object store of the domain. */
	public List<CMISRepository> getRepositories()
	{
		List<CMISRepository> result = new ArrayList<CMISRepository>();
		ObjectStoreSet stores = getP8Domain().get_ObjectStores();
		if (stores != null)
		{
			for (Iterator<?> it = stores.iterator(); it.hasNext();)
			{
				result.add(new CMISRepository(this, (ObjectStore) it.next()));
			}
		}
		return result;
	}

	/** The repository with that id, or null when the domain has no such object store. */
	public CMISRepository getRepositoryById(CmisId repositoryId)
	{
		if (repositoryId == null)
			return null;
		try
		{
			ObjectStore os = Factory.ObjectStore.fetchInstance(getP8Domain(), new Id(repositoryId.toString()), null);
			return new CMISRepository(this, os);
		}
		catch (EngineRuntimeException e)
		{
			if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND || e.getExceptionCode() == ExceptionCode.E_BAD_VALUE)
				return null;
			throw e;
		}
	}
}
