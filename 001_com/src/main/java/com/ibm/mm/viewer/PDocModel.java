/*
 * Abstract base model for one open document. It holds the document, its annotation set, display
 * names, page format, state-change listeners, a task manager and several flags. Subclasses supply
 * fitting, zoom, scale, capability checks and page position. For printing, it reports an unknown
 * page count and returns itself as the Printable for every page. dispose releases the annotation
 * set, the document and the listener list, and leaves those fields null.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.Properties;
import java.util.Vector;

/**
	Base class for data model classes.
	Contains methods subclasses must implement.
 */
abstract class PDocModel implements Pageable, Printable
{

	private static final String copyright = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
											"\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
											"US Government Users Restricted Rights -\n" + //$NON-NLS-1$
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
											"Contract with Acme Corporation\n"; //$NON-NLS-1$

	
	/**
	 * The document may be null. The constructor allows this, and dispose sets it back to null.
	 */
	protected CMBDocument document;
	protected CMBAnnotationSet annoSet;
	private String docName;
    private String styledDocName;
	private Vector stateChangedListeners;
	/**
	 * pageFormat stays null until setPageFormat is called, and the same format is returned for
	 * every page index.
	 */
	protected PageFormat pageFormat = null;
    private PTaskManager taskManager;
    private boolean activeDocument;
    private boolean relatedInfoModified;
    private boolean _viewed = false;
    /**
     * Firing is on by default. When it is switched off, fireDocStateChangedEvent returns at once
     * and no events are queued.
     */
    private boolean fireEvents = true;

	//-------------------------------------------------------------------------
    // Abstract Methods 
    //-------------------------------------------------------------------------

	abstract int getFit();
	abstract void fitWidth(Dimension viewDim, int vScrollBarWidth, int hScrollBarHeight);
	abstract void fitHeight(Dimension viewDim, int vScrollBarWidth, int hScrollBarHeight);	
	abstract void fitInWindow(Dimension viewDim, int vScrollBarWidth, int hScrollBarHeight);
	abstract void fitActualSize();

	abstract boolean canDeletePages(int pageIndex);
	abstract boolean canPastePages(int pageIndex);

	abstract boolean canEnhance();	
	abstract boolean canInvert();
	abstract boolean canRotate();
	abstract boolean canScale();
	abstract boolean canPaginate();
	abstract boolean canPrint();
	abstract boolean canExport();
	
	
	abstract void setEnhance(boolean isEnhanced);
	abstract boolean isEnhance();
	abstract void setInvert(boolean isInverted);
	abstract boolean isInvert();	
	abstract double getZoomFactor();
    abstract void setZoomFactor(double factor);
	abstract double getScale();
    abstract void setScale(double factor);
	abstract int getRotation();
	
	abstract boolean isMaxZoomedOut();
	abstract boolean isMaxZoomedIn();

	abstract void zoom(Rectangle z, Rectangle viewRect);
	abstract void zoomIn();
	abstract void zoomOut();
	
	//-------------------------------------------------------------------------

  private PDocModel() { }

	protected PDocModel(CMBDocument doc, CMBAnnotationSet annoSet)
	{
		this.document = doc;
		this.annoSet = annoSet;

		// check enhance capability
		if (doc != null)
		{
			// Enhancement is turned on by default only when the document reports it can enhance.
			// Otherwise the document's setting is left as it is.
			if (doc.getCanEnhance() == true)
			{
				doc.setEnhance(true);	// default set to true
			}
		}
	}

	public String getDocName()
	{
		return docName;
	}

	public void setDocName(String docName)
	{
		this.docName = docName;
	}

	public String getStyledDocName()
	{
		// If no styled name has been set, the plain name is returned instead.
		if ( styledDocName == null )
			return docName;
		else	
			return styledDocName;
	}

	public void setStyledDocName(String styledDocName)
	{
		this.styledDocName = styledDocName;
	}

	void addDocStateChangedListener(CMBGenericDocStateChangedListener l) {
		// Both listener types share one Vector, which is created on the first add. Adding the same
		// listener twice makes it appear twice and get notified twice, and each remove call takes
		// out only one entry.
		if(stateChangedListeners == null)
			stateChangedListeners = new Vector();

		stateChangedListeners.add(l);
	}

	void removeDocStateChangedListener(CMBGenericDocStateChangedListener l) {
		if(stateChangedListeners == null)
			return;

		stateChangedListeners.remove(l);
	}

	void fireDocStateChangedEvent(int changeType) {

		// The event carries the current page number as a one-element page array.
		CMBGenericDocStateChangedEvent e = new CMBGenericDocStateChangedEvent(this,
			document, new int[] {getCurrentPageNumber()}, changeType);

		fireDocStateChangedEvent(e);
	}

