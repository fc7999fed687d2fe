/*
 * Unpacks an Atom feed's mixed item list into typed fields that can be read or replaced one by
 * one, then packs them back into a new feed. The constructor sorts each entry of the feed's item
 * list and extension list by Java type or by element name. Getters and setters then work on those
 * fields. getFeedType wraps the text, person and date values again in elements made by the three
 * object factories. Extension entries it does not recognise are kept and appended on output, but
 * unrecognised entries from the item list are not.
 */
package com.ibm.ecm.cmis.app.util;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3._2005.atom.AtomDateConstruct;
import org.w3._2005.atom.AtomPersonConstruct;
import org.w3._2005.atom.AtomTextConstruct;
import org.w3._2005.atom.Category;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.Generator;
import org.w3._2005.atom.Icon;
import org.w3._2005.atom.Id;
import org.w3._2005.atom.Link;
import org.w3._2005.atom.Logo;
import org.w3._2005.atom.ObjectFactory;
import org.w3._2007.app.AppCollectionType;

public class FeedTypeHelper {
	private static Log	logger								= LogFactory.getLog(FeedTypeHelper.class);
	
	/**
	 * These are the element names the constructor and getFeedType compare against. QName equality
	 * compares only namespace URI and local part, so a name matches only under exactly this
	 * namespace.
	 */
	private static final javax.xml.namespace.QName _Entry_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "entry");
	private static final javax.xml.namespace.QName _Email_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "email");
	private static final javax.xml.namespace.QName _Subtitle_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "subtitle");
	private static final javax.xml.namespace.QName _Uri_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "uri");
	private static final javax.xml.namespace.QName _Title_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "title");
	private static final javax.xml.namespace.QName _Author_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "author");
	private static final javax.xml.namespace.QName _Name_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "name");
	private static final javax.xml.namespace.QName _Contributor_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "contributor");
	private static final javax.xml.namespace.QName _Updated_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "updated");
	private static final javax.xml.namespace.QName _Feed_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "feed");
	private static final javax.xml.namespace.QName _Published_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "published");
	private static final javax.xml.namespace.QName _Summary_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "summary");
	private static final javax.xml.namespace.QName _Rights_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2005/Atom", "rights");
	/**
	 * numItems is matched under a different restatom namespace from the names below. A numItems
	 * element under any other namespace falls through to the unrecognised branch and is dropped.
	 */
	private static final javax.xml.namespace.QName _NumItems_QNAME = new javax.xml.namespace.QName("http://docs.oasis-open.org/ns/cmis/restatom/200908/", "numItems");
	private static final javax.xml.namespace.QName _Type_QNAME = new javax.xml.namespace.QName("http://docs.oasis-open.org/ns/cmis/restatom/200901", "type");
	private static final javax.xml.namespace.QName _Children_QNAME = new javax.xml.namespace.QName("http://docs.oasis-open.org/ns/cmis/restatom/200901", "children");
	private static final javax.xml.namespace.QName _RepositoryInfo_QNAME = new javax.xml.namespace.QName("http://docs.oasis-open.org/ns/cmis/restatom/200901", "repositoryInfo");
	private static final javax.xml.namespace.QName _Object_QNAME = new javax.xml.namespace.QName("http://docs.oasis-open.org/ns/cmis/restatom/200901", "object");
	private static final javax.xml.namespace.QName _Uritemplate_QNAME = new javax.xml.namespace.QName("http://docs.oasis-open.org/ns/cmis/restatom/200901", "uritemplate");
	private static final javax.xml.namespace.QName _Collection_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2007/app", "collection");
	private static final javax.xml.namespace.QName _Edited_QNAME = new javax.xml.namespace.QName("http://www.w3.org/2007/app", "edited");
	
	/**
	 * These factories wrap values back into named elements in getFeedType. The restatom factory
	 * produces the numItems element.
	 */
	private final ObjectFactory	atomFactory							= new ObjectFactory();
	private final org.w3._2007.app.ObjectFactory	appFactory							= new org.w3._2007.app.ObjectFactory();
	private final org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory	raFactory							= new org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory();
	
	/**
	 * The list fields are created empty in the constructor and filled in the order the items
	 * appear. The getters hand out these same lists, so changes made through them show up in
	 * getFeedType.
	 */
	private List<AtomPersonConstruct>	_authors;
	private List<Category> _categories;
	private List<AtomPersonConstruct> _contributor;
	/**
	 * Single-valued fields stay null when the feed lacks the element. If an element occurs more
	 * than once, the last one read wins.
	 */
	private Generator _generator = null;
	private List<Link> _links;
	private List<AtomTextConstruct> _rights;
	private Icon _icon = null;
	private Logo _logo = null;
	private Id _id = null;
	private AtomTextConstruct _subtitle = null;
	private AtomTextConstruct _title = null;
	private AtomDateConstruct _updated = null;
	private AtomDateConstruct _edited = null;
	private BigInteger _numItems = null;
	private AppCollectionType _collection = null;
	/**
	 * _anyOther holds the extension entries other than edited and collection. _anyLocal is
	 * whatever list the feed returned for its local extensions.
	 */
	private List<Object>		_anyOther							= null;
	private List<Object>		_anyLocal							= null;
	
	/**
	 * Keeps a helper from being built without a feed.
	 */
	@SuppressWarnings("unused")
	private FeedTypeHelper() {
	}
	
	public FeedTypeHelper(FeedType feed) {
		// A null feed is rejected before any field is set.
		if (feed == null) {
			throw new RuntimeException("EntryType is null");
		}
		_authors = new ArrayList<AtomPersonConstruct>();
		_categories = new ArrayList<Category>();
		_contributor = new ArrayList<AtomPersonConstruct>();
		_links = new ArrayList<Link>();
		_rights = new ArrayList<AtomTextConstruct>();
		_anyOther = new ArrayList<Object>();

		_anyLocal = feed.getAnyLocal(); 
		for (Iterator<Object> it = feed.getItems().iterator(); it.hasNext();) {
			Object item = it.next();
			// Plain items are sorted by their Java type. An object that matches none of these
			// types and is not an element is skipped without a log entry.
			if (item instanceof Category) {
				Category c = (Category) item;
				_categories.add(c);
			} else if (item instanceof Id) {
				Id id = (Id) item;
				_id = id;
			} else if (item instanceof Link) {
				Link link = (Link) item;
				_links.add(link);
			} else if (item instanceof Generator) {
				_generator = (Generator) item;
			} else if (item instanceof Logo) {
				_logo = (Logo) item;
			} else if (item instanceof Icon) {
				_icon = (Icon) item;
			} else if (item instanceof JAXBElement) {
				JAXBElement element = (JAXBElement) item;
				if (element.getName().equals(_Title_QNAME)) {
					_title = (AtomTextConstruct) element.getValue();
					continue;
				} else if (element.getName().equals(_Subtitle_QNAME)) {
					_subtitle = (AtomTextConstruct) element.getValue();
					continue;
				} else if (element.getName().equals(_Author_QNAME)) {
					_authors.add((AtomPersonConstruct) element.getValue());
					continue;
				} else if (element.getName().equals(_Contributor_QNAME)) {
					_contributor.add((AtomPersonConstruct) element.getValue());
					continue;
				} else if (element.getName().equals(_Updated_QNAME)) {
					_updated = (AtomDateConstruct) element.getValue();
					continue;
				} else if (element.getName().equals(_Rights_QNAME)) {
					_rights.add((AtomTextConstruct) element.getValue());
					continue;
				} else if (element.getName().equals(_NumItems_QNAME)) {
					_numItems = (BigInteger) element.getValue();
					continue;
				} else {
					// TODO Error handling
					if (logger.isErrorEnabled()) {
						// Unrecognised elements are logged and then dropped, so getFeedType will
						// not write them back.
						logger.error("(server) Not found JAXBElement of "	+ element.getValue().getClass().getName());
					}
				}
			}
		}
		
		// For extension entries, edited and collection go to their fields. Anything else is logged
		// and kept in _anyOther, so it survives a round trip.
		for (Iterator<Object> it = feed.getAnyOther().iterator(); it.hasNext();) {
			Object item = it.next();
			if( item instanceof JAXBElement){
				JAXBElement element = (JAXBElement) item;
				if (element.getName().equals(_Edited_QNAME)) {
					_edited = (AtomDateConstruct) element.getValue();
					continue;
				} else if (element.getName().equals(_Collection_QNAME)) {
					_collection = (AppCollectionType) element.getValue();
					continue;
				} else {
					if (logger.isErrorEnabled()) {
						logger.error("(server) Not found JAXBElement of "
								+ element.getValue().getClass().getName());
					}
				}	
				// This is reached only for elements with an unrecognised name, since the two
				// matched cases continue past it.
				_anyOther.add(item);
			} else {
				if (logger.isErrorEnabled()) {
					logger.error("Not found object "
							+ item.getClass().getName());
				}
				_anyOther.add(item);
			}
		}
	}

	public List<Object> getAnyLocal() {
		return _anyLocal;
	}
	
	public List<Object> getAnyOther() {
		return _anyOther;
	}

	public List<AtomPersonConstruct> getAuthors() {
		return _authors;
	}

	public List<Category> getCategories() {
		return _categories;
	}

	public AppCollectionType getCollection() {
		return _collection;
	}

	public List<AtomPersonConstruct> getContributor() {
		return _contributor;
	}

	public AtomDateConstruct getEdited() {
		return _edited;
	}

	/**
	 * Builds a new feed rather than editing the source one. Items come out grouped by kind in a
	 * fixed order: authors, categories, contributors, links, rights, then id, title, updated,
	 * generator, icon, logo, subtitle and numItems, so the original interleaving is lost. Null
	 * single-valued fields are left out, so setting one to null removes it from the output.
	 */
	public FeedType getFeedType() {
		FeedType f = new FeedType();
		
		Iterator it = _authors.iterator();
		while (it.hasNext()) {
			f.getItems().add( atomFactory.createAuthor((AtomPersonConstruct) it.next()));	
		}
		
		f.getItems().addAll(_categories);
		
		it = _contributor.iterator();
		while (it.hasNext()) {
			f.getItems().add( atomFactory.createContributor((AtomPersonConstruct) it.next()));	
		}

		f.getItems().addAll(_links);
		
		it = _rights.iterator();
		while (it.hasNext()) {
			f.getItems().add( atomFactory.createRights((AtomTextConstruct) it.next()));	
		}
		
		if (_id != null) { f.getItems().add(_id); }
		
		if (_title != null) { f.getItems().add(atomFactory.createTitle(_title));	}
		
		if (_updated != null) {	f.getItems().add(atomFactory.createUpdated(_updated)); }
		
		if (_generator != null) { f.getItems().add(_generator); }
		
		if (_icon != null) { f.getItems().add(_icon); }
		
		if (_logo != null) { f.getItems().add(_logo); }
		
		if (_subtitle != null) { f.getItems().add(atomFactory.createSubtitle(_subtitle)); }
		
		// collection is wrapped by hand with its QName, while edited uses the app factory. Both go
		// to the extension list ahead of the kept unknown entries.
		if (_collection != null) { f.getAnyOther().add(new JAXBElement<AppCollectionType>(_Collection_QNAME, AppCollectionType.class, _collection)); }
		
		if (_edited != null) { f.getAnyOther().add(appFactory.createEdited(_edited)); }
		
		// numItems goes into the item list, not the extension list, matching where the constructor
		// looked for it.
		if (_numItems != null) { f.getItems().add( raFactory.createNumItems(_numItems) ); }
		
		f.getAnyOther().addAll(_anyOther);
		f.getAnyLocal().addAll(_anyLocal);
		
		return f;
	}

	public Generator getGenerator() {
		return _generator;
	}

	public Icon getIcon() {
		return _icon;
	}

	public Id getId() {
		return _id;
	}

	public BigInteger getNumItems() {
		return _numItems;
	}

	public List<Link> getLinks() {
		return _links;
	}

	/**
	 * Returns the first link in feed order whose rel equals the argument, ignoring case. Links
	 * without a rel are skipped, and a null argument or no match gives null. For example, with
	 * rels "self" and "alternate", getLink("SELF") returns the first.
	 */
	public Link getLink(String rel) {
		for(Link link : _links) {
			if(link.getRel() != null && link.getRel().equalsIgnoreCase(rel)) { 
				return link;
			}
		}
		return null;
	}
	
	public Logo getLogo() {
		return _logo;
	}

	public List<AtomTextConstruct> getRights() {
		return _rights;
	}

	public AtomTextConstruct getSubtitle() {
		return _subtitle;
	}

	public AtomTextConstruct getTitle() {
		return _title;
	}

	public AtomDateConstruct getUpdated() {
		return _updated;
	}

	/**
	 * Setters replace only single-valued fields. List fields are changed through the lists their
	 * getters return.
	 */
	public void setCollection(AppCollectionType collection) {
		this._collection = collection;
	}

	public void setEdited(AtomDateConstruct edited) {
		this._edited = edited;
	}

	public void setGenerator(Generator generator) {
		this._generator = generator;
	}

	public void setIcon(Icon icon) {
		this._icon = icon;
	}

	public void setId(Id id) {
		this._id = id;
	}

	public void setLogo(Logo logo) {
		this._logo = logo;
	}

	public void setSubtitle(AtomTextConstruct subtitle) {
		this._subtitle = subtitle;
	}

	public void setTitle(AtomTextConstruct title) {
		this._title = title;
	}

	public void setNumItems(BigInteger numItems) {
		this._numItems = numItems;
	}
	
	public void setUpdated(AtomDateConstruct updated) {
		this._updated = updated;
	}
}
