/*
 * Supplies the repositories for the AtomPub service document. It returns the one repository named
 * by the request's repository id, or every repository of the bootstrap domain when no id is given.
 * The list is kept in the inherited data field, so later calls on the same instance return it
 * without asking the domain again.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.cmis.util.CMISBootstrap;

import java.util.ArrayList;
import java.util.List;

public class ServiceSource extends CMISPathBasedSource {

	public CMISRepositoryObject fetchBaseObject(BaseCollection collection) {
		return null;
	}

	public ServiceSource() {

	}

	@Override
	public List<CMISRepositoryObject> getData(BaseCollection collection) {
		if (this.data != null)
			return data;
		CmisId repoId = collection.getRequestInfo().get_RepositoryId();
		CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
		
		data = new ArrayList<CMISRepositoryObject>(1);
		if (repoId != null){
			CMISRepository repository = domain.getRepositoryById(repoId);
			data.add(repository);
		}
		else{
			List<CMISRepository> repositories = domain.getRepositories();
			// A null list from the domain is an error, while an empty list becomes an empty
			// service document.
			if (repositories == null) throw new CMISRuntimeException(MessageIds.MessageIdEnum.NO_REPOSITORIES_FOUND_0, new Object[] {} );
			data.addAll(repositories);
		}
		collection.getRequestInfo().setMimeType("application/atomsvc+xml");
		return data;	

	}

	@Override
	public CMISRepository getBaseObject(BaseCollection collection) {
		return null;
	}

}
