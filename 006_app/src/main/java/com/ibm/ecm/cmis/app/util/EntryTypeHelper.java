/*
 * Wraps one JAXB Atom entry and exposes its mixed item list and its anyOther extension list as
 * typed fields and editable lists, so callers can read and change authors, links, titles, the CMIS
 * object and other parts without walking raw JAXB elements. The constructor calls init, which
 * scans the entry and fills the working lists, recording the exact original element for each value
 * in a map keyed by that value. List getters only raise dirty flags, and getEntryType later
 * compares each flagged list with its map: it adds new values to the entry, removes originals the
 * caller dropped, and then runs init again to resync. Single-value setters skip this step and
 * write to the entry at once, swapping the previous element for a freshly wrapped one. The
 * remaining methods read the object id, base type and title from the entry and resolve the object
 * in a repository.
 */
package com.ibm.ecm.cmis.app.util;

import com.ibm.ecm.cmis.app.beans.BaseCollection;
import com.ibm.ecm.cmis.dal.CMISDataObject;
import com.ibm.ecm.cmis.dal.CMISDomain;
import com.ibm.ecm.cmis.dal.CMISRepository;
import com.ibm.ecm.cmis.dal.CmisId;
import com.ibm.ecm.cmis.dal.util.CMISPropertyBagHelper;
import com.ibm.ecm.cmis.util.CMISBootstrap;
import com.ibm.xmlns.prod.ecm.cmis.p8extensions.ClassDisplayName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.oasis_open.docs.ns.cmis.core._200908.CmisObjectType;
import org.oasis_open.docs.ns.cmis.core._200908.CmisProperty;
import org.oasis_open.docs.ns.cmis.core._200908.CmisTypeDefinitionType;
import org.oasis_open.docs.ns.cmis.core._200908.EnumBaseObjectTypeIds;
import org.oasis_open.docs.ns.cmis.core._200908.EnumPropertiesBase;
import org.oasis_open.docs.ns.cmis.restatom._200908.CmisChildrenType;
import org.oasis_open.docs.ns.cmis.restatom._200908.CmisContentType;
import org.w3._2005.atom.AtomDateConstruct;
import org.w3._2005.atom.AtomPersonConstruct;
import org.w3._2005.atom.AtomTextConstruct;
import org.w3._2005.atom.Category;
import org.w3._2005.atom.Content;
import org.w3._2005.atom.EntryType;
import org.w3._2005.atom.FeedType;
import org.w3._2005.atom.Id;
import org.w3._2005.atom.Link;
import org.w3._2005.atom.ObjectFactory;
import org.w3._2005.atom.Source;

/**
 * <code> EntryTypeHelper </code> 
 * <p>
 * Description: The <code>EntryTypeHelper</code> class is used to
 * construct the entry body.
 * <p>
 *
 */

public class EntryTypeHelper {
    
