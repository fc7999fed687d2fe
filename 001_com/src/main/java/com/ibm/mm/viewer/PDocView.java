package com.ibm.mm.viewer;

import java.awt.Point;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/*
 * The abstract class for creating viewer panel used in the DocViewer
 */
abstract class PDocView extends JComponent implements CMBGenericDocOpenedListener, CMBGenericDocClosedListener, Accessible {

	static private final String copyright = "Licensed Materials - Property of Acme\n" + //$NON-NLS-1$
											"\ufffd Copyright Acme Corp.  1998, 2006.  All Rights Reserved.\n" + //$NON-NLS-1$
											"US Government Users Restricted Rights -\n" + //$NON-NLS-1$
											"Use, duplication or disclosure restricted by GSA ADP Schedule\n" + //$NON-NLS-1$
											"Contract with Acme Corporation\n"; //$NON-NLS-1$
	/**
	 * Layout values for setOrientation. HORIZONTAL is the default.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;
    public static final int HORIZONTAL_WRAP = 2;

	private int orientation = HORIZONTAL;

	private PSingleDocViewer viewer;
	private PDocModel model;

	/** Indicates whether the views display needs to be updated */
	protected boolean bDisplayNeeded = true;
	
	/** coordinates for popup menu spawning */
	Point popupPoint;

	private PDocView() {}

	protected PDocView(PSingleDocViewer v, PDocModel m) {
		viewer = v;
		model = m;
	}

	public PSingleDocViewer getViewer() {
		return viewer;
	}

	public PDocModel getDocModel() {
		return model;
	}

	//  Sets whether the display needs to be updated.
	void setDisplayNeeded( boolean bNeeded ) {
		// Starts out true.
		bDisplayNeeded = bNeeded;
	}

	//	Indicates if the display is need to be updated.
	boolean isDisplayNeeded() {
		return bDisplayNeeded;
	}
	
	/* Returns the coordinate point stored for popup menu display */
	Point getPopupPoint() {
		return popupPoint;
	}
	
	/**
	 * Drops both references, so getViewer and getDocModel return null after this.
	 */
	void dispose() {
		viewer = null;
		model = null;
	}

	/**
	 *	Sets a JPopupMenu for the type of view.
	 */
    public void setPopupMenu(JPopupMenu pMenu, String name) { }
	
	/**
	 *	Gets the JPopupMenu for the type of view.
	 */
	public JPopupMenu getPopupMenu(String name) {
		// Default view has no popup menus, so callers must handle null. setPopupMenu ignores its
		// arguments.
		return null;
	}

	/**
	 * Empty default handlers for subclasses to override.
	 */
	public void genericDocOpened(CMBGenericDocOpenedEvent e ) {}
	public void genericDocClosed(CMBGenericDocClosedEvent e ) {}
	
	/**
	 *	Gets the layout/orientation of the document view.
	 */
    public int getOrientation() {
        return orientation;
    }
    
    /**
     * The value is not checked against the orientation constants.
     */
    public void setOrientation(int orient) {
        orientation = orient;
    }

    /**
     * By default annotations are drawn on the view itself.
     */
    public JComponent getAnnotationComponent() {
       return this;
    }
    
     /**
      * Created once on the first request and then reused through JComponent's accessibleContext
      * field.
      */
     public AccessibleContext getAccessibleContext() {
        if (accessibleContext == null) {
            accessibleContext = new AccessiblePDocView();
        }
        return accessibleContext;
    }
  
    /**
     * Adds no behaviour of its own to AccessibleJComponent.
     */
    protected class AccessiblePDocView extends AccessibleJComponent {
        protected AccessiblePDocView() {
            super();
        }
     }

}
