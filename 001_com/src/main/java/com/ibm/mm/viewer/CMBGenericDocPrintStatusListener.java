package com.ibm.mm.viewer;

import java.util.EventListener;

/**
 *
 * This listener can be registered with a CMBGenericDoc object. When a job
 * is spooled to printer, the listener is called to provide status on the
 * print job.
 *
 */
public interface CMBGenericDocPrintStatusListener extends EventListener
{
   /**
    * Interface fields are implicitly public static final, so this text is a constant shared by
    * every implementing class.
    */
   String copyright =
      "Licensed Materials - Property of Example Corp\n\ufffd Copyright Example Corp.  1998, 2006."
         + "  All Rights Reserved.\nUS Government Users Restricted Rights -"
         + "\nUse, duplication or disclosure restricted by GSA ADP Schedule"
         + "\nContract with Example Corporation\n";

   /**
    * This method is called when the status of a print job changes.
    *
    * @param e The CMBGenericDocPrintStatusEvent.
    */
   public void printStatusChanged(CMBGenericDocPrintStatusEvent e);
}
