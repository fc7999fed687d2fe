/*
 * Builds and marshals the AtomPub service document, with one workspace per repository taken from
 * the collection's data source. render loops over the repositories, asks createServiceWorkspace
 * for each workspace and marshals the service element in the encoding chosen from Accept-Charset.
 * Each workspace carries the repository info, the root, unfiled, checked-out, types and query
 * collections, descendants and folder tree links, a changes link when the repository supports
 * changes, and the URI templates. A repository that raises CMISAuthenticationException is logged
 * and left out while the others are still listed, and a null repository list raises
 * CMISRuntimeException.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.CMISAPPURLBuilder;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.exceptions.CMISAuthenticationException;
import com.ibm.ecm.cmis.exceptions.CMISRuntimeException;
import com.ibm.ecm.cmis.nls.MessageIds;
import com.ibm.ecm.integration.common.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisRepositoryInfoType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumCapabilityChanges;
import org.oasis_open.docs.ns.cmis.restatom._200908.CmisUriTemplateType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumCollectionType;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumLinkRelations;
import org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory;
import org.w3._2005.atom.Link;
import org.w3._2007.app.AppServiceType;
import org.w3._2007.app.AppWorkspaceType;

/**
 * Renders the AtomPub service document, with one workspace for each repository.
 */
public class CMISServiceRenderer extends CMISRenderer implements Renderer
{

	/**
	* Initialize logger 
	*/
	private static Log logger = LogFactory.getLog(CMISServiceRenderer.class);

