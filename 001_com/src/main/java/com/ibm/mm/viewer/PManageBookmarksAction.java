package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Opens the bookmark management dialog. Enablement is recomputed on every document event, so it
 * follows the selected model.
 */
final class PManageBookmarksAction extends CMBViewerAction
		implements
			CMBGenericDocOpenedListener,
			CMBGenericDocClosedListener,
			CMBGenericDocSelectedListener,
			CMBGenericDocStateChangedListener {

	public PManageBookmarksAction(CMBGenericDocViewer viewer) {
		super(viewer);
		initialize();
	} // end of PManageBookmarksAction()

	public PManageBookmarksAction(CMBGenericDocViewer viewer, String name) {
		super(viewer, name);
		initialize();
	} // end of PManageBookmarksAction()

	public PManageBookmarksAction(CMBGenericDocViewer viewer, String name,
			Icon icon) {
		super(viewer, name, icon);
		initialize();
	} // end of PManageBookmarksAction()

	/**
	 * All initialization common to all constructors.
	 */
	private void initialize() {
		CMBGenericDocViewer viewer = getViewer();
		viewer.addDocOpenedListener(this);
		viewer.addDocClosedListener(this);
		viewer.addDocSelectedListener(this);
		viewer.addDocStateChangedListener(this);
		updateEnablement();

	} // end of initialize()

	/**
	 * Update the enablement of this action. It is considered enabled if there is
	 * a PPageModel as the selected model and it contains bookmarks.
	 */
	private void updateEnablement() {
		CMBGenericDocViewer gdv = getViewer();
		PDocModel model = gdv.getSelectedModel();
		// Only a PPageModel carries bookmarks. No selected model, any other model type, or a null
		// or empty bookmark array leaves the action disabled.
		if (model != null && (model instanceof PPageModel)) {
			CMBBookmark[] bookmarks = ((PPageModel) model).getBookmarks();
			if (bookmarks != null && bookmarks.length > 0) {
				// Having bookmarks is not enough; the model's privilege 9 decides the final state.
				setEnabled(model.getPrivilege(9));
				return;
			}
		}
		setEnabled(false);
	} // end of updateEnablement()

	/**
	 * Action implementation.
	 * 
	 * @param event
	 *            The event which triggered this.
	 */
	public void actionPerformed(ActionEvent event) {
		CMBGenericDocViewer viewer = getViewer();
		PManageBookmarksDialog manageBookmarksDialog = new PManageBookmarksDialog(
				viewer.getOwningFrame(), viewer);
		// The dialog is modal, so this blocks until it closes. If show() does not open the dialog,
		// it returns at once and the refresh below still runs.
		manageBookmarksDialog.show();
		// Update the tool enablement because I may have deleted a bookmark, and
		// focus back to the selected view.
		viewer.updateToolStates();
		viewer.getSelectedView().requestFocus();
	} // end of actionPerformed()

	/**
	 * Called when a generic document is opened.
	 * 
	 * @see CMBGenericDocOpenedEvent
	 */
	public void genericDocOpened(CMBGenericDocOpenedEvent evt) {
		updateEnablement();
	} // end of genericDocOpened()

	/**
	 * Called when a generic document is closed.
	 * 
	 * @see CMBGenericDocClosedEvent
	 */
	public void genericDocClosed(CMBGenericDocClosedEvent evt) {
		updateEnablement();
	} // end of genericDocClosed()

	/**
	 * Called when a generic document is selected.
	 * 
	 * @see CMBGenericDocSelectedEvent
	 */
	public void genericDocSelected(CMBGenericDocSelectedEvent evt) {
		updateEnablement();
	} // end of genericDocSelected()

	/**
	 * Called when a generic document is modified.
	 * 
	 * @see CMBGenericDocStateChangedEvent
	 */
	public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
		updateEnablement();
	} // end of genericDocStateChanged()

} // end of class PManageBookmarksAction
