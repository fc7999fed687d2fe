package com.ibm.mm.viewer;

import java.util.EventListener;

public interface CMBGenericDocOCRStatusListener extends EventListener
{
	/**
	 * Interface fields are implicitly public static final, so this string is a constant that every
	 * implementing class inherits.
	 */
	String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

	/**
	* This method is invoked when the document's OCR status changes.
	* 
	* @param e CMBGenericDocOCRStatusEvent.
	*/
	public void ocrStatusChanged(CMBGenericDocOCRStatusEvent e);

}
