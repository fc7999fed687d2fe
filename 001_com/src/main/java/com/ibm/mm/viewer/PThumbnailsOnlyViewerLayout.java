package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A layout class for a viewer with its document views displayed 
 * as thumbnails only. The thumbnails of each document are shown 
 * in their own tab. When necessary, vertical and/or 
 * horizontal scroll bars are provided.
 */
class PThumbnailsOnlyViewerLayout extends PViewerLayout implements ChangeListener {

	private ArrayList thumbnailsViews = new ArrayList();

	private CMBGenericDocViewer gdv;
	private JTabbedPane tabbedPane;
	private EventHandler eventHandler = new EventHandler();
	private ThumbnailActionListener thumbnailActionListener = new ThumbnailActionListener();


	/**
	 * This class listens for actions of the thumbnail views and then 
	 * replaces this layout with the previous viewer layout.
	 */
	private class ThumbnailActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Any action fired by a thumbnails view switches the viewer back to its previous
			// layout.
			gdv.setViewerLayout(gdv.getPreviousLayout());
		}
	}
  

	/**
	 * Constructs the layout for a document viewer using a JTabbedPane
	 * which consists of Thumbnails Viewers.
	 */
	public PThumbnailsOnlyViewerLayout(CMBGenericDocViewer gdv) {
		this.gdv = gdv;
		this.gdv.currentLayout = this;
		
		// create a tabbed pane
		tabbedPane = new JTabbedPane();
		// Registered before any tab exists, so each scroll pane added by addThumbView gets the
		// page navigation keys copied onto it by EventHandler.
		tabbedPane.addContainerListener(eventHandler);
		
    	// add an Enter key listener to the tabbed pane to focus the selected thumbnails view
    	ActionListener enterViewAction = new ActionListener() {
    		public void actionPerformed(ActionEvent e) {
    			
    			PSingleDocViewer viewer = PThumbnailsOnlyViewerLayout.this.gdv.getSelectedViewer();
    			if (viewer != null)
    				viewer.getThumbnailsView().requestFocus();
    		}
        };

        // WHEN_IN_FOCUSED_WINDOW makes Enter work anywhere in the window, not only on the tab
        // strip.
        tabbedPane.registerKeyboardAction(enterViewAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// get the selected viewer
		PSingleDocViewer selectedViewer = gdv.getSelectedViewer();
		
		// add all viewers to tabbed pane
		for (int i = 0; i < gdv.getViewerCount(); i++) {
			
			PSingleDocViewer viewer = gdv.getViewer(i);
			// Tabs are added in viewer order, so tab index i matches viewer index i.
			// closeDocument, setStyledDocName, setDocName and stateChanged all map between the two
			// by index.
			addDocView(viewer.getDocModel().getDocument(), viewer.getDocModel().getAnnotationSet(), viewer.getDocModel().getDocName(), viewer == selectedViewer);
			buildThumbnails(viewer.getDocModel().getDocument());
		}
		
		// if a single active document was set, turn it on
		if (gdv.getSelectedDocument() != null)
			activateDocument(gdv.getSelectedDocument());
		
		// enable tabbed pane change listeners
		addViewerTabbedPaneChangeListener();
	}
	
	
	/**
	 * Returns the type of this viewer layout.
	 */
	public int getViewType() {

		return 3;
	}


	/**
	 * Returns the viewer component itself.
	 * 
	 * @return JComponent	The viewer component.
	 */
	public JComponent getViewerComponent() {
		
		return tabbedPane;
	}
    

	/**
	 * Cleans up this object and releases all resources.
	 */
	public void dispose() {

		// The views are obtained from the viewers, not created here. Without removing the
		// listener, a later action in a view would still switch layouts through this disposed
		// object.
		for (int i = 0; i < thumbnailsViews.size(); i++) {
			PThumbnailsView thumbnailsView = (PThumbnailsView)thumbnailsViews.get(i);
			thumbnailsView.removeActionListener(thumbnailActionListener);
		}
		
		thumbnailsViews.clear();
		
		// remove the tabbed pane listener
		tabbedPane.removeChangeListener(this);

		// remove everything else from the tabbed pane		
		tabbedPane.removeAll();
		// After this, setStyledDocName is the only method that checks for a null pane. Others
		// throw NullPointerException.
		tabbedPane = null;
	}
  
    
	/**
	 * Register a KeyStroke with an Action on the tabbed pane. This method is invoked by the 
	 * CMBGenericDocViewer.
	 */
	public void registerKeyboardAction(Action action, KeyStroke keystroke, int inputMapID) {

		// The action's NAME is the key that links the input map to the action map. Two actions
		// with the same name replace each other.
		String aCommand = (String)action.getValue(Action.NAME);
		// set up key bindings for key to action mapping
		tabbedPane.getInputMap(inputMapID).put(keystroke, aCommand);
		tabbedPane.getActionMap().put(aCommand, action);       // add action
	}
  

	/**
	 * Adds the viewer to the tabbed pane change listener.
	 */
	private void addViewerTabbedPaneChangeListener() {

		// This is called from several places. Checking first prevents a second registration, which
		// would run stateChanged twice for one tab change.
		ChangeListener[] listeners = tabbedPane.getListeners(ChangeListener.class);
		boolean found = false;
		for (int i = 0; i < listeners.length; i++) {
			if (listeners[i].equals(this))
	    		found = true;
		}
		
		if (!found)
			tabbedPane.addChangeListener(this);
	}
    

	/**
	 * Activates the specified document as the current active document for the 
	 * viewer.
	 * <p>
	 * This is only the portion that has to do with viewing.
	 */
	public void activateDocument(CMBDocument document) {

		// deselect all other viewers
		for (int i = 0; i < gdv.getViewerCount(); i++) {
			// Every model is cleared first, so exactly one document is marked active afterwards.
			PSingleDocViewer v = gdv.getViewer(i);
			v.getDocModel().setActiveDocument(false);
		}
		
		// activate the viewer
		PSingleDocViewer viewer = gdv.getViewer(document);
		gdv.setSelectedViewer(viewer);
		viewer.getDocModel().setActiveDocument(true);
				
		// set specified document as active thumbnail, if applicable
		activateThumbnailView(document);
		
		gdv.checkToIndicateDocument();
	}

	
	/**
	 * Makes the specified document active.
	 */
	private void activateThumbnailView(CMBDocument document) {

		PThumbnailsView thumbView = null;
		PSingleDocViewer viewer = gdv.getViewer(document);

		if (viewer != null) {
			// get the thumbnails view of the viewer
			thumbView = viewer.getThumbnailsView();
			if (thumbView != null) {
				
				if (gdv.areThumbnailsShowing()) {
					try {
						thumbView.buildThumbnails();
					}
					catch (Exception e) {
						System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + e);
					}
		
					thumbView.setOrientation(JList.HORIZONTAL_WRAP);
				}
				thumbView.setDisplayNeeded(true);
				// make this thumbnail the visible tab
				tabbedPane.setSelectedComponent(thumbView.getParent().getParent());
      		}
			gdv.revalidate();
      
			addViewerTabbedPaneChangeListener();
		}

		// set active full size view for the viewer
		((PPageModel)viewer.getDocModel()).activeFullSizeView = (PFullSizePageView)getSelectedFullSizeView();
	
		gdv.fireCMBDocSelectedEvent(document);				// send out a "doc selected" event
	}


	/**
	 * This method closes a given document within this viewer layout.
	 * 
	 * @param document	CMBDocument to be closed.
	 * @param activate	not used by this layout.
	 */
	public void closeDocument(CMBDocument document, boolean activate) {

		final String methodName = "closeDocument"; //$NON-NLS-1$

		PSingleDocViewer viewer = gdv.getViewer(document);
		int index = gdv.getViewerIndex(viewer);
	    // remove the thumbnail view that is a tabbed pane component represented by a scroll pane
	    try {
			PThumbnailsView thumbView = viewer.getThumbnailsView();
			// The view's parent is the viewport, and its grandparent is the JScrollPane that
			// addThumbView added as the tab.
			JScrollPane scrollPane = (JScrollPane)thumbView.getParent().getParent();
	
			// The listener is detached while the tab is removed. The selection change caused by
			// the removal then does not run stateChanged and activate another document during the
			// close.
			tabbedPane.removeChangeListener(this);
			// The viewer index is used as the tab index. An index of -1 throws
			// IndexOutOfBoundsException, which is logged below.
			tabbedPane.removeTabAt(index);		// remove tab set to this document
			addViewerTabbedPaneChangeListener();
			
			thumbView.removeActionListener(thumbnailActionListener);
			gdv.validate();
		}
		catch (IndexOutOfBoundsException e) {
			ViewerLogger.logError(this, methodName, e);
		}
	}

	
	/**
	 * Returns the panel that contains the thumbnail(s).
	 * <p>
	 * This layout has no separate thumbnails panel, so this returns null.
	 */
	public JPanel getThumbnailsPanel() {
		
		return null;
	}


	/**
	 * Changes the position of the thumbnails view when they are showing.
	 * <p>
	 * This method is irrelevant for a thumbnails-only layout, so this does nothing.
	 */
	public void setThumbnailsPosition(String thumbnailsPosition) {
		// do nothing
	}

	
	/**
	 * Sets the position of the tabs for the viewer component
	 * 
	 * @param position	the position for the tabs within the viewer
	 */
	public void setTabPlacement(int position) {

		tabbedPane.setTabPlacement(position);
	}

	
	/**
	 * Returns the active full size page view for the viewer.
	 * 
	 * @return PFullSizePageView	always null, as this layout has no full size view.
	 */
	public PFullSizeView getSelectedFullSizeView() {
		
		return null;
	}

	
	/**
	 * To indicate that a document has been viewed.
	 * <p>
	 * The tab title of the document is styled according to the appearance 
	 * properties if it is to be indicated, or set to the plain document name otherwise.
	 */
	public void indicateDocument(CMBDocument document, boolean indicate) {
		// get the subject view
		PSingleDocViewer docView = gdv.getViewer(document);
		if (docView == null)
			return;			// if no view, do nothing
		
		if (indicate && gdv.hasDocumentBeenViewed(document)) {
			// indicate the document
			String indicateString = (String)gdv.getClientProperty("Appearance.tab.color");
			
			// The configured colour is written into an HTML tab title. Swing renders titles
			// starting with "<html>" as HTML.
			String htmlColor = "<p style=\"color : " + indicateString + "\">";
			String indicateStyle = (String)gdv.getClientProperty("Appearance.tab.fontstyle");
			// Markup is stripped from the name before it is wrapped, so only the added style tags
			// apply.
			String title = PViewerUtilities.stripHtml(gdv.getDocName(document));
			
			// A style value other than the four handled leaves the tab title unchanged.
			if (indicateStyle.equalsIgnoreCase("bold")) {
				String styleString = "<html><body>" + htmlColor + "<b>" + title + "</b></p></body></html>";
				setStyledDocName(document, styleString);
			}
			else if (indicateStyle.equalsIgnoreCase("italic")) {
				String styleString = "<html><body>" + htmlColor + "<i>" + title + "</i></p></body></html>";
				setStyledDocName(document, styleString);
			}
			else if (indicateStyle.equalsIgnoreCase("bold_italic")) {
				String styleString = "<html><body>" + htmlColor + "<b><i>" + title + "</i></b></p></body></html>";
				setStyledDocName(document, styleString);
			}
			else if (indicateStyle.equalsIgnoreCase("plain")) {
				String styleString = "<html><body>" + htmlColor + title + "</p></body></html>";
				setStyledDocName(document, styleString);
			}
		}
		else {
			String docName = gdv.getDocName(document);
			setStyledDocName(document, gdv.getDocName(document));
		}
	}

	/**
	 * Sets the tab title of the specified document to the styled document name.
	 * 
	 * @param document	the document being viewed.
	 * @param styledDocName	the styled document name.
	 */
	private void setStyledDocName(CMBDocument document, String styledDocName) {

		PSingleDocViewer viewer = gdv.getViewer(document);
		int index = gdv.getViewerIndex(viewer);
		if (index > -1 && tabbedPane != null)
			tabbedPane.setTitleAt(index, styledDocName);
	}
	
	/**
	 * Adds a document view to the viewer.
	 * 
	 * @param document		CMBDocument to draw.
	 * @param annotationSet	associated annotation set.
	 * @param docName		document name.
	 * @param selectInShow	true if this document is to be the one shown.
	 */
	public void addDocView(CMBDocument document, CMBAnnotationSet annotationSet, String docName, boolean selectInShow) {

		// build the thumbnails view components
		addThumbView(document);
		
		PSingleDocViewer viewer = gdv.getViewer(document);
		((PPageModel)viewer.getDocModel()).setCurrentViewRectangle(null);
		
		// indicate the document if this document is indicated
		if (gdv.hasDocumentBeenViewed(document)) {
			// The client property must hold a Boolean.
			boolean indicate = ((Boolean)gdv.getClientProperty("Appearance.tab.indicate")).booleanValue();
			indicateDocument(document, indicate);
		}

		gdv.reregisterKeyboardActions();
	}
        

	/**
	 * Builds the thumbnails view for the specified document and adds it 
	 * to the tabbed pane.
	 * 
	 * @param document	document to build
	 */
	private void addThumbView(CMBDocument document) {

		PSingleDocViewer viewer = gdv.getViewer(document);
		PThumbnailsView thumbnailView = viewer.getThumbnailsView();
		
		// add action listener to switch back to the previous layout
		thumbnailView.addActionListener(thumbnailActionListener);
		thumbnailsViews.add(thumbnailView);
		
		// set thumbnail view options
		thumbnailView.setMultiSelectAllowed(gdv.isMultiplePageSelectionEnabled());
		thumbnailView.setDragDropAllowed(gdv.canDragDrop());
		thumbnailView.setOrientation(JList.HORIZONTAL_WRAP);

		if (gdv.getThumbnailsSize() != null) {
			thumbnailView.setThumbnailSize(gdv.getThumbnailsSize());
		}
		// Clearing first makes the next call a real change even when the same handler is already
		// set, so its property change event is fired.
		thumbnailView.setTransferHandler(null);
		thumbnailView.setTransferHandler(gdv.getTransferHandler());
			
		// create a scroll pane containing the thumbnail view
		// and add thumbnail scroll pane to the viewer's tabbed pane
		JScrollPane thumbScrollPane = new JScrollPane(thumbnailView);
		
		// keyboard navigation will need to be replicated from the parent panel to all 3 of the ScrollPanes
		// (parentScrollPane, horizontalScrollBar, verticalScrollBar)
		thumbScrollPane.getViewport().setFocusable(false);
		// The scroll bars and viewport do not take focus, so focus stays on the thumbnail list.
		// Their page keys are copied from the viewer by EventHandler.
		thumbScrollPane.getHorizontalScrollBar().setFocusable(false);
		thumbScrollPane.getVerticalScrollBar().setFocusable(false);

		// set scrollbar increments equal to thumbnail dimensions
		thumbScrollPane.getHorizontalScrollBar().setUnitIncrement(thumbnailView.getThumbnailSize().width + thumbnailView.getThumbnailOffsets().width);
		// One scroll step equals one thumbnail cell plus the page number line plus 4 pixels. With
		// a 60x78 thumbnail, 20 offsets and the 12x15 fallback number bounds, the steps are 80
		// horizontally and 78 + 20 + 15 + 4 = 117 vertically.
		thumbScrollPane.getVerticalScrollBar().setUnitIncrement(thumbnailView.getThumbnailSize().height + thumbnailView.getThumbnailOffsets().height + thumbnailView.getPageNumberStringBounds(0).height + 4);
		
		// The list view is told when the viewport scrolls or resizes.
		if (thumbnailView instanceof PThumbnailListView)
			thumbScrollPane.getViewport().addChangeListener((PThumbnailListView)thumbnailView);

       	gdv.setupThumbnailPopupMenu(thumbnailView);
	
    	tabbedPane.addTab(viewer.getDocModel().getDocName(), thumbScrollPane);
	}


	/**
	 * To show or hide thumbnails.
	 * <p>
	 * This method is irrelevant for a thumbnails-only layout , so this does nothing.
	 * 
	 * @param show		true to show thumbnails or false to hide them
	 */
	public void showThumbnails(boolean show) {

	}
  

	/**
	 * Suspend events (like doc select events) while this method is working
	 * 
	 * @param suspend		true to suspend, or false to resume listeners.
	 */
	public void suspendDocSelectedEvents(boolean suspend) { 

		if (suspend)
			tabbedPane.removeChangeListener(this);
		else
			addViewerTabbedPaneChangeListener();
	}
	
	
	/**
	 * After a change event occurs on the tabbed pane, this makes the selected tab the currently 
	 * active document.
	 */
	public void stateChanged(ChangeEvent event) {
		// get current selected index
		int currentIndex = tabbedPane.getSelectedIndex();

		// get tab count
		int tabCount = tabbedPane.getTabCount();
        
      	// determine if any tabs
       	if (tabCount < 1 || currentIndex < 0) {
       		// With no tab selected, the pane is disabled and the viewer has no selected viewer.
       		tabbedPane.setEnabled(false);
       		gdv.stopDocViewedTimer();
       		gdv.setSelectedViewer(null);		// clear current viewer 
       	}
       	else {
       		// change active document based on the tab that is active now
  			PSingleDocViewer viewer = gdv.getViewer(currentIndex);
  			// The tab index is used as the viewer index, and activation goes through the viewer
  			// rather than directly through this layout.
  			gdv.activateDocument(viewer.getDocModel().getDocument());
       	}
  	}


	/**
	 * Sets the cursor for the component.
	 */
	public void setCursor(Cursor cursor) {
		// do nothing
	}


	/**
	 * Sets the document name for the specified document.
	 * 
	 * @param document	the document to set the name for.
	 * @param docName	the document name.
	 */
	public void setDocName(CMBDocument document, String docName) {
	
		// get the document index and set the tab title
		int index = gdv.getViewerIndex(gdv.getViewer(document));
		// The document must have a viewer. An index of -1 makes setTitleAt throw.
		tabbedPane.setTitleAt(index, docName);
	}

	
	/**
	 * Returns the panel that contains the find controls.
	 */
	public JPanel getFindPanel() {
		
		return null;
	}

	
	/**
	 * To show or hide the text find panel.
	 * <p>
	 * This method is irrelevant for the thumbnails-only layout, so this does nothing.
	 * 
	 * @param show		true to show the text find panel, or false to hide it.
	 */
	public void showFindPanel(boolean show) {
		// do nothing
	}
 
	
	/**
	 * Builds the thumbnails of the specified document.
	 * 
	 * @param document	document to build
	 */
	private void buildThumbnails(CMBDocument document) {
		PThumbnailsView thumbView = null;
		PSingleDocViewer viewer = gdv.getViewer(document);
		
		if (viewer != null) {
			// get the thumbnails view of the viewer
			thumbView = viewer.getThumbnailsView();
			
			if (thumbView != null) {
				try {
					thumbView.buildThumbnails();
				}
				catch (Exception e) {
					System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + e);
				}
			}
		}
	}
	

	/**
	 * This class handles widget specific operations.
	 */
	private class EventHandler implements ContainerListener {
    	
    	/**
    	 * Handle the addition of components.
    	 */
        public void componentAdded(ContainerEvent e) {
        	// check for added scroll pane component
        	if (e.getChild() instanceof JScrollPane) {
        		// update the scroll bar navigation maps 
        		JScrollPane component = (JScrollPane)e.getChild();
        		updateMap("page_prev", component);
        		updateMap("page_next", component);
        		updateMap("page_first", component);
        		updateMap("page_last", component);
        	}
        }
    	
    	/**
    	 * Handle the removal of components.
    	 */
        public void componentRemoved(ContainerEvent e) {

        }
        
        
        /**
     	 * Updates the scroll bar navigation maps with the specified action.
     	 * 
     	 * @param keyName	key name
     	 * @param component	component map to update
     	 */
     	private void updateMap(String keyName, JComponent component) {
     		
    		// get the action from the viewer's action map
    		Action action = gdv.getActionMap().get(keyName);
    		if (action == null)
    			return;
    		
    		// get the keystroke
    		KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
    		if (ks == null)
    			return;

    		// A key is copied only when the viewer binds it in its ancestor map and that binding
    		// resolves to an action.
    		Object mapped = gdv.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
    		
    		if (mapped == null || gdv.getActionForKeyStroke(ks) == null)
    			return;
    		
        	// The action actually bound to the keystroke is used, which can differ from the one
        	// found by name.
        	action = (Action)gdv.getActionForKeyStroke(ks);

    		// get the action name
    		String aName = null;
    		if (action.getValue(Action.NAME) != null) {
    			aName = (String)action.getValue(Action.NAME);
        
    			mapped = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
    			// The binding is replaced only when the scroll pane already maps this key. This
    			// overrides the pane's own handling instead of adding new keys.
    			if (mapped != null) {
    				// set up key bindings for key to action mapping
    				component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, aName);
    				component.getActionMap().put(aName, action);					// add action
            
    				// check if scroll pane
    				if (component instanceof JScrollPane) {
    					JScrollPane scrollPane = (JScrollPane)component;
    					// set up key bindings for key to action mapping
    					scrollPane.getHorizontalScrollBar().getInputMap().put(ks, aName);
    					scrollPane.getHorizontalScrollBar().getActionMap().put(aName, action);		// add action
            
    					// set up key bindings for key to action mapping
    					scrollPane.getVerticalScrollBar().getInputMap().put(ks, aName);
    					scrollPane.getVerticalScrollBar().getActionMap().put(aName, action);		// add action
    				}
    			}
    		}
    	}
    }
}
