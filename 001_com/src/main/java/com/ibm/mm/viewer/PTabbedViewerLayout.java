/*
 * Builds and runs a tabbed Swing layout for a multi-document viewer. Each document gets a tab
 * holding its full-size view in a scroll pane, and a thumbnail scroll pane shown as a card in a
 * CardLayout panel keyed by the document's toString(). Tab selection changes reach stateChanged,
 * which hands the chosen document to gdv.activateDocument; activateDocument here marks models
 * active, selects the tab and shows the matching thumbnail card. The change listener is removed
 * around tab changes made in code and re-added without duplicates, so those changes do not trigger
 * activation again. Tab index, viewer index in gdv and position in fullSizeViews are treated as
 * one index throughout.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import com.ibm.mm.viewer.annotation.CMBAnnotationView;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for selection changes on its own tabbedPane through the ChangeListener it implements.
 */
class PTabbedViewerLayout extends PViewerLayout implements ChangeListener {
	private CMBGenericDocViewer gdv;
	private JPanel mainPanel;
	private JTabbedPane tabbedPane;
	private PThumbnailsPanel thumbnailsPanel;
	private PFindPanel findPanel;
	/**
	 * Full-size views from addDocView, in the order their tabs were added; used for key bindings,
	 * cursors and teardown.
	 */
	private ArrayList fullSizeViews = new ArrayList();
	/**
	 * Watches tabbedPane and thumbnailsPanel for added scroll panes so page navigation keys can be
	 * bound on them.
	 */
	private EventHandler eventHandler = new EventHandler();
	
