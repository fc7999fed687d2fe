/*
 * Builds a Swing layout that shows one document's full-size view at a time in a CardLayout center
 * panel, with that document's thumbnail strip in a second CardLayout panel on one edge of a
 * BorderLayout. Full-size cards are keyed by the string form of the document model's hash code,
 * and thumbnail cards by the document's toString(). activateDocument flips both panels to the
 * chosen document. fullSizeViews holds the full-size views in the order they were added, and
 * closeDocument indexes it with gdv's viewer index, so the two orders must agree. A container
 * listener copies paging key bindings onto every scroll pane added to either panel and, under
 * continuous pagination, wraps the full-size pane's wheel listener so scrolling past an edge turns
 * the page.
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
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

/**
 * Single-document layout in which only the selected document's page view and thumbnails are
 * visible; the other documents stay as hidden cards.
 */
class PSingleViewerLayout extends PViewerLayout {
    //---Reference to the CMBGenericDocViewer
    private CMBGenericDocViewer    gdv;

    //---Reference to the top level panel
    private JPanel                 mainPanel;
    //---Reference to the thumbnails panel
    private PThumbnailsPanel       thumbnailsPanel;
    //---This CardLayout is used to layout full size views (singles/tiles/etc.)
    private CardLayout             cardLayout;
    //---This panel is used in conjunction with the CardLayout to layout full size views
    private JPanel                 cardPanel;
    //---Contains references to all the full size views - used for registering actions, setting the cursor, etc.
    private ArrayList              fullSizeViews                 = new ArrayList();
    //---Event handler
    private EventHandler           eventHandler                  = new EventHandler();
    //---Pane focus listener
    private PaneFocusListener      paneFocusListener             = new PaneFocusListener();

/******************************************************************************
 * Constructor method.
 *
 *****************************************************************************/
public
PSingleViewerLayout( CMBGenericDocViewer gdv ) {
  this.gdv = gdv;

  // The layout registers itself on gdv before any per-viewer view is built below.
  gdv.currentLayout = this;
  mainPanel = new JPanel();
  mainPanel.setLayout( new BorderLayout() );

  cardLayout = new CardLayout();
  cardPanel = new JPanel( cardLayout );
  // Every scroll pane added to either card panel later, by addDocView or addThumbView, passes
  // through EventHandler.componentAdded and gets its paging bindings there.
  cardPanel.addContainerListener( eventHandler );

  thumbnailsPanel = new PThumbnailsPanel();
  // Each document's thumbnail scroll pane is a card keyed by document.toString(), so only the
  // active document's strip is shown.
  thumbnailsPanel.setLayout( new CardLayout() );
  thumbnailsPanel.addContainerListener( eventHandler );

  //---Position the thumbnails panel
  if ( gdv.getThumbnailsPosition().equalsIgnoreCase( "North" ) ) {
    mainPanel.add( thumbnailsPanel , BorderLayout.NORTH );
  }
  else if ( gdv.getThumbnailsPosition().equalsIgnoreCase( "South" ) ) {
    mainPanel.add( thumbnailsPanel , BorderLayout.SOUTH );
  }
  else if ( gdv.getThumbnailsPosition().equalsIgnoreCase( "East" ) ) {
    mainPanel.add( thumbnailsPanel , BorderLayout.EAST );
  }
  else {
    // Any position other than North, South or East, compared without case, lands here; for example
    // "center" places the thumbnails on the west edge.
    mainPanel.add( thumbnailsPanel , BorderLayout.WEST );
  }

  mainPanel.add( cardPanel , BorderLayout.CENTER );

  // The panel itself does not take focus; focus goes to the thumbnail views inside it.
  thumbnailsPanel.setFocusable( false );
  // With no viewers the card panel starts disabled; addDocView enables it when the first card is
  // added.
  if (gdv.getViewerCount() == 0)
  	cardPanel.setEnabled(false);
  	
  // fullSizeViews must be empty before the loop, because closeDocument indexes it in the same
  // order as gdv's viewers.
  fullSizeViews = new ArrayList();

  PSingleDocViewer selectedViewer = gdv.getSelectedViewer();
  // Cards are added in gdv's viewer order, keeping fullSizeViews aligned with getViewerIndex. Only
  // the card of the selected viewer is shown. buildThumbnails builds only while thumbnails are
  // showing.
  for ( int i = 0; i < gdv.getViewerCount(); i++ ) {
    PSingleDocViewer viewer = gdv.getViewer( i );
    addDocView( viewer.getDocModel().getDocument() , viewer.getDocModel().getAnnotationSet() , viewer.getDocModel().getDocName() , viewer == selectedViewer );
    buildThumbnails( viewer.getDocModel().getDocument() );
  }

  // Activation runs after all cards exist, so the card show and the thumbnail switch can find the
  // selected document's components.
  if( gdv.getSelectedDocument() != null ) {
    activateDocument( gdv.getSelectedDocument() );
  }

  // Pressing Enter anywhere in the focused window moves keyboard focus to gdv's selected view, if
  // there is one.
  ActionListener enterViewAction = new ActionListener() {
    public void actionPerformed( ActionEvent e ) {
      PDocView view = (PDocView)gdv.getSelectedView();
      if ( view != null ) {
        view.requestFocus();
      }
    }
  };

  KeyStroke enterKey = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false);
  mainPanel.registerKeyboardAction( enterViewAction , enterKey , JComponent.WHEN_IN_FOCUSED_WINDOW );
  mainPanel.registerKeyboardAction( enterViewAction , KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false) , JComponent.WHEN_IN_FOCUSED_WINDOW );
}

