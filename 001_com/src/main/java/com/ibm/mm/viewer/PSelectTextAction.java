package com.ibm.mm.viewer;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Action that switches the viewer into text selection mode.
 */
 
 class PSelectTextAction extends CMBViewerAction
                        implements CMBGenericDocOpenedListener,
                                   CMBGenericDocClosedListener,
                                   CMBGenericDocSelectedListener,
                                   CMBGenericDocStateChangedListener
{
    /**
     * Constructor used to create the menu.
     *
     * @param viewer
     */
    public PSelectTextAction(CMBGenericDocViewer viewer)
    {
        super(viewer);
		initialize();
    }


    /**
     * Constructor used to create the menu with a label.
     *
     * @param viewer
     * @param name
     */
    public PSelectTextAction(CMBGenericDocViewer viewer, String name)
    {
        super(viewer, name);
		initialize();
    }

    /**
     * Constructor used to create the menu with a label and an icon.
     *
     * @param viewer
     * @param name  the name of the action
     * @param icon  the icon
     */
    public PSelectTextAction(CMBGenericDocViewer viewer,
                               String name, Icon icon)
    {
        super(viewer, name, icon);
		initialize();
    }

    /**
     * This method is invoked when the action or menu item is selected.
     * In this case it causes the selectText function to be called.
     *
     * @param evt  the action event
     */
    public void actionPerformed( ActionEvent evt )
    {
        getViewer().selectText();
        // Refreshes the tool status after switching modes so the selected state follows the
        // viewer's new mode.
        setToolStatus();
    }

	/**
	 * Called by the constructors to do initialization tasks
	 */
	private void initialize()
	{
		// Listening for open, close, selection and state changes keeps the enabled and selected
		// state current without polling.
		CMBGenericDocViewer viewer = getViewer();
		viewer.addDocOpenedListener( this );
		viewer.addDocClosedListener( this );
		viewer.addDocSelectedListener( this );
		viewer.addDocStateChangedListener( this );
		setToolStatus();
	}
  
  
    /**
     * Sets the enabled status of the tool.  The tool is disabled 
     * if the viewer can't select text, if OCR is being done on the
     * selected document, or if a find results panel is showing and
     * the document doesn't have any valid text.
     */
	private void setToolStatus()
	{
		CMBGenericDocViewer viewer = getViewer();
		boolean isFindActive = false;
	    boolean isDocOcrActive = false;
		boolean isTextValid = false;

		// Valid OCR text counts the same as the document's own text.
		if (viewer.getSelectedDocument() != null &&
			(viewer.getSelectedDocument().isOCRValid() || viewer.getSelectedDocument().isTextValid()) )
		{
			isTextValid = true;
		}
		
		if (viewer.currentLayout != null &&
			viewer.currentLayout.getFindPanel() != null &&
			viewer.currentLayout.getFindPanel().isShowing())
		{
			isFindActive = true;
		}

		// If OCR is being done on the selected document, disable the tool.
		if (viewer.getSelectedDocument() != null &&
			viewer.ocrQueue.contains(viewer.getSelectedDocument()) )
		{
			isDocOcrActive = true;
		}
        // Without a find panel showing, only canSelectText and the absence of queued OCR matter.
        // With one showing, valid text is also required.
        setEnabled(viewer.canSelectText() && !isDocOcrActive &&
			(!isFindActive || (isFindActive && isTextValid) ));
        setSelected( viewer.getCurrentMode() == 113 );
	}


    /**
     * Refreshes the enabled and selected status when a document opens.
     */
    public void genericDocOpened( CMBGenericDocOpenedEvent evt )
    {
        setToolStatus();
    }

    /**
     * This method gets called if one of the documents the viewer 
     * shows has closed.
     * In this case it updates the enabled and selected status of the tool.
     *
     * @param evt event with info of closed document
     */
    public void genericDocClosed( CMBGenericDocClosedEvent evt )
    {
        setToolStatus();
    }


    /**
     * This method is invoked whenever the selected document in the
     * viewer changes.
     */
    public void genericDocSelected( CMBGenericDocSelectedEvent evt )
    {
        setToolStatus();
    }


    /**
     * Any document state change re-evaluates both enabled and selected status.
     */
    public void genericDocStateChanged( CMBGenericDocStateChangedEvent evt )
    {
        setToolStatus();
    }
}
