/*
 * Runs the viewer's dock-thumbnails command and keeps the action's enabled state, selected state
 * and tooltip in step with the viewer. Document opened, closed, selected and state-changed events,
 * plus the "Thumbnailbar.show" and "Thumbnails.dock" property changes, all lead to the same
 * setToolStatus refresh. Each constructor calls initialize only after super, because initialize
 * reads getViewer() to register this action with the viewer.
 */
package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

class PDockThumbnailsAction extends CMBViewerAction
	implements
		CMBGenericDocOpenedListener,
		CMBGenericDocClosedListener,
		CMBGenericDocSelectedListener,
		CMBGenericDocStateChangedListener
{
/**
 * Constructor for PDockThumbnailsAction.
 */
public PDockThumbnailsAction(CMBGenericDocViewer viewer)
{
	super(viewer);
	// Registers the listeners and sets the first status, so the action is correct before any
	// viewer event arrives.
	initialize();
}
/**
 * Constructor for PDockThumbnailsAction.
 */
public PDockThumbnailsAction(CMBGenericDocViewer viewer, String name) {
	super(viewer, name);
	initialize();
}
/**
 * Constructor for PDockThumbnailsAction.
 */
public PDockThumbnailsAction(
	CMBGenericDocViewer viewer,
	String name,
	Icon icon)
{
	super(viewer, name, icon);
	initialize();
}
/**
 * @see javax.swing.Action#actionPerformed(ActionEvent)
 */
public void actionPerformed(ActionEvent e)
{
	// No status update is made here; the new docked state reaches this action through the property
	// listeners registered in initialize.
	getViewer().dockThumbnails();
}
private void initialize()
{
	CMBGenericDocViewer viewer = getViewer();

	viewer.addDocOpenedListener(this);
	viewer.addDocClosedListener(this);
	viewer.addDocSelectedListener(this);
	viewer.addDocStateChangedListener(this);
	
	viewer.addPropertyChangeListener("Thumbnailbar.show", new PropertyChangeListener() //$NON-NLS-1$
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			setToolStatus();
		}
	});
	
	viewer.addPropertyChangeListener("Thumbnails.dock", new PropertyChangeListener() //$NON-NLS-1$
	{
		public void propertyChange(PropertyChangeEvent evt)
		{
			setToolStatus();
		}
	});

	// No event has fired yet at construction, so the state is computed once here.
	setToolStatus();
}
/**
 * Sets the tool button status
 */
private void setToolStatus()
{
	CMBGenericDocViewer viewer = getViewer();
	
	setEnabled(viewer.canDockThumbnails());
	// Selected needs all three conditions: a selected model, docked thumbnails and a layout other
	// than 3. For example, docked thumbnails with layout 3 still show as unselected.
	setSelected(viewer.getSelectedModel() != null && viewer.areThumbnailsDocked() 
			&& viewer.getViewerLayout() != 3 );
	// Picks one of three tooltips: the toggle-on or toggle-off text when docking is possible,
	// depending on the current docked state, otherwise the plain text.
	if (viewer.canDockThumbnails())
	{
		if (viewer.areThumbnailsDocked())
		{
			putValue(SHORT_DESCRIPTION, PViewerUtilities.getMessage("thumbnail_dock.toggle_on.tooltip")); //$NON-NLS-1$
		}
		else
		{
			putValue(SHORT_DESCRIPTION, PViewerUtilities.getMessage("thumbnail_dock.toggle_off.tooltip")); //$NON-NLS-1$
		}
	}
	else
	{
		putValue(SHORT_DESCRIPTION, PViewerUtilities.getMessage("thumbnail_dock.tooltip")); //$NON-NLS-1$
	}
}
/* (non-Javadoc)
 * @see com.ibm.mm.viewer.CMBGenericDocOpenedListener#genericDocOpened(com.ibm.mm.viewer.CMBGenericDocOpenedEvent)
 */
public void genericDocOpened(CMBGenericDocOpenedEvent evt)
{
	setToolStatus();
}
/* (non-Javadoc)
 * @see com.ibm.mm.viewer.CMBGenericDocClosedListener#genericDocClosed(com.ibm.mm.viewer.CMBGenericDocClosedEvent)
 */
public void genericDocClosed(CMBGenericDocClosedEvent evt)
{
	setToolStatus();
}
/* (non-Javadoc)
 * @see com.ibm.mm.viewer.CMBGenericDocSelectedListener#genericDocSelected(com.ibm.mm.viewer.CMBGenericDocSelectedEvent)
 */
public void genericDocSelected(CMBGenericDocSelectedEvent evt)
{
	setToolStatus();
}
/* (non-Javadoc)
 * @see com.ibm.mm.viewer.CMBGenericDocStateChangedListener#genericDocStateChanged(com.ibm.mm.viewer.CMBGenericDocStateChangedEvent)
 */
public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
{
	setToolStatus();
}
}