public int
getViewType() {
  // Returns a fixed view-type code, the same for every instance of this layout.
  return 4;
} 

/******************************************************************************
 * Returns the top level viewer component.
 *
 *****************************************************************************/
public JComponent
getViewerComponent() {
  return mainPanel;
}

/******************************************************************************
 * Disposes of this layout.
 *
 *****************************************************************************/
public void
dispose() {
  // Each full-size view is handed back to the viewer that created it for destruction.
  for ( int i = 0; i < fullSizeViews.size(); i++ ) {
    PFullSizeView fullSizeView = (PFullSizeView)fullSizeViews.get( i );
    fullSizeView.getViewer().destroyFullSizeView(fullSizeView);
  }
  fullSizeViews.clear();

  mainPanel.removeAll();
  // Once mainPanel is null, getViewerComponent returns null and calls that use the panel find it
  // null, so dispose comes last.
  mainPanel = null;
}

/******************************************************************************
 * Registers keyboard action on all full size views.
 *
 *****************************************************************************/
public void
registerKeyboardAction( Action action , KeyStroke keystroke , int inputMapID ) {
  // The action's NAME is the action-map key. Two actions with the same name replace each other in
  // every view's action map.
  String aCommand = (String)action.getValue(Action.NAME);

  // Only views present now get the binding. addDocView calls gdv.reregisterKeyboardActions after
  // each new view so later views are covered too.
  for ( int i = 0; i < fullSizeViews.size(); i++ ) {
    PFullSizeView view = (PFullSizeView)fullSizeViews.get( i );
    view.getInputMap(inputMapID).put( keystroke , aCommand );
    view.getActionMap().put( aCommand , action );
  }
}

/******************************************************************************
 * Makes the specified document active.
 *
 *****************************************************************************/
public void
activateDocument( CMBDocument document ) {

  // Every model is first marked inactive so that, after the next steps, only the target document's
  // model is active.
  for ( int i = 0; i < gdv.getViewerCount(); i++ ) {
    PSingleDocViewer v = gdv.getViewer( i );
    v.getDocModel().setActiveDocument( false );
  }
  PSingleDocViewer viewer = gdv.getViewer( document );

  gdv.setSelectedViewer( viewer );
  viewer.getDocModel().setActiveDocument( true );

  try {
    // Uses the same hash-code key addDocView gave the card. Any exception from show is ignored and
    // activation carries on.
    cardLayout.show( cardPanel , ""+viewer.getDocModel().hashCode() );
  }
  catch( Exception ex ) {
  }

  // After show, getSelectedFullSizeView finds the newly visible card, so the state written into
  // the model belongs to the activated document.
  gdv.checkToIndicateDocument();
  (getSelectedFullSizeView()).setViewStateIntoModel();
  activateThumbnailView( document );

  // Runs only when annotation services and a selected annotation set both exist and the shown view
  // is a page view with an annotation view. The services are then pointed at that annotation view
  // and its model.
  if ( (gdv.getAnnotationServices() != null ) && (gdv.getSelectedAnnotationSet() != null) ) {
    PFullSizeView docView = getSelectedFullSizeView();
    if ( docView instanceof PFullSizePageView )
	  {
      PFullSizePageView pageView = (PFullSizePageView) docView;
      if ( pageView.getAnnotationView() != null )
      {
		gdv.getAnnotationServices().setAnnotationView( pageView.getAnnotationView(),pageView.getAnnotationView().getModel() );
      }
      
    }
  }
}

