/*
 * Shows a document's pages as a wrapping JList of thumbnail views inside this panel, using one
 * PThumbnailListModel as both list model and cell renderer. List selection changes become page
 * selection or current-page changes on the PPageModel, and document state or selection events come
 * back through updateThumbnails and display to refresh the thumbnails and scroll to the lead
 * selection. Mouse events from the list are passed on to the PSingleThumbnailView under the
 * cursor. The flags isDragging, _dragStartInIndex and _draggingRedRect are shared by the mouse
 * handlers, valueChanged and the inner list's setSelectionInterval, so that a drag does not wipe
 * out the selection. An inner drop target listener keeps drop-before and drop-after flags on the
 * thumbnails during drag-and-drop, and componentAdded copies viewer key bindings onto the list and
 * this panel.
 */
package com.ibm.mm.viewer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.TooManyListenersException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own listener for list selection, viewport changes, mouse input, document events and
 * its own container events, so all input meets in one object. stateChanged expects a JViewport as
 * the event source, because it casts the source when no cell is visible yet.
 */
class PThumbnailListView
    extends PThumbnailsView
    implements ListSelectionListener,
        ChangeListener,
        MouseListener,
        MouseMotionListener,
        CMBGenericDocSelectedListener,
        CMBGenericDocStateChangedListener,
        ContainerListener
{
    /**
     * Width in pixels of both the empty border and the focus line border. Because both are the
     * same width, swapping them on focus change keeps the insets equal and the layout does not
     * shift.
     */
    private static final int FOCUS_BORDER_WIDTH = 2;

    /**
     * The inner PThumbnailList. transferMouseEventToElement compares each event source against it,
     * so events that reach the panel directly are not passed on to a thumbnail.
     */
    private JList _thumbnailList;

    /**
     * Serves as list model, cell renderer and keeper of thumbnail size and offsets. dispose sets
     * it to null; stateChanged is the only method that checks for that, so the other methods must
     * not run after dispose.
     */
    private PThumbnailListModel _thumbListModel;

    private JScrollPane _scrollingPane;

    /**
     * Read only in the constructor, where it decides whether the list is wrapped in its own
     * JScrollPane or added to the panel directly.
     */
    private boolean _addListtoScrollPane = false;

    /**
     * List index under the mouse when the current drag began. While dragging, valueChanged ignores
     * selection events whose selected index differs from this one.
     */
    private int _dragStartInIndex = -1;

    /**
     * Set by the first mouseDragged of a gesture. Cleared on release and on any forwarded event
     * other than press or drag. Read by valueChanged and by PThumbnailList.setSelectionInterval.
     */
    private boolean isDragging = false;

    private boolean _multiSelectAllowed = false;

    /**
     * Used as the list's drag-enabled value whenever the mouse is not over a thumbnail's red
     * rectangle. It also gates selection changes while a drag is in progress.
     */
    private boolean _dragDropAllowed = false;

    /**
     * Stored only when it is registered under the name thumbPopup. It is also returned as the
     * list's component popup menu.
     */
    private JPopupMenu _thumbPopupMenu;

    /**
     * Becomes true when a forwarded press or drag lands inside a thumbnail's red rectangle. While
     * it is true, setSelectionInterval ignores selection changes during a drag. mousePressed
     * resets it before forwarding, and mouseReleased resets it after forwarding.
     */
    private boolean _draggingRedRect;

    /**
     *
     * @param viewer
     * @param model
     * @param thumbnailSize
     */
    PThumbnailListView(
        PSingleDocViewer viewer,
        PDocModel model,
        Dimension thumbnailSize)
    {
        // Builds the list, removes clipboard keys, installs listeners and the transfer handler,
        // and only then creates the model. setThumbnailSize must come after model creation,
        // because it writes through _thumbListModel.
        super(viewer, model);

        // Set up layout manager
        Border border = BorderFactory.createEmptyBorder(
            FOCUS_BORDER_WIDTH,
            FOCUS_BORDER_WIDTH,
            FOCUS_BORDER_WIDTH,
            FOCUS_BORDER_WIDTH);
        this.setBorder(border);
        Insets borderInsets = this.getBorder().getBorderInsets(this);
        // A FlowLayout with zero gaps places the list flush inside the border.
        this.setLayout(new java.awt.FlowLayout(FlowLayout.LEFT, 0, 0));
        // The starting preferred size is an 80 by 98 area plus the insets, which gives 84 by 102
        // with the 2-pixel empty border. getPreferredSize falls back to it only while there is no
        // page model.
        this.setPreferredSize(
            new Dimension(
                (80)
                    + borderInsets.left
                    + borderInsets.right,
                (98)
                    + borderInsets.top
                    + borderInsets.bottom));

        // Create list
        _thumbnailList = new PThumbnailList();
         // Registered before the list is added below, so componentAdded fires for that add and
         // copies the viewer key bindings.
         this.addContainerListener(this);

        InputMap iMap  = _thumbnailList.getInputMap();
        ActionMap aMap = _thumbnailList.getActionMap();
        // The list's own action map delegates to this parent map, which the list UI supplies.
        // Removing actions here leaves the input map entries naming actions that no longer
        // resolve, so those keys do nothing on the list.
        ActionMap uiAMap = aMap.getParent();

        // Delete copy, paste, and cut actions from the UI action map
        uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("ctrl C")));
        uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("ctrl X")));
        uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("ctrl V")));

        // Page up and page down are removed only when continuous pagination is on; otherwise the
        // list keeps its own paging keys.
        if(PThumbnailListModel.isContinuousPaginationEnabled()) {
        // With continuous pagination, remove the page up and page down
        // actions from the thumbnail list

        uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("PAGE_UP")));
        uiAMap.remove(iMap.get(KeyStroke.getKeyStroke("PAGE_DOWN")));

        }

        _thumbnailList.setBackground(this.getBackground());

        // Add mouse listeners
        _thumbnailList.addMouseListener(this);
        // Events from the list go through transferMouseEventToElement, which passes them to the
        // thumbnail under the cursor.
        _thumbnailList.addMouseMotionListener(this);

        // Add mouse listener to this view
        this.addMouseListener(this);

        // add thumbnail DnD
        {
            // add page transfer handler
            TransferHandler txHandler = getTransferHandler();
            // Setting a TransferHandler on a JList makes Swing give it a drop target through
            // setDropTarget. The override in PThumbnailList then attaches the thumbnail drop
            // listener. Any other kind of handler is not copied to the list.
            if (txHandler instanceof PPageTransferHandler)
            {
                // Force the TransferHandler to install a DropTargetListener
                _thumbnailList.setTransferHandler(txHandler);
            }
        }

        // Put the list in a scrolling pane
        if (_addListtoScrollPane)
        {
            _scrollingPane = new JScrollPane(_thumbnailList);
            this.add(_scrollingPane);
            // Delete the border for the JScrollPane
            _scrollingPane.setBorder(BorderFactory.createEmptyBorder());
        }
        else
        {
            this.add(_thumbnailList);
        }

        // Revalidates once the list is in the hierarchy, so the panel lays it out with the border
        // just set.
        this.revalidate();

        // Add Focus Listener to list
        _thumbnailList.addFocusListener(new FocusListener()
        {
            // Temporary focus changes are ignored, so the focus border stays when focus leaves
            // only briefly.
            public void focusGained(FocusEvent event)
            {
                if (!event.isTemporary())
                {
                    // Draw a gray border around the list
                    PThumbnailListView.this.setBorder(BorderFactory
                        .createLineBorder(
                            SystemColor.controlShadow,
                            FOCUS_BORDER_WIDTH));
                }
            }

            public void focusLost(FocusEvent event)
            {
                if (!event.isTemporary())
                {
                    // Draw an empty border around the list
                    PThumbnailListView.this.setBorder(BorderFactory
                        .createEmptyBorder(
                            FOCUS_BORDER_WIDTH,
                            FOCUS_BORDER_WIDTH,
                            FOCUS_BORDER_WIDTH,
                            FOCUS_BORDER_WIDTH));
                }
            }
        });

        // The document model is cast to PPageModel, so any other PDocModel fails here with a
        // ClassCastException.
        _thumbListModel = new PThumbnailListModel(viewer, (PPageModel) model);
        _thumbnailList.setModel(_thumbListModel);
        // The same object renders the cells, so the thumbnail views it holds are what the list
        // paints.
        _thumbnailList.setCellRenderer(_thumbListModel);
        _thumbnailList.addListSelectionListener(this);
        // The model is given the list's selection model so that synchListSelectionToPageModel,
        // called from display, can match the two selections.
        _thumbListModel.setThumbListSelectionModel(
            _thumbnailList.getSelectionModel());
        setThumbnailSize(thumbnailSize);

        // Registers for document state changes; dispose removes this registration again.
        model.addDocStateChangedListener(this);
    }

    /**
     * add JList button listener here
     *
     * @param listener ActionListener  the listener to add
     */
    public void addActionListener(ActionListener listener)
    {
        super.addActionListener(listener);

        // Enter is bound only when the first listener arrives, so later additions do not rebind
        // it. It fires the same action event as a double click in mouseClicked.
        if (actionListeners.size() == 1)
        {
            Action enterAction = new AbstractAction()
            {
                public void actionPerformed(ActionEvent e)
                {
                    fireActionEvent();
                }
            };

            _thumbnailList.getInputMap().put
                (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false),
                    "ENTER");
            _thumbnailList.getActionMap().put("ENTER", enterAction);
        }
    }

    /**
     * remove JList button listener here
     *
     * @param listener ActionListener  the listener to remove
     */
    public void removeActionListener(ActionListener listener)
    {
        super.removeActionListener(listener);

        // Putting null into both maps removes the Enter binding once no listener is left.
        if (actionListeners.size() == 0)
        {
            _thumbnailList.getInputMap().put
                (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), null);
            _thumbnailList.getActionMap().put("ENTER", null);
        }
    }

    /**
     * Request focus for JList
     */
    public void requestFocus()
    {
        // Focus goes to the list instead of the panel, so the list's focus listener draws the gray
        // border.
        _thumbnailList.requestFocus();
    }

    /**
     * Build the thumbnails for the PDocModel on
     * which this is a view.
     *
     * Throws IOException, CMBDocumentEngineException
     */
    void buildThumbnails() throws IOException, CMBDocumentEngineException
    {
        _thumbListModel.buildThumbnails();
    }

    void updateThumbnails(int startPage, int endPage)
    {
        _thumbListModel.updateThumbnails(startPage, endPage);
    }

    void updateThumbnails(CMBGenericDocStateChangedEvent evt)
    {

        // Revalidate so that the scrollbar has the correct bounds.
        _thumbListModel.updateThumbnails(evt);
        revalidate();
    }

    /**
     * Set the size of the thumbnails.
     *
     * @param width
     * @param height
     */
    void setThumbnailSize(
        int width,
        int height)
    {
        setThumbnailSize(new Dimension(width, height));
    }

    /**
     * Set the size of the thumbnails.
     *
     * @param size
     */
    void setThumbnailSize(Dimension size)
    {
        // The model's size is set first and then pushed to each thumbnail view that already
        // exists. Null elements are skipped.
        _thumbListModel.setThumbnailSize(size);

        PSingleThumbnailView stView = null;
        for (int i = 0; i < _thumbListModel.getSize(); i++)
        {
            stView = (PSingleThumbnailView) _thumbListModel.getElementAt(i);
            if (stView != null)
            {
                stView.setThumbnailSize(size);
            }
        }
    }

    Dimension getThumbnailSize()
    {
        return _thumbListModel.getThumbnailSize();
    }

    void setThumbnailOffsets(Dimension offsets)
    {
        _thumbListModel.setThumbnailOffsets(offsets);
    }

    Dimension getThumbnailOffsets()
    {
        return _thumbListModel.getThumbnailOffsets();
    }

    boolean isMultiSelectAllowed()
    {
        return _multiSelectAllowed;
    }

    /**
     *
     * @param bMultiSelectAllowed
     */
    void setMultiSelectAllowed(boolean bMultiSelectAllowed)
    {
        _multiSelectAllowed = bMultiSelectAllowed;
        // Multi-select allows any set of ranges; otherwise only one cell at a time. This choice
        // decides which branch valueChanged takes.
        if(_multiSelectAllowed)
            _thumbnailList.setSelectionMode(ListSelectionModel
                .MULTIPLE_INTERVAL_SELECTION);
        else
            _thumbnailList.setSelectionMode(ListSelectionModel
                .SINGLE_SELECTION);
    }

    boolean isDragDropAllowed()
    {
        return _dragDropAllowed;
    }

    void setDragDropAllowed(boolean dragDropAllowed)
    {
        // Only stored here. It takes effect on the next forwarded mouse event, which sets the
        // list's drag-enabled state from it.
        _dragDropAllowed = dragDropAllowed;
    }

    /**
     * Redisplay all thumbnails and scroll to the lead selection
     */
    private void display()
    {
        // Pushes the current orientation to each view before it redraws. It then syncs the
        // selection and scrolls the lead index into view. A lead index of -1 has no cell bounds,
        // so nothing scrolls.
        PSingleThumbnailView stView = null;
        for (int i = 0; i < _thumbListModel.getSize(); i++)
        {
            stView = (PSingleThumbnailView) _thumbListModel.getElementAt(i);
            if (stView != null)
            {
                stView.setOrientation(this.getOrientation());
                stView.display();
            }
        }

        _thumbListModel.synchListSelectionToPageModel();

        int leadSelectionIndex = _thumbnailList.getLeadSelectionIndex();
        _thumbnailList.ensureIndexIsVisible(leadSelectionIndex);

        repaint();
    }

    void dispose()
    {
        // The listener is removed before the model is disposed and set to null, so no later state
        // event can reach updateThumbnails with a null model.
        getDocModel().removeDocStateChangedListener(this);
        _thumbListModel.dispose();
        _thumbListModel = null;
        super.dispose();
    }


    /**
     *
     * @param txHandler javax.swing.TransferHandler
     */
    public void setTransferHandler(TransferHandler txHandler)
    {
        // Installs the handler on the list instead of this panel, which also gives the list a drop
        // target through PThumbnailList.setDropTarget.
        _thumbnailList.setTransferHandler(txHandler);
    }

    /**
     * A cell is the thumbnail size plus the offsets, and its height also includes the page-number
     * string height and a 4-pixel gap. For orientation 1 or 2, the number of columns that fit the
     * parent's width fixes the columns, and the rows are found by ceiling division; otherwise the
     * rows are fixed first. Example: 7 pages, parent width 200, thumbnail 80 wide, offset 10,
     * insets 2 each side give 200/94 = 2 columns and 4 rows, so the width is 90*2+4 = 184.
     */
    public Dimension getPreferredSize()
    {
      PPageModel thePageModel = (PPageModel)getDocModel();
      if (thePageModel != null )
      {
        // The page count can be -1, so fall back to the thumbnail count.
        int thumbnailsCount = thePageModel.getPageCount();
        // If the model has no thumbnails yet either, 1 is used so the grid still has one cell.
        if (thumbnailsCount == -1)
        {
            thumbnailsCount = (_thumbListModel.getThumbnailsCount() > 0) ?
                _thumbListModel.getThumbnailsCount() : 1;
        }

        Insets borderInsets = this.getBorder().getBorderInsets(this);

        Dimension pageNumStringBounds = getPageNumberStringBounds(0);

        Dimension _pageNumStringOffset = new Dimension(4, 4);

        int columnCount;
        int rowCount;

        // Needs a parent. The parent's current size, not this panel's, limits how many cells fit.
        Dimension thumbViewSize = this.getParent().getSize();

        if(getOrientation() == 1 ||
            getOrientation() == 2)
        {
            columnCount =
                (int)(thumbViewSize.getWidth() / (
                    _thumbListModel.getThumbnailSize().width +
                    _thumbListModel.getThumbnailOffsets().width +
                    borderInsets.left +
                    borderInsets.right));
                // When the parent is narrower than one cell, integer division gives 0. Forcing 1
                // keeps the next line from dividing by zero.
                columnCount = (columnCount != 0) ? columnCount : 1;
                rowCount = (thumbnailsCount / columnCount) +
                    ((thumbnailsCount % columnCount) != 0 ? 1 : 0);
        }
        else
        {
            rowCount = (
                int)(thumbViewSize.getHeight() / (
                    _thumbListModel.getThumbnailSize().height +
                    _thumbListModel.getThumbnailOffsets().height +
                    pageNumStringBounds.height +
                    _pageNumStringOffset.height +
                    borderInsets.top +
                    borderInsets.bottom));
                // Same guard for a parent shorter than one cell, before the columns are found by
                // ceiling division.
                rowCount = (rowCount != 0) ? rowCount : 1;
                columnCount = (thumbnailsCount / rowCount) +
                    ((thumbnailsCount % rowCount) != 0 ? 1 : 0);
        }

        // The list gets the same row count, so its wrap layout matches the size returned here.
        _thumbnailList.setVisibleRowCount(rowCount);

        Dimension preferredSize = new Dimension(
          (_thumbListModel.getThumbnailSize().width +
              _thumbListModel.getThumbnailOffsets().width) *
          columnCount +
          borderInsets.left +
          borderInsets.right,
          (_thumbListModel.getThumbnailSize().height +
          _thumbListModel.getThumbnailOffsets().height +
          pageNumStringBounds.height +
          _pageNumStringOffset.height) *
          rowCount +
          borderInsets.top +
          borderInsets.bottom);

        return preferredSize;
      }
      else
      {
          return super.getPreferredSize();
      }
    }

    /**
     * set the popup menu for this view
     *
     * @param pMenu  javax.swing.JPopupMenu
     * @param menuName  name of the menu
     */
    public void setPopupMenu(JPopupMenu pMenu, String menuName) {
        // Any other menu name is ignored; the name matches regardless of case.
        if (menuName.equalsIgnoreCase("thumbPopup")) {
            _thumbPopupMenu = pMenu;
        }
    }

    /**
     * set the orientation of the Thumb List
     *
     * @param orientation
     */
    public void setOrientation(int orientation)
    {
       // Value 1 gives vertical wrap, where cells fill a column and then move to the next column.
       // Any other value gives horizontal wrap, where cells fill a row. getPreferredSize and
       // stateChanged read the same value back through getOrientation.
       if(orientation == 1)
       {
        _thumbnailList.setLayoutOrientation(JList.VERTICAL_WRAP);
       }
       else
       {
        _thumbnailList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
       }
       super.setOrientation(orientation);
    }

    /*************************************************************************/
    /* Interface: ListSelectionListener                                      */
    /*************************************************************************/

    /**
     * @see javax.swing.event.ListSelectionListener#valueChanged
     */
    public void valueChanged(
        ListSelectionEvent lse)
    {
        // When the user holds down the mouse button and drags
        // across the PThumbnailList, selection events are generated.
        // These events are not meant to be acted upon. We only want
        // to act upon the last selection event when the mouse button is released.
        if (lse.getValueIsAdjusting())
        {
            return;
        }

        // Get the index that the user has selected
        if (lse.getSource().equals(_thumbnailList))
        {
            // Non-adjusting events from the list are turned into page-model changes here. List
            // index i stands for page position i+1.
            PPageModel thePageModel = (PPageModel)getDocModel();

            // Do not let the user set page selection while
            // dragging.
            if (PPageTransferHandler.isDragging() ||
                (isDragging && (_dragStartInIndex != _thumbnailList.getSelectedIndex())))
            {
                return;
            }

            // With one cell selected, a page that is not valid is ignored. Example: clicking cell
            // 2 while pages at positions 1 and 3 are selected clears the selection quietly and
            // then selects only the page at position 3. If one page or none was selected before,
            // the click instead moves the current page to position 3.
            if (_thumbnailList.getSelectedIndices().length == 1)
            {
                {
                    if(thePageModel.isPageValid(
                        thePageModel.getPageNumber(
                            _thumbnailList.getSelectedIndices()[0]+1)))
                    {
                        int selectedPageNumber = thePageModel
                            .getPageNumber(_thumbnailList.getSelectedIndices()[0]+1);
                        // Read before the clear below, which would otherwise lose how many pages
                        // were selected.
                        int[] selectedPages = thePageModel.getSelectedPages();
                        // Events are muted around the clear, so listeners see only the final
                        // selection or current-page change.
                        thePageModel.setFireChangeEvents(false);
                        thePageModel.setSelectedPages(null);
                        thePageModel.setFireChangeEvents(true);

                        if (selectedPages != null && selectedPages.length > 1)
                            // reduce the selection to the clicked page
                            thePageModel.setSelectedPages(new int[] { selectedPageNumber });
                        else
                            // make the selected page the current page
                            thePageModel.setCurrentPagePosition(
                               _thumbnailList.getSelectedIndices()[0]+1);
                    }
                }
            }
            else
            {
                // multiple selection, use setSelectedPages
                int[] pageIndices = _thumbnailList.getSelectedIndices();
                // An empty selection also reaches this branch and passes an empty array to
                // setSelectedPages.
                int[] pageNumbers = new int[pageIndices.length];
                for (int i = 0; i < pageIndices.length; i++)
                {
                    pageNumbers[i] = thePageModel.getPageNumber(pageIndices[i]+1);
                }

                try
                {
                    thePageModel.setSelectedPages(pageNumbers);
                }
                catch (IllegalArgumentException iae)
                {
                    // Ignored; the selection is left unchanged.
                }
            }
        }
    }

    /*************************************************************************/
    /* Interface: MouseListener                                              */
    /* Interface: MouseMotionListener                                        */
    /*************************************************************************/

    /**
     * @see java.awt.event.MouseListener#mouseClicked
     */
    public void mouseClicked(
        MouseEvent mEvent)
    {
        // A right-button click while the popup is already showing records the point and page under
        // the mouse without reopening the menu.
        if (((mEvent.getModifiers() & InputEvent.BUTTON3_MASK)
                == InputEvent.BUTTON3_MASK) &&
            _thumbPopupMenu != null &&
            _thumbPopupMenu.isVisible())
        {
            setPopupPoint(mEvent.getPoint());
        }

        // The popup trigger is checked on click, press and release, because platforms report it on
        // different events.
        if (mEvent.isPopupTrigger())
        {
            showPopupMenu(mEvent);
        }
        // A double click fires the same action event as the Enter binding.
        if (mEvent.getClickCount() == 2)
        {
            fireActionEvent();
        }

        transferMouseEventToElement(mEvent);
    }

    /**
     * @see java.awt.event.MouseListener#mouseEntered
     */
    public void mouseEntered(
        MouseEvent mEvent)
    {
      transferMouseEventToElement(mEvent);
    }

    /**
     * @see java.awt.event.MouseListener#mouseExited
     */
    public void mouseExited(
        MouseEvent mEvent)
    {
        transferMouseEventToElement(mEvent);
    }

    /**
     * @see java.awt.event.MouseListener#mousePressed
     */
    public void mousePressed(
        MouseEvent mEvent)
    {
      if (mEvent.isPopupTrigger())
      {
          showPopupMenu(mEvent);
      }
      // Reset before forwarding, so the forwarded press can set it again if it lands on a red
      // rectangle.
      _draggingRedRect = false;
      transferMouseEventToElement(mEvent);
    }

    /**
     * @see java.awt.event.MouseListener#mouseReleased
     */
    public void mouseReleased(
        MouseEvent mEvent)
    {
      // Cleared first, so valueChanged stops ignoring selection events that arrive from the
      // release.
      isDragging = false;
      if (mEvent.isPopupTrigger())
      {
          showPopupMenu(mEvent);
      }
      transferMouseEventToElement(mEvent);
      _draggingRedRect = false;
      // Ends any adjusting sequence, so the list sends a final non-adjusting event that
      // valueChanged acts on.
      _thumbnailList.setValueIsAdjusting(false);
    }

    /**
     * @see java.awt.event.MouseMotionListener#mouseDragged
     */
    public void mouseDragged(
        MouseEvent mEvent)
    {
        if (!isDragging)
        {
            // Only the first drag event of a gesture records the start index; later drag events
            // keep it until isDragging is cleared.
            isDragging = true;
            _dragStartInIndex = _thumbnailList.locationToIndex(mEvent.getPoint());
        }
        transferMouseEventToElement(mEvent);
        // Repaints the whole panel on each drag step, so drag indicators on the thumbnails stay
        // current.
        repaint();
    }

    /**
     * @see java.awt.event.MouseMotionListener#mouseMoved
     */
    public void mouseMoved(
        MouseEvent mEvent)
    {
        transferMouseEventToElement(mEvent);
    }

    /*************************************************************************/
    /* Interface: ChangeListener                                             */
    /*************************************************************************/

    /**
     * @see javax.swing.event.ChangeListener#stateChanged
     */
    public void stateChanged(
        ChangeEvent evtChange)
    {
        // Viewport change events can arrive after dispose has set the model to null; hence this
        // guard.
        if(_thumbListModel == null) return;

        int firstVisible = _thumbnailList.getFirstVisibleIndex();
        // With nothing visible, the first index is clamped from -1 to 0.
        firstVisible = (firstVisible < 0) ? 0 : firstVisible;

        int lastVisible = _thumbnailList.getLastVisibleIndex();

        // if lastVisible is -1, no cell of the list is visible yet;
        // in this case we use the viewport size and the
        // cell size to determine it

        if (lastVisible == -1)
        {
            // We get the JViewport viewable dims
            Dimension viewableDim =
                ((JViewport)evtChange.getSource()).getExtentSize();

            Insets borderInsets = this.getBorder().getBorderInsets(this);

            Dimension pageNumStringBounds = getPageNumberStringBounds(0);

            Dimension _pageNumStringOffset = new Dimension(4, 4);

            // Create the cell size value
            Dimension thumbnailSize = new Dimension(
                _thumbListModel.getThumbnailSize().width +
                _thumbListModel.getThumbnailOffsets().width +
                borderInsets.left +
                borderInsets.right,
                _thumbListModel.getThumbnailSize().height +
                _thumbListModel.getThumbnailOffsets().height +
                pageNumStringBounds.height +
                _pageNumStringOffset.height +
                borderInsets.top +
                borderInsets.bottom      );

            // Now we get the last visible index
            // from the JViewport values
            if (this.getOrientation() == 1)
            {
                // With no laid-out cells, this counts the whole cells that fit the viewport and
                // uses that count as the last index. Example: viewport height 500 and cell height
                // 130 give 3.
                lastVisible = viewableDim.height / thumbnailSize.height;
            }
            else
            {
                lastVisible = viewableDim.width / thumbnailSize.width;
            }
        }

        // Passes the visible index range and whether the list is on screen to the model.
        _thumbListModel.setVisibleRange(firstVisible, lastVisible,
            _thumbnailList.isShowing());
    }

    /*************************************************************************/
    /* Inner class: PThumbnailList                                           */
    /*************************************************************************/

    class PThumbnailList
        extends JList
        implements ComponentListener
    {
        //
        // Instance Methods
        //
        public PThumbnailList()
        {
            // Set the accessible name for the thumbnails list view component
            getAccessibleContext().setAccessibleName(
                PViewerUtilities.getMessage("DocumentViewer.thumbnailsAltText")
            );

            // Listens to itself, so componentShown can scroll the lead selection into view.
            addComponentListener(this);
        }

        /**
         * During a drag, a selection change is applied only when drag-and-drop is allowed and the
         * press did not land on a red rectangle; otherwise the current selection stays. Calls go
         * directly to the selection model.
         */
        public void setSelectionInterval(int anchor, int lead) {
            // this is to avoid deselection of the entire selection after the start of DND
            if(isDragging) {
                if (_dragDropAllowed && !_draggingRedRect)
                    getSelectionModel().setSelectionInterval(anchor, lead);
             } else {
                 getSelectionModel().setSelectionInterval(anchor, lead);
             }
        }


        /** the thumbnail popup menu is the list's component popup menu **/
        public JPopupMenu getComponentPopupMenu() {
          return _thumbPopupMenu;
        }


        /**
         * Attach the thumbnail drop listener to every new drop target
         *
         * @param t the drop target
         */
        public void setDropTarget(DropTarget t)
        {
            // The listener is created once per list and reused for each new target. Removing it
            // before adding keeps it from being registered twice on the same target. A null target
            // only clears the old one.
            super.setDropTarget(t);
            if (t != null)
            {
                try
                {
                    if (thumbDropTargetListener == null)
                    {
                        thumbDropTargetListener = new ThumbDropTargetListener();
                    }
                    t.removeDropTargetListener(thumbDropTargetListener);
                    t.addDropTargetListener(thumbDropTargetListener);
                }
                catch (TooManyListenersException e)
                {
                }
            }
        }

        /**
         * Get the index of the current drop object
         *
         * @return an index
         */
        public int getDropIndex()
        {
            // getSelectedIndex gives the lowest selected index. With no selection, the index last
            // hovered in dragOver is used instead, so dragOver must have run first. A drop marked
            // before the cell returns one less; for example, before cell 3 gives 2.
            int selectedIndex = getSelectedIndex();
            if (isSelectionEmpty())
            {
                selectedIndex = thumbDropTargetListener.previousIndex;
            }

            PSingleThumbnailView stView = (PSingleThumbnailView)
                _thumbListModel.getElementAt(selectedIndex);

            if( stView.getDropBefore() )
                return selectedIndex - 1;
            else
                return selectedIndex;
        }

        public void paint( Graphics g )
        {
            super.paint(g);

            // While the thumbnails are being built, paint the loading
            // message, wrapped on spaces, at the right of the visible area.
            if ( _thumbListModel.isBuilding())
            {
                String loadingMesg = PViewerUtilities
                    .getMessage("DocumentViewer.LoadingThumbnails");
                g.setColor(SystemColor.textText);
                int line = 1;
                final int delta = 0;
                final int margin = 5;
                StringBuffer sb = new StringBuffer();
                Rectangle viewRect = _thumbnailList.getVisibleRect();
                FontMetrics fm = g.getFontMetrics();
                line = ((viewRect.y + viewRect.height) / fm.getHeight()) - 2;

                StringTokenizer st = new StringTokenizer( loadingMesg );
                while( st.hasMoreTokens() )
                {
                    String nextword = st.nextToken();
                    // A word is added while the line plus that word and a 5-pixel margin stays
                    // under the list width. Each line is drawn right-aligned, 5 pixels in from the
                    // right edge of the visible area.
                    if ((fm.stringWidth(sb.toString() + nextword) + margin)
                        < this.getSize().width)
                    {
                        sb.append( nextword );
                        sb.append( ' ' );
                    }
                    else
                    {
                        if( sb.length() == 0 )
                        {
                            // this word by itself is too wide,
                            // draw it on its own line
                            g.drawString( nextword,
                                viewRect.x + viewRect.width -
                                fm.stringWidth(nextword) - 5, line * fm.getHeight() + delta );
                            ++line;
                            continue;
                        }
                        else
                        {
                            g.drawString( sb.toString(),
                                viewRect.x + viewRect.width -
                                fm.stringWidth(sb.toString()) -5 ,
                                line * fm.getHeight() + delta );
                            // The word that did not fit starts the next line.
                            sb = new StringBuffer( nextword + " ");
                            ++line;
                        }
                    }
                }
                // Draws whatever is left on the final line after the last word.
                if ( sb.length() > 0 )
                {
                    g.drawString( sb.toString(),
                        viewRect.x + viewRect.width -
                        fm.stringWidth(sb.toString()) - 5,
                        line * fm.getHeight() + delta );
                    ++line;
                }
            }
        }

        /**
         * Scrolls by the hidden part of the first visible cell.
         */
        public int getScrollableUnitIncrement(
            Rectangle visibleRect,
            int orientation,
            int direction)
        {
            // Unit scrolling snaps to cell edges instead of moving by a fixed step.
            if (visibleRect == null)
            {
                throw new IllegalArgumentException(
                    "visibleRect must be non-null");
            }
            switch (orientation)
            {
                case SwingConstants.VERTICAL :
                case SwingConstants.HORIZONTAL :
                {
                    // Based on the first visible cell. Scrolling forward moves by the part of that
                    // cell still showing, so the next cell lines up with the edge. Scrolling back
                    // moves by the hidden part plus 15. Example: a cell at y 100, 130 high, with
                    // the view at y 160, gives 70 forward and 75 back.
                    int row = this.getFirstVisibleIndex();
                    Rectangle r = this.getCellBounds(row, row);
                    if (orientation == SwingConstants.HORIZONTAL)
                    {
                        if (direction > 0)
                        {
                            // With no visible cell, a fixed 15 pixels is used in either direction.
                            return (r == null)
                                ? 15
                                : ((r.width) - (visibleRect.x - r.x));
                        }
                        else
                        {
                            return (r == null)
                                ? 15
                                : (visibleRect.x - r.x) + 15;
                        }
                    }
                    else
                    {
                        if (direction > 0)
                        {
                            return (r == null) ? 15 : (
                                (r.height) - (visibleRect.y - r.y));
                        }
                        else
                        {
                            return (r == null)
                                ? 15
                                : (visibleRect.y - r.y) + 15;
                        }
                    }
                }
                default :
                    throw new IllegalArgumentException(
                        "orientation must be one of: VERTICAL, HORIZONTAL");
            }
        }

        //
        // Interface: ComponentListener
        //

        public void componentHidden(ComponentEvent e)
        {
        }

        public void componentMoved(ComponentEvent e)
        {
        }

        public void componentResized(ComponentEvent e)
        {
        }

        /**
         * Scrolls the lead selection into view each time the list is shown.
         */
        public void componentShown(ComponentEvent e)
        {
            // Scroll to lead selection index
            int leadSelectionIndex = getLeadSelectionIndex();
            ensureIndexIsVisible(leadSelectionIndex);
        }

        /**
         * Created lazily in setDropTarget. getDropIndex reads its previousIndex, so it must exist
         * before a drop index is asked for with an empty selection.
         */
        private ThumbDropTargetListener thumbDropTargetListener;

        /*
         * inner class for PThumbnailList drop event handling
         */
        private class ThumbDropTargetListener extends DropTargetAdapter
        {
            /**
             * Lets dragExit reset the thumbnails only after a matching dragEnter.
             */
            boolean entered;
            /**
             * dragOver compares against this so that it updates and repaints only when the hovered
             * cell or its drop flags change.
             */
            PSingleThumbnailView previousMousedView;
            /**
             * Index of the last hovered cell; getDropIndex falls back to it when nothing is
             * selected.
             */
            int previousIndex;

            public ThumbDropTargetListener()
            {
            }

            public void dragEnter(DropTargetDragEvent dtde)
            {
                entered = true;
            }

            public void dragExit(DropTargetEvent dte)
            {
                if (entered)
                {
                    entered = false;
                    // Mark first thumbnail and clear drop flags
                    int thumbListSize = _thumbnailList.getModel().getSize();
                    for( int i = 0; i < thumbListSize; i++ )
                    {
                        PSingleThumbnailView thumbView = (PSingleThumbnailView)
                            _thumbListModel.getElementAt(i);
                        thumbView.setFirstThumb(i == 0);
                        thumbView.clearDropFlags();
                    }
                    // One repaint after all flags are cleared removes every drop indicator.
                    repaint();
                }
            }

            public void dragOver(DropTargetDragEvent dtde)
            {
                Point location = dtde.getLocation();
                int thumbListSize = _thumbnailList.getModel().getSize();
                int thumbIndex = _thumbnailList.locationToIndex(location);
                PSingleThumbnailView mousedView = (PSingleThumbnailView)
                    _thumbListModel.getElementAt(thumbIndex);
                if (mousedView != null)
                {
                    Rectangle thumbViewBounds =
                        _thumbnailList.getCellBounds(thumbIndex, thumbIndex);
                    Point thumbLocation = (Point)location.clone();
                    // The mouse point is moved into the cell's own coordinates before
                    // updateDropFlags sees it.
                    thumbLocation.translate(-thumbViewBounds.x, -thumbViewBounds.y);
                    boolean oldDropBefore = mousedView.getDropBefore();
                    boolean oldDropAfter = mousedView.getDropAfter();

                    // The before and after flags are compared, so the loop below runs only on a
                    // real change.
                    mousedView.updateDropFlags(thumbLocation);

                    // If currently moused view is different or drop
                    // location state has changed, update thumbnails
                    if ((mousedView != previousMousedView) ||
                        (oldDropBefore != mousedView.getDropBefore()) ||
                        (oldDropAfter != mousedView.getDropAfter()) )
                    {
                        // Each cell receives the mouse point translated into its own coordinates,
                        // and only cell 0 is marked as the first thumbnail.
                        for (int i = 0; i < thumbListSize; i++)
                        {
                            PSingleThumbnailView thumbView = (PSingleThumbnailView) _thumbListModel.getElementAt(i);
                            thumbViewBounds = _thumbnailList.getCellBounds(i, i);
                            thumbLocation = (Point) location.clone();
                            thumbLocation.translate(-thumbViewBounds.x, -thumbViewBounds.y);
                            thumbView.setFirstThumb(i == 0);
                            thumbView.updateDropFlags(thumbLocation);
                            PPageTransferHandler pageTransferHandler = (PPageTransferHandler) PThumbnailList.this.getTransferHandler();
                            // The cast requires the list's handler to be a PPageTransferHandler,
                            // such as the one the constructor installs. Validity is asked for the
                            // list as a whole.
                            if (!pageTransferHandler.validateLocalDropAfterPage(PThumbnailList.this))
                                thumbView.setValidDrop(false);
                            else
                                thumbView.setValidDrop(true);

                            // if horizontal, only the cells in the row
                            // under the mouse show drop indicators.
                            if( _thumbnailList.getLayoutOrientation() ==
                                JList.HORIZONTAL_WRAP )
                            {
                                // A point at the cell's horizontal center and the mouse's y lies
                                // inside the cell only when the mouse is in that cell's row.
                                // Example: a cell spanning y 130 to 260 stays valid for mouse y
                                // 200 and is made invalid for y 50.
                                Point ypt =
                                    new Point ( (int)thumbViewBounds.getCenterX(),location.y );
                                if (!thumbViewBounds.contains(ypt))
                                    thumbView.setValidDrop(false);
                            }

                        }
                        repaint();
                    }
                    // Recorded even when nothing changed, so the next dragOver compares against
                    // the cell just handled.
                    previousMousedView = mousedView;
                    previousIndex = thumbIndex;
                }
            }

            /**
             * Nothing is done here on drop; this listener only maintains the drop indicator flags.
             */
            public void drop(DropTargetDropEvent dtde)
            {
            }
        }
    }

    /**
     * Store the view point and page number of the thumbnail
     * under point p as the popup point.
     *
     * @param p  the list co-ordinates
     */
    private void setPopupPoint(Point p)
    {
        // Uses the same cell-relative translation as showPopupMenu but does not touch the menu.
        // The point passed in is translated in place.
        int thumbIndex = _thumbnailList.locationToIndex(p);
        PSingleThumbnailView tView =
            (PSingleThumbnailView)_thumbListModel.getElementAt(thumbIndex);
        if (tView != null)
        {
            Rectangle thumbViewTopLeft =
                _thumbnailList.getCellBounds(thumbIndex, thumbIndex);
            p.translate(-thumbViewTopLeft.x, -thumbViewTopLeft.y);

            popupPoint = tView.getViewPoint(p);
            popupPageNumber = tView.getPageNumber();
        }
    }

    /**
     * display popup menu
     *
     * @param e  mouse event
     */
    private void showPopupMenu(MouseEvent e)
    {
        // Cleared first, so a trigger outside any thumbnail leaves popupPoint null; the menu is
        // still shown.
        popupPoint = null;
        if ( _thumbPopupMenu != null )
        {
            Point ePoint = e.getPoint();

            int thumbIndex = _thumbnailList.locationToIndex(ePoint);
            PSingleThumbnailView tView =
                (PSingleThumbnailView)_thumbListModel.getElementAt(thumbIndex);
            if (tView != null)
            {
                Rectangle thumbViewTopLeft =
                    _thumbnailList.getCellBounds(thumbIndex, thumbIndex);
                ePoint.translate(-thumbViewTopLeft.x, -thumbViewTopLeft.y);

                popupPoint = tView.getViewPoint(ePoint);
                popupPageNumber = tView.getPageNumber();
            }
            // The menu opens at the event's coordinates on the component that sent it.
            _thumbPopupMenu.show(e.getComponent(), e.getX(), e.getY());
        }
    }

    /**
     * transfer mouse event to a PSingleThumbnailView
     *
     * @param mEvent  mouse event
     */
    private void transferMouseEventToElement( MouseEvent mEvent)
    {


        // Only mouse events coming from the list are passed on
        // to its thumbnails; all others are ignored.
        if ( _thumbnailList != mEvent.getSource() )
            return;


        // Shift and ctrl clicks are left to the list's own multi-selection handling and are not
        // passed on.
        boolean bShiftDown = ((mEvent.getModifiersEx() &
            InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK);
        boolean bCtrlDown = ((mEvent.getModifiersEx() &
            InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK);
        if (!bShiftDown && !bCtrlDown)
        {
            int thumbIndex = _thumbnailList.locationToIndex(mEvent.getPoint());
            PSingleThumbnailView mousedView =
                (PSingleThumbnailView)_thumbListModel.getElementAt(thumbIndex);
            if (mousedView != null)
            {
                Rectangle thumbViewTopLeft =
                    _thumbnailList.getCellBounds(thumbIndex, thumbIndex);
                // A copy of the event is retargeted to the thumbnail view and then moved into cell
                // coordinates. Example: the mouse at (250,140) over a cell at (190,130) reaches
                // the view at (60,10).
                MouseEvent meView = new MouseEvent(mousedView,
                        mEvent.getID(), mEvent.getWhen(), mEvent.getModifiers(),
                        mEvent.getX(), mEvent.getY(), mEvent.getClickCount(),
                        mEvent.isPopupTrigger(), mEvent.getButton());
                meView.translatePoint(-thumbViewTopLeft.x, -thumbViewTopLeft.y);
                mousedView.dispatchEvent(meView);
                // The list's cursor follows whatever cursor the hovered view chose after handling
                // the event.
                setCursor(mousedView.getCursor());
                // For events other than pressed and dragged, reset
                // dragging and enable list dragging unless the mouse
                // is in the red rectangle
                if (mEvent.getID() != MouseEvent.MOUSE_PRESSED
                    && mEvent.getID() != MouseEvent.MOUSE_DRAGGED)
                {
                    isDragging = false;
                    if(mousedView.isInRedRect())
                    {
                        // Red rect detected so do not enable drags
                        _thumbnailList.setDragEnabled(false);
                    }
                    else
                    {
                        _thumbnailList.setDragEnabled(_dragDropAllowed);
                    }
                }
                // Pressed or dragged
                else
                {
                    if(mousedView.isInRedRect())
                    {
                        // Red rect detected so the red rectangle is dragged
                        _draggingRedRect = true;
                    }
                    else
                    {
                        // Outside the red rectangle, a press or drag enables list dragging when
                        // drag-and-drop is allowed. Inside it, the drag-enabled state is left as
                        // earlier events set it.
                        _thumbnailList.setDragEnabled(_dragDropAllowed);
                    }
                }
            }
        }
    }

    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt)
    {
        // Change types 10 and 11 return without redisplay. The types listed next refresh
        // thumbnails from the event; type 4 refreshes the whole range. Any other type goes
        // straight to the display check.
        if( evt.getChangeType() == 10 || evt.getChangeType() == 11 )
        {
            // nothing to update for these changes
            return;
        }

        if( evt.getChangeType() == 14 || evt.getChangeType() == 18
            || evt.getChangeType() == 15 || evt.getChangeType() == 13
            || evt.getChangeType() == 1 || evt.getChangeType() == 17
            || evt.getChangeType() == 3 )
        {
            updateThumbnails(evt);
        }
        else if( evt.getChangeType() == 4 )
        {
            // update all thumbnails
            updateThumbnails(0,-1);
        }

        // Thumbnails are updated before display, so the redraw and scroll use the new state.
        if( isDisplayNeeded() )
            display();
    }

    public void genericDocSelected(CMBGenericDocSelectedEvent evt)
    {
        // A selection event needs no thumbnail update, only a redisplay when isDisplayNeeded
        // agrees.
        if( isDisplayNeeded() )
            display();
    }

    public void componentAdded(ContainerEvent e)
    {
        // Fires when the constructor adds the list. The accelerators of the named viewer actions
        // are copied to the list and to this panel.
        if (e.getChild() instanceof JList)
        {
            JList component = (JList)e.getChild();
       // Only a list placed directly inside a PThumbnailListView is handled.
       if (component.getParent() instanceof PThumbnailListView)
        {
            PThumbnailListView parent = (PThumbnailListView)component.getParent();
            updateMap("page_prev", component);
            updateMap("page_prev", parent);
            updateMap("page_next", component);
            updateMap("page_next", parent);
            updateMap("page_first", component);
            updateMap("page_first", parent);
            updateMap("page_last", component);
            updateMap("page_last", parent);
            updateMap("rotate_90", component);
            updateMap("rotate_90", parent);
            updateMap("rotate_180", component);
            updateMap("rotate_180", parent);
            updateMap("rotate_270", component);
            updateMap("rotate_270", parent);
        }
        }
    }
    public void componentRemoved(ContainerEvent e)
    {
    }

    private void updateMap(String keyName, JComponent component)
    {
        // Looks up the action by name in getGdv's action map and takes its AcceleratorKey. It then
        // uses whatever action getGdv resolves for that key through its ancestor input map.
        Action action = getViewer().getGdv().getActionMap().get(keyName);

        if (action == null)
        {
            return;
        }

        KeyStroke ks = (KeyStroke)action.getValue("AcceleratorKey");

        if (ks == null)
        {
            return;
        }

        Object existing = getViewer().getGdv().getInputMap(
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(ks);

        // Nothing changes unless getGdv both binds the key in its ancestor map and resolves it to
        // an action.
        if ((existing != null) &&
            (getViewer().getGdv().getActionForKeyStroke(ks) != null))
        {
            action = (Action) getViewer().getGdv().getActionForKeyStroke(ks);

            String aName = null;

            if (action.getValue("Name") != null)
            {
                aName = (String) action.getValue("Name");

                existing = component.getInputMap(JComponent.
                    WHEN_FOCUSED).get(ks);

                // Only keystrokes that the component already binds while focused are redirected;
                // keys it does not bind stay unbound.
                if (existing != null)
                {
                    component.getInputMap(JComponent.
                        WHEN_FOCUSED).put(ks, aName);
                    // The binding is stored under the action's Name, so the input map and action
                    // map entries share that key.
                    component.getActionMap().put(aName, action);
                }
            }
        }
    }
}
