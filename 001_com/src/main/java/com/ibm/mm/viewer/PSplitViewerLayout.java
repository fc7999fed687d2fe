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
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.border.Border;

class PSplitViewerLayout extends PViewerLayout {
	/** The Container for our split pane stuff. */
	private JPanel mainPanel;
	/** The main split pane. */
	private JSplitPane splitPane;
	/** The thumbnails panel. */
	private PThumbnailsPanel thumbnailsPanel;
	/** Main panel to the left side of the split pane. */
	private JPanel leftPanel;
	/** Main panel to the right side of the split pane. */
	private JPanel rightPanel;
	/** Combo box to choose the left document to view. */
	private JComboBox leftComboBox;
	/** Combo box to choose the right document to view. */
	private JComboBox rightComboBox;
	private ComboBoxCellRenderer comboBoxCellRenderer;
	/** CardLayout to manage the viewer panels. */
	private CardLayout leftCardLayout;
	/** CardLayout to manage the viewer panels. */
	private CardLayout rightCardLayout;
	private JPanel leftCardPanel;
	private JPanel rightCardPanel;
	/** An array of left fullsize views. */
	private ArrayList leftFullSizeViews;
	/** An array of right fullsize views. */
	private ArrayList rightFullSizeViews;
	private CMBGenericDocViewer gdv;
	/** Boolean to signify whether a horizontal or a vertical split has been
	 * chosen. */
	private boolean horizontalSplit;
	private Box northPanel;
	private Box southPanel;
	private Box eastPanel;
	private Box westPanel;
	/** Event handler instance. */
	private EventHandler eventHandler = new EventHandler();
	private LeftPaneFocusListener leftPaneFocusListener = new LeftPaneFocusListener();
	private RightPaneFocusListener rightPaneFocusListener = new RightPaneFocusListener();
	/** True if current full-size view is the left one. */
	private boolean leftPaneHasFocus = true;
	/** Whether or not we ignore item events. */
	private boolean ignoreItemEvents = false;
	/** Whether we currently want to indicate documents or not. */
	private boolean indicate;