    /** XML QNames */
    private static final QName _Entry_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "entry");
    private static final QName _Email_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "email");
    private static final QName _Subtitle_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "subtitle");
    private static final QName _Uri_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "uri");
    private static final QName _Title_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "title");
    private static final QName _Author_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "author");
    private final static QName _Name_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "name");
    private static final QName _Contributor_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "contributor");
    private static final QName _Updated_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "updated");
    /**
     * app:edited is in the Atom Publishing Protocol namespace rather than Atom, and init looks for
     * it both among the items and among the anyOther extensions.
     */
    private static final QName _Edited_QNAME = new QName(
            "http://www.w3.org/2007/app", "edited");
    private static final QName _Feed_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "feed");
    private static final QName _Published_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "published");
    private static final QName _Summary_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "summary");
    private static final QName _Rights_QNAME = new QName(
            "http://www.w3.org/2005/Atom", "rights");
    // CMIS extensions
    private static final QName _PathSegment_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "pathSegment");
    private static final QName _RelativePathSegment_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "relativePathSegment");
    private static final QName _Type_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "type");
    private static final QName _Children_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "children");
    private static final QName _RepositoryInfo_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "repositoryInfo");
    /**
     * CMIS restatom object element; init matches it in both the items pass and the anyOther pass,
     * and the later anyOther match wins.
     */
    private static final QName _Object_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "object");
    private static final QName _Uritemplate_QNAME = new QName(
            "http://docs.oasis-open.org/ns/cmis/restatom/200908/",
            "uritemplate");

    /**
     * Used only by init to report elements it cannot classify.
     */
    private static Log logger = LogFactory.getLog( EntryTypeHelper.class );

    /**
     * Wraps Atom values into named JAXBElements (author, contributor, rights, title, summary,
     * published, updated, feed), because init recognises those elements only by their element
     * name.
     */
    private final ObjectFactory atomFactory = new ObjectFactory();

    /**
     * Supplies the app:edited wrapper that setUpdated writes next to atom:updated.
     */
    private final org.w3._2007.app.ObjectFactory appFactory = 
        new org.w3._2007.app.ObjectFactory();

    /**
     * Supplies the CMIS restatom wrappers for children, object, type and the two path-segment
     * elements.
     */
    private final org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory raFactory = 
        new org.oasis_open.docs.ns.cmis.restatom._200908.ObjectFactory();



    /**
     * Working lists of unwrapped values for the repeated elements; init refills them from the
     * entry, and getEntryType writes caller edits back only for lists whose dirty flag is set.
     */
    private List<AtomPersonConstruct> _authors;
    private List<Category> _categories;
    private List<AtomPersonConstruct> _contributor;
    private List<Link> _links;
    private List<AtomTextConstruct> _rights;
    /**
     * _anyOther holds only the anyOther extensions that init could not classify; _anyLocal is the
     * entry's own list, so edits to it need no write-back.
     */
    private List<Object> _anyOther = null;
    private List<Object> _anyLocal = null;

    /**
     * Single-valued parts found by init or given to a setter; if the entry holds an element more
     * than once, the last one scanned is kept.
     */
    private Content _content = null;
    private CmisContentType _cmisContent = null;
    private Id _id=null;
    private AtomDateConstruct _published=null;
    private Source _source=null;
    private AtomTextConstruct _summary=null;
    private AtomTextConstruct _title=null;
    private AtomDateConstruct _updated=null;
    private AtomDateConstruct _appEdited=null;
    private FeedType _children = null;
    private CmisObjectType _object=null;
    private CmisTypeDefinitionType _type=null;
    /**
     * Path segments are kept as whole JAXBElements because the setters add exactly that element to
     * the entry's anyOther list.
     */
    private JAXBElement<String> _pathSegment=null;
    private JAXBElement<String> _relPathSegment=null;
    private EntryType _entry = null;

    /**
     * A list getter cannot tell whether the caller will change the list it returns, so each getter
     * raises its flag when called; init lowers all the flags again.
     */
    private boolean dirtyAuthors = false;
    private boolean dirtyCategories = false;
    private boolean dirtyContributor = false;
    private boolean dirtyLinks = false;
    private boolean dirtyRights = false;
    private boolean dirtyAnyOther = false;
    private boolean dirtyAnyLocal = false;
    
    /**
     * Each map goes from an unwrapped value to the object actually stored in the entry: the
     * JAXBElement for authors, contributors and rights, and the object itself for categories,
     * links and anyOther. Lookups use the value's equals and hashCode, so two equal originals
     * share one key and only the later one is tracked.
     */
    private HashMap<AtomPersonConstruct, JAXBElement<AtomPersonConstruct>> origAuthors
        = null;
    private HashMap<Category, Category> origCategories
        = null;
    private HashMap<AtomPersonConstruct, JAXBElement<AtomPersonConstruct>> origContributors
        = null;
    private HashMap<Link, Link> origLinks
        = null;
    private HashMap<AtomTextConstruct, JAXBElement<AtomTextConstruct>> origRights
        = null;
    private HashMap<Object, Object> origAnyOther
        = null;
    
    /**
     * Previous wrapper of each single-valued element, which a setter removes from the items before
     * it adds the replacement. init records the title, summary, published, updated and edited
     * wrappers; children, object and type wrappers are recorded only by their setters.
     */
    private Object origPublished = null;
    private Object origSummary = null;
    private Object origTitle = null;
    private Object origUpdated = null;
    private Object origAppEdited = null;
    private Object origChildren = null;
    private Object origObject = null;
    private Object origType = null;
    

    /**
     * Set by any accessor that hands out a mutable part; while it is false, getEntryType returns
     * the entry untouched.
     */
    private boolean dirty = false;

    /**
     * Keeps the helper from being created without an entry to wrap.
     */
    @SuppressWarnings("unused")
    private EntryTypeHelper() {
    }

    /**
     * Rejects a null entry. The lists and maps are created before init runs because init clears
     * the lists and adds to the maps, and would throw on null fields.
     */
    public EntryTypeHelper(EntryType e) {
        if (e == null) {
            throw new RuntimeException("EntryType is null");
        }
        
        _entry = e;
        _authors = new ArrayList<AtomPersonConstruct>();
        _categories = new ArrayList<Category>();
        _contributor = new ArrayList<AtomPersonConstruct>();
        _links = new ArrayList<Link>();
        _rights = new ArrayList<AtomTextConstruct>();
        _anyOther = new ArrayList<Object>();
        // Aliases the entry's own list rather than copying it, so callers change the entry
        // directly through getAnyLocal.
        _anyLocal = e.getAnyLocal();



        origAuthors = new HashMap<AtomPersonConstruct, JAXBElement<AtomPersonConstruct>>();
        origCategories = new HashMap<Category, Category>();
        origContributors = new HashMap<AtomPersonConstruct, JAXBElement<AtomPersonConstruct>>();
        origLinks = new HashMap<Link, Link>();
        origRights = new HashMap<AtomTextConstruct, JAXBElement<AtomTextConstruct>>();
        origAnyOther = new HashMap<Object, Object>();

        init(e);
    }

    /**
     * The returned list is the entry's own, so additions and removals reach the entry without
     * waiting for getEntryType.
     */
    public List<Object> getAnyLocal() {

        dirty = true; // really..caller has no choice but to access
                      // and modify this
        dirtyAnyLocal = true;

        return _anyLocal;
    }

    /**
     * Holds only unclassified extensions. getEntryType adds new objects to the entry and removes
     * originals that the caller dropped from the entry's anyOther list.
     */
    public List<Object> getAnyOther() {

        dirty = true; // really..caller has no choice but to access
                      // and modify this
        dirtyAnyOther = true;

        return _anyOther;
    }

    /**
     * Multiple elements allowed
     * <p/>
     * Returns the helper's list of authors; changes made to it are
     * written back to the entry by <CODE>getEntryType()</CODE>.
     * <p/>
     *
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAuthors().add(newItem);
     * </pre>
     *
     *
     */
    public java.util.List<AtomPersonConstruct> getAuthors() {

        dirty = true; // really..caller has no choice but to access
                      // and modify this
        dirtyAuthors = true;

        return _authors;

    }

    /**
     * Categories are plain items rather than JAXBElements, so getEntryType adds new ones to the
     * items unwrapped.
     */
    public java.util.List<Category> getCategories() {

        dirty = true; // really..caller has no choice but to access
                      // and modify this
        dirtyCategories = true;

        return _categories;
    }

    /**
     * The feed returned is the value held inside the entry's children element, so in-place changes
     * to it affect the entry; use setChildren to replace the feed.
     */
    public FeedType getChildren() {
        dirty = true;

        return _children;
    }

    /**
     * Returns the same Content object that sits in the entry's items, so in-place edits show up at
     * once; setContent replaces it.
     */
    public Content getContent() {
        dirty = true;

        return _content;
    }
    
    /**
     * Found by init as an anyOther extension whose value is a CmisContentType, whatever its
     * element name.
     */
    public CmisContentType getCmisContent() {
        dirty = true;

        return _cmisContent;
    }
    
    /**
     * Same write-back contract as getAuthors: changes reach the entry through getEntryType.
     */
    public java.util.List<AtomPersonConstruct> getContributor() {
        dirty = true;
        dirtyContributor = true;
        return _contributor;
    }

    /**
     * Applies list edits to the entry in place and returns it. For each flagged list, every value
     * that matches a map key is kept and its key is dropped; other values are wrapped if needed
     * and appended; originals left in the map were removed by the caller and are deleted from the
     * entry. Example: originals A and B, and the caller removes B and adds C; A's key is dropped,
     * C is appended, and B's wrapper is still in the map, so it is removed. New elements go to the
     * end of the items.
     */
    public EntryType getEntryType() {

        if (!dirty) {
            return _entry;
        }

        Iterator<?> it;
        EntryType e = _entry;

        if (dirtyAuthors) {
            dirtyAuthors = false;
            it = _authors.iterator();
            while (it.hasNext()) {
                AtomPersonConstruct apc = (AtomPersonConstruct) it.next();

                // if an original one still exists, keep it in the entry
                if (origAuthors.containsKey(apc)) {
                    // If a value appears twice in the list, only its first occurrence finds a key;
                    // the second is added as a new author element.
                    origAuthors.remove(apc);
                } else {
                    // Wrapped as an author element, because init picks up authors only as
                    // JAXBElements with that name.
                    e.getItems().add(atomFactory.createAuthor(apc)); // add it
                }
            }
            // and only what is left is not referenced in the ful list and must be deleted
            it = origAuthors.values().iterator();
            while (it.hasNext()) {
                    // Removes the original JAXBElement recorded by init, found by equality in the
                    // items list.
                    e.getItems().remove(it.next());
            }
        }
        // The lists and maps are cleared even when not flagged: init empties the lists but only
        // adds to the maps, so stale keys would otherwise survive the rescan.
        _authors.clear();
        origAuthors.clear();

        
        if (dirtyCategories) {
            dirtyCategories = false;
            it = _categories.iterator();
            while (it.hasNext()) {
                Category c = (Category) it.next();
                
                if (origCategories.containsKey(c)) {
                    origCategories.remove(c);
                } else {
                    // Added unwrapped, matching how init finds categories among the items.
                    e.getItems().add(c);
                }
                
            }
            
            it = origCategories.values().iterator();
            while (it.hasNext()) {
                    e.getItems().remove(it.next());
            }
        }
        _categories.clear();
        origCategories.clear();

        if (dirtyContributor) {
            dirtyContributor = false;
            it = _contributor.iterator();
            while (it.hasNext()) {
                AtomPersonConstruct apc = (AtomPersonConstruct) it.next();
                if (origContributors.containsKey(apc)) {
                    origContributors.remove(apc);
                } else {
                    e.getItems().add(atomFactory.createContributor(apc));
                }
            }
            it = origContributors.values().iterator();
            while (it.hasNext()) {
                    e.getItems().remove(it.next());
            }
        }
        _contributor.clear();
        origContributors.clear();

        if (dirtyLinks) {
            dirtyLinks = false;
            it = _links.iterator();
            while (it.hasNext()) {
                Link l = (Link) it.next();
                if (origLinks.containsKey(l)) {
                    origLinks.remove(l);
                } else {
                    // Links are plain items like categories, so no wrapper is needed.
                    e.getItems().add(l);
                }
            }
            it = origLinks.values().iterator();
            while (it.hasNext()) {
                    e.getItems().remove(it.next());
            }
        }
        _links.clear();
        origLinks.clear();

        if (dirtyRights) {
            dirtyRights = false;
            it = _rights.iterator();
            while (it.hasNext()) {
                AtomTextConstruct atc = (AtomTextConstruct) it.next();
                if (origRights.containsKey(atc)) {
                    origRights.remove(atc);
                } else {
                    // Wrapped as a rights element so that the next init finds it again.
                    e.getItems().add(atomFactory.createRights(atc));
                }
            }
            it = origRights.values().iterator();
            while (it.hasNext()) {
                e.getItems().remove(it.next());
            }
        }
        _rights.clear();
        origRights.clear();

        // Other elements are added to the entry items as they are
        if (dirtyAnyOther) {
 
        	dirtyAnyOther = false;
            
            it = _anyOther.iterator();
            while (it.hasNext()) {
                Object o = it.next();
                if (origAnyOther.containsKey(o)) {
                	origAnyOther.remove(o);
                } else {
                    e.getItems().add(o);
                }
            }
            // Originals still in the map were dropped by the caller, and they are removed from the
            // entry's anyOther list, where init found them.
            it = origAnyOther.values().iterator();
            while (it.hasNext()) {
                e.getAnyOther().remove(it.next());
            }
        	
        }
        _anyOther.clear();
        origAnyOther.clear();
        
        // now, initialize the structures again (syncs them all up)
        init(e);
        return e;
    }

    /**
     * Read-only accessors like this one leave dirty unset; the objects they return are the ones
     * inside the entry, so in-place changes still reach it.
     */
    public Id getId() {
        return _id;
    }

    public java.util.List<Link> getLinks() {
        dirty = true;
        dirtyLinks = true;
        return _links;
    }

    /**
     * Null when the entry has no CMIS object element and setObject was never called;
     * removeProperty, setClassDisplayName and the property readers below all work on this object.
     */
    public CmisObjectType getObject() {
        return _object;
    }

    public AtomDateConstruct getPublished() {
        return _published;
    }

    public java.util.List<AtomTextConstruct> getRights() {
        dirty = true;
        dirtyRights = true;
        return _rights;
    }

    public Source getSource() {
        return _source;
    }

    public AtomTextConstruct getSummary() {
        return _summary;
    }

    public AtomTextConstruct getTitle() {
        return _title;
    }

    public CmisTypeDefinitionType getType() {
        return _type;
    }

    public AtomDateConstruct getUpdated() {
        return _updated;
    }

    
    public AtomDateConstruct getEdited() {
        return _appEdited;
    }

    /**
     * Rebuilds the typed view in two passes, first over the items and then over anyOther. Where an
     * element can occur in both (edited, object, type), the anyOther value wins because it is
     * scanned later. Unknown JAXBElements among the items are logged and left out of the view but
     * stay in the entry; unknown anyOther objects go into _anyOther so they can be edited.
     */
    private void init(EntryType e) {


        // Only the lists are cleared here; the maps are new in the constructor and are cleared by
        // getEntryType before it calls this method.
        _authors.clear();
        _categories.clear();
        _contributor.clear();
        _links.clear();
        _rights.clear();
        _anyOther.clear();

        // fill the structures in as we encounter the elements
        // during our pass through

        Iterator<Object> it = e.getItems().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof Category) {
                Category c = (Category) o;
                _categories.add(c);
                origCategories.put(c,c);
            } else if (o instanceof Content) {
                Content c = (Content) o;
                _content = c;
            } else if (o instanceof Id) {
            	Id id = (Id) o;
                _id = id;
            } else if (o instanceof Link) {
                Link l = (Link) o;
                _links.add(l);
                origLinks.put(l, l);
            } else if (o instanceof Source) {
                Source s = (Source) o;
                _source = s;
            } else if (o instanceof JAXBElement) {
                JAXBElement j = (JAXBElement) o;
                // QName equality compares the namespace URI and local part and ignores the prefix.
                if (j.getName().equals(_Title_QNAME)) {
                    _title = (AtomTextConstruct) j.getValue();
                    origTitle = j;
                } else if (j.getName().equals(_Author_QNAME)) {
                    // The map keeps the wrapper itself so that getEntryType can remove exactly
                    // this element if the caller drops the author.
                    origAuthors.put((AtomPersonConstruct) j.getValue(), j);
                    _authors.add( (AtomPersonConstruct) j.getValue() );
                } else if (j.getName().equals(_Summary_QNAME)) {
                    _summary = (AtomTextConstruct) j.getValue();
                    origSummary = j;
                } else if (j.getName().equals(_Contributor_QNAME)) {
                    origContributors.put( (AtomPersonConstruct) j.getValue(), j );
                    _contributor.add( (AtomPersonConstruct) j.getValue() );
                } else if (j.getName().equals(_Published_QNAME)) {
                    _published = (AtomDateConstruct) j.getValue();
                    origPublished = j;
                } else if (j.getName().equals(_Edited_QNAME)) {
                    _appEdited = (AtomDateConstruct) j.getValue();
                    origAppEdited = j;
                } else if (j.getName().equals(_Updated_QNAME)) {
                    _updated = (AtomDateConstruct) j.getValue();
                    origUpdated = j;
                } else if (j.getName().equals(_Rights_QNAME)) {
                    origRights.put( (AtomTextConstruct) j.getValue(), j );
                    _rights.add( (AtomTextConstruct) j.getValue() );
                } else if (j.getName().equals(_Object_QNAME)) {
                    _object = (CmisObjectType) j.getValue();
                } else if (j.getName().equals(_Children_QNAME)) {
                	// children among the items are ignored here
                	
                } else if (j.getName().equals(_Type_QNAME)) {
                    _type = (CmisTypeDefinitionType) j.getValue();
                } else {
                    if (logger.isErrorEnabled()) {
                        logger.error("(server) Not found JAXBElement of " + j.getValue().getClass().getName() +
                            " Qname:" + j.getName().toString());

                    }
                }
            }
            

        }


        // Second pass: the CMIS restatom extensions are looked for in anyOther.
        it = e.getAnyOther().iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o instanceof JAXBElement) {
                JAXBElement j = (JAXBElement) o;

                if (j.getName().equals(_Children_QNAME)) {
                	
                	CmisChildrenType cct = (CmisChildrenType) j.getValue();
                	// do some quick checks to pull out the "any"...should only contain one to be valid
                	Iterator<Object> itc = cct.getAny().iterator();
                	while (itc.hasNext()) {
                		Object o2 = itc.next();
                		if (o2 instanceof JAXBElement) {
                			JAXBElement<Object> j2 = (JAXBElement) o2;
                			// must be of JAXB type feed bean
                			Object o3 = j2.getValue();
                			if (o3 instanceof FeedType) {
                				_children = (FeedType) o3;
                			}
                		}
                	}
                	
                } else if (j.getName().equals(_Edited_QNAME)) {
                    _appEdited = (AtomDateConstruct) j.getValue();
                    origAppEdited = j;
                } else if (j.getName().equals(_Type_QNAME)) {
                    _type = (CmisTypeDefinitionType) j.getValue();
                } else if (j.getName().equals(_Object_QNAME)) {
                    _object = (CmisObjectType) j.getValue();
                } else if (j.getName().equals(_PathSegment_QNAME)) {
                    _pathSegment = j;
                } else if (j.getName().equals(_RelativePathSegment_QNAME)) {
                    _relPathSegment = j;
                } else if(j.getValue() instanceof CmisContentType) {
                    CmisContentType c = (CmisContentType) j.getValue();
                    _cmisContent = c;
                } 
                else {
                    if (logger.isErrorEnabled()) {
                    	logger.error("(server)Not found JAXBElement of " + j.getValue().getClass().getName() +
                            " for " + j.getName().toString());

                    }
                    // Recorded in both the list and the map so that getEntryType can tell later
                    // whether the caller removed it.
                    _anyOther.add(o);
                    origAnyOther.put(o, o);
                }
            } else { // non-JAXB element                
                // Objects that are not JAXBElements are logged and kept as unclassified
                // extensions, just like unknown JAXBElements.
                if (logger.isErrorEnabled()) {
                    logger.error("Not found object " + o.getClass().getName() );
                }
                _anyOther.add(o);
                origAnyOther.put(o, o);
            }
        }
		
		// The flags are lowered last, after both passes, so the view counts as in step with the
		// entry.
		dirty = false;
        dirtyAuthors = false;
        dirtyCategories = false;
        dirtyContributor = false;
        dirtyLinks = false;
        dirtyRights = false;
        dirtyAnyOther = false;
        dirtyAnyLocal = false;
      
    }

    /**
     * Removes the first property whose definition id equals the argument and ignores a null id. It
     * stops right after removing because it deletes through the list rather than the iterator, and
     * carrying on would risk a ConcurrentModificationException. Requires a non-null _object; a
     * property with a null definition id throws.
     */
    public void removeProperty(String propertyDefinitionId) {
        if (propertyDefinitionId == null) {
            return;
        }
        Iterator<CmisProperty> it = _object.getProperties().getProperty().iterator();
        while (it.hasNext()) {
            CmisProperty p = it.next();
    
            if (p.getPropertyDefinitionId().equals(propertyDefinitionId)) {
                 getObject().getProperties().getProperty().remove(p);
                 break;
            }
        }

    }
    
    /**
     * Wraps the feed as an Atom feed element inside a new children element, removes the children
     * wrapper this helper added before, and appends the new one to the items. On the first call
     * there is no earlier wrapper to remove.
     */
    public void setChildren(FeedType children) {
        _children = children;

        // re-generate the sub-structure, like the other setters
        _entry.getItems().remove(origChildren);
        
        CmisChildrenType cct = raFactory.createCmisChildrenType();
        
        cct.getAny().add( atomFactory.createFeed(children) );
        
        origChildren = raFactory.createChildren(cct);
        _entry.getItems().add(origChildren);
    } // setChildren

    /**
     * Content is a plain item, so the old object is removed and the new one appended with no
     * wrapper.
     */
    public void setContent(Content content) {
        _entry.getItems().remove(_content);
        _content = content;
        _entry.getItems().add(_content);
    }

    public void setId(Id id) {
        _entry.getItems().remove(_id);
        _id=id;
        _entry.getItems().add(_id);
    }

    public JAXBElement<String> getPathSegment() {
    	return _pathSegment;
    }
    
    /**
     * Appends a new pathSegment element to anyOther without removing one added by an earlier call,
     * so each call adds another element.
     */
    public void setPathSegment(String pathSegment) {
    	_pathSegment = raFactory.createPathSegment(pathSegment);
    	_entry.getAnyOther().add(_pathSegment);
    }
    
    public JAXBElement<String> getRelativePathSegment() {
    	return _relPathSegment;
    }
    
    /**
     * Same contract as setPathSegment, for the relativePathSegment element.
     */
    public void setRelativePathSegment(String rpathSegment) {
    	_relPathSegment = raFactory.createRelativePathSegment(rpathSegment);
    	_entry.getAnyOther().add(_relPathSegment);
    }

    /**
     * Replaces only the object wrapper recorded by an earlier call; the new object also becomes
     * what removeProperty and the property readers act on.
     */
    public void setObject(CmisObjectType object) {
        _object = object;

        _entry.getItems().remove(origObject);
        
        origObject= raFactory.createObject(object);
        _entry.getItems().add(origObject);
    }
    
    /**
     * Appends a display-name extension to the object's any list; _object must be set first, and
     * each call adds another extension.
     */
    public void setClassDisplayName(String displayName) {
        
    	ClassDisplayName dispName = new ClassDisplayName(displayName);
    	_object.getAny().add(dispName);
    }

    /**
     * Same swap as the other single-value setters: remove the recorded wrapper, wrap the new
     * value, and append it at the end of the items.
     */
    public void setPublished(AtomDateConstruct published) {
        _published = published;
        _entry.getItems().remove(origPublished);
        origPublished = atomFactory.createPublished(published);
        _entry.getItems().add(origPublished);
    }

    public void setSummary(AtomTextConstruct summary) {
        _summary = summary;
        _entry.getItems().remove(origSummary);
        origSummary = atomFactory.createSummary(summary);
        _entry.getItems().add(origSummary);
    }

    public void setTitle(AtomTextConstruct title) {
        _title = title;
        _entry.getItems().remove(origTitle);
        origTitle = atomFactory.createTitle(title);
        _entry.getItems().add(origTitle);
    }

    public void setType(CmisTypeDefinitionType type) {
        _type = type;

        _entry.getItems().remove(origType);
        
        origType = raFactory.createType(type);
        
        _entry.getItems().add(origType);
    }

    /**
     * Also writes app:edited with the same date value, replacing any edited wrapper found by init
     * or added before.
     */
    public void setUpdated(AtomDateConstruct updated) {
        _updated = updated;
        _entry.getItems().remove(origUpdated);
        origUpdated= atomFactory.createUpdated(updated);
        _entry.getItems().add(origUpdated);

        // add app:edited
        _entry.getItems().remove(origAppEdited);
        origAppEdited= appFactory.createEdited(updated);
        _entry.getItems().add(origAppEdited);
    }
    
    /**
     * Reads cmis:objectId through a property bag over the object's properties; returns null when
     * there is no object, no property list, or no such property.
     */
    public String getIdFromDocumentEntry(){

        String id = null;      
        CmisObjectType cmisOt = getObject();

        if(cmisOt != null && cmisOt.getProperties() != null){
            CMISPropertyBagHelper propBagStrings = new CMISPropertyBagHelper( getObject().getProperties().getProperty() );
            String pName = EnumPropertiesBase.CMIS_OBJECT_ID.value();
            if(propBagStrings.containsProperty(pName)){
                id = propBagStrings.getStringValue( EnumPropertiesBase.CMIS_OBJECT_ID.value() ); 
            }
        }
        return ( id );
    }
    
     
    /**
     * Unlike the id reader, this does not check for a missing object or property list. A present
     * base-type value is converted through the enum's fromValue, and null is returned only when
     * the property is absent.
     */
    public EnumBaseObjectTypeIds getP8BaseTypeFromDocumentEntry(){
       String returnVal = null;
  
       CMISPropertyBagHelper propBagStrings = new CMISPropertyBagHelper( getObject().getProperties().getProperty() );
        if(propBagStrings.containsProperty(EnumPropertiesBase.CMIS_BASE_TYPE_ID.value())){
            returnVal = propBagStrings.getStringValue( EnumPropertiesBase.CMIS_BASE_TYPE_ID.value() ); 
        }
    
       return ( returnVal == null ? null : EnumBaseObjectTypeIds.fromValue(returnVal) );
    }
    
    /**
     * Returns the first content item of the title as a string; any exception, such as a missing
     * title or an empty content list, gives null.
     */
    public String getTitleFromEntry(){
        String ret = null;
        try{
            ret = getTitle().getContent().get(0).toString();
        }catch(Exception e){
            // fall through and return null.
        }
        return ret;
        
    }
    
    /**
     * Returns null when the entry carries no object id. Otherwise the id string is turned into a
     * CmisId through the bootstrap domain and looked up in the repository named by the
     * collection's request; the base type passed is always null, and both flags are false.
     */
    public CMISDataObject getContainableIfItExists(BaseCollection collection){
        CMISDataObject retObj = null;
        String idString = getIdFromDocumentEntry();
        EnumBaseObjectTypeIds baseType = null;

        if(idString != null){
            // Now try to resolve.
            CMISRepository rep = collection.getDataSource().getRepository(collection.getRequestInfo().get_RepositoryId());
            CMISDomain domain = CMISBootstrap.getSingletonObject().getDomain();
           
            CmisId id = domain.getCmisIdFromString(idString);
            
            retObj = rep.getObjectById(baseType, id, false, false);
            
        }
                   
        return retObj;    
        
    }
    
    /**
     * Returns the first entry of the content's type list as a String, or null when that list is
     * null or empty; content itself must not be null.
     */
    public String getTypeFromAtomContent(Content content){
       
        String ret = null;
        
        if(content.getType() != null && content.getType().size() > 0){
            ret = (String)content.getType().get(0);
        }
        
        return ret;     
    }
    
}
