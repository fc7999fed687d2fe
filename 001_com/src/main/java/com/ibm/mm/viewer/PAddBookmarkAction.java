package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * 
 * Provides the interface for executing the processing for the adding of a bookmark to a document.
 *   
 */
final class PAddBookmarkAction extends CMBViewerAction
	implements CMBGenericDocOpenedListener,
			   CMBGenericDocClosedListener,
			   CMBGenericDocSelectedListener,
			   CMBGenericDocStateChangedListener
{

	public PAddBookmarkAction(CMBGenericDocViewer viewer) {
		super(viewer);
		initialize();
	}

	public PAddBookmarkAction(CMBGenericDocViewer viewer, String name) {
		super(viewer, name);
		initialize();
	}

	public PAddBookmarkAction(CMBGenericDocViewer viewer, String name, Icon iconKey) {
		super(viewer, name, iconKey);
		initialize();
	}

	/**
	 * The action subscribes to the viewer's open, close, select and state-change events. Each
	 * event re-checks enablement, and the initial check sets the starting state.
	 */
	private void initialize() {
		CMBGenericDocViewer viewer = getViewer();
	    viewer.addDocOpenedListener(this);
        viewer.addDocClosedListener(this);
        viewer.addDocSelectedListener(this);
        viewer.addDocStateChangedListener(this);
        updateEnablement();
	}

	private void updateEnablement() {
		PDocModel docModel;

		// Get the docModel for this document.
		CMBGenericDocViewer gdv = getViewer();
		docModel = gdv.getSelectedModel();

		// Only a selected page model enables the action, and only when the user holds the
		// modify-bookmarks privilege. No selection or any other model disables it.
		if (docModel != null && docModel instanceof PPageModel) {
			// Enable/disable this action if the current user has the modify bookmarks privilege.
			setEnabled(docModel.getPrivilege(CMBViewerConstants.PRIVILEGE_MODIFY_BOOKMARKS));
		} else {
			setEnabled(false);
		}
	}

	public void actionPerformed(ActionEvent evt)
	{
		CMBGenericDocViewer viewer = getViewer();
		PAddBookmarkDialog addBookmarkDialog = new PAddBookmarkDialog(viewer.getOwningFrame(), viewer);
		addBookmarkDialog.show();
		// Tool states are refreshed after the dialog returns, and focus then goes back to the
		// selected view.
		viewer.updateToolStates();
		viewer.getSelectedView().requestFocus();
	}

	 // *********************** Listeners ************************

    /**
     * @see com.ibm.mm.viewer.CMBGenericDocOpenedListener
     */
    public void genericDocOpened(CMBGenericDocOpenedEvent evt)
    {
    	// Enable/disable this action based on the current user privileges.
		updateEnablement();
    }

    /**
     * @see com.ibm.mm.viewer.CMBGenericDocClosedListener
     */
    public void genericDocClosed(CMBGenericDocClosedEvent evt)
    {
		// Enable/disable this action based on the current user privileges.
		updateEnablement();
    }

    /**
     * @see com.ibm.mm.viewer.CMBGenericDocSelectedListener
     */
    public void genericDocSelected(CMBGenericDocSelectedEvent evt)
    {
    	// Enable/disable this action based on the current user privileges.
		updateEnablement();
    }

    /**
     * @see com.ibm.mm.viewer.CMBGenericDocStateChangedListener
     */
    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
    	// Enable/disable this action based on the current user privileges.
		updateEnablement();
    }
}