	/**
	 * Constructor for the PSplitViewerLayout class. Sets up all the GUI
	 * components and installs listeners for them.
	 * @param gdv GenericDocViewer that will display the view.
	 * @param horizontalSplit True for a horizontal split, false for a vertical
	 *  split.
	 */
	public PSplitViewerLayout(CMBGenericDocViewer gdv, boolean horizontalSplit) {
		leftFullSizeViews = new ArrayList();
		rightFullSizeViews = new ArrayList();
		northPanel = Box.createVerticalBox();
		southPanel = Box.createVerticalBox();
		eastPanel = Box.createHorizontalBox();
		westPanel = Box.createHorizontalBox();
		this.gdv = gdv;
		this.horizontalSplit = horizontalSplit;
		gdv.currentLayout = this;
		// Focus requests on the whole layout go to the combo box of whichever pane last had focus.
		mainPanel = new JPanel() {
			public void requestFocus() {
				if (leftPaneHasFocus)
					leftComboBox.requestFocus();
				else
					rightComboBox.requestFocus();
			}
		};
		mainPanel.setLayout(new BorderLayout());
		splitPane = new JSplitPane();
		// Extra space on resize is split evenly between the two panes.
		splitPane.setResizeWeight(0.5);
		if (horizontalSplit)
			splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		else
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		leftPanel = new JPanel(new BorderLayout());
		// Zero minimum sizes let the divider be dragged all the way to either edge.
		leftPanel.setMinimumSize(new Dimension(0, 0));
		rightPanel = new JPanel(new BorderLayout());
		rightPanel.setMinimumSize(new Dimension(0, 0));
		leftComboBox = new JComboBox();
		rightComboBox = new JComboBox();
		leftComboBox.setName("LeftComboBox");
		rightComboBox.setName("RightComboBox");
		comboBoxCellRenderer = new ComboBoxCellRenderer();
		leftComboBox.setRenderer(comboBoxCellRenderer);
		rightComboBox.setRenderer(comboBoxCellRenderer);
		leftCardLayout = new CardLayout();
		rightCardLayout = new CardLayout();
		leftCardPanel = new JPanel(leftCardLayout);
		rightCardPanel = new JPanel(rightCardLayout);
		leftCardPanel.setName("LeftCardPanel");
		rightCardPanel.setName("RightCardPanel");
		leftCardPanel.addContainerListener(eventHandler);
		rightCardPanel.addContainerListener(eventHandler);
		leftPanel.add(leftComboBox, BorderLayout.NORTH);
		rightPanel.add(rightComboBox, BorderLayout.NORTH);
		leftPanel.add(leftCardPanel, BorderLayout.CENTER);
		rightPanel.add(rightCardPanel, BorderLayout.CENTER);
		splitPane.setLeftComponent(leftPanel);
		splitPane.setRightComponent(rightPanel);
		thumbnailsPanel = new PThumbnailsPanel();
		thumbnailsPanel.setLayout(new CardLayout());
		thumbnailsPanel.addContainerListener(eventHandler);
		// Any position other than North, South or East, including an unrecognised one, puts the
		// thumbnails on the West side.
		if (gdv.getThumbnailsPosition().equalsIgnoreCase("North")) {
			northPanel.add(thumbnailsPanel);
		} else if (gdv.getThumbnailsPosition().equalsIgnoreCase("South")) {
			southPanel.add(thumbnailsPanel);
		} else if (gdv.getThumbnailsPosition().equalsIgnoreCase("East")) {
			eastPanel.add(thumbnailsPanel);
		} else {
			westPanel.add(thumbnailsPanel);
		}
		mainPanel.add(northPanel, BorderLayout.NORTH);
		mainPanel.add(eastPanel, BorderLayout.EAST);
		mainPanel.add(westPanel, BorderLayout.WEST);
		mainPanel.add(southPanel, BorderLayout.SOUTH);
		mainPanel.add(splitPane, BorderLayout.CENTER);
		// the surrounding containers should not take focus
		this.northPanel.setFocusable(false);
		this.southPanel.setFocusable(false);
		this.eastPanel.setFocusable(false);
		this.westPanel.setFocusable(false);
		this.thumbnailsPanel.setFocusable(false);
		// With no viewers there is nothing to split; addDocView enables the pane again.
		if (gdv.getViewerCount() == 0) {
			splitPane.setEnabled(false);
		}
		leftFullSizeViews = new ArrayList();
		rightFullSizeViews = new ArrayList();
		PSingleDocViewer selectedViewer = gdv.getSelectedViewer();
		for (int i = 0; i < gdv.getViewerCount(); i++) {
			PSingleDocViewer viewer = gdv.getViewer(i);
			
			this.addDocView(
				viewer.getDocModel().getDocument(),
				viewer.getDocModel().getAnnotationSet(),
				viewer.getDocModel().getDocName(),
				viewer == selectedViewer);
			this.buildThumbnails(viewer.getDocModel().getDocument());
		}
		// At start, the selected document is shown in both panes.
		if (gdv.getSelectedDocument() != null) {
			activateDocument(gdv.getSelectedDocument(), true);
		}
		// Listeners are added only after the initial documents are shown, so the combo selections
		// made above do not trigger focus or item handling.
		leftComboBox.addFocusListener(leftPaneFocusListener);
		rightComboBox.addFocusListener(rightPaneFocusListener);
		leftComboBox.addItemListener(new ComboBoxItemListener());
		rightComboBox.addItemListener(new ComboBoxItemListener());
		// Enter moves keyboard focus from the combo boxes into the selected document view.
		ActionListener enterViewAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PDocView view = PSplitViewerLayout.this.gdv.getSelectedView();
				if (view != null) {
					view.requestFocus();
				}
			}
		};
		KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
		mainPanel.registerKeyboardAction(enterViewAction, enterKey, JComponent.WHEN_IN_FOCUSED_WINDOW);
  	mainPanel.registerKeyboardAction(enterViewAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	/**
	 * This method will set the split type (horizontal/vertical split).
	 * @param horizontalSplit True for a horizontal split, false for
	 * a vertical split.
	 */
	public void setHorizontalSplit(boolean horizontalSplit) {
		this.horizontalSplit = horizontalSplit;
		if (horizontalSplit)
			splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		else
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		// Re-places the divider to suit the new orientation.
		splitPane.resetToPreferredSizes();
	}

	@Override
	public int getViewType() {
		// 1 for a horizontal split, 2 for a vertical one.
		if (this.horizontalSplit)
			return 1;
		else
			return 2;
	}

	@Override
	public JComponent getViewerComponent() {
		return mainPanel;
	}

	@Override
	public void dispose() {
		// Each view is destroyed through the viewer that created it.
		for (int i = 0; i < leftFullSizeViews.size(); i ++) {
			PFullSizeView fullSizeView = (PFullSizeView) leftFullSizeViews.get(i);
			fullSizeView.getViewer().destroyFullSizeView(fullSizeView);
		}
		leftFullSizeViews.clear();
		for (int i = 0; i < rightFullSizeViews.size(); i ++) {
			PFullSizeView fullSizeView = (PFullSizeView) rightFullSizeViews.get(i);
			fullSizeView.getViewer().destroyFullSizeView(fullSizeView);
		}
		rightFullSizeViews.clear();
		mainPanel.removeAll();
		// After this the layout's panels are null, and the instance cannot be shown again.
		mainPanel = null;
		eastPanel.removeAll();
		eastPanel = null;
		northPanel.removeAll();
		northPanel = null;
		southPanel.removeAll();
		southPanel = null;
		westPanel.removeAll();
		westPanel = null;
		splitPane.removeAll();
		splitPane = null;
	}

	@Override
	public void registerKeyboardAction(Action action, KeyStroke keystroke, int inputMapID) {
		// A null keystroke is ignored, and unmodified F6 and F8 are left unbound here.
		if (keystroke == null) {
			return;
		}
		// if the F8 key is pressed, this method does not have to do anything
		if ((keystroke.getKeyCode() == KeyEvent.VK_F8) && (keystroke.getModifiers() == 0)) {
			return;
		}
		if ((keystroke.getKeyCode() == KeyEvent.VK_F6) && (keystroke.getModifiers() == 0)) {
			return;
		}
		// The action's NAME is the action-map key, so two actions with the same name replace each
		// other.
		String aCommand = (String) action.getValue(Action.NAME);
		this.splitPane.getInputMap(inputMapID).put(keystroke, aCommand);
		this.splitPane.getActionMap().put(aCommand, action);
		// Unmodified Enter and arrow keys are not bound on the combo boxes, so the boxes keep
		// their own list navigation. With a modifier, these keys are bound there too.
		if (((keystroke.getKeyCode() != KeyEvent.VK_ENTER) && (keystroke.getKeyCode() != KeyEvent.VK_UP) && (keystroke.getKeyCode( ) != KeyEvent.VK_DOWN) && (keystroke.getKeyCode() != KeyEvent.VK_LEFT) && (keystroke.getKeyCode( ) != KeyEvent.VK_RIGHT)) 
		|| !(keystroke.getModifiers() == 0)) {
			this.leftComboBox.getInputMap(inputMapID).put(keystroke, aCommand);
			this.leftComboBox.getActionMap().put(aCommand, action);
			this.rightComboBox.getInputMap(inputMapID).put(keystroke, aCommand);
			this.rightComboBox.getActionMap().put(aCommand, action);
		}
		// Views added later get these bindings through gdv.reregisterKeyboardActions in
		// addDocView.
		for (int i = 0; i < leftFullSizeViews.size(); i++) {
			PFullSizeView view = (PFullSizeView) leftFullSizeViews.get(i);
			view.getInputMap(inputMapID).put(keystroke, aCommand);
			view.getActionMap().put(aCommand, action);
		}
		for (int i = 0; i < rightFullSizeViews.size(); i++) {
			PFullSizeView view = (PFullSizeView) rightFullSizeViews.get(i);
			view.getInputMap(inputMapID).put(keystroke, aCommand);
			view.getActionMap().put(aCommand, action);
		}
	}

	@Override
	public void activateDocument(CMBDocument document) {
		this.activateDocument(document, false);
	}
	
	/**
	 * Select the specified document. Use the activateAllViews flag to
	 * tell it to activate both views in the case of the split view layout.
	 * @param document Document object of the document to select.
	 * @param activateAllViews True if you want to activate all views
	 *  in the layout.
	 */
	private void activateDocument(CMBDocument document, boolean activateAllViews) {
		// The focus owner is captured before the panes change, so focus can follow into the new
		// view.
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component c = focusManager.getFocusOwner();
		// Exactly one document model ends up active: all are cleared, then the chosen one is set.
		for (int i = 0; i < gdv.getViewerCount(); i++) {
			PSingleDocViewer v = gdv.getViewer(i);
			v.getDocModel().setActiveDocument(false);
		}
		PSingleDocViewer viewer = gdv.getViewer(document);
		gdv.setSelectedViewer(viewer);
		viewer.getDocModel().setActiveDocument(true);
		int firstViewIndex;
		int lastViewIndex;
		// Pane index 0 is the left pane and 1 the right. The constructor shows the document in
		// both panes; later calls show it only in the focused pane.
		if (activateAllViews) {
			firstViewIndex = 0;
			lastViewIndex = 1;
		} else if (leftPaneHasFocus) {
			firstViewIndex = 0;
			lastViewIndex = 0;
		} else {
			firstViewIndex = 1;
			lastViewIndex = 1;
		}
		for (int i = firstViewIndex; i <= lastViewIndex; i++) {
			viewer.getFullSizeView(i);
			try {
				if (i == 0) {
					leftCardLayout.show(leftCardPanel, "Left" + viewer.getDocModel().hashCode());
					leftComboBox.setSelectedItem(viewer.getDocModel());
				} else {
					rightCardLayout.show(rightCardPanel, "Right" + viewer.getDocModel().hashCode());
					rightComboBox.setSelectedItem(viewer.getDocModel());
				}
				// Focus moves into the new view only when a page view held it before.
				if (c instanceof PFullSizePageView) {
					this.getSelectedFullSizeView().requestFocusInWindow();
				}
			} catch (Exception e) {
				ViewerLogger.logError(this, "activateDocument", e);
			}
			gdv.checkToIndicateDocument();
		}
		// set this view as the active view
		this.getSelectedFullSizeView().setViewStateIntoModel();
		// show thumbnails for current document
		this.activateThumbnailView(document);
		if (gdv.getAnnotationServices() != null && gdv.getSelectedAnnotationSet() != null) {
			PFullSizeView docView = this.getSelectedFullSizeView();
			if (docView instanceof PFullSizePageView) {
				PFullSizePageView pageView = (PFullSizePageView) docView;
				if (pageView.getAnnotationView() != null) {
					gdv.getAnnotationServices().setAnnotationView(pageView.getAnnotationView(), pageView.getAnnotationView().getModel());
				}
			}
		}
		((PPageModel) this.getSelectedFullSizeView().getDocModel()).activeFullSizeView = (PFullSizePageView) this.getSelectedFullSizeView();
		// Listeners are told last, after the panes, thumbnails and annotation view reflect the new
		// document.
		gdv.fireCMBDocSelectedEvent(document);
	}
	
	/**
	 * Activate the thumbnail view for the specified document object.
	 * @param document Document object.
	 */
	private void activateThumbnailView(CMBDocument document) {
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Component c = focusManager.getFocusOwner();
		PThumbnailsView thumbView = null;
		{
			PSingleDocViewer viewer = gdv.getViewer(document);
			if (viewer != null) {
				thumbView = (viewer.getThumbnailsView());
				// For a temporary selected view, thumbnail display is switched off and nothing
				// else here changes.
				if (gdv.isSelectedViewTemporary()) {
					thumbView.setDisplayNeeded(false);
					return; 
				}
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
					// thumbnail view display needs to be set false if viewer is supposed to be closed
					thumbView.setDisplayNeeded(gdv.areThumbnailsShowing());
					CardLayout currThumbLayout = (CardLayout) thumbnailsPanel.getLayout();
					// Thumbnail cards are keyed by document.toString(), matching the key used in
					// addThumbView.
					currThumbLayout.show(thumbnailsPanel, document.toString());
					// re-acquire focus in the thumbnail view if it had it
					if (c != null && c.getParent() instanceof PThumbnailListView) {
						thumbView.requestFocus();
					}
				}
				gdv.revalidate();
				// configure view's scroll pane to listen to scrolling (section view)
				PFullSizeView currentFullSizeView;
				if (leftPaneHasFocus) {
					currentFullSizeView = (PFullSizePageView) viewer.getFullSizeView(0);
				} else {
					currentFullSizeView = (PFullSizePageView) viewer.getFullSizeView(1);
				}
				// A full-size view sits in a viewport inside a scroll pane, hence the two
				// getParent calls.
				JScrollPane scrollPane = (JScrollPane) currentFullSizeView.getParent().getParent();
				if (currentFullSizeView instanceof PFullSizePageView) {
					scrollPane.getViewport().removeChangeListener((PFullSizePageView) currentFullSizeView);
					scrollPane.getViewport().addChangeListener((PFullSizePageView) currentFullSizeView);
				}
			}
		}
	}

	@Override
	public void closeDocument(CMBDocument document, boolean activate) {
		final String methodName = "closeDocument";
		PSingleDocViewer viewer = gdv.getViewer(document);
		// remove viewer page view as mouse listener from the splitpane
		if (viewer instanceof PPageViewer) {
			splitPane.removeMouseListener((PFullSizePageView) viewer.getFullSizeView(0));
			splitPane.removeMouseListener((PFullSizePageView) viewer.getFullSizeView(1));
			leftComboBox.removeMouseListener((PFullSizePageView) viewer.getFullSizeView(0));
			rightComboBox.removeMouseListener((PFullSizePageView) viewer.getFullSizeView(1));
		}
		// Both view lists are indexed like gdv's viewers, so one index picks the document's left
		// and right views. An index out of range is logged, and the rest of the close is skipped.
		try {
			PThumbnailsView thumbView = viewer.getThumbnailsView();
			JScrollPane scrollPane = (JScrollPane) thumbView.getParent().getParent();
			int index = gdv.getViewerIndex(viewer);
			PFullSizeView leftView = (PFullSizeView) leftFullSizeViews.get(index);
			// Each view's scroll pane is removed as a card, and the model is removed from that
			// pane's combo box.
			leftCardLayout.removeLayoutComponent(leftView.getParent().getParent());
			leftCardPanel.remove(leftView.getParent().getParent());
			leftComboBox.removeItem(viewer.getDocModel());
			PFullSizeView rightView = (PFullSizeView) rightFullSizeViews.get(index);
			rightCardLayout.removeLayoutComponent(rightView.getParent().getParent());
			rightCardPanel.remove(rightView.getParent().getParent());
			rightComboBox.removeItem(viewer.getDocModel());
			leftFullSizeViews.remove(index);
			rightFullSizeViews.remove(index);
			thumbnailsPanel.remove(scrollPane);
			// With at most one viewer counted, the thumbnails panel and any undocked thumbnail
			// window are hidden.
			if (gdv.getViewerCount() <= 1) {
				thumbnailsPanel.setVisible(false);
				if (! gdv.areThumbnailsDocked()) {
					if (gdv.thumbnailWindow != null)
						gdv.thumbnailWindow.setVisible(false);
				}
			}
			// After a removal, each pane shows the card of its combo box's current selection. This
			// is skipped when no views remain, since the selection would be null.
			if (leftFullSizeViews.size() > 0) {
				PDocModel model = (PDocModel) leftComboBox.getSelectedItem();
				leftCardLayout.show(leftCardPanel, "Left" + model.hashCode());
				model = (PDocModel) rightComboBox.getSelectedItem();
				rightCardLayout.show(rightCardPanel, "Right" + model.hashCode());
			}
			gdv.validate();
		} catch (IndexOutOfBoundsException e) {
			ViewerLogger.logError(this, methodName, e);
		}
	}
	
	/**
	 * Get the thumbnails panel.
	 * @return The thumbnails panel.
	 */
	@Override
	public JPanel getThumbnailsPanel() {
		return thumbnailsPanel;
	}
	
	/**
	 * Set the position of the thumbnails panel.
	 * Valid positions are "North", "South", "East", "West"
	 * Case is ignored.
	 * @param thumbnailsPosition String value of the position to assign.
	 */
	@Override
	public void setThumbnailsPosition(String thumbnailsPosition) {
		mainPanel.remove(thumbnailsPanel);
		// An unrecognised position leaves the thumbnails where they were, but the orientation
		// below is still set.
		if (thumbnailsPosition.equalsIgnoreCase("North")) {
			northPanel.add(thumbnailsPanel);
		} else if (thumbnailsPosition.equalsIgnoreCase("South")) {
			southPanel.add(thumbnailsPanel);
		} else if (thumbnailsPosition.equalsIgnoreCase("East")) {
			eastPanel.add(thumbnailsPanel);
		} else if (thumbnailsPosition.equalsIgnoreCase("West")) {
			westPanel.add(thumbnailsPanel);
		}
		for (int i = 0; i < gdv.getViewerCount(); i++) {
			PSingleDocViewer viewer = gdv.getViewer(i);
			PThumbnailsView thumbnailView = viewer.getThumbnailsView();
			// need to change the thumbs orientation based on position
			if (thumbnailsPosition.equalsIgnoreCase("North") || thumbnailsPosition.equalsIgnoreCase("South")) {
				thumbnailView.setOrientation(0);
			} else {
				thumbnailView.setOrientation(1);
			}
		}
		gdv.revalidate();
	}
	
	@Override
	public void setTabPlacement(int position) {
		// This layout has no tabs, so tab placement is ignored.
		return;
	}
	
	/**
	 * Get the scroll pane holding the left full size view.
	 * @return The scroll pane holding the left full size view.
	 */
	private JScrollPane getLeftScrollPane() {
		// CardLayout keeps only the shown card visible, so the visible child is the pane on
		// display. Returns null when the panel has no cards.
		Component[] leftComponents = leftCardPanel.getComponents();
		JScrollPane leftScrollPane = null;
		for (int i = 0; i < leftComponents.length; i++) {
			if (leftComponents[i].isVisible())
				leftScrollPane = (JScrollPane) leftComponents[i];
		}
		return leftScrollPane;
	}
	
	/**
	 * Get the scroll pane holding the right full size view.
	 * @return The scroll pane holding the right full size view.
	 */
	private JScrollPane getRightScrollPane() {
		Component[] rightComponents = rightCardPanel.getComponents();
		JScrollPane rightScrollPane = null;
		for (int i = 0; i < rightComponents.length; i++) {
			if (rightComponents[i].isVisible())
				rightScrollPane = (JScrollPane) rightComponents[i];
		}
		return rightScrollPane;
	}

	public void setBorder(Border border) {
		mainPanel.setBorder(border);
	}
	
	/**
	 * Get the unselected full size view.
	 * @return The unselected full size view.
	 */
	@Override
	public PFullSizeView getOtherFullSizeView() {
		// Returns the view in the pane that does not have focus, or null if that pane has no card.
		PFullSizeView unselectedView = null;
		if (! leftPaneHasFocus) {
			JScrollPane leftScrollPane = getLeftScrollPane();
			if (leftScrollPane != null)
				unselectedView = (PFullSizeView) leftScrollPane.getViewport().getView();
		} else {
			JScrollPane rightScrollPane = getRightScrollPane();
			if (rightScrollPane != null)
				unselectedView = (PFullSizeView) rightScrollPane.getViewport().getView();
		}
		return unselectedView;
	}
	
	/**
	 * Get the selected full size view.
	 * @return The selected full size view.
	 */
	@Override
	public PFullSizeView getSelectedFullSizeView() {
		// Same visible-card lookup as getLeftScrollPane and getRightScrollPane, applied to the
		// pane that has focus.
		PFullSizeView selectedView = null;
		if (leftPaneHasFocus) {
			Component[] leftComponents = leftCardPanel.getComponents();
			JScrollPane leftScrollPane = null;
			for (int i = 0; i < leftComponents.length; i++) {
				if (leftComponents[i].isVisible())
					leftScrollPane = (JScrollPane) leftComponents[i];
			}
			if (leftScrollPane != null)
				selectedView = (PFullSizeView) leftScrollPane.getViewport().getView();
		} else {
			Component[] rightComponents = rightCardPanel.getComponents();
			JScrollPane rightScrollPane = null;
			for (int i = 0; i < rightComponents.length; i++) {
				if (rightComponents[i].isVisible())
					rightScrollPane = (JScrollPane) rightComponents[i];
			}
			if (rightScrollPane != null)
				selectedView = (PFullSizeView) rightScrollPane.getViewport().getView();
		}
		return selectedView;
	}
	
	/**
	 * This method is called when we want to change whether or not we
	 * should indicate a "viewed" document.
	 */
	@Override
	public void indicateDocument(CMBDocument document, boolean newIndicate) {
		// The flag applies to every entry in both combo boxes, not only the given document. The
		// repaint lets the renderer pick it up.
		indicate = newIndicate;
		leftComboBox.repaint();
		rightComboBox.repaint();
	}
	
	/**
	 * Return the document name with style-formatting applied to it as
	 * HTML so that the JComboBox can show it appropriately (indicated bold
	 * or red, etc.).
	 *
	 * @param model The model of the document in question.
	 * @param selected True if the document is selected.
	 *
	 * @return The document name with style information applied.
	 */
	private String getStyledDocName(PDocModel model, boolean selected) {
		// A null model yields an empty label.
		if (model == null)
			return "";
		// Viewed documents are wrapped in HTML so the label renders the configured color and font
		// style. A selected row gets no color, so it keeps the highlight colors. A style other
		// than bold, italic or bold_italic leaves the name unstyled but still wrapped.
		String styleString;
		// if indicating is turned on and the document has been viewed,
		// then get the document name with our chosen style attribute applied
		if (indicate && gdv.hasDocumentBeenViewed(model.getDocument())) {
			// get the HTML text for the style information
			String indicateString = (String) gdv.getClientProperty("Appearance.tab.color");
			// set the color
			String htmlColor = "";
			if (! selected) {
				htmlColor = "<p style=\"color : " + indicateString + "\">";
			}
			// get the indication style
			String indicateStyle = (String) gdv.getClientProperty("Appearance.tab.fontstyle");
			// get the original document name and strip any formatting
			String title = PViewerUtilities.stripHtml(model.getDocName());
			// apply the style to the "title"
			if (indicateStyle.equalsIgnoreCase("bold")) {
				title  = "<b>" + title + "</b>";
			} else if (indicateStyle.equalsIgnoreCase("italic")) {
				title  = "<i>" + title + "</i>";
			} else if (indicateStyle.equalsIgnoreCase("bold_italic")) {
				title  = "<b><i>" + title + "</i></b>";
			}
			styleString = "<html><body>" + htmlColor + title + "</p></body></html>";
		} else {
			styleString = model.getDocName();
		}
		return styleString;
	}

	/**
	 * Add a full size view as well as associated components, such as
	 * the thumbnail view(s) and/or annotation view(s).
	 * @param docName Name of the document/page object.
	 * @param selectInShow True if this document/page should be activated
	 *  automatically.
	 */
	@Override
	public void addDocView(
		CMBDocument document,
		CMBAnnotationSet annotationSet,
		String docName,
		boolean selectInShow) {
		CMBAnnotationView annView = null;

		PSingleDocViewer viewer = gdv.getViewer(document);
		// create the full size views and their associated scrollpanes
		PFullSizeView leftDocView = viewer.createFullSizeView();
		leftDocView.setName("LeftDocView");
		leftFullSizeViews.add(leftDocView);
		PFullSizeView rightDocView = viewer.createFullSizeView();
		rightDocView.setName("RightDocView");
		rightFullSizeViews.add(rightDocView);
		if (annotationSet != null) {
			try {
				// Annotations scale with the page display: preferred scale times display
				// resolution, divided by the first page's X resolution. Example: 1.0 × 96 / 300
				// gives 0.32. Any failure leaves the scale as it was.
				double pageResolution = document.getPage(1).getPageXResolution();
				annotationSet.setScaleFactor((document.getPreferredScale()
						* document.getDisplayResolution()) / pageResolution);
			} catch (Exception e) {

			}
		}
		// initialize annotations for local annotation display
		if (gdv.getAnnotationServices() == null || annotationSet == null) {
			// Without annotation services or an annotation set, the document shows its own
			// annotations when it can.
			try {
				if (document.getCanShowAnnotations()) {
					document.setShowAnnotations(true);
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		JScrollPane leftScrollPane = new JScrollPane(leftDocView);
		// The default scroll bar models are replaced by locking models that start from their
		// current state. Orientation 1 is vertical and 0 is horizontal.
		DefaultBoundedRangeModel defaultVModel = (DefaultBoundedRangeModel) leftScrollPane.getVerticalScrollBar().getModel();
		DefaultBoundedRangeModel defaultHModel = (DefaultBoundedRangeModel) leftScrollPane.getHorizontalScrollBar().getModel();
		ScrollPaneBoundedRangeModel leftVModel = new ScrollPaneBoundedRangeModel("LeftModel", defaultVModel, 1);
		ScrollPaneBoundedRangeModel leftHModel = new ScrollPaneBoundedRangeModel("LeftModel", defaultHModel, 0);
		leftScrollPane.getVerticalScrollBar().setModel(leftVModel);
		leftScrollPane.getHorizontalScrollBar().setModel(leftHModel);
		leftScrollPane.setName("LeftScrollPane");
		JScrollPane rightScrollPane = new JScrollPane(rightDocView);
		rightScrollPane.setName("RightScrollPane");
		defaultVModel = (DefaultBoundedRangeModel) rightScrollPane.getVerticalScrollBar().getModel();
		defaultHModel = (DefaultBoundedRangeModel) rightScrollPane.getHorizontalScrollBar().getModel();
		ScrollPaneBoundedRangeModel rightVModel = new ScrollPaneBoundedRangeModel("RightModel", defaultVModel, 1);
		ScrollPaneBoundedRangeModel rightHModel = new ScrollPaneBoundedRangeModel("RightModel", defaultHModel, 0);
		rightScrollPane.getVerticalScrollBar().setModel(rightVModel);
		rightScrollPane.getHorizontalScrollBar().setModel(rightHModel);
		// Each arrow click scrolls 50 pixels.
		leftScrollPane.getVerticalScrollBar().setUnitIncrement(50);
		leftScrollPane.getHorizontalScrollBar().setUnitIncrement(50);
		rightScrollPane.getVerticalScrollBar().setUnitIncrement(50);
		rightScrollPane.getHorizontalScrollBar().setUnitIncrement(50);
		// the viewports and scroll bars should not take focus
		leftScrollPane.getViewport().setFocusable(false);
		leftScrollPane.getHorizontalScrollBar().setFocusable(false);
		leftScrollPane.getVerticalScrollBar().setFocusable(false);
		rightScrollPane.getViewport().setFocusable(false);
		rightScrollPane.getHorizontalScrollBar().setFocusable(false);
		rightScrollPane.getVerticalScrollBar().setFocusable(false);
		if (leftDocView instanceof PFullSizePageView) {
			leftScrollPane.addComponentListener((PFullSizePageView) leftDocView);
			rightScrollPane.addComponentListener((PFullSizePageView) rightDocView);
		}
		if (docName == null)
			docName = new String("");
		// Card names are "Left" or "Right" plus the model's hash code. They must match the names
		// used in activateDocument and closeDocument.
		leftCardPanel.add("Left" + viewer.getDocModel().hashCode(), leftScrollPane);
		rightCardPanel.add("Right" + viewer.getDocModel().hashCode(), rightScrollPane);
		leftComboBox.addItem(viewer.getDocModel());
		rightComboBox.addItem(viewer.getDocModel());
		if (! splitPane.isEnabled())
			splitPane.setEnabled(true);
		// Only the pane that has focus switches to a newly selected document.
		if (selectInShow) {
			if (leftPaneHasFocus) {
				leftComboBox.setSelectedItem(viewer.getDocModel());
				leftCardLayout.show(leftCardPanel, "Left" + viewer.getDocModel().hashCode());
			} else {
				rightComboBox.setSelectedItem(viewer.getDocModel());
				rightCardLayout.show(rightCardPanel, "Right" + viewer.getDocModel().hashCode());
			}
		}
		// add listeners for both full size views; add combo box mouse listener
		if (leftDocView instanceof PFullSizePageView) {
			leftComboBox.addMouseListener((PFullSizePageView) leftDocView);
			leftDocView.addFocusListener(leftPaneFocusListener);
			rightComboBox.addMouseListener((PFullSizePageView) rightDocView);
			rightDocView.addFocusListener(rightPaneFocusListener);
		}
		gdv.setupPageViewPopupMenus(leftDocView);
		gdv.setupPageViewPopupMenus(rightDocView);
		this.addThumbView(document, annView);
		if (gdv.hasDocumentBeenViewed(document)) {
			boolean indicate = ((Boolean) gdv.getClientProperty("Appearance.tab.indicate")).booleanValue();
			indicateDocument(document, indicate);
		}
		// via this call this new full size view is getting the viewer's
		// registered key strokes as well
		gdv.reregisterKeyboardActions();
	}
	
	/**
	 * Add a thumbnail view.
	 * @param document Document object to add it for.
	 * @param annView Annotation view that is associated with this document.
	 */
	private void addThumbView(CMBDocument document, CMBAnnotationView annView) {
		PSingleDocViewer viewer = gdv.getViewer(document);
		PThumbnailsView thumbnailView = viewer.getThumbnailsView();
		thumbnailView.setMultiSelectAllowed(gdv.isMultiplePageSelectionEnabled());
		thumbnailView.setDragDropAllowed(gdv.canDragDrop());
		gdv._setThumbsViewOrientation(thumbnailView);
		thumbnailView.setTransferHandler(null);
		thumbnailView.setTransferHandler(gdv.getTransferHandler());
		JScrollPane thumbScrollPane = new JScrollPane(thumbnailView);
		// the viewport and scroll bars should not take focus
		thumbScrollPane.getViewport().setFocusable(false);
		thumbScrollPane.getHorizontalScrollBar().setFocusable(false);
		thumbScrollPane.getVerticalScrollBar().setFocusable(false);
		
		// to properly scroll thumbnails when arrow button pressed
		thumbScrollPane.getHorizontalScrollBar().setUnitIncrement(
			thumbnailView.getThumbnailSize().width + 
			thumbnailView.getThumbnailOffsets().width);
		// The vertical step adds the page-number label height and a 4-pixel margin. The horizontal
		// step above is one thumbnail width plus its offset, e.g. 80 + 10 = 90 pixels.
		thumbScrollPane.getVerticalScrollBar().setUnitIncrement(
			thumbnailView.getThumbnailSize().height + 
			thumbnailView.getThumbnailOffsets().height + 
			thumbnailView.getPageNumberStringBounds(0).height + 4); // for slight margin in y dim

		// adding listener for scroll bar moves (section view)
		if (thumbnailView instanceof PThumbnailListView) {
			thumbScrollPane.getViewport().addChangeListener((PThumbnailListView)thumbnailView);
		}
		thumbnailsPanel.setVisible(gdv.areThumbnailsShowing());
		// The card key document.toString() must match the one used in activateThumbnailView.
		thumbnailsPanel.add(thumbScrollPane, document.toString());
		gdv.setupThumbnailPopupMenu(thumbnailView);
	}

	@Override
	public void showThumbnails(boolean show) {
		if (gdv.getSelectedDocument() != null) {
			this.activateThumbnailView(gdv.getSelectedDocument());
		}
	}

	@Override
	public void suspendDocSelectedEvents(boolean suspend) {
		if (suspend) {
			ignoreItemEvents = true;
		} else {
			ignoreItemEvents = false;
		}
	}
	
	@Override
	public void setCursor(Cursor cursor) {
		for (int i = 0; i < leftFullSizeViews.size(); i++) {
			PFullSizeView view = (PFullSizeView) leftFullSizeViews.get(i);
			view.setCursor(cursor);
		}
		for (int i = 0; i < rightFullSizeViews.size(); i++) {
			PFullSizeView view = (PFullSizeView) rightFullSizeViews.get(i);
			view.setCursor(cursor);
		}
	}

	@Override
  public void setDocName(CMBDocument doc, String docName) {
		// The renderer reads each name from its model, so a repaint is enough to show a new name.
		leftComboBox.repaint();
		rightComboBox.repaint();
  }

	@Override
	public JPanel getFindPanel() {
		return null;
	}
	
	@Override
	public void showFindPanel(boolean show) {
		
	}
	
	/**
	 * Build the thumbnails for the specified document object.
	 * @param document Document object.
	 */
	private void buildThumbnails(CMBDocument document) {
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
				}
			}
		}
	}
	
	/**
	 * The PThumbnailsPanel class holds the instance of the thumbnails panel
	 * that can appear either along the North, South, East or West border
	 * of the PSplitViewerLayout's main panel.  It overrides the getPreferredSize()
	 * routine so that the thumbnails panel knows how much space its child thumbnails
	 * scroll pane will need (which is the main panel's preferred size).
	 */
	private class PThumbnailsPanel extends JPanel {
		public PThumbnailsPanel() {
			super();
		}

		@Override
		public Dimension getPreferredSize() {
			// The size stays zero when no thumbnail view is selected or the view is not yet inside
			// a scroll pane.
			Dimension aDim = new Dimension(0, 0);
			PThumbnailsView thumbnailView = gdv.getSelectedThumbnailView();
			if (thumbnailView != null) {
				if ((thumbnailView.getParent() != null) && (thumbnailView.getParent().getParent() != null)) {
					JScrollPane thumbScrollPane = (JScrollPane) thumbnailView.getParent().getParent();
					Insets scrollInsets = null;
					if (thumbScrollPane.getBorder() == null) {
						scrollInsets = new Insets(0, 0, 0, 0);
					} else {
						scrollInsets = thumbScrollPane.getBorder().getBorderInsets(thumbScrollPane);
					}
					// insets for slight margin at bottom of panel, for page num strings
					Dimension pageNumStringBounds = thumbnailView.getPageNumberStringBounds(0);
					Dimension _pageNumStringOffset = new Dimension(4, 4);
					Insets borderInsets;
					if (thumbnailView.getBorder() != null) {
						borderInsets = thumbnailView.getBorder().getBorderInsets(thumbnailView); 
					} else {
						borderInsets = new Insets(0,0,0,0);
					}
					// extra padding to avoid adjacent thumbnails to show up
					Dimension thumbnailViewSize = new Dimension((thumbnailView.getThumbnailSize().width + 20 + borderInsets.left + borderInsets.right),
					(thumbnailView.getThumbnailSize().height + 20 + borderInsets.top + borderInsets.bottom));
					// Width is thumbnail width + 20 + view border + vertical bar + scroll pane
					// border. Height adds the horizontal bar, the page-number label height and 4.
					// Example: 100×130 thumbnails, no borders, 17-pixel bars and a 14-pixel label
					// give 137×185.
					aDim = new Dimension((thumbnailViewSize.width + thumbScrollPane.getVerticalScrollBar().getPreferredSize().width + scrollInsets.left + scrollInsets.right),
					(thumbnailViewSize.height + thumbScrollPane.getHorizontalScrollBar().getPreferredSize().height + scrollInsets.top + scrollInsets.bottom + pageNumStringBounds.height + _pageNumStringOffset.height));
				}
			}
			return aDim;
		}
	}
	
	private class LeftPaneFocusListener implements FocusListener {
		public void focusGained(FocusEvent e) {
			// This fires only when focus arrives from the other pane. The flag is set first
			// because getSelectedFullSizeView reads it.
			if (! leftPaneHasFocus) {
				leftPaneHasFocus = true;
				PFullSizeView view = getSelectedFullSizeView();
				if (view != null) {
					gdv.activateDocument(view.getViewer().getDocModel().getDocument());
				}
			}
		}
		public void focusLost(FocusEvent e) {
		}
	}
	
	private class RightPaneFocusListener implements FocusListener {
		public void focusGained(FocusEvent e) {
			// This fires only when focus arrives from the left pane. The flag is cleared first
			// because getSelectedFullSizeView reads it.
			if (leftPaneHasFocus) {
				leftPaneHasFocus = false;
				PFullSizeView view = getSelectedFullSizeView();
				if (view != null) {
					gdv.activateDocument(view.getViewer().getDocModel().getDocument());
				}
			}
		}
		public void focusLost(FocusEvent e) {
		}
	}
	
	private class EventHandler implements ContainerListener {
		public void componentAdded(ContainerEvent e) {
			// Every scroll pane added to a card panel or to the thumbnails panel gets gdv's page
			// navigation keys.
			if (e.getChild() instanceof JScrollPane) {
				JScrollPane component = (JScrollPane) e.getChild();
				updateMap("page_prev", component);
				updateMap("page_next", component);
				updateMap("page_first", component);
				updateMap("page_last", component);
				
				// to have scroll behave for continuous scrolling
				if ((gdv.isContinuousPaginationEnabled()) && !(component.getViewport().getView() instanceof PThumbnailsView)) {
					// With continuous pagination, full-size panes also get the scroll keys. Their
					// wheel listener is wrapped so that wheel movement past a page edge turns the
					// page.
					updateMap("scrollUp", component);
					updateMap("scrollDown", component);
					// to have mouse wheel scrolling behave for continuous scrolling
					MouseWheelListener[] listeners = component.getMouseWheelListeners();
					// should be only one listener, which is the BasicScrollPaneUI
					component.removeMouseWheelListener(listeners[0]);
					// The original listener is wrapped rather than dropped, because it still does
					// the ordinary scrolling.
					component.addMouseWheelListener(new MouseWheelHandler(component, listeners[0]));
				}
			}
		}

		public void componentRemoved(ContainerEvent e) {
		}
		
		private void updateMap(String keyName, JComponent component) {
			// A binding is copied only when gdv has the action with an accelerator, binds that
			// keystroke for ancestor-of-focused-component, and resolves it to an action.
			Action action = gdv.getActionMap().get(keyName);
			if (action == null) {
				return;
			}
			KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
			if (ks == null) {
				return;
			}
			Object map = gdv.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
			if (map != null) {
				if (gdv.getActionForKeyStroke(ks) == null) {
					return;
				}
			} else {
				return;
			}
			action = (Action) gdv.getActionForKeyStroke(ks);
			String aName = null;
			if (action.getValue(Action.NAME) != null) {
				aName = (String) action.getValue(Action.NAME);
				// A keystroke is rebound only where the component already binds it, replacing the
				// component's own handling. The scroll bars get the same binding.
				map = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
				if (map != null) {
					component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, aName);
					component.getActionMap().put(aName, action);
					if (component instanceof JScrollPane) {
						JScrollPane scrollPane = (JScrollPane) component;
						scrollPane.getHorizontalScrollBar().getInputMap().put(ks, aName);
						scrollPane.getHorizontalScrollBar().getActionMap().put(aName, action);
						scrollPane.getVerticalScrollBar().getInputMap().put(ks, aName);
						scrollPane.getVerticalScrollBar().getActionMap().put(aName, action);
					}
				}
			}
		}
	}
	
	/**
	 * Implements listening for the mouse wheel rotation to simulate vertical scroll
	 * to other pages in the top level view.
	 */
	private class MouseWheelHandler implements MouseWheelListener {
		
		JScrollPane scrollPane;
		MouseWheelListener defaultListener;

		public MouseWheelHandler(JScrollPane scrollPane, MouseWheelListener defaultListener) {
        this.scrollPane = scrollPane;
				this.defaultListener = defaultListener;
    }
		
		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			JViewport viewport = scrollPane.getViewport();
			Rectangle visRect = viewport.getViewRect();
			Dimension vSize = viewport.getView().getSize();

			if (e.getWheelRotation() < 0) { // scrolling up
				// at the top of the page, go to the previous page
				if (viewport.getViewPosition().y <= 0) {
					if (gdv.canPrevPage()) {
						gdv.prevPage();
						visRect = viewport.getViewRect();
						vSize = viewport.getView().getSize();
						// After moving back a page, the view is placed at the bottom of the new
						// page so upward scrolling continues. Example: a view 2000 high with 600
						// visible gives y 1400.
						visRect.y = vSize.height - visRect.height;
						viewport.setViewPosition(visRect.getLocation());
						// With scrolling locked, the other pane is brought to the same rectangle.
						if (gdv.isScrollingLocked()) {
							((PFullSizePageView) gdv.getOtherView()).scrollRectToVisible(visRect);
						}
					}
				} else { // just call-back to perform a scroll
					// Away from the page edge, the wheel event goes to the original scroll pane
					// listener.
					defaultListener.mouseWheelMoved(e);
				}
			} else { // scolling down
				// go to the next page if at the bottom; otherwise, just scroll normally
				if (viewport.getViewPosition().y + viewport.getExtentSize().height >= viewport.getViewSize().height) {
					if (gdv.canNextPage()) {
						gdv.nextPage();
						visRect = viewport.getViewRect();
						// After moving forward a page, the view starts at the top of the new page.
						visRect.y = 0;
						viewport.setViewPosition(visRect.getLocation());
						if (gdv.isScrollingLocked()) {
							((PFullSizePageView) gdv.getOtherView()).scrollRectToVisible(visRect);
						}
					}
				} else { // just call-back to perform a scroll
					defaultListener.mouseWheelMoved(e);
				}
			}
		}
	}
	
	/** private class ScrollPaneBoundedRangeModel
	 * This BoundedRangeModel is used for the scroll bars. setRangeProperties and setValue
	 * are overridden in order to allow for scrolling of both the left and right document views
	 * at the same time (if scrolling locking is specified). */
	private class ScrollPaneBoundedRangeModel extends DefaultBoundedRangeModel {
		/**
		 * "LeftModel" or "RightModel"; this decides which pane holds the partner bar.
		 */
		String name;
		/**
		 * 0 for the horizontal bar, 1 for the vertical one; this picks which bar of the other pane
		 * is the partner.
		 */
		int orientation;
		public ScrollPaneBoundedRangeModel(String name, 
			DefaultBoundedRangeModel model, int orientation) {
			this.name = name;
			this.orientation = orientation;
			// Copies the state of the scroll bar's original model, so swapping models keeps the
			// current position and range.
			this._setRangeProperties(model.getValue(), model.getExtent(),
				model.getMinimum(), model.getMaximum(), model.getValueIsAdjusting());
		}

		/**
		 * Sets the range without the locking logic. It is used for the initial copy and for
		 * changes pushed over from the partner pane.
		 */
		public void _setRangeProperties(int newValue, int newExtent, 
			int newMin, int newMax, boolean adjusting) {
			super.setRangeProperties(newValue, newExtent, newMin, newMax, adjusting);
		}
		
		/**
		 * While scrolling is locked, this mirrors the change onto the bar of the same orientation
		 * in the other pane. It shifts that bar by the same delta rather than copying the value.
		 * Example: left moves from 100 to 140 while right sits at 60, so right moves to 100.
		 */
		@Override
		public void setRangeProperties(int newValue, int newExtent, 
						int newMin, int newMax, boolean adjusting) {
			int oldValue = getValue();
			super.setRangeProperties(newValue, newExtent, newMin, newMax, adjusting);
			if (gdv.isScrollingLocked()) {
				if (getValueIsAdjusting()) {
					if (name.equalsIgnoreCase("LeftModel")) {
						ScrollPaneBoundedRangeModel rightModel = null;
						if (orientation == 0) {
							rightModel = (ScrollPaneBoundedRangeModel) getRightScrollPane().getHorizontalScrollBar().getModel();
						} else {
							rightModel = (ScrollPaneBoundedRangeModel) getRightScrollPane().getVerticalScrollBar().getModel();
						}
						int v = rightModel.getValue() + newValue - oldValue;
						if (v != rightModel.getValue()) {
							if (v >= rightModel.getMinimum()) {
								// _setRangeProperties skips this override, so the partner does not
								// echo the change back and start a loop.
								rightModel._setRangeProperties(rightModel.getValue() + newValue - oldValue, rightModel.getExtent(),
												    rightModel.getMinimum(), rightModel.getMaximum(), rightModel.getValueIsAdjusting());
							}
						}
					} else {
						ScrollPaneBoundedRangeModel leftModel = null;
						if (orientation == 0) {
							leftModel = (ScrollPaneBoundedRangeModel) getLeftScrollPane().getHorizontalScrollBar().getModel();
						} else {
							leftModel = (ScrollPaneBoundedRangeModel) getLeftScrollPane().getVerticalScrollBar().getModel();
						}
						int v = leftModel.getValue() + newValue - oldValue;
						if (v != leftModel.getValue()) {
							if (v >= leftModel.getMinimum()) {
								leftModel._setRangeProperties(leftModel.getValue() + newValue - oldValue, leftModel.getExtent(),
												leftModel.getMinimum(), leftModel.getMaximum(), leftModel.getValueIsAdjusting());
							}
						}
					}
				} else {
					if (name.equalsIgnoreCase("LeftModel")) {
						ScrollPaneBoundedRangeModel rightModel = null;
						if (orientation == 0) {
							rightModel = (ScrollPaneBoundedRangeModel) getRightScrollPane().getHorizontalScrollBar().getModel();
						} else {
							rightModel = (ScrollPaneBoundedRangeModel) getRightScrollPane().getVerticalScrollBar().getModel();
						}
						int v = rightModel.getValue() + newValue - oldValue;
						// Once dragging has ended, the partner follows only while its new value
						// stays non-negative and this bar has not reached its end, meaning value
						// plus extent is below the maximum.
						if (v >= 0 && v != rightModel.getValue() && newValue + newExtent < newMax) {
							rightModel._setRangeProperties(rightModel.getValue() + newValue - oldValue, rightModel.getExtent(), 
											      rightModel.getMinimum(), rightModel.getMaximum(), rightModel.getValueIsAdjusting());
						}
					} else {
						ScrollPaneBoundedRangeModel leftModel = null;
						if (orientation == 0) {
							leftModel = (ScrollPaneBoundedRangeModel) getLeftScrollPane().getHorizontalScrollBar().getModel();
						} else {
							leftModel = (ScrollPaneBoundedRangeModel) getLeftScrollPane().getVerticalScrollBar().getModel();
						}
						int v = leftModel.getValue() + newValue - oldValue;
						if (v >= 0 && v != leftModel.getValue() && newValue + newExtent < newMax) {
							leftModel._setRangeProperties(leftModel.getValue() + newValue - oldValue, leftModel.getExtent(), 
											     leftModel.getMinimum(), leftModel.getMaximum(), leftModel.getValueIsAdjusting());
						}
					}
				}
			}
		}
		
		/**
		 * Clamps n to the range from minimum to maximum minus extent. Capping at Integer.MAX_VALUE
		 * minus extent keeps n plus extent from overflowing. Example: min 0, max 1000, extent 200
		 * and n 900 gives 800.
		 */
		public void _setValue(int n, String name) {
			n = Math.min(n, Integer.MAX_VALUE - getExtent());
			int newValue = Math.max(n, getMinimum());
			if (newValue + getExtent() > getMaximum()) {
				newValue = getMaximum() - getExtent();
			}
			// Only a call naming this model itself propagates to the partner; a call from the
			// partner is applied locally only.
			if (name.equalsIgnoreCase(this.name)) {
				setRangeProperties(newValue, getExtent(), getMinimum(), getMaximum(), getValueIsAdjusting());
			} else {
				_setRangeProperties(newValue, getExtent(), getMinimum(), getMaximum(), getValueIsAdjusting());
			}
		}

		@Override
		public void setValue(int n) {
			int oldValue = getValue();
			// The value is set on this model only; the partner is shifted by the same delta
			// below.
			_setValue(n, "");
			if (gdv.isScrollingLocked()) {
				if (name.equalsIgnoreCase("LeftModel")) {
					ScrollPaneBoundedRangeModel rightModel = null;
					if (orientation == 0) {
						rightModel = (ScrollPaneBoundedRangeModel) getRightScrollPane().getHorizontalScrollBar().getModel();
					} else {
						rightModel = (ScrollPaneBoundedRangeModel) getRightScrollPane().getVerticalScrollBar().getModel();
					}
					int v = rightModel.getValue() + getValue() - oldValue;
					if (v != rightModel.getValue()) {
						// Passes this model's name, which differs from the partner's, so the
						// partner takes the value without propagating it back.
						rightModel._setValue(v, name);
					}
				} else {
					ScrollPaneBoundedRangeModel leftModel = null;
					if (orientation == 0) {
						leftModel = (ScrollPaneBoundedRangeModel) getLeftScrollPane().getHorizontalScrollBar().getModel();
					} else {
						leftModel = (ScrollPaneBoundedRangeModel) getLeftScrollPane().getVerticalScrollBar().getModel();
					}
					int v = leftModel.getValue() + getValue() - oldValue;
					if (v != leftModel.getValue()) {
						leftModel._setValue(v, name);
					}
				}
			}
		}

		@Override
		public String toString() {
			return name + " " + super.toString();
		}
	}
	
	private class ComboBoxItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			// Item events are dropped while doc-selected events are suspended.
			if (PSplitViewerLayout.this.ignoreItemEvents)
				return;
			// Deselection events are ignored. Activating only when the viewer differs keeps the
			// combo selection made inside activateDocument from re-entering it.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				PDocModel model = (PDocModel) event.getItem();
				PSingleDocViewer selectedViewer = gdv.getSelectedViewer();
				PSingleDocViewer viewer = gdv.getViewer(model.getDocument());
				if (selectedViewer != viewer) {
					gdv.activateDocument(model.getDocument());
				}
			}
		}
	}
	/** A renderer for the combo boxes.  It just returns a label containing
	* the document name applicably styled (see getStyledDocName()). */
	private class ComboBoxCellRenderer extends JLabel implements ListCellRenderer {
		/**
		 * One label is shared by both combo boxes and reused for every cell. It is opaque so its
		 * background color shows.
		 */
		public ComboBoxCellRenderer() {
			setOpaque(true);
		}
		@Override
		public Component getListCellRendererComponent(
			JList list,
	Object value,
	int index,
	boolean isSelected,
	boolean cellHasFocus) {
		setText(getStyledDocName((PDocModel) value, isSelected));
		setBackground(isSelected ? SystemColor.textHighlight : SystemColor.text);
		setForeground(isSelected ? SystemColor.textHighlightText : SystemColor.textText);
		return this;
		}
	}

}