/******************************************************************************
 * Activates the thumbnail view for the specified document.
 *
 *****************************************************************************/
private void
activateThumbnailView( CMBDocument document ) {
  // The focus owner is captured before cards change. If it sits in a thumbnail list, focus is then
  // moved to the new document's thumbnail view.
  KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
  Component c = focusManager.getFocusOwner();

  //---Get the current thumbnail layout being used and display it
  PThumbnailsView thumbView = null;

  PSingleDocViewer viewer = gdv.getViewer( document );
  if ( viewer != null ) {
    thumbView = viewer.getThumbnailsView();
    if ( thumbView != null ) {
      if ( gdv.areThumbnailsShowing() ) {
        try {
          // A failed build is printed and does not stop the card switch or focus handling below.
          thumbView.buildThumbnails();
        }
        catch( Exception e ) {
          System.out.println( PViewerUtilities.getMessage( "DocumentViewer.thumbnailsNotBuilt" ) + e );
        }

        //---Potentially update the orientation of the thumbnails view
        gdv._setThumbsViewOrientation(thumbView);
      }

      // Panel visibility and the view's display-needed flag both follow
      // gdv.areThumbnailsShowing(), which is how showThumbnails takes effect through this method.
      thumbnailsPanel.setVisible( gdv.areThumbnailsShowing() );
      thumbView.setDisplayNeeded( gdv.areThumbnailsShowing() );
      CardLayout currThumbLayout = (CardLayout)thumbnailsPanel.getLayout();
      // The card name matches the key addThumbView used when it added this document's scroll pane.
      currThumbLayout.show( thumbnailsPanel, document.toString() );

      if ( (c != null) && (c.getParent() instanceof PThumbnailListView) ) {
        thumbView.requestFocus();
      }
    }

    gdv.revalidate();

    // The first full-size view sits in the viewport of the JScrollPane made by addDocView, so two
    // getParent calls reach that scroll pane.
    PFullSizeView currentFullSizeView = viewer.getFullSizeView(0);
    //---Let the full size page view follow changes of its viewport
    JScrollPane scrollPane = (JScrollPane)currentFullSizeView.getParent().getParent();
    if ( currentFullSizeView instanceof PFullSizePageView ) {
      // Removing before adding keeps repeated activations of the same document from stacking
      // duplicate viewport listeners on the page view.
      scrollPane.getViewport().removeChangeListener( (PFullSizePageView)currentFullSizeView );
      scrollPane.getViewport().addChangeListener( (PFullSizePageView)currentFullSizeView );
    }
  }
}

/******************************************************************************
 * Closes the specified document.
 *
 *****************************************************************************/
public void
closeDocument( CMBDocument document , boolean activate ) {
  // Used only as the method name in the error log entry below.
  String methodName = "closeDocument";

  //---Get the viewer for this document
  PSingleDocViewer viewer = gdv.getViewer( document );

  try {
    //---Get the thumbnails view for this document
    PThumbnailsView thumbView = viewer.getThumbnailsView();
    // The thumbnail view lives in the viewport of the scroll pane made by addThumbView, so two
    // getParent calls return that card.
    JScrollPane scrollPane = (JScrollPane)thumbView.getParent().getParent();

    //---If the document was indeed found then remove its associated components
    int index = gdv.getViewerIndex( viewer );
    // The index comes from gdv's viewer order and is applied to fullSizeViews, which relies on
    // both lists being built in the same order. An out-of-range index is logged below; other
    // exceptions propagate.
    PFullSizeView view = (PFullSizeView)fullSizeViews.get( index );
    // The card is the scroll pane around the view. It is removed from both the CardLayout and the
    // panel so no stale name stays mapped.
    cardLayout.removeLayoutComponent(view.getParent().getParent());
    cardPanel.remove( view.getParent().getParent() );
    fullSizeViews.remove( index );
    thumbnailsPanel.remove( scrollPane );

    //---At most one view is left, so hide the thumbnail panel
    if ( gdv.getViewerCount() <= 1 ) {
      thumbnailsPanel.setVisible(false);
      if (!gdv.areThumbnailsDocked() && gdv.thumbnailWindow != null ) gdv.thumbnailWindow.setVisible(false);
    }

    gdv.validate();
  }
  catch ( IndexOutOfBoundsException e ) {
    ViewerLogger.logError( this, methodName, e );
  }
}

