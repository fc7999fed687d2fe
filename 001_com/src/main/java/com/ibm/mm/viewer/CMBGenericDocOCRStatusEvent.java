package com.ibm.mm.viewer;

import java.util.EventObject;

/**
 * CMBGenericDocOCRStatusEvent is the object that indicates
 * that OCR status listeners are being notified of OCR-related
 * events in the doc view.
 * <p>
 *
 */
public class CMBGenericDocOCRStatusEvent extends EventObject {

	private static final String copyright = "Licensed Materials - Property of IBM\n"
									+ "\ufffd Copyright IBM Corp.  1998, 2006.  All Rights Reserved.\n"
									+ "US Government Users Restricted Rights -\n"
									+ "Use, duplication or disclosure restricted by GSA ADP Schedule\n"
									+ "Contract with IBM Corporation\n";

	// the event type
	private int statusType = 1;
	// the document that the event refers to
	private CMBDocument document;
	// the page that the event refers to
	private CMBPage page;
	// the OCR letters that the event refers to
	private CMBOCRLetters letters;

	/**
	 * Creates a new event
	 * @param source Object that originated the event.
	 * @param statusType the event type
	 * @param doc Document.
	 * @param pag Page.
	 * @param letters letters.
	 */
	public CMBGenericDocOCRStatusEvent(
			Object source,
			int statusType,
		    CMBDocument doc,
			CMBPage pag,
			CMBOCRLetters letters )
	{
		super(source);
		// Stored as given, with no range check; the field default of 1 is always replaced here.
		this.statusType = statusType;
		// None of document, page or letters is checked for null.
		this.document = doc;
		this.page = pag;
		this.letters = letters;
	}

	/**
	 * Returns the event type
	 */
	public int getStatusType()
	{
	  // This class does not define what the type codes mean.
	  return statusType;
	}

	/*
	 * Returns the document that refers to the event.
	 * @return Returns the document that refers to the event.
	 */
	public CMBDocument getDocument()
	{
		return document;
	}

	/*
	 * Returns the page that refers to the event.
	 * @return Returns the page that refers to the event.
	 */
	public CMBPage getPage()
	{
		return page;
	}

	/*
	 * Returns the letters that refers to the event.
	 * @return Returns the letters that refers to the event.
	 */
	public CMBOCRLetters getLetters()
	{
		return letters;
	}
}
