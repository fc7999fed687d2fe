/*
 * Asks the viewer to extract text and then requests a selection spanning every extracted letter.
 * Enabled only while the viewer reports that text can be extracted. Status is rechecked on
 * document opened, closed, selected and state-changed events, and again after each run.
 */
package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.text.BadLocationException;

class PExtractTextAction extends CMBViewerAction
	implements
		CMBGenericDocOpenedListener,
		CMBGenericDocClosedListener,
		CMBGenericDocSelectedListener,
		CMBGenericDocStateChangedListener
{

	/** The copyright statement */
	private static final String copyright =
		"Licensed Materials - Property of Example Vendor\n" //$NON-NLS-1$
	+ '\ufffd'
	+ " Copyright Example Vendor Corp.  1998, 2006.  All Rights Reserved." //$NON-NLS-1$
	+ "\nUS Government Users Restricted Rights -" //$NON-NLS-1$
	+ "\nUse, duplication or disclosure restricted by GSA ADP Schedule" //$NON-NLS-1$
	+ "\nContract with Example Vendor Corporation\n"; //$NON-NLS-1$
/**
 * Constructor for PExtractTextAction.
 */
public PExtractTextAction(CMBGenericDocViewer viewer)
{
	super(viewer);
	initialize();
}
/**
 * Constructor for PExtractTextAction.
 */
public PExtractTextAction(CMBGenericDocViewer viewer, String name) {
	super(viewer, name);
	initialize();
}
/**
 * Constructor for PExtractTextAction.
 */
public PExtractTextAction(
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
	CMBLetters letters = getViewer().extractText();
	try {
		// The range runs from index 0 to the last letter index, so 10 letters give 0 to 9; an
		// empty letter array gives an end of -1. The returned text is not kept. Only
		// BadLocationException is caught and printed; other exceptions pass to the caller.
		letters.getSelectedText(0, letters.getLetters().length - 1);
	} catch (BadLocationException e1) {
		e1.printStackTrace();
	}
	// Extraction may change whether the viewer can extract again, so enablement is refreshed after
	// each run.
	setToolStatus();
}
private void initialize()
{
	CMBGenericDocViewer viewer = getViewer();

	viewer.addDocOpenedListener(this);
	viewer.addDocClosedListener(this);
	viewer.addDocSelectedListener(this);
	viewer.addDocStateChangedListener(this);

	// No event has fired yet at construction, so the first enabled state is set here.
	setToolStatus();
}
/**
 * Sets the tool button status
 */
private void setToolStatus()
{
	// Enablement is the only state this action tracks; it has no selected state or tooltip logic.
	setEnabled(getViewer().canExtractText());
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
