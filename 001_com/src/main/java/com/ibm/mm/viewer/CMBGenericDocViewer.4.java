package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;
import com.ibm.mm.viewer.annotation.CMBAnnotationCreatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationDeletedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationMovedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationPropertiesUpdatedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationReorderedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationResizedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationSelectedListener;
import com.ibm.mm.viewer.annotation.CMBAnnotationServices;
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.ChangeListener;

/**
 * A panel that keeps one PSingleDocViewer per open document in activeViewers, with at most one of
 * them selected. Document, annotation and selection commands act on the selected viewer.
 */
public class CMBGenericDocViewer extends JPanel implements ChangeListener, CMBAnnotationCreatedListener, CMBAnnotationDeletedListener,
        CMBAnnotationPropertiesUpdatedListener, CMBAnnotationReorderedListener, CMBAnnotationMovedListener, CMBAnnotationResizedListener, CMBAnnotationSelectedListener,
        CMBDocStateChangedListener, CMBGenericDocStateChangedListener, ClipboardOwner, CMBViewerConstants {
    private Hashtable activeToolbars = null;
    private Vector activeViewers = null;
    private Hashtable actions = null;
    private boolean isTerminating = false;
    private PSingleDocViewer selectedViewer;
    private JPanel toolbarsPanel;
    private CMBStreamingDocServices docServices = null;
    private CMBAnnotationServices annoServices = null;
    private Vector docOpenListeners = new Vector();
    private Vector docSelectListeners = new Vector();
    private Vector docStateChangedListeners = new Vector();
    private Vector docClosedListeners = new Vector();
    private Vector docHelpListeners = new Vector();
    private PageFormat pageFormat = null;
    private Hashtable cursorTable = new Hashtable();
    private Hashtable printPreference = new Hashtable();
    private CMBViewerAction currentAction = null;
    private JPopupMenu pagePopupMenu = null;
    private JPopupMenu doctabPopupMenu = null;
    private JPopupMenu annoPopupMenu = null;
    private JPopupMenu thumbPopupMenu = null;
    private JPopupMenu selectAreaPopupMenu = null;
    private Properties configProperties = new Properties();
    private JDialog dialogDisplayed = null;
    PViewerLayout currentLayout;

    private ArrayList registeredKeyboardActions = new ArrayList();
    /**
     * Returns true when the document may be closed and false when the user kept it open. It has no
     * effect on the viewer list. With no viewer or no model there is nothing to ask about, so
     * closing is allowed.
     */
    public boolean promptBeforeClosing(CMBDocument document) {
        PSingleDocViewer viewer = getViewer(document);
        PDocModel docModel = null;
        CMBAnnotationSet annoSet = null;
        if (viewer == null) {
            return true;
        }
        docModel = viewer.getDocModel();
        if (docModel == null) {
            return true;
        }
        annoSet = docModel.getAnnotationSet();
        // Commit any text still being edited in a focused text field
        if (getAnnotationServices() != null && getSelectedAnnotationTool() == 9){
        	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        	Component focusOwner = focusManager.getFocusOwner();
        	if (focusOwner instanceof JTextField) {
        		((JTextField) focusOwner).postActionEvent();
        	}
        }

        // This runs before the modified and dirty checks below, so they see the state after the
        // pen commit.
        if (annoServices != null) {
            annoServices.commitPen();
        }
        if (document.isModified() || (annoSet != null && annoSet.isDirty()) || docModel.isRelatedInfoModified()) {
            // For a current page number of zero or less, only OK/Cancel is offered, with no save
            // option. OK closes without saving.
            if (docModel.getCurrentPageNumber() <= 0) {
                activateDocument(document);
                int option = POptionPane.showConfirmDialog(this, PViewerUtilities.getMessage("DocumentViewer.closeWithoutSaveDialogMessage",
                        new String[] { PViewerUtilities.stripHtml(getDocName(document)) }), PViewerUtilities
                        .getMessage("DocumentViewer.closeWithoutSaveDialogTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                switch (option) {
                case JOptionPane.CANCEL_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    return false;
                default:
                    break;
                }
            } else {
                activateDocument(document);
                int option = POptionPane.showConfirmDialog(this, PViewerUtilities.getMessage("DocumentViewer.confirmDialogMessage",
                        new String[] { PViewerUtilities.stripHtml(getDocName(document)) }), PViewerUtilities.getMessage("DocumentViewer.confirmDialogTitle"),
                        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null);
                switch (option) {
                case JOptionPane.NO_OPTION:
                    break;
                case JOptionPane.CANCEL_OPTION:
                case JOptionPane.CLOSED_OPTION:
                    return false;
                case JOptionPane.YES_OPTION:
                    save();
                    // If the document is still modified after save, the save did not complete, so
                    // the close is refused and the document stays open.
                    if (document.isModified()) {
                        return false;
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // Skipped during terminate, which has already called cancelAllPrintJobs before setting
        // isTerminating.
        if (!isTerminating && isDocumentPrinting(document)) {
            activateDocument(document);
            int option = JOptionPane.showConfirmDialog(null, PViewerUtilities.getMessage("DocumentViewer.printWarningDialogMessage", new String[] { PViewerUtilities
                    .stripHtml(getDocName(document)) }), PViewerUtilities.getMessage("DocumentViewer.printWarningDialogTitle"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE, null);
            // Only YES cancels the print job and lets the close go on. NO and closing the dialog
            // keep the document open.
            switch (option) {
            case JOptionPane.YES_OPTION:
                cancelPrintJob(document);
                break;
            case JOptionPane.NO_OPTION:
                return false;
            default:
                return false;
            }
        }
        return true;
    }
    private synchronized boolean closeDocument(CMBDocument document, boolean prompt, boolean activate) {
        String methodName = "closeDocument";
        PSingleDocViewer viewer = getViewer(document);
        // Both indexes are read before activeViewers.remove below, because the selection fix-up at
        // the end needs the positions the viewers had before the list shrank.
        int index = getViewerIndex(viewer);
        int selectedIndex = getViewerIndex(selectedViewer);
        PDocModel docModel = null;
        CMBAnnotationSet annoSet = null;
        if (viewer == null) {
            return true;
        }
        docModel = viewer.getDocModel();
        if (docModel == null) {
            return true;
        }
        annoSet = docModel.getAnnotationSet();
        // Commit any text still being edited in a focused text field
        if (getAnnotationServices() != null && getSelectedAnnotationTool() == 9){
        	KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        	Component focusOwner = focusManager.getFocusOwner();
        	if (focusOwner instanceof JTextField) {
        		((JTextField) focusOwner).postActionEvent();
        	}
        }
        
        if (annoServices != null) {
            annoServices.commitPen();
        }
        // A refused prompt returns before anything is detached, so the document stays fully open.
        if (prompt) {
            boolean continueClose = promptBeforeClosing(document);
            if (!continueClose) {
                return false;
            }
        }
        // Detach this viewer's model and thumbnails view from this panel's events before the
        // layout closes the document and the viewer is disposed.
        viewer.getDocModel().removeDocStateChangedListener((CMBGenericDocStateChangedListener) this);
        removeDocSelectedListener((CMBGenericDocSelectedListener) viewer.getThumbnailsView());
        currentLayout.closeDocument(document, activate);
        
        activeViewers.remove(getViewer(document));
        
        // Once the last document is closed, focus goes to the owning frame, if there is one.
        if(activeViewers.size()<1 && getOwningFrame()!=null){
			getOwningFrame().requestFocus();
        }
        
        // Dispose failures are logged and swallowed so that the close event and the service drops
        // below still run. The two later try blocks follow the same rule.
        try {
            viewer.dispose();
        } catch (Throwable t) {
            ViewerLogger.logError(this, methodName, t);
        }
        // The indexes were taken before the viewer was removed. Closing a viewer ahead of the
        // selected one shifts the selected one down by one, so selectedIndex - 1 re-activates the
        // same document. For example, with [A, B, C], C selected at 2 and A closed, C is now at 1.
        // Closing a viewer after the selected one changes nothing.
        if (index <= selectedIndex) {
            if (index < selectedIndex) {
                activateDocument(getViewer(selectedIndex - 1).getDocModel().getDocument());
            } else if (index == selectedIndex) {
                stopDocViewedTimer();
                if (activate) {
                    if (activeViewers.size() > 0) {
                        // The closed viewer was the selected one. Its old index now holds its
                        // right-hand neighbour, clamped to the last viewer. With [A, B, C],
                        // closing C at 2 gives min(2, 1) = 1, which is B. When activate is false,
                        // selectedViewer is left as it was.
                        selectedViewer = getViewer(Math.min(index, activeViewers.size() - 1));
                    } else {
                        selectedViewer = null;
                    }
                    if (selectedViewer != null && activeViewers.size() > 0) {
                        activateDocument(selectedViewer.getDocModel().getDocument());
                    }
                }
            }
        }
        // Fired after the selection has moved and before the document and its annotation set are
        // dropped from the services.
        fireCMBDocClosedEvent(document);
        try {
            docServices.dropDocument(document);
        } catch (Throwable t) {
            ViewerLogger.logError(this, methodName, t);
        }
        try {
            if (annoServices != null) {
                annoServices.dropAnnotationSet(annoSet);
            }
        } catch (Throwable t) {
            ViewerLogger.logError(this, methodName, t);
        }
        return true;
    }
    public synchronized void closeAllDocuments() {
        closeAllDocuments(true);
    }
    private synchronized boolean closeAllDocuments(boolean prompt) {
        String methodName = "closeAllDocuments";
        // This is a snapshot, because closeDocument removes entries from activeViewers while the
        // loop runs.
        Object[] pageViewers = activeViewers.toArray();
        try {
            if (prompt) {
                // Every document is prompted before any is closed, so one cancel leaves all of
                // them open.
                for (int i = 0; i < pageViewers.length; i++) {
                    PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[i];
                    boolean continueClose = promptBeforeClosing(pageViewer.getDocModel().getDocument());
                    if (!continueClose) {
                        return false;
                    }
                }
            }
        } catch (RuntimeException e) {
            ViewerLogger.logError(this, methodName, e);
        }
        for (int i = 0; i < pageViewers.length; i++) {
            PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[i];
            // With activate false, no intermediate document is activated between closes. The
            // selection is cleared once at the end.
            closeDocument(pageViewer.getDocModel().getDocument(), false, false);
        }
        selectedViewer = null;
        return true;
    }
    public synchronized boolean terminate() {
        return terminate(true);
    }
    public synchronized boolean terminate(boolean prompt) {
        // cleanUpComponents sets toolbarsPanel to null, so a second terminate returns true at
        // once.
        if (toolbarsPanel == null) {
            return true;
        }
        currentLayout.suspendDocSelectedEvents(true);
        if (dialogDisplayed != null) {
            dialogDisplayed.dispose();
        }
        cancelAllPrintJobs();
        isTerminating = true;
        closeAllDocuments(prompt);
        // A viewer that is still open means the user kept a document open. Flags and events are
        // restored and nothing else is torn down.
        if (activeViewers.size() > 0) {
            isTerminating = false;
            currentLayout.suspendDocSelectedEvents(false);
            return false;
        }
        // This has to run before activeToolbars is cleared and set to null further down.
        clearAllToolbars();
        registeredKeyboardActions.clear();
        if (actions != null) {
            actions.clear();
            actions = null;
        }
        // Sets currentLayout and toolbarsPanel to null, so the viewer cannot be used after this
        // point.
        cleanUpComponents();
        if (activeToolbars != null) {
            activeToolbars.clear();
            activeToolbars = null;
        }
        if (docServices != null) {
            docServices.terminate();
            docServices = null;
        }
        if (annoServices != null) {
            annoServices.terminate();
            annoServices = null;
        }
        configProperties = null;
        currentAction = null;
        cursorTable.clear();
        pageFormat = null;
        if (printPreference != null) {
            printPreference.clear();
            printPreference = null;
        }
        docOpenListeners.clear();
        docSelectListeners.clear();
        docStateChangedListeners.clear();
        docClosedListeners.clear();
        docHelpListeners.clear();
        removeAll();
        System.gc();
        return true;
    }
    private void cleanUpComponents() {
        pagePopupMenu = null;
        doctabPopupMenu = null;
        annoPopupMenu = null;
        thumbPopupMenu = null;
        selectAreaPopupMenu = null;
        currentLayout.dispose();
        currentLayout = null;
        toolbarsPanel.removeAll();
        toolbarsPanel = null;
        removeAll();
        repaint();
    }
    private void clearAllToolbars() {
        // Each toolbar is disposed but left in the table. terminate clears the table afterwards.
        Enumeration e = activeToolbars.elements();
        while (e.hasMoreElements()) {
            CMBViewerToolbar toolbar = (CMBViewerToolbar) e.nextElement();
            toolbar.dispose();
            toolbar = null;
        }
    }
    public boolean canFirstDocument() {
        // True only when the selected viewer is not the first one. A missing selection gives -1,
        // which is false.
        return (activeViewers.indexOf(selectedViewer) > 0);
    }
    public void firstDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex > 0) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(0);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canPrevDocument() {
        return (activeViewers.indexOf(selectedViewer) > 0);
    }
    public void prevDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex > 0) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(currentIndex - 1);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canNextDocument() {
        // indexOf returns -1 when nothing is selected. With two viewers and no selection this
        // returns true, and nextDocument activates index 0. With no viewers, -1 < -1 is false.
        return activeViewers.indexOf(selectedViewer) < activeViewers.size() - 1;
    }
    public void nextDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex < activeViewers.size() - 1) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(currentIndex + 1);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canLastDocument() {
        return activeViewers.indexOf(selectedViewer) < activeViewers.size() - 1;
    }
    public void lastDocument() {
        if (activeViewers.size() > 0) {
            int currentIndex = activeViewers.indexOf(selectedViewer);
            if (currentIndex < activeViewers.size() - 1) {
                PSingleDocViewer viewer = (PSingleDocViewer) activeViewers.elementAt(activeViewers.size() - 1);
                activateDocument(viewer.getDocModel().getDocument());
            }
        }
    }
    public boolean canEnhance() {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return ((PDocModel) model).canEnhance();
        }
        return false;
    }
    public boolean canInvert() {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return ((PDocModel) model).canInvert();
        }
        return false;
    }
    public void setEnhance(boolean enhance) throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            // A missing selection and a model that cannot enhance each throw with their own
            // message.
            if (canEnhance()) {
                ((PDocModel) model).setEnhance(enhance);
            } else {
                throw new UnsupportedOperationException(PViewerUtilities.getMessage("Document.cannotBeEnhanced"));
            }
        } else {
            throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
        }
    }
    public boolean isEnhanced() throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return ((PDocModel) model).isEnhance();
        }
        throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
    }
    public void setInvert(boolean invert) throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            if (canInvert()) {
                ((PDocModel) model).setInvert(invert);
            } else {
                throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.cannotBeInverted"));
            }
        } else {
            throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
        }
    }
    public boolean isInverted() throws UnsupportedOperationException {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return ((PDocModel) model).isInvert();
        }
        throw new UnsupportedOperationException(PViewerUtilities.getMessage("DocumentViewer.noSelectedDocument"));
    }
    public boolean canPaginate() {
        PDocModel model = getSelectedModel();
        if (model != null) {
            return ((PDocModel) model).canPaginate();
        }
        return false;
    }
    public boolean canFirstPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            if (currentPagePosition > 1) {
                value = true;
            }
        }
        return value;
    }
    public void firstPage() throws UnsupportedOperationException {
        // When scrolling is locked, the other full-size view is moved first, with the temporary
        // selection flag set around the call. The selected model is moved after that.
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).firstPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).firstPage();
        } else {
            // Models that are not page models cannot page. The locked view above has already moved
            // by the time this throws.
            throw new UnsupportedOperationException();
        }
    }
    public boolean canLastPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            int pageCount = ((PPageModel) model).getPageCount();
            if (currentPagePosition < pageCount) {
                value = true;
            }
        }
        return value;
    }
    public void lastPage() throws UnsupportedOperationException {
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).lastPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).lastPage();
        } else {
            throw new UnsupportedOperationException();
        }
    }
    public boolean canPrevPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            if (currentPagePosition > 1) {
                value = true;
            }
        }
        return value;
    }
    public void prevPage() throws UnsupportedOperationException {
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).prevPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).prevPage();
        } else {
            throw new UnsupportedOperationException();
        }
    }
    public boolean canNextPage() {
        boolean value = false;
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            int currentPagePosition = ((PPageModel) model).getCurrentPagePosition();
            int pageCount = ((PPageModel) model).getPageCount();
            // Page positions start at 1.
            if (pageCount > currentPagePosition) {
                value = true;
            } else if (pageCount == -1) {
                if (((PPageModel) model).isValidPagePosition(currentPagePosition + 1)) {
                    value = true;
                }
            }
        }
        return value;
    }
    public void nextPage() throws UnsupportedOperationException {
        if (isScrollingLocked()) {
            setSelectedViewTemporary(true);
            ((PFullSizePageView) getOtherView()).nextPage();
            setSelectedViewTemporary(false);
        }
        PDocModel model = getSelectedModel();
        if (model != null && model instanceof PPageModel) {
            ((PPageModel) model).nextPage();
        } else {
            throw new UnsupportedOperationException();
        }
    }
    public boolean canUndo() {
        if (getSelectedModel() == null) {
            return false;
        }
        if (isDocumentPrinting(getSelectedDocument())) {
            return false;
        }
        return getSelectedModel().getTaskManager().canUndo();
    }
    private String getUndoDescription() {
        if (getSelectedModel() == null) {
            return "";
        }
        return getSelectedModel().getTaskManager().getUndoDescription();
    }
    public void undo() {
        // Nothing is checked here. Callers check canUndo first, which is false when nothing is
        // selected or while the document is printing.
        new PUndoTask(getSelectedModel().getTaskManager());
    }
    public boolean canRedo() {
        if (getSelectedModel() == null) {
            return false;
        }
        if (isDocumentPrinting(getSelectedDocument())) {
            return false;
        }
        return getSelectedModel().getTaskManager().canRedo();
    }
    private String getRedoDescription() {
        if (getSelectedModel() == null) {
            return "";
        }
        return getSelectedModel().getTaskManager().getRedoDescription();
    }
    public void redo() {
        new PRedoTask(getSelectedModel().getTaskManager());
    }
    /**
     * The task goes to the selected model's task manager, and tool states are refreshed
     * afterwards.
     */
    public void addToUndoQueue(CMBViewerTask task) {
        getSelectedModel().getTaskManager().invokeTask(task, false);
        updateToolStates();
    }
    void updateThumbnailImages(int startPage, int endPage) {
        if (selectedViewer != null && selectedViewer.getThumbnailsView() != null) {
            selectedViewer.getThumbnailsView().updateThumbnails(startPage, endPage);
        }
    }
    void updateThumbnailImages() {
        // Refreshes the whole range of positions from 1 to the page count.
        updateThumbnailImages(1, getPageCount());
    }
    /**
     * The entries are page numbers, converted to positions, and each page is refreshed as its own
     * one-page range.
     */
    void updateThumbnailImages(int[] selectedPages) {
        PPageModel model = (PPageModel) getSelectedModel();
        for (int i = 0; i < selectedPages.length; i++) {
            updateThumbnailImages(model.getPagePosition(selectedPages[i]), model.getPagePosition(selectedPages[i]));
        }
    }
    /**
     * Registers on the model that is selected at the time of the call.
     */
    public void addDocStateChangedListener(CMBDocStateChangedListener listener) {
        getSelectedModel().addDocStateChangedListener(listener);
    }
    public void removeDocStateChangedListener(CMBDocStateChangedListener listener) {
        getSelectedModel().removeDocStateChangedListener(listener);
    }
    public void fireCMBDocStateChangedEvent(CMBDocument document) {
        fireCMBDocStateChangedEvent(document, 0);
    }
    public void handleDocStateChangedEvent(CMBDocument document) {
    }
    public void genericDocStateChanged(CMBGenericDocStateChangedEvent evt) {
        // The tool and page number are captured before the pen commit and tool updates below
        // change them. The defaults are 0 and 1 when there are no services or no model.
        int currAnnotationTool = 0;
        if (getAnnotationServices() != null) {
            currAnnotationTool = getSelectedAnnotationTool();
        }
        int currentPageNumber = 1;
        if (getSelectedModel() != null) {
            currentPageNumber = getSelectedModel().getCurrentPageNumber();
        }
        if (getAnnotationServices() != null && evt.getChangeType() == 1) {
            getAnnotationServices().commitPen();
        }
        checkPageCountForStickyTool();
        updateToolStates();
        if (getAnnotationServices() != null && (evt.getChangeType() == 12
                || evt.getChangeType() == 1)) {
            setSelectedAnnotation(null);
        }
        fireCMBDocStateChangedEvent(evt);
        // The cursor is reset on every change outside mode 113. The sticky tool cursor below may
        // then replace it.
        if (getCurrentMode() != 113) {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        if (getCurrentMode() == 113 && evt.getChangeType() == 25) {
            setCurrentMode(111);
        }
        // The tool cursor comes back only when a tool was selected before this event and the page
        // number was above 0.
        if (getCurrentMode() == 111 && currAnnotationTool != 0 && isAnnotationToolSticky()
                && currentPageNumber > 0) {
            setCursorFromSelectedAnnotationTool();
        }
        if (getCurrentMode() == 113 && canSelectText() && evt.getChangeType() != 25
                && evt.getChangeType() != 20 && evt.getChangeType() != 2
                && evt.getChangeType() != 23) {
            selectText();
        }
        // The area selection is cleared to an empty rectangle on every change type except 11.
        if (getCurrentMode() == 112 && evt.getChangeType() != 11) {
            setSelectAreaRectangle(new Rectangle(0, 0, 0, 0));
        }
    }
}
