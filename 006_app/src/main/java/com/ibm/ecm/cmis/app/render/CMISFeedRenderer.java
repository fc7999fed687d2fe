/*
 * Builds an Atom feed from a collection's data source and marshals it with JAXB to the given
 * writer. render handles collections whose data source has a base repository object: it sets the
 * title, item count, folder navigation links, via, self and service links and paging, then adds
 * one entry per object. When the base object is null, control passes to renderNonObjectFeed, which
 * names the feed from the URL pattern and repository and, for Changes, writes first and next links
 * and a change log token element in place of the usual paging. Both methods use the inherited
 * createFeed, createEntryElement and setFeedPaging helpers and turn a JAXBException into an
 * IOException.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.CMISAPPURLBuilder;
import com.ibm.ecm.cmis.app.beans.Changes;
import com.ibm.ecm.cmis.app.beans.Parents;
import com.ibm.ecm.cmis.app.beans.Query;
import com.ibm.ecm.cmis.app.datasource.CMISPathBasedSource;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.CmisSingletonMarshaller;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.app.util.FeedTypeHelper;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.exceptions.InvalidArgumentException;
import com.ibm.ecm.cmis.nls.MessageIds;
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
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumLinkRelations;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.Link;
import org.w3._2005.atom.ObjectFactory;

/**
 * Renders Atom feeds for CMIS collections, both for collections based on a repository object
 * and for collections without one (such as queries and changes).
 * 
 * @see CMISRenderer
 */
public class CMISFeedRenderer extends CMISRenderer
{

	/** initialize logger */
	private static Log logger = LogFactory.getLog(CMISFeedRenderer.class);

