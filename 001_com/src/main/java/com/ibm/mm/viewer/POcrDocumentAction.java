package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Re-evaluates its enabled state on every document open, close, selection and state change, and
 * after each use.
 */
class POcrDocumentAction extends CMBViewerAction
    implements CMBGenericDocOpenedListener, CMBGenericDocClosedListener,
    CMBGenericDocSelectedListener, CMBGenericDocStateChangedListener
{
    private static final String copyright =
        "Licensed Materials - Property of Acme Vendor\n" +
        "\ufffd Copyright Acme Vendor.  1998, 2006.  All Rights Reserved.\n" +
        "US Government Users Restricted Rights -\n" +
        "Use, duplication or disclosure restricted by GSA ADP Schedule\n"+
        "Contract with Acme Vendor\n";


    /**
     * Constructs a new action linked to the viewer
     */
    public POcrDocumentAction(CMBGenericDocViewer viewer)
    {
        super(viewer);
        initialize();
    }

    /**
     * Constructs a new action linked to the viewer using the given name
     */
    public POcrDocumentAction(CMBGenericDocViewer viewer, String name)
    {
        super(viewer, name);
        initialize();
    }

    /**
     * Constructs a new action linked to the viewer using the given name and icon
     */
    public POcrDocumentAction(CMBGenericDocViewer viewer, String name, Icon icon)
    {
        super(viewer, name, icon);
        initialize();
    }

    /**
     * @see com.ibm.mm.viewer.CMBViewerAction#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
        getViewer().ocrDocument();
        // Re-checked at once so the enabled state reflects the queue after the request.
        setToolStatus();
    }

    private void initialize()
    {
        CMBGenericDocViewer viewer = getViewer();
        viewer.addDocOpenedListener(this);
        viewer.addDocClosedListener(this);
        viewer.addDocSelectedListener(this);
        viewer.addDocStateChangedListener(this);
        setToolStatus();
    }

    /**
     * Enables the action only when OCR is possible, the find panel is not showing
     * and the selected document is not already queued for OCR.
     */
    private void setToolStatus()
    {
        CMBGenericDocViewer viewer = getViewer();
        boolean isFindActive = false;
        boolean isDocOcrActive = false;
        // The layout and its find panel may be absent. The action stays disabled only while the
        // panel is showing.
        if(viewer.currentLayout != null && viewer.currentLayout.getFindPanel() != null && viewer.currentLayout.getFindPanel().isShowing()) {
        	isFindActive = true;
        }
        // With no selected document the queue check is skipped.
        if(viewer.getSelectedDocument() != null && viewer.ocrQueue.contains(viewer.getSelectedDocument())) {
        	isDocOcrActive = true;
        }
        // Disabled when OCR isn't possible, the find panel is showing, or the selected document is
        // already queued.
        setEnabled(viewer.canOcrDocument() && !isFindActive && !isDocOcrActive);
    }

    public void genericDocOpened(CMBGenericDocOpenedEvent evt)
    {
        setToolStatus();
    }

    public void genericDocClosed(CMBGenericDocClosedEvent evt)
    {
        setToolStatus();
    }

    public void genericDocSelected(CMBGenericDocSelectedEvent evt)
    {
        setToolStatus();
    }

	public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
		setToolStatus();
	}

}
