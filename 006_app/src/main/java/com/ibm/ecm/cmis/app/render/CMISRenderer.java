/*
 * Turns repository objects into Atom entries and feeds for the CMIS AtomPub binding.
 * createEntryElement picks how to fill an entry by the object's kind. Data objects get their
 * properties and binding links, plus an atom:content that points at the stream when a document has
 * content. Types get their definition, and anything else gets only an id, a title and a self link.
 * In a tree listing, a folder entry calls createEntryElement again for each child with one level
 * less. setFeedPaging adds the paging links of a flat feed to the collection's self URL once
 * removePagingArguments has stripped the old paging arguments.
 */
package com.ibm.ecm.cmis.app.render;

import com.ibm.ecm.cmis.app.CMISRequestInfo;
import com.ibm.ecm.cmis.app.EnumResourceURI;
import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.app.beans.CMISAPPURLBuilder;
import com.ibm.ecm.cmis.app.util.AppUtil;
import com.ibm.ecm.cmis.app.util.AtomUtil;
import com.ibm.ecm.cmis.app.util.EntryTypeHelper;
import com.ibm.ecm.cmis.app.util.FeedTypeHelper;
import com.ibm.ecm.cmis.constants.EnumListMode;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDocument;
import com.ibm.ecm.cmis.dal.CMISFolder;
import com.ibm.ecm.cmis.dal.CMISPagingInfo;
import com.ibm.ecm.cmis.dal.CMISRelationship;
import com.ibm.ecm.cmis.dal.CMISRepositoryObject;
import com.ibm.ecm.cmis.dal.CMISType;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.integration.common.util.Util;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.EnumIncludeRelationships;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumArguments;
import org.oasis_open.docs.ns.cmis.restatom._200908.EnumLinkRelations;
import org.w3._2005.atom.Content;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.Link;

/**
 * Base of the renderers that write Atom feeds and entries: it builds the Atom entry of a
 * repository object (properties in cmisra:object, the links of the CMIS AtomPub binding, and in a
 * tree listing the entries of a folder's children down to the requested depth) and the paging
 * links of a feed.
 */
public abstract class CMISRenderer implements Renderer
{
	private static Log logger = LogFactory.getLog(CMISRenderer.class);

	/** Link relations of the CMIS AtomPub binding and Atom that the restatom enumeration lacks. */
	public static final String REL_EDIT = "edit";
	public static final String REL_EDIT_MEDIA = "edit-media";
	public static final String REL_ENCLOSURE = "enclosure";
	public static final String REL_ALTERNATE = "alternate";
	public static final String REL_VERSION_HISTORY = "version-history";
	public static final String REL_CURRENT_VERSION = "current-version";
	public static final String REL_WORKING_COPY = "working-copy";
	public static final String REL_ALLOWABLE_ACTIONS = "http://docs.oasis-open.org/ns/cmis/link/200908/allowableactions";
	public static final String REL_RELATIONSHIPS = "http://docs.oasis-open.org/ns/cmis/link/200908/relationships";
	public static final String REL_SOURCE = "http://docs.oasis-open.org/ns/cmis/link/200908/source";
	public static final String REL_TARGET = "http://docs.oasis-open.org/ns/cmis/link/200908/target";
	public static final String REL_ACL = "http://docs.oasis-open.org/ns/cmis/link/200908/acl";

	/**
	 * Media types of the links: a single entry, a flat feed and a nested tree listing.
	 */
	private static final String TYPE_ENTRY = "application/atom+xml;type=entry";
	private static final String TYPE_FEED = "application/atom+xml;type=feed";
	private static final String TYPE_TREE = "application/cmistree+xml";

	/** A new, empty feed. */
	public static FeedTypeHelper createFeed()
	{
		return new FeedTypeHelper(new FeedType());
	}