	@Override
	public void render(BaseCollection collection, Writer out) throws IOException
	{
		CMISRepositoryObject cro = collection.getDataSource().getBaseObject();
		// A null base object marks a collection with no owning object, such as a query or changes
		// feed; it is rendered separately and nothing below runs for it.
		if(cro == null)
		{
			renderNonObjectFeed(collection, out);
			return;
		}
		CMISPathBasedSource source = collection.getDataSource();

		CMISRequestInfo rs = collection.getRequestInfo();

		EnumListMode listMode = collection.getListMode();
		CMISAPPURLBuilder urlBuilder = collection.getCollectionURLBuilder();

		if(logger.isDebugEnabled())
		{
			logger.debug("dumping parameter");
			Util.dumpParams(rs.getProperties());
		}
		PrintWriter printer = new PrintWriter(out);
		String servUrl = null;
		boolean includeAllowableActions = false;
		// An absent argument yields null, so both include flags default to false unless the
		// request sets them.
		Boolean aa = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
		if(aa != null)
		{
			includeAllowableActions = aa;
		}
		boolean includeACL = false;
		Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if(ina != null)
		{
			includeACL = ina;
		}
		
		try
		{
			// The marshaller is fetched for the encoding derived from the request's Accept-Charset
			// header, so the feed is written in that encoding.
			String encoding = AppUtil.getResponseEncoding(rs.getHeader("Accept-Charset", false));
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);
			ObjectFactory factory = new ObjectFactory();
			if(logger.isDebugEnabled())
			{
				logger.debug("FeedRenderer - list mode is " + collection.getListMode().value());
			}
			FeedTypeHelper feedType = createFeed();
			FeedType rawfeedType = null;
			feedType.setTitle(AtomUtil.createAtomTextConstruct(cro.getName(), null));
			
			List<CMISRepositoryObject> data = source.getData();
			// A total is only claimed when paging reports no further items, since only then does
			// the last page reveal the full count.
			if(!rs.getPagingInfo().getHasMoreItems() && data != null)
			{
				// A negative skip count is clamped to 0.
				int skipCount = (rs.get_SkipCount().intValue() <= 0)?0:rs.get_SkipCount().intValue();
				// A non-empty page, or an empty one with no skip, sets numItems; an empty page
				// after a positive skip leaves it unset rather than reporting 0.
				if(skipCount <= 0 || data.size() != 0)
				{
					// The total is the skipped count plus this page: skip 20 with 5 objects gives
					// 25, while an empty list gives 0.
					BigInteger bi = BigInteger.valueOf((long)((data.size() == 0) ? (long)data.size() : (long)(skipCount + data.size())));
					feedType.setNumItems(bi);
				}
			}
			if(cro instanceof CMISFolder)
			{
				if(EnumListMode.TREE.equals(listMode))
				{
					//depth = 0 is invalid
					if(rs.get_Depth().intValue() == 0)
					{
		    			// This exception is not a JAXBException, so it leaves the method uncaught
		    			// before anything is marshalled or flushed.
		    			throw new InvalidArgumentException(MessageIds.MessageIdEnum.INVALID_ARG_VALUE_OUT_OF_RANGE_3, new Object[]{"depth", rs.get_Depth(), "-1, >=1"});
					}
				}
				CMISFolder f = (CMISFolder)cro;
				// The root folder takes the repository's name as the feed title and gets no up
				// link, since it has no parent.
				if(f.isRootFolder())
				{
					feedType.setTitle(AtomUtil.createAtomTextConstruct(source.getRepository().getName(), null));
				}
				else
				{
					long start = System.currentTimeMillis();
					// The parent lookup is timed so its cost shows in the debug log.
					CMISFolder parent = f.getParent();
					
					String urlNav;
					//up is to go to up-level folder
					urlNav = urlBuilder.getUrlContentFlat(parent);
					if(logger.isDebugEnabled())
					{
						long total = (System.currentTimeMillis()-start);
						logger.debug("Elapsed time for getting grandparent folder id:  "+total+" millisecs.");
					}
					// The up link points to the parent's flat children URL and carries the
					// parent's id.
					feedType.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.UP.value(), urlNav, "application/cmistree+xml", null, null, parent.getIdObject()));
				}
				// Any list mode other than FLAT takes the tree branch, so the down link either
				// leads to the tree view or back to the flat children feed.
				if(EnumListMode.FLAT.equals(listMode))
				{
					//down is end point to show folder tree
					String urlNav = urlBuilder.getUrlContentTree(f, true);
					feedType.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.DOWN.value(), urlNav, "application/cmistree+xml", null, null, f.getIdObject()));
				}
				else//TREE
				{
					//down is the flat feed of the folder's children
					String urlNav = urlBuilder.getUrlContentFlat(f);
					feedType.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.DOWN.value(), urlNav, "application/atom+xml;type=feed", null, null, f.getIdObject()));
				}
				// Every folder feed gets a folder tree link, whichever list mode is used.
				Link l = AtomUtil.createLinkElement(EnumLinkRelations.CMIS_FOLDERTREE.value(), urlBuilder.getUrlContentTree(f, false), "application/cmistree+xml", "Folder Tree feed", null, f.getIdObject());
				feedType.getLinks().add(l);
			}
			// Base objects that are not CMISDataObject keep "System" as author and set neither the
			// feed id, the via link nor servUrl.
			String creator = "System";
			if(cro instanceof CMISDataObject)
			{
				servUrl = urlBuilder.getUrlService(source.getRepository().getIdObject());
				CMISDataObject cdo = (CMISDataObject)cro;
				// The feed id is the collection's own self URL.
				feedType.setId(AtomUtil.createIdConstruct(collection.getSelfUrl()));
				creator = cdo.getCreator();
				//Via URL
				Link l = AtomUtil.createLinkElement(EnumLinkRelations.VIA.value(),
					urlBuilder.getUrlContent(cdo), "application/atom+xml;type=entry", null, null, cdo.getIdObject());
				feedType.getLinks().add(l);
			}
			feedType.getAuthors().add(AtomUtil.createAtomPersonConstruct(creator));
			feedType.setUpdated(AtomUtil.createAtomDateConstruct(new Date()));
			//Self URL
			Link l = AtomUtil.createLinkElement(EnumLinkRelations.SELF.value(),
				collection.getSelfUrl(), "application/atom+xml;type=feed", null, null, cro.getIdObject());
			feedType.getLinks().add(l);
			//Service URL
			feedType.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.SERVICE.value(), servUrl, "application/atomsvc+xml", null, null));
			
			// Paging links are added after the self and service links and before the raw feed is
			// taken.
			setFeedPaging(collection, feedType);

			// Entries are added to the raw FeedType directly, after all settings that go through
			// the helper are done.
			rawfeedType = feedType.getFeedType();
			if(data != null)
			{
				//For each object of the data source, create an entry and add it to the feed.
				for (CMISRepositoryObject element : data)
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Rendering one item - " + element.getIdObject());
					}
					EntryTypeHelper wrapper = createEntryElement(collection, element, includeAllowableActions, includeACL, rs.get_Depth());
	
					//relative path segment is set for the parents of a document
					if(rs.get_IncludeRelativePathSegment() && collection instanceof Parents)
					{
						// Only when the feed lists the parents of a document does each parent
						// entry get that document's path segment; a non-folder element passes a
						// null folder id.
						if(cro.getBaseType() == EnumBaseObjectTypeIds.CMIS_DOCUMENT)
						{
							CmisId folderId = (element.getBaseType() == EnumBaseObjectTypeIds.CMIS_FOLDER)? element.getIdObject() : null;
							String relPathSegment = ((CMISDocument)cro).getPathSegment(folderId);
							wrapper.setRelativePathSegment(relPathSegment);
						}
					}//if include path segment = true
					rawfeedType.getEntry().add(wrapper.getEntryType());
				}
			}//if data != null
			// The raw feed is wrapped in the Atom feed root element that the marshaller needs.
			JAXBElement<FeedType> elementWrapper = factory.createFeed(rawfeedType);
			// A JAXBException is logged and rethrown as an IOException.
			marshaller.marshal(elementWrapper, printer);
		}
		catch (JAXBException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error(null, e);
			}
			// A marshalling failure is logged and then surfaces to callers as an IOException.
			throw new IOException(e);
		}
		// The writer is flushed but not closed, leaving the underlying writer to the caller.
		printer.flush();
	}
	/**
	 * generate feed for a collection that has no base repository object, such as query or changes
	 * 
	 * @param collection
	 * 	collection to render
	 * @param out
	 *  writer the feed is written to
	 * @throws IOException
	 */
	public void renderNonObjectFeed(BaseCollection collection, Writer out) throws IOException
	{
		CMISPathBasedSource source = collection.getDataSource();

		CMISRequestInfo rs = collection.getRequestInfo();

		PrintWriter printer = new PrintWriter(out);
		String servUrl = null;
		boolean includeAllowableActions = false;
		Boolean aa = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ALLOWABLE_ACTIONS);
		if(aa != null)
		{
			includeAllowableActions = aa.booleanValue();
		}
		boolean includeACL = false;
		Boolean ina = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_ACL);
		if(ina != null)
		{
			includeACL = ina.booleanValue();
		}
		
		try
		{
			String encoding = AppUtil.getResponseEncoding(rs.getHeader("Accept-Charset", false));
			Marshaller marshaller = CmisSingletonMarshaller.getSingletonObject().getMarshaller(encoding);
			ObjectFactory factory = new ObjectFactory();
			FeedTypeHelper feedType = createFeed();
			FeedType rawfeedType = null;
			// The title starts from the collection's URL pattern with slashes turned into spaces
			// and trimmed; a pattern such as "/query" becomes "query on R" when the first object's
			// repository is named R.
			String collectionName = collection.getResourceURI().urlPattern;
			String repositoryName = "N/A";
			String urlCollection = collection.getSelfUrl();
			// For Changes, the current change log token is appended to the collection URL as an
			// extra changeLogToken parameter, and that URL is used as the feed id and self link.
			if(collection instanceof Changes)
			{
				String currentChangeLogToken = ((Changes)collection).getCurrentChangeLogToken();
				if(currentChangeLogToken != null && currentChangeLogToken.length() > 0)
				{
					urlCollection = urlCollection + "&changeLogToken=" + currentChangeLogToken;
				}
			}
			// The service URL falls back to the collection URL and is replaced by the repository's
			// service URL only when there is data whose first object has a repository.
			servUrl = urlCollection;
			List<CMISRepositoryObject> data = source.getData();
			if(data != null && data.size() > 0)
			{
				// Only the first object's repository is consulted for the title and service URL.
				CMISRepository rep = data.get(0).getRepository();
				if(rep != null)
				{
					repositoryName = rep.getName();
					collectionName = collectionName.replace('/', ' ') + " on " + repositoryName;
					servUrl = collection.getCollectionURLBuilder().getUrlService(rep.getIdObject());
				}
				else
				{
					collectionName = collectionName.replace('/', ' ');
				}
				collectionName = collectionName.trim();
			}
			else
			{
				collectionName = collectionName.replace('/', ' ').trim();
			}
			feedType.setTitle(AtomUtil.createAtomTextConstruct(collectionName, null));
			
			feedType.getAuthors().add(AtomUtil.createAtomPersonConstruct("System"));
			// A positive count from paging info wins; otherwise the list size is used, but only
			// when no further items exist. For example, a count of 0, no more items and 3 objects
			// give numItems 3.
			if(rs.getPagingInfo().getNumItems() > 0)
			{
				BigInteger bi = BigInteger.valueOf(rs.getPagingInfo().getNumItems());
				feedType.setNumItems(bi);
			}
			else if(!rs.getPagingInfo().getHasMoreItems() && data != null)
			{
				BigInteger bi = BigInteger.valueOf(data.size());
				feedType.setNumItems(bi);
			}
			feedType.setId(AtomUtil.createIdConstruct(urlCollection));
			// Change feeds get no via link.
			if(!(collection instanceof Changes))
			{
				//Via URL
				Link l = AtomUtil.createLinkElement(EnumLinkRelations.VIA.value(),
					urlCollection, "application/atom+xml;type=entry", null, null);
				feedType.getLinks().add(l);
			}
			feedType.setUpdated(AtomUtil.createAtomDateConstruct(new Date()));
			//Self URL of the This Collection
			if(!(collection instanceof Query))
			{
				// Query collections get no self link at all.
				String mimeType = "application/atom+xml;type=feed";
				if(collection instanceof Changes)
				{
					// The Changes self link carries the request's own mime type rather than the
					// feed type.
					mimeType = rs.getMimeType();
				}
				Link l = AtomUtil.createLinkElement(EnumLinkRelations.SELF.value(),
						urlCollection, mimeType, null, null);
				feedType.getLinks().add(l);
			}
			//Service URL
			feedType.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.SERVICE.value(), servUrl, "application/atomsvc+xml", null, null));
			
			// For Changes, the first link uses the plain self URL, the next link adds the latest
			// change log token, and setFeedPaging is skipped.
			if(collection instanceof Changes)
			{
				Link l = AtomUtil.createLinkElement(EnumLinkRelations.FIRST.value(),
						collection.getSelfUrl(), rs.getMimeType(), null, null);
					feedType.getLinks().add(l);
				String latestChangeLogToken = ((Changes)collection).getLatestChangeLogToken();
				String url = collection.getSelfUrl();
				if(latestChangeLogToken != null && latestChangeLogToken.length() > 0)
				{
					url = url + "&changeLogToken=" + latestChangeLogToken;
				}
				l = AtomUtil.createLinkElement(EnumLinkRelations.NEXT.value(),
						url, rs.getMimeType(), null, null);
				feedType.getLinks().add(l);
				//add the latest change log token as an extension element
				JAXBElement<String> jaxbLatestChangeLogToken = new JAXBElement<String>(
						new QName("http://chemistry.apache.org/", "changeLogToken", "chemistry"),
						String.class,
						latestChangeLogToken);
				// The latest token is also written as an extension element in the feed, next to
				// the next link.
				feedType.getAnyOther().add(jaxbLatestChangeLogToken);
			}
			else
			{
				setFeedPaging(collection, feedType);
			}
			// From here on, entries go straight into the raw feed, in the same way as in render.
			rawfeedType = feedType.getFeedType();
			if(data != null)
			{
				//For each object of the data source, create an entry and add it to the feed.
				for (CMISRepositoryObject element : data)
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Rendering one item - " + element.getIdObject());
					}
					EntryTypeHelper wrapper = createEntryElement(collection, element, includeAllowableActions, includeACL, rs.get_Depth());
	
					rawfeedType.getEntry().add(wrapper.getEntryType());
				}
			}//if data != null
			JAXBElement<FeedType> elementWrapper = factory.createFeed(rawfeedType);
			marshaller.marshal(elementWrapper, printer);
		}
		catch (JAXBException e)
		{
			if(logger.isErrorEnabled())
			{
				logger.error(null, e);
			}
			throw new IOException(e);
		}
		printer.flush();
	}

}