	/**
	 * Returns a Workspace (AppWorkspaceType) object for this CMISRepository.
	 * 
	 * @param urlBuilder the URL builder used for the links of the workspace
	 * @param repository the CMISRepository object for which the Workspace will be produced. 
	 * 
	 * @return an AppWorkspaceType for this CMISRepository, holding the repository info, the root,
	 * unfiled, checkedout, types and query collections, the descendants, folder tree and changes links
	 * and the URI templates.
	 */
	private static AppWorkspaceType createServiceWorkspace(CMISAPPURLBuilder urlBuilder, CMISRepository repository)
	{
		AppWorkspaceType awt = new AppWorkspaceType();
	
		// The repository info is fetched once; it is added to the workspace and used again below
		// to decide on the changes link.
		CmisRepositoryInfoType repoInfo = repository.getRepositoryInfo(true, true, true);
		ObjectFactory factory = new ObjectFactory();
		awt.getAny().add(factory.createRepositoryInfo(repoInfo));
		awt.setTitle(AtomUtil.createAtomTextConstruct(repository.getName(), "text"));
		// The shared URL builder is pointed at this repository before any URL is built from it.
		// render passes the same builder for every repository, so each call re-targets it.
		urlBuilder.setRepository(repository);
		
		// Each collection href is the repository base URL plus the resource prefix. The root
		// collection's id is the cached root folder id, and the others use a "kind:repositoryName"
		// id.
		awt.getCollection().add(AtomUtil.getServiceCollection(urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.CONTENT_FLAT.prefix,
				repository.getCachedRootFolderID().toString(),
				EnumCollectionType.ROOT, "Main folder of the repository"));
		
		awt.getCollection().add(AtomUtil.getServiceCollection(urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.UNFILED.prefix,
				"unfiled:"+repository.getName(),
				EnumCollectionType.UNFILED, "Unfiled documents in the repository"));
		
		awt.getCollection().add(AtomUtil.getServiceCollection(urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.CHECKEDOUT.prefix,
				"checkedout:"+repository.getName(),
				EnumCollectionType.CHECKEDOUT, "Checkedout documents in the repository"));
		
		awt.getCollection().add(AtomUtil.getServiceCollection(urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.TYPE_FLAT.prefix,
				"types:"+repository.getName(),
				EnumCollectionType.TYPES, "Types in the repository"));
		
		awt.getCollection().add(AtomUtil.getServiceCollection(urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.QUERY.prefix,
				"query:"+repository.getName(),
				EnumCollectionType.QUERY, "Submit queries"));
		
		Link l = null;
		l = AtomUtil.createLinkElement(EnumLinkRelations.CMIS_TYPEDESCENDANTS.value(), 
				urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.TYPE_TREE.prefix, "application/cmistree+xml", "Types Descendants feed",
				null, repository.getIdObject());
		awt.getAny().add(l);
		// The root descendants link and the folder tree link share one URL and differ only in the
		// includeDocuments parameter, true versus false.
		l = AtomUtil.createLinkElement(EnumLinkRelations.CMIS_ROOTDESCENDANTS.value(), 
				urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.CONTENT_TREE.prefix+"?"+"includeDocuments"+"=true", "application/cmistree+xml", "Folder Descendants feed for root folder",
				null, repository.getIdObject());
		awt.getAny().add(l);
		l = AtomUtil.createLinkElement(EnumLinkRelations.CMIS_FOLDERTREE.value(), 
				urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.CONTENT_TREE.prefix+"?"+"includeDocuments"+"=false", "application/cmistree+xml", "Folder Tree feed for root folder",
				null, repository.getIdObject());
		awt.getAny().add(l);
		// The changes link is only offered when the repository's change capability is anything
		// other than NONE.
		if(repoInfo.getCapabilities().getCapabilityChanges() != EnumCapabilityChanges.NONE) //capabilityChange != none
		{
			String url = urlBuilder.getRepositoryBaseUrl()+EnumResourceURI.CHANGES.prefix;
			l = AtomUtil.createLinkElement(EnumLinkRelations.CMIS_CHANGES.value(), 
					url, "application/atom+xml;type=feed", "Content changes of repository",
					null, repository.getIdObject());
			awt.getAny().add(l);
		}	
		List<JAXBElement<CmisUriTemplateType>> listUrlTemplates = urlBuilder.getUrlTemplates(repository);
		// URI templates are added only when the builder returns a list, so a null result just
		// leaves them out.
		if(listUrlTemplates != null)
		{
			awt.getAny().addAll(listUrlTemplates);
		}
		return awt;
	}
	/**
	 * @see com.ibm.ecm.cmis.app.render.Renderer#render(BaseCollection, Writer) 
	 */
	@Override
	public void render(BaseCollection collection, Writer out) throws IOException
	{
		CMISRequestInfo rs = collection.getRequestInfo();
		// In debug mode the request parameters are dumped first.
		if(rs.isDebug())
		{
			Util.dumpParams(rs.getProperties());
		}
		PrintWriter printer = new PrintWriter(out);
		
		try
		{
			String encoding = AppUtil.getResponseEncoding(rs.getHeader("Accept-Charset", false));
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);
			org.w3._2007.app.ObjectFactory factory = new org.w3._2007.app.ObjectFactory();
			AppServiceType serviceType = factory.createAppServiceType();

			serviceType.setAuthor(AtomUtil.createAtomPersonConstruct("System")); //optional
			
			List<CMISRepositoryObject> repos = collection.getDataSource().getData();
			// A null list raises an error, while an empty list yields a service document with no
			// workspaces.
			if(repos == null)
			{
				throw new CMISRuntimeException(MessageIds.MessageIdEnum.NO_REPOSITORIES_FOUND_0, new Object[0]);
			}
			for(int i = 0; i < repos.size(); i++)
			{
				// Every data element is cast to CMISRepository, so any other object type ends the
				// render with a ClassCastException.
				CMISRepository repo = (CMISRepository)repos.get(i);
				try
				{
					// Only CMISAuthenticationException is caught per repository; any other
					// exception thrown while building a workspace ends the whole render.
					AppWorkspaceType awt = createServiceWorkspace(collection.getCollectionURLBuilder(), repo);
					serviceType.getWorkspace().add(awt);
				}
				catch(CMISAuthenticationException e)
				{
			    	if(logger.isWarnEnabled())
			    	{
			    		logger.error("ignoring repository "+repo.getName(), e);
			    	}
				}
			}//for each repository
			// The service is wrapped in its root element before marshalling.
			JAXBElement<AppServiceType> elementWrapper = factory.createService(serviceType);
			marshaller.marshal(elementWrapper, printer);
		}
		catch (JAXBException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error(null, e);
			}
			// JAXB failures reach callers as an IOException after being logged.
			throw new IOException(e);
		}
		// The writer is flushed but not closed, so the caller keeps ownership of it.
		printer.flush();
	}

}
