package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import java.awt.datatransfer.ClipboardOwner;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Swing panel that hosts a set of single-document viewers and keeps its shared actions in step
 * with the selected one. Mode values are 111 (annotation drawing or pointer), 112 (area selection)
 * and 113 (text selection).
 */
public class CMBGenericDocViewer extends JPanel implements ChangeListener, CMBAnnotationCreatedListener, CMBAnnotationDeletedListener,
																CMBAnnotationPropertiesUpdatedListener, CMBAnnotationReorderedListener,
																CMBAnnotationMovedListener, CMBAnnotationResizedListener, 
																CMBAnnotationSelectedListener, CMBDocStateChangedListener, 
																CMBGenericDocStateChangedListener, ClipboardOwner, CMBViewerConstants 
{				
	/**
	 * Holds PSingleDocViewer entries; getViewer casts each element to that type.
	 */
	private Vector activeViewers = null;	
	private Hashtable actions = null;
	private PSingleDocViewer selectedViewer;     // currently selected
 	private CMBAnnotationServices annoServices = null;
	private Vector docHelpListeners = new Vector();
	
	private boolean isEditable = false;

    // show thumbnails flag
	private boolean bShowThumbnails = true;	
	
	// Some local popup menu variables.
	private JPopupMenu pagePopupMenu = null;
	private JPopupMenu doctabPopupMenu = null;
	private JPopupMenu annoPopupMenu = null;
	private JPopupMenu thumbPopupMenu = null;
	private JPopupMenu selectAreaPopupMenu = null;

	/**
	 * While true, updateToolStates returns without touching any action.
	 */
	private boolean selectedViewTemporary = false;	
    PViewerLayout currentLayout; // The layout in use.
    /**
     * Without annotation services this field is the whole mode state. With them, it only tells 113
     * apart from 112 while the services are in select-area mode.
     */
    private int currentMode = 111;

	public void stateChanged(ChangeEvent e) 
	{
	}

	/**
	 * Unknown modes throw IllegalArgumentException. Mode 113 is silently ignored when text cannot
	 * be selected.
	 */
	public void setCurrentMode(int mode) throws IllegalArgumentException 
	{
		int oldMode;
		switch (mode) 
		{
		case 111:
			// Read before anything changes so the state-changed event fires only on a real
			// transition.
			oldMode = getCurrentMode();
			// With annotation services present, currentMode is not written here; getCurrentMode
			// reports 111 once the services leave select-area mode.
			if (annoServices == null)
				currentMode = mode;
			else
				annoServices.setIdleDrawingMode();
			if (oldMode != mode)
				this.getSelectedModel().fireDocStateChangedEvent(10);
			updateToolStates();
			break;

		case 112:
 			if (annoServices == null)
 			{
                // Without annotation services only the field changes: no event is fired and
                // annoServices is not touched.
                currentMode = 112;
 			}
			else
			{
                oldMode = getCurrentMode();
                // Must be set before setSelectAreaMode. getCurrentMode returns 113 for as long as
                // this field still holds 113.
                currentMode = 112;
				if (oldMode != mode)
					this.getSelectedModel().fireDocStateChangedEvent(11);
				annoServices.setSelectAreaMode();
			}
			break;

		case 113:
 			if (canSelectText() == true)
 			{
   				oldMode = getCurrentMode();
				currentMode = 113;
				if (oldMode != mode)
					this.getSelectedModel().fireDocStateChangedEvent(11);
				if (annoServices != null) 
					annoServices.setSelectAreaMode();
			}
			break;

		default:
			throw new IllegalArgumentException(PViewerUtilities.getMessage("DocumentViewer.invalidMode", new Object[]{new Integer (mode)}));
		}
	}

	/**
	 * The annotation services' state takes precedence over the stored field, so a stored 113 reads
	 * as 111 once they are no longer in select-area mode.
	 */
	public int getCurrentMode() 
	{
		if (annoServices == null)
		{
            return this.currentMode;
        }
		else
		if (annoServices.isSelectAreaMode() == true)
		{
			if (currentMode != 113)
			{
				return 112;
			}
			else
			{
				return 113;
			}
		}
		else
		{
			return 111;
		}
	}

	public int getCurrentPageNumber() 
	{
		return getSelectedModel().getCurrentPageNumber();
	}
	
    /**
     * Throws when no document is selected. Returns 0, with the error logged, when reading the page
     * count fails.
     */
    public int getPageCount() throws UnsupportedOperationException 
	{
		String methodName = "getPageCount";
		int result = 0;
		CMBDocument document = getSelectedDocument();
		if (document != null) 
		{
			try {
				result = document.getPageCount();
			}
			catch(IOException ioe) {
				ViewerLogger.logError(this, methodName, ioe);
			}
		}
		else
			throw new UnsupportedOperationException();
		return result;
	}
	
	public boolean isPageCountDetermined()
	{
		PDocModel model = this.getSelectedModel();
		if (model == null)
			return false;
		// A model page count of -1 means the count is not known yet.
		return model.getPageCount() > -1;
	}
	
	/* update state of toolbar buttons and menu items */
	void updateToolStates() 
	{
		String methodName = "updateToolStates";
		if (isSelectedViewTemporary() == true)
			return;		

		try 	
		{
			// These flags stay false when there is no annotation set or the privilege lookup
			// throws, which disables all annotation tools.
			boolean bCreateAnnoPrivilege = false;
			boolean bDeleteAnnoPrivilege = false;
			boolean bViewAnnoPrivilege = false;
			boolean bUpdateAnnoPrivilege = false;
			CMBAnnotationSet selectedAnno = this.getSelectedAnnotationSet();

			if (selectedAnno != null) 
			{
				try 
				{
					bCreateAnnoPrivilege = selectedAnno.getPrivilege(8);
					bDeleteAnnoPrivilege = selectedAnno.getPrivilege(62);
					bViewAnnoPrivilege = selectedAnno.getPrivilege(7);
					bUpdateAnnoPrivilege = selectedAnno.getPrivilege(50);
				}
				catch (CMBAnnotationEngineException aee)
				{
					ViewerLogger.logError(this, methodName, aee);
				}			
			}

            PDocModel docModel = getSelectedModel();
            // A current page number of 0 or less counts as an empty document, and most actions
            // below are disabled for it.
            boolean isDocNonEmpty = docModel != null && docModel.getCurrentPageNumber() > 0;

			// File menu
			getAction("save_doc") .setEnabled(canSave());
			getAction("new_doc") .setEnabled(canCreateDocument());
			// export_doc may be absent from the actions table; the other names are looked up
			// without a check.
			if (actions.get("export_doc") != null)
				getAction("export_doc") .setEnabled(canExport());
			getAction("save_as") .setEnabled(getSelectedDocument() != null && isDocNonEmpty);
			getAction("print") .setEnabled(canPrint());
			getAction("print_all") .setEnabled(canPrintAllDocuments());
			getAction("selectAll").setEnabled(canSelectAllPages());
			getAction("deselectAll").setEnabled(canDeselectAll());

			// Edit menu
			getAction("cut").setEnabled(canCut());
			// The description is re-applied each time, because the operation it names changes as
			// the undo and clipboard state changes.
			updateToolDescriptions("cut", getCutDescription());
			getAction("copy") .setEnabled(canCopy());
			updateToolDescriptions("copy", getCopyDescription());
			getAction("paste") .setEnabled(canPaste());
			updateToolDescriptions("paste", getPasteDescription());
			getAction("delete") .setEnabled(canDelete());
			updateToolDescriptions("delete", getDeleteDescription());
			getAction("undo") .setEnabled(canUndo());
			updateToolDescriptions("undo", getUndoDescription());
			getAction("redo") .setEnabled(canRedo());
			updateToolDescriptions("redo", getRedoDescription());

			// View menu
			getAction("rotate_90") .setEnabled(canRotate());
			getAction("rotate_180") .setEnabled(canRotate());
			getAction("rotate_270") .setEnabled(canRotate());
			getAction("rotate_pages") .setEnabled(canRotate());
			getAction("zoom_in") .setEnabled(canZoomIn());
			getAction("zoom_out") .setEnabled(canZoomOut());
			getAction("zoom_custom") .setEnabled(canZoomIn() || canZoomOut());
			getAction("fit_height") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_height")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == 2 : false);
			getAction("fit_width") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_width")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == 1 : false);
			getAction("fit_window") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_window")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == 3 : false);
			getAction("fit_actualsize") .setEnabled(canZoomIn() || canZoomOut());
			((CMBViewerAction)getAction("fit_actualsize")).setSelected(this.getSelectedView() != null ? 
					this.getSelectedView().getFit() == 4 && this.getSelectedModel() != null && this.getSelectedModel().getScale() == 1.0 : false);
			getAction("enhance") .setEnabled(canEnhance());
			((CMBViewerAction)getAction("enhance")).setSelected(this.getSelectedModel() != null ? canEnhance() && isEnhanced(): false);
			getAction("invert") .setEnabled(canInvert());
			((CMBViewerAction)getAction("invert")).setSelected(this.getSelectedModel() != null ? isInverted(): false);
 			getAction("find") .setEnabled(canFind());
 
 			CMBViewerAction showHideThumbAction = (CMBViewerAction)getAction("showhidethumb");
			// Layout 3 is the thumbnails-only layout, where showing or hiding thumbnails does not
			// apply.
			showHideThumbAction.setEnabled(isDocNonEmpty && getViewerLayout() != 3);
			showHideThumbAction.setSelected(this.getSelectedModel() != null ? 
				this.bShowThumbnails && getViewerLayout() != 3 : false);
 
 			// Window menu
			getAction("close_doc") .setEnabled(getSelectedModel() != null);
			getAction("close_all_doc") .setEnabled(activeViewers.size() > 0);

			// Help menu
			getAction("help") .setEnabled(!docHelpListeners.isEmpty());

			// Select Area Mode
			boolean canSelectArea = (this.getSelectedModel() != null && this.getSelectedView() != null);
			getAction("selectArea") .setEnabled(canSelectArea && isDocNonEmpty);
			((CMBViewerAction)getAction("selectArea")) .setSelected(
				canSelectArea && isDocNonEmpty && this.getCurrentMode() == 112);

			// Annotation Pointer Mode
			boolean canCreateAnnotation = docModel != null && this.getSelectedView() != null && bCreateAnnoPrivilege &&
                !isDocumentPrinting(docModel.getDocument());
			boolean canSelectAnnotation = docModel != null && this.getSelectedView() != null && bViewAnnoPrivilege;
			// Each button below is selected only in mode 111 with annotation services present.
			// Tool numbers are: 0 pointer, 1 Arrow through 9 Text in the order listed, 20 eraser.
			getAction("pointer") .setEnabled((canCreateAnnotation || canSelectAnnotation) && isDocNonEmpty);
			((CMBViewerAction)getAction("pointer")) .setSelected((canCreateAnnotation || canSelectAnnotation) && 
				isDocNonEmpty && this.getCurrentMode() == 111 && this.getAnnotationServices() != null ? 
					this.getSelectedAnnotationTool() == 0 : false);

			// Annotations
			getAction("Arrow") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Arrow")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 &&
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 1 : false);
			getAction("Circle") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Circle")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 &&
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 2 : false);
			getAction("Highlight") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Highlight")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 3 : false);
			getAction("Line") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Line")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 4 : false);
			getAction("Note") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Note")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 5 : false);
			getAction("Pen") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Pen")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 6 : false);
			getAction("Rect") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Rect")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 7 : false);
			getAction("Stamp") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Stamp")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 8 : false);
			getAction("Text") .setEnabled(canCreateAnnotation && isDocNonEmpty);
			((CMBViewerAction)getAction("Text")) .setSelected(
				canCreateAnnotation && isDocNonEmpty && this.getCurrentMode() == 111 && 
					this.getAnnotationServices() != null ? 
						this.getSelectedAnnotationTool() == 9 : false);
			boolean annotationSelected = this.getAnnotationServices() != null ? 
				this.getSelectedAnnotation() != null : false;

			// Annotation Actions
			boolean canUpdateAnnotation = this.getAnnotationServices() != null ? 
				this.getSelectedAnnotation() != null && this.getSelectedAnnotation().canUpdate() &&
					this.getSelectedAnnotationSet().isEditable(): false;
			getAction("move_front") .setEnabled(canUpdateAnnotation && isDocNonEmpty);
			getAction("send_back") .setEnabled(canUpdateAnnotation  && isDocNonEmpty);
			getAction("properties") .setEnabled(annotationSelected && isDocNonEmpty);
			boolean annotationExistsInDocument = this.getSelectedAnnotationSet() != null ? 
				this.getSelectedAnnotationSet().getAnnotationCount() > 0 : false;
			boolean annotationExistsOnPage = this.getSelectedAnnotationSet() != null ? 
				this.getSelectedAnnotationSet().getPageAnnotations(
					this.getCurrentPageNumber()).length > 0 : false;

			// Enabled only when the document has annotations and the user may create or view them.
			CMBViewerAction hideShowAnnotationsAction = (CMBViewerAction)getAction("hide_show");
			hideShowAnnotationsAction .setEnabled(annotationExistsInDocument &&
                (bCreateAnnoPrivilege || bViewAnnoPrivilege) && isDocNonEmpty);
			boolean annotationsShowing = annotationExistsInDocument && 
				(bCreateAnnoPrivilege || bViewAnnoPrivilege) && this.getAnnotationsShow() && isDocNonEmpty;
			hideShowAnnotationsAction .setSelected(annotationsShowing);

			boolean canEraseAnnotation =  docModel != null && bDeleteAnnoPrivilege && (bCreateAnnoPrivilege || bViewAnnoPrivilege)
				&& isDocNonEmpty && !isDocumentPrinting(docModel.getDocument());
			// Unlike hide_show, the eraser needs annotations on the current page, not just
			// somewhere in the document.
			getAction("eraser") .setEnabled(annotationExistsOnPage && canEraseAnnotation);
			((CMBViewerAction)getAction("eraser")) .setSelected(
				annotationExistsOnPage && canEraseAnnotation && this.getAnnotationServices() != null? 
					this.getSelectedAnnotationTool() == 20 : false);

			// Navigate menu
			getAction("page_first") .setEnabled(canFirstPage());
			getAction("page_prev") .setEnabled(canPrevPage());
			// Needs a known page count and at least one other page reachable.
			getAction("goto_page") .setEnabled(this.isPageCountDetermined() && (canNextPage() || canPrevPage()));
			getAction("page_next") .setEnabled(canNextPage());
			getAction("page_last") .setEnabled(canLastPage());
			getAction("doc_first") .setEnabled(canFirstDocument());
			getAction("doc_prev") .setEnabled(canPrevDocument());
			getAction("doc_next") .setEnabled(canNextDocument());
			getAction("doc_last") .setEnabled(canLastDocument());

			// View Menu
			((CMBViewerAction) getAction("layout_tabbed")).setSelected(getViewerLayout() == 0);
			((CMBViewerAction) getAction("layout_split_horizontal")).setSelected(getViewerLayout() == 1);
			((CMBViewerAction) getAction("layout_split_vertical")).setSelected(getViewerLayout() == 2);
			((CMBViewerAction) getAction("layout_thumbnails_only")).setSelected(getViewerLayout() == 3);

		} catch (Exception e) 
		{
			ViewerLogger.logError(this, methodName, e);
		}
	}
	
	boolean isSelectedViewTemporary() 
	{
		return selectedViewTemporary;
	}

	/**
	 * The original templates are saved under UNFORMATTED_* on the first call. Later calls format
	 * from them, so the {0} placeholder survives. For example, "Undo {0}" with "Move" gives "Undo
	 * Move" each time. MessageFormat treats single quotes as quoting, so a literal quote in a
	 * template must be doubled.
	 */
	private void updateToolDescriptions(String actionName, String description) 
	{
		Action action = getAction(actionName);
		String unformattedName = (String) action.getValue("UNFORMATTED_NAME");
		if (unformattedName == null) 
		{
			unformattedName = (String) action.getValue(Action.NAME);
			action.putValue("UNFORMATTED_NAME", unformattedName);
		}
		String formattedName = MessageFormat.format(unformattedName, new String[] { description });
		action.putValue(Action.NAME, formattedName);

		String unformattedDescription = (String) action.getValue("UNFORMATTED_DESCRIPTION");
		if (unformattedDescription == null) 
		{
			unformattedDescription = (String) action.getValue(Action.SHORT_DESCRIPTION);
			action.putValue("UNFORMATTED_DESCRIPTION", unformattedDescription);
		}
		String formattedDescription = MessageFormat.format(unformattedDescription, new String[] { description });
		action.putValue(Action.SHORT_DESCRIPTION, formattedDescription);
	}

	/**
	 * Returns null when there is no selected viewer or it has no model.
	 */
	public CMBDocument getSelectedDocument() 
	{
		if (selectedViewer == null)
			return null;
		else if (selectedViewer.getDocModel() == null)
			return null;
		else
			return selectedViewer.getDocModel().getDocument();
	}
	
	public CMBAnnotationSet getSelectedAnnotationSet() 
	{
		if (selectedViewer == null)
			return null;
		else if (selectedViewer.getDocModel() == null)
			return null;
		else
			return selectedViewer.getDocModel().getAnnotationSet();
	}

	/**
	 * The document must be open in an active viewer; getViewer returns null otherwise.
	 */
	public CMBAnnotationSet getAnnotationSetForDocument(CMBDocument doc)
	{
		PSingleDocViewer viewer = getViewer(doc);
		return viewer.getDocModel().getAnnotationSet();
	}

	PSingleDocViewer getSelectedViewer() 
	{
		return selectedViewer;
	}

	/**
	 * Matches by reference, not equals(). The first match wins; null if none.
	 */
	PSingleDocViewer getViewer(CMBDocument doc)
	{
		for (int i = 0; i < activeViewers.size(); i++)
		{
			PSingleDocViewer doc_viewer = (PSingleDocViewer) activeViewers.get(i);
			if (doc_viewer.getDocModel().getDocument() == doc)
			{
				return doc_viewer;
			}
		}

		return null;
	}

	PFullSizeView getSelectedView() 
	{
		if (currentLayout == null) 
			return null;

		return currentLayout.getSelectedFullSizeView();
	}

	PFullSizeView getOtherView() 
	{
		if (currentLayout == null) 
			return null;

		return currentLayout.getOtherFullSizeView();
	}

	PThumbnailsView getSelectedThumbnailView() 
	{
		if (selectedViewer == null) 
			return null;

		return selectedViewer.getThumbnailsView();
	}

	PDocModel getSelectedModel() 
	{
		if (selectedViewer == null) 
			return null;

		return selectedViewer.getDocModel();
	}

	public void activateDocument(CMBDocument document) 
	{
		// Deactivates whichever annotation set is selected before the layout switches documents.
		// The set selected afterwards is activated at the end.
		if (this.getSelectedAnnotationSet() != null)
			this.getSelectedAnnotationSet().setActive(false);
		currentLayout.activateDocument(document);
		// A non-sticky tool does not carry over to another document; it reverts to the pointer
		// (0).
		if (this.getAnnotationServices() != null && !this.isAnnotationToolSticky() &&
			this.getSelectedAnnotationTool() != 0)
			this.setSelectedAnnotationTool(0);
		// Tool states are refreshed before the cursor is derived from the selected tool.
		updateToolStates();
		setCursorFromSelectedAnnotationTool();
		if (this.getSelectedAnnotationSet() != null)
			this.getSelectedAnnotationSet().setActive(true);
	}

	/**
	 * Throws UnsupportedOperationException when no document model is selected. Range checking is
	 * left to the model.
	 */
	public void setCurrentPageNumber (int pageNumber) throws ArrayIndexOutOfBoundsException, UnsupportedOperationException 
	{
		PDocModel docModel = getSelectedModel();
		if (docModel != null)
			docModel.setCurrentPageNumber(pageNumber);
		else
			throw new UnsupportedOperationException();
	}

	/**
	 * Does nothing when the document has no viewer or thumbnails are hidden. Build failures are
	 * printed, not rethrown.
	 */
	private void buildThumbnails(CMBDocument document) 
	{
		PThumbnailsView thumbView = null;
		PSingleDocViewer viewer = getViewer(document);
		if (viewer != null) 
		{
			thumbView = viewer.getThumbnailsView();
			if (thumbView != null && bShowThumbnails) 
			{
				try 
				{
					thumbView.buildThumbnails();
				} catch (Exception e) 
				{
					System.out.println(PViewerUtilities.getMessage("DocumentViewer.thumbnailsNotBuilt") + e);
				}
			}
		}
	}

	/** Attaches the thumbnail popup menu to the given thumbnail view. */
	void setupThumbnailPopupMenu(PThumbnailsView thumbnailView) 
	{
		thumbnailView.setPopupMenu(thumbPopupMenu, "thumbpopup");
	}

	void setupPageViewPopupMenus(PDocView pageView) 
	{
		pageView.setPopupMenu(pagePopupMenu, "pagepopup");
		pageView.setPopupMenu(doctabPopupMenu, "doctabpopup");
		pageView.setPopupMenu(selectAreaPopupMenu, "selectareapopup");
		// The annotation menu is attached through this viewer, not the page view.
		this.setAnnoPopupMenu(annoPopupMenu);
	}

	private void setDocumentEditable(boolean b) 
	{
		isEditable = b;
	}
	
	private boolean isDocumentEditable() 
	{
		return isEditable;
	}
}