/******************************************************************************
 * Returns the thumnails panel for this layout.
 *
 *****************************************************************************/
public JPanel
getThumbnailsPanel() {
  return thumbnailsPanel;
}

/******************************************************************************
 * Set the position for the thumbnails display view.
 *
 *****************************************************************************/
public void
setThumbnailsPosition( String thumbnailsPosition ) {
  // The panel is removed and then re-added at the new region. Unlike the constructor, a value
  // matching none of the four names re-adds nothing.
  mainPanel.remove(thumbnailsPanel);

  if (thumbnailsPosition.equalsIgnoreCase("North"))
     mainPanel.add(thumbnailsPanel, BorderLayout.NORTH);
  else if (thumbnailsPosition.equalsIgnoreCase("South"))
     mainPanel.add(thumbnailsPanel, BorderLayout.SOUTH);
  else if (thumbnailsPosition.equalsIgnoreCase("East"))
     mainPanel.add(thumbnailsPanel, BorderLayout.EAST);
  else if (thumbnailsPosition.equalsIgnoreCase("West"))
     mainPanel.add(thumbnailsPanel, BorderLayout.WEST);

  // Vertical positions use orientation 1 and horizontal ones use 0. For example, "east" gives 1
  // and "SOUTH" gives 0; any unmatched name also gives 1.
  for ( int i = 0; i < gdv.getViewerCount(); i++ ) {
    PSingleDocViewer viewer = gdv.getViewer(i);
    PThumbnailsView thumbnailView = viewer.getThumbnailsView();

    //---Change the orientation to correspond to the new location
    if( !thumbnailsPosition.equalsIgnoreCase("North") && !thumbnailsPosition.equalsIgnoreCase("South") )
      thumbnailView.setOrientation(1);
    else
      thumbnailView.setOrientation(0);

  }

  gdv.revalidate();
}

/******************************************************************************
 * Set the placement of the tabs.
 *
 *****************************************************************************/
public void
setTabPlacement( int position ) {
	
}

/******************************************************************************
 * Returns the selected full size view for this layout.
 *
 *****************************************************************************/
public PFullSizeView
getSelectedFullSizeView() {
  PFullSizeView selectedView = null;

  // Scans every card and keeps the last visible one. CardLayout shows one card at a time, so this
  // is the shown card. The result is null when there are no cards or none is visible.
  Component[] components = cardPanel.getComponents();

  JScrollPane scrollPane = null;
  for ( int i = 0; i < components.length; i++ ) {
    if ( components[i].isVisible() ) {
      // Every card added by addDocView is a JScrollPane whose viewport view is the full-size view.
      scrollPane = (JScrollPane)components[i];
    }
  }

  if ( scrollPane != null ) {
    selectedView = (PFullSizeView)scrollPane.getViewport().getView();
  }

  return selectedView;
}

/******************************************************************************
 * Indicates or removes the indication for the specified document.
 *
 *****************************************************************************/
public void
indicateDocument( CMBDocument document , boolean indicate ) {

}

/******************************************************************************
 * Adds a new full size view to this layout.
 *
 *****************************************************************************/
