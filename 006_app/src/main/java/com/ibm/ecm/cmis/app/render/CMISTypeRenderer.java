/*
 * Renders CMIS type definitions as Atom XML. render reads the collection's data source and list
 * mode, then either marshals one entry in single mode or builds a feed. That feed carries a title,
 * id, author, paging, service, down and up links, and one entry per type. createTypeEntry builds
 * each entry, adds links through AddLinksForTypeEntry and, in tree mode, recurses into subtypes
 * with a decreasing depth to nest children feeds. The Get*Link helpers build single navigation
 * links from the collection's URL builder, and JAXB failures reach the caller as IOException.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.CMISAPPURLBuilder;
import com.ibm.ecm.cmis.app.datasource.CMISPathBasedSource;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.app.util.FeedTypeHelper;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.dal.util.CMISPropertyFilter;
import com.ibm.ecm.integration.common.util.Util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumLinkRelations;
import org.w3._2005.atom.Content;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.Link;
import org.w3._2005.atom.ObjectFactory;

public class CMISTypeRenderer extends CMISRenderer implements Renderer {

	private static Log logger = LogFactory.getLog(CMISTypeRenderer.class);

	/**
	 * Builds one Atom entry for a type and returns null only in tree mode at depth 0. Depth counts
	 * the levels still to render: depth 2 yields this entry plus its direct subtypes, whose depth
	 * of 1 stops the recursion. A negative depth stays negative after each decrement (-1, -2,
	 * ...), so it renders the whole subtree.
	 */
	private EntryTypeHelper createTypeEntry(BaseCollection collection, CMISType type, int depth) {
		
		CMISAPPURLBuilder urlBuilder = collection.getCollectionURLBuilder();
		EnumListMode listMode = collection.getListMode();
		
		EntryType eRaw = new EntryType();
		EntryTypeHelper e = new EntryTypeHelper(eRaw);

		// a tree with no remaining depth renders nothing
		if (EnumListMode.TREE.equals(listMode) && depth == 0)
			return null;
		
		// A missing includePropertyDefinitions argument or subclass flag counts as false.
		Boolean includePropDefs = collection.getRequestInfo().getCMISArgumentAsBoolean(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS);
		boolean bIncludePropDefs = false;
		if (includePropDefs != null)
			bIncludePropDefs = includePropDefs.booleanValue();

		Boolean includeSubClassDefinitions = collection.getRequestInfo().getIncludeSubclassProperties();
		boolean bIncludeSubClassDefinitions = false;
		if (includeSubClassDefinitions != null) 
		  bIncludeSubClassDefinitions = includeSubClassDefinitions.booleanValue();

		includePropDefs = (includePropDefs == null ? Boolean.FALSE : includePropDefs);
		CMISPropertyFilter propFilter = collection.getRequestInfo().get_PropertyFilter();
		// The property filter and both flags decide how much of the definition the type returns.
		CmisTypeDefinitionType typeDef = type.getTypeDefinitionType(propFilter, bIncludePropDefs, bIncludeSubClassDefinitions);
		e.setType(typeDef);
		
		String creator = type.getCreator();
		e.getAuthors().add(AtomUtil.createAtomPersonConstruct(creator));

		Content ct = new Content();			
		ct.getContent().add("Type for " + type.getName());
		e.setContent(ct);
		
		e.setSummary(AtomUtil.createAtomTextConstruct(type.getName()+" type", "text"));

		// The type URL serves as both the self link and the entry id, and both published and
		// updated take the type's updated date.
		String selfUrl = urlBuilder.getUrlType(type);
		e.getLinks().add(AtomUtil.createLinkElement("self", selfUrl, null, null, null, ((CmisId)type.getIdObject())));

		e.setTitle(AtomUtil.createAtomTextConstruct("Type definition for " + type.getDisplayName(), "text"));
		
		e.setId(AtomUtil.createIdConstruct(selfUrl));
		e.setUpdated(AtomUtil.createAtomDateConstruct(type.getUpdatedDate()));
		e.setPublished(AtomUtil.createAtomDateConstruct(type.getUpdatedDate()));
		
		AddLinksForTypeEntry(e.getLinks(), type, urlBuilder, collection.getDataSource().getRepository());		

		// Only tree mode nests children, and only when another level remains (depth > 1) or depth
		// is unbounded (negative).
		if (EnumListMode.TREE.equals(listMode) && (depth > 1 || depth < 0)) {

			List<CMISType> list = type.getSubTypes();

			FeedTypeHelper currentFeed = createFeed(); 
			currentFeed.setId(AtomUtil.createIdConstruct(type.getName()));
			FeedType currentRawFeed = currentFeed.getFeedType(); 
            
			// With no subtype list the entry gets no children feed, while an empty list still
			// yields an empty one. Child entries that come back null are dropped.
			if (list != null) {
				for (CMISType childType : list) {
					EntryTypeHelper tKid = createTypeEntry(collection, childType, depth - 1);
					if (tKid != null)
						currentRawFeed.getEntry().add(tKid.getEntryType());
				}
				e.setChildren(currentRawFeed);
			}
		} 
		
		return e;
	}
	
	/**
	 * Appends navigation links in a fixed order: up, then tree down, flat down, repository service
	 * and describedby. The up link is skipped for the base document and folder types, compared
	 * case-insensitively.
	 */
	private static void AddLinksForTypeEntry(List<Link> list, CMISType type, CMISAPPURLBuilder urlBuilder, CMISRepository repository) {
		
		String IdOfThisType = type.getId();
        
		if (!IdOfThisType.equalsIgnoreCase(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value()) && 
			!IdOfThisType.equalsIgnoreCase(EnumBaseObjectTypeIds.CMIS_FOLDER.value())) 
            list.add(CMISTypeRenderer.GetUpLinkForType(type, urlBuilder));

		list.add(GetDownLinkForTreeType(type, urlBuilder, repository));
		list.add(GetDownLinkForFlatType(type, urlBuilder, repository));
		list.add(AtomUtil.createLinkElement(EnumLinkRelations.SERVICE.value(), urlBuilder.getUrlService(((CmisId)repository.getIdObject())), "application/atomsvc+xml", null, null));
		list.add(CMISTypeRenderer.GetDescribedLinkLinkForType(type, urlBuilder));
		
	}

	@Override
	public void render(BaseCollection collection, Writer out) throws IOException {
		if (logger.isTraceEnabled())
			logger.trace("entry");
		
	    CMISPathBasedSource dataSource = collection.getDataSource();
		CMISRequestInfo rs = collection.getRequestInfo();
		EnumListMode listMode = collection.getListMode();
		CMISAPPURLBuilder urlBuilder = collection.getCollectionURLBuilder();
		
		List<CMISRepositoryObject> data = dataSource.getData();
		Link l = null;

		if (rs.isDebug()) {
			Util.dumpParams(rs.getProperties());
		}

		PrintWriter printer = new PrintWriter(out);
		try {
			// The response encoding comes from the request's Accept-Charset header and selects the
			// shared marshaller.
			String encoding = AppUtil.getResponseEncoding(rs.getHeader("Accept-Charset", false));
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);

			ObjectFactory factory = new ObjectFactory();

			if (logger.isDebugEnabled()) {
				logger.debug("TypeRenderer - LM is " + listMode.value());
			}

			CmisId repId = (CmisId)dataSource.getRepository().getIdObject();
			String repName = dataSource.getRepository().getName();

			CMISRepositoryObject cro = dataSource.getBaseObject();
		
			// Single mode writes a bare entry from the first data item at depth 0. That entry is
			// non-null because the depth-0 check applies only in tree mode.
			if (EnumListMode.SINGLE.equals(listMode)) {				
				CMISRepositoryObject croTemp = data.get(0);
				if (cro instanceof CMISType) {
					EntryTypeHelper e = createTypeEntry(collection, (CMISType)croTemp, 0);
					marshaller.marshal(factory.createEntry(e.getEntryType()), printer);
				}
			} else {
				CMISType cto = null;
				String title = null;

				FeedType feedTypeRaw = new FeedType();
				FeedTypeHelper feedType = new FeedTypeHelper(feedTypeRaw);

				// When the base object is a type it supplies the title suffix, the creator, the
				// via link and the up link. Otherwise the title stays as e.g. "CMIS [repo]" and
				// the creator stays "System".
				if (cro instanceof CMISType) {
					cto = (CMISType)cro;
					title = cto.getName();
				}

				String atomTitle = "CMIS [" + repName + "]";
				if (title != null)
					atomTitle += ": " + title;
				feedType.setTitle(AtomUtil.createAtomTextConstruct(atomTitle, null));

				// numItems is reported only when paging says no more items follow, so it then
				// equals the full count of the data.
				if (!rs.getPagingInfo().getHasMoreItems() && dataSource.getData() != null) {
					BigInteger bi = BigInteger.valueOf(dataSource.getData().size());
					feedType.setNumItems(bi);
				}

				// This id also tags the self link, while the feed id itself is replaced below by a
				// URL from the URL builder.
				CmisId id = null;
				if (cro == null) {
					feedType.setId(AtomUtil.createIdConstruct("N/A"));
				} else {
					id = (CmisId)cro.getIdObject();
					feedType.setId(AtomUtil.createIdConstruct(id.toString()));
				}

				feedType.setUpdated(AtomUtil.createAtomDateConstruct(new Date()));

				l = AtomUtil.createLinkElement(EnumLinkRelations.SELF.value(), collection.getSelfUrl(), "application/atom+xml;type=feed", null, null, id);
				feedType.getLinks().add(l);

				String creator = "System";
				if (cto != null) {
					creator = cto.getCreator(); 
					feedType.setId(AtomUtil.createIdConstruct(urlBuilder.getUrlType(cto)));

					l = AtomUtil.createLinkElement(EnumLinkRelations.VIA.value(), urlBuilder.getUrlType(cto), "application/atom+xml;type=entry", null, null, cto.getIdObject());
					feedType.getLinks().add(l);	
					
				} else {
					feedType.setId(AtomUtil.createIdConstruct(urlBuilder.getUrlTypeFlat(null)));				
				}
			
				feedType.getAuthors().add(AtomUtil.createAtomPersonConstruct(creator));

				setFeedPaging(collection, feedType);


				feedType.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.SERVICE.value(), urlBuilder.getUrlService(repId), "application/atomsvc+xml", null, null));

				// The down link points at the other view: a flat listing links to the tree, and
				// any other mode links to the flat list. A null cto makes the helpers use the
				// repository id.
				if (EnumListMode.FLAT.equals(listMode))
					feedType.getLinks().add(GetDownLinkForTreeType(cto, urlBuilder, dataSource.getRepository()));
				else
					feedType.getLinks().add(GetDownLinkForFlatType(cto, urlBuilder, dataSource.getRepository()));

				if (cto != null) {
					// get the types link information
					Boolean includePropDefs = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS);
					Boolean includeSubclassProperties = rs.getIncludeSubclassProperties();
					includePropDefs = (includePropDefs == null ? Boolean.FALSE : includePropDefs);
					includeSubclassProperties = (includeSubclassProperties == null ? Boolean.FALSE : includeSubclassProperties);					
					CmisTypeDefinitionType typeDefType = (CmisTypeDefinitionType)cto.getTypeDefinitionType(rs.get_PropertyFilter(), includePropDefs, includeSubclassProperties);		            	
					String IdOfThisType = null;
					if (typeDefType != null)
		            	IdOfThisType = typeDefType.getId();
					// The up link is added only for a non-null definition id that is not the base
					// document or folder type, matching AddLinksForTypeEntry.
					if (IdOfThisType != null && !IdOfThisType.equalsIgnoreCase(EnumBaseObjectTypeIds.CMIS_DOCUMENT.value()) && !IdOfThisType.equalsIgnoreCase(EnumBaseObjectTypeIds.CMIS_FOLDER.value())) 
		            	feedType.getLinks().add(GetUpLinkForType(cto, urlBuilder));
				}

				feedTypeRaw = feedType.getFeedType();
				for(CMISRepositoryObject element : data) {
					if (element instanceof CMISType) {
						EntryTypeHelper e;				
						// A tree request at the root passes -1 so the whole hierarchy renders;
						// otherwise the requested depth limits it.
						if (EnumListMode.TREE.equals(listMode) && rs.isRoot()) {
							e = createTypeEntry(collection, (CMISType)element, -1);
						} else
							e = createTypeEntry(collection, (CMISType)element, rs.get_Depth());

						// Null entries from tree mode at depth 0 are left out, as are non-type
						// objects in the branch below.
						if (e != null)
							feedTypeRaw.getEntry().add(e.getEntryType());
					} else {
						if (logger.isDebugEnabled()) {
							logger.debug("!!! Skipping object not of type CMISType");
						}
					}
				}
				JAXBElement<FeedType> elementWrapper = factory.createFeed(feedTypeRaw);		
				marshaller.marshal(elementWrapper, printer);			
			}
		} catch (JAXBException e) {
			if (logger.isErrorEnabled()) {
				logger.error(null, e);
			}
			// Marshalling errors are logged and rethrown as IOException, which skips the flush
			// below.
			throw new IOException(e);
		}
		
		printer.flush();
		if (logger.isTraceEnabled())
			logger.trace("exit");
	}

	/**
	 * The flat down link targets the URL builder's flat type list. With no type it carries the
	 * repository id instead of a type id.
	 */
	private static Link GetDownLinkForFlatType(CMISType cto, CMISAPPURLBuilder urlBuilder, CMISRepository repository) {
		CmisId id = null;			
		if (cto == null)
			id = (CmisId)repository.getIdObject();
		else
			id = (CmisId)cto.getIdObject();
		String urlNav = urlBuilder.getUrlTypeFlat(cto);
		return AtomUtil.createLinkElement(EnumLinkRelations.DOWN.value(), urlNav,  "application/atom+xml;type=feed", null, null, id);
	}

	/**
	 * Works like the flat variant but targets the tree URL with the CMIS tree media type.
	 */
	private static  Link GetDownLinkForTreeType(CMISType cto, CMISAPPURLBuilder urlBuilder, CMISRepository repository) {
		CmisId id = null;			
		if (cto == null)
			id = (CmisId)repository.getIdObject();
		else
			id = (CmisId)cto.getIdObject();
		String urlNav = urlBuilder.getUrlTypeTree(cto);
		return AtomUtil.createLinkElement(EnumLinkRelations.DOWN.value(), urlNav, "application/cmistree+xml", null, null, id);
	}
	
	/**
	 * The up link targets the URL builder's base-type URL for this type and is tagged with the
	 * type's base type.
	 */
	private static Link  GetUpLinkForType(CMISType cto, CMISAPPURLBuilder urlBuilder) {
		String urlNav = urlBuilder.getUrlBaseType(cto);
		return AtomUtil.createLinkElement(EnumLinkRelations.UP.value(), urlNav, "application/atom+xml;type=entry", null, null, cto.getBaseType());	
	}
	
	/**
	 * Describedby targets the base-type URL with the property-definitions argument appended, e.g.
	 * url?<argument>=true.
	 */
	private static Link GetDescribedLinkLinkForType(CMISType cto, CMISAPPURLBuilder urlBuilder) {		
		String urlNav = urlBuilder.getUrlBaseType(cto) + "?" + (String)EnumArguments.INCLUDE_PROPERTY_DEFINITIONS.value() + "=true";
		return AtomUtil.createLinkElement(EnumLinkRelations.DESCRIBEDBY.value(), urlNav, "application/atom+xml;type=entry", null, null, cto.getIdObject());		
	}

}
