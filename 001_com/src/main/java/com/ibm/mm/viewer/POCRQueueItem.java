/*
 * Runs one queued text request for a document, either for every page or for a given list of page
 * numbers, and reports progress as document state events on the viewer's doc model. A static lock
 * lets the extraction and OCR requests of only one item run at a time, across all instances. PDF
 * pages first get text by extraction and fall back to OCR only when extraction yields no letters
 * and the document services say OCR is possible. Other document types go straight to OCR, whose
 * results arrive later through status listeners. executeCancel detaches the item from the viewer's
 * OCR queue.
 */
package com.ibm.mm.viewer;

import com.ibm.ecm.servicability.ViewerLogger;

import java.io.IOException;

class POCRQueueItem {
	/**
	 * Static, so it is shared by every queue item; a second item calling executeOCR waits on it
	 * until the first one leaves its block.
	 */
	private static Object ocrMutex = new Object();

	private CMBGenericDocViewer viewer = null;
	private CMBDocument document = null;
	private int[] pages = null;
	/**
	 * Starts true and is set false only by the whole-document non-PDF listener when OCR reports
	 * status 2 or 3; PDF and page-list items keep it true.
	 */
	private boolean active = true;

	/**
	 * A null pages array means the whole document; otherwise it holds page numbers as passed to
	 * document.getPage.
	 */
	POCRQueueItem(CMBGenericDocViewer viewer, CMBDocument document, int[] pages) {
		super();
		this.viewer = viewer;
		this.document = document;
		this.pages = pages;
	}