	public PTabbedViewerLayout(CMBGenericDocViewer gdv) {
		this.gdv = gdv;

		gdv.currentLayout = this;
		
		mainPanel = new JPanel()
		{
			// Focus requests on the outer panel go to the tabbed pane, which holds the bindings
			// from registerKeyboardAction.
			public void requestFocus()
			{ 
				tabbedPane.requestFocus();
			}
		};
		mainPanel.setLayout(new BorderLayout());

		tabbedPane = new JTabbedPane();
		// Container listeners are attached before any tab or card is added, so EventHandler sees
		// every scroll pane added later.
		tabbedPane.addContainerListener(eventHandler);
		thumbnailsPanel = new PThumbnailsPanel();
		thumbnailsPanel.setLayout(new CardLayout());
		thumbnailsPanel.addContainerListener(eventHandler);
		
		mainPanel.add(thumbnailsPanel, gdv.getThumbnailsPosition());
		findPanel = new PFindPanel(gdv);
		showFindPanel(false);
		

		// Keeps the find panel off the thumbnails' border slot: North thumbnails put it at South,
		// any other position puts it at North.
		if (gdv.getThumbnailsPosition().equalsIgnoreCase("North")) {
			mainPanel.add(findPanel, "South");
		} else {
			mainPanel.add(findPanel, "North");
		}
		mainPanel.add(tabbedPane, "Center");

		// Enter anywhere in the window moves focus into the selected document view;
		// WHEN_IN_FOCUSED_WINDOW lets it fire without the tab pane having focus.
		ActionListener enterViewAction =
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					PDocView view = (PDocView) gdv.getSelectedView();
					if (view != null)
						view.requestFocus();
				}
			};
		tabbedPane.registerKeyboardAction(
			enterViewAction,
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
			JComponent.WHEN_IN_FOCUSED_WINDOW);


		thumbnailsPanel.setFocusable(false);

		// With no viewers the tab pane starts disabled; addDocView enables it again when the first
		// tab arrives.
		if (gdv.getViewerCount() == 0)
			tabbedPane.setEnabled(false);

		PSingleDocViewer selectedViewer = gdv.getSelectedViewer();
		// Tabs are added in viewer order, so tab i belongs to viewer i; the selected viewer's tab
		// is selected as it is added.
		for (int i = 0; i < gdv.getViewerCount(); i++){
			PSingleDocViewer viewer = gdv.getViewer(i);
			addDocView(viewer.getDocModel().getDocument(), viewer.getDocModel().getAnnotationSet(), viewer.getDocModel().getDocName(), (viewer == selectedViewer));
			buildThumbnails(viewer.getDocModel().getDocument());
		}

		if (gdv.getSelectedDocument() != null)
			activateDocument(gdv.getSelectedDocument());

		// Attached only after the initial tabs exist, so adding and selecting them in the
		// constructor never calls stateChanged.
		addViewerTabbedPaneChangeListener();
	}

	public int getViewType() {
		return 0;
	}

	public JComponent getViewerComponent() {
		return mainPanel;
	}

	/**
	 * Asks each view's viewer to destroy it, then empties both containers and drops them; methods
	 * such as stateChanged and registerKeyboardAction use tabbedPane without a null check, so the
	 * layout is not usable afterwards.
	 */
	public void dispose() {
		for (int i=0; i < fullSizeViews.size(); i++) {
			PFullSizeView fullSizeView = (PFullSizeView)fullSizeViews.get(i);
			if (fullSizeView.getViewer() != null)
				fullSizeView.getViewer().destroyFullSizeView(fullSizeView);
		}
		fullSizeViews.clear();
		mainPanel.removeAll();
		mainPanel = null;
		tabbedPane.removeChangeListener(this);
		tabbedPane.removeAll();
		tabbedPane = null;
	}

	/**
	 * The action's "Name" value is its action-map key, so two actions with the same name replace
	 * each other; bindings go on the tab pane and on each full-size view existing at call time.
	 */
	public void registerKeyboardAction(Action action, KeyStroke keystroke, int inputMapID) {
		String aCommand = (String) action.getValue("Name");
		tabbedPane.getInputMap(inputMapID).put(keystroke, aCommand);
		tabbedPane.getActionMap().put(aCommand, action);
		for (int i=0; i < fullSizeViews.size(); i++) {
			PFullSizeView view = (PFullSizeView)fullSizeViews.get(i);
			view.getInputMap(inputMapID).put(keystroke, aCommand);
			view.getActionMap().put(aCommand, action);
		} 
	}

	/**
	 * Registers this layout at most once, since equals is not overridden here and falls back to
	 * identity; a second registration would deliver each change twice.
	 */
	private void addViewerTabbedPaneChangeListener() {
		ChangeListener[] cls = tabbedPane.getListeners(ChangeListener.class);
		boolean found = false;
		for (int i=0; i < cls.length; i++) {
			// look for this listener on tabbed pane
			if (cls[i].equals(this)) {
				found = true;
			}
		}
		if (!found) tabbedPane.addChangeListener(this);
	}

	/**
	 * Clears the active flag on every viewer's model before setting it on the chosen one. When gdv
	 * has no viewer for the document, tab selection is skipped but the thumbnail step and the
	 * selected event still run.
	 */
	public void activateDocument(CMBDocument document) {
		for (int i=0; i < gdv.getViewerCount(); i++) {
			PSingleDocViewer v = gdv.getViewer(i);
			v.getDocModel().setActiveDocument(false);
		}

		PSingleDocViewer viewer = gdv.getViewer(document);
		gdv.setSelectedViewer(viewer);

		PFullSizeView docView = null;
		if (viewer != null){
			docView = viewer.getFullSizeView(0);
		}

		if (docView != null) {
			gdv.validate();
			if (docView.getDocModel() != null)
				docView.getDocModel().setActiveDocument(true);
			// The listener is off while the tab is selected so the selection does not call
			// stateChanged, which would activate the document a second time; any exception from
			// setSelectedComponent is ignored.
			tabbedPane.removeChangeListener(this);
			try {
				// The view's parent is the viewport and its grandparent the scroll pane that
				// addDocView placed in the tab.
				tabbedPane.setSelectedComponent(docView.getParent().getParent());
			} catch (Exception e) {}
			
			addViewerTabbedPaneChangeListener();
			gdv.checkToIndicateDocument();
		}

		activateThumbnailView(document);

		// The annotation view is handed over only when services and a selected set both exist and
		// the view is a page view.
		if (gdv.getAnnotationServices() != null && gdv.getSelectedAnnotationSet() != null) {
			if (docView instanceof PFullSizePageView) {
				PFullSizePageView pageView = (PFullSizePageView) docView;
				if (pageView.getAnnotationView() != null) {
					gdv.getAnnotationServices().setAnnotationView(pageView.getAnnotationView(), pageView.getAnnotationView().getModel());
				}
			}
		}
		if (docView != null && docView.getDocModel() instanceof PPageModel)
			((PPageModel) docView.getDocModel()).activeFullSizeView = docView;
		gdv.fireCMBDocSelectedEvent(document);
	}

	private void activateThumbnailView(CMBDocument document) {
		final String methodName = "activateThumbnailView";
		
		KeyboardFocusManager focusManager =
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// The focus owner is taken before the card switch; if focus was inside a thumbnail list,
		// the new document's thumbnails get focus.
		Component c = focusManager.getFocusOwner();
				
		PThumbnailsView thumbView = null;
		PSingleDocViewer viewer = gdv.getViewer(document);
		
		if (viewer != null) {
			thumbView = viewer.getThumbnailsView();
			if (thumbView != null) {
		
				if (gdv.areThumbnailsShowing()) { 
					try {
						thumbView.buildThumbnails();
					} catch (Exception e) { 
						System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + e);
					}
					gdv._setThumbsViewOrientation(thumbView);
				}
		
				thumbnailsPanel.setVisible(gdv.areThumbnailsShowing()); 
				thumbView.setDisplayNeeded(gdv.areThumbnailsShowing()); 
		
				CardLayout currThumbLayout = (CardLayout) thumbnailsPanel.getLayout();
				try {
					// The card name matches the constraint addThumbView used for this document.
					currThumbLayout.show(thumbnailsPanel, document.toString());
					if ((c != null) && (c.getParent() instanceof PThumbnailListView))
						thumbView.requestFocus();
			
				} catch (Exception e) {
					ViewerLogger.logError(this, methodName, e);
				}
			}
			gdv.revalidate();
			addViewerTabbedPaneChangeListener();
			// Relies on full-size view 0 sitting in a viewport inside a JScrollPane, as addDocView
			// builds it.
			JScrollPane scrollPane = (JScrollPane) viewer.getFullSizeView(0).getParent().getParent();
			if (viewer instanceof PPageViewer) {
				// Removing before adding keeps the page view registered once on the viewport
				// however often the document is activated.
				scrollPane.getViewport().removeChangeListener((PFullSizePageView) viewer.getFullSizeView(0));
				scrollPane.getViewport().addChangeListener((PFullSizePageView) viewer.getFullSizeView(0));
			}
		}
	}

	/**
	 * Removes the tab, the fullSizeViews entry and the thumbnail card, all located by the viewer's
	 * index in gdv; an out-of-range index is logged, not thrown.
	 */
	public void closeDocument(CMBDocument document, boolean activate) {
		final String methodName = "closeDocument";
		
		PSingleDocViewer viewer = gdv.getViewer(document);
		if (viewer instanceof PPageViewer)
			tabbedPane.removeMouseListener((PFullSizePageView) viewer.getFullSizeView(0));
		int index = gdv.getViewerIndex(viewer); 

		try { 
			PThumbnailsView thumbView = viewer.getThumbnailsView();
			JScrollPane scrollPane = (JScrollPane) thumbView.getParent().getParent();

			// Removing a tab can change the selection; with the listener off, that change does not
			// activate another document from here.
			tabbedPane.removeChangeListener(this);
			tabbedPane.removeTabAt(index); 
			addViewerTabbedPaneChangeListener();

			fullSizeViews.remove(index);

			thumbnailsPanel.remove(scrollPane);

			// When gdv reports at most one viewer, the thumbnail panel, a floating thumbnail
			// window and the find panel are hidden.
			if (gdv.getViewerCount() <= 1) {
				thumbnailsPanel.setVisible(false);
				if ((!gdv.areThumbnailsDocked()) && (gdv.thumbnailWindow != null)) {
					gdv.thumbnailWindow.setVisible(false);
				}
				if (getFindPanel() != null) getFindPanel().show(false);
			}

			gdv.validate();
		} catch (IndexOutOfBoundsException e){
			ViewerLogger.logError(this,methodName,e);
		}
	}

	public JPanel getThumbnailsPanel() {
		return thumbnailsPanel;
	}

	/**
	 * Only a docked panel is moved. Only the four border names, in any case, add it back to
	 * mainPanel.
	 */
	public void setThumbnailsPosition(String thumbnailsPosition) {
		if (gdv.areThumbnailsDocked()) {
			mainPanel.remove(thumbnailsPanel);
			if (thumbnailsPosition.equalsIgnoreCase("North")) {
				mainPanel.add(thumbnailsPanel, "North");
			} else if (thumbnailsPosition.equalsIgnoreCase("South")) {
				mainPanel.add(thumbnailsPanel, "South");
			} else if (thumbnailsPosition.equalsIgnoreCase("East")) {
				mainPanel.add(thumbnailsPanel, "East");
			} else if (thumbnailsPosition.equalsIgnoreCase("West")) {
				mainPanel.add(thumbnailsPanel, "West");
			}
		}


		tabbedPane.getSelectedIndex();
		int tabCount = tabbedPane.getTabCount();

		// Tab i is taken to be viewer i; North and South give horizontal thumbnail strips, every
		// other value vertical.
		for (int i=0; i<tabCount; i++) {
			PSingleDocViewer viewer = gdv.getViewer(i);
			PThumbnailsView thumbnailView = viewer.getThumbnailsView();
			if ((thumbnailsPosition.equalsIgnoreCase("North")) || (thumbnailsPosition.equalsIgnoreCase("South"))) {
				thumbnailView.setOrientation(SwingConstants.HORIZONTAL);
			} else {
				thumbnailView.setOrientation(SwingConstants.VERTICAL);
			}
		}
		
		gdv.revalidate();
	}

	public void setTabPlacement(int position) {
		tabbedPane.setTabPlacement(position);
	}

	/**
	 * Returns null after dispose or when no tab is selected; otherwise the view inside the
	 * selected tab's viewport.
	 */
	public PFullSizeView getSelectedFullSizeView() {
		if (tabbedPane == null)
			return null;

		JScrollPane scrollPane = (JScrollPane) tabbedPane.getSelectedComponent();
		if (scrollPane == null)
			return null;

		return (PFullSizeView) scrollPane.getViewport().getView();
	}

	public void indicateDocument(CMBDocument document, boolean indicate) {
		PSingleDocViewer docView = gdv.getViewer(document);

		if (docView == null)
			return;

		// Example: color "red", style "bold", name "Doc" gives <html><body><p style="color :
		// red"><b>Doc</b></p></body></html>. The name is stripped of HTML first so an already
		// styled title is not nested. A style outside the four handled values leaves the title
		// unchanged.
		if ((indicate == true) && gdv.hasDocumentBeenViewed(document)) {

			String indicateString = (String) gdv.getClientProperty("Appearance.tab.color");
			String htmlColor = "<p style=\"color : "+indicateString+"\">";
			String indicateStyle = (String) gdv.getClientProperty("Appearance.tab.fontstyle");

			String title = PViewerUtilities.stripHtml(gdv.getDocName(document));

			if (indicateStyle.equalsIgnoreCase("bold")) {
				String styleString = "<html><body>"+htmlColor+"<b>"+title+"</b></p></body></html>";
				setStyledDocName(document, styleString);
			} else if (indicateStyle.equalsIgnoreCase("italic")) {
				String styleString = "<html><body>"+htmlColor+"<i>"+title+"</i></p></body></html>";
				setStyledDocName(document, styleString);
			} else if (indicateStyle.equalsIgnoreCase("bold_italic")) {
				String styleString = "<html><body>"+htmlColor+"<b><i>"+title+"</i></b></p></body></html>";
				setStyledDocName(document, styleString);
			} else if (indicateStyle.equalsIgnoreCase("plain")) {
				String styleString = "<html><body>"+htmlColor+title+"</p></body></html>";
				setStyledDocName(document, styleString);
			}
		} else {
				// Without indication, or for an unviewed document, the plain name is restored.
				gdv.getDocName(document);
				setStyledDocName(document, gdv.getDocName(document));
		}
	}

	/**
	 * Tooltip follows the viewed state. Nothing changes when the viewer is not found, giving index
	 * -1, or after dispose.
	 */
	private void setStyledDocName(CMBDocument document, String styledDocName) {
		PSingleDocViewer viewer = gdv.getViewer(document);
		int index = gdv.getViewerIndex(viewer);
		if ((index > -1) && (tabbedPane != null)){
			tabbedPane.setTitleAt(index, styledDocName);
			if (gdv.hasDocumentBeenViewed(document)) {
				tabbedPane.setToolTipTextAt(index, PViewerUtilities.getMessage("DocumentViewer.documentViewed"));
			} else {
				tabbedPane.setToolTipTextAt(index, PViewerUtilities.getMessage("DocumentViewer.documentNotViewed"));
			}
		}
	}

	/**
	 * Creates the view, scales its annotations, wraps it in a scroll pane, appends a tab and a
	 * thumbnail card, then applies viewed indication.
	 */
	public void addDocView(CMBDocument document, CMBAnnotationSet annotationSet, String docName, boolean selectInShow) {
		CMBAnnotationView annView = null;
		PSingleDocViewer viewer = gdv.getViewer(document);
		PFullSizeView docView = viewer.createFullSizeView(); 
		fullSizeViews.add(docView);
		if (annotationSet != null) {
			try { 
				if (document.getPage(1).isValid()) {
					double pageResolution = document.getPage(1).getPageXResolution();
					// Scale is preferred scale times display resolution over page 1's x
					// resolution, e.g. 0.5 * 96 / 200 = 0.24; any failure leaves the scale
					// untouched.
					annotationSet.setScaleFactor((document.getPreferredScale() * document.getDisplayResolution()) / pageResolution);
				}
			} catch (Exception e) {}
		}

		// Without annotation services or a set, the document is asked to show annotations itself
		// when it can.
		if (gdv.getAnnotationServices() == null || annotationSet == null) {
			try {
				if (document.getCanShowAnnotations()) {
					document.setShowAnnotations(true);
				}
			} catch (Exception e) { System.out.println(e);				}
		}

		JScrollPane scrollPane = new JScrollPane(docView);
		scrollPane.getVerticalScrollBar().setUnitIncrement(50);
		scrollPane.getHorizontalScrollBar().setUnitIncrement(50);

		// Viewport and scroll bars are made non-focusable so keyboard focus goes to the view
		// inside.
		scrollPane.getViewport().setFocusable(false);
		scrollPane.getHorizontalScrollBar().setFocusable(false);
		scrollPane.getVerticalScrollBar().setFocusable(false);


		if (docView instanceof PFullSizePageView)
			scrollPane.addComponentListener((PFullSizePageView) docView);

		if(docName == null)
			docName = new String("");
		
		// Tabs are appended at the end, which keeps tab index equal to fullSizeViews index.
		tabbedPane.addTab(docName, scrollPane);
		if (!tabbedPane.isEnabled())
			tabbedPane.setEnabled(true);

		if (selectInShow)
			tabbedPane.setSelectedComponent(scrollPane);

		if (docView instanceof PFullSizePageView) {
			// The page view receives mouse events from the tab strip; closeDocument removes it
			// again.
			tabbedPane.addMouseListener((PFullSizePageView) docView);
		}

		gdv.setupPageViewPopupMenus(docView);

		addThumbView(document, annView);

		// The "Appearance.tab.indicate" client property must hold a Boolean; unboxing fails
		// otherwise.
		boolean indicate = ((Boolean) gdv.getClientProperty("Appearance.tab.indicate")).booleanValue();
		if (gdv.hasDocumentBeenViewed(document)) {

			indicateDocument(document, indicate);
		}
		if (indicate == true) {
			int index = tabbedPane.indexOfComponent(scrollPane);
			if (gdv.hasDocumentBeenViewed(document)) {
				tabbedPane.setToolTipTextAt(index, PViewerUtilities.getMessage("DocumentViewer.documentViewed"));
			} else {
				tabbedPane.setToolTipTextAt(index, PViewerUtilities.getMessage("DocumentViewer.documentNotViewed"));
			}
		}

		gdv.reregisterKeyboardActions();
	}

	private void addThumbView(CMBDocument document, CMBAnnotationView annView) { 
		PSingleDocViewer viewer = gdv.getViewer(document);
		PThumbnailsView thumbnailView = viewer.getThumbnailsView();
		thumbnailView.setMultiSelectAllowed(gdv.isMultiplePageSelectionEnabled());
		thumbnailView.setDragDropAllowed(gdv.canDragDrop());
		
		gdv._setThumbsViewOrientation(thumbnailView); 
		
		// Setting null first makes sure the view takes the viewer's handler even if it held one
		// already.
		thumbnailView.setTransferHandler(null); 
		thumbnailView.setTransferHandler(gdv.getTransferHandler()); 

		JScrollPane thumbScrollPane = new JScrollPane(thumbnailView);

		thumbScrollPane.getViewport().setFocusable(false);
		thumbScrollPane.getHorizontalScrollBar().setFocusable(false);
		thumbScrollPane.getVerticalScrollBar().setFocusable(false);

		// One scroll unit is one thumbnail cell: e.g. width 100 + offset 10 = 110 across; height
		// 130 + offset 10 + label 12 + 4 = 156 down.
		thumbScrollPane.getHorizontalScrollBar().setUnitIncrement(thumbnailView.getThumbnailSize().width + thumbnailView.getThumbnailOffsets().width);
		thumbScrollPane.getVerticalScrollBar().setUnitIncrement(thumbnailView.getThumbnailSize().height + thumbnailView.getThumbnailOffsets().height + thumbnailView.getPageNumberStringBounds(0).height + 4);

		if (thumbnailView instanceof PThumbnailListView)
			thumbScrollPane.getViewport().addChangeListener((PThumbnailListView) thumbnailView);

		thumbnailsPanel.setVisible(gdv.areThumbnailsShowing());

		// Keyed by document.toString(), the same name activateThumbnailView shows.
		thumbnailsPanel.add(thumbScrollPane,document.toString()); 

		gdv.setupThumbnailPopupMenu(thumbnailView);
	}

	public void showThumbnails(boolean show) {
		if (gdv.getSelectedDocument() != null) {
			activateThumbnailView(gdv.getSelectedDocument());
		}
	}

	/**
	 * While suspended, tab changes no longer activate documents; resuming re-adds the listener
	 * only if absent.
	 */
	public void suspendDocSelectedEvents(boolean suspend) {
		if (suspend)
			tabbedPane.removeChangeListener(this);
		else
			addViewerTabbedPaneChangeListener();
	}


	/**
	 * With no tabs or no selection, thumbnails are hidden, tabs disabled, the viewed timer stopped
	 * and the selection cleared. Otherwise the tab index is used as the viewer index and
	 * activation goes through gdv.
	 */
	public void stateChanged(ChangeEvent event){
		int currentIndex = tabbedPane.getSelectedIndex();
		int tabCount = tabbedPane.getTabCount(); 

		if ((tabCount < 1) || (currentIndex < 0)) {
			thumbnailsPanel.setVisible(false);
			tabbedPane.setEnabled(false);
			gdv.stopDocViewedTimer();
			gdv.setSelectedViewer(null);
		} else {
			PSingleDocViewer viewer = gdv.getViewer(currentIndex);
			gdv.activateDocument(viewer.getDocModel().getDocument());
		}
	}

	/**
	 * Only full-size views get the cursor; thumbnails keep theirs.
	 */
	public void setCursor(Cursor cursor) {
		for (int i=0; i < fullSizeViews.size(); i++) {
			PFullSizeView view = (PFullSizeView)fullSizeViews.get(i);
			view.setCursor(cursor);
		}
	}
	/**
	 * Builds thumbnails only while they are showing; a failure is printed and ignored.
	 */
	private void buildThumbnails(CMBDocument document){
		PThumbnailsView thumbView = null;
		PSingleDocViewer viewer = gdv.getViewer(document);
		if (viewer != null) {
			thumbView = viewer.getThumbnailsView();
			if (thumbView != null){
				if (gdv.areThumbnailsShowing()) { 
					try {
						thumbView.buildThumbnails();
					} catch (Exception e) { 
						System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + e);
					}
				}
			}
		}
	}

	/**
	 * Assumes gdv knows the document; an index of -1 would make setTitleAt throw.
	 */
	public void setDocName(CMBDocument document, String docName) {
		int index = gdv.getViewerIndex(gdv.getViewer(document));
		tabbedPane.setTitleAt(index, docName);
	}

		
	
	/**
	 * For each scroll pane added to the tabs or the thumbnail cards, binds page navigation keys to
	 * the viewer's actions.
	 */
	private class EventHandler implements ContainerListener {
	    public void componentAdded(ContainerEvent e) {
	        if(e.getChild() instanceof JScrollPane)
	        {
		        JScrollPane component = (JScrollPane)e.getChild();
		        updateMap("page_prev", component);
		        updateMap("page_next", component);
		        updateMap("page_first", component);
		        updateMap("page_last", component);
		        if(gdv.isContinuousPaginationEnabled())
		        {
					updateMap("scrollUp", component);
					updateMap("scrollDown", component);
					// For full-size views under continuous pagination, the scroll pane's first
					// wheel listener is swapped for a MouseWheelHandler that wraps it.
					if(!(component.getViewport().getView() instanceof PThumbnailsView))
					{
						MouseWheelListener[] listeners = component.getMouseWheelListeners();
						component.removeMouseWheelListener(listeners[0]);
						component.addMouseWheelListener(new MouseWheelHandler(
								component, listeners[0]));
					}
				}
			}
		}
		/**
		 * Proceeds only when gdv defines the named action with an accelerator and binds that key.
		 * The action gdv maps to the keystroke is used, and it replaces the component's binding
		 * only where the component already binds the same key. The scroll bars get the same
		 * binding.
		 */
		private void updateMap(String keyName, JComponent component)
		{
			Action action = (Action) gdv.getActionMap().get(keyName);
			if(action == null)
			{
				return;
			}
			KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
			if(ks == null)
			{
				return;
			}
			Object value = gdv.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
			if(value == null || gdv.getActionForKeyStroke(ks) == null)
			{
				return;
			}
			action = (Action)gdv.getActionForKeyStroke(ks);
			String aName = null;
			if(action.getValue(Action.NAME) != null)
			{
				aName = (String)action.getValue(Action.NAME);
				value = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
				if(value != null)
				{
					component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, aName);
					component.getActionMap().put(aName, action);
					if(component instanceof JScrollPane)
					{
						JScrollPane scrollPane = (JScrollPane)component;
						scrollPane.getHorizontalScrollBar().
								getInputMap().
								put(ks, aName);
						scrollPane.getHorizontalScrollBar().
								getActionMap().
								put(aName, action);
						scrollPane.getVerticalScrollBar().
								getInputMap().
								put(ks, aName);
						scrollPane.getVerticalScrollBar().
								getActionMap().
								put(aName, action);
					}
				}
			}
		}
	    public void componentRemoved(ContainerEvent e) {
	    }
	}
	/**
	 * Turns wheel scrolling past a page edge into a page change: up at the top shows the previous
	 * page's bottom, down at the bottom shows the next page's top; elsewhere the default listener
	 * scrolls.
	 */
	private class MouseWheelHandler implements MouseWheelListener
	{
		JScrollPane scrollPane;
		MouseWheelListener defaultListener;
		public MouseWheelHandler(JScrollPane scrollPane, MouseWheelListener
			defaultListener)
		{
			this.scrollPane = scrollPane;
			this.defaultListener = defaultListener;			
		}
		public void mouseWheelMoved(MouseWheelEvent e) {
			JViewport viewport = scrollPane.getViewport();
			Rectangle visRect = viewport.getViewRect();
			Dimension vSize = viewport.getView().getSize();
			if (e.getWheelRotation() < 0) {
				if(viewport.getViewPosition().y <= 0)
				{
					if(gdv.canPrevPage())
					{
						gdv.prevPage();
						// Sizes are read again because the page change can resize the view; e.g.
						// height 1200 with 400 visible gives y 800, the bottom.
						visRect = viewport.getViewRect();
						vSize = viewport.getView().getSize();
						visRect.y = vSize.height - visRect.height;
						viewport.setViewPosition(visRect.getLocation());
					}
				}
				else
				{
					defaultListener.mouseWheelMoved(e);
				}
			} else {
			    // Example: view 1000 high, extent 400, position 600; 600 + 400 >= 1000, so the
			    // next page is shown.
			    if(viewport.getViewPosition().y + viewport.getExtentSize().height >=
			    	viewport.getViewSize().height)
			    {
					if(gdv.canNextPage())
					{
						gdv.nextPage();
						visRect = viewport.getViewRect();
						visRect.y = 0;
						viewport.setViewPosition(visRect.getLocation());
					}
				}
				else
				{
					defaultListener.mouseWheelMoved(e);
				}
			} 
		}
	}

	/**
	 * Sizes the panel for one thumbnail of the selected view plus padding, borders, scroll bars
	 * and the page-number label; 0x0 while that view has no scroll pane.
	 */
	private class PThumbnailsPanel extends JPanel {
		public Dimension getPreferredSize(){
			Dimension aDim = new Dimension(0,0);
			PThumbnailsView thumbnailView = gdv.getSelectedThumbnailView();
			if ((thumbnailView != null) && 
				(thumbnailView.getParent() != null) && 
				(thumbnailView.getParent().getParent() != null)) {
				JScrollPane thumbScrollPane = (JScrollPane) thumbnailView.getParent().getParent();
		
				Insets scrollInsets = null;
				if( thumbScrollPane.getBorder() == null )
					scrollInsets = new Insets( 0, 0, 0, 0 );
				else
					scrollInsets = thumbScrollPane.getBorder().getBorderInsets( thumbScrollPane );
		
		
				Dimension pageNumStringBounds = thumbnailView.getPageNumberStringBounds(0);
				
				Dimension pageNumStringOffset = new Dimension(4, 4);
		
				Insets borderInsets;
				if (thumbnailView.getBorder() != null) {
					borderInsets = thumbnailView.getBorder().getBorderInsets(thumbnailView);
				} else {
					borderInsets = new Insets(0,0,0,0);
				}
		
				Dimension thumbnailViewSize = new Dimension(thumbnailView.getThumbnailSize().width + 20 + borderInsets.left + borderInsets.right,
							thumbnailView.getThumbnailSize().height + 20 +  borderInsets.top + borderInsets.bottom);
		
				// Example with no borders and 17-pixel scroll bars: thumbnail 100x130 with a
				// 12-pixel label gives 100+20+17 = 137 wide and 130+20+17+12+4 = 183 high.
				aDim = new Dimension(thumbnailViewSize.width +
							thumbScrollPane.getVerticalScrollBar().getPreferredSize().width + 
							scrollInsets.left + scrollInsets.right,
							thumbnailViewSize.height + 
							thumbScrollPane.getHorizontalScrollBar().getPreferredSize().height + 
							scrollInsets.top + scrollInsets.bottom + 
							pageNumStringBounds.height +
							pageNumStringOffset.height);
			}
			return aDim; 

		}		
		
	}

	public JPanel getFindPanel() {
		return findPanel;
	}
	
	public void showFindPanel(boolean show) {
		findPanel.setVisible(show);
	}

}
