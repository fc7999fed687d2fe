package com.ibm.mm.viewer;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.event.ChangeListener;

/**
 * Generic document viewer. Covers thumbnail handling (docking, floating window,
 * size and position), scrolling lock, cursor selection and annotation tool and
 * annotation operations.
 */
public class CMBGenericDocViewer extends JPanel implements ChangeListener,
                                                           CMBAnnotationCreatedListener,
                                                           CMBAnnotationDeletedListener,
                                                           CMBAnnotationPropertiesUpdatedListener,
                                                           CMBAnnotationReorderedListener,
                                                           CMBAnnotationMovedListener,
                                                           CMBAnnotationResizedListener,
                                                           CMBAnnotationSelectedListener,
                                                           CMBDocStateChangedListener,
                                                           CMBGenericDocStateChangedListener,
                                                           ClipboardOwner,
                                                           CMBViewerConstants
{

	// Element members

	// The active viewers associated with the open CMBDocuments
	private Vector activeViewers = null;
	private PSingleDocViewer selectedViewer; // The currently selected viewer

	// Thumbnail members
	private String thumbnailsPosition = "East"; // Default
	private String thumbnailsRelativeSize = "medium"; // Default
	private Dimension thumbnailSize;
	JFrame thumbnailWindow = null;

	private boolean thumbnailsDocked = true;

	// Annotation members
	private CMBAnnotationServices annoServices = null;

	// Members for whether something is being shown or not.
	private boolean bShowThumbnails = true;

	private Hashtable cursorTable = new Hashtable();

	// Synchronized scrolling of the views
	private boolean scrollingLocked = false;
	private Timer docViewedTimer = null;
	PViewerLayout currentLayout;

	// Tab placement for the tab layout
	int tabPosition = 1;

   /**
    * With scrolling locked, the other full-size view is moved first and only then the selected
    * one. The other view is skipped when neither of its scroll bars is visible. Both views must
    * sit two containers below a JScrollPane, or the casts fail.
    */
   public void moveCurrentViewRectangle(int x, int y) throws IllegalArgumentException, UnsupportedOperationException
   {
		if (isScrollingLocked())
		{
			JScrollPane scrollPane = (JScrollPane)getOtherView().getParent().getParent();
			boolean hScroll = scrollPane.getHorizontalScrollBar().isVisible();
			boolean vScroll = scrollPane.getVerticalScrollBar().isVisible();
			if (hScroll || vScroll)
			{
				// The temporary-selection flag is set only around the calls on the other view and
				// is cleared again before the selected view is handled.
				setSelectedViewTemporary(true);
				((PFullSizePageView)getOtherView()).setViewRectangleLocation(x, y);
				((PFullSizePageView)getOtherView()).refit();
				((PFullSizePageView)getOtherView()).display();
				setSelectedViewTemporary(false);
			}
		}

		// Only a PFullSizePageView can be moved. Any other view, or no selected view, ends in
		// UnsupportedOperationException.
		PDocView view = getSelectedView();
		if (view != null && (view instanceof PFullSizePageView))
		{
			int imageH = ((PFullSizePageView)view).getImageHeight();
			int imageW = ((PFullSizePageView)view).getImageWidth();

			if ( x < 0 || (x > imageW && y < 0) || y > imageH)
				throw new IllegalArgumentException();

			JScrollPane scrollPane = (JScrollPane)view.getParent().getParent();
			boolean hScroll = scrollPane.getHorizontalScrollBar().isVisible();
			boolean vScroll = scrollPane.getVerticalScrollBar().isVisible();
			// When no scroll bar is visible, there is nothing to move, so the call is refused
			// rather than ignored.
			if (!hScroll && !vScroll)
				throw new UnsupportedOperationException();

			((PFullSizePageView) view).moveCurrentViewRect(x, y);
		}
		else
			throw new UnsupportedOperationException();
   }

   public void setTabPlacement(int position)
   {
		// The placement is stored before it is forwarded, so the stored value is kept even if
		// currentLayout is null and the call then throws.
		tabPosition = position;
		currentLayout.setTabPlacement(position);
   }

	/**
	* This method is invoked when you want to specify the position of the thumbnails.
	*
	* @param position The position of the thumbnails (&quot;North&quot;, &quot;South&quot;,
	*		&quot;East&quot; or &quot;West&quot;).
	*
	*/
	public void setThumbnailsPosition(String position)
	{
		// The check ignores case, but the string is stored as given. A null position throws
		// NullPointerException here.
		if (!(position.equalsIgnoreCase("North") ||
			  position.equalsIgnoreCase("South") ||
			  position.equalsIgnoreCase("East") ||
			  position.equalsIgnoreCase("West")))
		{
			throw new IllegalArgumentException(position);
		}
		// This only stores the client property. Neither the layout nor thumbnailsPosition is
		// changed here.
		putClientProperty("Thumbnailbar.position", position);
	}

	/**
	 * Applies the thumbnail position requested by
	 * &lt;a href="#setThumbnailsPosition"&gt;setThumbnailsPosition&lt;/a&gt;
	 *
	 */
	private void _setThumbnailsPosition(String position)
	{
		// Only go anywhere if the position changes
		if (thumbnailsPosition.equalsIgnoreCase(position))
			return;
		// Positions that differ only in case count as unchanged, so the layout is not rebuilt for
		// them.
		thumbnailsPosition = position;
		currentLayout.setThumbnailsPosition(thumbnailsPosition);
	}

	/**
	* Returns the active PSingleDocViewers
	*
	* @return PSingleDocViewer[] the PSingleDocViewer array
	*/
	PSingleDocViewer[] getViewers()
	{
		// Returns a snapshot array, so later changes to activeViewers do not show up in it.
		PSingleDocViewer[] viewersArray = new PSingleDocViewer[activeViewers.size()];
		activeViewers.copyInto(viewersArray);
		return viewersArray;
	}

	/**
	* This method is invoked to get the number of active document
	* viewers (PSingleDocViewer) in the generic document viewer.
	*
	* @return int the number of viewers in the activeViewer array
	*/
	int getViewerCount()
	{
		return activeViewers.size();
	}

	/**
	* Returns the viewer for a given index.
	*
	* @param index The index in the activeViewers array
	* @return PSingleDocViewer The viewer
	*/
	PSingleDocViewer getViewer(int index)
	{
		return (PSingleDocViewer) activeViewers.get(index);
	}

	/**
	* This method is invoked to get the index of the given PSingleDocViewer in the viewers array.
	* @param viewer The viewer object for that the index is needed
	* @return int the index of the PSingleDocViewers or -1 if the viewer is not in the array
	*/
	int getViewerIndex(PSingleDocViewer viewer)
	{
		for (int i=0; i<activeViewers.size(); ++i)
		{
			// Viewers are matched by identity, not by equals().
			if (activeViewers.get(i) == viewer)
				return i;
		}
		return -1;
	}

	/**
	* Sets the selected viewer. It is used by the layouts to set the selected viewer.
	*
	* @param viewer the new selected viewer
	*/
	void setSelectedViewer(PSingleDocViewer viewer)
	{
		selectedViewer = viewer;
	}

	/**
	* The method determines whether to show the lockScrolling
	* menu item as enabled or not.
	*
	* @return boolean true if enabled, false if disabled
	*/
	public boolean canLockScrolling()
	{
		if (currentLayout == null)
			return false;
		if (this.getSelectedModel() == null)
			return false;
		// Locking is offered only for layouts 1 and 2, and only once a layout and a selected model
		// exist.
		if (this.getViewerLayout() != 1)
		{
			if (this.getViewerLayout() != 2)
				return false;
		}
		return true;
	}

	/**
	 * This method is called to determine whether the full size views
	 * are scrolling in sync (lock scrolling) or scrolling independently.
	 *
	 * @return a boolean true if the view is scrolling synchronized, false otherwise
	 */
	public boolean isScrollingLocked()
	{
		return scrollingLocked;
	}

	/**
	 * This toggles the lock and does nothing while canLockScrolling() is false.
	 */
	public void lockScrolling()
	{
		if (!canLockScrolling()) return;
		if (isScrollingLocked())
		  _unlockScrolling();
		else
		  _lockScrolling();
	}


	private void _unlockScrolling()
	{
		this.scrollingLocked = false;
		if (currentLayout instanceof PSplitViewerLayout)
			((PSplitViewerLayout)currentLayout).setBorder(BorderFactory.createEmptyBorder());
	}

	private void _lockScrolling()
	{
		this.scrollingLocked = true;
		if (currentLayout instanceof PSplitViewerLayout)
		{
			((PSplitViewerLayout)currentLayout).setBorder(BorderFactory.createLineBorder(SystemColor.windowBorder, 3));
		}
		fitInWindow();
	}

	/**
	* This method is invoked when you want to find out the position of
	* the thumbnails.
	*/
	public String getThumbnailsPosition()
	{
		return thumbnailsPosition;
	}

	/**
	* This method is called to retrieve the JPanel
	* containing the thumbnails of the current layout.
	*
	* return JPanel
	*/
	public JPanel getThumbnailsPanel()
	{
		return currentLayout.getThumbnailsPanel();
	}

	/**
	* This method is invoked when you want to flip the thumbnails on and off.
	*/
	public void showThumbnails(boolean bShowThumbnails)
	{
		putClientProperty("Thumbnailbar.show", bShowThumbnails);
	}

	private void _showThumbnails(boolean b)
	{
		// The dock check must run before bShowThumbnails changes, because canDockThumbnails()
		// returns false once thumbnails are not showing. Hiding floating thumbnails therefore asks
		// for docking first.
		if (!b)
		{
			if (canDockThumbnails())
				if (!areThumbnailsDocked())
					dockThumbnails(true);
		}
		bShowThumbnails = b;
		currentLayout.showThumbnails(b);
	}

	/**
	* This method is invoked to toggle whether or not the thumbnails are displayed.
	*/
	public void showThumbnails()
	{
		this.showThumbnails(!bShowThumbnails);
	}

	/**
	* This method is invoked to find out whether the thumbnails are displayed or not.
	*/
	public boolean areThumbnailsShowing()
	{
		return bShowThumbnails;
	}

	public boolean areThumbnailsDocked()
	{
		return thumbnailsDocked;
	}

	public void dockThumbnails(boolean b)
	{
		// Only the client property is set. Putting the same value that is already stored fires no
		// property change.
		putClientProperty("Thumbnails.dock", b);
	}

	private void _dockThumbnails(boolean b)
	{
		// The flag is updated before the panel moves, so _setThumbsViewOrientation already sees
		// the new state.
		thumbnailsDocked = b;
		if (b)
			_dockThumbnails();
		else
			_undockThumbnails();
	}

	public void dockThumbnails()
	{
		dockThumbnails(!areThumbnailsDocked());
	}

	/**
	 * This method enables or disables the Dock/Undock
	 * menu item.
	 */
	public boolean canDockThumbnails()
	{
		if (currentLayout == null)
			return false;
		// Docking is never offered in layout 3, with no current page (page number below 1), or
		// while thumbnails are hidden.
		if (getViewerLayout() == 3)
			return false;
		if (this.getSelectedModel() == null)
			return false;
		if (this.getSelectedModel().getCurrentPageNumber() < 1)
			return false;
		if (!areThumbnailsShowing())
			return false;
		return true;
	}

	/**
	 * Copies a viewer action and its accelerator into the given component's maps.
	 * WHEN_IN_FOCUSED_WINDOW bindings only fire in the window that holds the component, so the
	 * floating frame needs its own copy. Actions without an accelerator or a Name value are
	 * skipped.
	 */
	private void updateMapWithAction(String keyName, JComponent component)
   	{
   		Action action = getActionMap().get(keyName);
   		if (action == null) return;
   		KeyStroke ks = (KeyStroke)action.getValue(Action.ACCELERATOR_KEY);
		if (ks == null) return;
   		String aName = null;
   		if (action.getValue("Name") != null) // Only add actions that have a Name property
   		{
			aName = (String) action.getValue("Name");
   			component.getInputMap(
   				JComponent.WHEN_IN_FOCUSED_WINDOW).put(ks, aName);
   			component.getActionMap().put(aName, action);
   		}
   	}

	private JFrame createFloatingThumbnailWindow()
	{
		JFrame frame = new JFrame();
		frame.getRootPane().setOpaque(true);

		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				// Closing the floating frame docks the thumbnails back instead of leaving them in
				// a hidden frame.
				dockThumbnails(true);
			}
		});
		updateMapWithAction("doc_prev", frame.getRootPane());
		updateMapWithAction("doc_next", frame.getRootPane());
		updateMapWithAction("doc_first", frame.getRootPane());
		updateMapWithAction("doc_last", frame.getRootPane());
		updateMapWithAction("cut", frame.getRootPane());
		updateMapWithAction("copy", frame.getRootPane());
		updateMapWithAction("paste", frame.getRootPane());
		return frame;
	}

	void _setThumbnailFrameTitle()
	{
		// If there is no floating window, or no document in the selected full-size view, the title
		// is left unchanged.
		if (thumbnailWindow == null) return;
		if (currentLayout==null || currentLayout.getSelectedFullSizeView()==null ||
			currentLayout.getSelectedFullSizeView().getDocModel() == null)
		{
			return;
		}
		String msgTitle = PViewerUtilities.getMessage("DocumentViewer.floatingThumbnails.title", new Object[]
				{PViewerUtilities.stripHtml(getDocName(currentLayout.getSelectedFullSizeView().getDocModel().getDocument()))});
		thumbnailWindow.setTitle(msgTitle);
	}

	void _setThumbsViewOrientation(PThumbnailsView thumbView)
	{
		if (areThumbnailsDocked())
		{
			// Docked at North or South, or floating, the strip uses orientation 0. Docked at East
			// or West, it uses orientation 1.
			if (getThumbnailsPosition().equalsIgnoreCase("North") || getThumbnailsPosition().equalsIgnoreCase("South"))
				thumbView.setOrientation(0);
			else
				thumbView.setOrientation(1);
		}
		else // Thumbnails are floating
		{
			thumbView.setOrientation(0);
			_setThumbnailFrameTitle();
		}

	}

	/**
	 * Private method will undock the thumbnails from their position
	 * and move them out to a window.
	 */
	private void _undockThumbnails()
	{
		// The frame is built once and reused on later undocks. Because of that, the listener below
		// is registered only once.
		if (thumbnailWindow == null)
		{
			thumbnailWindow = createFloatingThumbnailWindow();

			addDocOpenedListener(new CMBGenericDocOpenedListener()
			{
				public void genericDocOpened(CMBGenericDocOpenedEvent evt)
				{
					// While floating, a newly opened document sizes a frame that has never been
					// sized. The frame is shown when the first document opens (count of 1).
					if (getSelectedViewer()!= null && !areThumbnailsDocked())
					{
						if (thumbnailWindow!= null && thumbnailWindow.getContentPane() != null)
							if (!(thumbnailWindow.getContentPane().getSize().getHeight() > 0))
								thumbnailWindow.setSize(currentLayout.getThumbnailsPanel().getPreferredSize());
						if (getViewerCount() == 1)
							if (!thumbnailWindow.isVisible())
								thumbnailWindow.setVisible(true);
					}
				}
			});
		} // end if thumbnailWindow == null

		// Remove the thumbnails panel from its place in the layout
		JPanel thumbnailPanel = currentLayout.getThumbnailsPanel();
		_setThumbnailFrameTitle();
		Container thumbParent = thumbnailPanel.getParent();
		// A panel with no parent is already detached, so nothing is moved. The frame has still
		// been created by this point.
		if (thumbParent == null)
			return;

		thumbParent.remove(thumbnailPanel);
		revalidate();

		// The thumbnails view is horizontal while in the floating frame
		PSingleDocViewer viewer = getSelectedViewer();
		if (viewer != null)
		{
			PThumbnailsView thumbnailView = viewer.getThumbnailsView();
			thumbnailView.setOrientation(0);
		}

		thumbnailWindow.getContentPane().add(thumbnailPanel);

		// A zero-height content pane means the frame was never sized. pack() then sets the final
		// size from the preferred sizes.
		if (thumbnailWindow.getContentPane() != null)
			if (!(thumbnailWindow.getContentPane().getSize().getHeight() > 0))
		{
			thumbnailWindow.setSize(thumbnailPanel.getPreferredSize());
			thumbnailWindow.pack();
		}

		// The frame is shown only when a viewer is selected. Otherwise the document-opened
		// listener shows it later.
		if (viewer != null)
		{
			thumbnailWindow.setVisible(true);
			thumbnailWindow.validate();
		}
	}

	/**
	* Docks the thumbnails back into the layout.
	*/
	private void _dockThumbnails()
	{
		// Without a frame the thumbnails were never undocked, so there is nothing to move back.
		if (thumbnailWindow == null)
		{
			return;
		}

		// Remove the thumbnails panel from the floating window
		JPanel thumbnailPanel = currentLayout.getThumbnailsPanel();

		thumbnailWindow.getContentPane().remove(thumbnailPanel);
		thumbnailWindow.setVisible(false);

		// Put the panel back into the layout
		currentLayout.setThumbnailsPosition(thumbnailsPosition);
		revalidate();
	}


	/**
	* This method is invoked to set the size of the thumbnails.
	*
	* @param 	dimThumbnailSize the base size of the thumbnails, scaled by the relative size
	*/
	public void setThumbnailsSize(Dimension dimThumbnailSize)
	{
		// Stores the base size and scales it by the relative size. For a base of 80x100: "small"
		// gives 40x50, "medium" gives 80x100 and "large" gives 160x200. Any other relative size
		// keeps the base. A null size throws NullPointerException.
		thumbnailSize = dimThumbnailSize;
		// This is -1 when the selected viewer is not in the list, so every viewer takes the
		// non-selected branch.
		int selIndex = activeViewers.indexOf(selectedViewer);
		int tabCount = activeViewers.size();
		PThumbnailsView thumbnailView;
		PSingleDocViewer viewer;

		// Scale by the relative size
		Dimension newValue = thumbnailSize;
		int w = thumbnailSize.width;
		int h = thumbnailSize.height;
		if (thumbnailsRelativeSize.equalsIgnoreCase("small"))
			newValue = new Dimension(w/2, h/2);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("medium"))
			newValue = new Dimension(w, h);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("large"))
			newValue = new Dimension(w*2, h*2);

		for (int i = 0; i < tabCount; ++i)
		{
			viewer = (PSingleDocViewer)activeViewers.get(i);
			thumbnailView = viewer.getThumbnailsView();
			thumbnailView.setThumbnailSize(newValue);

			if (selIndex == i)
			{
				updateThumbnailImages(); // Update it to the latest thumbnail size
				if (currentLayout.getThumbnailsPanel() != null)
					currentLayout.getThumbnailsPanel().revalidate();
			}
			else // So they have correct information when the user does switch tabs
				thumbnailView.updateThumbnails(1, viewer.getDocModel().getPageCount());
		}
		revalidate();
	}

	Dimension getThumbnailsSize()
	{
		// Scale by the relative size
		Dimension newSize = thumbnailSize;

		// Keep these factors the same as in setThumbnailsSize. Before the first setThumbnailsSize
		// call, thumbnailSize is null and this throws.
		int w = thumbnailSize.width;
		int h = thumbnailSize.height;
		if (thumbnailsRelativeSize.equalsIgnoreCase("small"))
			newSize = new Dimension(w/2, h/2);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("medium"))
			newSize = new Dimension(w, h);
		else if (thumbnailsRelativeSize.equalsIgnoreCase("large"))
			newSize = new Dimension(w*2, h*2);
		return newSize;
	}

	private void setThumbnailsRelativeSize(String relativeSize)
	{
		thumbnailsRelativeSize = relativeSize;
		// The stored base size is reapplied with the new factor. This needs setThumbnailsSize to
		// have been called at least once.
		setThumbnailsSize(thumbnailSize);
	}

	/**
	* This method is invoked to get the panel where the document being viewed is displayed Swing Container.
	*
	* @return   the JComponent wrapping the document
	*/
	public JComponent getDocViewPanel()
	{
		// Returns the grandparent of the selected full-size view, which is the scroll pane when
		// the view sits in a viewport.
		return (JComponent)
			(currentLayout.getSelectedFullSizeView().
			getParent().getParent());
	}

	/**
	* This method is used to set the currently selected annotation tool.
	*
	* @param tool the annotation tool type (0 to 9, 20, or a value of 100 or more)
	*
	* @throws UnsupportedOperationException if the annotation services have not been set
	* or the selected annotation set is not editable
	* @throws IllegalArgumentException if a tool is invalid.
	*/
	public void setSelectedAnnotationTool(int tool)
			throws UnsupportedOperationException, IllegalArgumentException
	{
		// The tool is checked before the services, so an invalid tool throws
		// IllegalArgumentException even when no services are set.
		if (!isToolValid(tool))
			throw new IllegalArgumentException(
			PViewerUtilities.getMessage(
				"DocumentViewer.invalidTool",
				new Object[] {new Integer(tool)}));

		if (annoServices== null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		// Tool 0 (pointer) is allowed on a read-only annotation set. Every other tool needs an
		// editable set.
		if (tool != 0 &&
			!getSelectedAnnotationSet().isEditable())
		{
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.cannotUpdateAnnotations"));
		}

		// Choosing the stamp tool again resets the drawing mode
		if (getAnnotationServices() != null &&
			tool == 8 &&
			tool == getSelectedAnnotationTool())
		{
			annoServices.setIdleDrawingMode();
		}
		// Mode 111 is set before the tool reaches the services.
		if (getCurrentMode() != 111)
			setCurrentMode(111);
		annoServices.setSelectedAnnotationTool(tool);
	}

	private void setCursorFromSelectedAnnotationTool()
	{
		// Cursors follow the tool only in mode 111. Without services, tool 0 is assumed.
		if (getCurrentMode() != 111) return;
		int tool = 0;
		if (getAnnotationServices() != null)
			tool = getSelectedAnnotationTool();
		String actionCommand = null;

		if (tool	== 0)
		{
			actionCommand = "pointer";
		}
		if (tool  == 20)
		{
			actionCommand = "eraser";
		}
		if (tool  == 1)
		{
			actionCommand = "Arrow";
		}
		if (tool  == 2)
		{
			actionCommand = "Circle";
		}
		if (tool   == 3)
		{
			actionCommand = "Highlight";
		}
		if (tool  == 4)
		{
			actionCommand = "Line";
		}
		if (tool   == 5)
		{
			actionCommand = "Note";
		}
		if (tool   == 6)
		{
			actionCommand = "Pen";
		}
		if (tool  == 7)
		{
			actionCommand = "Rect";
		}
		if (tool  == 8)
		{
			actionCommand = "Stamp";
		}
		if (tool  == 9)
		{
			actionCommand = "Text";
		}
		// Tools of 100 and above map to no command, so the cursor stays as it is.
		if (actionCommand != null)
			setCursor(actionCommand);
	}

	void setCursor(String name)
	{
		// Unknown names are ignored and the cursor stays unchanged.
		if (cursorTable.containsKey(name))
		{
			Cursor c = (Cursor)cursorTable.get(name);
			this.setCursor(c);
		}
	}

	@Override
	public void setCursor(Cursor cursor)
	{
		// The cursor is set on the layout as well as on this panel, so it also applies over the
		// layout's components.
		currentLayout.setCursor(cursor);
		super.setCursor(cursor);
	}

	boolean isToolValid(int type)
	{
		boolean value = false;

		switch (type)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 20:
				value = true;
				break;
			default:
				// Valid tools are 0 to 9, 20, and anything of 100 or more. So 10 to 19, 21 to 99
				// and negative values are rejected.
				if (type >= 100)
				{
					value = true;
				}
				break;
		}

		return value;
	}

	/*
	* package private
	*/
	void prepareToAddAnnotation(
		int annoType, int pageNumber, CMBViewerAction action)
	{
		// Without annotation services this does nothing. The action is set before the tool.
		if (annoServices != null)
		{
			setCurrentAction(action);
			setSelectedAnnotationTool(annoType);
		}
	}

	/**
	* This method is invoked to set the current selected Annotation
	*
	* @param annotation The CMBPageAnnotation, or null if no selected Annotation
	* @throws UnsupportedOperationException if setAnnotationServices method has not been invoked
	*/
	public void setSelectedAnnotation(CMBPageAnnotation annotation)
			throws UnsupportedOperationException, IllegalArgumentException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		if (getSelectedAnnotationSet() == null)
			return;

		// A null annotation clears the selection. Without a selected annotation set, the call is
		// ignored.
		if (annotation == null)
		{
			getSelectedAnnotationSet().setSelectedAnnotations(new CMBPageAnnotation[0]);
		}
		else
		{
			getSelectedAnnotationSet().setSelectedAnnotations(new CMBPageAnnotation[] { annotation });
					// since single selection is allowed here, just create an array and set the selection
		}
	}

	/**
	* This method is invoked to get the current selected Annotation
	*
	* @return The Selected annotation object, if one exists
	* @throws UnsupportedOperationException if the setAnnotationServices method has not been invoked
	*/
	public CMBPageAnnotation getSelectedAnnotation()
		throws UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		if (getSelectedAnnotationSet() == null)
			return null;


		CMBPageAnnotation[] selectedAnnotations = getSelectedAnnotationSet().getSelectedAnnotations();
		if (selectedAnnotations.length == 0) // No annotation selected
			return null;
		// Only the first of several selected annotations is returned.
		return selectedAnnotations[0];  //single selection only
	}

	/**
	* This method is invoked to delete the selected annotation
	* @throws CMBAnnotationEngineException if an AnnotationSet option fails during update
	* @throws UnsupportedOperationException if an Annotation is not selected
	*/
	public void deleteSelectedAnnotation()
					throws CMBAnnotationEngineException, UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));

		if (getSelectedAnnotation() == null)
		{
			throw new UnsupportedOperationException("DocumentViewer.noSelectedAnnotation");
		}

		new PDeleteAnnotationTask(getSelectedModel().getTaskManager(), this, getSelectedAnnotation(), true);
	}

	/**
	* This method is invoked to add the specified annotation.
	* @param annotation the annotation instance to be added
	* @throws IllegalArgumentException if the annotation is invalid
	* @throws UnsupportedOperationException if the Annotation service was not set
	* @throws CMBAnnotationEngineException if some problem persisting the annotation object
	*/
	public void addAnnotation(CMBPageAnnotation annotation)
			throws IllegalArgumentException,
			CMBAnnotationEngineException,
			UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));
		if (isDocumentPrinting(getSelectedDocument()))
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.operationNotValidWhilePrinting"));

		// Throw the IAE if the PageAnnotation is null
		if (annotation == null)
			throw new IllegalArgumentException();

		// The annotation takes the rotation of its page.
		annotation.setRotation(((PPageModel) getSelectedModel()).getPageRotation(annotation.getPageNumber()));

		CMBPage page = null;
		try
		{
			page = getSelectedDocument().getPage(annotation.getPageNumber());
		}
		catch (IndexOutOfBoundsException e)
		{
			// page stays null and the annotation is rejected below
		}
		catch (IOException e)
		{
			// page stays null and the annotation is rejected below
		}

		// A page number the document cannot load ends in IllegalArgumentException, whether the
		// lookup threw an index or an I/O error.
		if (page == null)
			throw new IllegalArgumentException();

		// For rotation 0 or 2, a page of 8.5 by 11 at resolution 200 gives width 1700 and height
		// 2200. For a quarter turn, the two values swap. Fractions are truncated by the int cast.
		if ((annotation.getRotation() == 0) || (annotation.getRotation() == 2))
		{ // Width and height are not swapped
			annotation.setImageHeight(
				(int) (page.getHeight() * page.getPageResolution()));
			annotation.setImageWidth(
				(int) (page.getWidth() * page.getPageResolution()));
		}
		else
		{ // Page is turned by a quarter, so width and height are swapped
			annotation.setImageHeight(
				(int) (page.getWidth() * page.getPageResolution()));
			annotation.setImageWidth(
				(int) (page.getHeight() * page.getPageResolution()));
		}

		getSelectedAnnotationSet().addAnnotation(annotation);

		// Resetting to tool 0 skips the editable check, so this reset cannot fail on a read-only
		// set.
		if (!isAnnotationToolSticky())
		{
			// The pointer tool is chosen, if the "sticky" tool marker is
			// not set.
			setSelectedAnnotationTool(0);
		}
	}

	/**
	* This method is invoked to decide whether to show or hide the annotations
	* for all of the viewable pages.
	* @param show Whether to show or hide all the annotations
	* @throws UnsupportedOperationException if setAnnotationServices method has not been invoked
	*/
	public void showAnnotations(boolean show)
			throws UnsupportedOperationException
	{
		if (annoServices == null)
			throw new UnsupportedOperationException(
				PViewerUtilities.getMessage(
					"DocumentViewer.annoservicesNotSet"));
		// This only stores the client property. The annotations are not shown or hidden here.
		putClientProperty("Annotations.show", show);

	}

	/**
	* This method is called to either show or hide all of the annotations.
	*/
	private void _showAnnotations(boolean show)
	{
		// Unlike showAnnotations, this returns quietly when services or the selected set are
		// missing.
		if (annoServices == null)
		{
			return;
		}

		if (getSelectedAnnotationSet() == null)
			return;

		if (show)
		{
			annoServices.showAllAnnotations();
		}
		else
		{
			annoServices.hideAllAnnotations();
		}

		// The thumbnails of the selected viewer are repainted so they match the new show or hide
		// state.
		PSingleDocViewer viewer = getSelectedViewer();
		PThumbnailsView thumbnailView = viewer.getThumbnailsView();
		thumbnailView.repaint();
	}

	void stopDocViewedTimer()
	{
		if (docViewedTimer != null)
		{
			docViewedTimer.stop();
			// The field is cleared after stopping, so a second call does nothing.
			docViewedTimer = null;
		}
	}
}
