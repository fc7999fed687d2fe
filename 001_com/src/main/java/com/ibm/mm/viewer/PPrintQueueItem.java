package com.ibm.mm.viewer;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.CancelablePrintJob;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * This class holds an item to be printed.
 * 
 */
class PPrintQueueItem {

	// this mutex is used to serialize printing
	private static Object printMutex = new Object();

	private CMBGenericDocViewer viewer = null;

	private PPagePrintable pagePrintable = null;
	
	private PrintService printService = null;

	// cpj is only used when we employ the javax.print API to print.
	private CancelablePrintJob cpj = null;

	// pj and book are only used when we employ the "old" API to print.
	private Book book = null;

	/**
	 * A non-null pj is what selects the old API in executePrint and executeCancel.
	 */
	private PrinterJob pj = null;
	
	/**
	 * Construct a new <code>PPrintQueueItem</code>.
	 * This is where printing is employed using the javax.print API:
	 * 1. CancelablePrintJob 
	 * 2. PrintService
	 * 3. DocPrintJob
	 * 
	 * @param viewer The doc viewer.
	 * @param pagePrintable The pagePrintable that implements the java.awt.print.printable.
	 */	
	PPrintQueueItem(final CMBGenericDocViewer viewer,final PPagePrintable pagePrintable) {
		this.viewer = viewer;
		this.pagePrintable = pagePrintable;
		
		this.printService = null;
		
		this.cpj = null;
		
		// pj and book are not used in this API.
		this.pj =null;
	}

	/**
	 * Construct a new <code>PPrintQueueItem</code>.
	 * This is where printing is employed using the "old" API:
	 * 1. PrinterJob
	 * 2. Book
	 * 
	 * @param viewer The doc viewer.
	 * @param pagePrintable The pagePrintable.
	 * @param pj The printer job used for printing.
	 * @param book The Book used for printing.
	 */
	PPrintQueueItem(final CMBGenericDocViewer viewer,final PPagePrintable pagePrintable, final PrinterJob pj, final Book book) {
		this.viewer = viewer;
		this.pagePrintable = pagePrintable;
		this.pj = pj;
		this.book = book;
		
		// cpj and printService are not used in this API.
		this.cpj = null;
		this.printService = null;
	}