	/**
	 * The Atom entry of an object of a collection's data.
	 * 
	 * @param depth
	 *            in a tree listing, how many levels the entry stands for: a folder gets the entries of
	 *            its children when depth is above 1 or negative (no limit)
	 */
	protected EntryTypeHelper createEntryElement(BaseCollection collection, CMISRepositoryObject cro, boolean includeAllowableActions,
			boolean includeACL, int depth)
	{
		// A null object falls through every branch and yields an entry with nothing set.
		EntryTypeHelper e = new EntryTypeHelper(new EntryType());
		if (cro instanceof CMISDataObject)
		{
			fillObjectEntry(e, collection, (CMISDataObject) cro, includeAllowableActions, includeACL, depth);
		}
		else if (cro instanceof CMISType)
		{
			fillTypeEntry(e, collection, (CMISType) cro);
		}
		else if (cro != null)
		{
			// Objects that are neither data objects nor types are addressed by their service URL,
			// credited to "System" and stamped with the current time.
			String url = collection.getCollectionURLBuilder().getUrlService(cro.getIdObject());
			e.getAuthors().add(AtomUtil.createAtomPersonConstruct("System"));
			e.setId(AtomUtil.createIdConstruct(url));
			e.setTitle(AtomUtil.createAtomTextConstruct(cro.getName(), "text"));
			e.setUpdated(AtomUtil.createAtomDateConstruct(new Date()));
			e.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.SELF.value(), url, TYPE_ENTRY, null, null, cro.getIdObject()));
		}
		return e;
	}

	private void fillObjectEntry(EntryTypeHelper e, BaseCollection collection, CMISDataObject cdo, boolean includeAllowableActions,
			boolean includeACL, int depth)
	{
		CMISAPPURLBuilder ub = collection.getCollectionURLBuilder();
		CMISRequestInfo rs = collection.getRequestInfo();
		CmisId id = cdo.getIdObject();
		// The type may be null; every link built from it (describedby, relationships and a
		// document's up link) is then left out.
		CMISType type = cdo.getType(1, null);
		String selfUrl = ub.getUrlContent(id);
		String repositoryUrl = ub.getRepositoryBaseUrl();

		String creator = cdo.getCreator();
		e.getAuthors().add(AtomUtil.createAtomPersonConstruct(creator == null ? "System" : creator));
		// The Atom id is the object id with its braces stripped and its letters lowered, so an id
		// {AB-12} becomes urn:uuid:ab-12.
		e.setId(AtomUtil.createIdConstruct("urn:uuid:" + id.toString().replace("{", "").replace("}", "").toLowerCase()));
		e.setTitle(AtomUtil.createAtomTextConstruct(cdo.getName(), "text"));
		// Atom requires both dates; an object that lacks one gets the other
		Date created = cdo.getDateCreated();
		// With no modification date, the creation date stands in for it; with neither date, both
		// Atom dates fall back to the epoch (new Date(0)) rather than the current time.
		Date modified = cdo.getDateModified() != null ? cdo.getDateModified() : created;
		e.setPublished(AtomUtil.createAtomDateConstruct(created != null ? created : (modified != null ? modified : new Date(0))));
		e.setUpdated(AtomUtil.createAtomDateConstruct(modified != null ? modified : new Date(0)));

		List<Link> links = e.getLinks();
		// Self and edit both point to the object's content URL.
		links.add(AtomUtil.createLinkElement(EnumLinkRelations.SELF.value(), selfUrl, TYPE_ENTRY, null, null, id));
		links.add(AtomUtil.createLinkElement(REL_EDIT, selfUrl, TYPE_ENTRY, null, null, id));
		links.add(AtomUtil.createLinkElement(EnumLinkRelations.SERVICE.value(), ub.getUrlService(cdo.getRepository().getIdObject()),
				"application/atomsvc+xml", null, null));
		if (type != null)
			links.add(AtomUtil.createLinkElement(EnumLinkRelations.DESCRIBEDBY.value(), ub.getUrlType(type), TYPE_ENTRY, null, null,
					type.getIdObject()));
		// The allowable actions URL is built by hand from the repository base URL, the resource
		// prefix and the escaped object id, not through the URL builder.
		links.add(AtomUtil.createLinkElement(REL_ALLOWABLE_ACTIONS, repositoryUrl + EnumResourceURI.ALLOWABLE_ACTIONS.prefix
				+ AppUtil.escapeUrl(cdo.getId()), "application/cmisallowableactions+xml", null, null, id));
		if (type != null)
			links.add(AtomUtil.createLinkElement(REL_RELATIONSHIPS, repositoryUrl + EnumResourceURI.RELATIONSHIPS.prefix
					+ AppUtil.escapeUrl(type.getId()) + "/" + AppUtil.escapeUrl(cdo.getId()), TYPE_FEED, null, null, id));
		// The ACL link is added for every data object, whether or not the request asked for the
		// ACL.
		links.add(AtomUtil.createLinkElement(REL_ACL, ub.getUrlAclActions(cdo), "application/cmisacl+xml", null, null, id));

		if (cdo instanceof CMISDocument)
		{
			CMISDocument doc = (CMISDocument) cdo;
			if (type != null)
				links.add(AtomUtil.createLinkElement(EnumLinkRelations.UP.value(), ub.getUrlParents(doc), TYPE_FEED, null, null, id));
			links.add(AtomUtil.createLinkElement(REL_VERSION_HISTORY, ub.getUrlAllVersions(doc), TYPE_FEED, null, null, id));
			links.add(AtomUtil.createLinkElement(REL_CURRENT_VERSION, ub.getUrlLatestVersion(doc), TYPE_ENTRY, null, null, id));
			// The working-copy link appears only when the document is checked out and a private
			// working copy is returned for it.
			CMISDocument pwc = doc.isCheckedOut() ? doc.getPrivateWorkingCopy() : null;
			if (pwc != null)
				links.add(AtomUtil.createLinkElement(REL_WORKING_COPY, ub.getUrlContent(pwc.getIdObject()), TYPE_ENTRY, null, null,
						pwc.getIdObject()));
			if (doc.hasContent())
			{
				String streamUrl = ub.getUrlContentStream(doc);
				String mimeType = doc.getContentMimeType();
				long length = doc.getContentLength();
				// A negative length means the length is not known, so the links then carry no
				// length at all.
				String len = length < 0 ? null : String.valueOf(length);
				// The edit-media and enclosure links share the stream URL; only the enclosure
				// carries the file name.
				links.add(AtomUtil.createLinkElement(REL_EDIT_MEDIA, streamUrl, mimeType, null, len, id));
				links.add(AtomUtil.createLinkElement(REL_ENCLOSURE, streamUrl, mimeType, doc.getContentFileName(), len, id));
				// Atom clients read the content of a document from the src of atom:content
				Content content = new Content();
				content.setSrc(streamUrl);
				if (mimeType != null)
					content.getType().add(mimeType);
				e.setContent(content);
			}
		}
		else if (cdo instanceof CMISFolder)
		{
			CMISFolder folder = (CMISFolder) cdo;
			CMISFolder parent = folder.getParent();
			// A folder without a parent gets no up link.
			if (parent != null)
				links.add(AtomUtil.createLinkElement(EnumLinkRelations.UP.value(), ub.getUrlContent(parent.getIdObject()), TYPE_ENTRY,
						null, null, parent.getIdObject()));
			// A folder gets two down links of different media types, the flat children feed and
			// the tree; the foldertree link uses the same builder method with false instead of
			// true.
			links.add(AtomUtil.createLinkElement(EnumLinkRelations.DOWN.value(), ub.getUrlContentFlat(folder), TYPE_FEED, null, null, id));
			links.add(AtomUtil.createLinkElement(EnumLinkRelations.DOWN.value(), ub.getUrlContentTree(folder, true), TYPE_TREE, null,
					null, id));
			links.add(AtomUtil.createLinkElement(EnumLinkRelations.CMIS_FOLDERTREE.value(), ub.getUrlContentTree(folder, false),
					TYPE_TREE, null, null, id));
		}
		else if (cdo instanceof CMISRelationship)
		{
			CMISRelationship rel = (CMISRelationship) cdo;
			if (rel.getSourceId() != null)
				links.add(AtomUtil.createLinkElement(REL_SOURCE, ub.getUrlContent(rel.getSourceId()), TYPE_ENTRY, null, null,
						new CmisId(rel.getSourceId())));
			if (rel.getTargetId() != null)
				links.add(AtomUtil.createLinkElement(REL_TARGET, ub.getUrlContent(rel.getTargetId()), TYPE_ENTRY, null, null,
						new CmisId(rel.getTargetId())));
		}

		// Properties are cut down by the request's property filter; allowable actions and the ACL
		// are filled in only when asked for.
		e.setObject(cdo.getCmisObject(rs.get_PropertyFilter(), includeAllowableActions, includeACL));
		if (type != null)
			e.setClassDisplayName(type.getDisplayName());
		if (cdo.getPathSegment() != null)
			e.setPathSegment(cdo.getPathSegment());

		// a tree listing holds the children of each folder down to the requested depth
		if (EnumListMode.TREE.equals(collection.getListMode()) && cdo instanceof CMISFolder && (depth > 1 || depth < 0))
		{
			// Documents are included unless the argument is exactly "false", in any case; a
			// missing argument (null) includes them.
			String includeDocuments = rs.getCMISArgumentAsString("includeDocuments", false);
			List<CMISDataObject> children = ((CMISFolder) cdo).getChildren(!"false".equalsIgnoreCase(includeDocuments),
					includeAllowableActions, EnumIncludeRelationships.NONE, false, includeACL, rs.get_IncludePathSegment(),
					rs.getOrderBy(), null);
			FeedTypeHelper feed = createFeed();
			// The child feed takes the folder's tree URL as its id and points back to the folder's
			// own entry through its via link.
			feed.setId(AtomUtil.createIdConstruct(ub.getUrlContentTree((CMISFolder) cdo, true)));
			feed.setTitle(AtomUtil.createAtomTextConstruct(cdo.getName(), null));
			feed.getAuthors().add(AtomUtil.createAtomPersonConstruct(creator == null ? "System" : creator));
			feed.setUpdated(AtomUtil.createAtomDateConstruct(new Date()));
			feed.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.VIA.value(), selfUrl, TYPE_ENTRY, null, null, id));
			FeedType rawFeed = feed.getFeedType();
			for (CMISDataObject child : children)
			{
				// Children are rendered with the same collection, so they share its URL builder,
				// request info and list mode.
				rawFeed.getEntry().add(createEntryElement(collection, child, includeAllowableActions, includeACL, depth - 1).getEntryType());
			}
			e.setChildren(rawFeed);
		}
	}

	private void fillTypeEntry(EntryTypeHelper e, BaseCollection collection, CMISType type)
	{
		CMISAPPURLBuilder ub = collection.getCollectionURLBuilder();
		CMISRequestInfo rs = collection.getRequestInfo();
		// A type entry uses its type URL as both its id and its self link; its creator and updated
		// date come from the type itself.
		String selfUrl = ub.getUrlType(type);
		e.getAuthors().add(AtomUtil.createAtomPersonConstruct(type.getCreator()));
		e.setId(AtomUtil.createIdConstruct(selfUrl));
		e.setTitle(AtomUtil.createAtomTextConstruct("Type definition for " + type.getDisplayName(), "text"));
		e.setUpdated(AtomUtil.createAtomDateConstruct(type.getUpdatedDate()));
		e.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.SELF.value(), selfUrl, TYPE_ENTRY, null, null, type.getIdObject()));
		// Property definitions are included only when the argument is true; a missing argument
		// (null) leaves them out.
		Boolean includePropDefs = rs.getCMISArgumentAsBoolean(EnumArguments.INCLUDE_PROPERTY_DEFINITIONS);
		e.setType(type.getTypeDefinitionType(rs.get_PropertyFilter(), Boolean.TRUE.equals(includePropDefs), false));
	}

	/**
	 * Adds the first, previous, next and last links of a paged (flat) feed. They are the self URL
	 * of the collection with the maxItems and skipCount of those pages; a query collection also
	 * keeps its statement (q).
	 */
	protected void setFeedPaging(BaseCollection collection, FeedTypeHelper feed)
	{
		// Single entries and tree listings get no paging links.
		if (!EnumListMode.FLAT.equals(collection.getListMode()))
			return;
		CMISRequestInfo rs = collection.getRequestInfo();
		CMISPagingInfo paging = rs.getPagingInfo();
		int max = paging.getMaxItems();
		// Without a positive page size no links are written, which also keeps the last-page
		// calculation from dividing by zero.
		if (max <= 0)
			return;
		int skip = paging.getSkipCount();
		// The old paging arguments are stripped so that the new ones are not added next to them.
		String base = removePagingArguments(collection.getSelfUrl());
		String q = rs.getCMISArgumentAsString("q", false);
		// The request's query statement is appended, URL-encoded, only when the self URL does not
		// already carry a q argument.
		if (q != null && base.indexOf("?q=") < 0 && base.indexOf("&q=") < 0)
		{
			base = base + (base.indexOf('?') < 0 ? "?" : "&") + "q=" + Util.urlEncode(q);
		}
		String separator = base.indexOf('?') < 0 ? "?" : "&";
		// maxArg ends with the skipCount name and "=", so each link just appends its skip value.
		// With max 10, skip 25 and 47 items, the links get skip 0 (first), 15 (previous), 35
		// (next, if more items exist) and 40 (last).
		String maxArg = separator + EnumArguments.MAX_ITEMS.value() + "=" + max + "&" + EnumArguments.SKIP_COUNT.value() + "=";
		feed.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.FIRST.value(), base + maxArg + 0, TYPE_FEED, null, null));
		if (skip > 0)
		{
			// Math.max keeps previous from going below 0: skip 5 with max 10 gives 0.
			feed.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.PREVIOUS.value(), base + maxArg + Math.max(0, skip - max),
					TYPE_FEED, null, null));
		}
		if (paging.getHasMoreItems())
		{
			feed.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.NEXT.value(), base + maxArg + (skip + max), TYPE_FEED,
					null, null));
		}
		// A count of zero or less writes no last link.
		long numItems = paging.getNumItems();
		if (numItems > 0)
		{
			// The last page starts at the largest multiple of max below numItems: 47 items with
			// max 10 give (46 / 10) * 10 = 40, while exactly 40 items give 30.
			long last = ((numItems - 1) / max) * max;
			feed.getLinks().add(AtomUtil.createLinkElement(EnumLinkRelations.LAST.value(), base + maxArg + last, TYPE_FEED, null, null));
		}
		if (logger.isDebugEnabled())
		{
			logger.debug("paging links from " + base + " skip " + skip + " max " + max);
		}
	}

	/** The URL without its maxItems, skipCount and paging cookie arguments. */
	private static String removePagingArguments(String url)
	{
		// A null URL gives an empty base, so the paging links then start with the query string
		// alone.
		if (url == null)
			return "";
		int q = url.indexOf('?');
		if (q < 0)
			return url;
		StringBuilder b = new StringBuilder(url.substring(0, q));
		boolean first = true;
		for (String arg : url.substring(q + 1).split("&"))
		{
			// An argument without '=' is matched by its whole text.
			String name = arg.indexOf('=') < 0 ? arg : arg.substring(0, arg.indexOf('='));
			// Names are compared with case, and empty pieces from a doubled or trailing '&' are
			// dropped. So u?maxItems=5&a=1&&skipCount=0 becomes u?a=1, and when every argument is
			// dropped the '?' goes too.
			if (arg.length() == 0 || name.equals(EnumArguments.MAX_ITEMS.value()) || name.equals(EnumArguments.SKIP_COUNT.value())
					|| name.equals("NextCookie"))
				continue;
			b.append(first ? '?' : '&').append(arg);
			first = false;
		}
		return b.toString();
	}
}