public void
addDocView( CMBDocument document , CMBAnnotationSet annotationSet , String docName , boolean selectInShow ) {
  // annView is never assigned here, so addThumbView always receives null.
  CMBAnnotationView annView = null;
  // The document must already have a viewer in gdv, since its full-size view is created from that
  // viewer.
  PSingleDocViewer viewer = gdv.getViewer( document );

  //---Create the full size view and add it to the card
  PFullSizeView docView = viewer.createFullSizeView();
  
  // The view is appended before its card is added, keeping fullSizeViews in the same order as the
  // viewers when documents are added in viewer order.
  fullSizeViews.add( docView );

  //---Scale the annotations relative to the resolution of the first page
  if ( annotationSet != null )
  {
    try
    {
      // Factor = preferred scale × display resolution ÷ page 1's x resolution; for example 1.0 ×
      // 96 ÷ 200 gives 0.48. Any exception, including a missing first page, leaves the factor
      // unchanged.
      if ( annotationSet != null && document.getPage(1).isValid() )
      {
        double pageResolution = document.getPage(1).getPageXResolution();
        annotationSet.setScaleFactor((document.getPreferredScale()*document.getDisplayResolution())/pageResolution);
      }
    }
    catch ( Exception ex ){}
  }
  
  //---Without annotation services or an annotation set, let the document show its annotations
  if ( gdv.getAnnotationServices() == null || annotationSet == null )
  {
    // A document that cannot show annotations is left as it is. Exceptions here are printed and
    // adding the view continues.
    try   {
	  if ( document.getCanShowAnnotations() )
        document.setShowAnnotations( true );
    }
    catch ( Exception ex ) {System.out.println(ex);}
  }
  
  JScrollPane scrollPane = new JScrollPane( docView );
  // Each arrow or wheel step scrolls 50 pixels in either direction.
  scrollPane.getVerticalScrollBar().setUnitIncrement( 50 );
  scrollPane.getHorizontalScrollBar().setUnitIncrement( 50 );

  // The viewport and scroll bars stay unfocusable so keyboard focus lands on the page view itself.
  scrollPane.getViewport().setFocusable( false );
  scrollPane.getHorizontalScrollBar().setFocusable( false );
  scrollPane.getVerticalScrollBar().setFocusable( false );

  //---Listen to size changes on the full size view
  if ( docView instanceof PFullSizePageView ) {
    // The page view receives the scroll pane's component events, so it sees size changes of the
    // pane.
    scrollPane.addComponentListener( (PFullSizePageView)docView );
  }

  // This add fires EventHandler.componentAdded, which installs the paging bindings and, if
  // enabled, the page-turning wheel handler.
  cardPanel.add( ""+viewer.getDocModel().hashCode(), scrollPane );

  if( !cardPanel.isEnabled() )
    cardPanel.setEnabled( true );

  if ( selectInShow ) {
    cardLayout.show( cardPanel , ""+viewer.getDocModel().hashCode() );
  }

  if ( docView instanceof PFullSizePageView ) {
    // When this page view gains focus, PaneFocusListener activates its document if that document
    // is not already selected.
    docView.addFocusListener( paneFocusListener );
  }
  gdv.setupPageViewPopupMenus(docView);

  addThumbView( document , annView );

  if ( gdv.hasDocumentBeenViewed(document) ) {
    // The client property must hold a Boolean once any document counts as viewed; indicateDocument
    // itself does nothing in this layout.
    boolean indicate = ((Boolean)gdv.getClientProperty("Appearance.tab.indicate")).booleanValue();
    indicateDocument( document , indicate );
  }
  // Re-registers keyboard actions so the view just created receives the bindings the older views
  // already have.
  gdv.reregisterKeyboardActions();
  // The first document added becomes active at once, so a lone document shows without an explicit
  // selection.
  if ( gdv.getViewerCount() == 1 ) {
     activateDocument( document );
  }
}

/******************************************************************************
 * Adds a new thumbnails view for the specified document to this layout.
 *
 *****************************************************************************/