	void executeOCR() {
		final String methodName = "executeOCR";
		ViewerLogger.logEntry(this, methodName);
		// Fired before taking the lock, so the property change goes out even while this item still
		// waits for another item to finish.
		viewer.firePropertyChange("OCR_CURR_ITEM_VALID", false, true);
		synchronized (ocrMutex) {
			if (pages == null) {
				ViewerLogger.logDebug(this, methodName, "-get text for all pages of document");
				if (document.getMimeType().equalsIgnoreCase("application/pdf")) {
					ViewerLogger.logDebug(this, methodName, "--get text for all pages of document:application/pdf");
					try {
						// Page numbers run from 1 to the page count inclusive; for a three-page
						// PDF the loop visits pages 1, 2 and 3.
						for (int i = 1; i <= document._getPageCount(); i++) {
							CMBPage page = document.getPage(i);
							// Pages that already hold letters skip extraction and only get the
							// state code 26 event from the else branch.
							if (page.getLetters() == null) {
								ViewerLogger.logDebug(this, methodName, "--call extract text for page: "+page.getPageNumber());
								page.letters = viewer._extractText(page);
								boolean needOcr = false;
								// A null result, a null letters array and an empty array all count
								// as no text.
								if (page.letters == null || page.letters.getLetters() == null || page.letters.getLetters().length == 0) {
									if (viewer.getDocServices().canOcr(document)) {
										needOcr = true;
										ViewerLogger.logDebug(this, methodName, "--extract text of pdf is empty;  try ocr");
									}
									else {
										needOcr = false;
										ViewerLogger.logDebug(this, methodName, "--extract text of pdf is empty and there is no ocr engine");
										
										CMBGenericDocStateChangedEvent event = 
											new CMBGenericDocStateChangedEvent(
												this,
												document,
												new int[]{page.getPageNumber()},
												26);
										viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
									}
								}
								if (needOcr) {
									ViewerLogger.logDebug(this, methodName, "-get text for pdf document page that needs ocr or non pdf document page");
									// The listener stores each page's result in ocrLetters and
									// fires state code 23 for that page; inside the anonymous
									// class, this refers to the listener, so the listener is the
									// event source.
									page.letters = viewer.getDocServices().ocrPage(page, new CMBGenericDocOCRStatusListener() {

										public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
											if (e.getDocument() == document && e.getStatusType() == 1) {
												e.getPage().ocrLetters = e.getLetters();
												ViewerLogger.logDebug(this, methodName+"$ocrStatusChanged", "--get text for pdf document");							
												
												CMBGenericDocStateChangedEvent event = 
													new CMBGenericDocStateChangedEvent(
														this,
														e.getDocument(),
														new int[]{e.getPage().getPageNumber()},
														23);
												viewer.getViewer(e.getDocument()).getDocModel().fireDocStateChangedEvent(event);
											}
										}
									});
								}
							}
							else {
								ViewerLogger.logDebug(this, methodName, "--letters already exist for page, fire page_text event for page: "+page.getPageNumber());
								
								CMBGenericDocStateChangedEvent event = 
									new CMBGenericDocStateChangedEvent(
										this,
										document,
										new int[]{page.getPageNumber()},
										26);
								viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
							}
						}
						// Reached only after every page passes. An IOException on any page skips
						// the text-valid flag.
						document.setTextValid(true);
						ViewerLogger.logDebug(this, methodName, "--fire doc_text event for document after extract text for all pdf pages");
					}
					catch(IOException e) {
						ViewerLogger.logDebug(this, methodName, "--get text for all pages of document failed: "+e);
					}
					
					// Outside the try, so the state code 27 event for page 1 goes out whether the
					// loop finished or stopped on an IOException.
					CMBGenericDocStateChangedEvent event = 
						new CMBGenericDocStateChangedEvent(
							this,
							document,
							new int[]{1},
							27);
					viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
				}
				else {
					ViewerLogger.logDebug(this, methodName, "--get text for all pages of document:NOT application/pdf");
					// The whole document is handed to OCR, and results come back per page through
					// the listener, which branches on status type.
					viewer.getDocServices().ocrDocument(document, new CMBGenericDocOCRStatusListener() {

						public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
							if (e.getDocument() == document && e.getStatusType() == 1) {
								e.getPage().ocrLetters = e.getLetters();

								CMBGenericDocStateChangedEvent event = 
									new CMBGenericDocStateChangedEvent(
											this,
											document,
											new int[]{e.getPage().getPageNumber()},
											23);
								viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
							}
							else if (e.getDocument() == document && e.getStatusType() == 2) {
								document.setOCRValid(true);
								
								CMBGenericDocStateChangedEvent event = 
									new CMBGenericDocStateChangedEvent(
											this,
											document,
											new int[]{1},
											24);
								active = false;
								viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
							}
							else if (e.getDocument() == document && e.getStatusType() == 3) {
								CMBGenericDocStateChangedEvent event = 
									new CMBGenericDocStateChangedEvent(
											this,
											document,
											new int[]{1},
											25);
								viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
								active = false;
							}
						}
					});
				}
			}
			else {
				ViewerLogger.logDebug(this, methodName, "-get text for specified pages of document");
				// Each page has its own try, so an IOException on one page is logged and the loop
				// moves on to the next page.
				for (int i = 0; i < pages.length; i++) {
					try {
						CMBPage page = document.getPage(pages[i]);
						CMBLetters letters = page.getLetters();
						// Starts true so that non-PDF pages, which skip the PDF block, go to OCR.
						boolean needOcr = true;
						if (document.getMimeType().equalsIgnoreCase("application/pdf")) {
							if (letters == null || letters.getLetters() == null || letters.getLetters().length == 0) {
								ViewerLogger.logDebug(this, methodName, "--get text for pdf document with extract text ");
								page.letters = viewer._extractText(page);
							}
							// Re-read so the emptiness test sees the extracted letters, or the
							// existing ones when extraction was skipped.
							letters = page.getLetters();
							if (letters == null || letters.getLetters() == null || letters.getLetters().length == 0) {
								if (viewer.getDocServices().canOcr(document)) {
									needOcr = true;
									ViewerLogger.logDebug(this, methodName, "--extract text of pdf is empty;  try ocr");
								}
								else {
									needOcr = false;
									ViewerLogger.logDebug(this, methodName, "--extract text of pdf is empty and there is no ocr engine");
									
									CMBGenericDocStateChangedEvent event = 
										new CMBGenericDocStateChangedEvent(
											this,
											document,
											new int[]{page.getPageNumber()},
											26);
									viewer.getViewer(document).getDocModel().fireDocStateChangedEvent(event);
								}
							}
							else {
								// Non-empty PDF text, existing or just extracted, means this page
								// needs no OCR.
								needOcr = false;
							}
						}
						if (needOcr || !document.getMimeType().equalsIgnoreCase("application/pdf")) {
							ViewerLogger.logDebug(this, methodName, "-get text for pdf document page that needs ocr or non pdf document page");
							letters = viewer.getDocServices().ocrPage(page, 
									new CMBGenericDocOCRStatusListener() {

										public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e) {
											if (e.getDocument() == document && e.getStatusType() == 1) {
												e.getPage().ocrLetters = e.getLetters();
												ViewerLogger.logDebug(this, methodName+"$ocrStatusChanged", "--get text for pdf document");							

												CMBGenericDocStateChangedEvent event = 
													new CMBGenericDocStateChangedEvent(
															this,
															e.getDocument(),
															new int[]{e.getPage().getPageNumber()},
															23);
												viewer.getViewer(e.getDocument()).getDocModel().fireDocStateChangedEvent(event);
											}
										}
							});
						}
					}
					catch(IOException e) {
						ViewerLogger.logDebug(this, methodName, "--get text for page "+pages[i]+" failed: "+e);
					}
				}
			}
		}
		ViewerLogger.logExit(this, methodName);
	}
	
	void executeCancel() {
		// Only the item currently held in the viewer's OCR queue clears that slot and cancels OCR
		// for its document; any other item just fires the property change from true to false.
		if (viewer.ocrQueue.currItemOCR != null && viewer.ocrQueue.currItemOCR.equals(this)) {
			viewer.ocrQueue.currItemOCR = null;
			viewer.firePropertyChange("OCR_CURR_ITEM_VALID", true, false);
			viewer.cancelOCR(document);
		}
		else {
			viewer.firePropertyChange("OCR_CURR_ITEM_VALID", true, false);
		}
	}

	/**
	 * @return the document
	 */
	public CMBDocument getDocument() {
		return document;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return "POCRQueueItem:"+viewer.getDocName(document);
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}
	
}
