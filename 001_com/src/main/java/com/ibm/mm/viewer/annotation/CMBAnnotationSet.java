package com.ibm.mm.viewer.annotation;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents the set of annotations for a document/document part.
 * @see java.io.Serializable
 * @see CMBAnnotationView
 */
public class CMBAnnotationSet implements Serializable {
	private static final String copyright =
	"Licensed Materials - Property of Example Vendor\n" +
	"Example Vendor DB2 Content Manager Enterprise Edition V8 (program number 5724-B19)\n" +
	"(c ) Copyright Example Vendor.  1998, 2004.  All Rights Reserved.\n" +
	"US Government Users Restricted Rights -\n" +
	"Use, duplication or disclosure restricted by GSA ADP Schedule\n" +
	"Contract with Example Vendor\n";
	// The in-memory representation of this annotation set, as a list of CMBPageAnnotation objects.
	// This is a <code>Vector</code> of <code>CMBPageAnnotation</code>.
	private Vector annotations = new Vector();
	// The annotation created listeners.  This is a Vector of CMBAnnotationCreatedListener objects.
	// @see CMBAnnotationCreatedListener
	private Vector annCreatedListeners = new Vector();
	// The annotation deleted listeners.  This is a Vector of CMBAnnotationDeletedListener objects.
	// @see CMBAnnotationDeletedListener
	private Vector annDeletedListeners = new Vector();
	// The annotation props updated listeners.  This is a Vector of CMBAnnotationPropertiesUpdatedListener objects.
	// @see CMBAnnotationPropertiesUpdatedListener
	private Vector annPropertiesUpdatedListeners = new Vector();
	// The annotation reordered listeners.  This is a Vector of CMBAnnotationReorderedListener objects.
	// @see CMBAnnotationReorderedListener
	private Vector annReorderedListeners = new Vector();
	// The annotation moved listeners.  This is a Vector of CMBAnnotationMovedListener objects.
	// @see CMBAnnotationMovedListener
	private Vector annMovedListeners = new Vector();
	// The annotation resized listeners.  This is a Vector of CMBAnnotationResizedListener objects.
	// @see CMBAnnotationResizedListener
	private Vector annResizedListeners = new Vector();
	// The annotation selected listeners.  This is a Vector of CMBAnnotationSelectedListener objects.
	// @see CMBAnnotationSelectedListener
	private Vector annSelectedListeners = new Vector();
	// The annotation format.
	private String format;
	// The annotation position.
	private int position;
	// The current scale of the annotation set's annotations, in thousandths (1000 is unscaled).
	// The annotation set applies the same scale number to all of its annotations.
	private int scale = 1000;
	/**
	 * Multiplies scale to give each annotation's scale number. Scale 1000 with factor 2.0 gives
	 * 2000.
	 */
	private double scaleFactor = 1.0;
	// The current rotation angle of the annotation set's annotations.
	private int rotation = 0;
	// The image width for the page.
	private int imageWidth = 0;
	// The image height for the page.
	private int imageHeight = 0;
	// The image aspect ratio.
	private double aspectRatio = 1;
	// The annotation services interface object.  This is not persisted.
	private transient CMBAnnotationServices services;
	// The annotation engine.  This is not persisted.
	private transient CMBAnnotationEngine engine;
	// The opaque handle to the annotation set as interpreted by the engine.
	private Object hAnnotationSet;
	// The first part stream.
	private InputStream firstPartStream;
	// The annotation part number.
	private int annotationPartNumber;
	// Indicates whether the annotation set has unsaved changes.
	private boolean bDirty = false;
	// Indicates whether a pen operation is pending.
	private boolean penPending = false;
	// Indicates whether the annotations are permanently rotating.
	private boolean permanentlyRotating = false;
	// Indicates whether the user has ANNOTATION_CREATE privilege;
	private boolean createPrivilegeSet = false;
	/**
	 * Valid only after createPrivilegeSet is true.
	 */
	private boolean createPrivilege;
	// Indicates whether the user has ANNOTATION_DELETE privilege;
	private boolean deletePrivilegeSet = false;
	/**
	 * Valid only after deletePrivilegeSet is true.
	 */
	private boolean deletePrivilege;
	// Indicates whether the user has ANNOTATION_UPDATE privilege;
	private boolean updatePrivilegeSet = false;
	/**
	 * Valid only after updatePrivilegeSet is true.
	 */
	private boolean updatePrivilege;
	// Indicates whether the user has ANNOTATION_VIEW privilege;
	private boolean viewPrivilegeSet = false;
	/**
	 * Valid only after viewPrivilegeSet is true.
	 */
	private boolean viewPrivilege;
	// Indicates whether the annotation set is editable.
	private boolean editable = true;
	// Indicates whether the annotation set is visible.
	private boolean visible = true;
	// The selected annotations.  Handles are shown for all of them.
	private CMBPageAnnotation[] selectedAnnotations = new CMBPageAnnotation[0];
	// The views that this annotation set is associated with.
	private ArrayList views = new ArrayList();
	// Indicates that the annotation set is active.
	private boolean active = true;
	/**
	 * package-protected constructor so that annotation objects cannot be created directly except
	 * by their engine objects.  This method calls the engine's <code>getAnnotations()</code> method
	 * and adds the resulting <code>CMBPageAnnotation</code> objects to the annotation set.
	 * @param	services		the classs that implements <code>CMBAnnotationServices</code>.
	 * @param	engine			the annotation engine which created this annotation set.
	 * @param	hEngine			a handle to the annotation set as understood by the engine.
	 * @param	format			the type of annotation.
	 * @param	position		the position of the annotation set with respect to the document part.
	 * @param	partNumber		the annotation part number.
	 * @exception CMBAnnotationEngineException if an error occurs in the annotation engine.
	 */
	CMBAnnotationSet(CMBAnnotationServices services,
						 CMBAnnotationEngine engine,
						 Object hEngine,
						 String format,
						 int position,
						 int partNumber) throws CMBAnnotationEngineException {
		this.services = services;
		this.engine = engine;
		this.hAnnotationSet = hEngine;
		this.format = format;
		this.position = position;
		this.annotationPartNumber = partNumber;
		CMBPageAnnotation[] loadedSet = engine.getAnnotations(hEngine);
		// A null result from the engine leaves the set empty.
		if (loadedSet == null)
			return;
		for (int i = 0; i < loadedSet.length; i++) {
			CMBPageAnnotation anno = loadedSet[i];
			if (anno != null) {
				// The creation index is the position in the loaded array. A null entry is skipped
				// but still uses up its index, so [a, null, b] gives a 0 and b 2.
				anno.setCreationIndex(i);
				annotations.addElement(anno);
				anno.setAnnotationSet(this);
			}
		}
	}
	/**
	 * package-protected constructor so that annotation objects cannot be created directly except
	 * by their engine objects.  This method is used to create an annotation set that has just a stream
	 * but no annotations.
	 * @param	services		the classs that implements <code>CMBAnnotationServices</code>.
	 * @param	firstPartStream	the first part stream.
	 * @param	format			the type of annotation.
	 * @param	partNumber		the annotation part number.
	 */
	CMBAnnotationSet(CMBAnnotationServices services,
						 InputStream firstPartStream,
						 String format,
						 int partNumber) {
		// A stream-only set has no engine and no handle, so engine calls, saving and dispose do
		// nothing for it.
		this.services = services;
		this.firstPartStream = firstPartStream;
		this.format = format;
		this.annotationPartNumber = partNumber;
	}
	/**
	 * Queries whether the annotation engine has the capability to load additional annotation formats.
	 * @param	format		the annotation format.
	 * @return  <code>true</code> if the annotation engine can load the annotation format;
	 *			<code>false</code> otherwise.
	 */
	public boolean getCanLoadAnnotationFormat(String format) {
		// With no engine, as for a stream-only set or a deserialised one, nothing can be loaded.
		if (engine == null)
			return false;
		return engine.canLoadAnnotationFormat(format);
	}
	/**
	 * Queries whether the annotation engine has the capability to save to the requested
	 * destination format given that the annotations originally came from a differnt
	 * source format.
	 * @param	srcFormat		the source annotation format.
	 * @param	dstFormat		the destination annotation format.
	 * @return  <code>true</code> if the annotation engine can save modifications to the
	 *			annotation source format in the destination format; <code>false</code>
	 *			otherwise.
	 */
	public boolean getCanSaveAnnotationFormat(String srcFormat, String dstFormat) {
		// With no engine nothing can be saved.
		if (engine == null)
			return false;
		return engine.canSaveAnnotationFormat(srcFormat, dstFormat);
	}
	/**
	 * Gets the format of the <code>CMBAnnotationSet</code>.
	 * @return the format of the <code>CMBAnnotationSet</code>
	 */
	public String getAnnotationFormat() {
		return format;
	}
	/**
	 * Gets the annotation position.
	 * @return the position of the <code>CMBAnnotationSet</code>
	 */
	public int getAnnotationPosition() {
		return position;
	}
	/**
	 * Sets the annotation position, passing it on to the engine if there is one.
	 * @param annotationPosition the position of the <code>CMBAnnotationSet</code>
	 */
	public void setAnnotationPosition(int annotationPosition) {
		// The engine is told first, then the local copy is updated.
		if (engine != null)
			engine.setAnnotationPosition(hAnnotationSet, annotationPosition);
		position = annotationPosition;
	}
	/**
	 * Gets the specified privilege.  The create, delete, update and view privileges
	 * are queried once and then cached.
	 * @param privilege the privilege to be retrieved.
	 * @return <code>true</code> if the user has that privilege; <code>false</code> otherwise.
	 */
	public boolean getPrivilege(int privilege) throws CMBAnnotationEngineException {
		// Privilege codes 8, 62, 50 and 7 are asked of services once per set and cached. Later
		// changes are not seen until a new set is made. Any other code is asked on every call.
		if (services == null)
			return false;
		else if (privilege == 8) { // create
			if (!createPrivilegeSet) {
				createPrivilege = services.getPrivilege(this, privilege);
				createPrivilegeSet = true;
			}
			return createPrivilege;
		}
		else if (privilege == 62) { // delete
			if (!deletePrivilegeSet) {
				deletePrivilege = services.getPrivilege(this, privilege);
				deletePrivilegeSet = true;
			}
			return deletePrivilege;
		}
		else if (privilege == 50) { // update
			if (!updatePrivilegeSet) {
				updatePrivilege = services.getPrivilege(this, privilege);
				updatePrivilegeSet = true;
			}
			return updatePrivilege;
		}
		else if (privilege == 7) { // view
			if (!viewPrivilegeSet) {
				viewPrivilege = services.getPrivilege(this, privilege);
				viewPrivilegeSet = true;
			}
			return viewPrivilege;
		}
		else
			return services.getPrivilege(this, privilege);
	}
	/**
	 * Gets all annotations in this annotation set, across all pages.  The returned array
	 * is new, but it holds references to the original objects.
	 * @return An array of all the <code>CMBPageAnnotation</code> objects in this set.
	 */
	public CMBPageAnnotation[] getPageAnnotations() {
		// The array holds the set's annotations in set order. Changing the array does not change
		// the set.
		CMBPageAnnotation[] pageAnnoArray = new CMBPageAnnotation[annotations.size()];
		annotations.copyInto(pageAnnoArray);
		return pageAnnoArray;
	}
	/**
	 * Gets all annotations in this annotation set, specific to a single page.
	 * The returned array is new, but it holds references to the original objects.
	 * @param pageNum Page number.
	 * @return An array of the <code>CMBPageAnnotation</code> objects on the page.
	 */
	public CMBPageAnnotation[] getPageAnnotations(int pageNum) {
		// Keeps set order, and an empty page gives an empty array.
		Vector pageAnnoList = new Vector();
		for (int i = 0; i < annotations.size(); i++ ) {
			CMBPageAnnotation pageAnno = (CMBPageAnnotation)annotations.elementAt(i);
			if (pageAnno.getPageNumber() == pageNum) {
				pageAnnoList.addElement(pageAnno);
			}
		}
		CMBPageAnnotation[] pageAnnoArray = new CMBPageAnnotation[pageAnnoList.size()];
		pageAnnoList.copyInto(pageAnnoArray);
		return pageAnnoArray;
	}
	/**
	 * Gets the number of annotations currently occupied.
	 * @return Number of annotations currently occupied.
	 */
	public int getAnnotationCount() {
		return annotations.size();
	}
	/**
	 * Gets the annotation part number.
	 * @return the part number of the <code>CMBAnnotationSet</code>.
	 */
	public int getAnnotationPartNumber() {
		return annotationPartNumber;
	}
	/**
	 * The stream holds the default fields, then an int count, then that many annotations.
	 * readObject and writeObject must keep this order in step. services and engine are transient,
	 * so after reading they are null and every engine-backed method returns early.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		stream.defaultReadObject();
		annotations.clear();
		int size = stream.readInt();
		for (int i=0; i<size; i++) {
			CMBPageAnnotation pageAnno = new CMBPageAnnotation();
			pageAnno = (CMBPageAnnotation) stream.readObject();
			annotations.addElement(pageAnno);
			pageAnno.setAnnotationSet(this);
		}
	}
	private void writeObject(ObjectOutputStream stream) throws IOException {
		// The first part stream is not written; it reads back as null.
		InputStream partStream = firstPartStream;
		firstPartStream = null;
		try {
			stream.defaultWriteObject();
		} finally {
			firstPartStream = partStream;
		}
		int size = annotations.size();
		stream.writeInt(size);
		for (int i=0; i<size; i++) {
			CMBPageAnnotation pageAnno = (CMBPageAnnotation)annotations.elementAt(i);
			stream.writeObject(pageAnno);
		}
	}
	/**
	 * Adds the annotation to the annotation set and selects it.
	 * @param pageAnnotation The new user-created annotation.
	 */
	public void addAnnotation(CMBPageAnnotation pageAnnotation)
	throws CMBAnnotationEngineException {
		addAnnotation(pageAnnotation, true);
	}
	/**
	 * Adds the annotation to the front of the annotation set, provided the user has the
	 * create privilege, and fires an annotation created event.
	 * @param pageAnnotation The new user-created annotation.
	 * @param select Indicates whether the new annotation is selected and has handles visible.
	 */
	void addAnnotation(CMBPageAnnotation pageAnnotation, boolean select)
	throws CMBAnnotationEngineException {
		// Without the create privilege nothing changes and no event is fired. This also covers a
		// missing services object, because getPrivilege returns false then.
		if (!getPrivilege(8)) {
			return;
		}
		// A new annotation takes the set's effective scale, truncated to int. Scale 1000 with
		// factor 1.5 gives 1500.
		pageAnnotation.setScaleNum((int) (getScale()*getScaleFactor()));
		// New annotations go to the front of the set and get creation index 0.
		annotations.add(0,pageAnnotation);
		pageAnnotation.setAnnotationSet(this);
		pageAnnotation.setCreationIndex(0);
		for (int i = 0; i < annotations.size(); i++) {
			((CMBPageAnnotation)annotations.elementAt(i)).setCurrentIndex(i);
		}
		if (engine != null)
			engine.addAnnotation(hAnnotationSet, pageAnnotation, pageAnnotation.getPageNumber());
		setDirty(true);
		// The new annotation takes the set's permanent-rotation mode so it matches the existing
		// ones.
		pageAnnotation.setPermanentlyRotating(getPermanentlyRotating());
		// A new annotation follows the set's visibility directly, without the canShow or canHide
		// checks used by setVisible.
		if (visible)
			pageAnnotation.pleaseDraw();
		else
			pageAnnotation.dontDraw();
		if (select)
			setSelectedAnnotation(pageAnnotation);
		// services is non-null here, because getPrivilege returned false without it.
		fireCMBAnnCreatedEvent(services.getActiveView(), pageAnnotation);
	}
	/**
	 * Removes (deletes) the annotation from the annotation set.
	 * @param pageAnnotation The user-created annotation to be removed.
	 * @return The annotation on the same page that is selected next, or <code>null</code>
	 * if there is none.  If the annotation cannot be deleted it is returned unchanged.
	 */
	public CMBPageAnnotation removeAnnotation(CMBPageAnnotation pageAnnotation)
	throws CMBAnnotationEngineException {
		if ((pageAnnotation == null) || !pageAnnotation.canDelete())
			return pageAnnotation;

		int size = annotations.size();
		// The annotation must belong to this set. Otherwise indexOf gives -1 and the remove below
		// throws.
		int index = annotations.indexOf(pageAnnotation);

		// The page list is taken before the removal, so it still holds the deleted annotation.
		// Position 1 is therefore the next one on the page when the deleted one was first.
		CMBPageAnnotation[] annotationsOnPage = getPageAnnotations(pageAnnotation.getPageNumber());

		// find which index it is on the page
		int indexOfAnnotationOnPage = 0;
		// The loop keeps the last match under equals, and stays at 0 if none matches.
		for (int i=0; i<annotationsOnPage.length; i++) {
			if (pageAnnotation.equals(annotationsOnPage[i])) {
				indexOfAnnotationOnPage = i;
			}
		}

		annotations.remove(index);
		pageAnnotation.setAnnotationSet(null);
		// update index's of all annotations after
		for (int i = index; i < annotations.size(); i++) {
			CMBPageAnnotation annotation = (CMBPageAnnotation)annotations.elementAt(i);
			annotation.setCurrentIndex(i);
		}
		if (engine != null)
			engine.removeAnnotation(hAnnotationSet, pageAnnotation);
		setDirty(true);

		CMBPageAnnotation nextAnno;
		// The next selection is the previous annotation on the same page if there is one, else the
		// following one, else nothing. With page order [a, b, c], deleting b selects a, deleting a
		// selects b, and deleting the only annotation clears the selection.
		if (indexOfAnnotationOnPage>=1) { // select previous anno
			nextAnno = annotationsOnPage[indexOfAnnotationOnPage-1];
		}
		else {
			if (annotationsOnPage.length>=2) { // select next anno
				nextAnno = annotationsOnPage[1];
			}
			else {
				nextAnno = null;
			}
		}
		setSelectedAnnotation(nextAnno);

		fireCMBAnnDeletedEvent(services.getActiveView(), pageAnnotation, (nextAnno));

		return nextAnno;
	}
	/**
	 * Reorders the annotation within the annotation set.
	 * @param pageAnnotation     User-created annotation to be reordered.
	 * @param newIndex           New index of the annotation.
	 */
	public void reorderAnnotation(CMBPageAnnotation pageAnnotation, int newIndex)
	throws CMBAnnotationEngineException {
		// Unlike add and remove, reordering also requires the set to be editable.
		if ((pageAnnotation == null) || !pageAnnotation.canUpdate() || !isEditable()) {
			return;
		}
		int size = annotations.size();
		int oldIndex = annotations.indexOf(pageAnnotation);
		// newIndex counts positions after the removal and must lie within 0 to size-1. Moving
		// index 1 to 3 in [a, b, c, d] gives [a, c, d, b], and c and d are renumbered 1 and 2.
		annotations.remove(oldIndex);
		annotations.insertElementAt(pageAnnotation, newIndex);
		// set current index on all affected anns
		pageAnnotation.setCurrentIndex(newIndex);
		// Moving toward the front shifts the annotations from newIndex+1 through oldIndex up by
		// one. Moving toward the back shifts those from oldIndex to newIndex-1 down by one.
		// Nothing else changes index.
		if (newIndex < oldIndex) {
			for (int i = newIndex+1; i <= oldIndex; i++) {
				CMBPageAnnotation annotation = (CMBPageAnnotation)annotations.elementAt(i);
				annotation.setCurrentIndex(i);
			}
		}
		else if (newIndex > oldIndex) {
			for (int i = oldIndex; i < newIndex; i++) {
				CMBPageAnnotation annotation = (CMBPageAnnotation)annotations.elementAt(i);
				annotation.setCurrentIndex(i);
			}
		}
		if (engine != null)
			engine.reorderAnnotation(hAnnotationSet, pageAnnotation, newIndex);
		setDirty(true);
		fireCMBAnnReorderedEvent(services.getActiveView(), pageAnnotation, oldIndex, newIndex);
	}
	/**
	 * Gets an annotation at a given index.
	 * @param index Index of desired annotation.
	 * @return Annotation at the given index.
	 */
	public CMBPageAnnotation getAnnotationAt(int index) {
		return (CMBPageAnnotation)annotations.elementAt(index);
	}
	/**
	 * Replaces the annotation at the given index with a new version of that annotation
	 * and passes the update on to the annotation engine.
	 * @param newAnnotation Updated annotation.
	 * @param index Index to be updated.
	 */
	public void updateAnnotation(CMBPageAnnotation newAnnotation, int index)
	throws CMBAnnotationEngineException {
		if (!newAnnotation.canUpdate())
			return;
		// Only the slot changes. Neither annotation's owner or index is touched, and no
		// properties-updated event is fired. Only the views showing the annotation's page are
		// refreshed.
		annotations.setElementAt(newAnnotation, index);
		if (engine != null)
			engine.updateAnnotation(hAnnotationSet, newAnnotation, index);
		setDirty(true);
		updateViews(newAnnotation);
	}
	/**
	 * Saves the annotation set through the annotation engine and clears the dirty flag.
	 */
	public void saveAnnotations() throws CMBAnnotationEngineException {
		if (engine == null)
			return;
		CMBPageAnnotation[] annArray = new CMBPageAnnotation[annotations.size()];
		annotations.copyInto(annArray);
		// Saves through a shared engine are serialised on the engine object.
		synchronized(engine) {
			engine.saveAnnotationSet(hAnnotationSet, annArray);
		}
		setDirty(false);
	}
	/**
	 * Saves the annotation set through the annotation engine to the given stream.
	 * @param annotationStream outputstream to write the annotation to
	 */
	public void write(OutputStream annotationStream) throws CMBAnnotationEngineException {
		// A null stream is rejected even when there is no engine to write with.
		if (annotationStream == null)
			throw new NullPointerException();
		if (engine == null)
			return;
		// Unlike saveAnnotations, writing to a stream leaves the dirty flag as it is.
		CMBPageAnnotation[] annArray = new CMBPageAnnotation[annotations.size()];
		annotations.copyInto(annArray);
		synchronized(engine) {
			// While the engine saves, services carries the target stream, which is cleared
			// afterwards. Holding the engine lock keeps two writes through the same engine from
			// swapping streams. services must be non-null whenever an engine is present.
			services.writeAnnotationStream = annotationStream;
			services.annotationStreamWritten = false;
			engine.saveAnnotationSet(hAnnotationSet, annArray);
			services.writeAnnotationStream = null;
		}
	}
	/**
	 * Gets an iterator for all annotations in the annotation set.
	 * @return An iterator of all <code>CMBPageAnnotation</code> objects in the annotation
	 * set.
	 */
	public Iterator getIterator() {
		// This iterator runs over the live list, so the set must not be changed while it is in
		// use.
		return annotations.iterator();
	}
	/**
	 * Gets an iterator for all annotations starting with the last annotation in the annotation
	 * set and working backwards to the first annotation in the set.
	 * @param pageNum Page number, or -1 for all pages.
	 */
	Iterator getReverseIterator(int pageNum) {
		// pageNum -1 selects every page. The iterator runs over a snapshot, so changing the set
		// during iteration does not affect it.
		Vector reverseAnnoList = new Vector();
		int size = annotations.size();
		for (int i=size-1; i>=0; i--) {
			CMBPageAnnotation anno = (CMBPageAnnotation)annotations.elementAt(i);
			if (pageNum == -1) {
				reverseAnnoList.addElement(anno);
			}
			// otherwise, only add if annotation is on the page requested
			else if (anno.getPageNumber() == pageNum) {
				reverseAnnoList.addElement(anno);
			}
		}
		return reverseAnnoList.iterator();
	}
	/**
	 * Gets an iterator for all annotations in the annotation set on a specific page.
	 * @param   pageNum Page number.
	 * @return An iterator of all <code>CMBPageAnnotation</code> objects for the page in the
	 * annotation set.
	 */
	public Iterator getIterator(int pageNum) {
		// Runs over a snapshot of one page's annotations in set order.
		Vector pageAnnoList = new Vector();
		Iterator iterator = getIterator();
		while (iterator.hasNext()) {
			CMBPageAnnotation anno = (CMBPageAnnotation)iterator.next();
			if (anno.getPageNumber() == pageNum) {
				pageAnnoList.addElement(anno);
			}
		}
		return pageAnnoList.iterator();
	}
	/**
	 * Adds the specified annotation created listener.  This causes an event to be sent out
	 * whenever a new user-created annotation is added to the annotation set.
	 * @param l Annotation created listener.
	 */
	public void addAnnCreatedListener(CMBAnnotationCreatedListener l) {
		annCreatedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation created listener.
	 * @param l Annotation created listener.
	 */
	public void removeAnnCreatedListener(CMBAnnotationCreatedListener l) {
		annCreatedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation created event to all annotation created listeners.
	 * @param view The view the annotation was created in.
	 * @param annotation The created annotation.
	 */
	public void fireCMBAnnCreatedEvent(CMBAnnotationView view, CMBPageAnnotation annotation) {
		CMBAnnotationCreatedEvent annCreatedEvent = new CMBAnnotationCreatedEvent(this, view, annotation);
		// Listeners are called in the order they were added, on the caller's thread.
		for (int i = 0; i < annCreatedListeners.size(); i++ ) {
			CMBAnnotationCreatedListener l = (CMBAnnotationCreatedListener)annCreatedListeners.elementAt(i);
			l.annotationCreated(annCreatedEvent);
		}
	}

	/**
	 * Adds the specified annotation deleted listener.  This causes an event to be sent out
	 * whenever a user-created annotation is deleted from the annotation set.
	 * @param l Annotation deleted listener.
	 */
	public void addAnnDeletedListener(CMBAnnotationDeletedListener l) {
		annDeletedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation deleted listener.
	 * @param l Annotation deleted listener.
	 */
	public void removeAnnDeletedListener(CMBAnnotationDeletedListener l) {
		annDeletedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation deleted event to all annotation deleted listeners.
	 * @param view The view the annotation was deleted in.
	 * @param deletedAnnotation The deleted annotation.
	 * @param nextAnnotation The annotation selected next, or <code>null</code>.
	 */
	public void fireCMBAnnDeletedEvent(CMBAnnotationView view, CMBPageAnnotation deletedAnnotation, CMBPageAnnotation nextAnnotation) {
		CMBAnnotationDeletedEvent annDeletedEvent = new CMBAnnotationDeletedEvent(this, view, deletedAnnotation, nextAnnotation);
		for (int i = 0; i < annDeletedListeners.size(); i++ ) {
			CMBAnnotationDeletedListener l = (CMBAnnotationDeletedListener)annDeletedListeners.elementAt(i);
			l.annotationDeleted(annDeletedEvent);
		}
	}
	/**
	 * Adds the specified annotation updated listener.  This causes an event to be sent out
	 * whenever a user-created annotation is updated on the annotation set.
	 * @param l Annotation properties updated listener.
	 */
	public void addAnnPropertiesUpdatedListener(CMBAnnotationPropertiesUpdatedListener l) {
		annPropertiesUpdatedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation updated listener.
	 * @param l Annotation properties updated listener.
	 */
	public void removeAnnPropertiesUpdatedListener(CMBAnnotationPropertiesUpdatedListener l) {
		annPropertiesUpdatedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation properties updated event, using the updated annotation for both
	 * the old and the new properties.
	 * @param view The view the annotation was updated in.
	 * @param updatedAnnotation The updated annotation.
	 */
	public void fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView view, CMBPageAnnotation updatedAnnotation) {
		// The same annotation is passed as the updated, old-properties and new-properties object.
		fireCMBAnnPropertiesUpdatedEvent(view, updatedAnnotation, updatedAnnotation, updatedAnnotation);
	}
	/**
	 * Fires an annotation properties updated event to all annotation properties updated listeners.
	 * @param view The view the annotation was updated in.
	 * @param updatedAnnotation The updated annotation.
	 * @param oldPropertiesAnnotation The annotation holding the old properties.
	 * @param newPropertiesAnnotation The annotation holding the new properties.
	 */
	public void fireCMBAnnPropertiesUpdatedEvent(CMBAnnotationView view, CMBPageAnnotation updatedAnnotation, CMBPageAnnotation oldPropertiesAnnotation, CMBPageAnnotation newPropertiesAnnotation) {
		CMBAnnotationPropertiesUpdatedEvent annPropertiesUpdatedEvent = new CMBAnnotationPropertiesUpdatedEvent(this, view,
		                                                                  updatedAnnotation, oldPropertiesAnnotation, newPropertiesAnnotation);
		for (int i = 0; i < annPropertiesUpdatedListeners.size(); i++ ) {
			CMBAnnotationPropertiesUpdatedListener l = (CMBAnnotationPropertiesUpdatedListener)annPropertiesUpdatedListeners.elementAt(i);
			l.annotationPropertiesUpdated(annPropertiesUpdatedEvent);
		}
	}
	/**
	 * Adds the specified annotation reordered listener.  This causes an event to be sent out
	 * whenever a user-created annotation is reordered in the annotation set.
	 * @param l Annotation reordered listener.
	 */
	public void addAnnReorderedListener(CMBAnnotationReorderedListener l) {
		annReorderedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation reordered listener.
	 * @param l Annotation reordered listener.
	 */
	public void removeAnnReorderedListener(CMBAnnotationReorderedListener l) {
		annReorderedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation reordered event to all annotation reordered listeners.
	 * @param view The view the annotation was reordered in.
	 * @param movedAnnotation The reordered annotation.
	 * @param oldIndex The previous index of the annotation.
	 * @param newIndex The new index of the annotation.
	 */
	public void fireCMBAnnReorderedEvent(CMBAnnotationView view, CMBPageAnnotation movedAnnotation, int oldIndex, int newIndex) {
		CMBAnnotationReorderedEvent annReorderedEvent = new CMBAnnotationReorderedEvent(this, view, movedAnnotation, oldIndex, newIndex);
		for (int i = 0; i < annReorderedListeners.size(); i++ ) {
			CMBAnnotationReorderedListener l = (CMBAnnotationReorderedListener)annReorderedListeners.elementAt(i);
			l.annotationReordered(annReorderedEvent);
		}
	}
	/**
	 * Adds the specified annotation moved listener.  This causes an event to be sent out
	 * whenever a user-created annotation is moved in the annotation set.
	 * @param l Annotation moved listener.
	 */
	public void addAnnMovedListener(CMBAnnotationMovedListener l) {
		annMovedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation moved listener.
	 * @param l Annotation moved listener.
	 */
	public void removeAnnMovedListener(CMBAnnotationMovedListener l) {
		annMovedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation moved event to all annotation moved listeners.
	 * @param view The view the annotation was moved in.
	 * @param movedAnnotation The moved annotation.
	 * @param newPoint The new point.
	 * @param oldPoint The old point.
	 */
	public void fireCMBAnnMovedEvent(CMBAnnotationView view, CMBPageAnnotation movedAnnotation, Point newPoint, Point oldPoint) {
		CMBAnnotationMovedEvent annMovedEvent = new CMBAnnotationMovedEvent(this, view, movedAnnotation, newPoint, oldPoint);
		for (int i = 0; i < annMovedListeners.size(); i++ ) {
			CMBAnnotationMovedListener l = (CMBAnnotationMovedListener)annMovedListeners.elementAt(i);
			l.annotationMoved(annMovedEvent);
		}
	}
	/**
	 * Adds the specified annotation resized listener.  This causes an event to be sent out
	 * whenever a user-created annotation is resized in the annotation set.
	 * @param l Annotation resized listener.
	 */
	public void addAnnResizedListener(CMBAnnotationResizedListener l) {
		annResizedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation resized listener.
	 * @param l Annotation resized listener.
	 */
	public void removeAnnResizedListener(CMBAnnotationResizedListener l) {
		annResizedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation resized event to all annotation resized listeners.
	 * @param view The view the annotation was resized in.
	 * @param resizedAnnotation The resized annotation.
	 * @param deltaSize The change in size.
	 * @param oldSize The old size.
	 */
	public void fireCMBAnnResizedEvent(CMBAnnotationView view, CMBPageAnnotation resizedAnnotation, Point deltaSize, Point oldSize) {
		CMBAnnotationResizedEvent annResizedEvent = new CMBAnnotationResizedEvent(this, view, resizedAnnotation, deltaSize, oldSize);
		for (int i = 0; i < annResizedListeners.size(); i++ ) {
			CMBAnnotationResizedListener l = (CMBAnnotationResizedListener)annResizedListeners.elementAt(i);
			l.annotationResized(annResizedEvent);
		}
	}
	/**
	 * Adds the specified annotation selected listener.  This causes an event to be sent out
	 * whenever a user-created annotation is selected in the annotation set.
	 * @param l Annotation selected listener.
	 */
	public void addAnnSelectedListener(CMBAnnotationSelectedListener l) {
		annSelectedListeners.addElement(l);
	}
	/**
	 * Removes the specified annotation selected listener.
	 * @param l Annotation selected listener.
	 */
	public void removeAnnSelectedListener(CMBAnnotationSelectedListener l) {
		annSelectedListeners.removeElement(l);
	}
	/**
	 * Fires an annotation selected event to all annotation selected listeners.
	 * @param view The view the annotation was selected in.
	 * @param selectedAnnotation The selected annotation.
	 */
	public void fireCMBAnnSelectedEvent(CMBAnnotationView view, CMBPageAnnotation selectedAnnotation) {
		CMBAnnotationSelectedEvent annSelectedEvent = new CMBAnnotationSelectedEvent(this, view, selectedAnnotation);
		for (int i = 0; i < annSelectedListeners.size(); i++ ) {
			CMBAnnotationSelectedListener l = (CMBAnnotationSelectedListener)annSelectedListeners.elementAt(i);
			l.annotationSelected(annSelectedEvent);
		}
	}
	/**
	 * Fires an annotation selected event for a new selection to all annotation selected listeners.
	 * @param view The view the annotations were selected in.
	 * @param selectedAnnotations The new selection.
	 * @param previousSelection The previous selection.
	 */
	private void fireCMBAnnSelectedEvent(CMBAnnotationView view, CMBPageAnnotation[] selectedAnnotations, CMBPageAnnotation[] previousSelection) {
		CMBAnnotationSelectedEvent annSelectedEvent = new CMBAnnotationSelectedEvent(this, view, selectedAnnotations, previousSelection);
		for (int i = 0; i < annSelectedListeners.size(); i++ ) {
			CMBAnnotationSelectedListener l = (CMBAnnotationSelectedListener)annSelectedListeners.elementAt(i);
			l.annotationSelected(annSelectedEvent);
		}
	}
	/**
	 * Sets the rotation of all the annotations to the specified angle.
	 * @param	rotation	rotation angle in degree clockwise
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
		Iterator i = annotations.iterator();
		while (i.hasNext()) {
			CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
			pageAnnotation.setRotation(rotation);
		}
	}
	/**
	 * Returns the rotation angle for all annotations.
	 * @return	rotation angle in degree clockwise
	 */
	public int getRotation() {
		return rotation;
	}
	/**
	 * Sets the rotation of the annotations on a page to the specified angle.
	 * @param	rotation	rotation angle in degree clockwise
	 * @param	pageNumber	page number
	 */
	public void setRotation(int rotation, int pageNumber) {
		// The stored rotation is set for the whole set even though only the given page's
		// annotations are rotated.
		this.rotation = rotation;
		Iterator i = getIterator(pageNumber);
		while (i.hasNext()) {
			CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
			pageAnnotation.setRotation(rotation);
		}
	}
	/**
	 * Rotates the annotations on a page by the specified angle.
	 * @param	rotation	rotation angle in degree clockwise
	 * @param	pageNumber	page number
	 */
	public void rotate(int rotation, int pageNumber) {
		// Rotates by the given angle relative to each annotation's current state. Unlike
		// setRotation, this marks the set dirty.
		Iterator i = getIterator(pageNumber);
		while (i.hasNext()) {
			CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
			pageAnnotation.rotate(rotation);
		}
		setDirty(true);
	}
	/**
	 * Gets whether annotation data is permanently rotating
	 * @return rotation mode<br>
	 * <code>true</code> annotation data is permanently rotating<br>
	 * <code>false</code> annotation data is rotating for viewing purposes
	 */
	public boolean getPermanentlyRotating() {
		return permanentlyRotating;
	}
	/**
	 * Set the annotation data to permanently rotating.
	 * @param permanentlyRotating <code>true</code> annotation data is permanently rotating<br>
	 * <code>false</code> annotation data is rotating for viewing purposes
	 */
	public void setPermanentlyRotating(boolean permanentlyRotating) {
		this.permanentlyRotating = permanentlyRotating;
		Iterator i = annotations.iterator();
		while (i.hasNext()) {
			CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
			pageAnnotation.setPermanentlyRotating(permanentlyRotating);
		}
	}
	/**
	 * Sets the image scale factor for all the annotations.
	 * @param factor New scale factor for the annotations.
	 */
	public void setScaleFactor(double factor) {
		this.scaleFactor = factor;
		// Reapplies the current scale so that every annotation picks up the new factor.
		setScale(this.scale);
	}
	/**
	 * Gets the image scale factor applied to all the annotations.
	 */
	public double getScaleFactor() {
		return this.scaleFactor;
	}
	/**
	 * Sets the image scale, in thousandths, for all the annotations.
	 * @param newScale New scale for all annotations; must not be zero.
	 */
	public void setScale(int newScale) {
		// Zero is rejected because setImageSize divides by the effective scale.
		if (newScale == 0) {
			throw new IllegalArgumentException(PAnnotationUtilities.getMessage("Annotation.invalidScale"));
		}
		scale = newScale;
		Iterator i = annotations.iterator();
		while (i.hasNext()) {
			CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
			pageAnnotation.getScaleNum();
			pageAnnotation.setScaleNum ((int)((double)this.scale * this.scaleFactor));
		}
	}
	/**
	 * Gets the image scale, in thousandths.
	 */
	public int getScale() {
		return scale;
	}
	/**
	 * Informs the annotation set of the current image dimensions.  The stored size is
	 * the given size with the current scale removed.
	 * @param wd Image width in pixels.
	 * @param ht Image height in pixels.
	 * @param pageNumber Page number.
	 */
	public void setImageSize(int wd, int ht, int pageNumber) {
		// The effective scale is scale × factor / 1000. The stored size is the unscaled image
		// size, so scale 2000 with factor 1.0 turns 1600 × 1200 into 800 × 600. The set keeps one
		// width and height, so the last page passed in wins.
		double effectiveScale = getScale() * getScaleFactor() / 1000.0;
		imageWidth = (int) (wd / effectiveScale);
		imageHeight = (int) (ht / effectiveScale);
		drawAreaSizeChanged(imageWidth, imageHeight, pageNumber);
	}
	/**
	 * Gets the image height (as derived in <i>setImageSize()</i>).
	 */
	public int getImageHeight() {
		return imageHeight;
	}
	/**
	 * Gets the image width (as derived in <i>setImageSize()</i>).
	 */
	public int getImageWidth() {
		return imageWidth;
	}
	/**
	 * Gets the aspect ratio of the image.
	 */
	double getImageAspectRatio() {
		return aspectRatio;
	}
	/**
	 * Sets whether the annotation set is dirty (whether it has been completely saved or not).
	 * @param dirty <code>true</code> to set this annotation set dirty.<br>
	 * <code>false</code> otherwise.
	 */
	public void setDirty(boolean dirty) {
		bDirty = dirty;
	}
	/**
	 * Queries whether the annotation set is dirty (whether it has been completely saved or not).
	 * @return true if the annotation set is dirty; false otherwise.
	 */
	public boolean isDirty() {
		return bDirty;
	}
	/**
	 * Return true if any of the annotations in the annotation set are corrupt.
	 * @return Whether the annotation set is corrupt.
	 */
	public boolean isCorrupt() {
		Iterator i = annotations.iterator();
		while (i.hasNext()) {
			CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
			if (pageAnnotation.isCorrupt())
				return true;
		}
		return false;
	}
	/**
	 * Gets whether annotation save and edit functions are enabled or not.
	 * @return <code>true</code> if annotation save and edit functions are enabled;
	 * otherwise <code>false</code>.
	 */
	public boolean isEditable() {
		return editable;
	}
	/**
	 * Sets whether annotation save and edit functions are enabled.  This enables or
	 * disables the actions of all associated views.
	 */
	void setEditable(boolean editable) {
		this.editable = editable;
		// Every associated view has its actions enabled or disabled to match.
		for (int i=0; i<views.size(); i++) {
			CMBAnnotationView view = (CMBAnnotationView)views.get(i);
			view.setActionsEnabled(editable);
		}
	}
	/**
	 * Gets whether annotation draw functions are enabled or not.
	 * @return <code>true</code> if annotation draw functions are enabled;
	 * otherwise <code>false</code>.
	 */
	public boolean isVisible() {
		return visible;
	}
	/**
	 * Sets whether annotation draw functions are enabled.  When visible, annotations that
	 * can be shown are drawn and the others are not; when hidden, annotations that can be
	 * hidden are no longer drawn.
	 */
	void setVisible(boolean visible) {
		this.visible = visible;
		// When shown, annotations that cannot be shown are explicitly not drawn. When hidden,
		// annotations that cannot be hidden keep being drawn.
		if (visible) {
			Iterator i = getIterator();
			while (i.hasNext()) {
				CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
				if (pageAnnotation.canShow())
					pageAnnotation.pleaseDraw();
				else
					pageAnnotation.dontDraw();
			}
		}
		else {
			Iterator i = getIterator();
			while (i.hasNext()) {
				CMBPageAnnotation pageAnnotation = (CMBPageAnnotation)i.next();
				if (pageAnnotation.canHide())
					pageAnnotation.dontDraw();
			}
		}
	}
	private void drawAreaSizeChanged(int w, int h, int pageNumber) {
		CMBPageAnnotation pageAnnotation = null;
		Iterator i = getIterator(pageNumber);
		while (i.hasNext()) {
			pageAnnotation = (CMBPageAnnotation)i.next();
			pageAnnotation.setImageWidth(w);
			pageAnnotation.setImageHeight(h);
		}
	}
	/**
	 * Gets the currently selected annotations.
	 */
	public CMBPageAnnotation[] getSelectedAnnotations() {
		return selectedAnnotations;
	}
	/**
	 * Sets the currently selected annotations, hides the handles of the previous selection,
	 * shows the handles of the new selection and fires an annotation selected event.
	 */
	public void setSelectedAnnotations(CMBPageAnnotation[] selectedAnnotations) {
		// Handles of the old selection are hidden before the new ones are shown. An annotation in
		// both ends up with handles shown. The array must not be null.
		CMBPageAnnotation[] previousSelection = this.selectedAnnotations;
		this.selectedAnnotations = selectedAnnotations;
		// remove handles for previous selection
		for (int i=0; i<previousSelection.length; i++) {
			previousSelection[i].showHandles(false);
			previousSelection[i].setInMotion(false);
		}
		// show new selection
		for (int i=0; i<selectedAnnotations.length; i++) {
			selectedAnnotations[i].showHandles(true);
			selectedAnnotations[i].setInMotion(false);
		}
		// The event carries both the new and the previous selection, and services must be
		// non-null.
		fireCMBAnnSelectedEvent(services.getActiveView(), selectedAnnotations, previousSelection);
	}
	/**
	 * Query whether the annotation set is active.
	 * @return <code>true</code> if the annotation set is active; <code>false</code> otherwise.
	 */
	public boolean isActive() {
		return active;
	}
	/**
	 * Sets whether the annotation set is active and refreshes all associated views.
	 * @param active <code>true</code> if the annotation set is active; <code>false</code> otherwise.
	 */
	public void setActive(boolean active) {
		this.active = active;
		// A null annotation makes every associated view refresh.
		updateViews(null);
	}

	/**
	 * Sets the currently selected annotation.
	 * @param selectedAnnotation Annotation to select, or <code>null</code> to clear the selection.
	 */
	void setSelectedAnnotation(CMBPageAnnotation selectedAnnotation) {
		// null clears the selection by passing an empty array, never a null one.
		if (selectedAnnotation == null)
			setSelectedAnnotations(new CMBPageAnnotation[0]);
		else
			setSelectedAnnotations(new CMBPageAnnotation[] {selectedAnnotation});
	}
	CMBAnnotationEngine getAnnotationEngine() {
		return engine;
	}
	Object getAnnotationSetHandle() {
		return hAnnotationSet;
	}
	/* Disposes this annotation set and its annotations, and drops it from the engine.
	 */
	public void dispose() {
		// A set made from a stream alone has no handle, so dispose does nothing for it. The handle
		// is cleared afterwards, so a second call is also a no-op. The engine must be present
		// whenever the handle is set.
		if (hAnnotationSet != null) {
			if (annotations != null) {
				int size = annotations.size();
				for (int i=0; i<size; i++) {
					if (annotations.elementAt(i) != null)
						((CMBPageAnnotation)annotations.elementAt(i)).dispose();
				}
				// Annotations are disposed before the list is cleared and the engine drops the
				// set.
				annotations.clear();
			}
			engine.dropAnnotationSet(hAnnotationSet);
			hAnnotationSet = null;
		}
	}
	public String toString() {
		StringBuffer s = new StringBuffer("CMBAnnotationSet: [");
		int size = annotations.size();
		for (int i=0; i<size; i++) {
			CMBPageAnnotation anno = (CMBPageAnnotation)annotations.elementAt(i);
			s.append(anno+"\n");
		}
		s.append("]");
		return s.toString();
	}
	/**
	 * Gets the annotation services object.
	 * @return The services object which implements the annotation services interface.
	 */
	public CMBAnnotationServices getAnnotationServices() {
		return services;
	}
	void addView(CMBAnnotationView v) {
		// A view is recorded at most once, so refreshes never repeat for the same view.
		if (!views.contains(v)) {
			views.add(v);
		}
	}
	void removeView(CMBAnnotationView v) {
		if (views.contains(v)) {
			views.remove(v);
		}
	}
	void updateViews(CMBPageAnnotation pa) {
		// if pa is null, then update all views
		if (pa != null) {
			for (int i=0; i<views.size(); i++) {
				CMBAnnotationView view = (CMBAnnotationView)views.get(i);
				if (view.getCurrentPage() == pa.getPageNumber())
					view.refreshEntireDrawArea();
			}
		}
		else {
			for (int i=0; i<views.size(); i++) {
				CMBAnnotationView view = (CMBAnnotationView)views.get(i);
				view.refreshEntireDrawArea();
			}
		}
	}
	/**
	 * Updates the component UI of all associated views.
	 */
	void updateComponentUI() {
		for (int i=0; i<views.size(); i++) {
			CMBAnnotationView view = (CMBAnnotationView)views.get(i);
			view.updateComponentUI();
		}
	}
	/**
	 * Returns <code>true</code> if a pen operation is pending;
	 * otherwise returns <code>false</code>.
	 */
	boolean isPenPending() {
		return penPending;
	}
	void setPenPending(boolean penPending) {
		this.penPending = penPending;
	}
}
