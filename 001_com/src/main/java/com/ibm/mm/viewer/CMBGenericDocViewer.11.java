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
import com.ibm.mm.viewer.annotation.CMBPageAnnotation;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeListener;

/**
 * <p>
 * The CMBGenericDocViewer is a Swing component that displays CMB documents of
 * any MIME type.
 * </p>
 */
public class CMBGenericDocViewer extends JPanel implements
        ChangeListener, CMBAnnotationCreatedListener,
        CMBAnnotationDeletedListener,
        CMBAnnotationPropertiesUpdatedListener,
        CMBAnnotationReorderedListener, CMBAnnotationMovedListener,
        CMBAnnotationResizedListener,
        CMBAnnotationSelectedListener,
        CMBDocStateChangedListener,
        CMBGenericDocStateChangedListener, ClipboardOwner,
        CMBViewerConstants {

    /** 
     * The viewers of the open documents
     */
    private Vector activeViewers = null;

    POCRQueue ocrQueue = null;

    /** CMBStreamingDocServices for this viewer */
    private CMBStreamingDocServices docServices = null;

    private CMBAnnotationServices annoServices = null;

    /**
     * for storing annotations or pages copied to the clipboard in the
     * viewer.
     */
    Clipboard localClipboard = new Clipboard(
            "Generic Doc Viewer local clipboard");

    private JPopupMenu pagePopupMenu = null;

    private JPopupMenu thumbPopupMenu = null;

    /**
     * Supplies "NewDocument.annotationtype" when a new document is created.
     */
    private Properties configProperties = new Properties();

    /**
     * Set to true if page manipulation is enabled
     */
    private boolean pageManipulationEnabled = false;

    /**
     * Set to true if deleting pages must be confirmed
     */
    private boolean confirmPageDelete = false;

    /**
     * Set to true if multiple page selection is enabled
     */
    private boolean multiplePageSelectionEnabled;

    /**
     * Set to true if new document creation is enabled
     */
    private boolean createDocumentPrivilege = true;

    /**
     * The MIME type of new documents which will be created
     */
    private String newDocumentMimetype = null;

    /**
     * The dialog which is currently being displayed
     */
    private JDialog dialogDisplayed = null;

    /**
     * Select text is allowed only while this is a PTabbedViewerLayout.
     */
    PViewerLayout currentLayout;

    /**
     * Drops the OCR results of the given pages of the document.
     * 
     * @param pageNumbers
     *            an array of page numbers whose OCR results are dropped
     * @throws IOException
     * @throws IllegalArgumentException
     *             if no page numbers are given or a page number is out of
     *             range
     */

    void dropOCRPages(CMBDocument document, int[] pageNumbers)
            throws IOException, IllegalArgumentException {
        if (pageNumbers == null || pageNumbers.length <= 0)
            throw new IllegalArgumentException();

        final PPageModel pageModel = (PPageModel) getSelectedModel();
        if (pageNumbers == null || pageNumbers.length <= 0) {
            throw new IllegalArgumentException();
        } else {
            // Sorts the caller's array in place. After sorting, the first and last elements are
            // the minimum and maximum, so checking only those two bounds every number. The upper
            // bound is the selected document's page count.
            Arrays.sort(pageNumbers);
            int numPageNumbers = pageNumbers.length;
            if (pageNumbers[0] < 1
                    || pageNumbers[numPageNumbers - 1] > getSelectedDocument()
                            .getPageCount())
                throw new IllegalArgumentException();
        }
        int[] viewablePageNumbers = null;
        // Ensure there are no duplicate page numbers
        Vector vpageNumbers = new Vector();
        // Relies on the sort above, which puts equal numbers next to each other. Only the last of
        // each run is kept: {5,2,5,3} sorts to {2,3,5,5}, and this loop adds 2 and 3.
        for (int i = 0; i < pageNumbers.length - 1; i++) {
            if (pageNumbers[i] != pageNumbers[i + 1])
                vpageNumbers.add(new Integer(pageNumbers[i]));
        }
        // The loop stops one short, so the final number is always added. The earlier check
        // guarantees the array has at least one element. Continuing the example, 5 is added,
        // giving {2,3,5}.
        vpageNumbers.add(new Integer(pageNumbers[pageNumbers.length - 1]));
        viewablePageNumbers = new int[vpageNumbers.size()];
        for (int i = 0; i < vpageNumbers.size(); i++) {
            viewablePageNumbers[i] = ((Integer) vpageNumbers.get(i))
                    .intValue();
        }
        // this is the listener we will pass to OCR Services that is
        // interested in being notified on OCRs status
        CMBGenericDocOCRStatusListener listener = new CMBGenericDocOCRStatusListener() {
            // One listener is shared by every page dropped below. It acts only on events for this
            // document with status type 1. It stores the letters on the page and fires a state
            // change (code 23) for that single page through the document's own model.
            public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
                if (e.getDocument() == document
                        && e.getStatusType() == 1) {
                    e.getPage().ocrLetters = e.getLetters();
                    CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(
                            this, e.getDocument(),
                            new int[] {
                                    e.getPage()
                                            .getPageNumber() },
                            23);
                    CMBGenericDocViewer.this.getViewer(e.getDocument())
                            .getDocModel().fireDocStateChangedEvent(
                                    event);
                }
            }
        };
        for (int i = 0; i < viewablePageNumbers.length; i++) {
            CMBPage p = document.getPage(viewablePageNumbers[i]);
            docServices.dropOcrPage(p, listener);
        }
        return;

    }

    /**
     * Queues the given document for OCR.
     * 
     * @throws CMBViewerException
     *             if the document has no pages or cannot be OCR'd
     */
    public void ocrDocument(CMBDocument document) {
        // A missing docServices is only printed and the method returns. Empty documents and
        // documents that cannot be OCR'd throw instead.
        if (docServices == null) {
            System.out.println(PViewerUtilities
                    .getMessage("DocumentViewer.docservicesNotSet"));
            return;
        }
        PSingleDocViewer docViewer = getViewer(document);
        PPageModel model = (PPageModel) docViewer.getDocModel();
        if (model.getPageCount() <= 0) {
            throw new CMBViewerException(
                    PViewerUtilities
                            .getMessage("DocumentViewer.operationNotValid"));
        } else {
            if (!docServices.canOcr(document)) {
                throw new CMBViewerException(
                        PViewerUtilities
                                .getMessage("DocumentViewer.operationNotValid"));
            } else {
                // The queue item carries no third argument. The work is done later by the queue,
                // not in this call.
                POCRQueueItem item = new POCRQueueItem(this, document,
                        null);
                ocrQueue.put(item);
            }
        }
    }

    /**
     * Cancels OCR service on the specified document
     */
    void cancelOCR(CMBDocument document) {
        // The same message is printed when the document cannot be OCR'd.
        if (docServices == null || docServices.canOcr(document) == false) {
            System.out.println(PViewerUtilities
                    .getMessage("DocumentViewer.docservicesNotSet"));
            return;
        }
        docServices.cancelOCR(document);
        return;
    }

    // ////////////////////////////////////////////
    // Selecting text
    // ////////////////////////////////////////////

    /**
     * Puts the viewer into "select text" mode. The text of the current page is
     * extracted or OCR'd if it is not yet available.
     * 
     * @see #setCurrentMode(int)
     * 
     */
    public void selectText() {
        if (!canSelectText())
            throw new CMBViewerException(
                    PViewerUtilities
                            .getMessage("DocumentViewer.operationNotValid"));
        setCurrentMode(113);
        setCursor(Cursor
                .getPredefinedCursor(Cursor.WAIT_CURSOR));

        if (canExtractText()) {
            try {
                CMBPage page = getSelectedDocument().getPage(
                        getCurrentPageNumber());
                if (page != null && page.letters == null) {
                    // The OCR queue listener is added before _ocrPage runs, so it is in place for
                    // any result that call produces. The wait cursor set above stays until then.
                    // When the page already has letters, the select-text cursor is set right away.
                    ocrQueue
                            .addListenerForSelectTextAction(this, page);

                } else {
                    setCursor("select_text");
                }
                _ocrPage(page);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The client property "Document.ocr" must be set to a Boolean. If it is absent,
            // unboxing the null throws a NullPointerException.
            boolean ocrDoc = ((Boolean) getClientProperty("Document.ocr"))
                    .booleanValue();
            // add listener for select text action
            if (ocrDoc && getSelectedDocument().isOCRValid() == false) {
                ocrQueue.addListenerForSelectTextAction(this,
                        getSelectedDocument());
                ocrDocument();
            } else {
                try {
                    CMBPage page = getSelectedDocument().getPage(
                            getCurrentPageNumber());
                    // The OCR path checks ocrLetters, while the extraction path above checks
                    // letters.
                    if (page != null && page.ocrLetters == null) {
                        ocrQueue.addListenerForSelectTextAction(this,
                                page);
                    } else {
                        setCursor("select_text");
                    }
                    _ocrPage(page);
                } catch (IndexOutOfBoundsException e) {
                } catch (IOException e) {
                }

            }
        }
    }

    /**
     * Indicates the current ability to select text on the current page.
     * 
     * @return <code>true</code> if the current page's text can be selected;
     *         otherwise, <code>false</code>.
     * 
     * @see #selectText()
     */
    public boolean canSelectText() {
        // select text is only supported in the tabbed layout
        if (!(currentLayout instanceof PTabbedViewerLayout)) {
            return false;
        }
        PDocModel docModel = getSelectedModel();
        // A current page number of 0 or less means the document has no pages.
        boolean isDocNonEmpty = docModel != null
                && docModel.getCurrentPageNumber() > 0;
        return isDocNonEmpty && (canOcrDocument() || canExtractText());
    }

    // ////////////////////////////////////////////
    // Edit methods
    // ////////////////////////////////////////////

    /**
     * Indicates the current ability to paste the contents of the clipboard to
     * the document.
     * 
     * @return <code>true</code> if the contents of the clipboard can be pasted
     *         to the document; otherwise, <code>false</code>.
     * 
     * @see #paste()
     */
    public boolean canPaste() {
        // Used only as the method name for error logging.
        String methodName = "canPaste";
        Transferable clipContents = localClipboard.getContents(this);
        // An empty clipboard, no selected model, mode 112, or a printing document all rule out
        // pasting before the content type is checked.
        if (clipContents == null)
            return false;
        // Match with current Doc
        if (getSelectedModel() == null)
            return false;
        PDocModel model = getSelectedModel();
        // Check cannot paste into rectangle selection mode
        if (getCurrentMode() == 112)
            return false;
        if (isDocumentPrinting(getSelectedModel().getDocument()))
            return false;
        // If annotation
        if (clipContents instanceof CMBPageAnnotation) {
            try {
                // Pasting an annotation needs at least one page, a selected annotation set, and
                // privilege 8 on that set.
                return (model != null && model.getPageCount() > 0
                        && getSelectedAnnotationSet() != null && getSelectedAnnotationSet()
                        .getPrivilege(8));
            } catch (CMBAnnotationEngineException e) {
                ViewerLogger.logError(this, methodName, e);
                return false;
            }
        }
        // If pages
        else if (clipContents instanceof PClippedPages) {
            CMBDocument srcDoc = ((PClippedPages) clipContents).getClipDocument();
            CMBDocumentEngine engine = srcDoc.getEngine();
            int srcPageCount = ((PClippedPages) clipContents).getPageCount();
            // The write check uses the source document's engine, which must be able to convert
            // from the source MIME type to the target one. The model must also accept srcPageCount
            // more pages.
            return (pageManipulationEnabled
                    && getSelectedDocument().getCanManipulatePages()
                    && model != null
                    && model.getPrivilege(3)
                    && getSelectedModel().canPastePages(srcPageCount) && engine
                    .canWriteDocument(srcDoc.getMimeType(),
                            getSelectedDocument().getMimeType()));
        }
        return false;
    }

    /**
     * Returns a string describing what will be pasted via Edit->Paste
     */
    private String getPasteDescription() {
        // Mirrors the branches of paste() but not the permission checks. An empty string means
        // there is no paste label.
        Transferable clipContents = localClipboard.getContents(this);
        if (clipContents == null) {
            return "";
        } else if (getCurrentMode() == 112) {
            return "";
        } else if (clipContents instanceof CMBPageAnnotation) {
            return PViewerUtilities
                    .getMessage("paste.annotationInsert");
        } else if (clipContents instanceof PClippedPages) {
            if (((PClippedPages) clipContents).getPageCount() == 1)
                return PViewerUtilities.getMessage("paste.pageInsert");
            else
                return PViewerUtilities.getMessage("paste.pagesInsert");
        } else
            return "";
    }

    /**
     * Pastes the contents of the clipboard to the currently selected document
     */
    public void paste() {
        paste(null, getCurrentPageNumber());
    }

    /**
     * Used when paste command is entered from the keyboard
     */
    void paste(Point point, int pageNumber) {
        if (canPaste()) { // Determine what we can paste
            Transferable clipContents = localClipboard.getContents(this);
            if (clipContents == null) {
                return;
            } else if (getCurrentMode() == 112) {
                return;
            } else if (clipContents instanceof CMBPageAnnotation) {
                pasteAnnotation(point, pageNumber);
            } else {
                // Pages are pasted at the current page. The point and pageNumber arguments apply
                // only to annotations.
                pastePages();
            }
        }
    }

    /**
     * Pastes the annotation in the clipboard to the currently selected document
     * 
     * @see #canPaste()
     */
    public void pasteAnnotation() {
        new PPasteAnnotationTask(getSelectedModel().getTaskManager(),
                this);
    }

    /**
     * Pastes at the given point and page, as used for keyboard paste.
     */
    void pasteAnnotation(Point p, int pageNumber) {
        new PPasteAnnotationTask(getSelectedModel().getTaskManager(),
                this, p, pageNumber);
    }

    /**
     * Pastes the pages in the clipboard to the currently selected document
     */
    private void pastePages() {
        new PPastePagesTask(getSelectedModel().getTaskManager(),
                this, getCurrentPageNumber());
    }

    /**
     * Called when the clipboard lost ownership; nothing is done.
     * 
     * @param parClipboard
     *            the clipboard
     * @param parTransferable
     *            the <code>Transferable</code> instance transferred
     */
    public void lostOwnership(Clipboard parClipboard,
            Transferable parTransferable) {
    }

    /**
     * Indicates the current ability to delete either a selected area, a page,
     * multiple pages, or an annotation from the currently selected document.
     * 
     * @return <code>true</code> if something can be deleted from the currently
     *         selected document; otherwise, <code>false</code>.
     * 
     * @see #delete()
     */
    public boolean canDelete() {
        String methodName = "canDelete";
        if (getSelectedModel() == null)
            return false;
        // Nothing to delete if no pages exist
        if (getSelectedModel().getCurrentPageNumber() <= 0)
            return false;
        // In mode 112, delete removes the selected area. That needs page manipulation, privilege 8
        // on the model, and redaction support, and it is decided before the printing and
        // annotation checks.
        if (getCurrentMode() == 112) {
            PDocModel model = getSelectedModel();
            if (model == null)
                return false;
            return (pageManipulationEnabled
                    && getSelectedDocument() != null
                    && getSelectedDocument().getCanManipulatePages()
                    && getSelectedModel().getPrivilege(8) && ((PPageModel) getSelectedModel())
                    .canRedact());
        }
        if (isDocumentPrinting(getSelectedModel().getDocument()))
            return false;
        // A selected annotation takes precedence over pages. Deleting it needs the annotation's
        // own canDelete and privileges 62 and 7 on its set.
        if (getAnnotationServices() != null
                && getSelectedAnnotation() != null) {
            try {
                return getSelectedAnnotation().canDelete()
                        && getSelectedAnnotationSet()
                                .getPrivilege(62)
                        && getSelectedAnnotationSet()
                                .getPrivilege(7);
            } catch (CMBAnnotationEngineException e) {
                ViewerLogger.logError(this, methodName, e);
                return false;
            }
        }
        PDocModel model = getSelectedModel();
        if (model == null) {
            return false;
        }
        // Deleting pages needs privilege 2, and the model must allow deleting as many pages as are
        // selected.
        return (pageManipulationEnabled
                && getSelectedDocument() != null
                && getSelectedDocument().getCanManipulatePages()
                && getSelectedModel().getPrivilege(2) && getSelectedModel()
                .canDeletePages(getSelectedPageNumbers().length));
    }

    /**
     * Returns the string that will be used for the Delete command
     */
    private String getDeleteDescription() {
        if (getSelectedModel() == null) {
            return "";
        }
        // Follows the same order as delete(): area, then annotation, then pages. This keeps the
        // label matching the action actually taken.
        if (getCurrentMode() == 112) {
            if (pageManipulationEnabled
                    && getSelectedDocument().getCanManipulatePages()
                    && getSelectedModel().getPrivilege(8)
                    && ((PPageModel) getSelectedModel()).canRedact()) {
                return PViewerUtilities.getMessage("delete.selectedArea");
            }
            return "";
        }
        if (getAnnotationServices() != null
                && getSelectedAnnotation() != null) {
            return PViewerUtilities
                    .getMessage("delete.annotationInsert");
        }
        if (pageManipulationEnabled
                && getSelectedDocument() != null
                && getSelectedDocument().getCanManipulatePages()) {
            if (getSelectedPageNumbers().length > 1) {
                return PViewerUtilities
                        .getMessage("delete.pagesInsert");
            }
            return PViewerUtilities.getMessage("delete.pageInsert");
        }
        return "";
    }

    /**
     * Deletes either the selected area, the current page, multiple pages, or a
     * selected annotation from the currently selected document.
     * 
     * @see #canDelete()
     */
    public void delete() {
        String methodName = "delete";
        if (canDelete()) {
            // The order is area, then annotation, then pages. An annotation engine failure is
            // logged and not rethrown, so the caller cannot tell that nothing was deleted.
            if (getCurrentMode() == 112) {
                deleteSelectedArea();
            } else {
                if (getSelectedAnnotation() != null) {
                    try {
                        deleteSelectedAnnotation();
                    } catch (CMBAnnotationEngineException e) {
                        ViewerLogger.logError(this, methodName, e);
                    }
                } else {
                    deletePages();
                }
            }
        }
    }

    private void deletePages() {
        if (confirmPageDelete) {
            int[] selectedPageNumbers = getSelectedPageNumbers();
            // A single page shows its page number in the message. Several pages show only their
            // count.
            int option = POptionPane.showConfirmDialog(this,
                    selectedPageNumbers.length == 1 ? PViewerUtilities
                            .getMessage(
                                    "DocumentViewer.deletePageConfirmationMessage",
                                    new String[] { String
                                            .valueOf(selectedPageNumbers[0]) })
                            : PViewerUtilities
                                    .getMessage(
                                            "DocumentViewer.deletePagesConfirmationMessage",
                                            new String[] { String
                                                    .valueOf(selectedPageNumbers.length) }),
                    PViewerUtilities
                            .getMessage("DocumentViewer.deletePagesConfirmationTitle"),
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null);
            // Only OK continues. Cancel, closing the dialog, or any other value leaves the pages
            // untouched.
            switch (option) {
              case JOptionPane.OK_OPTION:
                  break;
              case JOptionPane.CANCEL_OPTION:
              case JOptionPane.CLOSED_OPTION:
              default:
                  return;
            }
        }
        // The task is only constructed here, and no reference to it is kept.
        new PDeletePagesTask(getSelectedModel().getTaskManager(),
                this, getSelectedPageNumbers());
    }

    private void deleteSelectedArea() {
        Rectangle r = getSelectAreaRectangle();
        CMBPage page = ((PPageModel) getSelectedModel())
                .getPage(getCurrentPageNumber());
        // Converts the screen selection into page units: s = pageResolution / (scale *
        // displayResolution). For example, at scale 0.5 with a 300 dpi page shown at 100 dpi, s =
        // 2 * 3 = 6, so a selection starting at screen x = 50 starts at page x = 300.
        final double s = 1. / getSelectedModel().getScale()
                * page.getPageResolution()
                / getSelectedDocument().getDisplayResolution();
        // The int casts truncate toward zero, so fractional edges are dropped, not rounded.
        Rectangle rPage = new Rectangle((int) (r.x * s), (int) (r.y * s),
                (int) (r.width * s), (int) (r.height * s));
        new PDeleteSelectedAreaTask(getSelectedModel().getTaskManager(), this,
                getCurrentPageNumber(), rPage);
    }

    /**
     * Returns the privilege associated with the specified document. This
     * determines whether operations such as inserting pages into the document
     * are possible.
     */
    public boolean getPrivilege(CMBDocument document, int privilege) {
        // Privilege 1 (create document) is viewer-wide. It is answered before any viewer lookup,
        // and the document argument is ignored.
        if (privilege == 1)
            return createDocumentPrivilege;
        PSingleDocViewer viewer = getViewer(document);
        if (viewer.getDocModel() instanceof PPageModel) {
            PPageModel model = (PPageModel) viewer.getDocModel();
            return model.getPrivilege(privilege);
        }
        // Models other than PPageModel grant no privileges.
        return false;
    }

    /**
     * Sets the privilege associated with the specified document. This
     * determines whether operations such as inserting pages into the document
     * are possible.
     */
    public void setPrivilege(CMBDocument document, int privilege,
            boolean enable) {
        // Privilege 1 sets the viewer-wide flag and ignores the document.
        if (privilege == 1) {
            createDocumentPrivilege = enable;
        } else {
            PSingleDocViewer viewer = getViewer(document);
            if (viewer != null
                    && viewer.getDocModel() instanceof PPageModel) {
                PPageModel model = (PPageModel) viewer.getDocModel();
                model.setPrivilege(privilege, enable);
                // For privilege 4, permanent rotation of the annotation set is turned on only when
                // the privilege is enabled, page manipulation is on, and the document allows page
                // manipulation. In every other case it is turned off.
                if (privilege == 4) {
                    if (model.getAnnotationSet() != null) {
                        if (enable && pageManipulationEnabled
                                && document.getCanManipulatePages()) {
                            model.getAnnotationSet()
                                    .setPermanentlyRotating(true);
                        } else {
                            model.getAnnotationSet()
                                    .setPermanentlyRotating(false);
                        }
                    }
                }
            }
        }

        // update the toolbar and menubar to reflect the privilege change
        updateToolStates();
    }

    /**
     * Sets whether all page manipulation operations (i.e. insert, delete etc.)
     * are enabled. The initial state is <b>false</b>.
     * 
     * @param enable
     *            whether page manipulation is enabled
     */
    public void setPageManipulationEnabled(boolean enable) {
        pageManipulationEnabled = enable;
        updateToolStates();
    }

    /**
     * Returns whether all page manipulation operations (i.e. insert, delete
     * etc.) are enabled.
     */
    public boolean isPageManipulationEnabled() {
        return pageManipulationEnabled;
    }

    /**
     * Returns the privilege associated with the specified document, as
     * {@link #getPrivilege(CMBDocument, int)} does.
     * 
     * @param document
     */
    public boolean getPageManipulationPrivilege(CMBDocument document,
            int privilege) {
        return getPrivilege(document, privilege);
    }

    /**
     * Sets the privilege associated with the specified document, as
     * {@link #setPrivilege(CMBDocument, int, boolean)} does.
     * 
     * @param enable
     *            whether to permit manipulation
     */
    public void setPageManipulationPrivilege(CMBDocument document,
            int privilege, boolean enable) {
        setPrivilege(document, privilege, enable);
    }

    /**
     * Returns <b>true</b> if multiple pages can be selected for the current
     * document.
     */
    public boolean isMultiplePageSelectionEnabled() {
        return multiplePageSelectionEnabled;
    }

    /**
     * Sets whether multiple pages can be selected for the current document.
     * The initial state is <b>false</b>.
     * 
     * @param multiplePageSelectionEnabled
     *            whether multiple pages can be selected for the current
     *            document
     */
    public void setMultiplePageSelectionEnabled(
            boolean multiplePageSelectionEnabled) {
        this.multiplePageSelectionEnabled = multiplePageSelectionEnabled;
    }

    /**
     * Returns an array of page numbers identifying the pages that are selected
     * in the viewer.
     * 
     * @return the an array of page numbers identifying the pages that are
     *         selected in the viewer
     */
    public int[] getSelectedPageNumbers() {
        // Only page models have page selection. Other models throw UnsupportedOperationException.
        if (!(getSelectedModel() instanceof PPageModel))
            throw new UnsupportedOperationException();
        return ((PPageModel) getSelectedModel()).getSelectedPages();
    }

    /**
     * Selects the specified pages in the currently selected document
     * 
     * @param pages
     *            the pages to select
     */
    public void setSelectedPageNumbers(int[] pages)
            throws IllegalArgumentException {
        if (!(getSelectedModel() instanceof PPageModel))
            throw new UnsupportedOperationException();
        ((PPageModel) getSelectedModel()).setSelectedPages(pages);
    }

    /**
     * Selects all of the viewable pages in the current document.
     */
    void selectAllPages() {
        // check for paged viewing state before we select
        try {
            int[] viewablePages = getViewablePageNumbers();
            if (viewablePages != null) {
                setSelectedPageNumbers(viewablePages);
            } else {
                // viewablePages == null, therefore we know we can view all
                // pages and we don't have to test
                int pageCount = getPageCount();
                // Page numbers are 1-based. For example, a count of 3 gives {1,2,3}, and a count
                // of 0 gives an empty selection.
                int pages[] = new int[pageCount];
                for (int i = 1; i <= pageCount; i++)
                    pages[i - 1] = i;
                setSelectedPageNumbers(pages);
            }
        } catch (IOException e) {

        }
    }

    /**
     * Deselects all pages in the current document
     */
    void deselectAll() {
        // An empty array clears the selection.
        int pages[] = new int[0];
        setSelectedPageNumbers(pages);
    }

    /**
     * Indicates whether any pages are currently not selected. If
     * multiple pages cannot be selected a "select all pages" command doesn't
     * make sense
     * 
     * @return true is "select all pages" command can be activated.
     */
    boolean canSelectAllPages() {
        if (!isMultiplePageSelectionEnabled())
            return false;
        if (getSelectedModel() == null
                || !(getSelectedModel() instanceof PPageModel))
            return false;
        // True while at least one page is unselected, that is, when the selected count differs
        // from the page count.
        return ((PPageModel) getSelectedModel()).getSelectedPages().length != getSelectedModel()
                .getPageCount();
    }

    /**
     * Indicates whether an annotation or more than one page is currently
     * selected
     * 
     * @return true is "deselect all" command can be activated.
     */
    boolean canDeselectAll() {
        if (getAnnotationServices() != null
                && getSelectedAnnotation() != null) {
            return true;
        }
        if (getSelectedModel() == null
                || !(getSelectedModel() instanceof PPageModel))
            return false;
        // A single selected page does not count as something to deselect.
        return ((PPageModel) getSelectedModel()).getSelectedPages().length > 1;
    }

    /**
     * Gets the MIME type that will be used when a new document is created.
     * 
     * @return the MIME type of new documents
     */
    public String getNewDocumentMimetype() {
        return newDocumentMimetype;
    }

    /**
     * Sets the MIME type of new documents that will be created.
     * 
     * @param mimetype
     *            the MIME type of new documents
     */
    public void setNewDocumentMimetype(String mimetype) {
        newDocumentMimetype = mimetype;
    }

    /**
     * Indicates whether the user can invoke the create new document function
     */
    public boolean canCreateDocument() {

        // Requires both page manipulation and the viewer-wide create privilege (privilege 1).
        if (isPageManipulationEnabled() && createDocumentPrivilege)
            return true;
        else
            return false;
    }

    /**
     * Creates a new document of the type set via setNewDocumentMimetype and
     * shows it in the viewer.
     * 
     * @return the newly created document, or null if documents cannot be
     *         created
     */
    public CMBDocument createDocument() throws CMBDocumentEngineException, CMBAnnotationEngineException
    {
        String methodName = "createDocument";
        // Returns null, not an exception, when creation is not allowed.
        if (!canCreateDocument())
            return null;
        String mimetype = getNewDocumentMimetype();
        String annotationtype = configProperties
                .getProperty("NewDocument.annotationtype");
        CMBDocument document = getDocServices().createDocument(
                mimetype);
        // A null document from the services is returned without being shown.
        if (document != null) {
            int position = document.getAnnotationPosition();
            CMBAnnotationSet annotationSet = null;
            // A failure to load the annotation class is logged, and the document is still shown,
            // with a null annotation set.
            try {
                annotationSet = loadAnnotations(null, annotationtype,
                        position, 1, 0);
            } catch (ClassNotFoundException e) {
                ViewerLogger.logError(this, methodName, e);
            } catch (IllegalAccessException e) {
                ViewerLogger.logError(this, methodName, e);
            } catch (InstantiationException e) {
                ViewerLogger.logError(this, methodName, e);
            }
            showDocument(document, annotationSet,
                    PViewerUtilities.getMessage(
                            "DocumentViewer.NewDocument"));
        }
        return document;
    }

    /**
     * Sets the name of the document
     * 
     * @param document
     *            the document to change
     * @param docName
     *            the desired name of the document
     */
    public void setDocName(CMBDocument document, String docName) {
        PSingleDocViewer viewer = getViewer(document);
        // Throws IllegalArgumentException when no open viewer shows the document.
        if (viewer == null)
            throw new IllegalArgumentException();

        viewer.getDocModel().setDocName(docName);
        currentLayout.setDocName(document, docName);
        // The tab indicator is refreshed only for documents already viewed. The client property
        // "Appearance.tab.indicate" must hold a Boolean.
        if (hasDocumentBeenViewed(document)) {
            boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate"))
                    .booleanValue();
            currentLayout.indicateDocument(document, indicate);
        }
    }

    /**
     * Returns the name of the document that is in the viewer.
     * 
     * @return the name of the document in the viewer
     */
    public String getDocName(CMBDocument document)
    {
        PSingleDocViewer viewer = getViewer(document);
        if (viewer == null)
            throw new IllegalArgumentException();
        return viewer.getDocModel().getDocName();
    }

    /**
     * Checks whether the current document is viewed or not.
     * 
     * @return the true if the document has been viewed otherwise return false
     */
    public boolean hasDocumentBeenViewed(CMBDocument document) {
        // Throws IllegalArgumentException when no documents are open at all, or when the document
        // is not open.
        if (activeViewers.size() == 0)
            throw new IllegalArgumentException();

        PSingleDocViewer viewer = getViewer(document);
        if (viewer == null)
            throw new IllegalArgumentException();

        // Assumes the document's model is a PPageModel.
        PPageModel docModel = (PPageModel) viewer.getDocModel();
        return docModel.isViewed();
    }

    /**
     * Set Document Viewed to a given value
     * 
     * @param viewed
     */
    public void setDocumentViewed(CMBDocument document, boolean viewed) {
        if (activeViewers.size() == 0)
            throw new IllegalArgumentException();

        PSingleDocViewer viewer = getViewer(document);
        if (viewer == null)
            throw new IllegalArgumentException();

        PPageModel docModel = ((PPageModel) viewer.getDocModel());
        docModel.setViewed(viewed);
        // indicate the document state in the layout
        boolean indicate = ((Boolean) getClientProperty("Appearance.tab.indicate"))
                .booleanValue();
        currentLayout.indicateDocument(document, indicate);
        // Only the selected document re-runs checkToIndicateDocument.
        if (getSelectedDocument().equals(document))
            checkToIndicateDocument();
    }

    // *****************************************************************
    // UTILITY METHODS
    // *****************************************************************
    /**
     * Gets the document services for this viewer component. This method is for
     * use by internal classes only.
     */
    CMBStreamingDocServices getDocServices() {
        return docServices;
    }

    /**
     * Gets the annotations services for this viewer component. This method is
     * for use by internal classes only.
     */
    CMBAnnotationServices getAnnotationServices() {
        return annoServices;
    }

    /**
     * Gets the page popup menu displayed in the viewer. This method is for use
     * by internal classes only.
     */
    JPopupMenu getPagePopupMenu() {
        return pagePopupMenu;
    }

    /**
     * Gets the popup menu displayed in the thumbnail view. This method is for
     * use by internal classes only.
     */
    JPopupMenu getThumbPopupMenu() {
        return thumbPopupMenu;
    }

    /**
     * @param dialog
     *            the dialog being displayed
     */
    void setDialogDisplayed(JDialog dialog) {
        dialogDisplayed = dialog;
    }

    /**
     * Clears the system preferences of this package and imports new ones from
     * the given stream, which is closed afterwards.
     */
    public static void importSystemPreferences(InputStream is)
            throws IOException, InvalidPreferencesFormatException {
        Preferences systemPrefs = Preferences.systemNodeForPackage(CMBGenericDocViewer.class);
        try {
            // Clears only this package's system node. A failure to clear is printed, and the
            // import still goes ahead.
            systemPrefs.clear();
        } catch (BackingStoreException e) {
            System.out.println(PViewerUtilities.getMessage("preference.backingStoreException"));
        }
        // Imports into whatever nodes the XML stream names, which need not be this package's node.
        Preferences.importPreferences(is);
        // The stream is closed here, so callers must not reuse it.
        is.close();
    }

}
