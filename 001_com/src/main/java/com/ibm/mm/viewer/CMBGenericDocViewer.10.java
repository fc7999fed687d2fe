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
import com.ibm.mm.viewer.annotation.CMBAnnotationSet;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

/**
 * Panel that runs printing, clipboard, viewable-page and OCR operations for the selected document.
 * Print jobs and OCR jobs go through printQueue and ocrQueue.
 */
public class CMBGenericDocViewer extends JPanel
   implements ChangeListener, CMBAnnotationCreatedListener, CMBAnnotationDeletedListener, CMBAnnotationPropertiesUpdatedListener,
              CMBAnnotationReorderedListener, CMBAnnotationMovedListener, CMBAnnotationResizedListener, CMBAnnotationSelectedListener, CMBDocStateChangedListener,
              CMBGenericDocStateChangedListener, ClipboardOwner, CMBViewerConstants {

   /**
    * Must hold only PSingleDocViewer elements, because filterForPrintableDocuments casts each one.
    */
   private Vector activeViewers = null;

   PPrintQueue printQueue = null;

   POCRQueue ocrQueue = null;

   private CMBStreamingDocServices docServices = null;
   private Vector docHelpListeners = new Vector();

   // Local clipboard, so that copied annotations can be told apart from other
   // contents of the system clipboard.
   Clipboard localClipboard = new Clipboard("Generic Doc Viewer local clipboard");

   /**
    * Only the first printable of a print batch reads these properties. The rest reuse that
    * printable's page format.
    */
   private Properties configProperties = new Properties();

   private boolean pageManipulationEnabled = false;

   /**
    * Set only while the modal print dialog is showing, and null at all other times.
    */
   private JDialog dialogDisplayed = null;

   PViewerLayout currentLayout;

   /**
    * prints all the documents passed in
    */
   public CMBDocument[] printDocuments(CMBDocument[] documents,
      CMBAnnotationSet[] annotationSets) {

      // Documents and annotation sets are paired by index. When the lengths differ, the method
      // returns null before any viewer is created.
      if (documents.length != annotationSets.length) {
         return null;
      }

      Vector viewers = new Vector();
      PSingleDocViewer viewer = null;

      for (int i = 0; i < documents.length; i++) {
         // Each document gets its own viewer named by position, for example "document0",
         // "document1".
         viewer = createSingleDocViewer(
            documents[i],
            annotationSets[i],
            "document" + i);
         viewers.add(viewer);
      }

      // This step may show dialogs. Null means no document may be printed, or the user declined to
      // print only part of them.
      Vector printVector = filterForPrintableDocuments(viewers);

      if (printVector == null) {
         return null;
      }

      // Returns the documents actually queued. There can be fewer than were passed in when some
      // lack print privilege.
      return printMultiDocuments(printVector, "printDocumentsDialog.title"); 
   }

   public void printAllDocuments() throws CMBViewerException {
      if (!canPrintAllDocuments()) {
         throw new CMBViewerException(PViewerUtilities
            .getMessage("DocumentViewer.operationNotValid"));
      }

      Vector printVector = filterForPrintableDocuments(activeViewers);

      if (printVector == null) {
         return;
      }

      printMultiDocuments(printVector, "printAllDialog.title");
      currentLayout.getViewerComponent().requestFocus();

   }

   /**
    * Keeps the viewers whose model can print, in the original order. Returns null when none
    * qualify, and an empty input counts as that case. Also returns null when some were dropped and
    * the user does not confirm. When all qualify, no dialog is shown.
    */
   private Vector filterForPrintableDocuments(Vector viewers) {
      Object[] pageViewers = viewers.toArray();
      Vector printVector = new Vector();

      for (int i = 0; i < pageViewers.length; i++) {
         PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[i];
         PDocModel model = pageViewer.getDocModel();

         if (model.canPrint()) {
            printVector.addElement(pageViewer);
         }
      }
      if (printVector.size() < 1) {
         //no documents have the correct privileges
         JOptionPane.showMessageDialog(this, PViewerUtilities
            .getMessage("printAllDialog.noDocumentsWithPriv"), PViewerUtilities
            .getMessage("DocumentViewer.warningMessageTitle"), JOptionPane.INFORMATION_MESSAGE, null);

         return null;
      }
      // A size difference means some were dropped. For example, 3 viewers with 2 printable ask for
      // confirmation before printing the 2.
      if (printVector.size() != viewers.size()) {
         int option = JOptionPane.showConfirmDialog(this, PViewerUtilities
            .getMessage("printAllDialog.insufficientPriv"), PViewerUtilities
            .getMessage("DocumentViewer.printWarningDialogTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);
         if (option != JOptionPane.YES_OPTION) {
            return null;
         }
      }

      return printVector;
   }

   /**
    * The vector must be non-empty, because element 0 is read unconditionally. Both callers pass
    * vectors already filtered to at least one viewer.
    */
   private CMBDocument[] printMultiDocuments(Vector viewers, String messageKey) {
      Object[] pageViewers = viewers.toArray();
      Vector pagePrintableVector = new Vector();
      PPagePrintable[] pagePrintables = null;
      PrintService[] services = null;

      // build a printable for each document
      PSingleDocViewer pageViewer = (PSingleDocViewer) pageViewers[0];
      PDocModel docModel = pageViewer.getDocModel();
      CMBDocument document = docModel.getDocument();
      PPagePrintable pagePrintable = new PPagePrintable(
         (PPageModel) docModel,
         configProperties,
         this);

      pagePrintableVector.add(pagePrintable);

      // The first document's page format is shared by every later printable, so the whole batch
      // prints with one format.
      PageFormat pgFormat = pagePrintable.getPageFormat(0);

      for (int i = 1; i < pageViewers.length; i++) {
         pageViewer = (PSingleDocViewer) pageViewers[i];
         docModel = pageViewer.getDocModel();
         document = docModel.getDocument();
         pagePrintable = new PPagePrintable(
            (PPageModel) docModel,
            pgFormat,
            this);

         pagePrintableVector.add(pagePrintable);
      }

      // the array of pagePrintables
      pagePrintables = (PPagePrintable[]) pagePrintableVector
      .toArray(new PPagePrintable[pagePrintableVector.size()]);

      // Only services that accept a Printable qualify. When there are none, the printables built
      // above are discarded and nothing is queued.
      services =
         PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

      if ((services == null) || (services.length == 0)) {
         JOptionPane.showMessageDialog(getOwningFrame(), PViewerUtilities
            .getMessage("printDialog.noPrintServices"), PViewerUtilities
            .getMessage("DocumentViewer.errorMessageTitle"), JOptionPane.ERROR_MESSAGE, null);

         return null;
      } else {
         // get all the documents and put into an array
         CMBDocument[] documentsToPrint = new CMBDocument[pagePrintables.length];
         // create a print queue item for each document
         PPrintQueueItem[] printItems = new PPrintQueueItem[pagePrintables.length];

         for (int i = 0; i < pagePrintables.length; i++) {
            documentsToPrint[i] = pagePrintables[i].getPageModel().getDocument();
            printItems[i] = new PPrintQueueItem(this, pagePrintables[i]);
         }

         // create a new Print Dialog with array of documents to print
         PNewPrintDialog dlgPrint = new PNewPrintDialog(
            getOwningFrame(),
            messageKey,
            services,
            printItems,
            this);

         // Add the documentHelp listeners to the Newprint dialog if one was set on the GenericDocViewer
         for (int i = 0; i < this.docHelpListeners.size(); i++){
            CMBGenericDocHelpListener listener = (CMBGenericDocHelpListener)this.docHelpListeners.elementAt(i);
            dlgPrint.addDocHelpListener(listener);
         }

         dlgPrint.buildLayout();

         dlgPrint.pack();

         dlgPrint.setLocationRelativeTo(this);

         // show() blocks until the modal dialog closes, so dialogDisplayed refers to it only for
         // that span.
         dialogDisplayed = dlgPrint;
         dlgPrint.show();
         dialogDisplayed = null;

         // On cancel, every item is disposed and cleared, nothing is queued and no status event is
         // fired.
         if (dlgPrint.printButtonSelected == false) {
            dlgPrint.dispose();
            for (int i = 0; i < printItems.length; i++) {
               printItems[i].dispose();
               printItems[i] = null;
            }
            return null;
         }

         // The counts are read before dispose() so they survive the dialog being closed.
         int documentCount = dlgPrint.documentCount;
         int pageCount = dlgPrint.pageCount;

         dlgPrint.dispose();
         for (int i = 0; i < printItems.length; i++) {
            // Items are queued in the same order as documentsToPrint.
            printQueue.put(printItems[i]);
         }

         fireCMBDocPrintStatusEvent(
            1,
            documentCount,
            pageCount,
            null,
            null);

         return documentsToPrint;
      }
   }

   public boolean hasDocumentsPrinting() {
      return printQueue.hasDocumentsPrinting();
   }

   public boolean isDocumentPrinting(CMBDocument doc) {
      return printQueue.isDocumentPrinting(doc);
   }

   public void cancelPrintJob(CMBDocument doc) {
      printQueue.cancel(doc);
   }

   public void cancelAllPrintJobs() {
      printQueue.cancelAll();
   }

   /**
    * Builds a throwaway viewer so that a document that is not on display can still be printed.
    */
   public void printDocument(CMBDocument document,
      CMBAnnotationSet annotationSet) {

      PSingleDocViewer viewer = createSingleDocViewer(document, annotationSet, "document");

      printDocument(viewer.getDocModel());
      currentLayout.getViewerComponent().requestFocus();
   }

   public void setSelectAreaRectangle(Rectangle rect)
      throws IllegalArgumentException {

      PDocView view = getSelectedView();

      // Only a full-size view holds a selection area. For any other view the call is ignored.
      if (view != null && (view instanceof PFullSizeView)) {
         ((PFullSizeView) view).setSelectAreaRectangle(rect);
      }
   }

   public Rectangle getSelectAreaRectangle() {
      PDocView view = getSelectedView();

      if (view != null && (view instanceof PFullSizeView)) {
         return ((PFullSizeView) view).getSelectAreaRectangle();
      } else {
         // An empty rectangle here makes canCopy return false in mode 112.
         return new Rectangle(0, 0, 0, 0);
      }
   }

   /**
    * Return the viewable page numbers for the document
    * 
    * @return the viewable page numbers for the document, or null if they do not
    *         exist
    * @exception CMBDocumentEngineException
    *               if the document could not be retrieved
    * @exception IOException
    *               if the document could not be retrieved
    */
   public int[] getViewablePageNumbers()
      throws CMBDocumentEngineException, IOException {

      if (getSelectedModel() == null) {
         return null;
      }

      PPageModel pageModel = (PPageModel) getSelectedModel();
      return pageModel.getViewablePageNumbers();
   }

   /**
    * Set the viewable pages for the document
    * 
    * @param _viewablePageNumbers
    *          the specific pages to mark as viewable in the document
    * @exception CMBDocumentEngineException
    *               if the document could not be retrieved
    * @exception IllegalArgumentException
    *               if _viewablePageNumbers is invalid
    * @exception IOException
    *               if the document could not be retrieved
    */
   public void setViewablePageNumbers(int[] _viewablePageNumbers) throws CMBDocumentEngineException, IllegalArgumentException, IOException {

      // Null or empty input is rejected before sorting, because elements 0 and length-1 are read
      // below.
      if (_viewablePageNumbers == null || _viewablePageNumbers.length <= 0) {
         throw new IllegalArgumentException();
      }

      PPageModel pageModel = (PPageModel) getSelectedModel();

      // Sorts the caller's array in place, so the caller sees it reordered.
      Arrays.sort(_viewablePageNumbers);

      int numPageNumbers = _viewablePageNumbers.length;

      // After sorting, checking the first and last entries bounds every entry to 1..page count.
      if (_viewablePageNumbers[0] < 1 || _viewablePageNumbers[numPageNumbers - 1] > getSelectedDocument().getPageCount()) {
         throw new IllegalArgumentException();
      }

      int[] viewablePageNumbers = null;
      Vector pageNumbers = new Vector();

      // Keeps an entry only when it differs from the next one, and the last entry is always added.
      // For example, {3,1,3,2} sorts to {1,2,3,3}, which becomes {1,2,3}.
      for (int i = 0; i < numPageNumbers - 1; i++) {
         if (_viewablePageNumbers[i] != _viewablePageNumbers[i + 1]) {
            pageNumbers.add(new Integer(_viewablePageNumbers[i]));
         }
      }

      pageNumbers.add(new Integer(_viewablePageNumbers[numPageNumbers - 1]));

      viewablePageNumbers = new int[pageNumbers.size()];

      for (int i = 0; i < pageNumbers.size(); i++) {
         viewablePageNumbers[i] = ((Integer) pageNumbers.get(i)).intValue();
      }

      pageModel.setViewablePageNumbers(viewablePageNumbers);
      // Drag and drop is re-evaluated because canDragDrop forbids it while viewable pages are set.
      setDragDropAllowed(canDragDrop());
   }

   /**
    * Unset viewable pages for the document
    * 
    * @exception IOException
    *               if the document could not be retrieved
    */
   public void unsetViewablePageNumbers() throws IOException {
      PPageModel pageModel = (PPageModel) getSelectedModel();
      pageModel.unsetViewablePageNumbers();
      // set DragDrop to its permission setting
      setDragDropAllowed(canDragDrop());
   }

   /**
    * Allowed only when page manipulation is enabled and no viewable-page restriction is set. If
    * that lookup throws, the page-manipulation setting alone decides.
    */
   boolean canDragDrop() {
      try {
         return isPageManipulationEnabled() && getViewablePageNumbers() == null;
      } catch (CMBDocumentEngineException e) {
      } catch (IOException e) {
      }
      return isPageManipulationEnabled();
   }

   void setDragDropAllowed(boolean value) {
      PSingleDocViewer viewer = getSelectedViewer();
      // Requires a selected viewer whose thumbnails view is a PThumbnailsView.
      PThumbnailsView thumbnailView = (PThumbnailsView) viewer
      .getThumbnailsView();
      thumbnailView.setDragDropAllowed(value);
   }

   /**
    * Check if the user can cut the current selection.
    */
   public boolean canCut() {
      String methodName = "canCut"; //$NON-NLS-1$

      if (getSelectedModel() == null) {
         return false;
      }

      // A current page number that is not positive leaves nothing to cut.
      if (getSelectedModel().getCurrentPageNumber() <= 0) {
         return false;
      }

      // Nothing can be cut in mode 112.
      if (getCurrentMode() == 112) {
         return false;
      }

      // Cutting is blocked while the selected document is in the print queue.
      if (isDocumentPrinting(getSelectedModel().getDocument())) {
         return false;
      }

      // A selected annotation needs its own delete right plus privileges 62 and 7 on its set. An
      // engine error is logged and counts as not allowed.
      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         try {
            return getSelectedAnnotation().canDelete()
            && (getSelectedAnnotationSet().getPrivilege(
                  62) && getSelectedAnnotationSet()
                  .getPrivilege(
                     7));
         } catch (CMBAnnotationEngineException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
         }
      } else {
         // With no annotation selected, cutting pages needs manipulation enabled on the viewer and
         // the document, plus model privilege 2.
         return pageManipulationEnabled && getSelectedDocument() != null
         && getSelectedDocument().getCanManipulatePages()
         && getSelectedModel().getPrivilege(
               2);
      }
   }

   /**
    * Follows the branch order of canCut but checks no privileges. Returns an empty string when no
    * branch applies.
    */
   private String getCutDescription() {
      if (getSelectedModel() == null) {
         return ""; //$NON-NLS-1$
      }

      if (getCurrentMode() == 112) {
         return ""; //$NON-NLS-1$
      }

      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         return PViewerUtilities.getMessage("cut.annotationInsert"); //$NON-NLS-1$
      } else if (pageManipulationEnabled && getSelectedDocument() != null
      && getSelectedDocument().getCanManipulatePages()) {
         if (getSelectedPageNumbers().length > 1) {
            return PViewerUtilities.getMessage("cut.pagesInsert"); //$NON-NLS-1$
         } else{
            return PViewerUtilities.getMessage("cut.pageInsert"); //$NON-NLS-1$
         }
      } else {
         return ""; //$NON-NLS-1$
      }
   }

   /**
    * Check if a valid object has been selected and cut from the source.
    */
   public void cut() {

      // The checks are repeated so that calling cut() directly does nothing when canCut is false.
      if (!canCut()) {
         return;
      }

      if (getCurrentMode() == 112) {
         return; // can't cut image
      }

      // A selected annotation takes precedence over selected pages.
      if (getSelectedAnnotation() != null) {
         cutAnnotation();
      } else {
         cutPages();
      }
   }

   public void cutAnnotation() {
      new PCutAnnotationTask(
            getSelectedModel().getTaskManager(),
            this,
            getSelectedAnnotation());
   }

   private void cutPages() {
      new PCutPagesTask(
            getSelectedModel().getTaskManager(),
            this,
            getSelectedPageNumbers());
   }

   /**
    * Check if the currently selected page can be copied or if annotations or
    * text can be selected
    */
   public boolean canCopy() {
      String methodName = "canCopy"; //$NON-NLS-1$

      if (getSelectedModel() == null) {
         return false;
      }

      if (getSelectedModel().getCurrentPageNumber() <= 0) {
         return false;
      }

      // In mode 112, copying depends only on having a non-empty selection rectangle.
      if (getCurrentMode() == 112) {
         return !getSelectAreaRectangle().isEmpty();
      }

      if (getCurrentMode() == 113 && isTextSelected() == true) {
         return true;
      }

      if (isFindActive() == true && isTextSelected() == true) {
         return true;
      }

      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         try {
            return getSelectedAnnotationSet().getPrivilege(
                  7);
         } catch (CMBAnnotationEngineException e) {
            ViewerLogger.logError(this, methodName, e);
            return false;
         }
      } else {
         return pageManipulationEnabled && getSelectedDocument() != null
         && getSelectedDocument().getCanManipulatePages();
      }
   }

   private String getCopyDescription() {
      if (getSelectedModel() == null) {
         return ""; //$NON-NLS-1$
      }

      if (getCurrentMode() == 112) {
         return PViewerUtilities.getMessage("copy.areaInsert"); //$NON-NLS-1$
      }

      if (getCurrentMode() == 113 && isTextSelected() == true) {
         return PViewerUtilities.getMessage("copy.textInsert"); //$NON-NLS-1$
      }

      if (isFindActive() == true && isTextSelected() == true) {
         return PViewerUtilities.getMessage("copy.textInsert"); //$NON-NLS-1$
      }

      if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         return PViewerUtilities.getMessage("copy.annotationInsert"); //$NON-NLS-1$
      } else if (pageManipulationEnabled && getSelectedDocument() != null
      && getSelectedDocument().getCanManipulatePages()) {
         if (getSelectedPageNumbers().length > 1) {
            return PViewerUtilities.getMessage("copy.pagesInsert"); //$NON-NLS-1$
         } else{
            return PViewerUtilities.getMessage("copy.pageInsert"); //$NON-NLS-1$
         }
      } else {
         return ""; //$NON-NLS-1$
      }
   }

   /**
    * Copy selection to clipboard.
    */
   public void copy() throws CMBViewerException {

      if (!canCopy()) {
         return;
      }

      // The branch order must match canCopy so that the action taken is the one canCopy allowed.
      if (getCurrentMode() == 112) {
         copySelectedArea();
      } else if (getCurrentMode() == 113 && isTextSelected() == true) {
         copyText();
      } else if (isFindActive() == true && isTextSelected() == true) {
         copyText();
      } else if ((getAnnotationServices() != null) && (getSelectedAnnotation() != null)) {
         copyAnnotation();
      } else {
         copyPages();
      }
   }

   /**
    * Copy the current selection: the selected annotation in annotation mode,
    * or the selected area in image mode.
    */
   public void copySelection() throws CMBViewerException {
      // Any mode other than 111 and 112 does nothing.
      if (getCurrentMode() == 111) {
         if (getSelectedAnnotation() == null) {
            throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.invalidSelection")); //$NON-NLS-1$
         }
         copyAnnotation();
      } else if (getCurrentMode() == 112) {
         copySelectedArea();
      }
   }

   public void copyAnnotation() {
      new PCopyAnnotationTask(
            getSelectedModel().getTaskManager());
      try {
         // The local clipboard receives a clone, not the selected annotation object. A null owner
         // means no lostOwnership callback. On any exception, tool states are not updated.
         localClipboard.setContents(
               (Transferable) (Transferable) getSelectedAnnotation().clone(),
               null);
         updateToolStates();
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   void copySelectedArea() throws CMBViewerException {
      // The area goes to the system clipboard, unlike annotations, so other applications can paste
      // it. Without a full-size view, a null image is wrapped.
      Clipboard systemClipboard =
         Toolkit.getDefaultToolkit().getSystemClipboard();
      Image image = null;

      PDocView view = getSelectedView();

      if (view != null && (view instanceof PFullSizeView)) {
         image = ((PFullSizeView) view).getSubImage();
      }

      PImageSelection imageSelection = new PImageSelection(image);

      systemClipboard.setContents(imageSelection, null);
   }

   private void copyPages() {
      new PCopyPagesTask(getSelectedModel().getTaskManager(), this, getSelectedPageNumbers());
   }

   private boolean isTextSelected() {
      // The selected view must be a PFullSizeView or null. Any other view type throws
      // ClassCastException.
      PFullSizeView view = (PFullSizeView) getSelectedView();

      if (view == null) {
         return false;
      }

      return view.isTextSelected();
   }

   private void copyText() {
      PFullSizeView view = (PFullSizeView) getSelectedView();

      if (view != null) {
         view.copyTextToClipboard();
      }
   }

   public boolean canOcrDocument() {
      // A missing docServices is reported on the console and treated as not allowed.
      if(docServices == null) {
         System.out.println(PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
         return false;
      }

      if (getSelectedModel() == null) {
         return false;
      }

      if (getSelectedModel().getCurrentPageNumber() <= 0) {
         return false;
      }

      return docServices.canOcr(getSelectedDocument());
   }

   public void ocrPages(CMBDocument document, int[] pageNumbers) throws IOException, IllegalArgumentException {
      if (pageNumbers == null || pageNumbers.length <= 0) {
         throw new IllegalArgumentException();
      }

      PPageModel pageModel = (PPageModel) getSelectedModel();

      if (pageNumbers == null || pageNumbers.length <= 0) {
         throw new IllegalArgumentException();
      }

      Arrays.sort(pageNumbers);

      int numPageNumbers = pageNumbers.length;

      // The sorted first and last entries bound all pages to 1..page count of the selected
      // document.
      if (pageNumbers[0] < 1 || pageNumbers[numPageNumbers - 1] > getSelectedDocument().getPageCount()) {
         throw new IllegalArgumentException();
      }

      int[] viewablePageNumbers = null;
      Vector vpageNumbers = new Vector();

      for (int i = 0; i < numPageNumbers - 1; i++) {
         if (pageNumbers[i] != pageNumbers[i + 1]) {
            vpageNumbers.add(new Integer(pageNumbers[i]));
         }
      }

      vpageNumbers.add(new Integer(pageNumbers[numPageNumbers - 1]));

      viewablePageNumbers = new int[vpageNumbers.size()];

      for (int i = 0; i < vpageNumbers.size(); i++) {
         viewablePageNumbers[i] = ((Integer) vpageNumbers.get(i)).intValue();
      }

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      POCRQueueItem item = new POCRQueueItem(this, document, pageNumbers);

      ocrQueue.put(item);
   }

   public void ocrDocument() {

      // Returns quietly when services are missing, before canOcrDocument would report the same
      // problem.
      if(docServices == null) {
         System.out.println(PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
         return;
      }

      if (!canOcrDocument()) {
         throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
      }

      CMBDocument document = getSelectedDocument();

      PPageModel model = (PPageModel) getSelectedModel();

      //get all pages for this document if viewable pages is not set
      int pageCount = getSelectedModel().getPageCount();

      POCRQueueItem item = null;

      //if the viewable-pages is set, OCR those pages only
      int[] pageNumbers = null;

      try {
         pageNumbers = getViewablePageNumbers();
      } catch (IOException e) {
      }

      if (pageNumbers == null) {
         item = new POCRQueueItem(this, document, null);
      } else {
         item = new POCRQueueItem(this, document, pageNumbers);
         pageCount = pageNumbers.length;
      }

      // create the OCR progress dialog
      PProgressOCRDialog ocrProgress = new PProgressOCRDialog(getOwningFrame(), pageCount, item, this);

      // The dialog is registered before the item is queued so it receives events from the start.
      addDocStateChangedListener(ocrProgress);

      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // close the progress dialog once OCR of this document has completed
      model.addDocStateChangedListener(new CMBGenericDocStateChangedListener() {
         public void genericDocStateChanged(CMBGenericDocStateChangedEvent e) {
            if(e.getChangeType() == 24 && e.getDocument() == document) {
               if(!ocrQueue.hasDocumentsOCR() &&
                  getCurrentMode() != 113) {
                  setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
               }

               removeDocStateChangedListener(ocrProgress);
               ocrProgress.dispose();
            }
         }
      });

      // Queued last, once the dialog and completion listener are in place.
      ocrQueue.put(item);
   }

   /**
    * Drop the ocr text from every pages of the document
    */
   public void dropOCR(CMBDocument document) throws IndexOutOfBoundsException, IOException {
      // for every page of the document
      // drop ocr

      if(docServices == null) {
         System.out.println(PViewerUtilities.getMessage("DocumentViewer.docservicesNotSet"));
         return;
      }

      // getViewer must find a viewer for this document.
      PPageModel model = (PPageModel)getViewer(document).getDocModel();

      if(model.getPageCount() <= 0) {
         throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
      }

      if(!docServices.canOcr(document)) {
         throw new CMBViewerException(PViewerUtilities.getMessage("DocumentViewer.operationNotValid"));
      }

      // Matches the document by reference. Status type 1 stores the page's new letters and fires
      // change type 23 for that one page so its model is notified.
      CMBGenericDocOCRStatusListener listener = new CMBGenericDocOCRStatusListener() {
         public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
            // store the new ocrLetters in the page and notify the document's model
            // that the page has changed
            if(e.getDocument() == document && e.getStatusType() == 1) {
               e.getPage().ocrLetters = e.getLetters();
               CMBGenericDocStateChangedEvent event = new CMBGenericDocStateChangedEvent(this, e.getDocument(), new int[] {e.getPage().getPageNumber()}, 23);
               getViewer(e.getDocument()).getDocModel().fireDocStateChangedEvent(event);
            }
         }
      };

      // Page numbers are 1-based, so 5 pages request pages 1 through 5.
      for(int i = 0; i < model.getPageCount(); i++) {
         CMBPage p = document.getPage(i + 1);
         docServices.dropOcrPage(p, listener);
      }
   }
}
