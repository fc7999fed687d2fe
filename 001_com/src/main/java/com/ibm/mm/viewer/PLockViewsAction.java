/*
 * Toolbar action tied to the viewer's scroll locking. Invoking it calls lockScrolling on the
 * viewer. After that call, and whenever a document is opened, closed, selected or changes state,
 * it re-derives its enabled state, selected state and tooltip from the viewer. All three
 * constructors funnel into initialize, which registers the four listeners and sets the starting
 * status before any event arrives.
 */
package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

class PLockViewsAction extends CMBViewerAction
    implements 
            CMBGenericDocOpenedListener,
            CMBGenericDocClosedListener,
            CMBGenericDocSelectedListener,
            CMBGenericDocStateChangedListener
{

	public PLockViewsAction(CMBGenericDocViewer viewer)
	{
		super(viewer);
		initialize();
	}

	public PLockViewsAction(CMBGenericDocViewer viewer, String name)
	{
		super(viewer, name);
		initialize();
	}

	public PLockViewsAction(CMBGenericDocViewer viewer, String name, Icon icon)
	{
		super(viewer, name, icon);
		initialize();
	}

	public void actionPerformed(ActionEvent evt)
	{
		CMBGenericDocViewer viewer = getViewer();
		viewer.lockScrolling();
		// Refreshes the status right away instead of waiting for a viewer event, so the selected
		// state and tooltip match the viewer after the lockScrolling call.
		setToolStatus();
	}
    
    private void initialize()
    {
		CMBGenericDocViewer viewer = getViewer();
        viewer.addDocOpenedListener(this);
        viewer.addDocClosedListener(this);
        viewer.addDocSelectedListener(this);
        viewer.addDocStateChangedListener(this);	
        // Sets the starting status, since no listener event has fired yet.
        setToolStatus();
    }

    private void setToolStatus()
    {
        CMBGenericDocViewer viewer = getViewer();
        
        // The enabled state follows canLockScrolling alone; the tooltip below uses the same check
        // to choose among three message keys.
        setEnabled(viewer.canLockScrolling());
        // Selected only while scrolling is locked in layout 2 or 1.
        setSelected
            (viewer.getSelectedModel() != null
             && viewer.isScrollingLocked()
             && (viewer.getViewerLayout() == 2
                 || viewer.getViewerLayout() == 1));
        
        // When locking is possible, the on or off tooltip follows isScrollingLocked; otherwise the
        // generic scroll-lock tooltip is shown.
        if (viewer.canLockScrolling())
        {
            if (viewer.isScrollingLocked())
            {
                putValue
                    (Action.SHORT_DESCRIPTION, 
                     PViewerUtilities.getMessage("scroll_lock.toggle_on.tooltip"));
            }
            else
            {
                putValue
                    (Action.SHORT_DESCRIPTION, 
                     PViewerUtilities.getMessage("scroll_lock.toggle_off.tooltip"));
            }
        }
        else
        {
            putValue
                (Action.SHORT_DESCRIPTION, 
                 PViewerUtilities.getMessage("scroll_lock.tooltip"));
        }
    } // end of setToolStatus()    

    /**
       Called when a generic document is opened.

       @see CMBGenericDocOpenedEvent
    **/
    public void genericDocOpened(CMBGenericDocOpenedEvent evt)
    {
        // Every handler ignores the event's contents and recomputes the full status from the
        // viewer.
        setToolStatus();
    }

    /**
       Called when a generic document is closed.

       @see CMBGenericDocClosedEvent
    **/
    public void genericDocClosed(CMBGenericDocClosedEvent evt)
    {
        setToolStatus();        
    }

    /**
       Called when a generic document is selected.

       @see CMBGenericDocSelectedEvent
    **/
    public void genericDocSelected(CMBGenericDocSelectedEvent evt)
    {
        setToolStatus();        
    }

    /**
       Called when a generic document is modified.

       @see CMBGenericDocStateChangedEvent
    **/
    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
        setToolStatus();        
    }

} // end of class PLockViewsAction