private void
addThumbView( CMBDocument document , CMBAnnotationView annView ) {
  PSingleDocViewer viewer = gdv.getViewer( document );

  PThumbnailsView thumbnailView = viewer.getThumbnailsView();
  thumbnailView.setMultiSelectAllowed( gdv.isMultiplePageSelectionEnabled() );
  thumbnailView.setDragDropAllowed( gdv.canDragDrop() );

  //---Potentially update the new view with the correct orientation
  gdv._setThumbsViewOrientation(thumbnailView);

  //---Clear the transfer handler before setting the viewer's one
  thumbnailView.setTransferHandler( null );
  // The thumbnail view uses gdv's transfer handler.
  thumbnailView.setTransferHandler( gdv.getTransferHandler() );
  
    JScrollPane thumbScrollPane = new JScrollPane(thumbnailView);
    thumbScrollPane.getViewport().setFocusable(false);
    thumbScrollPane.getHorizontalScrollBar().setFocusable(false);
    thumbScrollPane.getVerticalScrollBar().setFocusable(false);
    // A horizontal step moves one thumbnail width plus its offset; a vertical step adds the
    // page-number label height and 4. For example, with 100×130 thumbnails, 10×10 offsets and a
    // 12-pixel label, the steps are 110 and 156 pixels.
    thumbScrollPane.getHorizontalScrollBar().setUnitIncrement(thumbnailView.getThumbnailSize().width +
                                                              thumbnailView.getThumbnailOffsets().width);
    thumbScrollPane.getVerticalScrollBar().setUnitIncrement(thumbnailView.getThumbnailSize().height +
                                                            thumbnailView.getThumbnailOffsets().height +
                                                            thumbnailView.getPageNumberStringBounds(0).height + 4);

    // A list-style thumbnail view follows scrolling through viewport change events.
    if( thumbnailView instanceof PThumbnailListView )
      thumbScrollPane.getViewport().addChangeListener((PThumbnailListView) thumbnailView);

    thumbnailsPanel.setVisible(gdv.areThumbnailsShowing());
    // Adding the card fires componentAdded. Because the viewport view is a thumbnails view, the
    // wheel handler is not installed on this pane.
    thumbnailsPanel.add(thumbScrollPane, document.toString());

    gdv.setupThumbnailPopupMenu(thumbnailView);
}

/******************************************************************************
 * Shows or hides the thumbnails for this layout.
 *
 *****************************************************************************/
public void
showThumbnails( boolean show ) {
  // Visibility comes from gdv.areThumbnailsShowing() inside activateThumbnailView. Nothing changes
  // when no document is selected.
  if ( gdv.getSelectedDocument() != null ) {
    activateThumbnailView( gdv.getSelectedDocument() );
  }
}

/**
 * Sets the desired document selected event state for all viewers within this single
 * viewer.
 */
public void suspendDocSelectedEvents(boolean suspend) {}

/******************************************************************************
 * Sets the cursor for this layout.
 *
 *****************************************************************************/
public void
setCursor( Cursor cursor ) {
  // Only full-size views get the cursor; the thumbnail views keep theirs.
  for ( int i = 0; i < fullSizeViews.size(); i++ ) {
    PFullSizeView view = (PFullSizeView)fullSizeViews.get( i );
    view.setCursor( cursor );
  }
}

/**
 * Dynamically changes the document name of a docment.
 */
public void
setDocName( CMBDocument document, String docName ) { }

/**
 * Returns the find panel; this layout has none.
 */
public JPanel
getFindPanel() {
  return null;
}

/******************************************************************************
 * Shows or hides the find panel for this layout.
 *
 *****************************************************************************/
public void
showFindPanel( boolean show ) {
}

/******************************************************************************
 * Builds the thumbnails for the specified document.
 *
 *****************************************************************************/
private void
buildThumbnails( CMBDocument document ) {
  //---Get the current thumbnail layout being used and display it
  PThumbnailsView thumbView = null;

  // Performs the build step of activateThumbnailView without orientation, card or focus changes;
  // the constructor uses it for each viewer.
  PSingleDocViewer viewer = gdv.getViewer( document );
  if ( viewer != null ) {
    thumbView = viewer.getThumbnailsView();
    if ( thumbView != null ) {
      if ( gdv.areThumbnailsShowing() ) {
        try {
          thumbView.buildThumbnails();
        } catch( Exception e ) {
          System.out.println( PViewerUtilities.getMessage( "DocumentViewer.thumbnailsNotBuilt" ) + e );
        }
      }
    }
  }
}

/**
 * Turns to the previous or next page when the mouse wheel scrolls past the
 * top or bottom of the full size view.
 */
private class MouseWheelHandler implements MouseWheelListener {
  /**
   * The scroll pane whose viewport is checked against the top and bottom edges.
   */
  JScrollPane         scrollPane;
  /**
   * The scroll pane's original wheel listener, which handles all scrolling that stays within the
   * current page.
   */
  MouseWheelListener  defaultListener;

