/*
 * Opens the balance dialog and keeps its own enabled state matched to the viewer's canBalance.
 * Each constructor registers the action for the viewer's open, close, selection and state-change
 * events and sets the initial state. Each of those events simply re-queries canBalance.
 */
package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

class PBalanceAction extends CMBViewerAction
	implements CMBGenericDocOpenedListener
			 , CMBGenericDocClosedListener
			 , CMBGenericDocSelectedListener
			 , CMBGenericDocStateChangedListener
	{
	
	public PBalanceAction(CMBGenericDocViewer viewer)
	{
		super(viewer);
		initialize();
	}

	public PBalanceAction(CMBGenericDocViewer viewer, String name)
	{
		super(viewer, name);
		initialize();
	}

	public PBalanceAction(CMBGenericDocViewer viewer, String name, Icon icon)
	{
		super(viewer, name, icon);
		initialize();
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

	private void setToolStatus()
	{
		CMBGenericDocViewer viewer = getViewer();
		setEnabled(viewer.canBalance());
	}

	/**
	 * Packs the dialog, places it over the viewer and shows it. Once show returns, it refreshes
	 * all tool states and gives focus back to the selected view.
	 */
	public void actionPerformed(ActionEvent event)
	{
		CMBGenericDocViewer viewer = getViewer();
		PBalanceDialog balanceDialog =
			new PBalanceDialog(viewer.getOwningFrame(), viewer);
		balanceDialog.pack();
		balanceDialog.setLocationRelativeTo(viewer);
		balanceDialog.show();
		viewer.updateToolStates();
		viewer.getSelectedView().requestFocus();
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
	public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
	{
		setToolStatus();
	}

}