	/**
	 * Execute the print request.
	 * Uses the "old" API (PrinterJob) when a printer job is set,
	 * otherwise the javax.print API (CancelablePrintJob).
	 *
	 */
	void executePrint() {
		if (pj != null) {  // we know this is printing the "old way"
			// fire start printing
			PPagePrintable ppp = this.getPagePrintable();
			CMBDocument document = ppp.getPageModel().getDocument();

			// One lock shared by every item, so only one print job runs at a time across the whole
			// viewer; the start and stop events are fired inside it.
			synchronized (printMutex) {
				try {

					viewer.fireCMBDocPrintStatusEvent(2, 1, ppp.getNumberOfPagesToPrint(), null, document);
					
					if (viewer.useNewPrintDialog) {
						// print using the new print dialog settings
						pj.print(ppp.getAset());
					} else {
						// simple print
						pj.print();
					}
				}
				catch (PrinterAbortException pae) {
					// An OutOfMemoryError is reported as the cause of the abort; any other abort
					// is taken to be a cancel.
					if( pae.getCause() instanceof java.lang.OutOfMemoryError ){
						handleOutOfMemory();
					} else {
						// cancel or abort (workPrintPages())
						System.out.println("Printing aborted");
					}
				}
				catch (PrinterException e) {
					System.err.println(PViewerUtilities.getMessage("DocumentViewer.printError")+e);
				}

				//release the viewer's reference to this item so that the garbage
				//collection can be done by this thread. If the reference is from viewer (as
				//currItemPrinting), its the UI that has to do the garbage collection
				//which could be done later (garbage collection is done at certain
				//points and we cannot force one).
				viewer.printQueue.currItemPrinting = null;
				// fire stop printing
				viewer.fireCMBDocPrintStatusEvent(3, 1, ppp.getNumberOfPagesToPrint(), null, document);

				//release images of this pp, and take out references so
				//that this object is ready for gc.
				ppp.dispose();
			}
			
		} else { // else we know this is printing using the javax.print API: CancelablePrintJob, PrintService & DocPrintJob
			PPagePrintable ppp = this.getPagePrintable();
			ppp.getNumberOfPagesToPrint();
	
			// The job is created lazily from printService, so setPrintService must have been
			// called before printing through this path.
			if (cpj==null) {
				cpj = (CancelablePrintJob)printService.createPrintJob(); 

			}
		
			ppp.setCpj(cpj);
		
			// The printable is handed to the service as SERVICE_FORMATTED.PRINTABLE, so the
			// service calls back into ppp to render each page.
			Doc doc = new SimpleDoc(ppp, DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
			
			// serialize calls to print
			synchronized (printMutex) {
				CMBDocument document = ppp.getPageModel().getDocument();
				// fire start printing
				viewer.fireCMBDocPrintStatusEvent(2, 1, ppp.getNumberOfPagesToPrint(), cpj, document);
				
				try {
					cpj.print(doc, ppp.getAset());
				}
				catch (PrintException e){
					Throwable cause = e.getCause();
					// Here the abort arrives wrapped one level deeper than in the old API, so the
					// OutOfMemoryError is looked for as the cause of the cause.
					if (cause != null
						&& cause instanceof PrinterAbortException) {
							if ((cause.getCause() != null) 
								&& (cause.getCause()instanceof java.lang.OutOfMemoryError)) {
								handleOutOfMemory();
							} else {
								// cancel or abort (workPrintPages())
								System.out.println("Printing aborted");
							}
						
					} else {
						System.err.println(PViewerUtilities.getMessage("DocumentViewer.printError")+e);
					}
				}
		
				//release references to cpj so that the garbage collection can be
				//done by this thread. If the reference is from viewer (as
				//currItemPrinting), its the UI that has to do the garbage collection
				//which could be done later (garbage collection is done at certain
				//points and we cannot force one).
				viewer.printQueue.currItemPrinting = null;
		
				// fire stop printing
				document = ppp.getPageModel().getDocument();
				viewer.fireCMBDocPrintStatusEvent(3, 1, ppp.getNumberOfPagesToPrint(), null, document);

				//release images of this pp, and take out references so
				//that this object is ready for gc.
				ppp.dispose();
			}
		}
	}
	
	/**
	 * Handles OutOfMemory exception
	 * Displays dialog message according to whether or not there are other pending jobs.  
	 */
	void handleOutOfMemory() {
		
		// Cleared before the dialog is shown, because the dialog may wait on the user for some
		// time.
		viewer.printQueue.currItemPrinting = null;
		if (viewer.hasDocumentsPrinting()==true) {
			// Remark: there are other pending jobs that the user may want to cancel since
			// we are running out of memory.			
			String message=PViewerUtilities.getMessage("DocumentViewer.cancelPrintMultiMessage") + 
					"\n\n"+ PViewerUtilities.getMessage("DocumentViewer.cancelPrintMultiCancelMessage");
			// Show option pane on the basis of UIManagers Label.font
			Font font = UIManager.getFont ("Label.font");
		    // Create a non-editable text area to use in place of a message string
		    JTextArea textArea = new JTextArea(0, 50);
		    textArea.setText(message);
		    textArea.setLineWrap(true);
		    textArea.setWrapStyleWord(true);
		    textArea.setFont(font);
		    textArea.setBackground(UIManager.getColor("Label.background"));
		    textArea.setFocusable(false);		  
		   //Calculate the height of the text area
		    FontMetrics fm = textArea.getFontMetrics(font);
		    // With 50 columns the preferred width is the width of one wrapped line.
		    int pw=textArea.getPreferredSize().width;
		    int w = fm.stringWidth(message);
		    // For example, a message 1200 px wide in an area 500 px wide gives 1700 / 500 = 3
		    // rows, and two spare rows are added.
		    int rows = (int)Math.ceil((w+pw)/pw);
		    textArea.setRows(rows+2);

			int option = POptionPane.showConfirmDialog(
					viewer,
					textArea,
					PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorDialogTitle"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null); 	
			// Only Yes cancels the other jobs; No or closing the dialog leaves them queued.
			if (option == JOptionPane.YES_OPTION ) {
				viewer.cancelAllPrintJobs();
			}
		} else {
			JOptionPane.showMessageDialog(null,
				PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorMessage"),
				PViewerUtilities.getMessage("DocumentViewer.outOfMemoryErrorDialogTitle"),
				JOptionPane.ERROR_MESSAGE,
				null);
		}
		
	}
	

	/**
	 * Cancel the print request.
	 * Cancels the printer job ("old" API) or the cancelable print job
	 * (javax.print API), whichever is in use.
	 *
	 */
	void executeCancel() {
		// The stop event is not fired here: cancelling makes print fail, and executePrint fires
		// the stop event once print returns.
		if (pj != null) {  // we know this was printing the "old way"
			pj.cancel();
			if (viewer.printQueue.currItemPrinting == this) {
				viewer.printQueue.currItemPrinting = null;
			}
			return;
		} else {
			// else we know this was enabled using the javax.print API
			if (cpj != null) {
				try {
					cpj.cancel();
					viewer.printQueue.currItemPrinting = null;			
					return;
				}
				catch (PrintException e) {
					System.err.println(PViewerUtilities.getMessage("DocumentViewer.printError")+e);
				} 
			}
		}
		
		// fire stop printing when there was no job to cancel or the
		// cancel failed with an exception.
		CMBDocument document = this.getPagePrintable().getPageModel().getDocument();
		viewer.fireCMBDocPrintStatusEvent(3, 1, this.getPagePrintable().getNumberOfPagesToPrint(), null, document);
	}
	
	/**
	 * Disposes this object.
	 */
	void dispose() {
		// Safe to call twice; afterwards getPagePrintable returns null and the page format methods
		// must not be used.
		if (pagePrintable!= null) {
			pagePrintable.dispose();
			pagePrintable = null;
		}
	}

	/**
	 * Get the pagePrintable
	 * 
	 * @return The pagePrintable.
	 */
	public PPagePrintable getPagePrintable() {
		return pagePrintable;
	}

	/**
	 * Get the book
	 * 
	 * @return The book.
	 */
	public Book getBook() {
		return book;
	}

	/**
	 * Get the printer job
	 * 
	 * @return The printer job.
	 */
	public PrinterJob getPj() {
		return pj;
	}

	/**
	 * Set the print format
	 * 
	 * @param pageFormat The page format.
	 */
	
	public void setPageFormat(PageFormat pageFormat) {
		pagePrintable.setPageFormat(pageFormat);
	}

	/**
	 * Get the print format
	 * 
	 * @return The page format.
	 */
	public PageFormat getPageFormat() {
		// The format of page 0 stands for the whole item.
		return pagePrintable.getPageFormat(0);
	}

	/**
	 * Set the print service
	 * 
	 * @param printService The print service.
	 */
	public void setPrintService(PrintService printService) throws PrinterException {
		this.printService = printService;
		// The printer job is pointed at the same service; this throws PrinterException if the job
		// cannot use that service.
		if (pj != null) {
			pj.setPrintService(printService);
		}
	}
	
	
}