  public MouseWheelHandler(JScrollPane scrollPane, MouseWheelListener defaultListener) {
    this.scrollPane = scrollPane;
    this.defaultListener = defaultListener;
  }

  /**
   * A negative rotation scrolls up and a positive one scrolls down. Only a wheel move at an edge
   * turns the page; otherwise the event goes to the original listener.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {
    JViewport viewport = scrollPane.getViewport();
    Rectangle visRect  = viewport.getViewRect();
    Dimension vSize    = viewport.getView().getSize();

    if ( e.getWheelRotation() < 0 ) {
      // At the top edge the event turns back a page if possible; if not, it is consumed and
      // nothing happens.
      if ( viewport.getViewPosition().y <= 0 ) {
        if ( gdv.canPrevPage() ) {
          gdv.prevPage();
          // The view is read again after the page change, since the previous page may have a
          // different size. Its bottom is then shown: with a 2000-pixel view and a 600-pixel
          // viewport, y becomes 1400.
          visRect  = viewport.getViewRect();
          vSize    = viewport.getView().getSize();
          visRect.y = vSize.height - visRect.height;
          viewport.setViewPosition(visRect.getLocation());
        }
      }
      else
        defaultListener.mouseWheelMoved(e);
    }
    else {
      // The bottom edge is reached when y plus the visible height covers the whole view; for
      // example 1400 + 600 ≥ 2000 turns to the next page, whose top is shown.
      if ( viewport.getViewPosition().y + viewport.getExtentSize().height >=
           viewport.getViewSize().height ) {
        if ( gdv.canNextPage() ) {
          gdv.nextPage();
          visRect = viewport.getViewRect();
          visRect.y = 0;
          viewport.setViewPosition(visRect.getLocation());
        }
      }
      else
        defaultListener.mouseWheelMoved(e);
    }

  }
}
// end class MouseWheelHandler

private class EventHandler implements ContainerListener {

  public EventHandler() {
    super();
  }

  public void componentAdded(ContainerEvent e)
  {
    // Both card panels add only JScrollPanes, so every full-size and thumbnail card is handled
    // here.
    if ( e.getChild() instanceof JScrollPane ) {
      JScrollPane component = (JScrollPane) e.getChild();

      updateMap("page_prev", component);
      updateMap("page_next", component);
      updateMap("page_first", component);
      updateMap("page_last", component);

      // Under continuous pagination, full-size panes also get the scroll bindings. The first wheel
      // listener, installed by the look and feel, is replaced by a wrapper that delegates to it
      // unless the wheel passes a page edge.
      if ( gdv.isContinuousPaginationEnabled() && !(component.getViewport().getView() instanceof PThumbnailsView) ) {
        updateMap("scrollUp", component);
        updateMap("scrollDown", component);

        MouseWheelListener[] listeners = component.getMouseWheelListeners();
        component.removeMouseWheelListener(listeners[0]);
        component.addMouseWheelListener(new MouseWheelHandler(component, listeners[0]));
      }

    }
  }

  /**
   * Removal does nothing; bindings and wheel listeners leave with the removed scroll pane.
   */
  public void componentRemoved(ContainerEvent e) { }


  /**
   * Copies gdv's binding for a named action onto the scroll pane, but only when the action has an
   * accelerator key and both gdv and the pane already map that keystroke in their ancestor input
   * maps. The binding then overrides the pane's own.
   */
  private void updateMap(String keyName, JComponent component)
  {
    javax.swing.Action action = (javax.swing.Action ) gdv.getActionMap().get(keyName);
    if (action == null) {
      return;
    }
    KeyStroke ks = (KeyStroke) action.getValue(Action.ACCELERATOR_KEY);
    if (ks == null) {
      return;
    }
    Object existing = gdv.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
    if (existing != null)
    {
      if (gdv.getActionForKeyStroke(ks) == null || ((Action) gdv.getActionForKeyStroke(ks)) == null)
      {
        return;
      }
      // The action gdv actually binds to the accelerator replaces the one looked up by name, and
      // its NAME becomes the action-map key.
      action = (Action)gdv.getActionForKeyStroke(ks);
      String aName = null;
      if (action.getValue(Action.NAME) != null)
        aName = (String) action.getValue(Action.NAME);
      else
        return;
      existing = component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);
      if (existing != null)
      {
        component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, aName);
        component.getActionMap().put(aName, action);
        if ( component instanceof JScrollPane ) {
          JScrollPane scroll = (JScrollPane) component;
          // The scroll bars receive the binding in their default focused-input maps, so the key
          // still pages while a scroll bar holds focus.
          scroll.getHorizontalScrollBar().getInputMap().put(ks, aName);
          scroll.getHorizontalScrollBar().getActionMap().put(aName, action);
          scroll.getVerticalScrollBar().getInputMap().put(ks, aName);
          scroll.getVerticalScrollBar().getActionMap().put(aName, action);
        }
      }
      else
      {
        return;
      }
    }
  }

}
// end class EventHandler