	void fireDocStateChangedEvent(CMBGenericDocStateChangedEvent e) {

		final String methodName = "fireDocStateChangedEvent"; //$NON-NLS-1$

        if ( fireEvents == false ) return;

		if(stateChangedListeners == null)
			return;

		// The size is read once before the loop, so a listener added during dispatch is not called
		// this time.
		int nListeners = stateChangedListeners.size();
		for(int i = 0; i < nListeners; i++)	{
			Object obj = stateChangedListeners.elementAt(i);

			try	{
				// Generic listeners get the whole event, and all other entries receive only the
				// document. An entry of neither type throws ClassCastException, which is caught
				// and logged.
				if(obj instanceof CMBGenericDocStateChangedListener)
					((CMBGenericDocStateChangedListener)obj).genericDocStateChanged(e);
				else
					((CMBDocStateChangedListener)obj).handleDocStateChangedEvent(e.getDocument());
			}
			catch (Exception ex)
			{
				// Each listener's exception is caught inside the loop, so one failing listener
				// does not stop the others from being notified.
				ViewerLogger.logError(this, methodName, ex);
			}
		}
	}

	/**
	 * This overload adds to the same list as the generic-listener overload.
	 */
	void addDocStateChangedListener(CMBDocStateChangedListener l) {
		if(stateChangedListeners == null)
			stateChangedListeners = new Vector();

		stateChangedListeners.add(l);
	}

	void removeDocStateChangedListener(CMBDocStateChangedListener l) {
		if(stateChangedListeners == null)
			return;

		stateChangedListeners.remove(l);
	}

	CMBDocument getDocument() {
		return this.document;
	}

	CMBAnnotationSet getAnnotationSet() {
		return this.annoSet;
	}

	abstract int getCurrentPagePosition();
	abstract void setCurrentPagePosition(int pagePos);

	abstract int getCurrentPageNumber();
	abstract void setCurrentPageNumber(int pageNum);

	/**
	 * The default page count is 1 unless a subclass overrides it.
	 */
	int getPageCount()  {
		return 1;
	}

  public int getNumberOfPages() {
    // -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES, so the print system asks for pages until the
    // Printable reports there are no more.
    return -1;
  }

  public PageFormat getPageFormat(int pageIndex) {
    return pageFormat;
  }

  void setPageFormat(PageFormat pf) {
    pageFormat = pf;
  }

  public Printable getPrintable(int pageIndex) {
      // The same object is returned for every index, so the model's print method has to choose the
      // page from its pageIndex argument.
      return this;
  }

	public boolean getPrivilege(int privilege) {
		// By default every privilege is denied, and setPrivilege ignores the value it is given.
		return false;
	}

	public void setPrivilege(int privilege, boolean value) {
	}
	

	void dispose() {

		// Each resource is disposed only when non-null and then set to null, so calling dispose a
		// second time does nothing. After dispose, getDocument and getAnnotationSet return null.
		if(annoSet != null)	{
			annoSet.dispose();
			annoSet = null;
		}

		if(document != null) {
			document.dispose();
			document = null;
		}

		if(stateChangedListeners != null) {
			stateChangedListeners.clear();
			stateChangedListeners=null;
		}
	}
    
    public PTaskManager getTaskManager() {
        // The manager is created on the first call and reused after that, so every caller of this
        // model shares one PTaskManager.
        if (taskManager == null) {
            taskManager = new PTaskManager();
        }
        return taskManager;
    }
    
    public void setActiveDocument(boolean activeDocument) {
    	this.activeDocument = activeDocument;    	
    }
    
    public boolean isActiveDocument () {
    	return this.activeDocument;
    }
    
    public void setRelatedInfoModified(boolean relatedInfoModified) {
    	this.relatedInfoModified = relatedInfoModified;    	
    }
    
    public boolean isRelatedInfoModified () {
    	return relatedInfoModified;
    }
    
    boolean isViewed() {
        return _viewed;
    }
    
    void setViewed(boolean viewed) {
        this._viewed = viewed;
    }
    
    /**
     * The default does nothing, and subclasses may read their settings from props.
     */
    public void initUsingProperties(Properties props) {
        
    }
      
    /**
     * The default does nothing; it is a hook that subclasses can override.
     */
    void refit(Dimension viewDim, int vScrollBarWidth, int hScrollBarHeight) {
        
    }
    
    public void setFireChangeEvents(boolean fireEvents) {
        this.fireEvents = fireEvents;
    }
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
	    // HTML markup is stripped from the plain document name for display.
	    return PViewerUtilities.stripHtml(getDocName());
	}
}
