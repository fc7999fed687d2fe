/*
 * Turns a Swing action event into a call on a document viewer, chosen by the action's command
 * string. actionPerformed reads the command and does nothing when the command or the viewer is
 * null. Otherwise it registers itself as the viewer's current action, commits any pending pen
 * annotation and may reset a non-sticky annotation tool. It then runs the one viewer method whose
 * command matches, and refreshes the viewer's tool states. The components registered through
 * addComponent follow the action's selected flag via setSelected, and dispose clears the viewer so
 * later events are ignored.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationConstants;
import com.ibm.mm.viewer.annotation.CMBAnnotationEngineException;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class CMBViewerAction extends AbstractAction implements CMBAnnotationConstants {
	private static final String copyright = "Licensed Materials - Property of Example Vendor\n\ufffd Copyright Example Vendor  1998, 2006.  All Rights Reserved.\nUS Government Users Restricted Rights -\nUse, duplication or disclosure restricted by GSA ADP Schedule\nContract with Example Vendor\n";

	static final String UNFORMATTED_NAME = "UNFORMATTED_NAME";
	static final String UNFORMATTED_DESCRIPTION = "UNFORMATTED_DESCRIPTION";
	static final String TOGGLE_KEY = "toggle";

	/**
	 * Null after dispose; actionPerformed checks it before doing anything.
	 */
	private CMBGenericDocViewer viewer;
	/**
	 * Mirrored onto every registered button by setSelected.
	 */
	private boolean selected;
	/**
	 * Raw list of components bound to this action; setSelected casts each entry to JComponent, so
	 * entries must be JComponents.
	 */
	LinkedList components = new LinkedList();

	/**
	 * Sets no ACTION_COMMAND_KEY, so actionPerformed returns at once unless a command is put later
	 * with putValue.
	 */
	public CMBViewerAction(CMBGenericDocViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * The name serves as command, label and tooltip; actionPerformed compares it
	 * case-insensitively, so "Zoom_In" selects the same branch as "zoom_in".
	 */
	public CMBViewerAction(CMBGenericDocViewer viewer, String name) {
		super(name);
		putValue(ACTION_COMMAND_KEY, name);
		putValue(NAME, name);
		putValue(SHORT_DESCRIPTION, name);
		this.viewer = viewer;
	}

	/**
	 * Same as the name-only constructor, with an icon added.
	 */
	public CMBViewerAction(CMBGenericDocViewer viewer, String name, Icon icon) {
		super(name, icon);
		putValue(ACTION_COMMAND_KEY, name);
		putValue(NAME, name);
		putValue(SHORT_DESCRIPTION, name);

		this.viewer = viewer;
	}

	/**
	 * Get the viewer (can be null)
	 */
	public CMBGenericDocViewer getViewer() {
		return viewer;
	}

	public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
		// Tag passed to ViewerLogger for each error logged below.
		String methodName = "actionsPerformed";

		String actionCommand = null;
		actionCommand = (String) this.getValue(ACTION_COMMAND_KEY);

		if (actionCommand == null || viewer == null)
			return;

		// Recorded before the command is examined, so it happens even when no branch matches or a
		// later step throws.
		viewer.setCurrentAction(this);

		try {
			PDocModel docModel = viewer.getSelectedModel();
			viewer.getSelectedDocument();
			viewer.getSelectedView();

			/*
			 * If current action is not copy, commit the outstanding pen
			 * annotation if any.
			 */
			if (!actionCommand.equalsIgnoreCase("copy")) {
				/**
				 * If annotations are present, commit them!(for pen tool)
				 */
				if (viewer.getAnnotationServices() != null) {
					viewer.getAnnotationServices().commitPen();
				}
			}
			// Only the nine drawing-tool commands and selectArea skip this reset. For example,
			// "zoom_in" with a non-sticky tool selected and mode neither 112 nor 113 sets the tool
			// back to 0 before zooming.
			if (!isAnnotationAction(actionCommand)) {
				/**
				 * Any annotation action should not turn of underlying tools
				 * when the action is processed, otherwise reset the current
				 * annotation tool if the selected tool is not sticky
				 */
				if (viewer.getAnnotationServices() != null && !viewer.isAnnotationToolSticky()
						&& viewer.getSelectedAnnotationTool() != 0 && viewer.getCurrentMode() != 112
						&& viewer.getCurrentMode() != 113) {
					viewer.setSelectedAnnotationTool(0);
				}
			}

			int pageNumber = 1;
			if (docModel != null) {
				pageNumber = docModel.getCurrentPageNumber();
			}

			// Begin if/else handlers calling viewer functions
			/* View commands */

			if (actionCommand.equalsIgnoreCase("fit_height")) {
				// From here down only the first case-insensitive match runs; an unknown command
				// runs no branch but still reaches updateToolStates.
				viewer.fitHeight();

			} else if (actionCommand.equalsIgnoreCase("fit_width")) {
				viewer.fitWidth();

			} else if (actionCommand.equalsIgnoreCase("fit_window")) {
				viewer.fitInWindow();

			} else if (actionCommand.equalsIgnoreCase("fit_actualsize")) {
				viewer.fitActualSize();

			} else if (actionCommand.equalsIgnoreCase("zoom_in")) {
				viewer.zoomIn();

			} else if (actionCommand.equalsIgnoreCase("zoom_out")) {
				viewer.zoomOut();

			} else if (actionCommand.equalsIgnoreCase("zoom_custom")) {
				viewer.zoom();

			} else if (actionCommand.equalsIgnoreCase("enhance")) {
				// Toggle: reads the current state and sets its opposite; invert below works the
				// same way.
				viewer.setEnhance(!viewer.isEnhanced());

			} else if (actionCommand.equalsIgnoreCase("invert")) {
				viewer.setInvert(!viewer.isInverted());

			} else if (actionCommand.equalsIgnoreCase("rotate_90")) {
				// The first argument follows the command's angle divided by 90: rotate_90 passes
				// 1, rotate_180 passes 2, rotate_270 passes 3.
				viewer.rotatePages(1, 0, 0);

			} else if (actionCommand.equalsIgnoreCase("rotate_270")) {
				viewer.rotatePages(3, 0, 0);

			} else if (actionCommand.equalsIgnoreCase("rotate_180")) {
				viewer.rotatePages(2, 0, 0);

			} else if (actionCommand.equalsIgnoreCase("rotate_pages")) {
				// The dialog needs a page count, so it only opens for paged models; otherwise the
				// command does nothing.
				if (docModel instanceof PPageModel) {
					PRotatePagesDialog dlgRotatePages = new PRotatePagesDialog(((PPageModel) docModel).getPageCount(),
							viewer);
					dlgRotatePages.showRotatePagesDialog();
				}
			} else if (actionCommand.equalsIgnoreCase("print_preview")) {
				viewer.printPreview();
			} else if (actionCommand.equalsIgnoreCase("page_setup")) {
				viewer.pageSetup();

				/* File commands */

			} else if (actionCommand.equalsIgnoreCase("print")) {
				viewer.printDocument();

			} else if (actionCommand.equalsIgnoreCase("print_all")) {
				viewer.printAllDocuments();

			} else if (actionCommand.equalsIgnoreCase("close_doc")) {
				viewer.closeDocument();

			} else if (actionCommand.equalsIgnoreCase("close_all_doc")) {
				viewer.closeAllDocuments();

			} else if (actionCommand.equalsIgnoreCase("help")) {
				viewer.fireCMBDocHelpEvent();

			} else if (actionCommand.equalsIgnoreCase("save_doc")) {
				viewer.save();

				// Page navigation commands
			} else if (actionCommand.equalsIgnoreCase("page_first")) {
				viewer.firstPage();

			} else if (actionCommand.equalsIgnoreCase("page_last")) {
				viewer.lastPage();

			} else if (actionCommand.equalsIgnoreCase("page_next")) {
				viewer.nextPage();

			} else if (actionCommand.equalsIgnoreCase("goto_page")) {
				// Like rotate_pages, this only acts when the selected model is paged.
				if (docModel instanceof PPageModel) {
					((PPageModel) docModel).gotoPage(viewer);
				}

			} else if (actionCommand.equalsIgnoreCase("page_prev")) {
				viewer.prevPage();

				// Document commands
			} else if (actionCommand.equalsIgnoreCase("doc_first")) {
				viewer.firstDocument();

			} else if (actionCommand.equalsIgnoreCase("doc_prev")) {
				viewer.prevDocument();

			} else if (actionCommand.equalsIgnoreCase("doc_next")) {
				viewer.nextDocument();

			} else if (actionCommand.equalsIgnoreCase("doc_last")) {
				viewer.lastDocument();

				// Editing commands
			} else if (actionCommand.equalsIgnoreCase("Undo")) {
				viewer.undo();

			} else if (actionCommand.equalsIgnoreCase("Redo")) {
				viewer.redo();

			} else if (actionCommand.equalsIgnoreCase("Cut")) {
				viewer.cut();

			} else if (actionCommand.equalsIgnoreCase("Copy")) {
				// Besides this branch, "copy" is the one command that does not commit a pending
				// pen annotation above.
				viewer.copy();

			} else if (actionCommand.equalsIgnoreCase("Paste") && docModel instanceof PPageModel) {
				// Default target is no point on the current page, used when paste comes from
				// anything but one of the two pop-up menus. A "Paste" command with a non-paged
				// model matches no branch.
				Point popupPoint = null;
				int popupPage = ((PPageModel) viewer.getSelectedModel()).getCurrentPageNumber();

				Object source = actionEvent.getSource();

				// A pop-up paste takes its point from the view that owns the menu; from the
				// thumbnail menu it also takes that menu's page. For example, pasting from the
				// thumbnail menu opened over page 3 passes page 3 instead of the current page.
				if (source instanceof JComponent && ((JComponent) source).getParent() instanceof JPopupMenu) {
					// The paste was invoked from the viewer's pop-up menu
					JComponent jcomponent = (JComponent) source;
					JPopupMenu jpopupmenu = (JPopupMenu) jcomponent.getParent();

					if (jpopupmenu.equals(viewer.getPagePopupMenu())) {
						PDocView docView = viewer.getSelectedView();
						popupPoint = docView.getPopupPoint();
					}
					if (jpopupmenu.equals(viewer.getThumbPopupMenu())) {
						PDocView thumbView = viewer.getSelectedThumbnailView();
						popupPoint = thumbView.getPopupPoint();
						// Assumes the selected thumbnail view is a PThumbnailsView; any other type
						// throws and lands in the generic error handler.
						popupPage = ((PThumbnailsView) thumbView).getPopupPage();
					}

				}

				viewer.paste(popupPoint, popupPage);

				/*
				 * Annotation commands
				 */

			} else if (actionCommand.equalsIgnoreCase("Arrow")) {
				// Tool codes come from CMBAnnotationConstants; each branch only selects a tool,
				// and drawing happens later.
				viewer.setSelectedAnnotationTool(ANN_ARROW);

			} else if (actionCommand.equalsIgnoreCase("Circle")) {
				viewer.setSelectedAnnotationTool(ANN_CIRCLE);

			} else if (actionCommand.equalsIgnoreCase("Highlight")) {
				viewer.setSelectedAnnotationTool(ANN_HIGHLIGHT);

			} else if (actionCommand.equalsIgnoreCase("Line")) {
				viewer.setSelectedAnnotationTool(ANN_LINE);

			} else if (actionCommand.equalsIgnoreCase("note")) {
				viewer.setSelectedAnnotationTool(ANN_NOTE);

			} else if (actionCommand.equalsIgnoreCase("Pen")) {
				viewer.setSelectedAnnotationTool(ANN_PEN);

			} else if (actionCommand.equalsIgnoreCase("Rect")) {
				viewer.setSelectedAnnotationTool(ANN_RECT);

			} else if (actionCommand.equalsIgnoreCase("Stamp")) {
				viewer.setSelectedAnnotationTool(ANN_STAMP);

			} else if (actionCommand.equalsIgnoreCase("Text")) {
				viewer.setSelectedAnnotationTool(ANN_TEXT);

			} else if (actionCommand.equalsIgnoreCase("hide_show")) {
				viewer.hideShowAnnotations();

			} else if (actionCommand.equalsIgnoreCase("move_front")) {
				// Engine errors are logged and shown with their own localized message instead of
				// the generic error dialog.
				try {
					viewer.moveAnnotationFront();
				} catch (CMBAnnotationEngineException cMBAnnotationEngineException) {
					ViewerLogger.logError(this, methodName, cMBAnnotationEngineException);
					JOptionPane.showMessageDialog(viewer, cMBAnnotationEngineException.getLocalizedMessage());
				}

			} else if (actionCommand.equalsIgnoreCase("send_back")) {
				try {
					viewer.sendAnnotationBack();
				} catch (CMBAnnotationEngineException cMBAnnotationEngineException) {
					ViewerLogger.logError(this, methodName, cMBAnnotationEngineException);
					JOptionPane.showMessageDialog(viewer, cMBAnnotationEngineException.getLocalizedMessage());
				}

			} else if (actionCommand.equalsIgnoreCase("eraser")) {
				// Not in isAnnotationAction, so a non-sticky tool is first reset to 0 above and
				// then replaced by the eraser.
				viewer.setSelectedAnnotationTool(ANN_ERASE);

			} else if (actionCommand.equalsIgnoreCase("delete")) {
				viewer.delete();

			} else if (actionCommand.equalsIgnoreCase("properties")) {
				viewer.changeAnnotationProperties();

			} else if (actionCommand.equalsIgnoreCase("pointer")) {
				// 0 is the same no-tool value the non-sticky reset above uses.
				viewer.setSelectedAnnotationTool(0);

			} else if (actionCommand.equalsIgnoreCase("selectArea")) {
				// The reset check above skips mode 112, so a tool chosen before selectArea
				// survives later non-annotation commands.
				viewer.setCurrentMode(112);

			} else if (actionCommand.equalsIgnoreCase("showhidethumb")) {
				viewer.showThumbnails();
				/*
				 * THUMBNAIL
				 */
			} else if (actionCommand.equalsIgnoreCase("selectAll")) {
				viewer.selectAllPages();

			} else if (actionCommand.equalsIgnoreCase("deselectAll")) {
				viewer.deselectAll();
				// THUMBNAIL
			} else if (actionCommand.equalsIgnoreCase("new_doc")) {
				// Unlike move_front and send_back, this error is shown but not logged.
				try {
					viewer.createDocument();
				} catch (CMBAnnotationEngineException cMBAnnotationEngineException) {
					JOptionPane.showMessageDialog(viewer, cMBAnnotationEngineException.getLocalizedMessage());
				}

			} else if (actionCommand
					.equalsIgnoreCase("save_as")) {
				viewer.saveAsNew();
				
			} else if (actionCommand.equalsIgnoreCase("export_doc")) {
				viewer.export();
			}

			else if (actionCommand.equalsIgnoreCase("preferences")) {
				viewer.editPreferences();

			} else if (actionCommand.equalsIgnoreCase("find")) {
				viewer.find();

				// Layouts
			} else if (actionCommand.equalsIgnoreCase("layout_tabbed")) {
				// The layout branches pass 0 to 3 in the order tabbed, split horizontal, split
				// vertical, thumbnails only.
				viewer.setViewerLayout(0);
			} else if (actionCommand.equalsIgnoreCase("layout_split_horizontal")) {
				viewer.setViewerLayout(1);
			} else if (actionCommand.equalsIgnoreCase("layout_split_vertical")) {
				viewer.setViewerLayout(2);
			} else if (actionCommand.equalsIgnoreCase("layout_thumbnails_only")) {
				viewer.setViewerLayout(3);
			}
		} catch (Exception exception) {
			// Any other failure is logged and shown as a generic localized error, and the method
			// continues to the tool-state refresh.
			ViewerLogger.logError(this, methodName, exception);

			JOptionPane.showMessageDialog(viewer, PViewerUtilities.getMessage("DocumentViewer" + ".unexpectedError"),
					PViewerUtilities.getMessage("DocumentViewer" + ".errorMessageTitle"), JOptionPane.ERROR_MESSAGE);
		}
		// Runs after success or a caught exception alike, but not after the early return on a null
		// command or viewer.
		viewer.updateToolStates();
	}

	void dispose() {
		// After this, actionPerformed returns at its null check without touching any viewer.
		viewer = null;
	}

	LinkedList getComponents() {
		return components;
	}

	void addComponent(Component component) {
		// Accepts any Component, though setSelected later requires each entry to be a JComponent.
		components.add(component);
	}

	void removeComponent(JComponent component) {
		// Removes the first equal entry, if any; an absent component leaves the list unchanged.
		components.remove(component);
	}

	/**
	 * True for the nine drawing-tool commands and selectArea, ignoring case; commands such as
	 * "eraser" and "pointer" return false.
	 */
	boolean isAnnotationAction(String actionCommand) {

		if (!actionCommand.equalsIgnoreCase("Arrow") && !actionCommand.equalsIgnoreCase("Circle")
				&& !actionCommand.equalsIgnoreCase("Highlight") && !actionCommand.equalsIgnoreCase("Line")
				&& !actionCommand.equalsIgnoreCase("note") && !actionCommand.equalsIgnoreCase("Pen")
				&& !actionCommand.equalsIgnoreCase("Rect") && !actionCommand.equalsIgnoreCase("Stamp")
				&& !actionCommand.equalsIgnoreCase("Text") && !actionCommand.equalsIgnoreCase("selectArea")) {
			return false;
		} else {
			return true;
		}
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Stores the flag, then pushes it to each registered AbstractButton; other components stay in
	 * the list but are skipped.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		for (int i = 0; i < components.size(); i++) {
			JComponent component = (JComponent) components.get(i);

			if (component instanceof AbstractButton)
				((AbstractButton) component).setSelected(selected);
		}
	}
}