/**
 * Listens for a change in focus from one full size view to another.
 */
private class PaneFocusListener implements FocusListener {
  /**
   * Compares the visible full-size view's viewer with gdv's selected viewer, and asks gdv to
   * activate that viewer's document only when they differ.
   */
  public void focusGained(FocusEvent e) {
    PFullSizeView view = getSelectedFullSizeView();
    if ( view != null && view.getViewer() != gdv.getSelectedViewer() )
      gdv.activateDocument( view.getViewer().getDocModel().getDocument() );
    }

  /**
   * Losing focus needs no action.
   */
  public void focusLost(FocusEvent e) {

  }

}
// end class PaneFocusListener

/**
 * This class is used to determine the pref. size of the thumbnails panel for the
 * single view layout. Handle the JScrollPane contained within the panel before
 * returning the pref size of the thumbnails panel.
 */
private class PThumbnailsPanel extends JPanel {

/**
 * The width covers the thumbnail, 20 pixels, both border insets and the vertical scroll bar. The
 * height adds the horizontal bar, the page-number label and 4. For example, with 100×130
 * thumbnails, no borders, 16-pixel bars and a 12-pixel label, the result is 136×182. BorderLayout
 * uses the width on east or west and the height on north or south.
 */
public Dimension
getPreferredSize() {
  Dimension aDim = new Dimension(0, 0);

  PThumbnailsView thumbnailView = gdv.getSelectedThumbnailView();
  // Returns 0×0 unless the selected thumbnail view sits inside a viewport inside a scroll pane, as
  // addThumbView arranges.
  if ( (thumbnailView != null) && (thumbnailView.getParent() != null) && (thumbnailView.getParent().getParent() != null) ) {

      JScrollPane thumbScrollPane = (JScrollPane)thumbnailView.getParent().getParent();
      Insets scrollInsets = null;
      // A scroll pane without a border adds zero insets.
      if ( thumbScrollPane.getBorder() == null ) {
        scrollInsets = new Insets( 0, 0, 0, 0 );
      }
      else {
        scrollInsets = thumbScrollPane.getBorder().getBorderInsets(thumbScrollPane);
      }

      Dimension pageNumStringBounds = thumbnailView.getPageNumberStringBounds(0);
      Dimension _pageNumStringOffset = new Dimension( 4, 4 );
      
      Insets borderInsets;
      if ( thumbnailView.getBorder() != null )
        borderInsets = thumbnailView.getBorder().getBorderInsets(thumbnailView);
      else
        borderInsets = new Insets( 0, 0, 0, 0 );
      
      Dimension thumbnailViewSize = new Dimension( 
          thumbnailView.getThumbnailSize().width+20+borderInsets.left+borderInsets.right,
          thumbnailView.getThumbnailSize().height+20+borderInsets.top+borderInsets.bottom );

    aDim = new Dimension( thumbnailViewSize.width +
                          thumbScrollPane.getVerticalScrollBar().getPreferredSize().width +
                          scrollInsets.left + scrollInsets.right,
                          thumbnailViewSize.height + thumbScrollPane.getHorizontalScrollBar().getPreferredSize().height +
                          scrollInsets.top + scrollInsets.bottom +
                          pageNumStringBounds.height + _pageNumStringOffset.height );
  }

    return aDim;
 }

}
// end class PThumbnailsPanel

}
