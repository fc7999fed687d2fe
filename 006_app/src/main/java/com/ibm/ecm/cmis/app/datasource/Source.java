/*
 * Contract that each data source meets: resolve the object a request addresses, produce the list a
 * collection renders, and look up a repository by id.
 */
package com.ibm.ecm.cmis.app.datasource;

import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;

import java.util.List;

public interface Source {
	public CMISRepositoryObject getBaseObject(BaseCollection collection);
	public List getData(BaseCollection collection);
	public CMISRepository getRepository(CmisId repositoryId);
}
